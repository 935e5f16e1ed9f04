package sbgc.bode_plot;

/**
 * Complex number for the spectra; inc adds in place so sums need no new objects.
 */
public class Complex {
    private double re;
    private double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double abs() {
        return Math.hypot(re, im);
    }

    /** Angle in radians, -pi..pi. */
    public double phase() {
        return Math.atan2(im, re);
    }

    public Complex times(Complex b) {
        return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
    }

    public Complex conjugate() {
        return new Complex(re, -im);
    }

    public void inc(Complex b) {
        re += b.re;
        im += b.im;
    }
}
