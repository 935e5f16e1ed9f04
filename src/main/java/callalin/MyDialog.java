/*
 * Base for modal dialogs that turns Escape and the window-close button into cancelDialog and
 * records a result code. It notifies subclasses through onCloseDialog whenever closeDialog runs.
 * The volatile isClosed flag lets a subclass's background threads poll isClosed() to know when to
 * stop.
 */
package callalin;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public abstract class MyDialog extends JDialog {
    protected Logger logger = null;
    protected ResourceMap resourceMap = null;

    // Predefined results, that can be used to return results.
    public static final int RES_OK = 1;
    public static final int RES_CANCEL = -1;
    public static final int RES_FAIL = -2;
    
    /**
     * Stays 0 until cancelDialog or a subclass sets one of the RES_ codes; getResult returns it.
     */
    protected int result = 0;
    volatile boolean isClosed = false;

    public MyDialog(Class<?> c, Frame parent, String title) {
        super (parent, title, true);
        // The resource map and logger are keyed by the subclass class c, not by MyDialog.
        this.resourceMap = Application.getInstance(CallaLinApp.class).getContext().getResourceMap(c);
        this.logger = Logger.getLogger(c.getName());

        // Registers Escape button to cancel dialog
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Registers Close event
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelDialog();
            } });
	}
    
    /**
     * Returns at once, because display is queued to the event thread from a helper thread; the
     * caller does not block on the modal setVisible(true), so results must be read after the
     * dialog closes.
     */
    public void showDialog() {
        // View this dialog
        new Thread(new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setLocationRelativeTo(getParent());
                        setVisible(true);
                    }
                });
            }
        }).start();
    }

    public void closeDialog() {
		// Set before the subclass hook runs, so polling threads see the close.
		isClosed = true;
        dispose();
        setVisible(false);
        // Runs on both the OK and the cancel path, after the window is disposed.
        onCloseDialog();
	}

    // Cancel dialog
    protected final void cancelDialog() {
		logger.debug("Dialog cancelled");
        // RES_CANCEL is set before closing, so onCloseDialog and later getResult calls see it.
        result = RES_CANCEL;
        closeDialog();
    }
    
    public abstract void onCloseDialog();

    public int getResult() {
        return result;
    }
    
    public boolean isCancelled() {
        return result == RES_CANCEL;
    }
	
	public boolean isClosed() {
		return isClosed;
	}
    

}
