/*
 * Reads a sign-message answer from a serial command and remembers it as the last result; getSign
 * renders the signature as uppercase hex.
 */
package sbgc.serial.command;

import java.io.IOException;

import sbgc.service.SerialCommand;
import sbgc.utils.HexUtil;

/**
 * The board's answer to CMD_SIGN_MESSAGE: the sign type, then the signature bytes.
 */
public class SerialCommandSignMessageImpl {
	/**
	 * Null until the first parse; each parse replaces it.
	 */
	private static SerialCommandSignMessageImpl lastResult = null;

	private int signType;
	private byte[] sign;

	public static SerialCommandSignMessageImpl parse(SerialCommand cmd) throws IOException {
		SerialCommandSignMessageImpl res = new SerialCommandSignMessageImpl();
		res.signType = cmd.readByte();
		// The signature is every byte left after the type byte.
		res.sign = cmd.readBytes(cmd.getBytesAvailable());
		lastResult = res;
		return res;
	}

	public static SerialCommandSignMessageImpl getLastSignMessageResult() {
		return lastResult;
	}

	public String getSign() {
		return HexUtil.toHex(sign);
	}

	@Override
	public String toString() {
		return "sign type " + signType + ": " + getSign();
	}
}
