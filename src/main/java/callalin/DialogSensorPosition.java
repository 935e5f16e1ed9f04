/*
 * Runs a wizard that finds which physical sensor axes point up and right, and stores them in the
 * board parameters. The constructor reads the configured axes and builds an accelerometer axis map
 * from them. It then calls RealtimeDataThread.pause(false), keeps the returned state for
 * onCloseDialog, and starts a polling thread. Every 200 ms that thread maps each accelerometer
 * sample back to raw sensor axes. On step 0 it sets axisTop. On step 1 it waits for a right axis
 * that stays unchanged for over a second, then moves to step 2. Next moves step 0 to step 1, and
 * Save copies the detected pair into the params and sends them to the board.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

import sbgc.object.BoardParams;
import sbgc.object.RealtimeData;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommandProcessor;
import sbgc.utils.FileUtil;

/**
 * The run method is the polling loop started by the constructor; it stops when the isClosed flag
 * from MyDialog turns true.
 */
public class DialogSensorPosition extends MyDialog implements Runnable {

    /**
     * Used as an index into StepImage.stateIcons; setStep puts the previously shown step into this
     * state.
     */
    public final int STATE_DISABLED = 0;

    public final int STATE_ACTIVE = 1;

    /**
     * Loads the disabled and active icons for one step from the classpath; for example, the frame
     * sensor and step "right" give frame_right_dis.gif and frame_right.gif.
     */
    class StepImage {
        public ImageIcon stateIcons[] = null;
        StepImage(int sensorType, String step) {
            // IMU_TYPE_FRAME is the frame sensor, anything else the camera sensor
            String sType = (sensorType == BoardParams.IMU_TYPE_FRAME) ? "frame" : "cam";
            stateIcons = new ImageIcon[2];
            stateIcons[STATE_DISABLED] = new ImageIcon(DialogSensorPosition.class.getResource("/callalin/resources/sens_pos/"+sType+"_"+step+"_dis.gif"));
            stateIcons[STATE_ACTIVE] = new ImageIcon(DialogSensorPosition.class.getResource("/callalin/resources/sens_pos/"+sType+"_"+step+".gif"));
        }
    }
    
    /**
     * stepImages[i] and imgContainers[i] belong to the same step (0 level, 1 right, 2 done); each
     * container holds one JLabel as child 0, which setStepImage relies on.
     */
    StepImage[] stepImages = null;
    JComponent[] imgContainers = null;
    
    int sensorType;
    
    /**
     * Stays -1 until the first setStep, so there is no earlier image to grey out; afterwards 0, 1
     * or 2, read by the polling thread.
     */
    int curStep = -1;

    /**
     * Axis codes are 1..3 for +X..+Z, -1..-3 for the opposite directions, and 0 for not detected;
     * the old pair holds the configured axes and feeds initAxisMap.
     */
    int axisTop = 0;
    int axisRight = 0;
    int oldAxisTop = 0;
    int oldAxisRight = 0;
    BoardParams params = null;
    /**
     * Null means the realtime feed's pause state was never changed, so there is nothing to
     * restore.
     */
    Boolean oldRtDataState = null;
    
    /** Creates new form DialogSensorPosition */
    public DialogSensorPosition(Frame parent, int sensorType_) {
        super(DialogSensorPosition.class, parent, CallaLinApp.getResourceMap().getString("title.dialog_sensor_position"));
        initComponents();
        sensorType = sensorType_;
        imgContainers = new JComponent[] {jPanel1, jPanel2, jPanel3};
        // Init images
        try {
            // If any icon fails to load, the error is shown and construction stops: no labels are
            // added, no polling starts and Next and Save stay disabled.
            stepImages = new StepImage[] {new StepImage(sensorType, "level"), new StepImage(sensorType, "right"), new StepImage(sensorType, "done")};
        }catch(Exception e) {
            showError(e.toString());
            return;
        }
        for(int step=0; step<stepImages.length; step++) {
            JLabel imageLabel = new JLabel();
            // The label must be added before setStepImage, which fetches component 0 of the
            // container.
            imgContainers[step].add(imageLabel, BorderLayout.CENTER);
            setStepImage(step, STATE_DISABLED);
        }        

        params = BoardParams.getCurParams();
        if(params != null) {
            if(sensorType == BoardParams.IMU_TYPE_MAIN) {
                // camera sensor
                oldAxisTop   = params.axisTop;
                oldAxisRight = params.axisRight;
            }else if(sensorType == BoardParams.IMU_TYPE_FRAME) {
                // frame sensor
                oldAxisTop   = params.frameAxisTop;
                oldAxisRight = params.frameAxisRight;
            }
        }

        // Zero here means there are no current params or the sensor type is neither IMU type. The
        // polling thread is then never started, and oldRtDataState stays null, so onCloseDialog
        // leaves the pause state alone.
        if(oldAxisTop == 0 || oldAxisRight == 0) {
            showError(resourceMap.getString("error.start"));
            return;
        }

        // Built from the configured axes, so mapAxisBack can turn each reported accelerometer
        // vector back into raw sensor-axis order.
        initAxisMap(oldAxisTop, oldAxisRight);
        oldRtDataState = RealtimeDataThread.pause(false);

        setStep(0);
        // Started after setStep(0), so the thread's first read of curStep already sees step 0.
        new Thread(this).start();
        
    }

    /**
     * Greys the previous step's image, activates the new one, loads help text from resource key
     * "step.1" to "step.3", and refreshes the axis labels; it is called from the constructor,
     * buttonStart and the polling thread.
     */
    final void setStep(int step) {
        if(curStep >= 0) setStepImage(curStep, STATE_DISABLED);
        curStep = step;
        setStepImage(curStep, STATE_ACTIVE);

        jLabelHelp.setText("<html>"+resourceMap.getString("step."+(step+1))+"</html>");

        showResult();
    }

    private void showResult() {
        jLabelTop.setText(BoardParams.axisMapToString(axisTop));
        jLabelRight.setText(BoardParams.axisMapToString(axisRight));
    }

    /**
     * Requires step in 0..2 and state STATE_DISABLED or STATE_ACTIVE.
     */
    final void setStepImage(int step, int state) {
        ((JLabel) imgContainers[step].getComponent(0)).setIcon(stepImages[step].stateIcons[state]);
    }

    @Action
    public void buttonCancel() {
         cancelDialog();
    }

    @Action
    public void buttonStart() {
        // Next is enabled only once a top axis is detected; disabling it here stops step 1 from
        // being restarted.
        setStep(1);
        jButtonNext.setEnabled(false);
    }

    @Action
    public void buttonSave() {
        // Check the parameters
        if (params != null && axisRight != 0 && axisTop != 0 && Math.abs(axisRight) != Math.abs(axisTop)) {
            logger.debug("Saving new sensor configuration..");
            if(sensorType == BoardParams.IMU_TYPE_MAIN) {
                params.axisRight = axisRight;
                params.axisTop = axisTop;
            }else
            if (sensorType == BoardParams.IMU_TYPE_FRAME) {
                params.frameAxisRight = axisRight;
                params.frameAxisTop = axisTop;
            }

            // Queued on the event thread, so the main view refresh runs after this handler and the
            // close have finished.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CallaLinApp.mainView.updateBoardParams();
                }
            });

            // Send updated params to the board
            SerialCommandProcessor.writeAllParams(params, params.curProfile);
        }
        result = RES_OK;
        closeDialog();
    }

    @Override
    public void onCloseDialog() {
        // Null when the constructor stopped early, in which case the feed's pause state is left as
        // it was.
        if(oldRtDataState != null) RealtimeDataThread.pause(oldRtDataState);
    }

    public void showError(String error) {
        // The message is inserted into the HTML unescaped.
        jLabelHelp.setText("<html><b>ERROR:</b> "+error+"</html>");
    }

    @Override
    public void run() {
        // Reused on every pass; after mapAxisBack it holds the sample in raw sensor-axis order.
        int[] accData = new int[3];
        long startTime = 0;
        // The loop ends when closeDialog sets isClosed, when step 2 is reached, or on interrupt.
        while(!isClosed()) {
            RealtimeData rtData = RealtimeData.getRealtimeData();
            if(rtData != null) {
                // With T_ACC {-1,-2,3}, an acc sample {a,b,c} becomes {-a,-b,c}.
                mapAxisBack(rtData.acc, accData, T_ACC);
                if(curStep == 0) {
                    // First step (callibrate "level" position -> axis TOP)
                    int top = getAxisTop(accData);                
                    // Labels update only on a change; a result of 0 (no dominant axis) clears the
                    // shown top and disables Next.
                    if(top != axisTop) {
                        axisTop = top;
                        showResult();
                        jButtonNext.setEnabled(top != 0);
                    }
                }else if(curStep == 1) {
                    // Second step (callibrate "right" position -> axis RIGHT)
                    int right = -getAxisTop(accData);
                    // A candidate on the same physical axis as top is ignored; each accepted
                    // change, including a drop to 0, restarts the one-second timer.
                    if(right != axisRight && Math.abs(right) != Math.abs(axisTop)) {
                        axisRight = right;
                        showResult();
                        startTime = System.currentTimeMillis();
                    }
                    // Example: right becomes 1 at 5000 ms; at 6000 ms the difference is not yet
                    // over 1000, so the step advances on the next poll, near 6200 ms.
                    if(axisRight != 0 && System.currentTimeMillis()-startTime > 1000) {
                        jButtonSave.setEnabled(true);
                        setStep(2);
                        FileUtil.playSound("switch.wav");
                    }
                } else if(curStep == 2) {
                    // Last step
                    break;
                }
            }
            // Just do some sleep
            try {
                // Sets the polling period; the loop also sleeps when no realtime data is
                // available.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                logger.debug("Monitoring thread interrupted! ", e);
                return;
            }
        }
        logger.debug("Monitoring thread finished normally.");
    }

    // Detects the main axis
    // return 0  - axis not found
    // return 1..3 - top is positive main axis (X..Z)
    // return -1..-3 - top is negative main axis (X..Z)
    private int getAxisTop(int[] accData) {
        // Example: accData {10,3,-25} gives index 2, whose value is negative, so the result is -3.
        int axis = findMaxVectorIdx(accData);
        if (axis >= 0) return accData[axis] > 0 ? axis + 1 : -(axis + 1);
        return 0;
    }

    // Finds main component
    // return -1 if main component not found
    private int findMaxVectorIdx(int[] v) {
        // A component wins only if half its magnitude, rounded down, exceeds both others. For
        // {10,3,-25}, 25/2=12 beats 10 and 3, giving 2. For {10,8,2} nothing wins, giving -1.
        for (int i = 0; i < 3; i++) {
            int a = Math.abs(v[i]) / 2;
            if (a > Math.abs(v[(i + 1) % 3]) && a > Math.abs(v[(i + 2) % 3])) return i;
        }
        return -1;
    }

    static final int T_ACC0[] = {-1, -2, 3}; // default ACC axis map
    int[] T_ACC = {0, 0, 0}; // current ACC axis map

    // Builds axis map based on TOP and RIGHT axis
    private void initAxisMap(int axisTop, int axisRight) {
        // Row 0 becomes the signed unit vector of the right axis, row 2 that of the top axis, and
        // row 1 their cross product (top × right).
        int R[][] = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

        for (int i = 0; i < 3; i++) {
            if (axisRight == i + 1)
                R[0][i] = 1;
            else if (-axisRight == i + 1)
                R[0][i] = -1;
            if (axisTop == i + 1)
                R[2][i] = 1;
            else if (-axisTop == i + 1)
                R[2][i] = -1;
        }

        // If top and right lie on the same axis, the cross product is zero and the matching T_ACC
        // entry becomes 0.
        vectorCrossProduct(R[2], R[0], R[1]);
        for (int i = 0; i < 3; i++) {
            T_ACC[i] = 0;
            int acc_index = T_ACC0[i];
            // Each row of R has a single ±1, so the weighted sum gives its signed 1-based index.
            // Example: with top 3 and right 1, R is the identity, and T_ACC0 {-1,-2,3} gives T_ACC
            // {-1,-2,3}.
            for (int j = 0; j < 3; j++) T_ACC[i] += (j + 1) * R[Math.abs(acc_index) - 1][j] * (acc_index > 0 ? 1 : -1);
        }
    }

    /**
     * res must not be the same array as a or b, because later lines read inputs that the earlier
     * lines may already have overwritten.
     */
    void vectorCrossProduct(int a[], int b[], int res[]) {
        res[0] = a[1] * b[2] - a[2] * b[1];
        res[1] = a[2] * b[0] - a[0] * b[2];
        res[2] = a[0] * b[1] - a[1] * b[0];
    }

    void mapAxis(int[] from, int[] to, int[] map) {
        // This is the inverse of mapAxisBack when map holds each of 1..3 once in absolute value:
        // to[i] = ±from[|map[i]|-1].
        for (int i = 0; i < 3; i++) to[i] = map[i] > 0 ? from[map[i] - 1] : -from[-map[i] - 1];
    }

    void mapAxisBack(int from[], int to[], int[] map) {
        // Writes by target index, so map entries must be nonzero; a 0 entry indexes to[-1] and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 3; i++) if(map[i] > 0) to[map[i]-1] = from[i]; else to[-map[i]-1] = -from[i];
    }
    
    

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jPanel1 = new javax.swing.JPanel();
    jPanel2 = new javax.swing.JPanel();
    jPanel3 = new javax.swing.JPanel();
    jPanel5 = new javax.swing.JPanel();
    jLabelTopLabel = new javax.swing.JLabel();
    jLabelRightLabel = new javax.swing.JLabel();
    jLabelTop = new javax.swing.JLabel();
    jLabelRight = new javax.swing.JLabel();
    jLabelResult = new javax.swing.JLabel();
    jButtonNext = new javax.swing.JButton();
    jButtonSave = new javax.swing.JButton();
    jButtonCancel = new javax.swing.JButton();
    jLabelHelp = new javax.swing.JLabel();

    // The close button is handled by MyDialog's windowClosing listener, which goes through
    // cancelDialog.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setModal(true);
    setName("Form"); // NOI18N
    setResizable(false);
    getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

    jPanel1.setName("jPanel1"); // NOI18N
    jPanel1.setPreferredSize(new java.awt.Dimension(120, 120));
    jPanel1.setLayout(new java.awt.BorderLayout());
    getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 11, -1, -1));

    jPanel2.setName("jPanel2"); // NOI18N
    jPanel2.setPreferredSize(new java.awt.Dimension(120, 120));
    jPanel2.setLayout(new java.awt.BorderLayout());
    getContentPane().add(jPanel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(136, 11, -1, -1));

    jPanel3.setName("jPanel3"); // NOI18N
    jPanel3.setPreferredSize(new java.awt.Dimension(120, 120));
    jPanel3.setLayout(new java.awt.BorderLayout());
    getContentPane().add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(262, 11, -1, -1));

    jPanel5.setName("jPanel5"); // NOI18N
    jPanel5.setPreferredSize(new java.awt.Dimension(120, 120));
    jPanel5.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

    jLabelTopLabel.setFont(jLabelTopLabel.getFont().deriveFont(jLabelTopLabel.getFont().getSize()+7f));
    org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(DialogSensorPosition.class);
    jLabelTopLabel.setText(resourceMap.getString("jLabelTopLabel.text")); // NOI18N
    jLabelTopLabel.setName("jLabelTopLabel"); // NOI18N
    jPanel5.add(jLabelTopLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, 70, -1));

    jLabelRightLabel.setFont(jLabelRightLabel.getFont().deriveFont(jLabelRightLabel.getFont().getSize()+7f));
    jLabelRightLabel.setText(resourceMap.getString("jLabelRightLabel.text")); // NOI18N
    jLabelRightLabel.setName("jLabelRightLabel"); // NOI18N
    jPanel5.add(jLabelRightLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 70, -1));

    jLabelTop.setFont(jLabelTop.getFont().deriveFont(jLabelTop.getFont().getStyle() | java.awt.Font.BOLD, jLabelTop.getFont().getSize()+7));
    jLabelTop.setText(resourceMap.getString("jLabelTop.text")); // NOI18N
    jLabelTop.setName("jLabelTop"); // NOI18N
    jPanel5.add(jLabelTop, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 50, 20, -1));

    jLabelRight.setFont(jLabelRight.getFont().deriveFont(jLabelRight.getFont().getStyle() | java.awt.Font.BOLD, jLabelRight.getFont().getSize()+7));
    jLabelRight.setText(resourceMap.getString("jLabelRight.text")); // NOI18N
    jLabelRight.setName("jLabelRight"); // NOI18N
    jPanel5.add(jLabelRight, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 80, 20, -1));

    jLabelResult.setText(resourceMap.getString("jLabelResult.text")); // NOI18N
    jLabelResult.setName("jLabelResult"); // NOI18N
    jPanel5.add(jLabelResult, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 70, -1));

    getContentPane().add(jPanel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 10, -1, -1));

    javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(DialogSensorPosition.class, this);
    jButtonNext.setAction(actionMap.get("buttonStart")); // NOI18N
    jButtonNext.setText(resourceMap.getString("jButtonNext.text")); // NOI18N
    // Starts disabled; the polling thread enables Next once a top axis is seen and Save once the
    // right axis is stable.
    jButtonNext.setEnabled(false);
    jButtonNext.setName("jButtonNext"); // NOI18N
    getContentPane().add(jButtonNext, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 200, 120, 30));

    jButtonSave.setAction(actionMap.get("buttonSave")); // NOI18N
    jButtonSave.setText(resourceMap.getString("jButtonSave.text")); // NOI18N
    jButtonSave.setEnabled(false);
    jButtonSave.setName("jButtonSave"); // NOI18N
    getContentPane().add(jButtonSave, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 200, 120, 30));

    jButtonCancel.setAction(actionMap.get("buttonCancel")); // NOI18N
    jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
    jButtonCancel.setName("jButtonCancel"); // NOI18N
    getContentPane().add(jButtonCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 200, 120, 30));

    jLabelHelp.setText(resourceMap.getString("jLabelHelp.text")); // NOI18N
    jLabelHelp.setVerticalAlignment(javax.swing.SwingConstants.TOP);
    jLabelHelp.setName("jLabelHelp"); // NOI18N
    getContentPane().add(jLabelHelp, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 140, 500, 50));

    pack();
  }// </editor-fold>//GEN-END:initComponents

  
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonNext;
    private javax.swing.JButton jButtonSave;
    private javax.swing.JLabel jLabelHelp;
    private javax.swing.JLabel jLabelResult;
    private javax.swing.JLabel jLabelRight;
    private javax.swing.JLabel jLabelRightLabel;
    private javax.swing.JLabel jLabelTop;
    private javax.swing.JLabel jLabelTopLabel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel5;
    // End of variables declaration//GEN-END:variables

}
