/*
 * Shows an open dialog and returns the chosen file's absolute path, or null on cancel.
 */
package sbgc.utils;

import java.awt.Component;

import javax.swing.JFileChooser;

public class BGCJFileLoader extends BGCJFileChooser{
    
    public BGCJFileLoader(Component parent, String fileExt, String fileDesc, String settingsName) {
        super(parent, fileExt, fileDesc, settingsName);
    }
    
    @Override
    public String getFilePath(String filePath) {
        if (showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        
        // Persists the directory at once so later choosers with this key start there.
        Settings.set(settingsName, getCurrentDirectory().getPath());
        Settings.save();

        return getSelectedFile().getAbsolutePath();
    }
}
