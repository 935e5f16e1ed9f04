package sbgc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class for app-lifetime-defined data. For most of settings usage 
 * see {@link Settings#LAST_VERSION_CHECK_DATE} ...
 * 
 * 
 */
public class Settings {


	/**
	 * These are key names in bgc.properties. Renaming one makes values saved under the old name
	 * unreadable.
	 */
	public static final String LAST_USED_PROFILES_DIRECTORY = "last_used_profiles_directory";
	public static final String LAST_USED_FIRMWARE_DIRECTORY = "last_used_firmware_directory";

	/**
	 * Directory under the working directory that holds PROPERTIES_FILE; getPropertiesFileName
	 * creates it on demand.
	 */
	public static final String CONF_DIRECTORY = "conf";

	public static final String PROFILES_DIRECTORY = "profiles";

	public static final String PROPERTIES_FILE = "bgc.properties";
	
        
        // UI
        public static final String LATEST_VERSION_AUTOCHECK = "latest.versions.autocheck";	
	public static final String FIRMWARE_UPDATE_CHECK_BETA = "firmware_update.check_beta";
	public static final String LAST_VERSION_CHECK_DATE = "last.version.check.date";
	public static final String LAST_USED_PORT  = "last.used.port";
	public static final String LATEST_VERSION_GUI = "latest.version.gui";
	public static final String LATEST_VERSION_FIRMWARE = "latest.version.firmware";
	public static final String LATEST_SERIAL_BAUD = "latest.serial.baud";
	public static final String IGNORED_FIRMWARE_VERSION = "ignored.firmware.version";
        
	// Registration
	public static final String REGISTRATION_DATA_SENT = "registration.data.sent";
	public static final String REGISTRATION_DATA_NAME = "registration.data.name";
	public static final String REGISTRATION_DATA_EMAIL = "registration.data.email";
	public static final String REGISTRATION_DATA_COUNTRY = "registration.data.country";

	// BGC Server
	public static final String BGC_SERVER_HOST = "bgc_server_host";
	public static final String BGC_SERVER_PORT = "bgc_server_port";
	public static final String BGC_SERVER_PATH = "bgc_server_path";
	public static final String BGC_SERVER_TIMEOUT = "bgc_server_timeout";

	/**
	 * Defaults are strings, like every value held in the properties.
	 */
	public static final String DEFAULT_BGC_SERVER_HOST = "www.gimbal-vendor.example";
	public static final String DEFAULT_BGC_SERVER_PORT = "443";
	public static final String DEFAULT_BGC_SERVER_PATH = "/cgi-bin/main.cgi";
	public static final String DEFAULT_BGC_SERVER_TIMEOUT = "30";
	public static final String TEMPORARY_SESSION = "temporary_session";
	public static final String TEMPORARY_SIGNATURE = "temporary_signature";

	// RT Data
	public static final String REALTIME_DATA_PAUSED = "realtime.data.paused";
        public static final String REQUEST_DEBUG_VARS = "realtime.debug_vars";
	public static final String LOG_RT_DATA = "realtime.log_to_file";
	public static final String LOG_RT_DATA_REWRITE = "realtime.log_rewrite";

	// Scripting
	public static final String SCRIPTING_LAST_USED_DIR = "scripting.last_used_script_dir";
        
        //Bode test
        public static final String BODE_TEST_LAST_DIR = "bode_test.last_used_dir";
        public static final String BODE_TEST_AXIS = "bode_test.axis";
        public static final String BODE_TEST_STIMULUS = "bode_test.stimulus";
	public static final String BODE_TEST_STIMULUS_GAIN = "bode_test.stimulus_gain";
	public static final String BODE_TEST_CUTOFF_FREQ = "bode_test.cutoff_freq";
        public static final String BODE_TEST_SYSTEM = "bode_test.system";
        public static final String BODE_TEST_LAST_FILE = "bode_test.last_used_file";

	// Internal
	private static final Log logger = new Log(Logger.getLogger(Settings.class.getName()));
	/**
	 * Single store shared by the whole application: load merges into it, and save writes all of
	 * it.
	 */
	private static final Properties properties = new Properties();

	/**
	 * Trying to load properties from the properties file in the conf directory.<br>
	 * If loading fails, the error is logged and the current properties are kept.
	 */
	public static void load() {  
		logger.trace("Loading application settings...");

                String propertiesFileName = null;
		try {
                        propertiesFileName = getPropertiesFileName();
			try (FileInputStream in = new FileInputStream(propertiesFileName)) {
				// Properties.load adds or overwrites keys but never removes entries already in
				// memory.
				properties.load(in);
			}
			logger.debug( "Settings were loaded." );
		} catch (IOException e) {
			logger.error("Error loading properties file (" + propertiesFileName + "): " + e.toString());
		}
	}

	/**
	 * Save properties object to the properties file in the conf directory,<br>
	 * where next load attempt will use them.
	 */
	public static void save() {  
            // Serializes saves so two threads never write the file at once.
            synchronized (Settings.class) {
		logger.trace("Saving application settings...");

                String propertiesFileName = null;
		try {
                        propertiesFileName = getPropertiesFileName();
			try (FileOutputStream out = new FileOutputStream(propertiesFileName)) {
				// store writes an empty comment line and a timestamp line before the entries.
				properties.store(out, "");
			}

		} catch (IOException e) {
			logger.error("Error saving properties file (" + propertiesFileName + "): " + e.toString());
		}
            }
	}

        /**
         * 
         * @return The current working directory of this application
         * @throws IOException 
         */
        public static String getWorkingDirectory() throws IOException {
            // Resolved from ".", so it depends on the directory the process was started in.
            return new File(".").getCanonicalPath();
        }

        /**
         * 
         * @return The name of properties file including absolute path
         * @throws IOException
         */
        protected static String getPropertiesFileName() throws IOException {
            String workingDirectoryPath = getWorkingDirectory();
                
            File confDirectory = new File(workingDirectoryPath + File.separatorChar + CONF_DIRECTORY);
            if(!confDirectory.exists())
            {
                    logger.debug("Creating conf directory...");
                    // If creation fails, opening the file afterwards fails, and load or save logs
                    // the error.
                    confDirectory.mkdirs(); // create if necessary
            }
                
            return confDirectory.getPath() + File.separatorChar + PROPERTIES_FILE;
        }
        
	/**
	 * Obtain boolean property
	 * 
	 * @param name - property name
	 * @return Property boolen value
	 */
	public static boolean is(String name) { 
		String value = get(name);
		// Only "1" or "true" in any letter case count as true; "yes", other values and unset keys
		// give false.
		return ( value != null ) && 
		       ("1".equals( value ) || "true".equalsIgnoreCase( value ));
	}

        /**
         * 
         * @param name
         * @return The property as string or null if the property is unset via
         * {@link #set(java.lang.String, java.lang.String) }
         */
        public static String get(String name) {
            return get(name, null);
        }
	

	/**
	 * Obtain String property
	 * 
	 * @param name - property name
	 * @param defaultValue
         * @return The property if its set or defaultValue in other case
	 */
	public static String get(String name, String defaultValue) {
            String value = properties.getProperty(name);
            if(value == null)
                return defaultValue;
            
            return value;
	}
	
        /**
         * Set a new value for given property 
         */
        public static void set(String name, String value) {
            // Properties rejects nulls, so a null name or value throws NullPointerException.
            // Changes stay in memory until save.
            properties.setProperty(name, value);
        }

        /**
         * 
         * @return the locale that was choosed by user
         */
	public static Locale getLocale() {
		// Falls back to language "en" and country "EN" when unset.
		String language = Settings.get("locale.language", "en");
		String country = Settings.get("locale.country", "EN");	
		
		return new Locale(language, country);
	}
	
	
}
