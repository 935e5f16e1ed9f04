/*
 * A ring buffer over a fixed array: addData overwrites the oldest slot and getMax scans the filled
 * slots. Both methods are synchronized, so threads can share one meter.
 */
package sbgc.utils;

/**
 * Keeps the last N values and reports their maximum.
 */
public class PeakMeter {
	private final float[] values;
	private int pos = 0;
	private int count = 0;

	public PeakMeter(int size) {
		values = new float[size];
	}

	public synchronized void addData(float val) {
		values[pos] = val;
		pos = (pos + 1) % values.length;
		if(count < values.length) count++;
	}

	public synchronized float getMax() {
		// Writing starts at slot 0, so before the buffer wraps slots 0..count-1 are the filled
		// ones; an empty meter gives 0.
		float max = count > 0 ? values[0] : 0;
		for(int i = 1; i < count; i++)
			max = Math.max(max, values[i]);
		return max;
	}
}
