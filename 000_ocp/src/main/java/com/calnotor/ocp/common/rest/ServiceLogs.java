package com.calnotor.ocp.common.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.language.MessageSourceHelper;

/**
 * Service log lines "[key] message (N ms)": the message is formatted with the args ({0}, ...),
 * and the elapsed time is shown when a start time (millis, &gt; 0) is given. debuglog writes at
 * debug level, truedebuglog always (info), errLog at error level with the exception.
 */
public class ServiceLogs {
	private static final Logger log = LoggerFactory.getLogger(ServiceLogs.class);
	/**
	 * A logger of its own, so filter notes can be switched apart from the service lines.
	 */
	private static final Logger filterLog = LoggerFactory.getLogger(ServiceLogs.class.getName() + ".filter");

	private static String line(String key, String msg, long start, Object... args) {
		String text = "[" + key + "] " + MessageSourceHelper.formatMessage(msg, args);
		// A start taken 120 ms ago gives "[key] text (120 ms)". A start of 0 or below shows no
		// time.
		return start > 0 ? text + " (" + (System.currentTimeMillis() - start) + " ms)" : text;
	}

	public static void debuglog(String key, String msg, long start, Object... args) {
		// Checked first, so nothing is formatted when debug is off.
		if (log.isDebugEnabled()) {
			log.debug(line(key, msg, start, args));
		}
	}

	public static void debuglog(ServiceSession session, String key, String msg, long start) {
		debuglog(session, key, msg, start, false);
	}

	/** A line of the session's request (ent_id, log key); a failure (error) is logged as a warning. */
	public static void debuglog(ServiceSession session, String key, String msg, long start, boolean error) {
		// The prefix is "<ent_id/logkey> ", or "<ent_id> " without a log key. This form has no
		// args, so a message key is still resolved but no {n} is filled in.
		String text = session == null ? line(key, msg, start)
				: "<" + session.getEnt_id() + (session.getLogkey() == null ? "" : "/" + session.getLogkey()) + "> "
						+ line(key, msg, start);
		// Warnings are written whatever the debug level.
		if (error) {
			log.warn(text);
		} else if (log.isDebugEnabled()) {
			log.debug(text);
		}
	}

	public static void truedebuglog(String key, String msg, long start, Object... args) {
		log.info(line(key, msg, start, args));
	}

	public static void errLog(String key, Throwable ex, String msg, Object... args) {
		log.error(line(key, msg, 0, args), ex);
	}

	/** Notes from the rule filtering (e.g. too many rules matched). */
	public static void logFitlerSucc(String msg) {
		filterLog.info(msg);
	}
}
