/*
 * Passes each level method on to the wrapped log4j Logger and offers two static string helpers.
 */
package sbgc.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Thin wrapper over a log4j logger.
 */
public class Log {
	private final Logger logger;

	public Log(Logger logger) {
		this.logger = logger;
	}

	public void trace(String message) {
		logger.trace(message);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void error(String message) {
		logger.error(message);
	}

	public static String formatStackTrace(Throwable e) {
		StringWriter s = new StringWriter();
		e.printStackTrace(new PrintWriter(s));
		// The trace, printed into a StringWriter, starts on a new line so it can follow a message
		// text.
		return "\n" + s;
	}

	public static String join(List<String> items, String separator) {
		return String.join(separator, items);
	}
}
