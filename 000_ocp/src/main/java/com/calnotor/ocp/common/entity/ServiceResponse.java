package com.calnotor.ocp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.calnotor.ocp.common.language.MessageSourceHelper;

/**
 * Uniform result of a service call: returncode "0" is success; any other code comes with a
 * message resolved from the code (message*.properties) or formatted from the given pattern.
 */
public class ServiceResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SUCCESS = "0";

	/**
	 * A new response counts as success until another code is set.
	 */
	private String returncode = SUCCESS;
	private String retmsg;
	private Object data;
	private List<Object> elapsed;
	private List<String> warnmsg;

	public static ServiceResponse buildSuccess(Object data) {
		ServiceResponse resp = new ServiceResponse();
		resp.setReturncode(SUCCESS);
		resp.setData(data);
		return resp;
	}

	/** A failure whose message is the text registered for the code. */
	public static ServiceResponse buildFailure(ServiceSession session, String code) {
		// A null session passes a null locale to the message lookup.
		return failure(code, MessageSourceHelper.getMessage(session == null ? null : session.getLocale(), code));
	}

	/**
	 * A failure whose message is the pattern (or the text registered under it) formatted with args;
	 * without a pattern, the text registered for the code.
	 */
	public static ServiceResponse buildFailure(ServiceSession session, String code, String msgPattern,
			Object... args) {
		// A null or empty pattern falls back to the code's registered text.
		if (msgPattern == null || msgPattern.isEmpty()) {
			return buildFailure(session, code);
		}
		return failure(code, MessageSourceHelper.formatMessage(msgPattern, args));
	}

	/** The message is also the data: callers read a failure's text with getData().toString(). */
	private static ServiceResponse failure(String code, String msg) {
		ServiceResponse resp = new ServiceResponse();
		resp.setReturncode(code);
		resp.setRetmsg(msg);
		resp.setData(msg);
		return resp;
	}

	public static ServiceResponse buildFailure_ex(ServiceSession session, String code, String msgPattern,
			Object... args) {
		// Same as buildFailure with a pattern.
		return buildFailure(session, code, msgPattern, args);
	}

	/** Records the elapsed milliseconds of one step. */
	public void addElapsed(String step, long start, long end) {
		// The lists are created on first use, so they stay null rather than empty when nothing was
		// added.
		if (elapsed == null) {
			elapsed = new ArrayList<Object>();
		}
		// Stored as the text "step:ms". For example, start 1000 and end 1250 give "load:250".
		elapsed.add(step + ":" + (end - start));
	}

	public void addWarnmsg(String msgPattern, Object... args) {
		if (warnmsg == null) {
			warnmsg = new ArrayList<String>();
		}
		warnmsg.add(MessageSourceHelper.formatMessage(msgPattern, args));
	}

	public boolean isSuccess() {
		// Compared by value, so a null returncode counts as a failure.
		return SUCCESS.equals(returncode);
	}

	public String getReturncode() {
		return returncode;
	}

	public void setReturncode(String returncode) {
		this.returncode = returncode;
	}

	public String getRetmsg() {
		return retmsg;
	}

	public void setRetmsg(String retmsg) {
		this.retmsg = retmsg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public List<Object> getElapsed() {
		return elapsed;
	}

	public void setElapsed(List<Object> elapsed) {
		this.elapsed = elapsed;
	}

	public List<String> getWarnmsg() {
		return warnmsg;
	}

	public void setWarnmsg(List<String> warnmsg) {
		this.warnmsg = warnmsg;
	}
}
