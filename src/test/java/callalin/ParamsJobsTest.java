/*
 * Drives the main window's parameter actions against the simulated board behind a serial
 * pseudo-terminal, and checks what comes back. The actions covered are: edits written and read
 * again, a profile renamed and its names stored, profiles saved to XML and loaded back, a profile
 * reset to defaults, and EEPROM backup, cancel and restore. Each test starts an action with
 * TestApp.action, which only queues it on the event thread. It then answers the dialogs the action
 * opens and polls with TestApp.waitFor until the result shows in BoardParams or BoardInfo. Reads
 * and writes run on SerialCommandProcessor threads, so results are checked only after those
 * threads end.
 */
package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.service.SerialCommandProcessor;

/** Parameters through the main window against the board stand-in. */
public class ParamsJobsTest extends ConnectedBoardTest {
    /**
     * Folder under target/test-files, created on first use and shared by every test here, so file
     * names such as all.xml are reused between tests.
     */
    static final File dir = TestApp.filesDir();

    /**
     * Replaces the params with a blank instance before reading, so any value seen afterwards came
     * from the board and not from memory; waitForParams sleeps 300 ms so the read thread has
     * started before it polls for its end.
     */
    static void readAgain() throws Exception {
        BoardParams.setCurParams(new BoardParams());
        TestApp.action("readParams");
        TestApp.waitForParams();
    }

    @Test
    public void editedParamsAreWrittenAndReadBack() throws Exception {
        // the first spinner of the params view is P of ROLL
        final JSpinner pRoll = TestApp.components(JSpinner.class).get(0);
        // Set on the event thread as a user edit would be; the next assertion shows the spinner's
        // change lands in the current profile synchronously.
        SwingUtilities.invokeAndWait(() -> pRoll.setValue(77));
        assertEquals(77, BoardParams.getCurParams().getCurProfile().P[0]);
        // These fields have no widget touched here, so finding them after the read shows the write
        // sends the whole params, not only edited controls.
        BoardParams.getCurParams().adj_vars_analog[3].varId = 12;
        BoardParams.getCurParams().encoder_types[1] = BoardParams.ENC_TYPE_AS5048B;
        TestApp.writeAndWait();

        readAgain();
        BoardParams read = BoardParams.getCurParams();
        assertEquals(77, read.profiles[0].P[0]);
        // Profile 1 keeps the board's 11, so writing the current profile 0 left the other profiles
        // alone.
        assertEquals(11, read.profiles[1].P[0]);
        assertEquals(12, read.adj_vars_analog[3].varId);
        assertEquals(BoardParams.ENC_TYPE_AS5048B, read.encoder_types[1]);
        // The spinner shows 77 after the blank params were read over, so the view is refilled from
        // what the board returned.
        assertEquals(77, ((Number)pRoll.getValue()).intValue());
    }

    @Test
    public void profileIsRenamedAndNamesSavedToBoard() throws Exception {
        // Renaming waits until the board info says names can be saved, which arrives some time
        // after connecting.
        TestApp.waitFor(() -> BoardInfo.getBoardInfo().canSaveProfileNames(), 5000);
        BoardParams.getCurParams().curProfile = 1;
        // Refreshing the view after selecting profile index 1 makes the rename act on that
        // profile.
        SwingUtilities.invokeAndWait(() -> view.updateBoardParams());
        TestApp.action("renameProfile");
        final JOptionPane input = TestApp.waitForComponent(JOptionPane.class, 5000);
        SwingUtilities.invokeAndWait(() -> {
            input.setInputValue("Outdoor");
            // Setting the input value first and then OK_OPTION answers the input dialog as the OK
            // button would.
            input.setValue(JOptionPane.OK_OPTION);
        });
        TestApp.waitFor(() -> "Outdoor".equals(CallaLinView.getProfileName(1)), 5000);
        // The status is blanked so the confirmation label polled next cannot be a leftover from an
        // earlier command.
        SwingUtilities.invokeAndWait(() -> view.updateStatus("-"));
        TestApp.action("saveProfileNames");
        // the board confirms the names it stored
        TestApp.waitFor(() -> TestApp.labelText("Command is confirmed by the board") != null, 5000);

        SwingUtilities.invokeAndWait(() -> view.disconnect());
        // Dropping the board info makes the reconnect fetch the names from the board again,
        // instead of reusing the old list.
        BoardInfo.setBoardInfo(null);
        TestApp.connect();
        TestApp.waitFor(() -> BoardInfo.getBoardInfo().profileNames != null, 5000);
        assertEquals("Outdoor", CallaLinView.getProfileName(1));
        // Index 2 was never renamed and keeps its one-based default text "Profile 3".
        assertEquals("Profile 3", CallaLinView.getProfileName(2));
    }

    @Test
    public void profilesAreSavedToFileAndLoadedBack() throws Exception {
        File all = new File(dir, "all.xml");
        // Deleting first means the exists check below passes only for the newly written file.
        all.delete();
        TestApp.action("saveAllProfilesToFile");
        TestApp.chooseFile(all);
        // Waiting for the closing tag, not just existence, because the file can exist before it is
        // fully written.
        TestApp.waitFor(() -> all.exists() && new String(Files.readAllBytes(all.toPath())).trim().endsWith("</saved-configuration>"), 5000);

        // This in-memory change must be replaced by the saved value 33 when the file loads.
        BoardParams.getCurParams().profiles[3].D[2] = 99;
        TestApp.action("loadProfilesFromFile");
        TestApp.chooseFile(all);
        // Answering YES also starts a write to the board, which the waits below let finish before
        // the next step.
        String question = TestApp.answerDialog(JOptionPane.YES_OPTION, 5000);
        assertEquals("Write the loaded parameters to the board?", question);
        assertEquals(33, BoardParams.getCurParams().profiles[3].D[2]);
        // The sleep lets the write thread start; polling at once could see no thread and pass
        // before the write began.
        Thread.sleep(300);
        TestApp.waitFor(() -> !SerialCommandProcessor.isWriteParamsThreadActive(), 15000);

        // a file that holds no parameters is refused
        File other = new File(dir, "other.xml");
        // Well-formed XML that is a plain list, not a saved configuration.
        Files.write(other.toPath(), "<list><string>x</string></list>".getBytes());
        TestApp.action("loadProfilesFromFile");
        TestApp.chooseFile(other);
        assertTrue(TestApp.takeMessageDialog(5000).startsWith("Error loading file"));
        // The refused load leaves the params unchanged.
        assertEquals(33, BoardParams.getCurParams().profiles[3].D[2]);

        // a file saved without board info loads while no board info is known
        Files.write(all.toPath(), new String(Files.readAllBytes(all.toPath()))
                .replaceAll("<firmwareVer>\\d+</firmwareVer>", "<firmwareVer>0</firmwareVer>").getBytes());
        // The file now carries firmware version 0; with the board disconnected and its info
        // cleared, the load must still succeed.
        SwingUtilities.invokeAndWait(() -> view.disconnect());
        BoardInfo.setBoardInfo(null);
        // Loading replaces the params object, so an identity check against this reference detects
        // that the load happened.
        final BoardParams before = BoardParams.getCurParams();
        TestApp.action("loadProfilesFromFile");
        TestApp.chooseFile(all);
        TestApp.waitFor(() -> BoardParams.getCurParams() != before, 5000);
    }

    @Test
    public void profileIsResetToDefaults() throws Exception {
        // a board that stays connected through its reset: the params are read again after it
        TestApp.startBoard("--no-usb");
        TestApp.connect();
        TestApp.waitForParams();
        // Writing 5 first means the later 20 can only come from the reset.
        BoardParams.getCurParams().profiles[0].I[1] = 5;
        TestApp.writeAndWait();
        TestApp.action("useDefaults");
        TestApp.answerDialog(JOptionPane.YES_OPTION, 5000);
        // Up to 20 s, because the board resets and the params are then read again.
        TestApp.waitFor(() -> BoardParams.getCurParams().profiles[0].I[1] == 20, 20000);
        assertTrue(view.isConnected());
    }

    /** The showing progress dialog, checked to name the operation. */
    static JDialog progressDialog(String operation) throws Exception {
        // The dialog is the window that owns the first showing progress bar; its first label in
        // layout order must name the operation.
        JDialog dialog = (JDialog)SwingUtilities.getWindowAncestor(TestApp.waitForComponent(JProgressBar.class, 5000));
        List<JLabel> labels = new ArrayList<JLabel>();
        TestApp.collect(dialog, JLabel.class, labels);
        assertEquals(operation, labels.get(0).getText());
        return dialog;
    }

    @Test
    public void eepromBackupIsCancelledInItsProgressDialog() throws Exception {
        File backup = new File(dir, "cancelled.bin");
        // Deleted first, so the final check proves the cancelled backup left no file.
        backup.delete();
        TestApp.action("backupEEPROM");
        TestApp.chooseFile(backup);
        JDialog progress = progressDialog("Reading EEPROM..");
        TestApp.clickInDialog("jButtonCancel", 5000);
        // the dialog is closed before the error shows
        assertEquals("Operation is cancelled by user!", TestApp.takeMessageDialog(5000));
        // A disposed dialog is no longer displayable, showing the cancel closed it.
        assertFalse(progress.isDisplayable());
        assertFalse(backup.exists());
    }

    @Test
    public void eepromIsBackedUpAndRestored() throws Exception {
        File backup = new File(dir, "eeprom.bin");
        backup.delete();
        TestApp.action("backupEEPROM");
        TestApp.chooseFile(backup);
        // the backup runs in a progress dialog that closes at its end
        final JDialog progress = progressDialog("Reading EEPROM..");
        // The finished backup is 50 + 4096 = 4146 bytes; polling the length rather than existence
        // waits for the whole file.
        TestApp.waitFor(() -> backup.length() == 50 + 4096, 15000);
        TestApp.waitFor(() -> !progress.isDisplayable(), 5000);

        // Changed after the backup was taken, so a restore must bring back the backed-up 10.
        BoardParams.getCurParams().profiles[0].P[2] = 66;
        TestApp.writeAndWait();
        readAgain();
        assertEquals(66, BoardParams.getCurParams().profiles[0].P[2]);

        // a damaged backup is refused
        File bad = new File(dir, "bad.bin");
        byte[] data = Files.readAllBytes(backup.toPath());
        // Flipping the lowest bit of one byte damages the data, which the restore must detect and
        // reject.
        data[100] ^= 1;
        Files.write(bad.toPath(), data);
        TestApp.action("restoreEEPROM");
        TestApp.chooseFile(bad);
        assertEquals("Data is corrupted or wrong file is selected", TestApp.takeMessageDialog(5000));

        TestApp.action("restoreEEPROM");
        TestApp.chooseFile(backup);
        // the board is reset after the restore, and the program reconnects and reads the params
        TestApp.waitFor(() -> BoardParams.getCurParams().profiles[0].P[2] == 10, 30000);
    }
}
