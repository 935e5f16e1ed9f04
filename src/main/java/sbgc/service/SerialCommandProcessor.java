/*
 * Frames outgoing commands onto a shared serial port, and decodes incoming bytes into commands
 * that it hands to one registered listener. setSerialPort must come first: it attaches a
 * SerialReader to the port, and sendCommand does nothing while no port is set. The EEPROM, file
 * and factory-reset operations pause the real-time data thread and send one chunk at a time.
 * Before each send they register a CommandResponseListener and then block on it, and in finally
 * they restore the earlier pause state. Reading and writing parameters run in worker threads kept
 * in static fields, and a new one starts only when no reader (or writer) thread is alive.
 */
package sbgc.service;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.Log;

import callalin.CallaLinApp;

public class SerialCommandProcessor {
	/**
	 * Receives every frame whose header and payload checksums both match. Its boolean result
	 * decides whether the frame counts as a known command.
	 */
	static ICommandListener commandListener = null;
	/**
	 * Also used as the monitor for setSerialPort and sendCommand, so that sends and listener
	 * changes on one port object never overlap.
	 */
	static SerialPort serialPort = null;
	static final Logger logger = Logger.getLogger(SerialCommandProcessor.class.getName());
	static ParamsWriterThread writeParamsThread = null;
	static ParamsReaderThread readParamsThread = null;
	static int confirmedCmdId;
	//**** Serial processing regime
	static int mode = 0;
	public static final int MODE_BLE = 0x1;
	public static final int BLE_PACKET_SIZE = 20; // max bytes per packet in BLE mode
	public static final int BLE_PACKET_PERIOD_MS = 7; // time to wait between two separate packets

	public static void setCommandListener(ICommandListener l) {
		commandListener = l;
	}

	public static void setSerialPort(SerialPort s) {
		serialPort = s;
		if(serialPort != null)
		synchronized (serialPort) {
			try {
				// The 500 ms receive timeout limits how long each blocking read() in SerialReader
				// waits when a frame arrives cut short.
				serialPort.enableReceiveTimeout(500);
				// RXTX allows one event listener per port, so any earlier reader is removed before
				// the new one is added.
				serialPort.removeEventListener();
				serialPort.addEventListener(new SerialReader(serialPort.getInputStream()));
				serialPort.notifyOnDataAvailable(true);
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing the reference after a failure makes later sendCommand calls do nothing.
				serialPort = null;
			}
		}	
	}
	
	/**
	 * Writes one frame while holding the port lock, so frames from different threads never
	 * interleave. With no port set, the command is silently dropped; any send failure raises
	 * ERR_SERIAL_DATA_CORRUPTED.
	 */
	public static void sendCommand(SerialCommand cmd) {
		if(serialPort != null)
		synchronized (serialPort) {
			try {
				logger.info("Send command: " + cmd.toString());
				byte[] data = cmd.getBytes();
				if(mode == MODE_BLE) {
					// send data in chunks (packets) of at most BLE_PACKET_SIZE bytes
					int pos = 0;
					while (pos < data.length) {
						// Example: a 45-byte frame goes out as chunks of 20, 20 and 5 bytes.
						int len = Math.min(BLE_PACKET_SIZE, data.length - pos);
						serialPort.getOutputStream().write(data, pos, len);
						serialPort.getOutputStream().flush();
						pos += len;
						// wait for the expected transfer time of the chunk plus a fixed pause
						Thread.sleep(Math.round((1000.0f*len*10)/serialPort.getBaudRate()+0.5f) + BLE_PACKET_PERIOD_MS);
					}
				} else {
					serialPort.getOutputStream().write(data);
				}
				// This flush serves the single-write path; in BLE mode each chunk has already been
				// flushed.
				serialPort.getOutputStream().flush();
				debugSerialCommand(cmd, "out");
			} catch (Exception e) {
				// This also catches an InterruptedException from the BLE sleep, which is reported
				// as the same error.
				ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
			}
		}
	}

  /**
   * Sets the transport mode used to send data.
	 * By default it is serial port (COM); in MODE_BLE data is sent
	 * in small packets with pauses between them.
   */
	public static void setMode(int _mode) {
		mode = _mode;
	}

	/**
	 * SerialReader refreshes this each time the listener accepts a command, so isOnline reflects
	 * the board's last recognised reply.
	 */
	private static Date lastPing = new Date();
	private static final int ONLINE_TIME_MS = 1000;
	public static boolean isOnline() {
		synchronized(lastPing) {
			// Example: a command accepted 800 ms ago gives true; one accepted 1000 ms or more ago
			// gives false.
			return (new Date().getTime() - lastPing.getTime()) < ONLINE_TIME_MS;
		}
	}

	/**
	 * Runs only in debug mode and only for commands that are not heavy-duty. The view update is
	 * posted to the Swing event thread because callers run on the serial-event thread or on sender
	 * threads.
	 */
	public static void debugSerialCommand(final SerialCommand cmd, final String type) {
		if(CallaLinApp.debugMode) {
			if(!cmd.isHeavyDutyCommand()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						CallaLinApp.mainView.debugSerialCommand(cmd, type);
					}
				});
			}
		}
	}
	
	public static class SerialReader implements SerialPortEventListener {
		InputStream in;
		boolean isActive;
	    private boolean threadIsNamed = false;

		public SerialReader(InputStream in) {
			this.in = in;
			isActive = true;
		}
		
		/**
		 * Parses frames laid out as start byte, id, size, a header checksum over id and size, size
		 * payload bytes, and a payload checksum.
		 */
		public void serialEvent(SerialPortEvent event) {
			// serialEvent can be called from various threads, so setting thread name here
			if(!threadIsNamed) {
				Thread.currentThread().setName("SerialPort");
			}
			try {
				// Only the first byte of each frame needs to be buffered already. The later reads
				// block, up to the receive timeout, so a frame split across events is still put
				// together within this one call.
				while ( in.available() > 0 ) {
					int c = in.read();
					// Any byte other than the start byte is logged and counted as
					// ERR_SERIAL_DATA_CORRUPTED, one byte at a time, until the next '>'
					// resynchronises the stream.
					if(c == SerialCommand.START_BYTE) {
						Checksum cs = new Checksum();
						int id = in.read();
						cs.update(id);
						int size = in.read();
						cs.update(size);
						// If the header checksum fails, the id, size and checksum bytes are
						// already used up, and scanning goes on from the next buffered byte.
						if(cs.check(in.read())) {
							SerialCommand cmd = new SerialCommand(id, size);
							// A -1 from read() ends the loop early, so a short payload is left to
							// the payload checksum comparison below.
							for(int i = 0, data; i++ < size && (data = in.read()) > -1;) {
								cmd.writeByte(data);
							}
							if(cmd.getChecksum() == in.read()) {
								if(!cmd.isHeavyDutyCommand()) { // don't print all real-time command values, it may be slow
									logger.debug("CMD received: " + (char)cmd.id + " [" + cmd.id + "," + cmd.len +"]");
								}
								// A fully checked frame clears the corruption error, even if a
								// single damaged byte came just before it.
								ErrorInfo.clearError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
			                    if(commandListener != null) {
			                    	// Called after the payload has been written into cmd and
			                    	// before the listener reads it back.
			                    	cmd.startReading();
			                    	// True means the listener recognised the command: the
			                    	// GUI-version error is cleared and lastPing is refreshed for
			                    	// isOnline. False sets that error.
			                    	if(commandListener.serialCommandEvent(cmd)) {
						            	ErrorInfo.clearError(ErrorInfo.ERR_GUI_VERSION);
						            	// update lastPing date
						            	lastPing = new Date();
					            } else {
					            	logger.warn("Unknown command '"+(char)cmd.id+"'");
					            	ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
					            }
			                }
							} else {
								logger.info("wrong data checksum! " + cmd.toString());
								ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
							}
						} else {
							logger.info("wrong header checksum! " + id + "+" + size + " should be " + cs.get());
							ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
						}
					} else {
						logger.info("Unknown start byte: " + c);
						ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
					}
				}
			} catch (IOException e) {
				// On an I/O failure the rest of the buffer is left for the next event. Any other
				// exception is only printed.
				logger.warn("IO Exception: " + e.toString());
				ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	

	/**
	 * Params read/write
	 */
	public static boolean isReadParamsThreadActive() {
		return readParamsThread != null && readParamsThread.isAlive();
	}
	
	public static boolean isWriteParamsThreadActive() {
		return writeParamsThread != null && writeParamsThread.isAlive();
	}

	/**
	 * Does nothing while an earlier reader thread is still alive.
	 */
	public static void readAllParams(int profileId) {
		if(!isReadParamsThreadActive()) {
			logger.info("Reading all params for profile "+profileId+" from the board..");
			readParamsThread = new ParamsReaderThread(profileId, logger);
			readParamsThread.start();
		}
	}
	
	/**
	 * A frame goes to the active reader thread if there is one. Otherwise its first byte is taken
	 * as the profile id, the rest is parsed into the current params, and the view is refreshed on
	 * the Swing thread.
	 */
	public static void onReadParamsCmd(SerialCommand cmd) throws Exception {
		if(isReadParamsThreadActive()) {
			readParamsThread.onReadParamsCmd(cmd);
		} else {
			// Params received without an active reading thread:
			// parse them into the current params and update the view
			int profile_id = cmd.readByte();
			BoardParams.getCurParams().parse(cmd, profile_id);
			logger.info("Profile " + profile_id + " successfuly parsed");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CallaLinApp.mainView.updateBoardParams();
				}
			});
		}
	}

	public static void requestDebugVarsInfo() {
		// The old variable info is cleared even when no request follows, either because the board
		// info is missing or because boardVer is below 0x1E.
		DebugVars.setVars(null);
		BoardInfo boardInfo = BoardInfo.getBoardInfo();
		if (boardInfo != null && boardInfo.boardVer>=0x1E) {
			logger.info("Requesting debug variables info..");
			sendCommand(new SerialCommand(SerialCommand.CMD_DEBUG_VARS_INFO_3));
		}
	}

	/**
	 * Runs in its own thread. Both response listeners are registered before the send, so neither
	 * the confirmation nor the reset command can arrive unobserved. It waits up to 6000 ms for
	 * each, counts 5 s with progress 0 to 98, then re-reads all params. Cancelling through the
	 * progress callback returns early, and finally still restores real-time data and ends the
	 * progress display.
	 */
	public static void useDefaults(final int profile) {
		new Thread(new Runnable() {
			public void run() {
				// pause returns the previous state, which the finally block restores.
				boolean rtState = RealtimeDataThread.pause(true);
				try {
					CallaLinApp.mainView.progressStart("Resetting system to factory defaults settings...", true);
					SerialCommand cmd = new SerialCommand(SerialCommand.CMD_USE_DEFAULTS, 1);
					cmd.writeByte(profile);
					CommandResponseListener confirmListener = CommandResponseListener.registerResponseListener(cmd.id, 6000);
					CommandResponseListener resetListener = CommandResponseListener.registerResponseListener(SerialCommand.CMD_RESET, 6000);
					SerialCommandProcessor.sendCommand(cmd);
					SerialCommand resp = confirmListener.waitFor(CallaLinApp.mainView);
					if(resp == null) {
						throw new Exception("No response on CMD_USE_DEFAULTS command!");
					} else {
						resp = resetListener.waitFor(CallaLinApp.mainView);
						// BoardInfo received, counting 5 sec until boards reboots
						for(int i = 0; i < 5000; i += 100) {
							// Example: at i = 4900 the progress is 4900*100/5000 = 98.
							if(!CallaLinApp.mainView.onProgressChange(i*100/5000)) {
								return;
							}
							Thread.sleep(100);
						}
						SerialCommandProcessor.readAllParams(-1);
					}
				} catch (InterruptedException e) {
					SerialCommandProcessor.logger.error(e.toString());
				} catch (Exception e) {
					CallaLinApp.mainView.showErrorMessage(e.getMessage(), null);
				} finally {
					RealtimeDataThread.pause(rtState);
					CallaLinApp.mainView.progressFinish();					
				}
			}
		}).start();
	}

	/**
	 * The 5 s countdown runs only if the reset command arrives within 6000 ms. A null progress
	 * listener is allowed, and cancelling stops the countdown. Errors are only logged.
	 */
	public static void waitForReset(IProgressListener progressListener) {
		CommandResponseListener resetListener = CommandResponseListener.registerResponseListener(SerialCommand.CMD_RESET, 6000);
		try {
			SerialCommand resp = resetListener.waitFor(progressListener);
			if(resp != null) {
				// BoardInfo received, counting 5 sec until boards reboots
				for(int i = 0; i < 5000; i += 100) {
					if(progressListener != null && !progressListener.onProgressChange(i*100/5000)) {
						break;
					}
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}
	
	public static void writeAllParams(BoardParams params, int profileId) {
		// Ignores null params, and ignores the call while an earlier writer thread is alive.
		if(params != null && (writeParamsThread == null || !writeParamsThread.isAlive())) {
			logger.info("Writing all params for profile "+profileId+" to the board..");
			writeParamsThread = new ParamsWriterThread(params, profileId, logger);
			writeParamsThread.start();
		}
	}
	
	/**
	 * Forwarded whenever a writer thread has been created, whether or not it is still running.
	 */
	public static void onWriteCmdConfirmation(int cmd_id, SerialCommand cmd) {
		if(writeParamsThread != null) {
			writeParamsThread.onWriteCmdConfirmation(cmd_id, cmd);
		}
	}
	
	public static void stopSerialCommunication() {
		if(writeParamsThread != null) {
			writeParamsThread.interrupt();
		}
		if(isReadParamsThreadActive()) {
			readParamsThread.interrupt();
		}
	}
	
	/**
	 * Turns the motors off, then asks for 192-byte blocks. Each reply holds a 4-byte address echo
	 * followed by data, and the address is advanced by however many data bytes the board returned.
	 * A mismatched echo, data past the buffer end, a 1000 ms timeout or a cancel throws. The error
	 * is logged and rethrown, and real-time data is restored.
	 */
	public static byte[] readEEPROM(IProgressListener progressListener) throws Exception {
		// read EEPROM
		BoardInfo boardInfo = BoardInfo.getBoardInfo();
		if (boardInfo != null && boardInfo.eeprom_size>0) {
			logger.info("Reading EPROM "+boardInfo.eeprom_size+" bytes from the board..");
			final byte[] buf = new byte[boardInfo.eeprom_size];
			boolean rtState = RealtimeDataThread.pause(true);
			try {
				SerialCommand cmd = new SerialCommand(SerialCommand.CMD_MOTORS_OFF, 0);
				sendCommand(cmd);
				final int part_size = 192;
				int addr = 0;
				while(addr < boardInfo.eeprom_size) {
					cmd = new SerialCommand(SerialCommand.CMD_EEPROM_READ, 6);
					cmd.writeDWord(addr);
					cmd.writeWord(part_size);
					CommandResponseListener listener = CommandResponseListener.registerResponseListener(cmd.id, 1000);
					sendCommand(cmd);
					SerialCommand resp = listener.waitFor(null);
					if(resp == null) {
						throw new Exception("No response on CMD_EEPROM_READ command");
					} else {
						if(addr != (int)resp.readDWordUnsigned()) {
							throw new Exception("Wrong data received while reading from addr="+addr);
						}
						// The reply length minus the 4-byte address echo is the number of data
						// bytes.
						int size = resp.len-4;
						if(addr + size > buf.length)
							throw new Exception("Wrong data received: addr="+addr+", size="+size);
						resp.read(buf, addr, size);
						addr += size;
						// Example: after 384 bytes of a 1024-byte EEPROM the progress is
						// 384*100/1024 = 37.
						if(progressListener != null && !progressListener.onProgressChange(addr*100/buf.length))
							throw new InterruptedException("Operation is cancelled by user!");
					}
				}
			}  catch (Exception e) {
				logger.error(e+Log.formatStackTrace(e));
				throw e;
			} finally {
				RealtimeDataThread.pause(rtState);
			}
			return buf;
		} else {
			throw new Exception("BoardInfo is not received, or EEPROM reading is not supported!");
		}		
	}
	
	/**
	 * The data must exactly match the EEPROM size. It is sent in 192-byte chunks with a shorter
	 * last chunk: 1000 bytes go out as five chunks of 192 and then 40. Each chunk must be
	 * confirmed within 1000 ms by an echo of its start address.
	 */
	public static void writeEEPROM(byte[] data, IProgressListener progressListener) throws Exception {
		// write EEPROM
		BoardInfo boardInfo = BoardInfo.getBoardInfo();
		if (boardInfo != null && boardInfo.eeprom_size>0) {
			if(data.length != boardInfo.eeprom_size)
				throw new Exception("Data length ("+data.length+") does no match the board's EEPROM size ("+boardInfo.eeprom_size+")");
			boolean rtState = RealtimeDataThread.pause(true);
			try {
				SerialCommand cmd = new SerialCommand(SerialCommand.CMD_MOTORS_OFF, 0);
				sendCommand(cmd);
				final int part_size = 192;
				for(int addr = 0; addr < data.length; addr+=part_size) {
					cmd = new SerialCommand(SerialCommand.CMD_EEPROM_WRITE, 4);
					cmd.writeDWord(addr);
					int size = part_size;
					if(addr + part_size > data.length)
						size = data.length - addr;
					cmd.write(data, addr, size);
					CommandResponseListener listener = CommandResponseListener.registerResponseListener(cmd.id, 1000);
					sendCommand(cmd);
					SerialCommand resp = listener.waitFor(null);
					if(resp == null) {
						throw new Exception("No response on CMD_EEPROM_WRITE command");
					} else {
						if(addr != (int)resp.readDWordUnsigned()) {
							throw new Exception("Wrong confirmation received while writing to addr="+addr);
						}
						// Progress uses the start address of the chunk just confirmed, so for 1000
						// bytes the last value reported is 960*100/1000 = 96.
						if(progressListener != null && !progressListener.onProgressChange(addr*100/data.length))
							throw new InterruptedException("Operation is cancelled by user!");
					}
				}
			}  catch (Exception e) {
				logger.error(e+Log.formatStackTrace(e));
				throw e;
			} finally {
				RealtimeDataThread.pause(rtState);
			}
		} else {
			throw new Exception("BoardInfo is not received, or EEPROM writing is not supported!");
		}		
	}

	/**
	 * Payload is imuType, action and then 10 empty bytes. Build or send errors are only printed.
	 */
	public static void sendCalibExtended(int cmdId, int imuType, int action) {
		try {
			SerialCommand cmd = new SerialCommand(cmdId);
			cmd.writeByte(imuType);
			cmd.writeByte(action);
			cmd.writeEmptyArr(10);
			SerialCommandProcessor.sendCommand(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null data array sends one erase request with file size 0. Otherwise the data goes out in
	 * 192-byte chunks, and each reply's first byte must be 0. Any other value is turned into text
	 * by getFileErrorMessage and thrown.
	 */
	public static void writeFile(int fileId, byte[] data, IProgressListener progressListener) throws Exception {
		boolean rtState = RealtimeDataThread.pause(true);
		try {
			if(data != null) {
				int part_size = 192;
				for(int addr = 0; addr < data.length; addr+=part_size) {
					SerialCommand cmd = new SerialCommand(SerialCommand.CMD_WRITE_FILE);
					cmd.writeWord(fileId);
					cmd.writeWord(data.length);
					// Offsets are counted in 64-byte pages, and 192 is three pages, so each chunk
					// starts on a page boundary; address 384 is page 6.
					cmd.writeWord(addr/64); // page offset
					if(addr + part_size > data.length)
						part_size = data.length - addr;
					cmd.write(data, addr, part_size);
					CommandResponseListener listener = CommandResponseListener.registerResponseListener(cmd.id, 5000);
					SerialCommandProcessor.sendCommand(cmd);
					SerialCommand resp = listener.waitFor(null);
					if(resp == null) {
						throw new Exception("No response on CMD_WRITE_FILE command");
					} else {
						int err = resp.readByte();
						if(err != 0)
							throw new Exception("Error writing to addr="+addr+": "+getFileErrorMessage(err));
						if(progressListener != null && !progressListener.onProgressChange(addr*100/data.length))
							throw new InterruptedException("Operation is cancelled by user!");
					}
				}
			} else {
				SerialCommand cmd = new SerialCommand(SerialCommand.CMD_WRITE_FILE);
				cmd.writeWord(fileId);
				cmd.writeWord(0x0000); // file_size = 0 => file should be erased
				cmd.writeWord(0);
				CommandResponseListener listener = CommandResponseListener.registerResponseListener(cmd.id, 5000);
				SerialCommandProcessor.sendCommand(cmd);
				SerialCommand resp = listener.waitFor(null);
				if(resp == null) {
					throw new Exception("No response on CMD_WRITE_FILE command");
				} else {
					int err = resp.readByte();
					if(err != 0)
						throw new Exception("Error deleting file: "+getFileErrorMessage(err));
				}
			}
		} finally {
			RealtimeDataThread.pause(rtState);
		}
	}

	/**
	 * The file size is unknown until the first reply, which sets the buffer size. Every later
	 * reply must report the same size and echo the requested page offset. A one-byte reply carries
	 * an error code. For an empty file the loop ends after one request, with progress 100.
	 */
	public static byte[] readFile(int fileId, IProgressListener progressListener) throws Exception {
		boolean rtState = RealtimeDataThread.pause(true);
		try {
			byte[] data = null;
			int part_size = 192;
			int addr = 0;
			do {
				int page_offset = addr/64;
				SerialCommand cmd = new SerialCommand(SerialCommand.CMD_READ_FILE);
				cmd.writeWord(fileId);
				cmd.writeWord(page_offset);
				cmd.writeWord(part_size);
				// Padding of 14 empty bytes follows the three words.
				cmd.writeEmptyArr(14);
				CommandResponseListener listener = CommandResponseListener.registerResponseListener(cmd.id, 3000);
				SerialCommandProcessor.sendCommand(cmd);
				SerialCommand resp = listener.waitFor(null);
				if(resp == null) {
					throw new Exception("No response on CMD_READ_FILE command");
				} else if(resp.len == 1) {
					int err = resp.readByte();
					throw new Exception("Error reading from addr="+addr+": "+getFileErrorMessage(err));
				} else {
					int file_size = resp.readWordUnsigned();
					if(data == null)
						data = new byte[file_size];
					else if(data.length != file_size)
						throw new Exception("Wrong file size in CMD_READ_FILE: "+file_size);
					if(page_offset != resp.readWordUnsigned())
						throw new Exception("Error in response on CMD_READ_FILE");
					int size = resp.getBytesAvailable();
					if(addr + size > data.length)
						throw new Exception("Wrong data size in CMD_READ_FILE: "+size);
					resp.read(data, addr, size);
					addr += size;
					if(progressListener != null && !progressListener.onProgressChange(data.length == 0 ? 100 : addr*100/data.length))
						throw new InterruptedException("Operation is cancelled by user!");
				}
			} while(addr != data.length);
			return data;
		} finally {
			RealtimeDataThread.pause(rtState);
		}
	}

	/**
	 * Indexed by the error code returned in file command replies; code 0 means success.
	 */
	private static final String[] fileErrors = {
		"No error", "EEPROM access fault", "File is not found", 
		"FAT records fault", "No free space left", "FAT is full", 
		"File size is invalid", "CRC check failed"};

	/**
	 * Codes at or beyond the table length get a generic message that includes the number.
	 */
	public static final String getFileErrorMessage(int err) {
		if(err < fileErrors.length) {
			return fileErrors[err];
		} else {
			return "Unknow error code <"+err+">";			
		}
	}
}
