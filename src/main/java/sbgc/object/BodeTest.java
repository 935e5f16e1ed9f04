/*
 * Runs a board-side frequency-response test and records its samples to a file. The state is
 * static, so only one test runs at a time. start() opens a DataLogger, resets the counters and
 * sends the start command. parse_data() then logs each incoming packet of ten input/output pairs
 * and reports progress. parse_stop() closes the log, checks the sample count and signals success
 * or failure. A non-null dataLogger marks a test in progress, and both isActive() and getFile()
 * rely on that.
 */
package sbgc.object;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.DataLogger;

public class BodeTest {
	
	static final Logger logger = Logger.getLogger(BodeTest.class.getName());
	static DataLogger dataLogger = null;
	static long data_cnt = 0;
	static int prev_cnt = 0;
	static int missed_cnt = 0;
	/**
	 * TEST_DURATION_CNT is the sample count sent to the board. Progress percentages are measured
	 * against it.
	 */
	public static final int SAMPLING_FREQ = 1250;
	public static final long TEST_DURATION_CNT = 50000;
	public static final int STIMULUS_WHITE_NOISE = 1;
	public static final int STIMULUS_SINE_SWEEP_LINEAR_GAIN = 2;
	public static final int STIMULUS_SINE_SWEEP_EXP_GAIN = 3;
	public static final int SYSTEM_OPEN_LOOP = 1;
	public static final int SYSTEM_CLOSED_LOOP = 2;
	public static final int SYSTEM_PID_OPEN_LOOP = 3;
	public static final int SYSTEM_PLANT = 4;
	public static final int SYSTEM_OVERALL = 5;
	private static final DecimalFormat floatFormatter = new DecimalFormat("0.#####E0");
	/**
	 * next_progress is the next percentage at which the listener is told. It keeps the listener
	 * from being called on every packet.
	 */
	private static int next_progress = 0;
	static IProgressListener progressListener = null;

	public static boolean isActive() {
		return dataLogger != null;
	}
	
	public static void start(int axis, int stimulus, int gain, int cutoffFreq, int system,
			String filename,
			IProgressListener _progressListener) throws Exception {
		try {
			// A logger left open from an earlier test is finished first, so its file is closed
			// before it is replaced.
			if (dataLogger != null)
				dataLogger.finish();
			dataLogger = new DataLogger(filename, false);
			dataLogger.setHeader(Arrays.asList(
					"%sbgc_test_data",
					Integer.toString(system),
					Integer.toString(axis),
					Integer.toString(stimulus),
					Integer.toString(gain),
					Integer.toString(cutoffFreq)));
		} catch (Exception e) {
			throw new Exception("Can't open log file for writing: " + e.toString());
		}
		progressListener = _progressListener;
		// The counters are reset before the command is sent. The board's first packet is then
		// compared against prev_cnt 0, so its delta is the board counter itself.
		data_cnt = 0;
		prev_cnt = 0;
		missed_cnt = 0;
		try {
			SerialCommand cmd = new SerialCommand(SerialCommand.CMD_BODE_TEST_START_STOP);
			cmd.writeByte(axis);
			cmd.writeByte(stimulus);
			cmd.writeWord(gain);
			cmd.writeWord(cutoffFreq);
			cmd.writeByte(system);
			cmd.writeDWord(TEST_DURATION_CNT);
			cmd.writeEmptyArr(19); //reserved
			SerialCommandProcessor.sendCommand(cmd);
			ErrorInfo.updateStatus("System test started.");
			next_progress = 5; //start updating progress after 5%
		} catch (Exception e) {
			throw new Exception("Failed to send CMD_BODE_TEST_START_STOP command: " + e.toString());
		}
	}
	
	/**
	 * stop() sends the same command with a payload of 30 zero bytes. Any exception is swallowed,
	 * so stop() never fails toward its caller.
	 */
	public static void stop() {
		try {
			SerialCommand cmd = new SerialCommand(SerialCommand.CMD_BODE_TEST_START_STOP);
			cmd.writeEmptyArr(30);
			SerialCommandProcessor.sendCommand(cmd);
		} catch (Exception e) {
			//ignore
		}
	}
	
	/**
	 * Reads the one-byte board counter and ten float pairs, in that order. checkFinished then
	 * checks that the packet held nothing more.
	 */
	public static void parse_data(SerialCommand cmd) {
		try {
			int cnt = cmd.readByte();
			for (int i = 0; i < 10; i++) {
				float in = cmd.readFloat();
				float out = cmd.readFloat();
				logData(in, out);
			}
			cmd.checkFinished();
			// The board's counter is one byte, so the delta wraps. For example, prev_cnt 250 and
			// cnt 4 give (4 - 250) & 0xFF = 10. Each packet carries 10 pairs, so a larger delta
			// means packets were lost, and missed_cnt grows by the samples beyond this packet's 10.
			int delta = (cnt - prev_cnt) & 0xFF; //data counter delta
			if (delta > 10) {
				missed_cnt += delta - 10;
				ErrorInfo.setErrorText("Missed data: " + missed_cnt);
			}
			data_cnt += delta; //advance by the board's data counter
			prev_cnt = cnt;
			// data_cnt is a long, so data_cnt * 100 cannot overflow. For example data_cnt 2500
			// gives 2500 * 100 / 50000 = 5, the first percentage reported.
			int progress = (int) (data_cnt * 100 / TEST_DURATION_CNT);
			if (progress >= next_progress) {
				if (progressListener != null) {
					progressListener.onProgressChange(progress);
					// next_progress advances only when a listener is set.
					next_progress = progress + 1; //schedule next update
				}
			}
		} catch (Exception e) {
			logger.error("Error parsing CMD_BODE_TEST_DATA: " + e.toString());
		}
	}
	
	/**
	 * The "0.#####E0" format writes scientific notation with up to five fraction digits. For
	 * example in 0.0123 and out 2 give "1.23E-2;2E0".
	 */
	static void logData(float in, float out) {
		if (dataLogger != null) {
			dataLogger.logData(floatFormatter.format(in) + ";" + floatFormatter.format(out));
		}
	}
	
	/**
	 * Does nothing unless a test is active. The logger is set to null after finishing, so
	 * isActive() turns false and getFile() returns null. The board reports its own total sample
	 * count, which is compared with data_cnt: for example cnt 50000 and data_cnt 49980 report 20
	 * missed. A non-zero error code goes to ErrorInfo.setBoardError, and the listener gets false.
	 */
	public static void parse_stop(SerialCommand cmd) {
		try {
			if (dataLogger != null) {
				long cnt = cmd.readDWordUnsigned();
				int error = cmd.readWordUnsigned();
				dataLogger.finish();
				ErrorInfo.updateStatus("Test result successfuly stored to " + dataLogger.getLogFileName());
				dataLogger = null;
				if (error == 0) {
					if (cnt == data_cnt)
						ErrorInfo.setErrorText(null);
					else {
						ErrorInfo.setErrorText("Missed data during test: " + (cnt - data_cnt));
						logger.debug("cnt: " + cnt + ", data_cnt: " + data_cnt);
					}
					if (progressListener != null)
						progressListener.onProgressFinish(true);
				} else {
					ErrorInfo.setBoardError(error);
					if (progressListener != null)
						progressListener.onProgressFinish(false);
				}
			}
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}

	public static File getFile() {
		return dataLogger != null ? dataLogger.getLogFile() : null;
	}
}
