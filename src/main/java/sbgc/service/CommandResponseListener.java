/*
 * Waits for a reply that carries a given command id. A listener is registered with
 * SerialCommandDispatcher, and onCommandReceived stores the reply and sets a flag. The caller then
 * either polls that flag in 100 ms steps through the instance waitFor, or, in the send-and-wait
 * form, starts a waiter thread that blocks on the listener's monitor while the command goes out.
 * The polling form unregisters the listener in a finally block; the send-and-wait form unregisters
 * it after the join.
 */
package sbgc.service;

import org.apache.log4j.Logger;

import sbgc.service.upgrade.IProgressListener;

public class CommandResponseListener implements Runnable {

    static final Logger logger = Logger.getLogger(CommandResponseListener.class.getName());
    private int commandId = -1;
    private boolean responseReceived = false;
    private SerialCommand cmd = null;
    /**
     * Wait limit in milliseconds; the one-argument constructor leaves it at 0, so the polling loop
     * does no iterations and run() calls wait(0), which waits with no time limit.
     */
    private long timeout = 0;


    public CommandResponseListener(int commandId)
    {
        this.commandId = commandId;
    }

    public CommandResponseListener(int commandId, long timeout)
    {
        this.commandId = commandId;
        this.timeout = timeout;
    }

    public int getCommandId()
    {
        return commandId;
    }

    public void onCommandReceived(SerialCommand cmd)
    {
        logger.trace("Listener onCommandReceived fired...");
        this.responseReceived = true;
        this.cmd = cmd;
    }

    public boolean isCommandResponseReceived()
    {
        return responseReceived;
    }

    /**
     * Clearing the flag makes a later wait ignore the reply still held in cmd.
     */
    public void setCommandResponseReceived(boolean state)
    {
        responseReceived = state;
    }

    public SerialCommand getReceivedCommand()
    {
        return cmd;
    }

    /**
     * The listener is registered at once, so a reply that arrives before waitFor is called is
     * still recorded.
     */
    public static CommandResponseListener registerResponseListener(int commandId, long timeout)
    {
        CommandResponseListener listener =  new CommandResponseListener(commandId, timeout);
        SerialCommandDispatcher.getInstance().addResponseListener(listener);
        return listener;
    }

    public SerialCommand waitFor(IProgressListener progressListener) throws InterruptedException
    {
        try {
            // With timeout 1000 the flag is checked at 0, 100, ..., 900 ms and progress is
            // reported as 0, 10, ..., 90. A false from the progress listener aborts with
            // InterruptedException. The result is null when no reply came.
            for (long timeSlice = 0; timeSlice < timeout; timeSlice += 100) {
                synchronized(this) {
                    if (isCommandResponseReceived()) {
                        break;
                    }
                }
                if (progressListener != null  &&  !progressListener.onProgressChange((int) (timeSlice*100/timeout) )) {
                    throw new InterruptedException("Interrupted by user!");
                }
                Thread.sleep(100);
            }
        } finally {
            SerialCommandDispatcher.getInstance().removeResponseListener(this);
        }
        return this.cmd;
    }

    public static SerialCommand waitFor(int commandId, long timeout, IProgressListener progressListener) throws InterruptedException
    {
        CommandResponseListener cmdResponseListener = registerResponseListener(commandId, timeout);
        return cmdResponseListener.waitFor(progressListener);
    }

    public static SerialCommand waitFor(int commandId, long timeout) throws InterruptedException
    {
        return waitFor(commandId, timeout, null);
    }

    public static boolean waitFor(SerialCommand command, long timeout) throws InterruptedException
    {
        return waitFor(command, command.getId(), timeout);
    }

    public static boolean waitFor(SerialCommand command, int waitForCommandId, long timeout) throws InterruptedException
    {
        CommandResponseListener listener = new CommandResponseListener(waitForCommandId, timeout);
        SerialCommandDispatcher.getInstance().addResponseListener(listener);
        Thread waiter = new Thread(listener, "waiter");
        waiter.start();
        Thread.sleep(300);
        SerialCommandProcessor.sendCommand(command);
        waiter.join(timeout+5000);
        SerialCommandDispatcher.getInstance().removeResponseListener(listener);
        // True only if the reply arrived before the listener was removed; the waiter thread's own
        // wait outcome is not used.
        return listener.isCommandResponseReceived();
    }

    public void run()
    {
        logger.trace("Waiting command result...");
        synchronized (this) {
            try {
                this.wait(timeout);
            } catch (InterruptedException ie) {
                // do nothing
            }
            logger.trace("Out from command waiting.");
        }
    }
}
