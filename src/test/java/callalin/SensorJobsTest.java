/*
 * Runs the calibration, sensor position and auto-PID dialogs against the simulated board, whose
 * orientation and sensor mount are set by lines written to its standard input. Each test opens a
 * dialog by action name and clicks buttons by component name through clickInDialog, which waits
 * until the button is shown and enabled. It then polls the board's reply in ErrorInfo,
 * RealtimeData or freshly read BoardParams. Param writes run on a SerialCommandProcessor thread,
 * so a test waits for it to end before reading the params again.
 */
package callalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sbgc.object.BoardParams;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;

/** Sensor calibration, sensor position and auto-PID dialogs against the stand-in. */
public class SensorJobsTest extends ConnectedBoardTest {

    @Test
    public void accelerometerIsResetAndCalibratedLevel() throws Exception {
        // The gimbal is set level first, so the later calibration is taken in a known position.
        TestApp.boardConsole("orient 0 0 0");
        TestApp.action("sensorCalibrationMain");
        TestApp.clickInDialog("jButtonAccReset", 5000);
        TestApp.clickInDialog("jButtonFinish", 5000);
        // the board reports the missing calibration in its realtime data
        TestApp.waitFor(() -> ErrorInfo.checkError(ErrorInfo.ERR_CALIB_ACC), 5000);
        assertTrue(TestApp.labelText("ACC NOT CALIBRATED") != null);

        TestApp.action("sensorCalibrationMain");
        TestApp.clickInDialog("jButtonAccCalibrate", 5000);
        // Gives the calibration time to run before the dialog is finished.
        Thread.sleep(1500);
        TestApp.clickInDialog("jButtonFinish", 5000);
        // After calibrating, the error flag clears.
        TestApp.waitFor(() -> !ErrorInfo.checkError(ErrorInfo.ERR_CALIB_ACC), 5000);
    }

    @Test
    public void oldBoardCalibrationOffersOnlyPlainCalibration() throws Exception {
        TestApp.startBoard("--old");
        TestApp.connect();
        TestApp.waitForParams();
        TestApp.action("sensorCalibrationMain");
        // Found through its progress bar, as the calibration dialog is the window that owns it.
        JDialog dialog = (JDialog)SwingUtilities.getWindowAncestor(TestApp.waitForComponent(JProgressBar.class, 5000));
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        TestApp.collect(dialog, AbstractButton.class, buttons);
        // the board takes a bare calibrate command only: no reset or temperature actions
        buttons.removeIf(b -> !String.valueOf(b.getName()).matches("jButton(Acc|Gyro)(Reset|TempCalib)|jCheckBoxTemp.*"));
        // Unnamed buttons become "null" through String.valueOf and drop out, leaving six matching
        // controls, each of which must be disabled.
        assertEquals(6, buttons.size());
        for(AbstractButton b: buttons)
            assertFalse(b.getName(), b.isEnabled());
        TestApp.clickInDialog("jButtonFinish", 5000);
    }

    @Test
    public void sensorPositionIsDetectedAndWritten() throws Exception {
        // the sensor is mounted with its Y axis up and -Z to the right
        TestApp.boardConsole("orient 0 0 0");
        TestApp.boardConsole("mount 2 -3");
        // Gives the board time to take the new orientation and mount before the dialog reads it.
        Thread.sleep(300);
        TestApp.action("sensorPositionMain");
        TestApp.clickInDialog("jButtonNext", 5000);
        // tilt the gimbal to the right
        TestApp.boardConsole("orient 90 0 0");
        // The Save button is enabled only once detection is done, hence the longer 8 s wait.
        TestApp.clickInDialog("jButtonSave", 8000);
        // The detected values match the mount given to the board: top axis 2, right axis -3.
        TestApp.waitFor(() -> BoardParams.getCurParams().axisTop == 2 && BoardParams.getCurParams().axisRight == -3, 3000);
        // The sleep lets the write thread start before the poll for its end.
        Thread.sleep(300);
        TestApp.waitFor(() -> !sbgc.service.SerialCommandProcessor.isWriteParamsThreadActive(), 10000);

        // A blank instance makes the checks below read only what the board stored.
        BoardParams.setCurParams(new BoardParams());
        TestApp.action("readParams");
        TestApp.waitForParams();
        assertEquals(2, BoardParams.getCurParams().axisTop);
        assertEquals(-3, BoardParams.getCurParams().axisRight);
        // with the new position the level gimbal reads gravity on Z again
        TestApp.boardConsole("orient 0 0 0");
        // With the new position applied, the Z reading rises above 480 again.
        TestApp.waitFor(() -> RealtimeData.getRealtimeData().acc[2] > 480, 3000);
    }

    @Test
    public void autoPidTunesAndStoresResult() throws Exception {
        // Relative to the working directory, and deleted so the size check sees only this run's
        // log.
        File log = new File("logs/realtime_data_log.csv");
        log.delete();
        TestApp.action("autoPID");
        TestApp.clickInDialog("jCheckBoxLogFile", 5000);
        TestApp.clickInDialog("jButtonStart", 5000);
        TestApp.waitFor(() -> TestApp.labelText("Auto PID: axis PITCH") != null, 5000);
        TestApp.waitFor(() -> TestApp.labelText("Auto PID: axis -, 100%") != null, 10000);
        // The length is read when tuning ends, then compared 500 ms later to show logging stopped
        // with it.
        long size = log.length();
        assertTrue(size > 0);
        Thread.sleep(500);
        assertEquals("the log stops with the tuning", size, log.length());
        assertTrue(Files.readAllLines(log.toPath()).size() > 10);

        BoardParams.setCurParams(new BoardParams());
        TestApp.action("readParams");
        TestApp.waitForParams();
        BoardParams p = BoardParams.getCurParams();
        // the stand-in tunes to P = 5 + gain/10 + axis, I = 10 + gain/20, D = 2 + gain/25 (gain 127)
        assertArrayEquals(new int[] {17, 18, 19}, p.profiles[0].P);
        assertArrayEquals(new int[] {16, 16, 16}, p.profiles[0].I);
        assertArrayEquals(new int[] {7, 7, 7}, p.profiles[0].D);
        // Tuning leaves no accelerometer calibration error behind.
        assertFalse(ErrorInfo.checkError(ErrorInfo.ERR_CALIB_ACC));
    }
}
