package sbgc.bode_plot;

import ddf.minim.analysis.FFT;

import java.io.IOException;

import org.apache.log4j.Logger;

import sbgc.utils.Log;

/**
 * Estimates a frequency response by summing, over half-overlapping buffers, the input power
 * spectrum and the input/output cross spectrum, then taking their ratio.
 */
public class BodeCalculation {
    private static final Log logger = new Log(Logger.getLogger(BodeCalculation.class.getName()));
    private FFT fft = new FFT(BodeConfig.FFT_SIZE, BodeConfig.SAMPLING_FREQUENCY);
    private BodeResult bodeResult;

    public BodeCalculation(BodeData data) throws IOException {
        fft.window(BodeConfig.WINDOW_FUNCTION);
        bodeResult = new BodeResult();
        bodeResult.setName(data.getName());
        data.setBodeResult(bodeResult);
    }


    public void calcBode(TestDataReader dataReader) throws Exception {
        try {
          // A bad or missing header is only logged, so system, axis and stimulus keep their
          // defaults (-1) and stimulus_gain stays 0.
          dataReader.readHeader(bodeResult);
        } catch (Exception e) {
          logger.warn(e.getMessage());
        }

        // Null means fewer than FFT_SIZE rows were available; gain and phase are then never set.
        BodeBuffer bodeBuffer = dataReader.readBuffer(null);
        if (bodeBuffer == null) {
            return;
        }

        Complex[] fftIn  = calcFftResult(bodeBuffer.getInBuffer());
        Complex[] fftOut = calcFftResult(bodeBuffer.getOutBuffer());

        // calc visible spectrum range
        int size = Math.min(fftIn.length, Math.round(BodeConfig.MAX_FREQ / BodeConfig.FREQ_COEFF));
        // 500 / (1250/2048 ≈ 0.61 Hz) rounds to 819 bins, below the 1024 FFT bins, so bins above
        // 500 Hz are dropped.
        Complex[] cpsd = new Complex [size];  // cross-spectral density
        double[] psd_in = new double [size];

        // The accumulators are added to in place, so they must start at zero.
        for (int i = 0; i<cpsd.length; i++)
            cpsd[i] = new Complex(0,0);

        while (true) {
            // The current buffer is added before the next read, so the last complete buffer is
            // counted too.
            calcCPSDAvg(fftIn, fftOut, cpsd, psd_in);
            bodeBuffer = dataReader.readBuffer(bodeBuffer);
            if (bodeBuffer == null) {
                float[] gain = new float[cpsd.length];
                float[] phase = new float[cpsd.length];
                for (int i = 0; i<cpsd.length; i++) {
                    // Both sums hold the same number of buffers, so that count cancels in the
                    // ratio and no division is needed.
                    gain[i] = 20 * (float) Math.log10(cpsd[i].abs() / psd_in[i]);
                    // Phase of conj(X)·Y, in degrees: an output lagging the input gives a negative phase.
                    phase[i] = (float) cpsd[i].phase() * (180f / (float) Math.PI);
                }
                // Instead of infinity or NaN value set first phase and gain point to nearest from vector value.
                gain[0] = gain[1];
                phase[0] = phase[1];
                bodeResult.setGain(gain);
                bodeResult.setPhase(phase);
                break;
            }
            fftIn  = calcFftResult(bodeBuffer.getInBuffer());
            fftOut = calcFftResult(bodeBuffer.getOutBuffer());
        }
    }


    /**
     * Size of function has to be greater or equal to FFT_SIZE and FFT_SIZE has to be power of two.
     * @param func   Function values
     * @return       FFT result
     */
    private Complex[] calcFftResult(float[] func) {
        // forward gets a copy, so the caller's buffer, whose second half seeds the next overlapped
        // buffer, is left as read.
        float[] arrayCopy = new float[func.length];
        System.arraycopy(func, 0, arrayCopy, 0, func.length);
        fft.forward(arrayCopy);
        float[] spectrumRe = fft.getSpectrumReal();
        float[] spectrumIm = fft.getSpectrumImaginary();
        // For real input the upper half mirrors the lower, so only bins 0..FFT_SIZE/2-1 are kept;
        // bin i lies at i·FREQ_COEFF Hz.
        Complex[] complResult = new Complex[spectrumRe.length/2];

        for (int i = 0; i<complResult.length; i++)
            complResult[i] = new Complex(spectrumRe[i], spectrumIm[i]);

        return complResult;
    }


    /**
     * Calculate cross spectral density of two functions.
     *
     * @param fftIn   Complex array of FFT'ed input function
     * @param fftOut  Complex array of FFT'ed output function
     * @param cpsd    Complex array of cross-spectral density
     * @param psd_in  Double array of power spectral density for input function
     */
    private void calcCPSDAvg(
            Complex[] fftIn,
            Complex[] fftOut,

            Complex[] cpsd,      // cross-spectral density
            double[] psd_in      // power spectral density for input function
    ) {
        // Checked only when assertions are enabled.
        assert(fftIn.length == fftOut.length && cpsd.length <= fftIn.length);

        for (int i = 0; i<cpsd.length; i++) {
            double abs_in = fftIn[i].abs();
            // todo: make and use CPSD method which uses one sin/cos for phase difference
            psd_in[i] += abs_in * abs_in;
            Complex cpsd_in_out = fftIn[i].conjugate().times(fftOut[i]);
            cpsd[i].inc(cpsd_in_out);
        }
    }
}
