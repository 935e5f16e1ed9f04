/*
 * Builds and drives the main window: a toolbar for port, connection and profile, six tabs and a
 * status bar with error text and a progress bar. Parameter editors come from small factories that
 * read and write the current BoardParams through suppliers and register a refresher in
 * paramRefreshers. updateBoardParams runs every refresher under the updating flag, so the control
 * events this causes are not written back into the params. Public methods such as
 * updateRealtimeData, updateBoardInfo and setConnected let other code push board state into the
 * view. Long board operations run on a worker thread behind a modal progress dialog through
 * runInBackground.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import com.thoughtworks.xstream.XStream;

import sbgc.common.FirmwareInfoImpl;
import sbgc.object.AdjVarAnalogCfg;
import sbgc.object.AdjVarTriggerCfg;
import sbgc.object.AutoPIDInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;
import sbgc.object.DebugVar;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.object.Sprav;
import sbgc.script_parser.manager.BinaryReader;
import sbgc.script_parser.manager.ParserException;
import sbgc.script_parser.manager.ScriptParser;
import sbgc.script_parser.script.ScriptProgram;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.FirmwareUpgraderImpl;
import sbgc.service.upgrade.IProgressListener;
import sbgc.service.upgrade.IVersion;
import sbgc.service.upgrade.VersionImpl;
import sbgc.ui.BodePlotJPanel;
import sbgc.ui.ParamsUIFactory;
import sbgc.ui.SpravComboBoxModel;
import sbgc.ui.chart.JRealTrace;
import sbgc.utils.BGCJFileLoader;
import sbgc.utils.BGCJFileSaver;
import sbgc.utils.FileUtil;
import sbgc.utils.Settings;

/**
 * The application's main frame: port selection and connection, the parameters of the current
 * profile, monitoring, adjustable variables, scripts, Bode plot and the debug console, with a
 * status bar for status, errors and progress.
 */
public class CallaLinView extends FrameView implements IProgressListener {

    static final Logger logger = Logger.getLogger(CallaLinView.class.getName());

    /**
     * Set by setConnected once the board link is reported up or down; connectToggle and
     * connectedPort read it.
     */
    private boolean connected = false;
    /**
     * True from a successful port open in connect until stopSerialCommunication, even before the
     * board has answered; it keeps the connect button in its disconnect role.
     */
    private boolean serialActive = false;
    /**
     * Written by the Cancel button on the event thread and read by onProgressChange, which posts
     * its UI work with invokeLater and so may be called from another thread; volatile makes the
     * write visible there.
     */
    private volatile boolean progressCancelled = false;
    /** Set while controls are filled from the params, so their listeners do not write back. */
    private boolean updating = false;
    /**
     * One refresher per editor built by buildParamsPanel and AdjVarsPanel.build, each copying the
     * current model value into its control. buildParamsPanel clears the list, so
     * AdjVarsPanel.build must run after it, as updateBoardInfo does, or the slot editors would
     * never be refreshed.
     */
    private final List<Runnable> paramRefreshers = new ArrayList<Runnable>();

    private final JComboBox<String> portCombo = new JComboBox<String>();
    private final JButton connectButton = new JButton();
    private final JLabel boardInfoLabel = new JLabel();
    private final JComboBox<String> profileCombo = new JComboBox<String>();
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel errorLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton progressCancelButton = new JButton();
    private final JTextArea console = new JTextArea();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPanel paramsPanel = new JPanel(new BorderLayout());
    /**
     * Shown in the sensor group of the params view; updateAutoPIDInfo writes the auto-PID progress
     * and gains into it.
     */
    private final JLabel autoPidLabel = new JLabel(" ");
    /**
     * True only while a data log started by autoPID is running, so stopAutoPidLogging stops only a
     * log that autoPID began.
     */
    private boolean autoPidLogging = false;

    // monitoring
    private final JLabel[] rtLabels = new JLabel[12];
    /**
     * Fixed layout: indices 0 to 2 are angles, 3 to 5 gyro, 6 to 8 acc, and from 9 on one trace
     * per entry of debugVarsShown in the same order; updateRealtimeData and addDebugVar depend on
     * it.
     */
    private final List<JRealTrace> traces = new ArrayList<JRealTrace>();
    /**
     * Kept parallel to debugVarLabels and to traces from index 9, so the same index reaches a
     * variable, its label and its trace.
     */
    private final List<DebugVar> debugVarsShown = new ArrayList<DebugVar>();
    /**
     * Holds one check box per trace, added in the same order as traces, which lets addDebugVar
     * remove index 9 from both and stay aligned.
     */
    private final JPanel tracesPanel = new JPanel(new GridLayout(0, 1));
    private final JPanel debugVarsPanel = new JPanel(new GridLayout(0, 2));
    private final List<JLabel> debugVarLabels = new ArrayList<JLabel>();
    private final ChartPanel chart = new ChartPanel();
    /**
     * Rate handed to RealtimeDataThread through getRTFrameRate: 1 to 50, starting at 25.
     */
    private final JSpinner frameRateSpinner = new JSpinner(new SpinnerNumberModel(25, 1, 50, 1));

    // scripts
    private final JTextPane scriptPane = new JTextPane();
    /**
     * Filled by updateBoardInfo with one entry per board script slot; scriptSlot turns the 0-based
     * index into a 1-based slot number.
     */
    private final JComboBox<String> scriptSlotCombo = new JComboBox<String>();
    /**
     * Last program checked, uploaded or downloaded; processScriptDebugInfo maps board command
     * indices to source lines through it.
     */
    private ScriptProgram scriptProgram = null;
    /**
     * Set only by a successful run or stop command, and required by processScriptDebugInfo before
     * it highlights a line.
     */
    private boolean scriptRunning = false;

    // bode
    private final BodePlotJPanel bodePlot = new BodePlotJPanel();

    /**
     * Public and kept as a field because the tab listener compares the selected component against
     * this instance.
     */
    public final AdjVarsPanel panelAdjVars = new AdjVarsPanel();

    /**
     * The steps run in order: components first, since refreshPorts and updateBoardInfo fill combos
     * and panels that initComponents creates.
     */
    public CallaLinView(SingleFrameApplication app) {
        super(app);
        getFrame().setMinimumSize(new Dimension(900, 640));
        tabs.setPreferredSize(new Dimension(1240, 680));
        initComponents();
        refreshPorts();
        // Applies the saved pause state, the same setting the pause check box starts from, so the
        // thread and the box agree.
        RealtimeDataThread.pause(Settings.is(Settings.REALTIME_DATA_PAUSED));
        // With no board info yet this shows the no-board label and builds both editor views for
        // board version 0.
        updateBoardInfo();
        updateStatus(res("status.disconnected"));
    }

    /**
     * Looks up a localized string in this view's resource map and formats args into it, for
     * example a slot number.
     */
    private String res(String key, Object... args) {
        return getResourceMap().getString(key, args);
    }

    private JButton button(String action) {
        return new JButton(getContext().getActionMap(this).get(action));
    }

    private void initComponents() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new JLabel(res("label.port")));
        portCombo.setMaximumSize(new Dimension(220, 28));
        toolBar.add(portCombo);
        toolBar.add(button("refreshPorts"));
        connectButton.setAction(getContext().getActionMap(this).get("connectToggle"));
        toolBar.add(connectButton);
        toolBar.addSeparator();
        toolBar.add(new JLabel(res("label.profile")));
        profileCombo.setMaximumSize(new Dimension(200, 28));
        // Ignored while updating, so items added or selected by program code do not change
        // curProfile; a user choice switches the profile and refreshes every editor to it.
        profileCombo.addActionListener(e -> {
            if(!updating && profileCombo.getSelectedIndex() >= 0) {
                BoardParams.getCurParams().curProfile = profileCombo.getSelectedIndex();
                updateBoardParams();
            }
        });
        toolBar.add(profileCombo);
        toolBar.add(button("renameProfile"));
        toolBar.add(button("saveProfileNames"));
        toolBar.addSeparator();
        toolBar.add(boardInfoLabel);

        JPanel statusBar = new JPanel(new BorderLayout(8, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        errorLabel.setForeground(Color.RED);
        statusBar.add(statusLabel, BorderLayout.WEST);
        statusBar.add(errorLabel, BorderLayout.CENTER);
        JPanel progress = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        progressBar.setStringPainted(true);
        progressCancelButton.setText(res("button.cancel"));
        // Only sets the flag; the running operation notices it at its next onProgressChange call.
        progressCancelButton.addActionListener(e -> progressCancelled = true);
        progress.add(progressBar);
        progress.add(progressCancelButton);
        statusBar.add(progress, BorderLayout.EAST);
        // Hidden until progressStart shows them and hidden again by progressFinish.
        progressBar.setVisible(false);
        progressCancelButton.setVisible(false);

        // Read-only log; the caret policy below keeps the view scrolled to the newest appended
        // line, even when appends come from outside the event thread.
        console.setEditable(false);
        ((DefaultCaret)console.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // The tab order fixes the indices used elsewhere: 1 monitoring, 2 adjustable variables, 3
        // scripts, 4 Bode plot, 5 debug console.
        tabs.addTab(res("tab.params"), paramsPanel);
        tabs.addTab(res("tab.monitoring"), createMonitoringPanel());
        tabs.addTab(res("tab.adj_vars"), panelAdjVars);
        tabs.addTab(res("tab.scripts"), createScriptsPanel());
        tabs.addTab(res("tab.bode"), createBodePanel());
        tabs.addTab(res("tab.debug"), new JScrollPane(console));
        tabs.addChangeListener(e -> {
            // Tells RealtimeDataThread whether the monitoring tab or the adjustable-variables
            // panel is the one shown, on each tab change.
            RealtimeDataThread.setMonitoringVisible(tabs.getSelectedIndex() == 1);
            RealtimeDataThread.setAdjVarsVisible(tabs.getSelectedComponent() == panelAdjVars);
        });

        JPanel main = new JPanel(new BorderLayout());
        main.add(toolBar, BorderLayout.NORTH);
        main.add(tabs, BorderLayout.CENTER);
        setComponent(main);
        setStatusBar(statusBar);
        setMenuBar(createMenuBar());
    }

    /**
     * In the action-name arrays a null entry stands for a separator; addMenuItem makes that
     * distinction.
     */
    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu(res("menu.file"));
        for(String a: new String[] {"saveProfileToFile", "saveAllProfilesToFile", "loadProfilesFromFile", null,
                "backupEEPROM", "restoreEEPROM", null, "flashFirmware", "upgradeFirmware", null, "quit"})
            addMenuItem(file, a);
        JMenu board = new JMenu(res("menu.board"));
        for(String a: new String[] {"readParams", "writeParams", "useDefaults", null, "motorsOn", "motorsOff", "resetBoard", null,
                "calibratePoles", "calibrateExtGain", "calibrateEncoderOffset", "calibrateFieldOffset", null,
                "sensorCalibrationMain", "sensorCalibrationFrame", "sensorPositionMain", "sensorPositionFrame", "autoPID", null,
                "systemState"})
            addMenuItem(board, a);
        bar.add(file);
        bar.add(board);
        return bar;
    }

    private void addMenuItem(JMenu menu, String action) {
        if(action == null) menu.addSeparator();
        else menu.add(getContext().getActionMap(this).get(action));
    }

    // ------------------------------------------------------------------ params view

    private BoardProfile prof() {
        // Evaluated at each call, so every editor reaches the current params object and its
        // current profile, even after setCurParams or a profile switch.
        return BoardParams.getCurParams().getCurProfile();
    }

    private JSpinner intField(final Supplier<int[]> arr, final int idx, int min, int max) {
        // The array supplier is read again on each get and set, so only the index is fixed when
        // the editor is built.
        return intField(() -> arr.get()[idx], v -> arr.get()[idx] = v, min, max);
    }

    /** A spinner showing get() and setting its value with set. */
    private JSpinner intField(final IntSupplier get, final IntConsumer set, int min, int max) {
        // Starts at 0; the first updateBoardParams sets the real value.
        final JSpinner s = new JSpinner(new SpinnerNumberModel(0, min, max, 1));
        // Skipped while updating, so a refresher's setValue does not write the same value back
        // into the params.
        s.addChangeListener(e -> {
            if(!updating) set.accept(((Number)s.getValue()).intValue());
        });
        // Runs on each updateBoardParams; the stored value is passed through BoardParams.constrain
        // with this spinner's min and max before display.
        paramRefreshers.add(() -> s.setValue(BoardParams.constrain(get.getAsInt(), min, max)));
        return s;
    }

    private JCheckBox boolField(final Supplier<boolean[]> arr, final int idx) {
        final JCheckBox c = new JCheckBox();
        c.addActionListener(e -> {
            // The check box state goes straight into the array element; there is no range to check
            // for a boolean.
            if(!updating) arr.get()[idx] = c.isSelected();
        });
        paramRefreshers.add(() -> c.setSelected(arr.get()[idx]));
        return c;
    }

    private JComboBox<String> spravField(final Supplier<int[]> arr, final int idx, List<Sprav> list) {
        // Same binding as the int spinner: the array is fetched anew on every access, only idx is
        // fixed.
        return spravField(() -> arr.get()[idx], v -> arr.get()[idx] = v, list);
    }

    /** A combo box over a Sprav list showing the entry of id get(); the chosen id goes to set. */
    private JComboBox<String> spravField(final IntSupplier get, final IntConsumer set, List<Sprav> list) {
        // The model maps between entry ids and list positions, so stored values are ids, not combo
        // indices.
        final SpravComboBoxModel model = new SpravComboBoxModel(list);
        final JComboBox<String> c = new JComboBox<String>(model);
        c.addActionListener(e -> {
            // Only a non-null current entry is written back, and as its id from getCurrentId
            // rather than the selected position.
            if(!updating && model.getCurrent() != null) set.accept(model.getCurrentId());
        });
        paramRefreshers.add(() -> model.setCurrent(get.getAsInt()));
        return c;
    }

    /** A combo box whose item index is the value, kept under the mask in arr[idx]. */
    private JComboBox<Object> indexField(final Supplier<int[]> arr, final int idx, Object[] items, final int mask) {
        final JComboBox<Object> c = new JComboBox<Object>(items);
        c.addActionListener(e -> {
            // Replaces only the bits under mask and keeps the rest; with mask 0x0F, a stored 0x35
            // and index 2 the result is (0x35 & ~0x0F) | 2 = 0x32.
            if(!updating && c.getSelectedIndex() >= 0)
                arr.get()[idx] = (arr.get()[idx] & ~mask) | c.getSelectedIndex();
        });
        paramRefreshers.add(() -> {
            int v = arr.get()[idx] & mask;
            // A masked value past the end of the item list clears the selection, since
            // setSelectedIndex throws for an index at or above the item count.
            c.setSelectedIndex(v < c.getItemCount() ? v : -1);
        });
        return c;
    }

    private static JPanel grid(String title, int cols) {
        // Zero rows lets GridLayout add rows as cells arrive, so each group only fixes its column
        // count and cells fill row by row.
        JPanel p = new JPanel(new GridLayout(0, cols, 4, 2));
        p.setBorder(BorderFactory.createTitledBorder(title));
        return p;
    }

    /**
     * Rebuilds the params view for the connected board's lists (they depend on its version).
     */
    private void buildParamsPanel() {
        // Clearing first drops the refreshers of the old editors, which would otherwise keep
        // updating controls that are no longer shown.
        paramRefreshers.clear();
        paramsPanel.removeAll();
        BoardInfo info = BoardInfo.getBoardInfo();
        // Without board info the lists for board version 0 are used; getRCMapList gets the info
        // itself, null included.
        int boardVer = info != null ? info.boardVer : 0;

        // Seven columns per row: axis name, P, I, D, power, invert and poles; the header loop
        // fills the first row.
        JPanel pid = grid(res("panel.pid"), 7);
        for(String h: new String[] {"", "P", "I", "D", res("label.power"), res("label.invert"), res("label.poles")})
            pid.add(new JLabel(h));
        for(int axis = 0; axis < 3; axis++) {
            pid.add(new JLabel(BoardParams.getAxisName(axis)));
            // Each editor gets a supplier of the whole array from the current profile, so
            // switching profile changes what it reads and writes without rebuilding.
            pid.add(intField(() -> prof().P, axis, 0, 255));
            pid.add(intField(() -> prof().I, axis, 0, 255));
            pid.add(intField(() -> prof().D, axis, 0, 255));
            pid.add(intField(() -> prof().power, axis, 0, 255));
            pid.add(boolField(() -> prof().invert, axis));
            pid.add(intField(() -> prof().poles, axis, 0, 255));
        }

        JPanel rc = grid(res("panel.rc"), 2);
        rc.add(new JLabel(res("label.rc_virt_mode")));
        // rcVirtMode is a single field, so it uses the getter and setter form instead of an array
        // element.
        rc.add(spravField(() -> prof().rcVirtMode, v -> prof().rcVirtMode = v, ParamsUIFactory.getRCVirtModeList(boardVer)));
        for(int i = 0; i < RealtimeData.RC_DATA_NAMES.length; i++) {
            rc.add(new JLabel(RealtimeData.RC_DATA_NAMES[i]));
            // One row per RC data name, each choosing the source for the matching element of the
            // profile's rcMap.
            rc.add(spravField(() -> prof().rcMap, i, ParamsUIFactory.getRCMapList(info)));
        }

        JPanel cmd = grid(res("panel.cmd"), 2);
        for(int i = 0; i < 3; i++) {
            cmd.add(new JLabel(res("label.rc_cmd", i + 1)));
            // rcCmd and menuCmd belong to the params object, not to a profile, so these editors
            // keep their values when the profile changes.
            cmd.add(spravField(() -> BoardParams.getCurParams().rcCmd, i, ParamsUIFactory.getCmdList(boardVer)));
        }
        for(int i = 0; i < 6; i++) {
            cmd.add(new JLabel(res("label.menu_cmd", i + 1)));
            cmd.add(spravField(() -> BoardParams.getCurParams().menuCmd, i, ParamsUIFactory.getCmdList(boardVer)));
        }

        JPanel out = grid(res("panel.outputs"), 4);
        for(String h: new String[] {"", res("label.motor_output"), res("label.encoder_type"), res("label.encoder_cfg")})
            out.add(new JLabel(h));
        for(int axis = 0; axis < 3; axis++) {
            out.add(new JLabel(BoardParams.getAxisName(axis)));
            // Mask 0xFF replaces only the low byte of the profile's outputMap entry with the
            // chosen output index.
            out.add(indexField(() -> prof().outputMap, axis, ParamsUIFactory.getOutputList(), 0xFF));
            // Copied to a final local because the lambdas below capture the axis, and the loop
            // variable changes on each pass.
            final int a = axis;
            // Encoder types sit under ENCODER_TYPE_MASK, so choosing a type keeps the other bits
            // of the stored encoder_types entry.
            JComboBox<Object> type = indexField(() -> BoardParams.getCurParams().encoder_types, axis,
                    ParamsUIFactory.getEncoderList(), BoardParams.ENCODER_TYPE_MASK);
            final JComboBox<Object> cfg = new JComboBox<Object>();
            // Rebuilds the configuration choices for the stored encoder type and reselects the
            // stored index. It sets updating itself and restores the previous value, so the events
            // from removeAllItems and addItem never overwrite encoder_cfgs, whether it runs from a
            // refresher or from a type change.
            Runnable fillCfg = () -> {
                boolean u = updating;
                updating = true;
                cfg.removeAllItems();
                for(Object o: ParamsUIFactory.getEncoderCfgList(BoardParams.getCurParams().encoder_types[a] & BoardParams.ENCODER_TYPE_MASK))
                    cfg.addItem(o);
                int v = BoardParams.getCurParams().encoder_cfgs[a];
                // A stored index beyond the new list clears the selection rather than throwing.
                cfg.setSelectedIndex(v < cfg.getItemCount() ? v : -1);
                updating = u;
            };
            type.addActionListener(e -> fillCfg.run());
            cfg.addActionListener(e -> {
                // Written only for a user choice with a selection; the updating guard keeps
                // fillCfg's own item changes out.
                if(!updating && cfg.getSelectedIndex() >= 0) BoardParams.getCurParams().encoder_cfgs[a] = cfg.getSelectedIndex();
            });
            // Also registered as a refresher, so the configuration list follows the stored type
            // whenever the params are refreshed.
            paramRefreshers.add(fillCfg);
            out.add(type);
            out.add(cfg);
        }
        for(int i = 0; i < 4; i++) {
            out.add(new JLabel(res("label.servo_out", i + 1)));
            out.add(spravField(() -> prof().servoOut, i, ParamsUIFactory.getRCOutList(boardVer)));
            // Two empty cells pad each servo row to the four columns of the outputs grid.
            out.add(new JLabel());
            out.add(new JLabel());
        }

        JPanel sensor = grid(res("panel.sensor"), 2);
        final JLabel sensorLabel = new JLabel();
        // The sensor axis text is rebuilt from the params on each refresh, formatting the main and
        // frame axes through axisMapToString.
        paramRefreshers.add(() -> {
            BoardParams p = BoardParams.getCurParams();
            sensorLabel.setText(res("label.sensor_axes", BoardParams.axisMapToString(p.axisTop), BoardParams.axisMapToString(p.axisRight),
                    BoardParams.axisMapToString(p.frameAxisTop), BoardParams.axisMapToString(p.frameAxisRight)));
        });
        sensor.add(sensorLabel);
        sensor.add(autoPidLabel);

        // The left column holds PID, outputs and sensor; the right holds RC and commands; the
        // scroll pane around both keeps small windows usable.
        Box columns = Box.createHorizontalBox();
        Box left = Box.createVerticalBox();
        left.add(pid);
        left.add(out);
        left.add(sensor);
        Box right = Box.createVerticalBox();
        right.add(rc);
        right.add(cmd);
        columns.add(left);
        columns.add(right);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for(String a: new String[] {"useDefaults", "loadProfilesFromFile", "saveProfileToFile", "readParams", "writeParams"})
            buttons.add(button(a));
        paramsPanel.add(new JScrollPane(columns), BorderLayout.CENTER);
        paramsPanel.add(buttons, BorderLayout.SOUTH);
        // Needed after removeAll and re-adding, or the panel would keep the old layout until some
        // other resize.
        paramsPanel.revalidate();
        paramsPanel.repaint();
    }

    /**
     * Sets updating for the whole refresh so the control events it triggers do not write back; the
     * finally clears it even if a refresher throws, or every editor would ignore the user from
     * then on.
     */
    public void updateBoardParams() {
        updating = true;
        try {
            // The profile is selected only when the combo already lists it: with three names and
            // curProfile 3 the combo stays as it is.
            if(profileCombo.getItemCount() > BoardParams.getCurParams().curProfile)
                profileCombo.setSelectedIndex(BoardParams.getCurParams().curProfile);
            for(Runnable r: paramRefreshers)
                r.run();
        } finally {
            updating = false;
        }
    }

    // ------------------------------------------------------------------ monitoring

    private JComponent createMonitoringPanel() {
        JPanel values = grid(res("panel.realtime"), 2);
        // Must hold exactly rtLabels.length keys, and in the order updateRealtimeData writes:
        // label i shows value i.
        String[] names = {"label.rt_angle", "label.rt_frame_angle", "label.rt_rc_angle", "label.rt_acc", "label.rt_gyro",
                "label.rt_power", "label.rt_rc_data", "label.rt_battery", "label.rt_profile_imu", "label.rt_cycle_time",
                "label.rt_errors", "label.rt_current"};
        for(int i = 0; i < rtLabels.length; i++) {
            values.add(new JLabel(res(names[i])));
            values.add(rtLabels[i] = new JLabel("-"));
        }
        // These nine traces take indices 0 to 8 of traces; only the angle traces start enabled.
        for(int i = 0; i < 3; i++)
            addTrace("ANGLE[" + BoardParams.axisName[i] + "]", true);
        for(int i = 0; i < 3; i++)
            addTrace("GYRO[" + BoardParams.axisName[i] + "]", false);
        for(int i = 0; i < 3; i++)
            addTrace("ACC[" + BoardParams.axisName[i] + "]", false);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel(res("label.frame_rate")));
        // Each spinner change sends the new rate to RealtimeDataThread at once.
        frameRateSpinner.addChangeListener(e -> RealtimeDataThread.setFrameRate(getRTFrameRate()));
        controls.add(frameRateSpinner);
        controls.add(settingCheckBox(Settings.REALTIME_DATA_PAUSED, "check.pause", s -> RealtimeDataThread.pause(s)));
        controls.add(settingCheckBox(Settings.LOG_RT_DATA, "check.log_to_file", s -> {
            if(s) RealtimeDataThread.startLogging(); else RealtimeDataThread.stopLogging();
        }));
        // No action on change: the setting is only stored, for whoever reads it later.
        controls.add(settingCheckBox(Settings.LOG_RT_DATA_REWRITE, "check.log_rewrite", null));
        controls.add(settingCheckBox(Settings.REQUEST_DEBUG_VARS, "check.debug_vars", s -> {
            // Descriptions are requested only when the box is turned on; turning it off just
            // stores the setting.
            if(s) SerialCommandProcessor.requestDebugVarsInfo();
        }));

        JPanel left = new JPanel(new BorderLayout());
        left.add(values, BorderLayout.NORTH);
        debugVarsPanel.setBorder(BorderFactory.createTitledBorder(res("panel.debug_vars")));
        left.add(new JScrollPane(debugVarsPanel), BorderLayout.CENTER);
        JPanel right = new JPanel(new BorderLayout());
        right.add(chart, BorderLayout.CENTER);
        right.add(new JScrollPane(tracesPanel), BorderLayout.EAST);
        JPanel p = new JPanel(new BorderLayout());
        p.add(controls, BorderLayout.NORTH);
        p.add(left, BorderLayout.WEST);
        p.add(right, BorderLayout.CENTER);
        return p;
    }

    /**
     * Starts from the stored setting; each click stores the new state, saves the settings, then
     * calls onChange, if any, with that state.
     */
    private JCheckBox settingCheckBox(final String setting, String text, final java.util.function.Consumer<Boolean> onChange) {
        final JCheckBox c = new JCheckBox(res(text), Settings.is(setting));
        c.addActionListener(e -> {
            Settings.set(setting, Boolean.toString(c.isSelected()));
            Settings.save();
            if(onChange != null) onChange.accept(c.isSelected());
        });
        return c;
    }

    /**
     * The check box takes the trace's color so it doubles as a legend, and toggles whether
     * ChartPanel draws the trace and counts it in the scale.
     */
    private JRealTrace addTrace(String name, boolean enabled) {
        final JRealTrace t = new JRealTrace(name, enabled);
        traces.add(t);
        final JCheckBox c = new JCheckBox(name, enabled);
        c.setForeground(t.getColor());
        c.addActionListener(e -> t.setEnabled(c.isSelected()));
        tracesPanel.add(c);
        tracesPanel.revalidate();
        return t;
    }

    public int getRTFrameRate() {
        return ((Number)frameRateSpinner.getValue()).intValue();
    }

    /**
     * Reads the current RealtimeData snapshot, writes each label by its fixed index, feeds the
     * nine fixed traces and then the debug-variable traces, and repaints the chart once.
     */
    public void updateRealtimeData() {
        RealtimeData d = RealtimeData.getRealtimeData();
        rtLabels[0].setText(format3(d.angle));
        rtLabels[1].setText(format3(d.frameIMUAngle));
        rtLabels[2].setText(format3(d.rc_angle));
        rtLabels[3].setText(d.acc[0] + ", " + d.acc[1] + ", " + d.acc[2]);
        rtLabels[4].setText(d.gyro[0] + ", " + d.gyro[1] + ", " + d.gyro[2]);
        // When the board reports the motors unpowered, the localized motors-off note is added
        // after the three power values.
        rtLabels[5].setText(d.power[0] + ", " + d.power[1] + ", " + d.power[2] + (d.isPowered ? "" : " (" + res("label.motors_off") + ")"));
        StringBuilder rc = new StringBuilder();
        for(int v: d.rcData)
            rc.append(v == RealtimeData.RC_DATA_UNDEF ? "-" : Integer.toString(v)).append(' ');
        rtLabels[6].setText(rc.toString());
        // bat_val is taken as hundredths of a volt: 1234 shows as 12.34 V.
        rtLabels[7].setText(String.format("%.2f V", d.bat_val / 100f));
        rtLabels[8].setText(getProfileName(d.curProfile) + " / IMU " + d.curIMU);
        rtLabels[9].setText(d.cycleTime + " us, I2C errors: " + d.i2cErrorCount);
        rtLabels[10].setText(Integer.toString(d.errorCode));
        rtLabels[11].setText(d.current + " mA");
        for(int i = 0; i < 3; i++) {
            // Traces hold ints, so angles are scaled by 10 and rounded: 12.34 becomes 123.
            traces.get(i).addData(Math.round(d.angle[i] * 10));
            traces.get(3 + i).addData(d.gyro[i]);
            traces.get(6 + i).addData(d.acc[i]);
        }
        DebugVar[] vars = DebugVars.getVars();
        for(int i = 0; i < debugVarsShown.size(); i++) {
            DebugVar v = debugVarsShown.get(i);
            // A variable is shown only while DebugVars still holds that very object at the same
            // index; after a new description list arrives the stale rows are skipped until
            // addDebugVar rebuilds them.
            if(vars != null && i < vars.length && vars[i] == v) {
                debugVarLabels.get(i).setText(Integer.toString(v.value));
                // Trace 9 + i belongs to debug variable i, because addDebugVar adds traces in the
                // same order.
                traces.get(9 + i).addData(v.value);
            }
        }
        chart.repaint();
    }

    private static String format3(float[] v) {
        // Expects arrays of at least three values, one per axis.
        return String.format("%.2f, %.2f, %.2f", v[0], v[1], v[2]);
    }

    /**
     * Called once per variable description, in list order; when v is the first entry of the
     * current list a new list has begun, so the earlier variable rows and traces are dropped
     * before v is added.
     */
    public void addDebugVar(DebugVar v) {
        DebugVar[] vars = DebugVars.getVars();
        if(vars != null && vars.length > 0 && vars[0] == v) {
            // a new description list replaces the old variables
            while(traces.size() > 9) {
                // Removing index 9 from both traces and tracesPanel keeps them aligned, since each
                // trace's check box sits at the same position as the trace.
                traces.remove(9);
                tracesPanel.remove(9);
            }
            debugVarsShown.clear();
            debugVarLabels.clear();
            debugVarsPanel.removeAll();
        }
        debugVarsShown.add(v);
        JLabel value = new JLabel("-");
        debugVarLabels.add(value);
        debugVarsPanel.add(new JLabel(v.name));
        debugVarsPanel.add(value);
        debugVarsPanel.revalidate();
        // Debug-variable traces start disabled and must be switched on in the list to be drawn.
        addTrace(v.name, false);
    }

    /** Draws the enabled traces, newest value at the right, on the scale of the largest value. */
    class ChartPanel extends JPanel {
        ChartPanel() {
            setBackground(Color.WHITE);
            setPreferredSize(new Dimension(400, 300));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // At most one sample per pixel column is drawn, and never more than a trace buffer
            // holds.
            int w = getWidth(), h = getHeight(), n = Math.min(w, JRealTrace.DEFAULT_BUF_SIZE);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(0, h / 2, w, h / 2);
            // Starts at 1, so the division below never divides by zero and all-zero traces lie on
            // the centre line.
            int max = 1;
            // The scale comes only from the enabled traces, since t.isEnabled() is part of the
            // inner loop condition.
            for(JRealTrace t: traces)
                for(int i = 0; t.isEnabled() && i < n; i++)
                    max = Math.max(max, Math.abs(t.getLastData(i)));
            for(JRealTrace t: traces) {
                if(!t.isEnabled()) continue;
                g.setColor(t.getColor());
                // Sample 0, the newest, sits at x = w; larger values go up. With h 300, max 200
                // and value 100, y = 150 - 100 * 148 / 200 = 76 in integer arithmetic.
                for(int i = 1; i < n; i++)
                    g.drawLine(w - i, h / 2 - t.getLastData(i - 1) * (h / 2 - 2) / max, w - i - 1, h / 2 - t.getLastData(i) * (h / 2 - 2) / max);
            }
        }
    }

    // ------------------------------------------------------------------ adjustable variables

    /**
     * Configuration of the trigger and analog slots, and the live state of the selected slots.
     */
    public class AdjVarsPanel extends JPanel {
        /**
         * 0-based slot picked with the slot buttons; updateRealtimeState shows it 1-based.
         */
        public int trigger_cur_slot = 0;
        public int analog_cur_slot = 0;
        private final JLabel stateLabel = new JLabel(" ");
        /**
         * One column holding the trigger grid above the analog grid; build refills it.
         */
        private final JPanel config = new JPanel(new GridLayout(0, 1, 0, 6));

        AdjVarsPanel() {
            super(new BorderLayout());
            add(new JScrollPane(config), BorderLayout.CENTER);
            JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT));
            south.add(stateLabel);
            add(south, BorderLayout.SOUTH);
        }

        /** Rebuilds the slot editors for the connected board's RC inputs (after the params view). */
        void build() {
            // The old editors go, but their refreshers stay in paramRefreshers until
            // buildParamsPanel clears the list, which updateBoardInfo runs just before this.
            config.removeAll();
            List<Sprav> channels = ParamsUIFactory.getRCMapList(BoardInfo.getBoardInfo());
            List<Sprav> vars = ParamsUIFactory.getAdjVarsList(BoardInfo.getBoardInfo());
            // The action list depends on the board version, 0 without a board, as in the params
            // view.
            List<Sprav> actions = ParamsUIFactory.getCmdList(BoardInfo.getBoardInfo() != null ? BoardInfo.getBoardInfo().boardVer : 0);
            JPanel trig = grid(res("panel.adj_trigger"), 7);
            trig.add(new JLabel());
            trig.add(new JLabel(res("label.source")));
            for(int a = 0; a < AdjVarTriggerCfg.ACTIONS_NUM; a++) trig.add(new JLabel(res("label.action", a + 1)));
            // Ten trigger slots and fifteen analog slots are built, so adj_vars_trigger and
            // adj_vars_analog must have at least that many entries.
            for(int i = 0; i < 10; i++) {
                final int slot = i;
                // The button only records which slot is current; updateRealtimeState prints that
                // number beside the values it is given.
                trig.add(slotButton(res("label.slot", i + 1), () -> trigger_cur_slot = slot));
                // Each editor looks up the slot's config in the current params on every access, so
                // reloaded params are picked up without a rebuild.
                trig.add(spravField(() -> BoardParams.getCurParams().adj_vars_trigger[slot].srcCh, v -> BoardParams.getCurParams().adj_vars_trigger[slot].srcCh = v, channels));
                for(int a = 0; a < AdjVarTriggerCfg.ACTIONS_NUM; a++) {
                    final int act = a;
                    trig.add(spravField(() -> BoardParams.getCurParams().adj_vars_trigger[slot].action[act], v -> BoardParams.getCurParams().adj_vars_trigger[slot].action[act] = v, actions));
                }
            }
            JPanel analog = grid(res("panel.adj_analog"), 5);
            for(String h: new String[] {"", res("label.source"), res("label.variable"), res("label.min"), res("label.max")})
                analog.add(new JLabel(h));
            for(int i = 0; i < 15; i++) {
                final int slot = i;
                analog.add(slotButton(res("label.slot", i + 1), () -> analog_cur_slot = slot));
                analog.add(spravField(() -> cfg(slot).srcCh, v -> cfg(slot).srcCh = v, channels));
                analog.add(spravField(() -> cfg(slot).varId, v -> cfg(slot).varId = v, vars));
                // Minimum and maximum are edited in the range 0 to 255.
                analog.add(intField(() -> cfg(slot).min, v -> cfg(slot).min = v, 0, 255));
                analog.add(intField(() -> cfg(slot).max, v -> cfg(slot).max = v, 0, 255));
            }
            config.add(trig);
            config.add(analog);
            config.revalidate();
        }

        private AdjVarAnalogCfg cfg(int slot) {
            // Looked up on each call, never stored, for the same reason the editors use suppliers.
            return BoardParams.getCurParams().adj_vars_analog[slot];
        }

        private JComponent slotButton(String text, Runnable select) {
            JButton b = new JButton(text);
            b.addActionListener(e -> select.run());
            return b;
        }

        public void updateRealtimeState(int triggerSignal, int triggerAction, int analogSignal, long analogVal) {
            // Slots are shown 1-based next to the signal and action or value given by the caller.
            stateLabel.setText(res("label.adj_state", trigger_cur_slot + 1, triggerSignal, triggerAction,
                    analog_cur_slot + 1, analogSignal, analogVal));
        }
    }

    // ------------------------------------------------------------------ scripts

    private JComponent createScriptsPanel() {
        JPanel p = new JPanel(new BorderLayout());
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(button("openScript"));
        controls.add(button("saveScript"));
        controls.add(new JLabel(res("label.slot_select")));
        controls.add(scriptSlotCombo);
        for(String a: new String[] {"checkScript", "uploadScript", "downloadScript", "deleteScript", "runScript", "stopScript"})
            controls.add(button(a));
        p.add(controls, BorderLayout.NORTH);
        p.add(new JScrollPane(scriptPane), BorderLayout.CENTER);
        return p;
    }

    private int scriptSlot() {
        // Slots are 1-based: the first entry is slot 1, and with no entry selected this gives 0.
        return scriptSlotCombo.getSelectedIndex() + 1;
    }

    /** Parses and verifies the script; errors are highlighted and null is returned. */
    private ScriptProgram parseScript() {
        // Old highlights are cleared before each parse, so only the errors of this parse stay
        // marked.
        scriptPane.getHighlighter().removeAllHighlights();
        try {
            ScriptProgram program = new ScriptParser().parseScriptFromString(scriptPane.getText());
            // Parsing alone is not enough: verify checks the parsed program before it is returned.
            program.verify();
            return program;
        } catch (ParserException e) {
            // Parse errors are marked in the editor and summarized in the status line instead of a
            // dialog.
            ScriptHighlighter.highlightScriptErrors(scriptPane, e);
            updateStatus(res("status.script_errors"));
        } catch (Exception e) {
            // Any other failure is shown as an error dialog; either way the caller gets null.
            showErrorMessage(e.getMessage(), null);
        }
        return null;
    }

    @Action
    public void openScript() {
        // The chooser keeps its last directory under the scripting setting; a cancelled chooser
        // gives null and nothing happens.
        String path = new BGCJFileLoader(getFrame(), "txt", res("file_type.script"), Settings.SCRIPTING_LAST_USED_DIR).getFilePath(null);
        if(path != null) {
            try {
                scriptPane.setText(FileUtil.read(path).toString());
            } catch (Exception e) {
                showErrorMessage(e.getMessage(), null);
            }
        }
    }

    @Action
    public void saveScript() {
        String path = new BGCJFileSaver(getFrame(), "txt", res("file_type.script"), Settings.SCRIPTING_LAST_USED_DIR).getFilePath(null);
        if(path != null) {
            try {
                FileUtil.save(path, scriptPane.getText());
            } catch (Exception e) {
                showErrorMessage(e.getMessage(), null);
            }
        }
    }

    @Action
    public void checkScript() {
        ScriptProgram program = parseScript();
        if(program != null) {
            // Only a clean parse replaces scriptProgram, so a failed check leaves the last good
            // program for debug highlighting.
            scriptProgram = program;
            updateStatus(res("status.script_ok", program.getCmdNum()));
        }
    }

    @Action
    public void uploadScript() {
        final ScriptProgram program = parseScript();
        final BoardInfo info = BoardInfo.getBoardInfo();
        // Stops without a message when the script has errors, already marked by parseScript, when
        // there is no board, or when the board reports no script slot sizes.
        if(program == null || info == null || info.scriptSize == null) return;
        try {
            final byte[] data = program.getBytes();
            final int slot = scriptSlot();
            // Slot sizes are read as unsigned 16-bit values, so a size above 32767 still compares
            // correctly.
            if(data.length > (info.scriptSize[slot - 1] & 0xFFFF)) {
                showErrorMessage(res("error.script_too_big", data.length, info.scriptSize[slot - 1] & 0xFFFF), null);
                return;
            }
            // Set before the upload so debug reports from the board map to the lines of this
            // program.
            scriptProgram = program;
            runInBackground(res("progress.script_upload"), progress -> {
                SerialCommandProcessor.writeFile(ScriptProgram.getFileId(slot), data, progress);
                // Runs on the worker thread after a successful write; a thrown error skips it and
                // runInBackground shows the message instead.
                ErrorInfo.updateStatus(res("status.script_uploaded", slot));
            });
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), null);
        }
    }

    @Action
    public void downloadScript() {
        final int slot = scriptSlot();
        // The file is read and decoded on the worker thread, and the editor is updated on the
        // event thread through invokeLater.
        runInBackground(res("progress.script_download"), progress -> {
            byte[] data = SerialCommandProcessor.readFile(ScriptProgram.getFileId(slot), progress);
            final ScriptProgram program = BinaryReader.readScriptProgram(data);
            SwingUtilities.invokeLater(() -> {
                scriptProgram = program;
                scriptPane.setText(program.toScriptString());
            });
        });
    }

    @Action
    public void deleteScript() {
        final int slot = scriptSlot();
        runInBackground(res("progress.script_delete"), progress -> {
            // A null data array is what this view sends to remove the script from the slot.
            SerialCommandProcessor.writeFile(ScriptProgram.getFileId(slot), null, progress);
            ErrorInfo.updateStatus(res("status.script_deleted", slot));
        });
    }

    @Action
    public void runScript() {
        sendScriptRun(true);
    }

    @Action
    public void stopScript() {
        sendScriptRun(false);
    }

    private void sendScriptRun(boolean start) {
        try {
            // Payload: 1 to start or 0 to stop, the 0-based slot, then 32 empty bytes.
            SerialCommand cmd = new SerialCommand(SerialCommand.CMD_RUN_SCRIPT);
            cmd.writeByte(start ? 1 : 0);
            cmd.writeByte(scriptSlot() - 1);
            cmd.writeEmptyArr(32);
            SerialCommandProcessor.sendCommand(cmd);
            // Changed only after the command was sent without an exception; a failure leaves the
            // previous state.
            scriptRunning = start;
            // Stopping clears the running-line highlight, as no further command index is expected
            // for it.
            if(!start) scriptPane.getHighlighter().removeAllHighlights();
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), null);
        }
    }

    /**
     * The board reports the index of the script command it runs; its source line is highlighted.
     */
    public void processScriptDebugInfo(int cmdIdx, int error) {
        // Highlights only while a run is active and the program has commands; cmdIdx is mapped
        // through scriptProgram, the last program checked, uploaded or downloaded.
        if(scriptProgram != null && scriptRunning && scriptProgram.getCmdNum() > 0)
            ScriptHighlighter.highlightProgramLine2(scriptPane, scriptProgram.cmdIdxToLineNumber(cmdIdx));
        // A nonzero error code from the board goes to the status line.
        if(error != 0)
            updateStatus(res("status.script_error", error));
    }

    // ------------------------------------------------------------------ bode plot

    private JComponent createBodePanel() {
        JPanel p = new JPanel(new BorderLayout());
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(button("bodeLoadFile"));
        controls.add(button("bodeClear"));
        controls.add(button("bodeRunTest"));
        // Each switch starts checked and, on each click, passes its state to the plot and redraws
        // it.
        controls.add(bodeSwitch("check.gain", b -> bodePlot.setIsAmpShown(b)));
        controls.add(bodeSwitch("check.phase", b -> bodePlot.setIsPhaseShown(b)));
        controls.add(bodeSwitch("check.smooth", b -> bodePlot.setIsSmoothSelected(b)));
        controls.add(bodeSwitch("check.auto_scale", b -> bodePlot.setIsAutoScaleSelected(b)));
        p.add(controls, BorderLayout.NORTH);
        p.add(bodePlot, BorderLayout.CENTER);
        // Draws the empty plot once so the panel is not blank before any data is loaded.
        bodePlot.drawPlot();
        return p;
    }

    private JCheckBox bodeSwitch(String text, java.util.function.Consumer<Boolean> set) {
        final JCheckBox c = new JCheckBox(res(text), true);
        c.addActionListener(e -> {
            set.accept(c.isSelected());
            bodePlot.drawPlot();
        });
        return c;
    }

    @Action
    public void bodeLoadFile() {
        String path = new BGCJFileLoader(getFrame(), "csv", res("file_type.csv"), Settings.BODE_TEST_LAST_DIR).getFilePath(null);
        // A cancelled chooser gives null and nothing is loaded.
        if(path != null) bodePlotAddFile(path);
    }

    @Action
    public void bodeClear() {
        bodePlot.clearPlot();
    }

    @Action
    public void bodeRunTest() {
        // the dialog closes itself at once when the board or the link speed can't run the test
        DialogBodeTestRun dialog = new DialogBodeTestRun(getFrame());
        // Shown only if the constructor did not already close it.
        if(!dialog.isClosed()) dialog.showDialog();
    }

    /**
     * On success switches to tab 4, the Bode plot; a failure names the file and the cause in an
     * error dialog.
     */
    public void bodePlotAddFile(String fileName) {
        try {
            bodePlot.plotDataFromFile(fileName);
            tabs.setSelectedIndex(4);
        } catch (Exception e) {
            showErrorMessage(res("error.bode_file", fileName, e.getMessage()), null);
        }
    }

    // ------------------------------------------------------------------ connection

    @Action
    public void refreshPorts() {
        // A null port list is treated as empty, so the combo always gets a model.
        ArrayList<Sprav> ports = SerialPortService.getPortList();
        SpravComboBoxModel portModel = new SpravComboBoxModel(ports != null ? ports : new ArrayList<Sprav>());
        portCombo.setModel(portModel);
        String last = Settings.get(Settings.LAST_USED_PORT);
        // The last used port is reselected when one was saved.
        if(last != null) portModel.setSelectedItem(last);
        // Falls back to the first port when nothing ended up selected, for example when no port
        // was saved yet.
        if(portModel.getSelectedItem() == null && portModel.getSize() > 0)
            portModel.setSelectedItem(portModel.getElementAt(0));
    }

    /**
     * Disconnects when the port is open or the board is connected; otherwise opens the selected
     * port and starts the handshake, and does nothing with no port listed.
     */
    @Action
    public void connectToggle() {
        if(isSerialCommunicationActive() || connected) {
            disconnect();
        } else if(portCombo.getSelectedItem() != null) {
            connect((String)portCombo.getSelectedItem(), true);
        }
    }

    /**
     * Opens the port and hands it to the command processor.
     *
     * @param initConnection start the board handshake (ConnectThread) once the port is open
     */
    public void connect(String portName, boolean initConnection) {
        // A port that fails to open is reported and nothing else changes: no flag, button text or
        // setting is touched.
        try {
            SerialPortService.connect(portName);
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), null);
            return;
        }
        // The processor gets the port, the dispatcher and the mode before ConnectThread starts the
        // handshake.
        SerialCommandProcessor.setSerialPort(SerialPortService.getSerialPort());
        SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
        // The BLE mode is taken from the connect.BLE setting; otherwise mode 0 is used.
        SerialCommandProcessor.setMode(Settings.is("connect.BLE") ? SerialCommandProcessor.MODE_BLE : 0);
        // Saved only after the port opened, so refreshPorts reselects a port that worked.
        Settings.set(Settings.LAST_USED_PORT, portName);
        Settings.save();
        serialActive = true;
        connectButton.setText(res("connectToggle.disconnect.text"));
        updateStatus(res("status.connecting", portName));
        if(initConnection)
            ConnectThread.initConnection();
    }

    /**
     * The flag is set at once; the button and status are updated later on the event thread, so
     * this may be called from any thread.
     */
    public void setConnected(final boolean state) {
        connected = state;
        SwingUtilities.invokeLater(() -> {
            // The button keeps its disconnect text while the port is still open, even when the
            // board is reported disconnected.
            connectButton.setText(res(connected || serialActive ? "connectToggle.disconnect.text" : "connectToggle.Action.text"));
            updateStatus(res(connected ? "status.connected" : "status.disconnected"));
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSerialCommunicationActive() {
        return serialActive;
    }

    /**
     * The handshake and realtime threads are stopped before the command processor they use.
     */
    public void stopSerialCommunication() {
        ConnectThread.stopConnection();
        RealtimeDataThread.stop();
        SerialCommandProcessor.stopSerialCommunication();
        serialActive = false;
    }

    /**
     * A port that fails to close is only logged, so the processor is still detached and the view
     * still shows the disconnected state.
     */
    public void disconnect() {
        stopSerialCommunication();
        try {
            SerialPortService.disconnect();
        } catch (Exception e) {
            logger.error(e.toString());
        }
        SerialCommandProcessor.setSerialPort(null);
        setConnected(false);
    }

    /**
     * Null when no board info is known.
     */
    public IVersion getCurrentFirmwareVersion() {
        BoardInfo info = BoardInfo.getBoardInfo();
        return info != null ? new VersionImpl(info.frwVer) : null;
    }

    /**
     * Refreshes everything that depends on the board: info label, script slots, enabled tabs, both
     * editor views and the profile names, which in turn end with updateBoardParams to fill the new
     * editors.
     */
    public void updateBoardInfo() {
        BoardInfo info = BoardInfo.getBoardInfo();
        if(info != null) {
            // boardVer is shown divided by ten: 36 shows as 3.6.
            boardInfoLabel.setText(res("label.board_info", info.boardVer / 10.0, new VersionImpl(info.frwVer), info.getDeviceId()));
            scriptSlotCombo.removeAllItems();
            // Without reported script sizes the slot combo stays empty.
            if(info.scriptSize != null)
                for(int i = 0; i < info.scriptSize.length; i++)
                    scriptSlotCombo.addItem(res("label.slot", i + 1) + " (" + (info.scriptSize[i] & 0xFFFF) + " bytes)");
        } else {
            boardInfoLabel.setText(res("label.no_board"));
        }
        // Tab 3 holds scripts and tab 2 the adjustable variables; each is enabled only when the
        // board has the feature.
        tabs.setEnabledAt(3, BoardInfo.hasScripting());
        tabs.setEnabledAt(2, BoardInfo.hasAdjVars());
        buildParamsPanel();
        panelAdjVars.build();
        updateProfileNames();
    }

    public static String getProfileName(int profileId) {
        BoardInfo info = BoardInfo.getBoardInfo();
        // Uses the board's name when it has a non-null one for that index; otherwise the localized
        // default numbered from 1, so profile 0 gets the default name with 1.
        if(info != null && info.profileNames != null && profileId < info.profileNames.length && info.profileNames[profileId] != null)
            return info.profileNames[profileId];
        return CallaLinApp.getResourceMap(CallaLinView.class).getString("profile.default_name", profileId + 1);
    }

    public void updateProfileNames() {
        // Set while the combo is refilled, since removeAllItems and addItem fire events that would
        // otherwise change curProfile; updateBoardParams then selects the current profile.
        updating = true;
        profileCombo.removeAllItems();
        for(int i = 0; i < BoardInfo.getNumProfiles(); i++)
            profileCombo.addItem(getProfileName(i));
        updating = false;
        updateBoardParams();
    }

    @Action
    public void renameProfile() {
        BoardInfo info = BoardInfo.getBoardInfo();
        int profile = BoardParams.getCurParams().curProfile;
        // Without board info, or when the board cannot store profile names, no dialog is shown.
        if(info == null || !info.canSaveProfileNames()) {
            showErrorMessage(res("error.profile_names_not_supported"), null);
            return;
        }
        String name = JOptionPane.showInputDialog(getFrame(), res("label.profile_name"), getProfileName(profile));
        if(name != null) {
            // The trimmed name goes to both the board info and the params, so the combo and saved
            // profile files agree; a cancelled dialog changes nothing.
            info.setProfileName(profile, name.trim());
            BoardParams.getCurParams().setProfileName(profile, name.trim());
            updateProfileNames();
        }
    }

    @Action
    public void saveProfileNames() {
        try {
            BoardInfo info = BoardInfo.getBoardInfo();
            if(info == null) throw new Exception(res("error.not_connected"));
            // Sends the names kept in the board info; without board info the error dialog says the
            // board is not connected.
            SerialCommandProcessor.sendCommand(info.formatProfileNamesCmd());
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), null);
        }
    }

    // ------------------------------------------------------------------ params commands

    @Action
    public void readParams() {
        SerialCommandProcessor.readAllParams(-1);
    }

    @Action
    public void writeParams() {
        SerialCommandProcessor.writeAllParams(BoardParams.getCurParams(), -1);
    }

    @Action
    public void useDefaults() {
        // Defaults are requested for the current profile, named in the question, and only after a
        // yes.
        int profile = BoardParams.getCurParams().curProfile;
        if(JOptionPane.showConfirmDialog(getFrame(), res("confirm.use_defaults", getProfileName(profile)),
                res("messageDialog.confirm.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            SerialCommandProcessor.useDefaults(profile);
    }

    @Action
    public void saveProfileToFile() {
        saveParamsToFile(BoardParams.getCurParams().curProfile);
    }

    @Action
    public void saveAllProfilesToFile() {
        saveParamsToFile(-1);
    }

    /**
     * The same setup is used for saving and loading parameter files.
     */
    static XStream createXStream() {
        XStream xstream = new XStream();
        xstream.processAnnotations(BoardParamsSavedData.class);
        // XStream refuses to read types outside its allow list; this wildcard admits the classes
        // in sbgc.object and its subpackages.
        xstream.allowTypesByWildcard(new String[] {"sbgc.object.**"});
        return xstream;
    }

    /**
     * A profile of -1 saves every profile; a single profile offers its name as the suggested file
     * name.
     */
    private void saveParamsToFile(int profile) {
        String path = new BGCJFileSaver(getFrame(), "xml", res("file_type.xml"), Settings.LAST_USED_PROFILES_DIRECTORY).getFilePath(
                profile >= 0 ? getProfileName(profile) : null);
        if(path != null) {
            // Written as UTF-8, and the try-with-resources closes the file on success and failure
            // alike.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
                createXStream().toXML(new BoardParamsSavedData(BoardParams.getCurParams(), profile, BoardInfo.getBoardInfo()), w);
                updateStatus(res("status.file_saved", path));
            } catch (Exception e) {
                showErrorMessage(e.getMessage(), null);
            }
        }
    }

    /**
     * Parses the file, checks its type, merges it into the current params, installs the result and
     * refreshes the editors; when connected it offers to write the result to the board.
     */
    @Action
    public void loadProfilesFromFile() {
        String path = new BGCJFileLoader(getFrame(), "xml", res("file_type.xml"), Settings.LAST_USED_PROFILES_DIRECTORY).getFilePath(null);
        if(path == null) return;
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            Object o = createXStream().fromXML(r);
            // A valid XML file of any other type is rejected with the not-a-params-file message.
            if(!(o instanceof BoardParamsSavedData)) throw new Exception(res("error.not_params_file"));
            BoardParamsSavedData data = (BoardParamsSavedData)o;
            BoardParams cur = BoardParams.getCurParams();
            // The file is joined with the current params and current profile, and the result
            // replaces the current params.
            BoardParams params = data.join(cur, cur.curProfile);
            BoardParams.setCurParams(params);
            updateBoardParams();
            if(isConnected() && JOptionPane.showConfirmDialog(getFrame(), res("confirm.write_loaded"),
                    res("messageDialog.confirm.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                SerialCommandProcessor.writeAllParams(params, data.profiles != null ? -1 : cur.curProfile);
        } catch (Exception e) {
            showErrorMessage(res("error.loading_file", e.getMessage()), null);
        }
    }

    @Action
    public void backupEEPROM() {
        // The file is chosen first, on the event thread; a cancelled chooser starts nothing.
        final String path = new BGCJFileSaver(getFrame(), "bin", res("file_type.backup"), Settings.LAST_USED_PROFILES_DIRECTORY).getFilePath(null);
        if(path != null)
            runInBackground(res("progress.eeprom_read"), progress -> {
                byte[] data = SerialCommandProcessor.readEEPROM(progress);
                // Stored with the EEPROM image tag, which restoreEEPROM passes back when reading
                // the file.
                FileUtil.saveBackupData(FileUtil.BACKUP_DATA_EEPROM_IMAGE, new File(path), data);
                ErrorInfo.updateStatus(res("status.file_saved", path));
            });
    }

    @Action
    public void restoreEEPROM() {
        final String path = new BGCJFileLoader(getFrame(), "bin", res("file_type.backup"), Settings.LAST_USED_PROFILES_DIRECTORY).getFilePath(null);
        if(path == null) return;
        try {
            // The file is read on the event thread before any progress dialog; null data starts
            // nothing.
            final byte[] data = FileUtil.readBackupData(FileUtil.BACKUP_DATA_EEPROM_IMAGE, new File(path));
            if(data != null)
                runInBackground(res("progress.eeprom_write"), progress -> {
                    SerialCommandProcessor.writeEEPROM(data, progress);
                    // After the image is written the board is told to reset.
                    SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_RESET));
                });
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), null);
        }
    }

    /**
     * Lets a job report progress to the dialog and throw; runInBackground turns the thrown message
     * into an error dialog.
     */
    interface Job {
        void run(IProgressListener progress) throws Exception;
    }

    /**
     * Runs a board operation off the event thread with a modal progress dialog, and returns when
     * it has ended. Called on the event thread, so the event that closes the dialog runs only
     * once the dialog is shown, also when the operation ends at once. An error shows after it.
     */
    private void runInBackground(final String title, final Job job) {
        // Built before the thread, since the job reports progress to it.
        final DialogProgress dialog = new DialogProgress(getFrame(), title);
        new Thread(() -> {
            String error = null;
            try {
                job.run(dialog);
            } catch (Exception e) {
                // Only the message survives; a null message from the exception would count as
                // success below.
                error = e.getMessage();
            }
            final String message = error;
            // Posted to the event queue; setVisible on the modal dialog below runs a nested event
            // loop, so this runs only once the dialog is shown and is what ends that wait.
            SwingUtilities.invokeLater(() -> {
                dialog.onProgressFinish(message == null);
                if(message != null) showErrorMessage(message, null);
            });
        }).start();
        dialog.setLocationRelativeTo(getFrame());
        // Blocks until the dialog closes, which is why callers can read the job's results right
        // after this returns.
        dialog.setVisible(true);
    }

    // ------------------------------------------------------------------ board commands

    private void sendSimpleCommand(int id) {
        // Sends a command with no payload.
        SerialCommandProcessor.sendCommand(new SerialCommand(id));
    }

    @Action
    public void motorsOn() {
        sendSimpleCommand(SerialCommand.CMD_MOTORS_ON);
    }

    @Action
    public void motorsOff() {
        sendSimpleCommand(SerialCommand.CMD_MOTORS_OFF);
    }

    @Action
    public void resetBoard() {
        sendSimpleCommand(SerialCommand.CMD_RESET);
    }

    @Action
    public void calibratePoles() {
        sendSimpleCommand(SerialCommand.CMD_CALIB_POLES);
    }

    @Action
    public void calibrateExtGain() {
        sendSimpleCommand(SerialCommand.CMD_CALIB_EXT_GAIN);
    }

    @Action
    public void calibrateEncoderOffset() {
        sendSimpleCommand(SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4);
    }

    @Action
    public void calibrateFieldOffset() {
        sendSimpleCommand(SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4);
    }

    @Action
    public void systemState() {
        sendSimpleCommand(SerialCommand.CMD_SYSTEM_STATE);
        // Also switches to tab 5, the debug console.
        tabs.setSelectedIndex(5);
    }

    @Action
    public void sensorCalibrationMain() {
        new DialogSensorCalibration(getFrame(), BoardParams.IMU_TYPE_MAIN).showDialog();
    }

    @Action
    public void sensorCalibrationFrame() {
        new DialogSensorCalibration(getFrame(), BoardParams.IMU_TYPE_FRAME).showDialog();
    }

    @Action
    public void sensorPositionMain() {
        new DialogSensorPosition(getFrame(), BoardParams.IMU_TYPE_MAIN).showDialog();
    }

    @Action
    public void sensorPositionFrame() {
        new DialogSensorPosition(getFrame(), BoardParams.IMU_TYPE_FRAME).showDialog();
    }

    @Action
    public void autoPID() {
        // The result is read only after setVisible returns, when the dialog has been closed.
        DialogAutoPID dialog = new DialogAutoPID(getFrame(), true);
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);
        try {
            if(dialog.getResult() == DialogAutoPID.RES_START) {
                // Start payload: current profile, configuration, gain, then 16 empty bytes, 19
                // bytes in all, the same length as the stop command's 19 empty bytes.
                SerialCommand cmd = new SerialCommand(SerialCommand.CMD_AUTO_PID);
                cmd.writeByte(BoardParams.getCurParams().curProfile);
                cmd.writeByte(dialog.getCfg());
                cmd.writeByte(dialog.getGain());
                cmd.writeEmptyArr(16);
                SerialCommandProcessor.sendCommand(cmd);
                // A log is started only when a log file was chosen, and remembered so
                // stopAutoPidLogging can end it.
                if(dialog.logFileSelected()) {
                    autoPidLogging = true;
                    RealtimeDataThread.startLogging();
                }
            } else if(dialog.getResult() == DialogAutoPID.RES_STOP) {
                SerialCommand cmd = new SerialCommand(SerialCommand.CMD_AUTO_PID);
                cmd.writeEmptyArr(19);
                SerialCommandProcessor.sendCommand(cmd);
                stopAutoPidLogging();
            }
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), null);
        }
    }

    /** Ends the data log started for auto-PID, unless the log is on anyway. */
    private void stopAutoPidLogging() {
        // A log the user turned on in the monitoring settings keeps running.
        if(autoPidLogging && !Settings.is(Settings.LOG_RT_DATA)) RealtimeDataThread.stopLogging();
        autoPidLogging = false;
    }

    public void updateAutoPIDInfo(AutoPIDInfo p) {
        // Progress of 100 or more ends the auto-PID log.
        if(p.progress >= 100) stopAutoPidLogging();
        // An axis index of 3 or more shows a dash; the P/I/D triplets of all three axes are shown.
        autoPidLabel.setText(res("label.auto_pid", p.axis < 3 ? BoardParams.getAxisName(p.axis) : "-", p.progress,
                p.P[0] + "/" + p.I[0] + "/" + p.D[0], p.P[1] + "/" + p.I[1] + "/" + p.D[1], p.P[2] + "/" + p.I[2] + "/" + p.D[2]));
    }

    /** The port of the board, or the chosen one when not connected. */
    private String connectedPort() {
        return isConnected() ? SerialPortService.getLatestPortName() : (String)portCombo.getSelectedItem();
    }

    @Action
    public void flashFirmware() {
        // The hex file is chosen before the board checks, so a cancelled chooser never shows the
        // not-connected error.
        String path = new BGCJFileLoader(getFrame(), "hex", res("file_type.hex"), Settings.LAST_USED_FIRMWARE_DIRECTORY).getFilePath(null);
        if(path == null) return;
        BoardInfo info = BoardInfo.getBoardInfo();
        String port = connectedPort();
        if(info == null || port == null) {
            showErrorMessage(res("error.not_connected"), null);
            return;
        }
        // Hands the current firmware version, the port, the file and the board info to the
        // flashing dialog.
        DialogFirmwareUpgrade.flash(info.frwVer, 0, this, port, new File(path), info);
    }

    /**
     * Asks the update server for the firmware list for this board and a session, then lets the
     * user choose the version to upgrade to.
     */
    @Action
    public void upgradeFirmware() {
        final BoardInfo info = BoardInfo.getBoardInfo();
        final String port = connectedPort();
        if(info == null || port == null) {
            showErrorMessage(res("error.not_connected"), null);
            return;
        }
        final List<FirmwareInfoImpl> versions = new ArrayList<FirmwareInfoImpl>();
        runInBackground(res("progress.firmware_list"), progress -> {
            // Board version, firmware version and device id are sent with both the list and the
            // session request.
            String board = "&board_ver=" + info.boardVer + "&frw_ver=" + info.frwVer + "&device_id=" + info.getDeviceId();
            List<FirmwareInfoImpl> list = new ArrayList<FirmwareInfoImpl>();
            // Each response line is split on ';' into at most four fields, the fourth keeping any
            // further semicolons; a line with only two semicolons is skipped, and a non-numeric
            // first or second field throws, which fails the whole job.
            for(String line: FirmwareUpgraderImpl.serverRequest("action=get_firmware_list" + board
                    + "&beta=" + Settings.is(Settings.FIRMWARE_UPDATE_CHECK_BETA)).split("\\r?\\n")) {
                String[] f = line.split(";", 4);
                if(f.length == 4)
                    list.add(new FirmwareInfoImpl(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3], null));
            }
            // An empty list fails the job before a session is requested.
            if(list.isEmpty()) throw new Exception(res("error.no_firmware"));
            // The session returned by the server is kept trimmed in a temporary setting.
            Settings.set(Settings.TEMPORARY_SESSION, FirmwareUpgraderImpl.serverRequest("action=new_session" + board).trim());
            // versions is filled only when the whole job succeeded; the event thread reads it
            // after the modal dialog has closed.
            versions.addAll(list);
        });
        // runInBackground returns once the request has ended and its dialog is closed.
        if(versions.isEmpty()) return;
        // The first version is offered as the default choice; closing the dialog gives null and
        // nothing is upgraded.
        Object chosen = JOptionPane.showInputDialog(getFrame(), res("label.choose_firmware", getCurrentFirmwareVersion()),
                res("upgradeFirmware.Action.text"), JOptionPane.QUESTION_MESSAGE, null, versions.toArray(), versions.get(0));
        if(chosen != null)
            DialogFirmwareUpgrade.upgrade(((FirmwareInfoImpl)chosen).getVersion(), ((FirmwareInfoImpl)chosen).getVersionId(), this, port);
    }

    @Action
    public void quit() {
        getApplication().exit();
    }

    // ------------------------------------------------------------------ status, progress, console

    public void updateStatus(String text) {
        // Sets the text directly, unlike the progress methods, which post their changes to the
        // event thread.
        statusLabel.setText(text);
    }

    public void updateError() {
        // The label shows the short error text, and its tooltip the longer descriptions.
        errorLabel.setText(ErrorInfo.getCurErrors());
        errorLabel.setToolTipText(ErrorInfo.getCurErrorsDescr());
    }

    /**
     * @param cancellable show a Cancel button; onProgressChange then returns false once it is
     *        pressed
     */
    public void progressStart(final String title, final boolean cancellable) {
        // Reset on the calling thread before anything is shown, so a cancel from an earlier
        // operation does not end the new one.
        progressCancelled = false;
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(title);
            progressBar.setValue(0);
            progressBar.setVisible(true);
            progressCancelButton.setVisible(cancellable);
        });
    }

    @Override
    public boolean onProgressChange(final int percent) {
        // The bar update is posted; the return value turns false once Cancel has been pressed.
        SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
        return !progressCancelled;
    }

    @Override
    public void onProgressFinish(boolean isSuccess) {
        progressFinish();
    }

    public void progressFinish() {
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(false);
            progressCancelButton.setVisible(false);
        });
    }

    public void showErrorMessage(final String message, final String title) {
        Runnable show = () -> JOptionPane.showMessageDialog(getFrame(), message,
                title != null ? title : res("messageDialog.error.title"), JOptionPane.ERROR_MESSAGE);
        // On the event thread the dialog opens at once and blocks; from any other thread it is
        // posted; a null title uses the localized error title.
        if(SwingUtilities.isEventDispatchThread()) show.run();
        else SwingUtilities.invokeLater(show);
    }

    public void debugMessage(String message) {
        // Each message ends with a newline, so consecutive messages stay on separate lines.
        console.append(message);
        console.append("\n");
    }

    public void debugSerialCommand(SerialCommand cmd, String type) {
        // Prefixes the command text with the given type label.
        debugMessage(type + ": " + cmd.toString());
    }
}
