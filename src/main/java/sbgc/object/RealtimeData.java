/*
 * Decodes realtime telemetry frames from a SerialCommand into one of two static RealtimeData
 * buffers and publishes the filled buffer as the current snapshot. parse writes into the buffer
 * that is not current, holding a lock on it, then points curRealtimeData at it. A getRealtimeData
 * call made during parsing therefore returns the other buffer. After the swap, a Swing refresh is
 * queued and the frame is logged. parseCmdAdjVarsState reads a separate state frame and hands its
 * four values to the adjustable-variables panel on the event thread.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Date;

import javax.swing.SwingUtilities;

import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;

import callalin.CallaLinApp;

public class RealtimeData {
	
	// Two buffers: incoming data is parsed into the one not currently published, then swapped in
	private static RealtimeData bufferA = new RealtimeData();
	private static RealtimeData bufferB = new RealtimeData();
	private static RealtimeData curRealtimeData = bufferA;

	public static RealtimeData getRealtimeData() {
		return curRealtimeData;
	}
	
	public static final int RC_CHANNEL_ROLL = 0;
	public static final int RC_CHANNEL_PITCH = 1;
	public static final int RC_CHANNEL_YAW = 2;
	public static final int RC_CHANNEL_CMD = 3;
	public static final int RC_CHANNEL_FC_ROLL = 4;
	public static final int RC_CHANNEL_FC_PITCH = 5;
	public static final String[] RC_DATA_NAMES = new String[] {
	    "RC_ROLL", "RC_PITCH", "RC_YAW", "RC_CMD", "EXT_FC_ROLL", "EXT_FC_PITCH" };
	public static final int RC_DATA_UNDEF = -8500;
	
	public final static float ANGLE14_DEGREE_SCALE = 0.021972656F;
	public final static float ANGLE14_RAD_SCALE = 0.0003834952F;
	public final static int BALANCE_ERROR_MAX = 512;
	
	public Date regDate = new Date();
	public int[] acc = new int[3];
	public int[] gyro = new int[3];
	public int[] debug = new int[4];
	/**
	 * Six slots, one per RC_CHANNEL_* index and named by RC_DATA_NAMES, all start as RC_DATA_UNDEF
	 * until a frame fills them.
	 */
	public int[] rcData = new int[] {RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF};
	public float[] angle = new float[3];
	public float[] frameIMUAngle = new float[3];
	public float[] rc_angle = new float[3];
	public int cycleTime;
	public int i2cErrorCount;
	public int errorCode;
	public int comErrCnt;
	public int bat_val;
	public boolean isPowered;
	public int curProfile;
	
	/**
	 * Defaults to 1 and changes only when a CMD_REALTIME_DATA_3 or later frame is parsed.
	 */
	public int curIMU = 1;
	public int[] power = new int[3];
	
	public int current;
	public int[] magData = new int[3];
	public int[] balanceError = new int[3];
	public float[] frameAngle = new float[3];
	
	/**
	 * Update realtime data
	 * @param cmd
	 * @throws IOException
	 */
	public static void parse(SerialCommand cmd) throws IOException {
		// Every read below advances the stream, so the field order must match the frame layout
		// exactly.
		RealtimeData target = (bufferA == curRealtimeData) ? bufferB : bufferA;
		synchronized(target) {
			target.regDate = new Date();

			// CMD_REALTIME_DATA maps to 0, which skips every block gated on CMD_REALTIME_DATA_3 or
			// CMD_REALTIME_DATA_4 below.
			int id = (cmd.id == SerialCommand.CMD_REALTIME_DATA) ? 0 : cmd.id;  
			// Accelerometer and gyro values are interleaved per axis: acc[0], gyro[0], acc[1],
			// gyro[1], and so on.
			for(int i = 0; i < 3; ++i) {
				target.acc[i] = cmd.readWord();
				target.gyro[i] = cmd.readWord();
			}
	
			int tmpErrCode = 0;	
			// tmpErrCode stays 0 in debug mode, so errorCode then holds only the byte read later.
			if (BoardInfo.isDebugMode()) {
				cmd.readWordArr(target.debug);
			} else {
				target.comErrCnt = cmd.readWordUnsigned();
				tmpErrCode = cmd.readWordUnsigned();
				cmd.skipBytes(4);
			}	
			
			cmd.readWordArr(target.rcData);
			for(int i = 0; i < 3; ++i) {
				// The raw value times 360/16384 gives degrees, so a raw value of 4096 gives about
				// 90.0.
				target.angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
			}
			// When the frame lacks this block, frameIMUAngle keeps whatever this buffer held from
			// its previous use.
			if (id >= SerialCommand.CMD_REALTIME_DATA_3) {
				for(int i = 0; i < 3; ++i) {
					target.frameIMUAngle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}
			}
			for(int i = 0; i < 3; ++i) {
				target.rc_angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
			}
			
			target.cycleTime = cmd.readWord();
			target.i2cErrorCount = cmd.readWordUnsigned();
			// The error byte is combined by bitwise OR with the word read earlier.
			target.errorCode = cmd.readByte() | tmpErrCode;
			target.bat_val = cmd.readWord();
			target.isPowered = (cmd.readByte() > 0);
			
			if (id >= SerialCommand.CMD_REALTIME_DATA_3) {
				target.curIMU = cmd.readByte();
			}
			target.curProfile = cmd.readByte();

			//additional values
			for(int i = 0; i < 3; ++i) {
				target.power[i] = cmd.readByte();
			}
			
			//further additional values
			if (id >= SerialCommand.CMD_REALTIME_DATA_4) {
				for(int i = 0; i < 3; ++i) {
					target.frameAngle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}				
				
				cmd.readByte(); // skipped
				cmd.readWordArr(target.balanceError);
				target.current = cmd.readWordUnsigned();
				cmd.readWordArr(target.magData);
				cmd.skipBytes(40);
			}
		}
		
		// Runs after the lock is released; if it throws, the buffer stays unpublished and no UI
		// update or logging happens.
		cmd.checkFinished();
		ErrorInfo.setBoardError(target.errorCode);		
		
		curRealtimeData = target;
		
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {			
					CallaLinApp.mainView.updateRealtimeData();
				}
			});
		} catch(Exception ignore) {
			
		}

		RealtimeDataThread.logData();
	}

	/**
	 * The values are stored in final locals so the Runnable can capture them; the read order is
	 * word, byte, word, dword.
	 */
	public static void parseCmdAdjVarsState(SerialCommand cmd) throws IOException {
		final int triggerSignal = cmd.readWord();
		final int triggerAction = cmd.readByte();
		final int analogSignal = cmd.readWord();
		final long analogVal = cmd.readDWord();
		
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {			
					CallaLinApp.mainView.panelAdjVars.updateRealtimeState(
							triggerSignal, triggerAction, analogSignal, analogVal);
				}
			});	
		} catch(Exception ignore) {
			
		}	
	}
}
