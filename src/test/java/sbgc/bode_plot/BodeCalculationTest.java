/*
 * Checks BodeCalculation on synthetic CSV data where the output is the input scaled and delayed,
 * so gain and phase are known in closed form. testData writes 20000 rows of seeded noise, with or
 * without a header line. calc parses the rows through TestDataReaderCSVImpl into BodeData, runs
 * calcBode and returns the BodeResult.
 */
package sbgc.bode_plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Random;

import org.junit.Test;

public class BodeCalculationTest {

    /** CSV test data: white noise in, the input delayed by `delay` samples and scaled out. */
    static String testData(boolean header, float scale, int delay) {
        // The assertions read system 1, axis 2 and stimulus gain 1000 from this header.
        StringBuilder csv = new StringBuilder(header ? "%sbgc_test_data;1;2;1;1000;600\n" : "");
        // The fixed seed gives the same noise on every run, so the tolerances hold each time.
        Random random = new Random(7);
        float[] in = new float[20000];
        for(int i = 0; i < in.length; i++) {
            in[i] = random.nextFloat() * 2 - 1;
            // The first delay rows have output 0, because no earlier input exists yet.
            csv.append(in[i]).append(';').append(i >= delay ? scale * in[i - delay] : 0).append('\n');
        }
        return csv.toString();
    }

    static BodeResult calc(String csv) throws Exception {
        TestDataReader reader = new TestDataReaderCSVImpl(new StringReader(csv));
        BodeData data = new BodeData("test", reader);
        new BodeCalculation(data).calcBode(reader);
        return data.getBodeResult();
    }

    @Test
    public void gainAndPhaseOfScaledDelayedSignal() throws Exception {
        BodeResult r = calc(testData(true, 0.5f, 2));
        assertEquals(1, r.system);
        assertEquals(2, r.axis);
        assertEquals(1000, r.stimulus_gain);
        // 0.5 is -6.02 dB at every frequency
        for(float f: new float[] {5, 50, 300})
            assertEquals(-6.02f, r.getGainAtFreq(f), 0.3f);
        // 2 samples of delay at 1250 Hz: -360 * f * 2 / 1250 degrees
        assertEquals(-360f * 50 * 2 / 1250, r.getGluePhaseAtFreq(50), 3f);
        // At 300 Hz: -360 * 300 * 2 / 1250 = -172.8 degrees; at 50 Hz the check above expects
        // -28.8.
        assertEquals(-360f * 300 * 2 / 1250, r.getGluePhaseAtFreq(300), 3f);
        // the gain never crosses 0 dB, so there is no phase margin frequency
        assertNull(BodeResult.getCrossing(r.getGain(), 0f));
    }

    @Test
    public void dataWithoutHeaderIsStillCalculated() throws Exception {
        // Scale 2 is +6.02 dB and zero delay gives zero phase; without a header, system is -1.
        BodeResult r = calc(testData(false, 2f, 0));
        assertEquals(-1, r.system);
        assertEquals(6.02f, r.getGainAtFreq(100), 0.3f);
        assertEquals(0f, r.getGluePhaseAtFreq(100), 2f);
    }

    @Test
    public void tooShortDataGivesNoResult() throws Exception {
        // A header with a single data row is too little to compute a gain curve.
        BodeResult r = calc("%sbgc_test_data;1;0;1;100;600\n0.1;0.2\n");
        assertNull(r.getGain());
        assertTrue(r.canGetPhaseGainMargin());
    }
}
