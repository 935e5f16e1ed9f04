package sbgc.service;

import static org.junit.Assert.assertTrue;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import callalin.TestApp;

import sbgc.object.BoardParams;
import sbgc.object.BoardProtocolParseTest;

/** Writing the parameters: each written profile needs the board's confirmation. */
public class ParamsWriterThreadTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    @Test
    public void eachProfileWriteWaitsForItsOwnConfirmation() throws Exception {
        // an old board: every profile is written with the same command, 87; no port is open,
        // so this test answers for the board
        BoardProtocolParseTest.parseBoardInfo(22, 2605, 0);
        final ParamsWriterThread writer = new ParamsWriterThread(new BoardParams(), -1, Logger.getLogger("test"));
        writer.start();
        TestApp.waitFor(() -> writer.getState() == Thread.State.TIMED_WAITING, 5000);
        // the board confirms the first profile only
        writer.onWriteCmdConfirmation(87, null);
        String message = TestApp.takeMessageDialog(15000);
        assertTrue(message, message.contains("-No confirmation on writing main parameters"));
        writer.join();
    }
}
