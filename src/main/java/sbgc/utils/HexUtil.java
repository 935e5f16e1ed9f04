/*
 * Converts bytes to two uppercase hex digits each and back; fromHex drops an odd last digit, so
 * "ABC" gives the one byte 0xAB.
 */
package sbgc.utils;

public class HexUtil {
	public static String toHex(byte[] data) {
		StringBuilder s = new StringBuilder(data.length * 2);
		for(byte b: data)
			s.append(String.format("%02X", b & 0xFF));
		return s.toString();
	}

	public static byte[] fromHex(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
