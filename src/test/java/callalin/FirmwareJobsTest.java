package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import sbgc.object.BoardInfo;
import sbgc.utils.Settings;

/** Firmware flash from a file and upgrade from the update server. */
public class FirmwareJobsTest extends ConnectedBoardTest {
    static final File dir = TestApp.filesDir();
    /**
     * Resolved from the basedir property, falling back to the parent directory.
     */
    static final File example = new File(System.getProperty("basedir", ".."), "src/test/resources/firmware/example.hex");
    Process server;

    /** A board that stays connected through its reset enters its bootloader with command 51. */
    @Override
    public void connect() throws Exception {
        TestApp.startBoard("--no-usb");
        TestApp.connect();
        TestApp.waitForParams();
    }

    @After
    public void stopServer() throws Exception {
        if(server != null) server.destroy();
    }

    @Test
    public void exampleFirmwareIsFlashedAndBoardAnswersAgain() throws Exception {
        TestApp.action("flashFirmware");
        TestApp.chooseFile(example);
        assertEquals("The firmware is uploaded. Connect to the board again.", TestApp.takeMessageDialog(60000));
        // Clears the cached board info, so the reconnect must read it again from the flashed
        // board.
        BoardInfo.setBoardInfo(null);
        TestApp.connect();
        assertEquals(30, BoardInfo.getBoardInfo().boardVer);
    }

    @Test
    public void damagedFirmwareFileIsRefused() throws Exception {
        File bad = new File(dir, "bad.hex");
        List<String> lines = Files.readAllLines(example.toPath());
        lines.set(2, lines.get(2).substring(0, 20) + (lines.get(2).charAt(20) == '0' ? '1' : '0') + lines.get(2).substring(21));
        Files.write(bad.toPath(), lines);
        TestApp.action("flashFirmware");
        TestApp.chooseFile(bad);
        assertEquals("Failed to upload the firmware: Bad checksum in HEX file at line 3", TestApp.takeMessageDialog(30000));
        // Closes the dialog that stays open after the failure.
        TestApp.clickInDialog("buttonCancel", 5000);
    }

    @Test
    public void upgradeIsRefusedByTheUpdateServer() throws Exception {
        int port = 18085;
        server = new ProcessBuilder("java", new File(System.getProperty("basedir", ".."), "stubs/update-server/UpdateServerStandIn.java").getPath(),
                Integer.toString(port)).redirectErrorStream(true).redirectOutput(new File(dir, "update-server.log")).start();
        Settings.set(Settings.BGC_SERVER_HOST, "127.0.0.1");
        Settings.set(Settings.BGC_SERVER_PORT, Integer.toString(port));
        // A log line containing "refuses" is taken as the sign that the server is up before the
        // upgrade starts.
        TestApp.waitFor(() -> new String(Files.readAllBytes(new File(dir, "update-server.log").toPath())).contains("refuses"), 20000);
        TestApp.action("upgradeFirmware");
        String message = TestApp.takeMessageDialog(10000);
        // serverRequest turns the 403 into "Server: 403 ..." text, which the dialog must show.
        assertTrue(message, message.contains("403") && message.contains("Licence check failed"));
    }
}
