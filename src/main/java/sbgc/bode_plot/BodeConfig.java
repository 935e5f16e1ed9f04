/*
 * Shared constants for the Bode calculation and plots: FFT length, sampling rate and window,
 * buffer overlap, smoothing weights, displayed frequency and axis ranges, and plot colors and
 * strokes.
 */
package sbgc.bode_plot;

import ddf.minim.analysis.FourierTransform;
import ddf.minim.analysis.WindowFunction;

import java.awt.BasicStroke;
import java.awt.Color;

public class BodeConfig {
    public static final int FFT_SIZE = 2048;
    public static final float SAMPLING_FREQUENCY = 1250f;
    /**
     * Half of each FFT buffer is carried over into the next one, so after the first buffer only
     * 1024 new rows are read per buffer.
     */
    public static final float OVERLAP_COEFF = 0.5f;
    /**
     * The first weight applies to the center point and each later weight to both neighbours at
     * that distance, so the weights total about 1.001.
     */
    public static final float gaussCoeff[] = {0.3830f, 0.2420f, 0.0610f, 0.0060f};
    public static final WindowFunction WINDOW_FUNCTION = FourierTransform.HAMMING;
    /**
     * Width of one FFT bin in Hz: 1250 / 2048 ≈ 0.6104.
     */
    public static final float FREQ_COEFF = SAMPLING_FREQUENCY / FFT_SIZE;
    public static final double NUMBER_TICK_UNIT = 30d;
    public static final float GAIN_AXIS_LOWER_RANGE = -70f;
    public static final float GAIN_AXIS_UPPER_RANGE = 20f;
    public static final float PHASE_AXIS_LOWER_RANGE = -185f;
    public static final float PHASE_AXIS_UPPER_RANGE = 185f;
    public static final double PHASE_WRAP_THRESHOLD = 180.0;
    /**
     * Limits the result to round(500 / 0.6104) = 819 bins.
     */
    public static final int MAX_FREQ = 500;
    public static final Color[] colorGainList = {
            new Color(30, 98, 181),
            new Color(117, 93, 226),
            new Color(13, 13, 132),
            new Color(0, 129, 234), // 0081ea
            new Color(0,0,255)      // 0000ff
    };
    public static final Color[] colorPhaseList = {
            new Color(218, 67, 44),
            new Color(247, 93, 89),
            new Color(150, 31, 31),
            new Color(226, 54, 100),
            new Color(255,0,0)
    };

    public static final float PLOT_WIDTH = 1;  //default plot width for bode and pole plots

    public static final BasicStroke CROSSCHAIR_DASHED_STROKE = new BasicStroke(
            1, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 10, new float[] {10, 3}, 0);

    public static final BasicStroke CROSSCHAIR_DOTTED_STROKE = new BasicStroke(
            1, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 10, new float[] {2, 2}, 0);
}
