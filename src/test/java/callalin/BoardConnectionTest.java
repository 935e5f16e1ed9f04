package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.RealtimeData;

/** Connecting to the board stand-in through the main window. */
public class BoardConnectionTest {
    static CallaLinView view;

    @BeforeClass
    public static void startProgram() throws Exception {
        view = TestApp.start();
    }

    @After
    public void stopBoard() throws Exception {
        TestApp.stopBoard();
    }

    @Test
    public void connectReadsBoardInfoAllProfilesAndRealtimeData() throws Exception {
        TestApp.startBoard();
        TestApp.boardConsole("orient 10 -20 0");
        // A fresh BoardParams replaces what an earlier test left, so the profile checks see values
        // read from this board.
        BoardParams.setCurParams(new BoardParams());
        TestApp.connect();
        BoardInfo info = BoardInfo.getBoardInfo();
        assertEquals(30, info.boardVer);
        assertEquals(2605, info.frwVer);
        // The device id arrives after connect returns, so it is polled for up to 5 s.
        TestApp.waitFor(() -> BoardInfo.getBoardInfo().deviceId != null, 5000);
        TestApp.waitForParams();
        BoardParams params = BoardParams.getCurParams();
        // the stand-in's factory defaults: P = 10 + profile
        for(int profile = 0; profile < 5; profile++)
            assertEquals(10 + profile, params.profiles[profile].P[1]);
        assertEquals(14, params.profiles[4].poles[2]);
        assertEquals(0, params.curProfile);

        // Waits for a frame more than 200 ms newer than the current one, so the checks read data
        // from this connection.
        long before = RealtimeData.getRealtimeData().regDate.getTime();
        TestApp.waitFor(() -> RealtimeData.getRealtimeData().regDate.getTime() > before + 200, 5000);
        RealtimeData d = RealtimeData.getRealtimeData();
        assertEquals(10f, d.angle[0], 1.5f);
        assertEquals(-20f, d.angle[1], 1.5f);
        assertTrue(d.acc[0] > 50 && d.acc[1] > 100);

        SwingUtilities.invokeAndWait(() -> view.disconnect());
        assertFalse(view.isConnected());
        // After the disconnect, 300 ms lets any frame in flight arrive; then 500 ms more must
        // bring no new frame.
        Thread.sleep(300);
        long last = RealtimeData.getRealtimeData().regDate.getTime();
        Thread.sleep(500);
        assertEquals(last, RealtimeData.getRealtimeData().regDate.getTime());
    }

    @Test
    public void debugModeShowsSerialTraffic() throws Exception {
        // Debug mode echoes serial traffic to the first text area, which the checks below read.
        assertTrue(CallaLinApp.debugMode);
        TestApp.startBoard();
        TestApp.connect();
        final javax.swing.JTextArea console = TestApp.components(javax.swing.JTextArea.class).get(0);
        // Incoming frames show as "in:" lines and requests as "out:" lines; once the answer is
        // seen, the request must already be there.
        TestApp.waitFor(() -> console.getText().contains("in: V [86,18]"), 3000);
        assertTrue(console.getText().contains("out: V [86,2]"));
    }

    @Test
    public void reconnectsAfterBoardReset() throws Exception {
        TestApp.startBoard();
        TestApp.connect();
        TestApp.waitForParams();
        TestApp.action("resetBoard");
        // The reset drops the connection within 5 s, and the reconnect gets up to 15 s.
        TestApp.waitFor(() -> !view.isConnected(), 5000);
        TestApp.waitFor(() -> view.isConnected(), 15000);
        assertTrue(view.isSerialCommunicationActive());
    }

    @Test
    public void oldBoardUsesShortLayoutAndThreeProfiles() throws Exception {
        TestApp.startBoard("--old");
        BoardParams.setCurParams(new BoardParams());
        TestApp.connect();
        assertEquals(22, BoardInfo.getBoardInfo().boardVer);
        assertEquals(3, BoardInfo.getNumProfiles());
        TestApp.waitForParams();
        assertEquals(22, BoardParams.getCurParams().profiles[2].I[0]);
        long before = RealtimeData.getRealtimeData().regDate.getTime();
        // Realtime frames must still arrive with the older board.
        TestApp.waitFor(() -> RealtimeData.getRealtimeData().regDate.getTime() > before + 200, 5000);
    }

    @Test
    public void versionMismatchIsWarned() throws Exception {
        TestApp.startBoard("--firmware", "2549");
        TestApp.connect();
        String message = TestApp.takeMessageDialog(10000);
        assertTrue(message, message.contains("2.54") && message.contains("2.60 b5"));
    }

    @Test
    public void missingPortShowsCantOpenError() throws Exception {
        // invokeLater returns at once, so the test thread is free to wait for the message dialog.
        SwingUtilities.invokeLater(() -> view.connect("/tmp/no-such-port", true));
        String message = TestApp.takeMessageDialog(10000);
        assertEquals("Can't open port /tmp/no-such-port", message);
        assertFalse(view.isSerialCommunicationActive());
    }
}
