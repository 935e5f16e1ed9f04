/*
 * A modal Swing dialog for calibrating a board's accelerometer and gyroscope over a serial link.
 * The constructor pauses the realtime data stream and, on new enough board and firmware, starts a
 * background thread (the dialog itself as Runnable) that sends a CMD_CALIB_INFO request about
 * every 100 ms. Each reply is read field by field and pushed to the event thread, which redraws
 * the bars and meter, highlights the axis being calibrated, marks finished axes and shows
 * temperatures and progress. Button and checkbox actions send calibration commands through
 * sendCmdCalibrate. The toggles only change the sensor type the next poll asks for. Closing the
 * dialog restores the earlier realtime pause state and ends the polling loop.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.service.CommandResponseListener;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.utils.AvgFilter;
import sbgc.utils.FileUtil;

/**
 * Sensor calibration dialog.
 */
public class DialogSensorCalibration extends MyDialog implements Runnable {

    /**
     * Calibration progress from the last reply, written on the poll thread and read on the event
     * thread; the progress bar is shown only while it is above zero.
     */
    int progress = 0;
    /**
     * Sensor type the board last reported, or -1 before the first update; calibration commands are
     * sent for this type, not for wantSensorType.
     */
    int curSensorType = -1;
    /**
     * Sensor type the user picked with the toggles; the poll thread writes it into every
     * CMD_CALIB_INFO request, so a change takes effect on the next pass.
     */
    int wantSensorType = -1;
    /**
     * Value returned by RealtimeDataThread.pause(true) in the constructor, handed back to pause()
     * in onCloseDialog.
     */
    boolean oldRtDataState;
    AccBarPanel accBarPanel = null;
    PeakMeterPanel gyroMeterPanel = null;
    ImageIcon okMark = null;
    ImageIcon[] tempMark = null;
    /**
     * Highlight put on the accelerometer axis label that the board reports as the current axis.
     */
    final Border selectedBorder = new LineBorder(new Color(51, 153, 255), 3);
    /**
     * Six labels in the order X, x, Y, y, Z, z; index i matches bit i of the limits-info byte and
     * the axis index built from the reply, so the order must not change.
     */
    private JLabel[] accAxisLabels = null;
    private JLabel[] accTempAxisLabels = null;
    /**
     * Index into accAxisLabels of the highlighted label; -1 means none yet, which also stops the
     * switch sound on the first highlight.
     */
    private int accCurAxis = -1;
    /**
     * Set only when the board and firmware checks pass; it decides whether sendCmdCalibrate sends
     * the extended form with action and sensor type.
     */
    boolean interactiveMode = false;
    /**
     * Board temperature from the last reply, signed, shown with a degree Celsius sign.
     */
    int temperature;
    /**
     * Polling thread; created and started only in interactive mode, so without it the bars, meter
     * and labels are never updated.
     */
    Thread infoThread = null;
    /**
     * Count of replies still to come during which the temperature checkboxes are left as the user
     * set them; a checkbox click sets it to 300 and each reply counts it down by one.
     */
    int waitSetTempEnabled = 0;

    /** Creates new form */
    public DialogSensorCalibration(java.awt.Frame parent, int sensorType) {
        // The title comes from the application resource map; initComponents must run before
        // anything below touches the generated controls.
        super(DialogSensorCalibration.class, parent, CallaLinApp.getResourceMap().getString("title.dialog_sensor_calibration"));
        initComponents();
        
        // Realtime data is paused for the dialog's lifetime so the calibration poll has the serial
        // link to itself; the earlier state is kept and restored on close.
        oldRtDataState = RealtimeDataThread.pause(true);
        
        // Selects the matching IMU toggle before any reply arrives; wantSensorType starts equal,
        // so the first poll asks for the same type.
        updateCurSensorType(sensorType);
        wantSensorType = sensorType;
        
        accBarPanel = new AccBarPanel();
        jPanelAccBar.add(accBarPanel);
        
        gyroMeterPanel = new PeakMeterPanel();
        jPanelGyroMeter.add(gyroMeterPanel);
        
        jProgressBar.setVisible(false);
        
        // Same order as accTempAxisLabels below: even index is the positive label, odd the
        // lower-case one, for X, Y and Z.
        accAxisLabels = new JLabel[]{
            jLabel_X,  
            jLabel_x,
            jLabel_Y,
            jLabel_y,
            jLabel_Z,
            jLabel_z
        };
        accTempAxisLabels = new JLabel[]{
            jLabelTemp_X,  
            jLabelTemp_x,
            jLabelTemp_Y,
            jLabelTemp_y,
            jLabelTemp_Z,
            jLabelTemp_z
        };
        
        okMark = new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/ok-blue.png"));
        // Four temperature icons, indexed by a per-axis count from the reply that is capped at 3.
        tempMark =new ImageIcon[]{
                    new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-0.png")),
                    new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-1.png")),
                    new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-2.png")),
                    new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-3.png"))
                };
        
        // Interactive mode needs board version 30 or later and firmware 2438 or later; the thread
        // is started here, before the modal dialog is shown.
        if (BoardInfo.checkMinBoardVer(30) && BoardInfo.checkMinFirmwareVer(2438)) {
            interactiveMode = true;
            infoThread = new Thread(this);
            infoThread.start();
            // Gyro temperature calibration needs firmware 2440 or later, a higher bar than the
            // rest of interactive mode.
            jButtonGyroTempCalib.setEnabled(BoardInfo.checkMinFirmwareVer(2440));
        } else {
            // Without interactive mode only the plain calibrate buttons stay enabled, because
            // sendCmdCalibrate can then send just a bare command with no action code or sensor
            // type.
            jLabelTips.setText(resourceMap.getString("error.firmware_ver"));
            jButtonAccReset.setEnabled(false);
            jButtonGyroReset.setEnabled(false);
            jButtonAccTempCalib.setEnabled(false);
            jButtonGyroTempCalib.setEnabled(false);
            jCheckBoxTempAcc.setEnabled(false);
            jCheckBoxTempGyro.setEnabled(false);
            jToggleButtonCameraIMU.setEnabled(false);
            jToggleButtonFrameIMU.setEnabled(false); 
        }
    }
    
    /**
     * IMU_TYPE_FRAME selects the Frame IMU toggle, and any other value selects Camera IMU. The
     * button group keeps only one selected. The method is final because the constructor calls it.
     */
    final void updateCurSensorType(int sensorType) {
        // Also run on the event thread for every poll reply, so the toggle selection follows what
        // the board reports rather than what the user clicked.
        curSensorType = sensorType;
        if (curSensorType == BoardParams.IMU_TYPE_FRAME) {
            jToggleButtonFrameIMU.setSelected(true);
        } else {
            jToggleButtonCameraIMU.setSelected(true);
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        buttonGroupIMU = new ButtonGroup();
        jButtonFinish = new JButton();
        jPanelAccelerometer = new JPanel();
        jLabel_z = new JLabel();
        jLabel_X = new JLabel();
        jLabel_x = new JLabel();
        jLabel_Y = new JLabel();
        jLabel_y = new JLabel();
        jLabel_Z = new JLabel();
        jPanelAccBar = new JPanel();
        jToggleButtonCameraIMU = new JToggleButton();
        jToggleButtonFrameIMU = new JToggleButton();
        jButtonAccReset = new JButton();
        jButtonAccCalibrate = new JButton();
        jButtonAccTempCalib = new JButton();
        jLabelTemp_z = new JLabel();
        jLabelTemp_Z = new JLabel();
        jLabelTemp_y = new JLabel();
        jLabelTemp_Y = new JLabel();
        jLabelTemp_x = new JLabel();
        jLabelTemp_X = new JLabel();
        jLabelTemp_X6 = new JLabel();
        jLabelAcc_t_min = new JLabel();
        jLabelAcc_t_max = new JLabel();
        jPanelGyroscope = new JPanel();
        jPanelGyroMeter = new JPanel();
        jButtonGyroReset = new JButton();
        jButtonGyroCalibrate = new JButton();
        jButtonGyroTempCalib = new JButton();
        jLabelGyro_t0 = new JLabel();
        jLabelGyro_t_end = new JLabel();
        jLabelTemperature = new JLabel();
        jLabelTemp = new JLabel();
        jProgressBar = new JProgressBar();
        jLabelTips = new JLabel();
        jCheckBoxTempGyro = new JCheckBox();
        jCheckBoxTempAcc = new JCheckBox();

        // The window's own close control does not dispose the dialog, so closing goes through the
        // dialog's actions and the onCloseDialog hook.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(550, 280));
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        getContentPane().setLayout(new AbsoluteLayout());

        // Actions are looked up by name among the @Action methods of this class, so each string
        // here must match a method name exactly.
        ActionMap actionMap = Application.getInstance(CallaLinApp.class).getContext().getActionMap(DialogSensorCalibration.class, this);
        jButtonFinish.setAction(actionMap.get("buttonSave")); // NOI18N
        ResourceMap resourceMap = Application.getInstance(CallaLinApp.class).getContext().getResourceMap(DialogSensorCalibration.class);
        jButtonFinish.setText(resourceMap.getString("jButtonFinish.text")); // NOI18N
        jButtonFinish.setName("jButtonFinish"); // NOI18N
        getContentPane().add(jButtonFinish, new AbsoluteConstraints(470, 350, 120, 30));

        jPanelAccelerometer.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAccelerometer.border.title"))); // NOI18N
        jPanelAccelerometer.setName("jPanelAccelerometer"); // NOI18N
        jPanelAccelerometer.setLayout(new AbsoluteLayout());

        jLabel_z.setFont(jLabel_z.getFont().deriveFont(jLabel_z.getFont().getStyle() | Font.BOLD, jLabel_z.getFont().getSize()+2));
        jLabel_z.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel_z.setText(resourceMap.getString("jLabel_z.text")); // NOI18N
        jLabel_z.setName("jLabel_z"); // NOI18N
        jPanelAccelerometer.add(jLabel_z, new AbsoluteConstraints(60, 170, 60, 30));

        jLabel_X.setFont(jLabel_X.getFont().deriveFont(jLabel_X.getFont().getStyle() | Font.BOLD, jLabel_X.getFont().getSize()+2));
        jLabel_X.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel_X.setText(resourceMap.getString("jLabel_X.text")); // NOI18N
        jLabel_X.setName("jLabel_X"); // NOI18N
        jPanelAccelerometer.add(jLabel_X, new AbsoluteConstraints(60, 20, 60, 30));

        jLabel_x.setFont(jLabel_x.getFont().deriveFont(jLabel_x.getFont().getStyle() | Font.BOLD, jLabel_x.getFont().getSize()+2));
        jLabel_x.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel_x.setText(resourceMap.getString("jLabel_x.text")); // NOI18N
        jLabel_x.setName("jLabel_x"); // NOI18N
        jPanelAccelerometer.add(jLabel_x, new AbsoluteConstraints(60, 50, 60, 30));

        jLabel_Y.setFont(jLabel_Y.getFont().deriveFont(jLabel_Y.getFont().getStyle() | Font.BOLD, jLabel_Y.getFont().getSize()+2));
        jLabel_Y.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel_Y.setText(resourceMap.getString("jLabel_Y.text")); // NOI18N
        jLabel_Y.setName("jLabel_Y"); // NOI18N
        jPanelAccelerometer.add(jLabel_Y, new AbsoluteConstraints(60, 80, 60, 30));

        jLabel_y.setFont(jLabel_y.getFont().deriveFont(jLabel_y.getFont().getStyle() | Font.BOLD, jLabel_y.getFont().getSize()+2));
        jLabel_y.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel_y.setText(resourceMap.getString("jLabel_y.text")); // NOI18N
        jLabel_y.setName("jLabel_y"); // NOI18N
        jPanelAccelerometer.add(jLabel_y, new AbsoluteConstraints(60, 110, 60, 30));

        jLabel_Z.setFont(jLabel_Z.getFont().deriveFont(jLabel_Z.getFont().getStyle() | Font.BOLD, jLabel_Z.getFont().getSize()+2));
        jLabel_Z.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel_Z.setText(resourceMap.getString("jLabel_Z.text")); // NOI18N
        jLabel_Z.setName("jLabel_Z"); // NOI18N
        jPanelAccelerometer.add(jLabel_Z, new AbsoluteConstraints(60, 140, 60, 30));

        jPanelAccBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        jPanelAccBar.setName("jPanelAccBar"); // NOI18N
        jPanelAccBar.setLayout(new BorderLayout());
        jPanelAccelerometer.add(jPanelAccBar, new AbsoluteConstraints(130, 20, 70, 180));

        jToggleButtonCameraIMU.setAction(actionMap.get("toggleCameraIMU")); // NOI18N
        // Both IMU toggles join one ButtonGroup, so selecting one clears the other.
        buttonGroupIMU.add(jToggleButtonCameraIMU);
        jToggleButtonCameraIMU.setText(resourceMap.getString("jToggleButtonCameraIMU.text")); // NOI18N
        jToggleButtonCameraIMU.setName("jToggleButtonCameraIMU"); // NOI18N
        jPanelAccelerometer.add(jToggleButtonCameraIMU, new AbsoluteConstraints(220, 20, 110, 20));

        jToggleButtonFrameIMU.setAction(actionMap.get("toggleFrameIMU")); // NOI18N
        buttonGroupIMU.add(jToggleButtonFrameIMU);
        jToggleButtonFrameIMU.setText(resourceMap.getString("jToggleButtonFrameIMU.text")); // NOI18N
        jToggleButtonFrameIMU.setName("jToggleButtonFrameIMU"); // NOI18N
        jPanelAccelerometer.add(jToggleButtonFrameIMU, new AbsoluteConstraints(220, 40, 110, 20));

        jButtonAccReset.setAction(actionMap.get("buttonResetAcc")); // NOI18N
        jButtonAccReset.setText(resourceMap.getString("jButtonAccReset.text")); // NOI18N
        jButtonAccReset.setName("jButtonAccReset"); // NOI18N
        jPanelAccelerometer.add(jButtonAccReset, new AbsoluteConstraints(220, 140, 110, -1));

        jButtonAccCalibrate.setAction(actionMap.get("buttonCalibAcc")); // NOI18N
        jButtonAccCalibrate.setText(resourceMap.getString("jButtonAccCalibrate.text")); // NOI18N
        jButtonAccCalibrate.setName("jButtonAccCalibrate"); // NOI18N
        jPanelAccelerometer.add(jButtonAccCalibrate, new AbsoluteConstraints(220, 170, 110, 30));

        jButtonAccTempCalib.setAction(actionMap.get("buttonTempCalibAcc")); // NOI18N
        jButtonAccTempCalib.setText(resourceMap.getString("jButtonAccTempCalib.text")); // NOI18N
        jButtonAccTempCalib.setName("jButtonAccTempCalib"); // NOI18N
        jPanelAccelerometer.add(jButtonAccTempCalib, new AbsoluteConstraints(220, 100, 110, 30));

        jLabelTemp_z.setFont(jLabelTemp_z.getFont().deriveFont(jLabelTemp_z.getFont().getStyle() | Font.BOLD, jLabelTemp_z.getFont().getSize()+2));
        jLabelTemp_z.setName("jLabelTemp_z"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_z, new AbsoluteConstraints(10, 170, 50, 30));

        jLabelTemp_Z.setFont(jLabelTemp_Z.getFont().deriveFont(jLabelTemp_Z.getFont().getStyle() | Font.BOLD, jLabelTemp_Z.getFont().getSize()+2));
        jLabelTemp_Z.setName("jLabelTemp_Z"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_Z, new AbsoluteConstraints(10, 140, 50, 30));

        jLabelTemp_y.setFont(jLabelTemp_y.getFont().deriveFont(jLabelTemp_y.getFont().getStyle() | Font.BOLD, jLabelTemp_y.getFont().getSize()+2));
        jLabelTemp_y.setName("jLabelTemp_y"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_y, new AbsoluteConstraints(10, 110, 50, 30));

        jLabelTemp_Y.setFont(jLabelTemp_Y.getFont().deriveFont(jLabelTemp_Y.getFont().getStyle() | Font.BOLD, jLabelTemp_Y.getFont().getSize()+2));
        jLabelTemp_Y.setName("jLabelTemp_Y"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_Y, new AbsoluteConstraints(10, 80, 50, 30));

        jLabelTemp_x.setFont(jLabelTemp_x.getFont().deriveFont(jLabelTemp_x.getFont().getStyle() | Font.BOLD, jLabelTemp_x.getFont().getSize()+2));
        jLabelTemp_x.setName("jLabelTemp_x"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_x, new AbsoluteConstraints(10, 50, 50, 30));

        jLabelTemp_X.setFont(jLabelTemp_X.getFont().deriveFont(jLabelTemp_X.getFont().getStyle() | Font.BOLD, jLabelTemp_X.getFont().getSize()+2));
        jLabelTemp_X.setName("jLabelTemp_X"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_X, new AbsoluteConstraints(10, 20, 50, 30));

        jLabelTemp_X6.setName("jLabelTemp_X6"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_X6, new AbsoluteConstraints(10, 20, 60, 30));

        jLabelAcc_t_min.setFont(jLabelAcc_t_min.getFont().deriveFont(jLabelAcc_t_min.getFont().getSize()+4f));
        jLabelAcc_t_min.setIcon(resourceMap.getIcon("jLabelAcc_t_min.icon")); // NOI18N
        jLabelAcc_t_min.setText(resourceMap.getString("jLabelAcc_t_min.text")); // NOI18N
        jLabelAcc_t_min.setName("jLabelAcc_t_min"); // NOI18N
        jPanelAccelerometer.add(jLabelAcc_t_min, new AbsoluteConstraints(220, 70, -1, -1));

        jLabelAcc_t_max.setFont(jLabelAcc_t_max.getFont().deriveFont(jLabelAcc_t_max.getFont().getSize()+4f));
        jLabelAcc_t_max.setIcon(resourceMap.getIcon("jLabelAcc_t_max.icon")); // NOI18N
        jLabelAcc_t_max.setText(resourceMap.getString("jLabelAcc_t_max.text")); // NOI18N
        jLabelAcc_t_max.setName("jLabelAcc_t_max"); // NOI18N
        jPanelAccelerometer.add(jLabelAcc_t_max, new AbsoluteConstraints(290, 70, -1, -1));

        // AbsoluteLayout places every control at fixed pixel positions given as x, y, width,
        // height; -1 keeps the preferred size.
        getContentPane().add(jPanelAccelerometer, new AbsoluteConstraints(10, 10, 360, 210));

        jPanelGyroscope.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelGyroscope.border.title"))); // NOI18N
        jPanelGyroscope.setName("jPanelGyroscope"); // NOI18N
        jPanelGyroscope.setLayout(new AbsoluteLayout());

        jPanelGyroMeter.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        jPanelGyroMeter.setName("jPanelGyroMeter"); // NOI18N
        jPanelGyroMeter.setLayout(new BorderLayout());
        jPanelGyroscope.add(jPanelGyroMeter, new AbsoluteConstraints(20, 20, 40, 180));

        jButtonGyroReset.setAction(actionMap.get("buttonResetGyro")); // NOI18N
        jButtonGyroReset.setText(resourceMap.getString("jButtonGyroReset.text")); // NOI18N
        jButtonGyroReset.setName("jButtonGyroReset"); // NOI18N
        jPanelGyroscope.add(jButtonGyroReset, new AbsoluteConstraints(90, 140, 110, -1));

        jButtonGyroCalibrate.setAction(actionMap.get("buttonCalibrateGyro")); // NOI18N
        jButtonGyroCalibrate.setText(resourceMap.getString("jButtonGyroCalibrate.text")); // NOI18N
        jButtonGyroCalibrate.setName("jButtonGyroCalibrate"); // NOI18N
        jPanelGyroscope.add(jButtonGyroCalibrate, new AbsoluteConstraints(90, 170, 110, 30));

        jButtonGyroTempCalib.setAction(actionMap.get("buttonGyroTempCalib")); // NOI18N
        jButtonGyroTempCalib.setText(resourceMap.getString("jButtonGyroTempCalib.text")); // NOI18N
        jButtonGyroTempCalib.setToolTipText(resourceMap.getString("jButtonGyroTempCalib.toolTipText")); // NOI18N
        jButtonGyroTempCalib.setName("jButtonGyroTempCalib"); // NOI18N
        jPanelGyroscope.add(jButtonGyroTempCalib, new AbsoluteConstraints(90, 100, 110, 30));

        jLabelGyro_t0.setFont(jLabelGyro_t0.getFont().deriveFont(jLabelGyro_t0.getFont().getSize()+4f));
        jLabelGyro_t0.setIcon(resourceMap.getIcon("jLabelGyro_t0.icon")); // NOI18N
        jLabelGyro_t0.setText(resourceMap.getString("jLabelGyro_t0.text")); // NOI18N
        jLabelGyro_t0.setName("jLabelGyro_t0"); // NOI18N
        jPanelGyroscope.add(jLabelGyro_t0, new AbsoluteConstraints(90, 70, -1, -1));

        jLabelGyro_t_end.setFont(jLabelGyro_t_end.getFont().deriveFont(jLabelGyro_t_end.getFont().getSize()+4f));
        jLabelGyro_t_end.setIcon(resourceMap.getIcon("jLabelGyro_t_end.icon")); // NOI18N
        jLabelGyro_t_end.setText(resourceMap.getString("jLabelGyro_t_end.text")); // NOI18N
        jLabelGyro_t_end.setName("jLabelGyro_t_end"); // NOI18N
        jPanelGyroscope.add(jLabelGyro_t_end, new AbsoluteConstraints(160, 70, -1, -1));

        jLabelTemperature.setFont(jLabelTemperature.getFont().deriveFont(jLabelTemperature.getFont().getStyle() | Font.BOLD, jLabelTemperature.getFont().getSize()+8));
        jLabelTemperature.setText(resourceMap.getString("jLabelTemperature.text")); // NOI18N
        jLabelTemperature.setName("jLabelTemperature"); // NOI18N
        jPanelGyroscope.add(jLabelTemperature, new AbsoluteConstraints(170, 20, -1, -1));

        jLabelTemp.setText(resourceMap.getString("jLabelTemp.text")); // NOI18N
        jLabelTemp.setName("jLabelTemp"); // NOI18N
        jPanelGyroscope.add(jLabelTemp, new AbsoluteConstraints(80, 30, -1, -1));

        getContentPane().add(jPanelGyroscope, new AbsoluteConstraints(370, 10, 230, 210));

        jProgressBar.setName("jProgressBar"); // NOI18N
        jProgressBar.setStringPainted(true);
        getContentPane().add(jProgressBar, new AbsoluteConstraints(20, 350, 420, 20));

        jLabelTips.setText(resourceMap.getString("jLabelTips.text")); // NOI18N
        jLabelTips.setName("jLabelTips"); // NOI18N
        getContentPane().add(jLabelTips, new AbsoluteConstraints(10, 260, 530, 90));

        jCheckBoxTempGyro.setAction(actionMap.get("checkBoxGyroTempEnable")); // NOI18N
        jCheckBoxTempGyro.setText(resourceMap.getString("jCheckBoxTempGyro.text")); // NOI18N
        jCheckBoxTempGyro.setName("jCheckBoxTempGyro"); // NOI18N
        getContentPane().add(jCheckBoxTempGyro, new AbsoluteConstraints(290, 230, -1, -1));

        jCheckBoxTempAcc.setAction(actionMap.get("checkBoxAccTempEnable")); // NOI18N
        jCheckBoxTempAcc.setText(resourceMap.getString("jCheckBoxTempAcc.text")); // NOI18N
        jCheckBoxTempAcc.setName("jCheckBoxTempAcc"); // NOI18N
        getContentPane().add(jCheckBoxTempAcc, new AbsoluteConstraints(10, 230, -1, -1));

        // pack sizes the dialog from the absolute positions, no smaller than the minimum size set
        // above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    @Action
    public void buttonCancel() {
        cancelDialog();
    }

    /**
     * Bound to the Finish button.
     */
    @Action
    public void buttonSave() {
        // RES_OK marks the dialog as closed by Finish.
        result = RES_OK;
        closeDialog();
    }
    
            
    @Override
    public void onCloseDialog() {
        // Puts the realtime data thread back into the pause state saved in the constructor.
        RealtimeDataThread.pause(oldRtDataState);
    }

    @Override
    public void run() {
        // Running average of the gyro sum; the deviation of each new sample from it is shown as
        // noise in the peak meter.
        AvgFilter gyroAvg = new AvgFilter(5f);
        // The listener is registered before the loop and removed in finally, so it is detached on
        // normal exit, interruption or any exception.
        CommandResponseListener commandResponseListener = new CommandResponseListener(SerialCommand.CMD_CALIB_INFO);
        SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
        
        try {
            // Runs until the dialog reports it is closed; each pass sends one request, handles at
            // most one reply and sleeps 100 ms.
            while (!isClosed()) {
                // The request is CMD_CALIB_INFO: one byte with the wanted sensor type, then 11
                // empty bytes. wantSensorType is read here, so a toggle takes effect on the next
                // poll.
                SerialCommand cmd = new SerialCommand(SerialCommand.CMD_CALIB_INFO);
                cmd.writeByte(wantSensorType);      //calib_info_sensor_type
                cmd.writeEmptyArr(11);

                // The response flag is checked straight after sending; if no reply has been
                // flagged yet, this pass only sleeps and sends again.
                SerialCommandProcessor.sendCommand(cmd);
                if (commandResponseListener.isCommandResponseReceived()) {
                    // The flag is cleared before reading, so the same reply is never handled
                    // twice.
                    commandResponseListener.setCommandResponseReceived(false);
                    cmd = commandResponseListener.getReceivedCommand();
                    
                    // Fields are read in the fixed order the reply lays them out; reordering or
                    // skipping a read shifts every later field.
                    progress = cmd.readByte();          //calib_info_progress
                    final int sensorType = cmd.readByte();  //calib_info_sensor_type
                    // Three signed words of accelerometer data, one per axis X, Y, Z, passed to
                    // the bar panel.
                    final int[] accData = cmd.readWordArr(3);
                    // Unsigned word, so values cannot come out negative before averaging.
                    final int gyroSum = cmd.readWordUnsigned();
                    final int accAxis = cmd.readByte();           //calib_info_acc_axis
                    final int accLimitsInfo = cmd.readByte();  //calib_info_acc_limits_info
                    
                    // The temperature fields are signed bytes, so readings below zero degrees come
                    // through as negative.
                    temperature = cmd.readByteSigned();         //calib_info_temperature
                    final boolean tc_gyro_enabled = (cmd.readByte() > 0);//calib_info_tc_gyro_enabled
                    final int  tc_gyro_t0 = cmd.readByteSigned();   //calib_info_tc_gyro_t0
                    final int  tc_gyro_t_end = cmd.readByteSigned();//calib_info_tc_gyro_t_end
                    final boolean tc_acc_enabled = (cmd.readByte() > 0);//calib_info_tc_acc_enabled
                    final int[]  tc_acc_limits_info = cmd.readByteArr(6);//calib_info_tc_acc_limits_info
                    final int    tc_acc_t_min = cmd.readByteSigned();   //calib_info_tc_acc_t_min
                    final int    tc_acc_t_max = cmd.readByteSigned();   //calib_info_tc_acc_t_max
                    
                    // Turns the axis and its sign into a label index: axis 1 with accData[1] =
                    // -500 gives 1*2+1 = 3 (label y), axis 2 with 800 gives 4 (label Z). The
                    // accAxis < 3 test is checked first so accData is indexed only with 0..2; axis
                    // 3 gives 7, which the highlight code ignores.
                    final int accCalibAxis = (accAxis < 3 && accData[accAxis] >= 0)? (accAxis * 2): (accAxis * 2 + 1);  //calib_info_acc_data[]
                    
                    gyroAvg.addData(gyroSum);
                    // The average already includes this sample; with an average of 1000 and
                    // gyroSum 1012 the meter gets 12.
                    final int gyroNoise = Math.abs(Math.round(gyroSum - gyroAvg.res()));
                    // invokeAndWait makes the poll thread wait until the event thread has applied
                    // this reply, so replies are shown in order and never pile up; an error thrown
                    // there reaches the catch below and ends the loop.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // The board's sensor type wins over the user's toggle, so a toggle can
                            // flip back until the board reports the newly requested type.
                            updateCurSensorType(sensorType);
                            accBarPanel.drawBars(accData);
                            gyroMeterPanel.addData(gyroNoise);
                            // Only a change to a valid index (0..5) moves the highlight; 6 or more
                            // leaves the current label as it is.
                            if (accCalibAxis != accCurAxis && accCalibAxis < 6) {
                                if (accCurAxis >= 0) {
                                    JLabel prevLabel = accAxisLabels[accCurAxis];
                                    if (prevLabel != null) {
                                        prevLabel.setBorder(null);
                                    }
                                }
                                JLabel label = accAxisLabels[accCalibAxis];
                                if (label != null) {
                                    label.setBorder(selectedBorder);
                                }
                                // No sound on the first highlight, only when the highlight moves
                                // from one label to another.
                                if (accCurAxis >= 0) {
                                    FileUtil.playSound("switch.wav");
                                }
                                accCurAxis = accCalibAxis;
                            }
                            // Bit i of accLimitsInfo marks label i as done: accLimitsInfo = 5
                            // (bits 0 and 2) puts the ok mark on X and Y.
                            for(int i=0;i<6;i++) {
                                JLabel label = accAxisLabels[i];
                                ImageIcon icon = ((accLimitsInfo & (1<<i)) != 0)? okMark: null;
                                // Icons are set only on change, so an unchanged label is not
                                // touched on every 100 ms pass.
                                if (label.getIcon() != icon) {
                                    label.setIcon(icon);
                                }
                                
                                JLabel labelTemp = accTempAxisLabels[i];
                                // The per-axis value picks one of the four temperature icons; any
                                // value above 3 shows the last icon.
                                icon = tempMark[Math.min(tc_acc_limits_info[i], 3)];
                                if (labelTemp.getIcon() != icon) {
                                    labelTemp.setIcon(icon);
                                }
                            }
                            
                            // Calibrate is enabled while label index 4 (Z) is current or bit 4 is
                            // already set, e.g. accLimitsInfo = 16 enables it from any axis.
                            jButtonAccCalibrate.setEnabled(accCurAxis == 4 || (accLimitsInfo & (1 << 4)) != 0);
                            
                            // A progress of 0 hides the bar, so it shows only while the board
                            // reports calibration under way.
                            if (progress > 0) {
                                jProgressBar.setValue(progress);
                                jProgressBar.setVisible(true);
                            } else {
                                jProgressBar.setVisible(false);
                            }
                            
                            jLabelTemperature.setText(temperature + "\u2103");
                            jLabelGyro_t0.setText(tc_gyro_t0 + "\u2103");
                            jLabelGyro_t_end.setText(tc_gyro_t_end + "\u2103");
                            // The range is shown only when min is below max; min 20 and max 20
                            // shows -- in both labels.
                            jLabelAcc_t_min.setText(tc_acc_t_min < tc_acc_t_max? tc_acc_t_min + "\u2103": "--");
                            jLabelAcc_t_max.setText(tc_acc_t_min < tc_acc_t_max? tc_acc_t_max + "\u2103": "--");
                            
                            // While the counter is above zero the board's flags do not overwrite
                            // the checkboxes, so a reply still carrying the old flag does not undo
                            // a click for the next 300 replies.
                            if (waitSetTempEnabled == 0) {
                                jCheckBoxTempAcc.setSelected(tc_acc_enabled);
                                jCheckBoxTempGyro.setSelected(tc_gyro_enabled);
                            } else {
                                waitSetTempEnabled--;
                            }
                            
                        }
                    });
                    
                }
                // The sleep also gives the thread a point to be interrupted; InterruptedException
                // ends the loop via the catch below.
                Thread.sleep(100);
            }
            logger.debug("Calibration thread finished normally.");
        } catch(InterruptedException e) {
            logger.warn("Calibration thread interrupted:", e);
        } catch(Exception e) {
            logger.warn("Exception in the calibration thread: ", e);
        } finally {
            // Runs however the loop ends, so the dispatcher keeps no listener for a closed dialog.
            SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
        }
    }

    @Action
    public void toggleCameraIMU() {
        // Only the request changes; the toggle state shown is set again from the board's reply on
        // the next poll.
        wantSensorType = BoardParams.IMU_TYPE_MAIN;
    }

    @Action
    public void toggleFrameIMU() {
        // Same as toggleCameraIMU: the next poll asks for the frame IMU, and the selection follows
        // the board's reply.
        wantSensorType = BoardParams.IMU_TYPE_FRAME;
    }

    /**
     * In interactive mode the action code and the board-reported sensor type go with the command.
     * Otherwise a bare command is sent and the action is dropped, which is why the reset and
     * temperature controls are disabled then.
     */
    private void sendCmdCalibrate(int cmdId, int action) {
        if (interactiveMode) {
            SerialCommandProcessor.sendCalibExtended(cmdId, curSensorType, action);
        } else {
            SerialCommandProcessor.sendCommand(new SerialCommand(cmdId));
        }
    }
    
    @Action
    public void buttonCalibAcc() {
        // Sent for curSensorType, the board-reported type, which can lag behind a toggle the user
        // has just clicked.
        sendCmdCalibrate(SerialCommand.CMD_CALIB_ACC, SerialCommand.CALIB_ACTION_CALIBRATE);
    }

    @Action
    public void buttonCalibrateGyro() {
        sendCmdCalibrate(SerialCommand.CMD_CALIB_GYRO, SerialCommand.CALIB_ACTION_CALIBRATE);
    }

    @Action
    public void buttonResetAcc() {
        sendCmdCalibrate(SerialCommand.CMD_CALIB_ACC, SerialCommand.CALIB_ACTION_RESET);
    }

    @Action
    public void buttonResetGyro() {
        sendCmdCalibrate(SerialCommand.CMD_CALIB_GYRO, SerialCommand.CALIB_ACTION_RESET);
    }
    
    @Action
    public void buttonGyroTempCalib() {
        // The dialog offers OK and Cancel; YES_OPTION has the same value as OK_OPTION, so OK sends
        // the command and Cancel or closing the box sends nothing.
        if (JOptionPane.showConfirmDialog(this, 
                resourceMap.getString("confirm.gyro_temperature_calibration"), 
                resourceMap.getString("messageDialog.confirm.title"), 
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
            sendCmdCalibrate(SerialCommand.CMD_CALIB_GYRO, SerialCommand.CALIB_ACTION_TEMP_CALIBRATE);
        }
    }
    
    @Action
    public void buttonTempCalibAcc() {
        // Needs interactive mode; otherwise this button is disabled in the constructor.
        sendCmdCalibrate(SerialCommand.CMD_CALIB_ACC, SerialCommand.CALIB_ACTION_TEMP_CALIBRATE);
    }
    
    @Action
    public void checkBoxAccTempEnable() {
        // The checkbox has already changed state when its action runs, so isSelected gives the new
        // wish, enable or disable.
        if (jCheckBoxTempAcc.isSelected()) {
            sendCmdCalibrate(SerialCommand.CMD_CALIB_ACC, SerialCommand.CALIB_ACTION_TEMP_ENABLE);
        } else {
            sendCmdCalibrate(SerialCommand.CMD_CALIB_ACC, SerialCommand.CALIB_ACTION_TEMP_DISABLE);
        }
        // Holds off syncing both checkboxes from board replies for the next 300 replies, about 30
        // seconds at the 100 ms poll interval or longer if replies are missed.
        waitSetTempEnabled = 300;
    }
    
    @Action
    public void checkBoxGyroTempEnable() {
        if (jCheckBoxTempGyro.isSelected()) {
            sendCmdCalibrate(SerialCommand.CMD_CALIB_GYRO, SerialCommand.CALIB_ACTION_TEMP_ENABLE);
        } else {
            sendCmdCalibrate(SerialCommand.CMD_CALIB_GYRO, SerialCommand.CALIB_ACTION_TEMP_DISABLE);
        }
        // Shares the counter with the accelerometer checkbox, so a click on either one pauses
        // syncing of both.
        waitSetTempEnabled = 300;
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroupIMU;
    private JButton jButtonAccCalibrate;
    private JButton jButtonAccReset;
    private JButton jButtonAccTempCalib;
    private JButton jButtonFinish;
    private JButton jButtonGyroCalibrate;
    private JButton jButtonGyroReset;
    private JButton jButtonGyroTempCalib;
    private JCheckBox jCheckBoxTempAcc;
    private JCheckBox jCheckBoxTempGyro;
    private JLabel jLabelAcc_t_max;
    private JLabel jLabelAcc_t_min;
    private JLabel jLabelGyro_t0;
    private JLabel jLabelGyro_t_end;
    private JLabel jLabelTemp;
    private JLabel jLabelTemp_X;
    private JLabel jLabelTemp_X6;
    private JLabel jLabelTemp_Y;
    private JLabel jLabelTemp_Z;
    private JLabel jLabelTemp_x;
    private JLabel jLabelTemp_y;
    private JLabel jLabelTemp_z;
    private JLabel jLabelTemperature;
    private JLabel jLabelTips;
    private JLabel jLabel_X;
    private JLabel jLabel_Y;
    private JLabel jLabel_Z;
    private JLabel jLabel_x;
    private JLabel jLabel_y;
    private JLabel jLabel_z;
    private JPanel jPanelAccBar;
    private JPanel jPanelAccelerometer;
    private JPanel jPanelGyroMeter;
    private JPanel jPanelGyroscope;
    private JProgressBar jProgressBar;
    private JToggleButton jToggleButtonCameraIMU;
    private JToggleButton jToggleButtonFrameIMU;
    // End of variables declaration//GEN-END:variables

}
