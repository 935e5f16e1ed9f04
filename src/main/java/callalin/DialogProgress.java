/*
 * Shows a modal progress dialog for any long task: an action label, a percentage bar with text and
 * a Cancel button. It implements IProgressListener, so a worker reports progress through
 * onProgressChange, learns of a cancel from the false it returns, and closes the dialog through
 * onProgressFinish. Cancel and close state come from MyDialog through cancelDialog, isCancelled
 * and closeDialog.
 */
package callalin;

import org.jdesktop.application.Action;

import sbgc.service.upgrade.IProgressListener;

/**
 * Progress dialog for multiple purposes
 * contain progress bar, text label and cancel button
 *
 */
public class DialogProgress extends MyDialog implements IProgressListener {

    public DialogProgress(java.awt.Frame parent, String actionTitle) {
        // The window title comes from the application resource map; the action label is set only
        // after initComponents has built it.
        super(DialogProgress.class, parent, CallaLinApp.getResourceMap().getString("title.progress_dialog"));
        initComponents();
        jLabelAction.setText(actionTitle);
        // Cancel is the default button, so pressing Enter cancels.
        getRootPane().setDefaultButton(jButtonCancel);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupStart = new javax.swing.ButtonGroup();
        jButtonCancel = new javax.swing.JButton();
        jLabelAction = new javax.swing.JLabel();
        jProgressBar = new javax.swing.JProgressBar();

        // The window system does not close it on its own; closing goes through Cancel or
        // onProgressFinish.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);

        // Binds the button to buttonCancel, which only marks the dialog cancelled through
        // cancelDialog.
        jButtonCancel.setAction(org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(DialogProgress.class, this).get("buttonCancel")); // NOI18N
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(DialogProgress.class);
        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        jLabelAction.setText(resourceMap.getString("jLabelAction.text")); // NOI18N
        jLabelAction.setName("jLabelAction"); // NOI18N

        jProgressBar.setName("jProgressBar"); // NOI18N
        // Paints the percentage as text over the bar.
        jProgressBar.setStringPainted(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                    .addComponent(jLabelAction)
                    .addComponent(jButtonCancel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelAction)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                .addComponent(jButtonCancel)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    @Action
    public void buttonCancel() {
        cancelDialog();
    }

    /**
     * percent goes straight into the bar, whose default range here is 0..100. Returns false once
     * cancelled so the caller can stop work.
     */
    @Override
    public boolean onProgressChange(int percent) {        
        jProgressBar.setValue(percent);
        return !isCancelled();
    }

    /**
     * Closes on both success and failure; the result is not shown.
     */
    @Override
    public void onProgressFinish(boolean isSuccess) {
        closeDialog();
    }

    /**
     * Empty hook from MyDialog; nothing needs cleanup when this dialog closes.
     */
    @Override
    public void onCloseDialog() {
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupStart;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JLabel jLabelAction;
    private javax.swing.JProgressBar jProgressBar;
    // End of variables declaration//GEN-END:variables
}
