/*
 * Builds and parses the payloads of framed serial commands. A command has a one-byte id and a
 * payload buffer that holds both the bytes written so far and the bytes still to read. Writers
 * append at len and fail once the backing array is full; readers consume from pos and fail with
 * IOException once len is reached. getBytes wraps the payload in a frame with a start byte, header
 * and checksums. The command id constants and helper predicates are shared with the dispatcher
 * that routes incoming commands.
 */
package sbgc.service;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import sbgc.utils.HexUtil;

public class SerialCommand {
	public SerialCommand(int id) {
		this(id, 0);
	}

	public int getId() {
		return id;
	};

	/**
	 * Allocates a full MAX_SIZE buffer with len 0, so the command starts empty and later write
	 * calls append from index 0.
	 */
	public SerialCommand(int id, int size) {
		this.id = id;
		data = new byte[MAX_SIZE];
		len = 0;
	};

	/**
	 * Wraps the given array without copying, so every byte is readable at once and writes fail
	 * until something lowers len.
	 */
	public SerialCommand(int id, byte[] data) {
		this.id = id;
		this.data = data;
		len = data.length;
	};
	/**
	 * Rewinds the read cursor only; len stays the same, so a command that was just written can be
	 * read back from its first byte.
	 */
	public void startReading() {
		pos = 0;
	};
	/**
	 * Frame layout is start byte, id, low 8 bits of len, header checksum over id and len, payload,
	 * then payload checksum; for len 3 the buffer is 8 bytes with the payload at 4..6 and the
	 * payload checksum at 7.
	 */
	public byte[] getBytes() {
		Checksum cs = new Checksum();
		cs.update(id);
		cs.update(len);
		byte[] buf = new byte[len + 5];
		buf[0] = START_BYTE;
		buf[1] = (byte)id;
		buf[2] = (byte)len;
		buf[3] = (byte)cs.get();
		System.arraycopy(data, 0, buf, 4, len);
		buf[buf.length - 1] = (byte)new Checksum(data, len).get();
		return buf;
	};

	/** Command list */
	public final static int
		SIGN_TYPE_FULL = 1,
		SIGN_TYPE_FIRMWARE_UPDATE = 2,
		SIGN_TYPE_AUTH_GUI = 3,
		SIGN_TYPE_CHECK_FIRMWARE = 4,
		SIGN_TYPE_ACTIVATE = 5,
	    MAX_SIZE = 512;

	/**
	 * First byte of every frame produced by getBytes.
	 */
	public final static byte START_BYTE = '>';

	/**
	 * Older ids are ASCII letters, such as 'R' = 82 and 'V' = 86, while newer ids are small
	 * integers starting at 20; both kinds go into the single id byte.
	 */
	public final static int
		CMD_READ_PARAMS = 'R',
		CMD_WRITE_PARAMS = 'W',
		CMD_REALTIME_DATA = 'D',
		CMD_BOARD_INFO = 'V',
		CMD_CALIB_ACC = 'A',
		CMD_CALIB_GYRO = 'g',
		CMD_CALIB_EXT_GAIN = 'G',
		CMD_USE_DEFAULTS = 'F',
		CMD_CALIB_POLES = 'P',
		CMD_RESET = 'r',
		CMD_WRITE_LICENSE = 'L',
		CMD_ACTIVATE = 'a',
		CMD_HELPER_DATA = 'H',
		CMD_CALIB_OFFSET = 'O',
		CMD_CALIB_BAT = 'B',
		CMD_MOTORS_ON = 'M',
		CMD_MOTORS_OFF = 'm',
		CMD_EXECUTE_MENU = 'E',
		CMD_CONFIRM = 'C',
		CMD_BOARD_INFO_3 = 20,
		CMD_READ_PARAMS_3 = 21,
		CMD_WRITE_PARAMS_3 = 22,
		CMD_REALTIME_DATA_3 = 23,
		CMD_SELECT_IMU_3 = 24,
		CMD_REALTIME_DATA_4 = 25,
		CMD_ENCODERS_CALIB_OFFSET_4 = 26,
		CMD_ENCODERS_CALIB_FLD_OFFSET_4 = 27,
		CMD_READ_PROFILE_NAMES = 28,
		CMD_WRITE_PROFILE_NAMES = 29,
		CMD_QUEUE_PARAMS_INFO_3 = 30,
		
		CMD_SET_PARAMS_3 = 31,
		CMD_SAVE_PARAMS_3  = 32,
		CMD_READ_PARAMS_EXT = 33,
		CMD_WRITE_PARAMS_EXT = 34,
		CMD_AUTO_PID = 35,
		CMD_BODE_TEST_START_STOP = 37,
		CMD_BODE_TEST_DATA = 38,
		CMD_I2C_WRITE_REG_BUF = 39,
		CMD_I2C_READ_REG_BUF = 40,
		CMD_WRITE_EXTERNAL_DATA = 41,
		CMD_READ_EXTERNAL_DATA = 42,
		CMD_READ_ADJ_VARS_CFG = 43,
		CMD_WRITE_ADJ_VARS_CFG = 44,
		CMD_API_VIRT_CH_CONTROL = 45,
		CMD_ADJ_VARS_STATE = 46,
		CMD_EEPROM_WRITE = 47,
		CMD_EEPROM_READ = 48,
		CMD_CALIB_INFO = 49,
		CMD_SIGN_MESSAGE = 50,
		CMD_BOOT_MODE = 51,
		CMD_SYSTEM_STATE = 52,
		CMD_READ_FILE = 53,
		CMD_WRITE_FILE = 54,
		CMD_FS_CLEAR_ALL = 55,
		CMD_RUN_SCRIPT = 57,
		CMD_SCRIPT_DEBUG  = 58,
		// debug
		CMD_DEBUG_VARS_INFO_3 = 253,
		CMD_DEBUG_VARS_3 = 254;

	/**
	 * Action codes for calibration commands; this class only declares them.
	 */
	public final static int
		CALIB_ACTION_CALIBRATE = 1,
		CALIB_ACTION_RESET = 2,
		CALIB_ACTION_TEMP_CALIBRATE = 3,
		CALIB_ACTION_TEMP_ENABLE = 4,
		CALIB_ACTION_TEMP_DISABLE = 5;

	public final static int
		FILE_TYPE_SCRIPT = 1;

	/**
	 * Sent as the second frame byte, so only its low 8 bits reach the wire.
	 */
	public final int id;
	/**
	 * Backing array; its length, not MAX_SIZE, is the limit that every write method checks.
	 */
	public byte[] data = null;
	/**
	 * Read cursor; it only moves forward, except when startReading resets it.
	 */
	public int pos = 0;
	/**
	 * Count of valid payload bytes; it is both the end limit for reads and the append position for
	 * writes.
	 */
	public int len;

	// reading and writing commands

	public int readByte() throws IOException {
		// Masking with 0xFF turns the byte into 0..255, so a stored 0xF0 reads as 240 and not -16.
		if(pos < len) return data[pos++] & 0xFF;
		throw new IOException("Limit reached!");
	};

	public int[] readByteArr(int size) throws IOException {
		int[] arr = new int[size];
		for(int i = 0; i < arr.length; i++) 
			arr[i] = readByte();
		return arr;
	};

	public int[] readByte3() throws IOException {
		return readByteArr(3);
	}

	public void readByteArr(int[] arr) throws IOException {
		for(int i = 0; i < arr.length; i++)
			arr[i] = readByte();
	};

	/**
	 * No mask, so the value keeps its sign: a stored 0xF0 reads as -16.
	 */
	public int readByteSigned() throws IOException {
		if(pos < len) return data[pos++];
		throw new IOException("Limit reached!");
	};

	public int[] readByteSignedArr(int size) throws IOException {
		int[] arr = new int[size];
		for(int i = 0; i < arr.length; i++)
			arr[i] = readByteSigned();
		return arr;
	};

	// BE CAREFUL WITH POSITIONS
	public int readWord() throws IOException {
		// Little-endian 16-bit value with a signed high byte; Java evaluates the operands left to
		// right, so the first byte is always the low one. Bytes 0x34, 0xFF give 52 + (-1 << 8) =
		// -204.
		if(pos + 2 <= len)
			return (data[pos++] & 0xFF) + (data[pos++] << 8);
		throw new IOException("Limit reached!");
	};

	public int[] readWordArr(int size) throws IOException{
		int[] arr = new int[size];
		for(int i = 0; i < size; i++)
			arr[i] = readWord();
		return arr;
	}

	public int[] readWord3() throws IOException {
		return readWordArr(3);
	}

	public void readWordArr(int[] arr) throws IOException{
		for(int i = 0; i < arr.length; i++)
			arr[i] = readWord();
	};


	/**
	 * Both bytes are masked, so the result is 0..65535; bytes 0x34, 0xFF give 65332.
	 */
	public int readWordUnsigned() throws IOException {
		if(pos + 2 <= len)
			return (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
		throw new IOException("Limit reached!");
	};

	public int[] readWordUnsigned3() throws IOException {
		int[] arr = new int[3];
		for(int i = 0; i < 3; i++)
			arr[i] = readWordUnsigned();
		return arr;
	};


	public long readDWord() throws IOException {
		// The low word is masked to 16 bits and the high word keeps its sign, so the 32-bit value
		// comes out signed; words 0x0000 and 0xFFFF give -65536.
		return (readWord() & 0xFFFFL) + ((long)readWord() << 16);
	};

	public long readDWordUnsigned() throws IOException {
		// Shifting as a long keeps high words of 0x8000 and above positive, so 0x8000 followed by
		// 0x0000 yields 2147483648 and not a negative int.
		return readWordUnsigned() + ((long)readWordUnsigned() << 16);
	};

	public float readFloat() throws IOException {
		// Decodes a little-endian IEEE float. The wrapped view has its own position, so pos is
		// moved by hand.
		if(pos + 4 <= len) {
			float f = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			pos += 4;
			return f;
		}
		throw new IOException("Limit reached!");
	};

	public boolean readBoolean() throws IOException {
		// Only the value 1 counts as true; 0, 2 or any other byte reads as false.
		return readByte() == 1;
	};

	public String readString() throws IOException {
		// The string has a one-byte length prefix, so it can be 0..255 bytes long, and ISO-8859-1
		// maps each byte to one char. If the string is longer than the remaining data, the length
		// byte has already been consumed when the exception is thrown.
		int size = readByte();
		if(pos + size <= len) {
			String s = new String(data, pos, size, Charset.forName("ISO-8859-1"));
			pos += size;
			return s;
		}
		throw new IOException("Limit reached!");
	};

	public void read(byte[] buf) throws IOException {
		read(buf, 0, buf.length);
	}

	/**
	 * Copies size bytes into buf starting at to_pos; the bounds check happens before the copy, so
	 * a failed call leaves pos unchanged.
	 */
	public void read(byte[] buf, int to_pos, int size) throws IOException {
		if(pos + size <= len) {
			System.arraycopy(data, pos, buf, to_pos, size);
			pos += size;
			return;
		}
		throw new IOException("Limit reached!");
	}

	public byte[] readBytes(int size) throws IOException {
		if(pos + size <= len) {
			byte[] buf = new byte[size];
			System.arraycopy(data, pos, buf, 0, size);
			pos += size;
			return buf;
		}
		throw new IOException("Limit reached!");
	}
	
	/**
	 * Advances past fields that are not needed while keeping the same bound check as a real read.
	 */
	public void skipBytes(int size) throws IOException {
		if(pos + size <= len) {
			pos += size;
			return;
		}
		throw new IOException("Limit reached!");
	}

	// writing

	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int from_pos, int size) throws IOException {
		// Checks against data.length, so a command built from an existing array cannot grow beyond
		// that array.
		if(len + size <= data.length) {
			System.arraycopy(buf, from_pos, data, len, size);
			len += size;
			return;
		}
		throw new IOException("Buffer oferflow!");
	}

	public void writeByte(int val) throws IOException {

		// Keeps only the low 8 bits of val, so 0x1FF is stored as 0xFF.
		if(len < data.length) {
			data[len++] = (byte)(val & 0xFF);
			return;
		}
		throw new IOException("Buffer oferflow!");
	};

	public void writeByteArr(int[] arr) throws IOException {
		for(int i = 0; i < arr.length; i++)
			writeByte(arr[i]);
	};

	public void writeByteSigned(int val) throws IOException {
		if(len < data.length) {
			data[len++] = (byte)val;
			return;
		}
		throw new IOException("Buffer oferflow!");
	};

	public void writeWord(int val) throws IOException {
		// Writes the low byte first, the same order readWord and readWordUnsigned expect.
		if(len + 2 <= data.length) {
			data[len++] = (byte)(val & 0xFF);
			data[len++] = (byte)((val >> 8) & 0xFF);
			return;
		}
		throw new IOException("Buffer oferflow!");
	};

	public void writeWordArr(int[] arr) throws IOException{
		for(int i = 0; i < arr.length; i++)
			writeWord(arr[i]);
	}

	public void writeDWord(long val) throws IOException {
		// Sends the low 16 bits, then the next 16; any bits above 32 are dropped. Both words are
		// written by separate calls, so an overflow on the second leaves the first already
		// appended.
		writeWord((int)val);
		writeWord((int)(val >> 16));
	};

	public void writeBoolean(boolean val) throws IOException {
		writeByte(val ? 1 : 0);
	};

	public void writeEmptyArr(int size) throws IOException {
		for(int i = 0; i < size; i++)
			writeByte(0);
	};

	public final int getBytesAvailable() {
		return len - pos;
	};

	public final int getChecksum() {
		return new Checksum(data, len).get();
	};

	/**
	 * Call after parsing to make sure the parser consumed the whole payload. For example, 2 unread
	 * bytes give "left 2 bytes".
	 */
	public final void checkFinished() throws IOException {
		if(getBytesAvailable() != 0)
			throw new IOException("Wrong command format: left " + getBytesAvailable() + " bytes");
	};

	public static SerialCommand getCommandSignMessage(String message, int signType) throws Exception {
		// The payload is the sign type byte followed by the bytes returned by HexUtil.fromHex for
		// the message.
		SerialCommand command = new SerialCommand(SerialCommand.CMD_SIGN_MESSAGE);
		command.writeByte(signType);
		command.write(HexUtil.fromHex(message));
		return command;
	}

	public final boolean isHeavyDutyCommand() {
		// True for exactly six ids: bode test data, the three realtime data variants, debug vars
		// and adjustable-variable state.
		return  id == SerialCommand.CMD_BODE_TEST_DATA ||
				id == SerialCommand.CMD_REALTIME_DATA ||
				id == SerialCommand.CMD_DEBUG_VARS_3 ||
				id == SerialCommand.CMD_REALTIME_DATA_3 ||
				id == SerialCommand.CMD_REALTIME_DATA_4 ||
				id == SerialCommand.CMD_ADJ_VARS_STATE;
	}

	@Override
	public String toString() {
		// Starts with the id as a character and in decimal, then the length, then each payload
		// byte in hex without zero padding (0x05 prints as "5"), then the payload checksum in hex.
		StringBuffer str = new StringBuffer((char)id + " [" + id + "," + len + "] [");
		for(int i = 0; i < len; i++) {
			str.append(Integer.toHexString(data[i] & 0xFF));
			str.append(" ");
		}
		str.append("] " + Integer.toHexString(new Checksum(data, len).get()));
		return str.toString();
	}
}
