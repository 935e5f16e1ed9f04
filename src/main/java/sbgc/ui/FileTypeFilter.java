/*
 * A file chooser filter that compares lowercased names against a stored ".ext" suffix and always
 * lets directories through.
 */
package sbgc.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and the files with one extension.
 */
public class FileTypeFilter extends FileFilter {
	private final String extension;
	private final String description;

	public FileTypeFilter(String extension, String description) {
		// The extension is kept lowercased with its dot, so "HEX" matches "b.HEX" and the
		// description shows "(*.hex)".
		this.extension = "." + extension.toLowerCase();
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
	}

	@Override
	public String getDescription() {
		return description + " (*" + extension + ")";
	}
}
