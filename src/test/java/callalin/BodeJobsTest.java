package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import sbgc.bode_plot.BodeCalculation;
import sbgc.bode_plot.BodeData;
import sbgc.bode_plot.BodeResult;
import sbgc.bode_plot.TestDataReaderCSVImpl;
import sbgc.service.SerialPortService;
import sbgc.ui.BodePlotJPanel;
import sbgc.utils.Settings;

/** Bode test on the board and its plot. */
public class BodeJobsTest {
    static final File dir = TestApp.filesDir();

    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    @After
    public void stopBoard() throws Exception {
        TestApp.stopBoard();
        Settings.set(Settings.LATEST_SERIAL_BAUD, "0");
    }

    /** The number of gain curves the plot shows. */
    static int gainSeries() throws Exception {
        // A one-element array lets the lambda on the event thread hand the count back.
        final int[] n = new int[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            BodePlotJPanel panel = TestApp.components(BodePlotJPanel.class).get(0);
            XYPlot plot = ((ChartPanel)panel.getComponent(0)).getChart().getXYPlot();
            n[0] = plot.getDataset(0).getSeriesCount();
        });
        return n[0];
    }

    @Test
    public void testRunsOnBoardAndIsPlotted() throws Exception {
        File csv = new File(dir, "bode.csv"), second = new File(dir, "bode2.csv"), plain = new File(dir, "plain.csv");
        // Deletes any earlier result, so the file read below was written by this run.
        csv.delete();
        // the link speed the test needs: the connection starts at 256000 baud
        Settings.set(Settings.LATEST_SERIAL_BAUD, "5");
        Settings.set(Settings.BODE_TEST_LAST_FILE, csv.getPath());
        TestApp.startBoard();
        TestApp.connect();
        TestApp.waitForParams();
        // Baud setting "5" must have given 256000.
        assertEquals(256000, SerialPortService.getBaudRate());
        TestApp.action("bodeClear");
        // Clearing first makes the series counts below start from 0.
        TestApp.waitFor(() -> gainSeries() == 0, 5000);

        TestApp.action("bodeRunTest");
        TestApp.clickInDialog("jButtonStart", 5000);
        TestApp.waitFor(() -> gainSeries() == 1, 60000);
        List<String> lines = Files.readAllLines(csv.toPath());
        // 50001 lines are the header plus 50000 data rows.
        assertEquals("%sbgc_test_data;1;0;1;1000;600", lines.get(0));
        assertEquals(50001, lines.size());

        // the plant's gain falls past its corner frequency and its phase lags
        BodeData data = new BodeData("bode", new TestDataReaderCSVImpl(new FileReader(csv)));
        // The CSV is parsed and analysed again here, apart from the UI, so these checks test the
        // data and not the plot.
        new BodeCalculation(data).calcBode(data.getDataReader());
        BodeResult r = data.getBodeResult();
        assertEquals(12f, r.getGainAtFreq(2), 1f);
        assertTrue(r.getGainAtFreq(100) < r.getGainAtFreq(5) - 15);
        assertTrue(r.getGluePhaseAtFreq(100) < -90);

        // a second file adds a second pair of curves; a file without the header plots too
        Files.copy(csv.toPath(), second.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        TestApp.action("bodeLoadFile");
        TestApp.chooseFile(second);
        TestApp.waitFor(() -> gainSeries() == 2, 20000);
        // Drops the header line to make the headerless copy.
        Files.write(plain.toPath(), lines.subList(1, lines.size()));
        TestApp.action("bodeLoadFile");
        TestApp.chooseFile(plain);
        TestApp.waitFor(() -> gainSeries() == 3, 20000);
    }

    @Test
    public void testIsRefusedBelow256000Baud() throws Exception {
        TestApp.startBoard();
        TestApp.connect();
        TestApp.waitForParams();
        TestApp.action("bodeRunTest");
        // Without the baud setting the connection stays slower, and the run is refused with this
        // message.
        assertEquals("The system test needs a connection at 256000 baud", TestApp.takeMessageDialog(5000));
    }
}
