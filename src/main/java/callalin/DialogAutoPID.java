/*
 * Modal dialog that collects the settings for an automatic PID run and reports which button closed
 * it. The Start, Stop and Cancel actions each store a result code and hide the dialog. A caller
 * blocked in setVisible(true) then resumes and reads getResult, getCfg, getGain and
 * logFileSelected. initComponents builds the widgets with texts from the application's resource
 * map and binds the buttons to the @Action methods through its action map.
 */
package callalin;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import org.jdesktop.application.Action;

public class DialogAutoPID extends JDialog {
    public static final int RES_START = 1;
    public static final int RES_STOP = 2;
    public static final int RES_CANCEL = -1;

    /**
     * Starts as RES_CANCEL, so an untouched dialog reads as cancelled. Closing the window from its
     * frame sets nothing, so whatever value was stored before stays.
     */
    private int result = RES_CANCEL;

    /** Creates new form DialogAutoPID */
    public DialogAutoPID(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        
        // Makes Start the default button, so pressing Enter anywhere in the dialog triggers it.
        getRootPane().setDefaultButton(jButtonStart);
        // Escape key closes the dialog as cancel
        getRootPane().registerKeyboardAction(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	buttonCancel();
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        
    }
    
    /**
     * Holds one of RES_START, RES_STOP or RES_CANCEL and is meaningful once the dialog has been
     * hidden again.
     */
    public int getResult() {
    	return result;
    }
    
    /**
     * Packs the choices into one int: roll 1, pitch 2, yaw 4, send to GUI 8, plus 16 when
     * keep-current rather than start-at-zero is chosen. With the initial selections every bit is
     * set, 1|2|4|8|16 = 31. Unticking pitch and choosing start at zero gives 1|4|8 = 13.
     */
    public int getCfg() {
    	return(
    		(jCheckBoxROLL.isSelected() ? 1 : 0) |
    		(jCheckBoxPITCH.isSelected() ? 2 : 0) |
    		(jCheckBoxYAW.isSelected() ? 4 : 0) |
    		(jCheckBoxSendGUI.isSelected() ? 8 : 0) |
    		(jRadioButtonStartZero.isSelected() ? 0 : 16)
    	);
    }
    
    /**
     * Returns the raw slider position, with no scaling applied.
     */
    public int getGain() {
    	return(jSliderGain.getValue());
    }
    
    /**
     * The log-file box starts unticked, so this is false unless the user ticks it.
     */
    public boolean logFileSelected() {
    	return(jCheckBoxLogFile.isSelected());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupStart = new javax.swing.ButtonGroup();
        jSliderGain = new javax.swing.JSlider();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jCheckBoxROLL = new javax.swing.JCheckBox();
        jCheckBoxPITCH = new javax.swing.JCheckBox();
        jCheckBoxYAW = new javax.swing.JCheckBox();
        jRadioButtonStartZero = new javax.swing.JRadioButton();
        jRadioButtonKeepCurrent = new javax.swing.JRadioButton();
        jLabel5 = new javax.swing.JLabel();
        jCheckBoxSendGUI = new javax.swing.JCheckBox();
        jButtonStart = new javax.swing.JButton();
        jButtonStop = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jCheckBoxLogFile = new javax.swing.JCheckBox();

        // Every visible text is looked up by key in the resource map for DialogAutoPID, so the
        // keys used here must match the resource entries.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(DialogAutoPID.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setMinimumSize(new java.awt.Dimension(420, 280));
        // Makes the dialog modal whatever modal flag the constructor received, which is what lets
        // callers block until a button hides it.
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        // AbsoluteLayout places each widget at fixed x, y coordinates. A width or height of -1
        // keeps the widget's preferred size.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Gain runs from 0 to 255 (JSlider's default minimum is 0) and starts at the midpoint 127.
        jSliderGain.setMaximum(255);
        jSliderGain.setValue(127);
        jSliderGain.setName("jSliderGain"); // NOI18N
        getContentPane().add(jSliderGain, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 20, 250, -1));

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        getContentPane().add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, 160, -1));

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        getContentPane().add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 40, 190, -1));

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N
        getContentPane().add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 70, -1, -1));

        jCheckBoxROLL.setSelected(true);
        jCheckBoxROLL.setText(resourceMap.getString("labelRoll.text")); // NOI18N
        jCheckBoxROLL.setName("jCheckBoxROLL"); // NOI18N
        getContentPane().add(jCheckBoxROLL, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 70, -1, -1));

        jCheckBoxPITCH.setSelected(true);
        jCheckBoxPITCH.setText(resourceMap.getString("labelPitch.text")); // NOI18N
        jCheckBoxPITCH.setName("jCheckBoxPITCH"); // NOI18N
        getContentPane().add(jCheckBoxPITCH, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 70, -1, -1));

        jCheckBoxYAW.setSelected(true);
        jCheckBoxYAW.setText(resourceMap.getString("labelYaw.text")); // NOI18N
        jCheckBoxYAW.setName("jCheckBoxYAW"); // NOI18N
        getContentPane().add(jCheckBoxYAW, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 70, -1, -1));

        // Both radio buttons join buttonGroupStart, so only one can be selected. Keep-current
        // starts selected, which sets bit 16 in getCfg.
        buttonGroupStart.add(jRadioButtonStartZero);
        jRadioButtonStartZero.setText(resourceMap.getString("jRadioButtonStartZero.text")); // NOI18N
        jRadioButtonStartZero.setName("jRadioButtonStartZero"); // NOI18N
        getContentPane().add(jRadioButtonStartZero, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 100, -1, -1));

        buttonGroupStart.add(jRadioButtonKeepCurrent);
        jRadioButtonKeepCurrent.setSelected(true);
        jRadioButtonKeepCurrent.setText(resourceMap.getString("jRadioButtonKeepCurrent.text")); // NOI18N
        jRadioButtonKeepCurrent.setName("jRadioButtonKeepCurrent"); // NOI18N
        getContentPane().add(jRadioButtonKeepCurrent, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 120, -1, -1));

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        getContentPane().add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, -1, -1));

        jCheckBoxSendGUI.setSelected(true);
        jCheckBoxSendGUI.setText(resourceMap.getString("jCheckBoxSendGUI.text")); // NOI18N
        jCheckBoxSendGUI.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jCheckBoxSendGUI.setName("jCheckBoxSendGUI"); // NOI18N
        getContentPane().add(jCheckBoxSendGUI, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 170, 190, -1));

        // The action map binds each button to the @Action method of the same name on this
        // instance. The setText calls that follow replace the action's own text with the resource
        // strings.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(DialogAutoPID.class, this);
        jButtonStart.setAction(actionMap.get("buttonStart")); // NOI18N
        jButtonStart.setText(resourceMap.getString("jButtonStart.text")); // NOI18N
        jButtonStart.setName("jButtonStart"); // NOI18N
        getContentPane().add(jButtonStart, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 210, 120, -1));

        jButtonStop.setAction(actionMap.get("buttonStop")); // NOI18N
        jButtonStop.setText(resourceMap.getString("jButtonStop.text")); // NOI18N
        jButtonStop.setName("jButtonStop"); // NOI18N
        getContentPane().add(jButtonStop, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 210, 120, -1));

        jButtonCancel.setAction(actionMap.get("buttonCancel")); // NOI18N
        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        getContentPane().add(jButtonCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 210, 120, -1));

        jCheckBoxLogFile.setText(resourceMap.getString("jCheckBoxLogFile.text")); // NOI18N
        jCheckBoxLogFile.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jCheckBoxLogFile.setName("jCheckBoxLogFile"); // NOI18N
        getContentPane().add(jCheckBoxLogFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 170, 180, -1));

        // Sizes the dialog to its content, held at or above the minimum size set earlier.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Tries the Nimbus look and feel for standalone runs. Each failure is only logged, and the
        // dialog still opens with the current look and feel.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(DialogAutoPID.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(DialogAutoPID.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(DialogAutoPID.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(DialogAutoPID.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                DialogAutoPID dialog = new DialogAutoPID(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Start, Stop and Cancel differ only in the code they store. Hiding the modal dialog returns
     * control to the caller waiting in setVisible(true).
     */
    @Action
    public void buttonStart() {
    	result = RES_START; 
    	setVisible(false);
    }

    @Action
    public void buttonStop() {
    	result = RES_STOP; 
    	setVisible(false);
    }

    @Action
    public void buttonCancel() {
    	result = RES_CANCEL; 
    	setVisible(false);
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupStart;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonStart;
    private javax.swing.JButton jButtonStop;
    private javax.swing.JCheckBox jCheckBoxLogFile;
    private javax.swing.JCheckBox jCheckBoxPITCH;
    private javax.swing.JCheckBox jCheckBoxROLL;
    private javax.swing.JCheckBox jCheckBoxSendGUI;
    private javax.swing.JCheckBox jCheckBoxYAW;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JRadioButton jRadioButtonKeepCurrent;
    private javax.swing.JRadioButton jRadioButtonStartZero;
    private javax.swing.JSlider jSliderGain;
    // End of variables declaration//GEN-END:variables
}
