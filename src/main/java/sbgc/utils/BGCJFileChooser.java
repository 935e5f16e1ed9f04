/*
 * Base for single-file Swing choosers that start in the directory saved under settingsName and
 * filter by one file type; subclasses implement getFilePath to run the dialog.
 */
package sbgc.utils;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import sbgc.ui.FileTypeFilter;

public abstract class BGCJFileChooser extends JFileChooser{
    
    protected Component parent;
    protected String settingsName;
    
    protected BGCJFileChooser(Component parent, String fileExt, String fileDesc, String settingsName) {
        this.parent = parent;
        this.settingsName = settingsName;
        
        String lastDir = Settings.get(this.settingsName);
        // With no saved value, the default directory stays.
        if (lastDir != null) setCurrentDirectory(new File(lastDir));

        setMultiSelectionEnabled(false);
        setAcceptAllFileFilterUsed(false);
        setFileFilter(new FileTypeFilter(fileExt, fileDesc));        
    }
    
    protected abstract String getFilePath(String filePath);
}
