package sbgc.bode_plot;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import sbgc.object.BodeTest;

/**
 * Gain and phase per FFT bin; index i corresponds to i·FREQ_COEFF Hz.
 */
public class BodeResult {
    private float[] phase;     // phase without glue
    private float[] gain;      // gain without glue
    private String name;
    private float[] gluePhase; // phase with glue
    // test info
    public int system = -1;
    public int axis = -1;
    public int stimulus = -1;
    public int stimulus_gain = 0;

    public float[] getGluePhase() {
        return gluePhase;
    }

    public float getGluePhaseAtFreq(float freq) {
        float[] phase = getGluePhase();
        // Linear interpolation between neighbouring bins, e.g. 1.0 Hz gives i = 1, fraction ≈
        // 0.64. freq must be below (length-1)·FREQ_COEFF.
        int i = (int) Math.floor(freq / BodeConfig.FREQ_COEFF);
        float f1 = i * BodeConfig.FREQ_COEFF;
        return phase[i] + (phase[i + 1] - phase[i]) * (freq - f1) / BodeConfig.FREQ_COEFF;
    }

    public void setGain(float[] gain) {
        this.gain = gain;
    }

    public void setPhase(float[] phaseList) {
        this.phase = phaseList;
        // The unwrapped copy is rebuilt each time phase is set.
        gluePhase = unwrapPhase(phase);
    }

    public float[] smoothPhase() {
        // Replaces gluePhase, so every call smooths it further; the returned array is wrapped back
        // into [-180, 180).
        gluePhase = calcGaussSmooth(gluePhase);
        return wrapPhase(gluePhase);
    }

    public float[] getGain() {
        return gain;
    }

    public float getGainAtFreq(float freq) {
        int i = (int) Math.floor(freq / BodeConfig.FREQ_COEFF);
        float f1 = i * BodeConfig.FREQ_COEFF;
        return gain[i] + (gain[i + 1] - gain[i]) * (freq - f1) / BodeConfig.FREQ_COEFF;
    }

    public float[] getPhase() {
        return phase;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static float[] calcGaussSmooth(float[] func) {
        float[] newPointList = new float[func.length];
        for (int i = 0; i < func.length; i++)
            newPointList[i] = calcSmoothPoint(func, i);
        return newPointList;
    }

    private static float calcSmoothPoint(float[] func, int pos) {
        float sum = 0;
        for (int i = 0; i < BodeConfig.gaussCoeff.length; i++) {
            // Indices past either end are clamped, so edge samples are reused.
            int idx = Math.min(pos + i, func.length - 1);
            sum += BodeConfig.gaussCoeff[i] * func[idx];
            if (i > 0) {
                idx = Math.max(pos - i, 0);
                sum += BodeConfig.gaussCoeff[i] * func[idx];
            }
        }
        return sum;
    }

    /**
     * Search maximum and minimum value in 1D array.
     * @param func   Input function
     * @return       Extremum object with maximum and minimum values in one x-point in each.
     */
    public static Extremum calcExtremum(float[] func) {
        // func must not be empty.
        float min = func[0];
        float max = func[0];
        for (float point: func) {
            if (point > max) max = point;
            if (point < min) min = point;
        }
        return new Extremum(max, min);
    }

    /**
     * Builds plot points; where neighbouring phases differ by more than 180, two points at ±180
     * are inserted at one x so the line breaks instead of crossing the plot.
     */
    public static List<Point2D.Float> calcPhaseCycling(float[] phaseFunc) {
        List<Point2D.Float> pointsList = new ArrayList<Point2D.Float>();
        float phaseWrapThreshold = 180;
        for (int i = 0; i < phaseFunc.length - 1; i++) {
            float pointsDiff = phaseFunc[i] - phaseFunc[i + 1];
            if (i > 0 && Math.abs(pointsDiff) > phaseWrapThreshold) {
                float newX = 0;
                pointsList.add(new Point2D.Float(i, phaseFunc[i]));
                if (pointsDiff > 0) {
                    newX = (phaseWrapThreshold-phaseFunc[i]) / (phaseFunc[i+1]-phaseFunc[i])*BodeConfig.PLOT_WIDTH + (i+1);
                    pointsList.add(new Point2D.Float(newX, phaseWrapThreshold));
                    pointsList.add(new Point2D.Float(newX, -phaseWrapThreshold));

                } else {
                    newX = (phaseWrapThreshold+phaseFunc[i]) / (phaseFunc[i]-phaseFunc[i+1])*BodeConfig.PLOT_WIDTH + (i+1);
                    pointsList.add(new Point2D.Float(newX, -phaseWrapThreshold));
                    pointsList.add(new Point2D.Float(newX, phaseWrapThreshold));
                }
            } else pointsList.add(new Point2D.Float(i, phaseFunc[i]));
        }
        return pointsList;
    }

    public static float[] getSmoothGain(float[] gainFunc) {// todo: turn to private method
        return calcGaussSmooth(gainFunc);
    }



    /**
     * Join phase shift value in order to show continuous phase function instead of wrapping in range.
     * @param func   Input phase function in range
     * @return       Continuous phase function
     */
    public static float[] unwrapPhase(float[] func) {
        // Each jump over 180 degrees shifts all later samples by ±360, e.g. 170, -170 becomes 170,
        // 190.
        float offset = 0;
        float[] glueFunc = new float[func.length];
        for (int i = 0; i < func.length; i++) {
            glueFunc[i] = func[i] + offset;
            // phase diff doesn't have to be more then 180
            if (i < func.length - 1) {
                float diff = func[i + 1] - func[i];
                if (diff > 180) {
                    offset -= 360f;
                } else if (diff < -180) {
                    offset += 360f;
                }
            }
        }
        return glueFunc;
    }


    /**
     * Wrap phase function that has values out of range.
     * @param func  Input phase function
     * @return      Splitted phase function in range [-180, 180).
     */
    private static float[] wrapPhase(float[] func){
        float[] splitFunc = new float [func.length];
        for(int i = 0; i<func.length; i++){
            // (x+A) % 2*A - A
            float x = (func[i]+180f)%360f;
            if(x>=0) {
                x -= 180f;
            } else {
                x += 180f;
            }
            splitFunc[i]=x;
        }
        return splitFunc;
    }

    /**
     * Search for x-point when function crosses given value for first time.
     * @param func          Input function
     * @param threshold     Threshold y-value to be crossed
     * @return              X-point of first crossing. Can be null if no crossing detected.
     */
    public static Float getCrossing(float[] func, float threshold) {
        for (int i = 0; i < func.length - 1; i++) {
            // Only a strictly downward crossing counts; a sample exactly at the threshold is
            // skipped. The result is in Hz, interpolated between bins.
            if (func[i] > threshold && func[i + 1] < threshold) {
                return BodeConfig.FREQ_COEFF * (i + (func[i] - threshold) / (func[i] - func[i + 1]));
            }
        }
        return null;
    }

    public boolean canGetPhaseGainMargin() {
        // only the open and closed loop systems support phase/gain margin
        return (this.system == BodeTest.SYSTEM_OPEN_LOOP ||
                this.system == BodeTest.SYSTEM_CLOSED_LOOP);
    }

}
