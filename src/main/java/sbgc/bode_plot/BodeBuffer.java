package sbgc.bode_plot;

/**
 * One FFT_SIZE window of test input and output samples.
 */
public class BodeBuffer {
    private final float[] inBuffer;
    private final float[] outBuffer;

    public BodeBuffer(float[] inBuffer, float[] outBuffer) {
        this.inBuffer = inBuffer;
        this.outBuffer = outBuffer;
    }

    public float[] getInBuffer() {
        return inBuffer;
    }

    public float[] getOutBuffer() {
        return outBuffer;
    }
}
