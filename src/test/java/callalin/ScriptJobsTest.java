/*
 * Runs the main window's script tab against the simulated board: a script is checked, uploaded to
 * a slot, downloaded, run, stopped and deleted, and faulty or oversized scripts are rejected.
 * Before each test the first text pane becomes the editor and tab 3 is shown; after each test tab
 * 0 is shown again. setScript fills the editor and picks the slot on the event thread. The tests
 * then click buttons by their text and poll labels, dialogs, highlights or realtime angles for the
 * outcome.
 */
package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sbgc.object.RealtimeData;

/** Scripts: check, upload, download, run, delete. */
public class ScriptJobsTest extends ConnectedBoardTest {
    /**
     * Set before each test and shared by setScript and every test.
     */
    static JTextPane pane;
    /**
     * A comment line plus four commands; the check reports 4, so comment lines are not counted.
     */
    static final String SCRIPT = "# turn and come back\nANGLE PA(20) PS(40)\nWAIT PA(20) TIMEOUT(3000)\nDELAY TIMEOUT(1500)\nRESET\n";

    @Before
    public void showScripts() throws Exception {
        pane = TestApp.components(JTextPane.class).get(0);
        MonitoringJobsTest.showTab(3);
    }

    @After
    public void showParams() throws Exception {
        MonitoringJobsTest.showTab(0);
    }

    /**
     * The slot index is zero-based, so index 0 is shown as "Slot 1"; only a combo box with 5 items
     * whose first starts with "Slot 1" is changed.
     */
    static void setScript(String text, int slotIndex) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            pane.setText(text);
            for(JComboBox<?> c: TestApp.components(JComboBox.class))
                if(c.getItemCount() == 5 && String.valueOf(c.getItemAt(0)).startsWith("Slot 1")) c.setSelectedIndex(slotIndex);
        });
    }

    @Test
    public void scriptIsUploadedDownloadedRunAndDeleted() throws Exception {
        setScript(SCRIPT, 0);
        MonitoringJobsTest.click("Check");
        TestApp.waitFor(() -> "Script is correct: 4 commands".equals(TestApp.labelText("Script is correct")), 3000);
        MonitoringJobsTest.click("Upload");
        TestApp.waitFor(() -> TestApp.labelText("Script is written to slot 1") != null, 5000);

        // Clearing the editor makes a non-empty result after Download come from the board.
        setScript("", 0);
        MonitoringJobsTest.click("Download");
        TestApp.waitFor(() -> pane.getText().startsWith("ANGLE"), 5000);
        // Numbers come back with one decimal and the comment line is gone, so the text is rebuilt
        // from what the slot stores.
        assertEquals("ANGLE PA(20.0) PS(40.0)\nWAIT PA(20.0) TIMEOUT(3000.0)\nDELAY TIMEOUT(1500.0)\nRESET\n", pane.getText());

        // running: the camera turns and the running command's line is highlighted
        MonitoringJobsTest.click("Run");
        TestApp.waitFor(() -> RealtimeData.getRealtimeData().angle[1] > 15, 5000);
        // While DELAY runs there is exactly one highlight, and it starts at the DELAY line.
        TestApp.waitFor(() -> pane.getHighlighter().getHighlights().length == 1
                && pane.getHighlighter().getHighlights()[0].getStartOffset() == pane.getText().indexOf("DELAY"), 5000);
        // RESET brings the angle back near 0.
        TestApp.waitFor(() -> Math.abs(RealtimeData.getRealtimeData().angle[1]) < 2, 5000);

        MonitoringJobsTest.click("Delete");
        TestApp.waitFor(() -> TestApp.labelText("Script in slot 1 is deleted") != null, 5000);
        MonitoringJobsTest.click("Download");
        // The greedy pattern strips everything up to the last ": ", leaving only the board's
        // reason.
        assertEquals("File is not found", TestApp.takeMessageDialog(5000).replaceAll(".*: ", ""));
    }

    @Test
    public void runningScriptIsStopped() throws Exception {
        // Index 1 is "Slot 2"; the long delay keeps the script running long enough to be stopped.
        setScript("SPEED YS(30)\nDELAY TIMEOUT(60000)\n", 1);
        MonitoringJobsTest.click("Upload");
        TestApp.waitFor(() -> TestApp.labelText("Script is written to slot 2") != null, 5000);
        MonitoringJobsTest.click("Run");
        TestApp.waitFor(() -> RealtimeData.getRealtimeData().angle[2] > 10, 5000);
        MonitoringJobsTest.click("Stop");
        // 300 ms lets the stop take effect before the reference angle is taken, and the drift is
        // then measured over one second.
        Thread.sleep(300);
        float stopped = RealtimeData.getRealtimeData().angle[2];
        Thread.sleep(1000);
        // still turning it would have gone 30 degrees on; the stand-in's wobble is below 1 degree
        assertEquals(stopped, RealtimeData.getRealtimeData().angle[2], 3f);
    }

    @Test
    public void badCommandIsHighlighted() throws Exception {
        // JUMP is not a script command, so the check must fail on that line.
        setScript("ANGLE PA(10)\nJUMP PA(3)\nDELAY TIMEOUT(10)\n", 0);
        MonitoringJobsTest.click("Check");
        TestApp.waitFor(() -> TestApp.labelText("The script has errors") != null, 3000);
        int bad = pane.getText().indexOf("JUMP");
        assertEquals(Color.RED, StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(bad).getAttributes()));
        // The first line is valid and stays black, so only the faulty command is colored.
        assertEquals(Color.BLACK, StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(0).getAttributes()));
    }

    @Test
    public void oversizedScriptIsRefused() throws Exception {
        StringBuilder big = new StringBuilder();
        // Sixty one-command lines into index 4, "Slot 5"; the message must give the size and the
        // 256-byte slot limit.
        for(int i = 0; i < 60; i++) big.append("ANGLE PA(").append(i).append(")\n");
        setScript(big.toString(), 4);
        MonitoringJobsTest.click("Upload");
        String message = TestApp.takeMessageDialog(5000);
        assertTrue(message, message.matches("The script takes \\d+ bytes, the slot holds 256"));
    }
}
