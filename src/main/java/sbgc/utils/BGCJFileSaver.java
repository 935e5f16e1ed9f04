/*
 * Runs a save dialog, optionally preselecting a file, and returns an absolute path ending in the
 * extension, or null on cancel.
 */
package sbgc.utils;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class BGCJFileSaver extends BGCJFileChooser{
    
    String fileExt;

    public BGCJFileSaver(Component parent, String fileExt, String fileDesc, String settingsName) {
        super(parent, fileExt, fileDesc, settingsName);
        this.fileExt = fileExt;
    }
    
    @Override
    public String getFilePath(String filePath) {   
        // A null or empty path keeps the current selection.
        if (filePath != null && filePath.length() > 0)  
            setSelectedFile(new File(filePath));
        
        if (showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;

        Settings.set(settingsName, getCurrentDirectory().getPath());
        Settings.save();

        filePath = getSelectedFile().getAbsolutePath();
        // With fileExt "csv", "/a/log" becomes "/a/log.csv"; "/a/log.csv" stays as it is.
        if (!filePath.endsWith("." + fileExt))
            filePath += "." + fileExt;
        return filePath;
    }
}
