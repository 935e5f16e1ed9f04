/*
 * start calls run on a new thread. run takes the hex lines from the file or the server, parseHex
 * packs them into blocks keyed by address, and flash drives the bootloader through sync, Get,
 * erase, block writes, read-back and Go. The in and out fields are set by flash and used by every
 * read, ack and send helper, so those helpers need flash to have opened the port first. Whatever
 * happens, the port goes back to no parity and is disconnected, and onFirmwareUpgradeEnd gets the
 * error or null.
 */
package sbgc.service.upgrade;

import gnu.io.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.jdesktop.application.ResourceMap;

import sbgc.object.BoardInfo;
import sbgc.service.SerialPortService;
import sbgc.utils.ILogListener;
import sbgc.utils.Settings;

/**
 * Writes an Intel HEX image to the board through the STM32 serial bootloader (ST AN3155): sync,
 * Get, Extended Erase, Write Memory in 256-byte blocks, Read Memory to verify, Go. Without a hex
 * file the image is first downloaded from the update server of the bgc_server_* settings.
 */
public class FirmwareUpgraderImpl implements IFirmwareUpgrader, Runnable {
	/**
	 * BLOCK_SIZE is both the byte count of each write and read command and the alignment of image
	 * blocks.
	 */
	static final int ACK = 0x79, NACK = 0x1F, BLOCK_SIZE = 256;

	private final BoardInfo boardInfo;
	private final int version, versionId;
	private final String port;
	private final ILogListener log;
	private final IFirmwareUpgradeListener upgradeListener;
	private final IStatusListener statusListener;
	private final File hexFile;
	private final ResourceMap resourceMap;
	/**
	 * Set by flash from the opened port; null before it runs.
	 */
	private InputStream in;
	private OutputStream out;

	public FirmwareUpgraderImpl(BoardInfo boardInfo, int version, int versionId, String port, ILogListener log,
			IFirmwareUpgradeListener upgradeListener, IStatusListener statusListener, File hexFile, ResourceMap resourceMap) {
		this.boardInfo = boardInfo;
		this.version = version;
		this.versionId = versionId;
		this.port = port;
		this.log = log;
		this.upgradeListener = upgradeListener;
		this.statusListener = statusListener;
		this.hexFile = hexFile;
		this.resourceMap = resourceMap;
	}

	@Override
	public void start() {
		new Thread(this, "FirmwareUpgrader").start();
	}

	@Override
	public void run() {
		Exception error = null;
		try {
			List<String> hex;
			if(hexFile != null) {
				// ISO-8859-1 maps every byte to one char, so decoding never fails whatever bytes
				// the file holds.
				hex = Files.readAllLines(hexFile.toPath(), StandardCharsets.ISO_8859_1);
			} else {
				statusListener.onStatusChange("Downloading firmware " + new VersionImpl(version) + "..");
				// The downloaded text is split on LF or CRLF into the same kind of record list
				// that a file gives.
				hex = Arrays.asList(download().split("\r?\n"));
			}
			TreeMap<Long, byte[]> image = parseHex(hex);
			log.info("Image: " + image.size() + " blocks");
			flash(image);
		} catch (Exception e) {
			error = e;
		} finally {
			try {
				// flash switched the port to even parity, so it is set back before disconnecting.
				// Errors here are swallowed, so the error passed on is the upgrade's own.
				SerialPortService.setParity(SerialPort.PARITY_NONE);
				SerialPortService.disconnect();
			} catch (Exception ignore) {
			}
		}
		// Called once on the upgrade thread after the cleanup, with null only when every step
		// succeeded.
		upgradeListener.onFirmwareUpgradeEnd(error);
	}

	/**
	 * Asks the update server for the image of the chosen version, with the session and the
	 * board's signature.
	 */
	String download() throws Exception {
		// Session and signature come from temporary settings, empty when unset, and are
		// URL-encoded; the numeric fields go in as they are.
		return serverRequest("action=get_firmware&version=" + version + "&version_id=" + versionId
				+ "&board_ver=" + boardInfo.boardVer + "&device_id=" + boardInfo.getDeviceId()
				+ "&session=" + URLEncoder.encode(Settings.get(Settings.TEMPORARY_SESSION, ""), "UTF-8")
				+ "&sign=" + URLEncoder.encode(Settings.get(Settings.TEMPORARY_SIGNATURE, ""), "UTF-8"));
	}

	/**
	 * A request to the update server of the bgc_server_* settings (https on port 443, else
	 * http); any answer but 200 is an error carrying the server's text.
	 */
	public static String serverRequest(String query) throws Exception {
		String portStr = Settings.get(Settings.BGC_SERVER_PORT, Settings.DEFAULT_BGC_SERVER_PORT);
		URL url = new URL(("443".equals(portStr) ? "https" : "http") + "://"
				+ Settings.get(Settings.BGC_SERVER_HOST, Settings.DEFAULT_BGC_SERVER_HOST) + ":" + portStr
				+ Settings.get(Settings.BGC_SERVER_PATH, Settings.DEFAULT_BGC_SERVER_PATH) + "?" + query);
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		// The setting is in seconds: "10" gives 10000 ms for both connect and read. A non-numeric
		// value throws NumberFormatException.
		int timeout = 1000 * Integer.parseInt(Settings.get(Settings.BGC_SERVER_TIMEOUT, Settings.DEFAULT_BGC_SERVER_TIMEOUT));
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		// For any other status the body comes from the error stream, which may be null and then
		// gives empty text.
		InputStream body = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
		String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
		// For example, a 403 with the body "denied\n" becomes "Server: 403 denied".
		if(c.getResponseCode() != 200)
			throw new Exception("Server: " + c.getResponseCode() + " " + text.trim());
		return text;
	}

	/**
	 * Intel HEX records to 256-byte aligned blocks by address (gaps are 0xFF).
	 */
	public static TreeMap<Long, byte[]> parseHex(List<String> lines) throws Exception {
		// The TreeMap keeps blocks sorted by address, so flash writes and verifies them in
		// ascending order, and firstKey is the lowest address.
		TreeMap<Long, byte[]> blocks = new TreeMap<Long, byte[]>();
		long base = 0;
		int lineNum = 0;
		for(String line: lines) {
			lineNum++;
			line = line.trim();
			if(line.isEmpty()) continue;
			// A record is ':' followed by hex digit pairs, so its length is odd. Eleven chars is
			// the minimum: length, two address bytes, type and checksum make 5 bytes.
			if(line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0)
				throw new Exception("Wrong HEX record at line " + lineNum);
			byte[] rec = new byte[(line.length() - 1) / 2];
			int sum = 0;
			for(int i = 0; i < rec.length; i++) {
				rec[i] = (byte)Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
				// All bytes including the checksum must sum to 0 mod 256; adding signed bytes
				// leaves the same low 8 bits.
				sum += rec[i];
			}
			int len = rec[0] & 0xFF;
			// The length byte must match the record, e.g. len 16 needs 21 bytes: length, address,
			// type, 16 data bytes and checksum.
			if((sum & 0xFF) != 0 || len + 5 != rec.length)
				throw new Exception("Bad checksum in HEX file at line " + lineNum);
			int addr = ((rec[1] & 0xFF) << 8) | (rec[2] & 0xFF);
			// rec[3] is the record type; types not listed here, such as 3 and 5, are skipped.
			switch(rec[3]) {
			case 0:
				for(int i = 0; i < len; i++) {
					// Absolute address of the byte: base 0x08000000, addr 0x0100 and i 5 give
					// 0x08000105, stored in block 0x08000100 at offset 5.
					long a = base + addr + i;
					byte[] block = blocks.get(a & ~0xFFL);
					if(block == null) {
						block = new byte[BLOCK_SIZE];
						Arrays.fill(block, (byte)0xFF);
						blocks.put(a & ~0xFFL, block);
					}
					// A later record that covers the same address overwrites the byte, so the last
					// value wins.
					block[(int)(a & 0xFF)] = rec[4 + i];
				}
				break;
			case 1:
				// Type 1 ends the file; any lines after it are ignored.
				return blocks;
			case 2:
				// Type 2 is an extended segment address, the value times 16: 0x1000 gives 0x10000.
				base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 4;
				break;
			case 4:
				// Type 4 gives the upper 16 bits: 0x0800 gives 0x08000000. Casting to long before
				// the shift keeps values from 0x8000 up positive.
				base = ((long)(((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF))) << 16;
				break;
			}
		}
		// Reached only when the lines run out before a type 1 record.
		throw new Exception("HEX file has no end record");
	}

	void flash(TreeMap<Long, byte[]> image) throws Exception {
		statusListener.onStatusChange("Connecting to bootloader..");
		SerialPortService.connect(port);
		// The bootloader link uses even parity, so the port is switched right after connecting.
		SerialPortService.setParity(SerialPort.PARITY_EVEN);
		SerialPort serialPort = SerialPortService.getSerialPort();
		// Bounds each read to 1000 ms; the helpers treat a negative read as no answer.
		serialPort.enableReceiveTimeout(1000);
		in = serialPort.getInputStream();
		out = serialPort.getOutputStream();
		while(in.available() > 0) in.read();

		boolean synced = false;
		for(int i = 0; i < 5 && !synced; i++) {
			out.write(0x7F);
			out.flush();
			int r = in.read();
			// A bootloader already synced answers NACK to a repeated 0x7F.
			synced = r == ACK || r == NACK;
		}
		if(!synced) throw new Exception(resourceMap.getString("error.bootloader_no_answer"));

		// Get answers with a count n, the version byte and n more bytes, which are read and
		// dropped, then a final ACK.
		sendCommand(0x00);
		int n = read();
		log.info("Bootloader version: " + Integer.toHexString(read()));
		for(int i = 0; i < n; i++) read();
		expectAck("Get");

		statusListener.onStatusChange("Erasing..");
		sendCommand(0x44);
		// 0xFFFF with checksum 0 asks Extended Erase for a global mass erase.
		out.write(new byte[] {(byte)0xFF, (byte)0xFF, 0});
		out.flush();
		// The erase can outlast one 1000 ms read timeout, so up to 30000 ms of extra reads are
		// allowed.
		expectAck("Erase", 30000);
		// Progress runs to 10 after the erase, from 10 to 60 while writing and from 60 to 100
		// while verifying.
		upgradeListener.onProgressChange(10);

		statusListener.onStatusChange("Writing..");
		int done = 0;
		for(Long addr: image.keySet()) {
			sendCommand(0x31);
			sendAddress(addr);
			byte[] frame = new byte[BLOCK_SIZE + 2];
			// The Write Memory frame is N-1 (255 for 256 bytes), the data, then the XOR of the
			// first 257 bytes.
			frame[0] = (byte)(BLOCK_SIZE - 1);
			System.arraycopy(image.get(addr), 0, frame, 1, BLOCK_SIZE);
			frame[frame.length - 1] = xor(frame, frame.length - 1);
			out.write(frame);
			out.flush();
			expectAck("Write at " + Long.toHexString(addr));
			log.append(".");
			// Integer math: with 4 blocks, the second write gives 10 + 100/4 = 35.
			upgradeListener.onProgressChange(10 + 50 * ++done / image.size());
		}
		log.trace("");

		statusListener.onStatusChange("Verifying..");
		done = 0;
		for(Long addr: image.keySet()) {
			sendCommand(0x11);
			sendAddress(addr);
			// Read Memory takes N-1 and its complement as checksum, 0xFF then 0x00.
			out.write(new byte[] {(byte)(BLOCK_SIZE - 1), (byte)~(BLOCK_SIZE - 1)});
			out.flush();
			expectAck("Read at " + Long.toHexString(addr));
			byte[] data = new byte[BLOCK_SIZE];
			for(int i = 0; i < BLOCK_SIZE; i++) data[i] = (byte)read();
			if(!Arrays.equals(data, image.get(addr)))
				throw new Exception("Verification failed at 0x" + Long.toHexString(addr));
			// The third of 4 blocks gives 60 + 120/4 = 90.
			upgradeListener.onProgressChange(60 + 40 * ++done / image.size());
		}

		statusListener.onStatusChange("Starting firmware..");
		sendCommand(0x21);
		// Go jumps to the lowest image address; nothing is read after the ACK for its address.
		sendAddress(image.firstKey());
		log.info("Firmware is written and verified.");
	}

	private int read() throws IOException {
		int b = in.read();
		// A negative read becomes an IOException, so it is never taken as a data byte.
		if(b < 0) throw new IOException("No answer from bootloader");
		return b;
	}

	private void expectAck(String what) throws Exception {
		expectAck(what, 0);
	}

	/**
	 * The port's read timeout bounds each wait; an erase may take longer, so it is given more
	 * tries.
	 */
	private void expectAck(String what, int waitMs) throws Exception {
		int b = in.read();
		// Each extra read counts as 1000 ms, the port timeout: waitMs 30000 allows 30 more reads,
		// and 0 allows none.
		for(int t = 0; b < 0 && t < waitMs; t += 1000) b = in.read();
		if(b != ACK)
			throw new Exception(what + ": " + (b == NACK ? "NACK" : b < 0 ? "no answer" : "wrong answer " + b) + " from bootloader");
	}

	private void sendCommand(int cmd) throws Exception {
		// Each command byte goes out with its complement, e.g. 0x31 then 0xCE.
		out.write(new byte[] {(byte)cmd, (byte)~cmd});
		out.flush();
		expectAck("Command 0x" + Integer.toHexString(cmd));
	}

	private void sendAddress(long addr) throws Exception {
		// The address is sent big-endian, followed by the XOR of its four bytes: 0x08000100 is
		// sent as 08 00 01 00 09.
		byte[] a = {(byte)(addr >> 24), (byte)(addr >> 16), (byte)(addr >> 8), (byte)addr, 0};
		a[4] = xor(a, 4);
		out.write(a);
		out.flush();
		expectAck("Address 0x" + Long.toHexString(addr));
	}

	static byte xor(byte[] data, int len) {
		byte x = 0;
		for(int i = 0; i < len; i++) x ^= data[i];
		return x;
	}
}
