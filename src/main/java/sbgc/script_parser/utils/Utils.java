package sbgc.script_parser.utils;

/**
 * Checks and conversions for script command arguments.
 */
public class Utils {
	/**
	 * An argument has the form name(value), e.g. "5(1.5)" or "SPEED(-10)".
	 */
	public boolean isParam(String s) {
		return s.matches("[^()\\s]+\\([^()\\s]*\\)");
	}

	public boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public int toInteger(String s) {
		return Integer.parseInt(s);
	}

	public boolean isFloat(String s) {
		try {
			Float.parseFloat(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public float toFloat(String s) {
		return Float.parseFloat(s);
	}
}
