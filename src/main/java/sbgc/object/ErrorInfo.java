package sbgc.object;

import javax.swing.SwingUtilities;

import callalin.CallaLinApp;

/**
 * Tracks the current errors as a bitmask together with an optional free-text message. It turns
 * both into display strings from the application resources. Every change that alters the state
 * schedules a view refresh on the Swing event thread.
 */
public class ErrorInfo {
	
	public static final int ERR_NO_SENSOR = 1;
	public static final int ERR_CALIB_ACC = 2;
	public static final int ERR_SET_POWER = 4;
	public static final int ERR_CALIB_POLES = 8;
	public static final int ERR_PROTECTION = 16;
	public static final int ERR_SERIAL_DATA_CORRUPTED = 32;
	public static final int ERR_LOW_BAT1 = 64;
	public static final int ERR_LOW_BAT2 = 128;
	public static final int ERR_GUI_VERSION = 256;
	public static final int ERR_MISS_STEPS = 512;
	public static final int ERR_SYTEM_ERROR = 1024;
	public static final int ERR_MISSED_DATA = 65536;
	
	private static int curError = 0;
	private static String curErrorText = null;
	
	/**
	 * Scans bits 0 to 14 and joins the resource title of each set bit with "; ", followed by any
	 * free text. For example curError 5 gives the titles of codes 1 and 4. A title whose lookup
	 * yields null is shown as "UNKNOWN ERROR: code".
	 */
	public static String getCurErrors() {
		if (curError == 0 && curErrorText == null)
			return "";
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < 15; i++) {
			int code = 1 << i;
			if ((code & curError) != 0) {
				String title = CallaLinApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".title");
				if (title == null)
					title = "UNKNOWN ERROR: " + code;
				if (res.length() > 0)
					res.append("; ");
				res.append(title);
			}
		}
		if (curErrorText != null) {
			if (res.length() > 0)
				res.append("; ");
			res.append(curErrorText);
		}
		return res.toString();
	}
	
	/**
	 * Later set bits overwrite earlier ones, so only the description of the highest set bit among
	 * bits 0-14 is returned. For example curError 5 gives the description for code 4.
	 */
	public static String getCurErrorsDescr() {
		String descr = null;
		if (curError != 0) {
			for (int i = 0; i < 15; i++) {
				int code = 1 << i;
				if ((code & curError) != 0) {
					descr = CallaLinApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".descr");
				}
			}
		}
		return descr != null ? descr : "";
	}
	
	/**
	 * Bits 8-15 (0xFF00) are kept, and everything else is taken from error. For example curError
	 * 0x0102 with error 4 gives 0x0104. A set bit above 15 is dropped unless error carries it. The
	 * view refreshes only when the mask actually changes.
	 */
	public static void setBoardError(int error) {
		int newCodes = (curError & 0xFF00) | error;
		if ((curError ^ newCodes) != 0) {
			curError = newCodes;
			updateError();
		}
	}
	
	/**
	 * addError and clearError act only if the bit would change, so repeated calls do not queue
	 * extra refreshes.
	 */
	public static void addError(int error) {
		if ((curError & error) == 0) {
			curError |= error;
			updateError();
		}
	}
	
	public static void clearError(int error) {
		if ((curError & error) != 0) {
			curError &= ~error;
			updateError();
		}
			
	}

	public static boolean checkError(int error) {
		return (error & curError) != 0;
	}
	
	/**
	 * invokeLater queues the update on the event thread and returns without waiting for it.
	 */
	public static void updateStatus(final String text) {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					CallaLinApp.mainView.updateStatus(text);
				}
			});
		} catch (Exception e) {
			//Ignore
		}
	}
	
	public static void updateError() {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					CallaLinApp.mainView.updateError();
				}
			});
		} catch (Exception e) {
			//Ignore
		}
	}

	public static boolean isError() {
		return curError != 0;
	}

	/**
	 * Always triggers a refresh. Passing null clears the text.
	 */
	public static void setErrorText(String text) {
		curErrorText = text;
		updateError();
	}

}
