package com.calnotor.ocp.common.language;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Message texts by code or key (message*.properties). A pattern that is not a registered key is
 * formatted as it stands, MessageFormat style ({0}, {1}, ...); quotes are literal and numbers are
 * written plainly.
 */
public class MessageSourceHelper {
	/**
	 * The helper the static methods use. Every constructor call replaces it, so the last instance
	 * built (e.g. a configured bean) is the one in use.
	 */
	private static MessageSourceHelper defaultHelper = new MessageSourceHelper();

	private ResourceBundleMessageSource messageSource;
	private Locale defaultLocale = Locale.SIMPLIFIED_CHINESE;

	public MessageSourceHelper() {
		ResourceBundleMessageSource ms = new ResourceBundleMessageSource();
		ms.setBasename("message");
		ms.setDefaultEncoding("UTF-8");
		// Off, so a missing key raises NoSuchMessageException. lookup turns that into null, and
		// callers then fall back to the code or pattern itself.
		ms.setUseCodeAsDefaultMessage(false);
		this.messageSource = ms;
		defaultHelper = this;
	}

	public static MessageSourceHelper getDefault() {
		return defaultHelper;
	}

	public void setMessageSource(ResourceBundleMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setDefaultLocale(String locale) {
		if (locale != null && locale.length() > 0) {
			// "zh_CN" and "zh-CN" give the same locale. A null or empty value keeps the current
			// default.
			this.defaultLocale = Locale.forLanguageTag(locale.replace('_', '-'));
		}
	}

	private String lookup(String locale, String key) {
		if (key == null || messageSource == null) {
			return null;
		}
		Locale loc = (locale == null || locale.length() == 0) ? defaultLocale
				: Locale.forLanguageTag(locale.replace('_', '-'));
		try {
			return messageSource.getMessage(key, null, loc);
		} catch (NoSuchMessageException e) {
			return null;
		}
	}

	/** The text registered for the code, or the code itself when none is. */
	public static String getMessage(String locale, String code) {
		String text = defaultHelper.lookup(locale, code);
		return text == null ? code : text;
	}

	/** Formats the pattern (or the text registered under it) with the arguments. */
	public static String formatMessage(String patternOrKey, Object... args) {
		if (patternOrKey == null) {
			return null;
		}
		String text = defaultHelper.lookup(null, patternOrKey);
		String pattern = text == null ? patternOrKey : text;
		if (args == null || args.length == 0) {
			return pattern;
		}
		Object[] plain = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			plain[i] = plainNumber(args[i]);
		}
		try {
			// Quotes are doubled so MessageFormat prints them rather than opening a quoted
			// section: "it's {0}" with 5 gives "it's 5".
			return MessageFormat.format(pattern.replace("'", "''"), plain);
		} catch (IllegalArgumentException e) {
			// A pattern MessageFormat cannot parse, such as one with an unbalanced brace, comes
			// back unformatted instead of failing the caller.
			return pattern;
		}
	}

	/** Numbers are shown as written (no grouping, no cut decimals): ids and amounts stay readable. */
	private static Object plainNumber(Object arg) {
		if (arg instanceof Double || arg instanceof Float) {
			double d = ((Number) arg).doubleValue();
			return Double.isNaN(d) || Double.isInfinite(d) ? arg.toString()
					: new BigDecimal(arg.toString()).stripTrailingZeros().toPlainString();
		}
		// Other numbers keep their own text, so 1234567 stays "1234567" and not "1,234,567".
		return arg instanceof Number ? arg.toString() : arg;
	}
}
