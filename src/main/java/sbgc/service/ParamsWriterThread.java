/*
 * Writes a parameter set to the board on a background thread while realtime polling is paused. It
 * first sends the adjustable-variables configuration when supported, then for each selected
 * profile a main write command and, if the board has extended parameters, an extended one. After
 * every send it blocks in waitForConfirmation until onWriteCmdConfirmation reports the matching
 * command id or 3 s pass, recording an error for each missing confirmation without stopping. At
 * the end it shows a success status or the joined error list, and restores the earlier pause
 * state.
 */
package sbgc.service;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.ErrorInfo;
import sbgc.utils.Log;

import callalin.CallaLinApp;

/**
 * ParamsWriterThread
 * Handles writing parameters to the board in a separate thread, notifies about completion.
 */
class ParamsWriterThread extends Thread {

    /**
     * Id of the last confirmed command; 0 means no confirmation is pending.
     */
    private int confirmedCmdId;
    private final BoardParams params;
    private final Logger logger;
    private final int profileId;
    private float progress, progress_step;

    public ParamsWriterThread(BoardParams params, int profileId, Logger logger) {
        this.params = params;
        this.profileId = profileId;
        this.logger = logger;
    }

    /**
     * Stores the confirmed command id, overwriting any confirmation not yet used up, and wakes the
     * waiting thread.
     */
    public void onWriteCmdConfirmation(int cmd_id, SerialCommand cmd) {
        synchronized (this) { confirmedCmdId = cmd_id; notify(); }
    }

    /**
     * Waits at most 3 s for a confirmation of cmdId. No wait happens when the id already matches.
     * The confirmation is used up, so a next command with the same id waits for its own.
     */
    private boolean waitForConfirmation(int cmdId) throws InterruptedException {
        synchronized (this) {
            if (confirmedCmdId != cmdId) {
                wait(3000);
            }
            boolean confirmed = (confirmedCmdId == cmdId);
            confirmedCmdId = 0;
            return confirmed;
        }
    }

    private void progressStep() {
        progress += progress_step;
        CallaLinApp.mainView.onProgressChange((int)progress);
    }

    @Override
    public void run() {
        ArrayList<String> errors = new ArrayList<String>();
        // Clears any confirmation left in the field so the first wait cannot match a stale one.
        confirmedCmdId = 0;

        // stop auxiliary realtime data requests (may interfere with writing procedure)
        boolean rt_pause_state = RealtimeDataThread.pause(true);

        CallaLinApp.mainView.progressStart("Writing system configuration..", false);

        try {
            progress = 0;
            // One step for the adj. vars stage plus two per profile, e.g. all of 3 profiles give
            // 100/(2*3+1) ≈ 14.3 and a single profile gives 100/3 ≈ 33.3.
            progress_step = 100f / (2 * (profileId == -1? BoardInfo.getNumProfiles(): 1) + 1);

            if (BoardInfo.hasAdjVars()) {
                SerialCommand cmd = params.formatAdjVarsWriteCmd();
                SerialCommandProcessor.sendCommand(cmd);
                if (waitForConfirmation(cmd.id)) {
                    logger.debug("Extended parameters writing is confirmed");
                } else {
                    errors.add("-No confirmation on writing configuration of adjustable variables");
                }
            }
            // Taken even when adj. vars are not supported, matching the +1 in the divisor.
            progressStep();

            for (int id = 0; id < BoardInfo.getNumProfiles(); id++) {
                // skip profiles, which shouldn't be written
                if (profileId != -1 && id != profileId) {
                    continue;
                }
                // 1. write main params
                SerialCommand cmd = params.formatWriteCommand(id, false);
                SerialCommandProcessor.sendCommand(cmd);
                if (waitForConfirmation(cmd.id)) {
                    logger.debug("Main parameters writing is confirmed");
                } else {
                    errors.add("-No confirmation on writing main parameters");
                }
                progressStep();

                // 2. write extended params, if supported
                if (BoardInfo.hasExtendedParams()) {
                    cmd = params.formatWriteCommand(id, true);
                    SerialCommandProcessor.sendCommand(cmd);
                    if (waitForConfirmation(cmd.id)) {
                        logger.debug("Extended parameters writing is confirmed");
                    } else {
                        errors.add("-No confirmation on writing extended parameters");
                    }
                }
                // The second step per profile is taken even without extended params, so each
                // profile always counts for two steps.
                progressStep();
            }

            // Set outright because the float steps can add up to slightly less than 100.
            CallaLinApp.mainView.onProgressChange(100);

        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            logger.error("unexpected exception!", e);
            errors.add("-Unexpected error: " + e.toString());
        }

        if (errors.isEmpty()) {
            // On success the current BoardParams set is left as it is; only the status text
            // changes.
            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.profile_written"));
        } else {
            final String err = Log.join(errors, "\n");
            logger.error(err);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CallaLinApp.mainView.showErrorMessage(
                            "Something goes wrong when writing parameters: \n"+err,
                            "Error writing parameters");
                }
            });
        }

        CallaLinApp.mainView.progressFinish();
        // Restoring the returned state keeps polling paused if it was already paused before
        // writing started.
        RealtimeDataThread.pause(rt_pause_state); // restore previous pause state
    }
}
