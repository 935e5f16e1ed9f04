/*
 * Reads a whole file as UTF-8 text and cuts the extension off a path.
 */
package sbgc.script_parser.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileHelper {
	public String readFile(String filePath) throws IOException {
		return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
	}

	/**
	 * "dir/test.csv" gives "dir/test"; a name without an extension is returned as is.
	 */
	public static String removeExtention(String filePath) {
		int dot = filePath.lastIndexOf('.');
		// With no dot the index is -1; in "a.b/test" the dot at 1 comes before the slash at 3.
		// Both cases return the path unchanged.
		if(dot <= Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')))
			return filePath;
		return filePath.substring(0, dot);
	}
}
