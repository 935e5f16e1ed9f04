package sbgc.utils;

public interface ILogListener {
	void trace(String message);

	/** Adds text without ending the line. */
	void append(String part);

	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message);
}
