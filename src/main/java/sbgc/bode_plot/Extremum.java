/*
 * Immutable pair of a float maximum and minimum, fixed by the constructor.
 */
package sbgc.bode_plot;

public class Extremum {
    private final float max;
    private final float min;

    public Extremum(float max, float min) {
        this.max = max;
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }
}
