/*
 * Runs a frequency-response (Bode) test from a modal Swing dialog. The user picks axis, stimulus,
 * gain, cutoff, system and an output file, and the choices are saved to Settings and restored the
 * next time the dialog opens. The constructor pauses realtime data and closes at once if the board
 * or baud rate can't run the test. BodeTest is started with the dialog as its progress listener,
 * and both callbacks hand their UI work to the Swing event thread. Closing stops any active test
 * and puts realtime data back in its earlier pause state.
 */
package callalin;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

import sbgc.object.BoardInfo;
import sbgc.object.BodeTest;
import sbgc.object.ErrorInfo;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.BGCJFileSaver;
import sbgc.utils.Settings;

public class DialogBodeTestRun extends MyDialog implements IProgressListener {

    private JButton jButtonCancel;
    private JButton jButtonFileBrowse;
    private JButton jButtonStart;
    private JComboBox jComboBoxBodeTestAxis;
    private JComboBox jComboBoxBodeTestStimulus;
    private JComboBox jComboBoxBodeTestSystem;
    private JLabel jLabelAxis;
    private JLabel jLabelFile;
    private JLabel jLabelStimulus;
    private JLabel jLabelStimulusCutoff;
    private JLabel jLabelStimulusGain;
    private JLabel jLabelSystem;
    private JProgressBar jProgressBar;
    private JSeparator jSeparator1;
    private JSpinner jSpinnerBodeTestGain;
    private JSpinner jSpinnerCutoffFreq;
    private JTextField jTextFieldFilename;

    /**
     * Keeps the value returned by RealtimeDataThread.pause(true) in the constructor, so
     * onCloseDialog restores the earlier state instead of always unpausing.
     */
    boolean		oldRtDataState;

    @Action
    public void buttonCancel() {
        cancelDialog();
    }

    @Action
    public void buttonStart() {
        // The axis index is passed as is (0 to 2), while stimulus and system are shifted by one,
        // so "sine sweep" at index 1 is sent as stimulus 2 and "Overall system response" at index
        // 4 as system 5.
        int bodeTestAxis     = jComboBoxBodeTestAxis.getSelectedIndex();
        int bodeTestStimulus = jComboBoxBodeTestStimulus.getSelectedIndex() + 1;
        // The gain is sent in tenths, rounded: a spinner value of 100 becomes 1000.
        int bodeTestStimulusGain = Math.round(((Number)jSpinnerBodeTestGain.getValue()).floatValue()*10);
        int cutoffFreq       = ((Number)jSpinnerCutoffFreq.getValue()).intValue();
        int bodeTestSystem   = jComboBoxBodeTestSystem.getSelectedIndex()+1;
        // Kept in the field so onProgressFinish can add the same file to the plot once the test
        // succeeds.
        fileName = jTextFieldFilename.getText();
        // Only an exactly empty name is rejected; in that case nothing is saved and no test
        // starts. A name of spaces passes this check.
        if(fileName.equals(""))
            showError(resourceMap.getString("error.filename_is_not_provided"));
        else {
            // save settings
            Settings.set(Settings.BODE_TEST_AXIS, Integer.toString(jComboBoxBodeTestAxis.getSelectedIndex()));
            // Settings store the raw combo indexes, not the shifted values, because the
            // constructor feeds them straight back into setSelectedIndex.
            Settings.set(Settings.BODE_TEST_STIMULUS, Integer.toString(jComboBoxBodeTestStimulus.getSelectedIndex()));
            Settings.set(Settings.BODE_TEST_STIMULUS_GAIN, jSpinnerBodeTestGain.getValue().toString());
            Settings.set(Settings.BODE_TEST_CUTOFF_FREQ, jSpinnerCutoffFreq.getValue().toString());
            Settings.set(Settings.BODE_TEST_SYSTEM, Integer.toString(jComboBoxBodeTestSystem.getSelectedIndex()));
            Settings.set(Settings.BODE_TEST_LAST_FILE, fileName);
            // Settings are saved before the start attempt, so they persist even if BodeTest.start
            // throws.
            Settings.save();

            // Start
            try {
                BodeTest.start(bodeTestAxis, bodeTestStimulus, bodeTestStimulusGain, cutoffFreq, bodeTestSystem, fileName, this);
                // Start is disabled and the progress bar shown only after start returns normally;
                // on an exception the button stays enabled so the user can try again.
                jButtonStart.setEnabled(false);
                jProgressBar.setVisible(true);
            } catch (Exception e) {
                showError("Failed to start test: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onProgressChange(final int  percent) {
        // The callback may come from a thread other than the Swing event thread, so the bar update
        // is queued with invokeLater; percent is final so the Runnable can capture it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                jProgressBar.setValue(percent);
            }
        });
        // Evaluated on the calling thread right away and returns false once the dialog has been
        // cancelled, telling the caller whether to keep going.
        return !isCancelled();
    }
    @Override
    public void onProgressFinish(final boolean isSuccess) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // ErrorInfo.getCurErrors supplies the message, so the failure text comes from
                // whatever errors were recorded during the test.
                if (!isSuccess) {
                    showError(ErrorInfo.getCurErrors());
                    // RES_FAIL marks failure and RES_OK success with a file. If neither branch
                    // runs, result is left unchanged.
                    result = RES_FAIL;
                } else if (fileName!=null) {
                    // Adds the result file to the main view's Bode plot; success with a null
                    // fileName skips this step and leaves result unchanged.
                    CallaLinApp.mainView.bodePlotAddFile(fileName);
                    result = RES_OK;
                }
                // Runs in every branch, so the dialog closes after any finish, success or failure.
                closeDialog();
            }
        });
    }

    /**
     * Stays null until Start is pressed with a non-empty name; onProgressFinish relies on that
     * null check.
     */
    String fileName = null;

    /** Creates new form */
    public DialogBodeTestRun(java.awt.Frame parent) {
        super(DialogBodeTestRun.class, parent, CallaLinApp.getResourceMap().getString("title.dialog_analize_run_test"));

        initComponents();

        // Pauses realtime data for the dialog's lifetime; the returned earlier state is what
        // onCloseDialog passes back.
        oldRtDataState = RealtimeDataThread.pause(true);

        // Stays hidden until a test actually starts in buttonStart.
        jProgressBar.setVisible(false);

        // Both checks run one after the other, so a board that fails both gets two messages. The
        // baud rate must be at least 256000 for the test to be allowed.
        if(!BoardInfo.canBodeTest()) {
            this.fatalError(resourceMap.getString("error.firmware_not_supported"));
        }
        if(SerialPortService.getBaudRate()<256000) {
            this.fatalError(resourceMap.getString("error.baud_rate_low"));
        }

        // Restores the last choices, with defaults of index 0, gain 100 and cutoff 600. One bad
        // stored value, such as a non-integer or an index past the list, throws and skips every
        // restore after it. Those controls keep their initComponents defaults, and the error is
        // only logged.
        try {
            jComboBoxBodeTestAxis.setSelectedIndex(Integer.parseInt(Settings.get(Settings.BODE_TEST_AXIS,"0")));
            jComboBoxBodeTestStimulus.setSelectedIndex(Integer.parseInt(Settings.get(Settings.BODE_TEST_STIMULUS,"0")));
            jSpinnerBodeTestGain.setValue(Integer.parseInt(Settings.get(Settings.BODE_TEST_STIMULUS_GAIN,"100")));
            jSpinnerCutoffFreq.setValue(Integer.parseInt(Settings.get(Settings.BODE_TEST_CUTOFF_FREQ,"600")));
            jComboBoxBodeTestSystem.setSelectedIndex(Integer.parseInt(Settings.get(Settings.BODE_TEST_SYSTEM,"0")));
            jTextFieldFilename.setText(Settings.get(Settings.BODE_TEST_LAST_FILE,""));
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    @Override
    public void onCloseDialog() {
        // Stops a still-running test so it doesn't keep reporting to a closed dialog.
        if(BodeTest.isActive())
            BodeTest.stop();

        RealtimeDataThread.pause(oldRtDataState);
    }

    /**
     * Shows a modal error box parented to this dialog, titled from the resource map.
     */
    public void showError(String error) {
        javax.swing.JOptionPane.showMessageDialog(this,
            error,
            resourceMap.getString("messageDialog.error.title"),
            javax.swing.JOptionPane.ERROR_MESSAGE);
    }

    public void fatalError(String error) {
        // Sets the failure result before closing so the caller sees RES_FAIL.
        showError(error);
        result = RES_FAIL;
        closeDialog();
    }

    @Action
    public void buttonFileBrowse() {
        // The saver filters for csv and uses the BODE_TEST_LAST_DIR setting key. It starts from
        // the current field text, and a null return means the user cancelled, leaving the field
        // unchanged.
        BGCJFileSaver fileSaver = new BGCJFileSaver(this, "csv", CallaLinApp.getResourceMap().getString("file_type.csv"), Settings.BODE_TEST_LAST_DIR);
        String filePath = fileSaver.getFilePath(jTextFieldFilename.getText());
        if(filePath!=null)
            jTextFieldFilename.setText(filePath);
    }

    /**
     * Builds the form with absolute pixel positions, so every control's place and size is fixed
     * here.
     */
    private void initComponents() {

        jButtonStart = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jProgressBar = new javax.swing.JProgressBar();
        jLabelAxis = new javax.swing.JLabel();
        jComboBoxBodeTestAxis = new javax.swing.JComboBox<>();
        jLabelStimulus = new javax.swing.JLabel();
        jLabelStimulusGain = new javax.swing.JLabel();
        jComboBoxBodeTestStimulus = new javax.swing.JComboBox<>();
        jLabelSystem = new javax.swing.JLabel();
        jComboBoxBodeTestSystem = new javax.swing.JComboBox<>();
        jLabelFile = new javax.swing.JLabel();
        jTextFieldFilename = new javax.swing.JTextField();
        jSpinnerBodeTestGain = new javax.swing.JSpinner();
        jButtonFileBrowse = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jLabelStimulusCutoff = new javax.swing.JLabel();
        jSpinnerCutoffFreq = new javax.swing.JSpinner();

        // The title-bar close button does not dispose the dialog by itself, and modality blocks
        // the parent while the dialog is open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Buttons get their actions by looking up the @Action method names as strings, so renaming
        // buttonStart, buttonCancel or buttonFileBrowse breaks this binding without a compile
        // error.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext().getActionMap(DialogBodeTestRun.class, this);
        jButtonStart.setAction(actionMap.get("buttonStart")); // NOI18N
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext().getResourceMap(DialogBodeTestRun.class);
        jButtonStart.setText(resourceMap.getString("jButtonStart.text")); // NOI18N
        jButtonStart.setName("jButtonStart"); // NOI18N
        getContentPane().add(jButtonStart, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 220, 120, 30));

        jButtonCancel.setAction(actionMap.get("buttonCancel")); // NOI18N
        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        getContentPane().add(jButtonCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(350, 220, 120, 30));

        jProgressBar.setName("jProgressBar"); // NOI18N
        jProgressBar.setStringPainted(true);
        getContentPane().add(jProgressBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 220, 310, 20));

        jLabelAxis.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelAxis.setText(resourceMap.getString("jLabelAxis.text")); // NOI18N
        jLabelAxis.setName("jLabelAxis"); // NOI18N
        getContentPane().add(jLabelAxis, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 20, 180, -1));

        // The order matters: the selected index is sent unchanged as the axis number (ROLL 0,
        // PITCH 1, YAW 2).
        jComboBoxBodeTestAxis.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "ROLL", "PITCH", "YAW" }));
        jComboBoxBodeTestAxis.setName("jComboBoxBodeTestAxis"); // NOI18N
        getContentPane().add(jComboBoxBodeTestAxis, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 20, 90, -1));

        jLabelStimulus.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelStimulus.setText(resourceMap.getString("jLabelStimulus.text")); // NOI18N
        jLabelStimulus.setName("jLabelStimulus"); // NOI18N
        getContentPane().add(jLabelStimulus, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 50, 180, -1));

        jLabelStimulusGain.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelStimulusGain.setText(resourceMap.getString("jLabelStimulusGain.text")); // NOI18N
        jLabelStimulusGain.setName("jLabelStimulusGain"); // NOI18N
        getContentPane().add(jLabelStimulusGain, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 80, 180, -1));

        // The order maps to stimulus codes 1 to 3 after the +1 in buttonStart, so reordering the
        // items changes what the test receives.
        jComboBoxBodeTestStimulus.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "white noise", "sine sweep", "sine sweep (10x expo gain)" }));
        jComboBoxBodeTestStimulus.setName("jComboBoxBodeTestStimulus"); // NOI18N
        getContentPane().add(jComboBoxBodeTestStimulus, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 50, -1, -1));

        jLabelSystem.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelSystem.setText(resourceMap.getString("jLabelSystem.text")); // NOI18N
        jLabelSystem.setName("jLabelSystem"); // NOI18N
        getContentPane().add(jLabelSystem, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 140, 180, -1));

        // The order maps to system codes 1 to 5 after the +1 shift; the saved setting is the raw
        // index 0 to 4.
        jComboBoxBodeTestSystem.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Controller+Plant (open loop)", "Controller+Plant (closed loop)", "Controller only (open loop)", "Plant only (open loop)", "Overall system response" }));
        jComboBoxBodeTestSystem.setName("jComboBoxBodeTestSystem"); // NOI18N
        getContentPane().add(jComboBoxBodeTestSystem, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 140, -1, -1));

        jLabelFile.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelFile.setText(resourceMap.getString("jLabelFile.text")); // NOI18N
        jLabelFile.setName("jLabelFile"); // NOI18N
        getContentPane().add(jLabelFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 170, 180, -1));

        jTextFieldFilename.setText(resourceMap.getString("jTextFieldFilename.text")); // NOI18N
        jTextFieldFilename.setName("jTextFieldFilename"); // NOI18N
        getContentPane().add(jTextFieldFilename, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 170, 300, -1));

        jSpinnerBodeTestGain.setName("jSpinnerBodeTestGain"); // NOI18N
        // The default JSpinner model is an unbounded integer model with step 1, so the gain has no
        // range limit here; 100 matches the constructor's default.
        jSpinnerBodeTestGain.setValue(100);
        getContentPane().add(jSpinnerBodeTestGain, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 80, 70, -1));

        jButtonFileBrowse.setAction(actionMap.get("buttonFileBrowse")); // NOI18N
        jButtonFileBrowse.setText(resourceMap.getString("jButtonFileBrowse.text")); // NOI18N
        jButtonFileBrowse.setName("jButtonFileBrowse"); // NOI18N
        getContentPane().add(jButtonFileBrowse, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 170, 100, -1));

        jSeparator1.setName("jSeparator1"); // NOI18N
        getContentPane().add(jSeparator1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 210, 610, 10));

        jLabelStimulusCutoff.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelStimulusCutoff.setText(resourceMap.getString("jLabelStimulusCutoff.text")); // NOI18N
        jLabelStimulusCutoff.setName("jLabelStimulusCutoff"); // NOI18N
        getContentPane().add(jLabelStimulusCutoff, new org.netbeans.lib.awtextra.AbsoluteConstraints(4, 110, 180, -1));

        // Cutoff runs from 0 to 600 in steps of 1 and starts at 600, the same default the
        // constructor uses when no setting is stored.
        jSpinnerCutoffFreq.setModel(new javax.swing.SpinnerNumberModel(600, 0, 600, 1));
        jSpinnerCutoffFreq.setName("jSpinnerCutoffFreq"); // NOI18N
        getContentPane().add(jSpinnerCutoffFreq, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 110, 70, -1));

        // Sizes the dialog to fit the absolutely placed controls.
        pack();
    }

}
