package sbgc.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility class for formatted logging of data to file. Driven by filename.<br>
 * If file is absolute then it will be saved to specified directory, else it will be saved
 * to the "logs" subdirectory of this application working dir
 * 
 */
public class DataLogger {
	static final Logger logger = Logger.getLogger(DataLogger.class.getName());
	
	BufferedWriter log = null;
	String logFileName = null;
	List<String> header = null;
        File file = null;
	
	// static
	public static final String LOG_COL_SEPARATOR = ";";	
	
	/**
	 * NOTE: relative log file names go to the "logs" subdirectory of the working directory
	 * 
	 * @throws Exception in case of failure to open file for writing
	 */
	public DataLogger(String logFileName, boolean append) throws Exception {
		try {
			this.logFileName = logFileName;
                        file = new File(logFileName);
                        // If file isn't absolute then save it in logs directory, else save it in specified directory
                        if(!file.isAbsolute()) {
                            // The logs directory is not created here. If it does not exist,
                            // opening the writer fails and the constructor throws.
                            file = new File(Settings.getWorkingDirectory() + File.separatorChar
                                    + "logs" + File.separatorChar + logFileName);
                        }
			log = new BufferedWriter( new FileWriter(file, append) );
		} catch (Exception e) {		
			// Any failure is rethrown as a plain Exception carrying the cause's text.
			throw new Exception( "Can't open log file for writing: " + e.toString() );
		}
	}
	
	/**
	 * Set single time used header row at the top
	 * @param header
	 */
	public void setHeader(List<String> header) {
		this.header = header;
		// Checks the length on disk, so the header goes only into a new or empty file and
		// appending to an existing log does not repeat it. Writes are buffered, so a file whose
		// rows are not yet flushed still counts as empty.
		if (isEmpty()) {
			logData(header);
		}
	}
	
	/**
	 * Log particular data row to file
	 * 
	 * @param data - list of data items to get logged
	 */
	public void logData(List<String> data) {
		try {
			int i = data.size();
			for (String s : data) {
				log.write(s);
	    		// The separator goes between items only; an empty list writes just a line break.
	    		if ( --i > 0 ) {
	    			log.write(LOG_COL_SEPARATOR);
	    		}
			}
			log.newLine();
		} catch (Exception e) {
			// Write errors are logged, not thrown, so logging never interrupts the caller.
			logger.error(e.toString());
		}
	}
	
	/**
	 * Log one string
	 * 
	 * @param row
	 */
	public void logData(String row) {
		try {
			log.write(row);
			log.newLine();
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}	
		
	public void flush() {
		try {
			log.flush();
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}	
	
	public void finish() {
		try {
			log.close();
		} catch (Exception e) {
			logger.error(e.toString());
		}
		// After finish, further writes or flushes fail on the null writer and are only logged.
		log = null;
	}
	
	public String getLogFileName() {
		return logFileName;
	}
        
        public File getLogFile() {
            return file;
        }
	
	public List<String> getHeader(){
		return header;
	}
	
        /**
         * 
         * @return true if file doesn't have length (nothing written to disk yet)
         */
        public boolean isEmpty() {
            return (file.length() == 0);
        }
}
