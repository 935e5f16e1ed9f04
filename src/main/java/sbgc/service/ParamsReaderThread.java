/*
 * Reads the board's configuration on a background thread while realtime polling is paused. It
 * sends one read command per selected profile and per supported parameter block, then an
 * adjustable-variables read, and parses each reply into a clone of the current parameters. Replies
 * arrive through onReadParamsCmd, which stores them in read_cmd and wakes the loop blocked in
 * waitForReadCommand, so each request is sent only after the previous reply was handled or timed
 * out. The clone replaces the current parameters only when no error was collected; otherwise the
 * joined errors are shown, and the earlier pause state is restored at the end.
 */
package sbgc.service;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.utils.Log;

import callalin.CallaLinApp;

/**
 * ParamsReaderThread
 * Handles reading parameters from the board in a separate thread, notifies about completion.
 */

class ParamsReaderThread extends Thread {

    /**
     * Single reply slot shared with the receiving side; it is cleared before each request so an
     * older reply is not taken as the answer.
     */
    private SerialCommand read_cmd;
    private final Logger logger;
    private final int profileId;
    private float progress, progress_step;

	public ParamsReaderThread(int profileId, Logger logger) {
        this.profileId = profileId;
        this.logger = logger;
	}

    /**
     * Hands over a reply and wakes the waiting loop; a second reply arriving before the loop reads
     * the first one replaces it.
     */
    public void onReadParamsCmd(SerialCommand cmd) {
        synchronized (this) { read_cmd = cmd; notify(); }
    }

    private boolean waitForReadCommand() throws InterruptedException {
        synchronized (this) {
            // Waits once for at most 3 s, and not at all when a reply is already stored; a timeout
            // shows up as read_cmd still being null.
            if (read_cmd == null) { wait(3000);}
        }
        return (read_cmd != null);
    }

    private void progressStep() {
        progress += progress_step;
        CallaLinApp.mainView.onProgressChange((int)progress);
    }

    @Override
	public void run() {
        ArrayList<String> errors = new ArrayList<String>();

        // stop auxiliary realtime data requests (may interfere with reading procedure)
        boolean rt_pause_state = RealtimeDataThread.pause(true);

        // get list of necessary params read commands
        int[] read_cmd_ids;
        if (BoardInfo.hasExtendedParams()) {
            read_cmd_ids = new int[]{SerialCommand.CMD_READ_PARAMS, SerialCommand.CMD_READ_PARAMS_EXT};
        } else {
            read_cmd_ids = new int[]{SerialCommand.CMD_READ_PARAMS};
        }

        BoardParams params = null;

        try {
            // Works on a copy so a failed read leaves the current parameters untouched; the copy
            // is installed only if no error was collected.
            params = BoardParams.getCurParams().clone();

            CallaLinApp.mainView.progressStart("Reading system configuration..", false);
            progress = 0;
            // One step per command sent plus one final step, e.g. all of 3 profiles with extended
            // params gives 100/(3*2+1) ≈ 14.3, while a single profile without them gives
            // 100/(1*1+1) = 50.
            progress_step = 100f / ((profileId == -1? BoardInfo.getNumProfiles(): 1) * read_cmd_ids.length+1);

            // A profileId of -1 reads every profile; any other value reads only that one.
            for (int id = 0; id < BoardInfo.getNumProfiles(); id++) {
                if (profileId != -1 && id != profileId) {
                    continue;
                }
                for (int cmd_id: read_cmd_ids) {
                    read_cmd = null;
                    logger.info("Requesting profile "+id+" from the board..");
                    // send command
                    SerialCommand cmd = new SerialCommand(cmd_id, 1);
                    cmd.writeByte(id);
                    SerialCommandProcessor.sendCommand(cmd);
                    // handle response (CMD_READ_PARAMS may also be answered with CMD_READ_PARAMS_3)
                    if (!waitForReadCommand() || (cmd.id != read_cmd.id && !(cmd.id == SerialCommand.CMD_READ_PARAMS && read_cmd.id == SerialCommand.CMD_READ_PARAMS_3))) {
                        errors.add("-Error reading params for profile "+id);
                    } else {
                        // The first byte of the reply carries its profile number, which must match
                        // the requested one before the reply is parsed.
                        int profile_id = read_cmd.readByte();
                        if (profile_id == id) {
                            params.parse(read_cmd, profile_id);
                            logger.info("Profile "+profile_id+" successfuly parsed");
                        } else {
                            errors.add("-Received profile ("+profile_id+") does not match the requested one ("+id+")");
                        }
                    }
                    // Advances after errors too, so the number of steps taken matches the divisor
                    // used above.
                    progressStep();
                }
            }

            // read adjustable variables
            if (BoardInfo.hasAdjVars()) {
                read_cmd = null;
                logger.info("Requesting adj.vars from the board..");
                SerialCommand cmd = new SerialCommand(SerialCommand.CMD_READ_ADJ_VARS_CFG);
                SerialCommandProcessor.sendCommand(cmd);
                if (!waitForReadCommand() || read_cmd.id != cmd.id) {
                    errors.add("-Error reading adj. variables");
                } else {
                    params.parseAdjVarsReadCmd(read_cmd);
                    logger.info("Adj.vars parsed");
                }
            }

            // The final step counted in the divisor, taken whether or not adj. vars are supported;
            // 100 is then set outright because the float steps can sum to just under it.
            progressStep();
            CallaLinApp.mainView.onProgressChange(100);

        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            logger.error("unexpected exception!", e);
            errors.add("-Unexpected error: " + e.toString());
        }

        if (errors.isEmpty()) {
            BoardParams.setCurParams(params);
            // The UI refresh runs on the Swing event thread, after the new parameters are
            // installed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CallaLinApp.mainView.updateBoardParams();
                    CallaLinApp.mainView.updateStatus(CallaLinApp.getResourceMap().getString("status.params_loaded"));
                }
            });
        } else {
            final String err = Log.join(errors, "\n");
            logger.error(err);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CallaLinApp.mainView.showErrorMessage(
                            "Something goes wrong when reading parameters: \n"+err,
                            "Error reading parameters");
                }
            });
        }

        CallaLinApp.mainView.progressFinish();
        // Passing back the returned state keeps realtime polling paused if it was already paused
        // before reading began.
        RealtimeDataThread.pause(rt_pause_state); // restore previous pause state
    }
}
