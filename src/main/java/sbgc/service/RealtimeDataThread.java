/*
 * Runs a single background loop that keeps requesting realtime data from the board at the chosen
 * frame rate and, on boards with extended commands, also debug variables and adjustable-variable
 * states, plus an optional CSV log of the received data. All state is static: start replaces any
 * running loop, stop interrupts it, and pause lets the parameter reader and writer suspend polling
 * and later restore the previous state. The loop only sends requests, while logData turns the
 * latest RealtimeData and debug values into one log row. Logging is opened by startLogging and
 * closed when the loop ends.
 */
package sbgc.service;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.DebugVar;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;
import sbgc.utils.DataLogger;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

/** Handles realtime data requests, logging and other auxiliary requests. */
public class RealtimeDataThread {

    static final Logger logger = Logger.getLogger(RealtimeDataThread.class.getName());

    /**
     * Frames per second, also used as the lock around the delay computation; it must be positive
     * since 1000 is divided by it.
     */
    private static Integer frameRate;

    private static Thread thread = null;
    /**
     * Volatile because pause writes it from other threads while the loop reads it.
     */
    private static volatile boolean paused = false;

    private static DataLogger dataLogger = null;

    private static SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss.SS");
    private static boolean isMonitoringVisible = false; // is monitoring view visible now?
    private static boolean isAdjVarsVisible = false;    // is view of adj.vars visible now?

    /**
     * Interrupts any running thread and waits for it to finish before starting a new one.
     */
    public static void start() {
        // The old loop is interrupted and joined so two loops never poll at once; if the caller is
        // interrupted while joining, no new loop is started.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                return;
            }
        }
        logger.info("Starting realtime data thread..");
        frameRate = new Integer(CallaLinApp.mainView.getRTFrameRate());

        thread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("RealtimeData");
                // preliminary requests (if turned on)
                if (Settings.is(Settings.REQUEST_DEBUG_VARS)) { SerialCommandProcessor.requestDebugVarsInfo(); }
                if (Settings.is(Settings.LOG_RT_DATA)) { startLogging(); }

                final SerialCommand cmd_realtime_data = new SerialCommand(SerialCommand.CMD_REALTIME_DATA);
                // Firmware passing checkMinFirmwareVer(2410) gets CMD_REALTIME_DATA_4, other
                // firmware CMD_REALTIME_DATA_3.
                final SerialCommand cmd_realtime_data_3 = new SerialCommand(
                        BoardInfo.checkMinFirmwareVer(2410)? SerialCommand.CMD_REALTIME_DATA_4: SerialCommand.CMD_REALTIME_DATA_3);
                final SerialCommand cmd_debug_vars_3 = new SerialCommand(SerialCommand.CMD_DEBUG_VARS_3);

                while (!isInterrupted()) {
                    int delay;
                    synchronized (frameRate) {
                        // Read on every cycle so setFrameRate takes effect on the next one; e.g.
                        // 25 fps gives 40 ms, split into two 20 ms sleeps below, and 30 fps gives
                        // 33 ms and two 16 ms sleeps.
                        delay = 1000/frameRate;
                    }

                    try {
                        // Here wait() uses the thread object's own monitor, the one pause
                        // notifies; the while re-checks the flag after every wake-up.
                        synchronized (thread) {
                            while (paused) { wait(); }
                        }
                        if (BoardInfo.checkMinBoardVer(30)) { // SBGC32 boards with extended commands
                            SerialCommandProcessor.sendCommand(cmd_realtime_data_3);
                            sleep(delay/2);
                            // Debug vars are polled only while they are used: the monitoring view
                            // is shown or a log is open.
                            if ((isMonitoringVisible || dataLogger !=null) && DebugVars.hasInfo()) {
                                SerialCommandProcessor.sendCommand(cmd_debug_vars_3);
                            }
                            if (isAdjVarsVisible) {
                                // request current values of adjustable variables
                                SerialCommand cmd = new SerialCommand(SerialCommand.CMD_ADJ_VARS_STATE);
                                // The payload is the trigger slot and analog slot selected in the
                                // adj. vars panel, followed by six empty bytes.
                                cmd.writeByte(CallaLinApp.mainView.panelAdjVars.trigger_cur_slot);
                                cmd.writeByte(CallaLinApp.mainView.panelAdjVars.analog_cur_slot);
                                cmd.writeEmptyArr(6);
                                SerialCommandProcessor.sendCommand(cmd);
                            }
                            sleep(delay/2);
                        } else { // SBGC boards with default commands
                            SerialCommandProcessor.sendCommand(cmd_realtime_data);
                            sleep(delay);
                        }
                    } catch (InterruptedException ignore) {
                        break;
                    } catch (IOException e) {
                        // Send failures are only logged, and polling continues with the next
                        // cycle.
                        logger.error(e.toString());
                    }
                }
                // Closing the log here ends logging whichever way the loop stops.
                stopLogging();
                logger.info("thread finished.");
            }
        };
        thread.start();
    }

    /**
     * Only signals the loop and returns at once; start joins it later if a new loop is launched.
     */
    public static void stop() {
        logger.info("Finishing realtime data thread..");
        if (thread != null) {
            thread.interrupt();
        }
    }

    public static void setFrameRate(int rate) {
        synchronized (frameRate) {
            frameRate = new Integer(rate);
        }
    }

    // returns previous state
    public static boolean pause(boolean state) {
        // Notifies only when resuming, as pausing needs no wake-up; the loop sees a new pause on
        // its next check, and callers pass the returned value back to restore the old state.
        boolean old_state = paused;
        paused = state;
        if (thread != null && !paused) {
            logger.debug("Resuming realtime data thread..");
            synchronized (thread) {
                thread.notify();
            }
        }
        return old_state;
    }

    // logging functions //

    public static synchronized void stopLogging() {
        if (dataLogger != null) {
            // Finishing and clearing under the logger's lock keeps logData from writing a row into
            // a finished logger.
            synchronized (dataLogger) {
                dataLogger.finish();
                dataLogger = null;
            }
        }
    }

    public static void startLogging() {
        if (dataLogger == null) {
            // Any value other than "true" counts as false, and DataLogger receives the negated
            // flag.
            boolean rewrite = Settings.get(Settings.LOG_RT_DATA_REWRITE, "true").equals("true");
            try {
                dataLogger = new DataLogger("realtime_data_log.csv", !rewrite);
                synchronized (dataLogger) {
                    // 32 columns; logData adds its cells in exactly this order, so both lists must
                    // change together.
                    dataLogger.setHeader(Arrays.asList(
                            "TIME",
                            "ACC[ROLL]", "GYRO[ROLL]", "ANGLE[ROLL]", "TARGET_ANGLE[ROLL]", "FRAME_ANGLE[ROLL]", "POWER[ROLL]",
                            "ACC[PITCH]", "GYRO[PITCH]", "ANGLE[PITCH]", "TARGET_ANGLE[PITCH]", "FRAME_ANGLE[PITCH]", "POWER[PITCH]",
                            "ACC[YAW]", "GYRO[YAW]", "ANGLE[YAW]", "TARGET_ANGLE[YAW]", "FRAME_ANGLE[YAW]", "POWER[YAW]",
                            "RC_ROLL", "RC_PITCH", "RC_YAW", "RC_CMD", "EXT_FC_ROLL", "EXT_FC_PITCH",
                            "BAT_VOLTAGE", "RMS_ERR[ROLL]", "FREQ[ROLL]", "RMS_ERR[PITCH]", "FREQ[PITCH]",
                            "RMS_ERR[YAW]", "FREQ[YAW]"));
                }
            } catch (Exception e) {
                // Failures are only logged; polling runs on regardless.
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Writes an empty cell for an unknown debug variable so later columns stay aligned.
     */
    static void _addDebugVar(ArrayList<String> row, String name) {
        DebugVar v = DebugVars.get(name);
        if (v != null) { row.add(Integer.toString(v.value));
        } else          { row.add(""); }
    }

    public static synchronized void logData() {
        if (dataLogger != null) {
            synchronized (dataLogger) {
                final RealtimeData d = RealtimeData.getRealtimeData();
                // Capacity comes from the header, since each row has one cell per column.
                final ArrayList<String> row = new ArrayList<String>(dataLogger.getHeader().size());
                row.add(logTimeFormat.format(new Date()));
                // Six cells per axis in ROLL, PITCH, YAW order, matching the header's per-axis
                // groups.
                for (int i = 0; i < 3; i++) {
                    row.add(Integer.toString(d.acc[i]));
                    row.add(Integer.toString(d.gyro[i]));
                    row.add(Float.toString(d.angle[i]));
                    row.add(Float.toString(d.rc_angle[i]));
                    row.add(Float.toString(d.frameAngle[i]));
                    row.add(Integer.toString(d.power[i]));
                }
                // Six channels fill the columns RC_ROLL through EXT_FC_PITCH.
                for (int i = 0; i < 6; i++) {
                    // RC values at or below RC_DATA_UNDEF are written as empty cells.
                    if (d.rcData[i] > RealtimeData.RC_DATA_UNDEF) row.add(Integer.toString(d.rcData[i]) );
                    else                     row.add("");
                }
                row.add(Integer.toString(d.bat_val));
                _addDebugVar(row, "RMS_ERR_R");
                _addDebugVar(row, "FREQ_R");
                _addDebugVar(row, "RMS_ERR_P");
                _addDebugVar(row, "FREQ_P");
                _addDebugVar(row, "RMS_ERR_Y");
                _addDebugVar(row, "FREQ_Y");
                dataLogger.logData(row);
            }
        }
    }

    /**
     * These flags, set from the views, decide on each cycle which extra requests the loop sends.
     */
    public static void setAdjVarsVisible(boolean state) {
        isAdjVarsVisible = state;
    }

    public static void setMonitoringVisible(boolean state) {
        isMonitoringVisible = state;
    }
}
