package sbgc.utils;

/**
 * Helper class for moving average (ewma) filter implementation
 * 
 */
public class AvgFilter {
    private float res = 0f;             // result
    private float factor = 0f;          // filter time factor
    private float inv_factor = 0f;      // inverse filter time factor for optimization

    public AvgFilter(float factor) {
        this.factor = factor;
        inv_factor = 1.f/(factor + 1.f);
    }
    
    public void addData(float val) {
        // Weighted mean of the old result and the new value. With factor 3, res 0 and val 4 this
        // gives (0*3+4)/4 = 1. A larger factor responds more slowly.
        res = (res*factor + val)*inv_factor;
    }
    
    public float res() {
        return res;
    }
}
