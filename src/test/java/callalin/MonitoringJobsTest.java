package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import sbgc.object.BoardParams;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;

/** Monitoring, data log, debug and adjustable variables, board commands. */
public class MonitoringJobsTest extends ConnectedBoardTest {

    @After
    public void showParams() throws Exception {
        showTab(0);
    }

    static void showTab(int index) throws Exception {
        SwingUtilities.invokeAndWait(() -> TestApp.components(JTabbedPane.class).get(0).setSelectedIndex(index));
    }

    static AbstractButton button(String text) {
        for(AbstractButton b: TestApp.components(AbstractButton.class))
            if(text.equals(b.getText())) return b;
        // Fails the test when no button has exactly this text.
        throw new AssertionError("no button " + text);
    }

    static void click(String text) throws Exception {
        // invokeLater keeps a click that opens a dialog from blocking the test, and the 100 ms
        // sleep gives the event thread time to handle it.
        SwingUtilities.invokeLater(() -> button(text).doClick());
        Thread.sleep(100);
    }

    static JLabel labelStartingWith(String prefix) {
        for(JLabel l: TestApp.components(JLabel.class))
            if(l.getText() != null && l.getText().startsWith(prefix)) return l;
        // Returning null lets callers poll with waitFor until the label appears.
        return null;
    }

    static long lastFrame() {
        return RealtimeData.getRealtimeData().regDate.getTime();
    }

    @Test
    public void realtimeValuesAreShownAndPaused() throws Exception {
        TestApp.boardConsole("orient 0 30 0");
        showTab(1);
        TestApp.waitFor(() -> labelStartingWith("0.") != null || labelStartingWith("-0.") != null, 5000);
        TestApp.waitFor(() -> Math.abs(RealtimeData.getRealtimeData().angle[1] - 30) < 1.5f, 5000);

        click("Pause");
        // Frames already sent may still arrive; after 300 ms the time must stay the same for 500
        // ms.
        Thread.sleep(300);
        long paused = lastFrame();
        Thread.sleep(500);
        assertEquals(paused, lastFrame());
        click("Pause");
        // The second click resumes, so a newer frame must come within 3 s.
        TestApp.waitFor(() -> lastFrame() > paused, 3000);
    }

    @Test
    public void debugVarsAreShownAndRealtimeDataLogged() throws Exception {
        // The path is relative to the working directory.
        File log = new File("logs/realtime_data_log.csv");
        showTab(1);
        click("Debug variables");
        TestApp.waitFor(() -> DebugVars.get("FREQ_P") != null, 5000);
        TestApp.boardConsole("orient 0 0 0");
        // Runs the motorsOn action straight from the view's action map on the event thread.
        SwingUtilities.invokeAndWait(() -> view.getContext().getActionMap(view).get("motorsOn").actionPerformed(null));
        // with motors on, the stand-in's stabilisation loop runs at 45 Hz on PITCH
        TestApp.waitFor(() -> DebugVars.get("FREQ_P").value == 45, 5000);
        TestApp.waitFor(() -> labelStartingWith("FREQ_P") != null, 2000);

        click("Log to file");
        Thread.sleep(1000);
        // The second click stops logging after about a second of data, and 200 ms passes before
        // the file is read.
        click("Log to file");
        Thread.sleep(200);
        List<String> lines = Files.readAllLines(log.toPath());
        click("Debug variables");
        assertTrue(lines.get(0).startsWith("TIME;ACC[ROLL]"));
        String[] row = lines.get(lines.size() - 1).split(";", -1);
        // split with -1 keeps empty trailing fields, so the row counts 32 columns even when the
        // last ones are empty.
        assertEquals(32, row.length);
        assertEquals("45", row[29]); // FREQ[PITCH]
        assertTrue(lines.size() > 5);
    }

    @Test
    public void adjustableVariablesShowLiveState() throws Exception {
        BoardParams p = BoardParams.getCurParams();
        p.adj_vars_trigger[2].srcCh = 1;            // RC_ROLL
        p.adj_vars_trigger[2].action[4] = 11;       // highest level: motors on
        p.adj_vars_analog[0].srcCh = 2;             // RC_PITCH
        p.adj_vars_analog[0].min = 10;
        p.adj_vars_analog[0].max = 110;
        // Writes the changed params to the board before the RC inputs are set.
        TestApp.writeAndWait();
        TestApp.boardConsole("rc 1 400");
        TestApp.boardConsole("rc 2 0");
        showTab(2);
        click("Slot 3");
        // 60 lies halfway between min 10 and max 110.
        TestApp.waitFor(() -> labelStartingWith("Trigger slot 3: signal 400, action 11. Analog slot 1: signal 0, value 60") != null, 5000);
    }

    @Test
    public void boardCommandsAreConfirmedAndSystemStateShown() throws Exception {
        String[][] commands = {{"motorsOn", "Motors are turned ON"}, {"motorsOff", "Motors are turned OFF"},
                {"calibratePoles", "Poles calibration started"}, {"calibrateExtGain", "External gain calibration started"},
                {"calibrateEncoderOffset", "Encoder calibration started"}, {"calibrateFieldOffset", "Encoder calibration started"}};
        for(String[] c: commands) {
            // Resetting the status to "-" means the label found next comes from this command.
            SwingUtilities.invokeAndWait(() -> view.updateStatus("-"));
            TestApp.action(c[0]);
            TestApp.waitFor(() -> labelStartingWith(c[1]) != null, 3000);
        }
        TestApp.action("systemState");
        final JTextArea console = TestApp.components(JTextArea.class).get(0);
        // The console is polled because the state report is written there after the action.
        TestApp.waitFor(() -> console.getText().contains("DRIVERS STATE"), 3000);
        assertTrue(console.getText().contains("Encoder[ROLL] type: DISABLED"));
    }
}
