/*
 * Shows a modal dialog that runs a board firmware upgrade on a background thread. When the window
 * opens, start() launches run() on an "Upgrader" thread. run() pauses realtime data and, when no
 * hex file is given, connects and obtains a signature; it then puts the board into boot mode and
 * hands off to FirmwareUpgraderImpl, passing this dialog in three listener positions. Log, status
 * and progress callbacks arrive off the event thread and update widgets through invokeLater. The
 * alive and canClose flags link the worker to the Cancel/Close button and the window close box.
 */
package callalin;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import sbgc.object.BoardInfo;
import sbgc.serial.command.SerialCommandSignMessageImpl;
import sbgc.service.CommandResponseListener;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.FirmwareUpgraderImpl;
import sbgc.service.upgrade.IFirmwareUpgradeListener;
import sbgc.service.upgrade.IFirmwareUpgrader;
import sbgc.service.upgrade.IStatusListener;
import sbgc.service.upgrade.IVersion;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;

public class DialogFirmwareUpgrade extends javax.swing.JDialog implements ILogListener, IFirmwareUpgradeListener, IStatusListener, Runnable {

    protected static final Log logger = new Log(Logger.getLogger(DialogFirmwareUpgrade.class.getName()));

    /**
     * Port passed to connect() and to the upgrader; in hex-file mode it is the only route to the
     * board.
     */
    private String portToUpgrade = null;
    private CallaLinView parent = null;
    /**
     * Null selects the connect-and-sign path in run(); non-null skips it.
     */
    private File firmwareHexFile = null;
    /**
     * Gates windowClosing: until setCanClose(true) runs, the close box is ignored because the
     * default close operation is DO_NOTHING_ON_CLOSE.
     */
    private boolean canClose = false;
    /**
     * Static, so every instance reassigns it in its constructor and all callbacks read the latest
     * one.
     */
    private static ResourceMap resourceMap = null;
    private int version = 0;
    private int versionId = 0;

    /**
     * May be null on entry; run() then reads it from the board, and fails if it is still null when
     * the upgrader must start.
     */
    private BoardInfo boardInfo = null;

    /**
     * Set by start(); buttonClose interrupts it to break out of the worker's sleeps and joins.
     */
    Thread executer = null;
    /**
     * Written by buttonClose on the event thread and read by the worker between phases, hence
     * volatile.
     */
    volatile boolean alive;

    /**
     * Creates new form DialogFirmwareUpgrade
     */
    public DialogFirmwareUpgrade(int version, int versionId, CallaLinView parent, boolean modal, String portToUpgrade, File firmwareHexFile, BoardInfo boardInfo) {
        // parent must be non-null because its frame owns the dialog.
        super(parent.getFrame(), modal);
        this.version = version;
        this.versionId = versionId;
        this.parent = parent;
        this.portToUpgrade = portToUpgrade;
        this.firmwareHexFile = firmwareHexFile;
        resourceMap = Application.getInstance(CallaLinApp.class).getContext().getResourceMap(DialogFirmwareUpgrade.class);
        this.boardInfo = boardInfo;
        // initComponents must run first, since myInitialize hides panelScrollPane and packs.
        initComponents();
        myInitialize();
    }

    /**
     * Work starts only here, from windowOpened, so nothing touches the board before the dialog is
     * shown.
     */
    public void start() {
        // start an executer thread
        executer = new Thread(this, "Upgrader");
        executer.start();
    }

    /**
     * call the default constructor with null for firmwareHexFile and boardInfo
     */
    public DialogFirmwareUpgrade(int version, int versionId, CallaLinView parent, boolean modal, String portToUpgrade) {
        // Null hex file and board info make run() connect, query the board and request a
        // signature.
        this(version, versionId, parent, modal, portToUpgrade, null, null);
    }
    
    public final void myInitialize() {
        // windowOpened starts the worker; windowClosing closes only after setCanClose(true),
        // otherwise the click is dropped.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                start();
            }
            
            @Override
            public void windowClosing(WindowEvent e) {
                if (canClose) {
                    buttonClose();
                }
            }
        });
        // Details start hidden; showDetails adds 300 px of height when they are revealed.
        panelScrollPane.setVisible(false);
        pack();
    }

    /**
     * Flash mode: with a hex file, run() skips connecting and signing and enters boot mode only if
     * already connected.
     */
    static public void flash(int version, int versionId, CallaLinView parent, String port, File firmwareHexFile, BoardInfo boardInfo) {
        DialogFirmwareUpgrade dialogFirmwareUpgrade = new DialogFirmwareUpgrade(version, versionId, parent, true, port, firmwareHexFile, boardInfo);
        work(dialogFirmwareUpgrade, parent);
    }

    static public void upgrade(int version, int versionId, CallaLinView parent, String portToUpgrade) {
        DialogFirmwareUpgrade dialogFirmwareUpgrade = new DialogFirmwareUpgrade(version, versionId, parent, true, portToUpgrade);
        work(dialogFirmwareUpgrade, parent);
    }

    /**
     * Recentres on the parent frame after initComponents centred the dialog on the screen.
     */
    static public void work(DialogFirmwareUpgrade dialog, CallaLinView parent) {
        dialog.setLocationRelativeTo(parent.getFrame());
        CallaLinApp.getApplication().show(dialog);
    }

    /**
     * Called from the worker thread, so the text area is appended on the event thread, one line
     * per message.
     */
    @Override
    public void trace(final String message) {
        logger.trace(message);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                textAreaDetails.append(message);
                textAreaDetails.append("\n");
            }
        });
    }

    /**
     * Same as trace but without logging or a newline, so partial output can build up a single
     * line.
     */
    @Override
    public void append(final String part) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                textAreaDetails.append(part);
            }
        });
    }

    /**
     * debug, info, warn and error all go through trace, so every level is logged at trace and
     * shown alike.
     */
    @Override
    public void debug(String message) {
        trace(message);
    }

    @Override
    public void info(String message) {
        trace(message);
    }

    @Override
    public void warn(String message) {
        trace(message);
    }

    @Override
    public void error(String message) {
        trace(message);
    }

    /**
     * val is a percentage scaled to the bar's maximum of 1000, e.g. val 37 gives 1000*37/100 =
     * 370; multiplying first keeps the precision.
     */
    @Override
    public boolean onProgressChange(final int val) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                progressBarFirmwareUpgrade.setValue(progressBarFirmwareUpgrade.getMaximum() * val / 100);
            }
        });
        // Returns true whatever happens; cancelling goes through alive and the thread interrupt,
        // not through this return value.
        return true;
    }

    /**
     * Completion is handled in onFirmwareUpgradeEnd instead.
     */
    @Override
    public void onProgressFinish(boolean isSuccess) {
    }

    /**
     * 
     * @param close can close the dialog
     */
    public void setCanClose(boolean close) {
        canClose = close;
        // On true the disabled Cancel button becomes an enabled Close button and the label shows
        // the finished text; on false the button is only disabled.
        if (close) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    buttonCancel.setEnabled(true);
                    buttonCancel.setText(resourceMap.getString("buttonCancel.close.text"));
                    labelFirmwareUpgrade.setText(resourceMap.getString("labelFirmwareUpgrade.finished.text"));
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    buttonCancel.setEnabled(false);
                }
            });
        }
    }

    /**
     * Reached from run()'s catch blocks on the worker thread with the failure, and with null for
     * success.
     */
    @Override
    public void onFirmwareUpgradeEnd(Exception e) {
        // Closing is allowed first, so a failed upgrade leaves a dialog the user can dismiss.
        setCanClose(true);
        // On failure the dialog stays open with the error in the details log; on success it is
        // disposed before the confirmation appears.
        if (e != null) {
            error(resourceMap.getString("error.upgrading_firmware", e.getMessage()));
            JOptionPane.showMessageDialog(null, resourceMap.getString("error.failed_to_upload", e.getMessage()), resourceMap.getString("error.title"), JOptionPane.ERROR_MESSAGE);
        } else {
            // The new version is read only to be logged; null logs an empty string.
            IVersion newFirmwareVersion = CallaLinApp.mainView.getCurrentFirmwareVersion();
            logger.trace("firmware is written, new version is " + (newFirmwareVersion != null ? newFirmwareVersion.toString() : ""));
            this.dispose();
            JOptionPane.showMessageDialog(null, resourceMap.getString("messageDialog.firmware_uploaded.text"), resourceMap.getString("messageDialog.info.title"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Action
    public void showDetails() {
        // Toggles the log panel and changes the height by 300 px, e.g. 180 to 480 and back; the
        // dialog is resizable only while expanded.
        panelScrollPane.setVisible(toggleButtonDetails.isSelected());
        if (!panelScrollPane.isVisible()) {
            this.setSize(new Dimension((int) this.getSize().getWidth(), (int) (this.getSize().getHeight() - 300.0)));
            this.setResizable(false);
            this.setLocationRelativeTo(parent.getFrame());
        } else {
            this.setSize(new Dimension((int) this.getSize().getWidth(), (int) (this.getSize().getHeight() + 300.0)));
            this.setResizable(true);
            this.setLocationRelativeTo(parent.getFrame());
        }
    }

    /**
     * Puts the status both in the headline label and as a line in the details log.
     */
    private void updateStatus(final String status) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                labelFirmwareUpgrade.setText(status);
                textAreaDetails.append(status + "\n");
            }
        });
    }

    @Override
    public void onStatusChange(String status) {
        updateStatus(status);
    }

    /**
     * Phases run in order: connect and sign (no hex file), boot mode (still connected), then the
     * upgrader (alive). Each phase rechecks alive.
     */
    @Override
    @Action
    public void run() {
        // pause the regular communication as we are about to go back to the unknown state
        boolean oldRtDataState = RealtimeDataThread.pause(true);
        // pause(true) returned the previous pause state, which the finally block restores on every
        // exit.
        alive = true;
        try {
            // A cancel during any sleep or join interrupts it and lands in the
            // InterruptedException handler.
            Thread.sleep(1000);
            // gui user interactions and other procedures to "initialize" the board interface
            if (alive && firmwareHexFile == null) {
                // When already connected there is no connect; if monitoring had been running, two
                // seconds let it actually pause.
                if (parent.isConnected()) {
                    if (!oldRtDataState) {
                        info("Pausing monitoring..");
                        // wait until thread really paused
                        Thread.sleep(2000);
                    }
                } else {
                    updateStatus("Connecting to board..");
                    // Waits at most 5 s for the connect thread; if still disconnected, the port is
                    // released and the upgrade fails.
                    parent.connect(portToUpgrade, true);
                    if (ConnectThread.getThread() != null) {
                        ConnectThread.getThread().join(5000);
                    }
                    if (!parent.isConnected()) {
                        parent.disconnect();
                        throw new Exception(resourceMap.getString("error.reconnect_usb"));
                    }
                }
                // Needed below for the connection flags and for the upgrader.
                if (boardInfo == null) {
                    // we are not in firmwareHexFlash mode
                    // (when we don't know the exact board)
                    // so need some info from the board
                    boardInfo = BoardInfo.getBoardInfo();
                }
                info("Signing request..");
                // ask for a signature 
                SerialCommand command = SerialCommand.getCommandSignMessage(Settings.get(Settings.TEMPORARY_SESSION), SerialCommand.SIGN_TYPE_FIRMWARE_UPDATE);
                // Waits up to 10 s for the sign reply; a timeout ends the upgrade with the
                // reconnect message.
                if (!CommandResponseListener.waitFor(command, 10000)) {
                    throw new Exception(resourceMap.getString("error.reconnect_usb"));
                }
                String sign = SerialCommandSignMessageImpl.getLastSignMessageResult().getSign();
                // The signature is kept in Settings under TEMPORARY_SIGNATURE.
                Settings.set(Settings.TEMPORARY_SIGNATURE, sign);
                // Only the first five characters are logged; a signature shorter than five throws
                // and is reported through the catch.
                logger.trace("Sign: " + sign.substring(0, 5) + "...");
                logger.trace(" OK");
            }
            // Skipped when not connected, e.g. flashing a hex file to a board already in its
            // bootloader.
            if (alive && parent.isConnected()) {
                // Normal serial traffic stops before the boot request, with half a second to
                // settle.
                parent.stopSerialCommunication();
                Thread.sleep(500);
                // ask the board to boot
                info("Entering boot mode...");
                // Wait after disconnecting before the upgrader starts: 4000 ms, or 5000 ms when
                // CONNECTION_FLAG_USB is set.
                int boot_wait = 4000;
                int cmd_id;
                // CONNECTION_FLAG_USB selects a reset with the FLASH jumper closed and a longer wait
                if ((boardInfo.connectionFlags & BoardInfo.CONNECTION_FLAG_USB) != 0) {
                    // Blocks the worker until the user confirms the jumper prompt; this branch
                    // sends a reset and waits 5000 ms instead of 4000.
                    JOptionPane.showMessageDialog(null, resourceMap.getString("info.close_flash_jumper"), resourceMap.getString("messageDialog.info.title"), JOptionPane.INFORMATION_MESSAGE);
                    cmd_id = SerialCommand.CMD_RESET;
                    boot_wait += 1000;
                } else {
                    cmd_id = SerialCommand.CMD_BOOT_MODE;
                }
                SerialCommand cmd = new SerialCommand(cmd_id, 3);
                // Boards passing checkMinFirmwareVer(2434) also get a byte 1 and a zero word in
                // the command payload.
                if (BoardInfo.checkMinFirmwareVer(2434)) {
                    cmd.writeByte(1);
                    cmd.writeWord(0);
                }
                SerialCommandProcessor.sendCommand(cmd);

                // Polls every 100 ms, at most 30 times, for the board to drop the link, then
                // forces a disconnect if it has not.
                int time;
                // wait up to 3 seconds for the board to drop the connection
                for (time = 0; time < 3000 && parent.isConnected(); time += 100) {
                    Thread.sleep(100);
                }
                if (parent.isConnected()) {
                    parent.disconnect();
                }

                // Sleeps boot_wait, 4000 or 5000 ms, before the upgrader opens the port.
                info("Waiting for bootloader to start...");
                // give some time for it to boot
                Thread.sleep(boot_wait);
            }
            if (alive) {
                if (boardInfo == null) {
                    throw new Exception("BoardInfo is null!");
                }
                // start proper class that implements bootloader interface
                IFirmwareUpgrader firmwareUpgrader = new FirmwareUpgraderImpl(boardInfo, version, versionId, portToUpgrade, this, this, this, firmwareHexFile, resourceMap);
                // Cancel stays disabled while the upgrader runs; setCanClose(true) in
                // onFirmwareUpgradeEnd enables it again.
                buttonCancel.setEnabled(false);
                firmwareUpgrader.start();
            }
        } catch (InterruptedException e) {
            // An interrupt usually comes from buttonClose, which has already disposed the dialog.
            onFirmwareUpgradeEnd(new Exception("Upgrade process is interrupted!"));
        } catch (Exception e) {
            onFirmwareUpgradeEnd(e);
        } finally {
            // Realtime data returns to its pre-upgrade state whether the worker finished, failed
            // or was cancelled.
            RealtimeDataThread.pause(oldRtDataState);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        panelTitleAndProgress = new javax.swing.JPanel();
        labelFirmwareUpgrade = new javax.swing.JLabel();
        progressBarFirmwareUpgrade = new javax.swing.JProgressBar();
        panelButtons = new javax.swing.JPanel();
        buttonCancel = new javax.swing.JButton();
        panelDetail = new javax.swing.JPanel();
        panelButtonDetail = new javax.swing.JPanel();
        toggleButtonDetails = new javax.swing.JToggleButton();
        panelScrollPane = new javax.swing.JPanel();
        scrollPaneDetails = new javax.swing.JScrollPane();
        textAreaDetails = new javax.swing.JTextArea();

        // Closing is left to the windowClosing handler, which checks canClose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Local map shadows the static field but is looked up the same way.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(DialogFirmwareUpgrade.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setMinimumSize(new java.awt.Dimension(800, 180));
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        getContentPane().setLayout(new java.awt.BorderLayout(5, 5));

        panelTitleAndProgress.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panelTitleAndProgress.setName("panelTitleAndProgress"); // NOI18N
        panelTitleAndProgress.setLayout(new java.awt.BorderLayout(5, 5));

        labelFirmwareUpgrade.setText(resourceMap.getString("labelFirmwareUpgrade.text")); // NOI18N
        labelFirmwareUpgrade.setName("labelFirmwareUpgrade"); // NOI18N
        panelTitleAndProgress.add(labelFirmwareUpgrade, java.awt.BorderLayout.NORTH);

        // Range 0..1000 is why onProgressChange scales percentages by 10.
        progressBarFirmwareUpgrade.setMaximum(1000);
        progressBarFirmwareUpgrade.setName("progressBarFirmwareUpgrade"); // NOI18N
        panelTitleAndProgress.add(progressBarFirmwareUpgrade, java.awt.BorderLayout.SOUTH);

        getContentPane().add(panelTitleAndProgress, java.awt.BorderLayout.NORTH);

        panelButtons.setName("panelButtons"); // NOI18N
        panelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        // Cancel and the later Close share the buttonClose action.
        buttonCancel.setAction(org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(DialogFirmwareUpgrade.class, this).get("buttonClose")); // NOI18N
        buttonCancel.setText(resourceMap.getString("buttonCancel.text")); // NOI18N
        buttonCancel.setName("buttonCancel"); // NOI18N
        panelButtons.add(buttonCancel);

        getContentPane().add(panelButtons, java.awt.BorderLayout.SOUTH);

        panelDetail.setName("panelDetail"); // NOI18N
        panelDetail.setRequestFocusEnabled(false);
        panelDetail.setLayout(new java.awt.BorderLayout());

        panelButtonDetail.setName("panelButtonDetail"); // NOI18N
        panelButtonDetail.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // Bound to showDetails, which reads the toggle's selected state.
        toggleButtonDetails.setAction(org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(DialogFirmwareUpgrade.class, this).get("showDetails")); // NOI18N
        toggleButtonDetails.setText(resourceMap.getString("toggleButtonDetails.text")); // NOI18N
        toggleButtonDetails.setName("toggleButtonDetails"); // NOI18N
        panelButtonDetail.add(toggleButtonDetails);

        panelDetail.add(panelButtonDetail, java.awt.BorderLayout.NORTH);

        panelScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panelScrollPane.setName("panelScrollPane"); // NOI18N
        panelScrollPane.setLayout(new java.awt.BorderLayout());

        scrollPaneDetails.setMinimumSize(null);
        scrollPaneDetails.setName("scrollPaneDetails"); // NOI18N

        textAreaDetails.setBackground(resourceMap.getColor("textAreaDetails.background")); // NOI18N
        textAreaDetails.setColumns(20);
        textAreaDetails.setForeground(resourceMap.getColor("textAreaDetails.foreground")); // NOI18N
        textAreaDetails.setRows(5);
        textAreaDetails.setMinimumSize(null);
        textAreaDetails.setName("textAreaDetails"); // NOI18N
        textAreaDetails.setPreferredSize(null);
        scrollPaneDetails.setViewportView(textAreaDetails);

        panelScrollPane.add(scrollPaneDetails, java.awt.BorderLayout.CENTER);

        panelDetail.add(panelScrollPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(panelDetail, java.awt.BorderLayout.CENTER);

        pack();
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Dimension dialogSize = getSize();
        // Centres the packed dialog on the screen; work() later recentres it on the parent frame.
        setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }// </editor-fold>                        

    /**
     * Clears alive so the worker skips its remaining phases, interrupts any sleep or join, and
     * disposes; it runs the same way when the button reads Close.
     */
    @Action
    public void buttonClose() {
        error("Cancelled by user!");
        alive = false;
        if (executer != null) {
            executer.interrupt();
        }
        dispose();
    }
    // Variables declaration                     
    private javax.swing.JButton buttonCancel;
    private javax.swing.JLabel labelFirmwareUpgrade;
    private javax.swing.JPanel panelButtonDetail;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelDetail;
    private javax.swing.JPanel panelScrollPane;
    private javax.swing.JPanel panelTitleAndProgress;
    private javax.swing.JProgressBar progressBarFirmwareUpgrade;
    private javax.swing.JScrollPane scrollPaneDetails;
    private javax.swing.JTextArea textAreaDetails;
    private javax.swing.JToggleButton toggleButtonDetails;
    // End of variables declaration                   
}
