package sbgc.service;

/**
 * Frame checksum: the sum of the bytes modulo 256.
 */
public class Checksum {
	private int sum = 0;

	public Checksum() {
	}

	public Checksum(byte[] data, int len) {
		for(int i = 0; i < len; i++)
			update(data[i]);
	}

	public void update(int b) {
		sum = (sum + b) & 0xFF;
	}

	public int get() {
		return sum;
	}

	public boolean check(int checksum) {
		return sum == checksum;
	}
}
