package com.calnotor.ocp.common.exception;

import com.calnotor.ocp.common.language.MessageSourceHelper;

/**
 * Unchecked service error: a return code, a message pattern with {0}-style placeholders and its
 * arguments. Services answer it with ServiceResponse.buildFailure(session, getErrorCode(),
 * getMessage(), getErrorArgs()).
 */
public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final String errorPattern;
	private final Object[] errorArgs;

	public ServiceException(String errorCode, String msgPattern, Object... args) {
		// The message is formatted once here. The raw pattern and arguments are kept as well, so a
		// response can be rebuilt from the code.
		super(MessageSourceHelper.formatMessage(msgPattern, args));
		this.errorCode = errorCode;
		this.errorPattern = msgPattern;
		this.errorArgs = args;
	}

	/** A generic failure (code 10000) with a formatted message. */
	public static ServiceException buildException(String msgPattern, Object... args) {
		// Code 10000 is also used by AbstractEntityBean for reflection failures.
		return new ServiceException("10000", msgPattern, args);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorPattern() {
		return errorPattern;
	}

	public Object[] getErrorArgs() {
		return errorArgs;
	}
}
