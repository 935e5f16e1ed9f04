package sbgc.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.zip.CRC32;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.JOptionPane;

import sbgc.object.BoardInfo;
import sbgc.service.upgrade.VersionImpl;

import callalin.CallaLinApp;

public class FileUtil {

	
	public static final int BUFFER_SIZE = 1024;
	
	/**
	 * Copy content of source file to destination file
	 * 
	 * @param source
	 * @param destination
	 * @throws Exception
	 */
	public static void move(String source, String destination) throws Exception {
		// Copies bytes and leaves the source file in place. Any error is rethrown with both paths
		// in the message.
		try {
			File sourceFile = new File(source);
			if (!sourceFile.exists()) {
				throw new Exception("File \"" + source + "\" doesn't exist!");
			}
			byte[] tmp = new byte[BUFFER_SIZE];
			FileInputStream fis = new FileInputStream(sourceFile);
			try {
				FileOutputStream fos = new FileOutputStream(destination);
				try {
					int read = 0;
					// read returns -1 at end of file, which ends the loop.
					while ((read = fis.read(tmp, 0, BUFFER_SIZE)) > 0) {
						fos.write(tmp, 0, read);
					}
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			throw new Exception(MessageFormat.format("Error moving file from \"{0}\" to \"{1}\": ", source, destination) + e.getMessage());
		}
	}

	/**
	 * Save specified content to local file
	 * 
	 * @param file
	 * @param content
	 * @throws Exception
	 */
	public static void save(String file, StringBuffer content) throws Exception {
		save(file, content.toString());
	}

	/**
	 * Save specified content to local file
	 * 
	 * @param file
	 * @param content
	 * @throws Exception
	 */	
	public static void save(String file, String content) throws Exception {
		try {
			// FileWriter uses the platform default charset and truncates an existing file.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(file)));
			try {
				out.write(content);
			}finally {
				out.close();
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage() + "\n> Error saving file!");
		}

	}

	/**
	 * Save specified content to local file
	 * 
	 * @param file
	 * @param content
	 * @throws Exception
	 */	
	public static void save(String file, byte []content) throws Exception {
		try {
			FileOutputStream out = new FileOutputStream(new File(file));
			try {
				out.write(content);
			}finally {
				out.close();
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage() + "\n> Error saving file!");
		}

	}

	/**
	 * Save specified content to local file
	 * 
	 * @param file
	 * @param content
	 * @throws Exception
	 */	
	public static void save(String file, ByteArrayOutputStream content) throws Exception {
		try {
			FileOutputStream out = new FileOutputStream(new File(file));
			try {
				content.writeTo(out);
			}finally {
				out.close();
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage() + "\n> Error saving file!");
		}

	}
	
	
	
	/**
	 * Read content from local file
	 * 
	 * @param file
	 * @return read content
	 * @throws Exception
	 */
	public static StringBuffer read(String file) throws Exception {
		try {
			StringBuffer content = new StringBuffer();
			BufferedReader in = new BufferedReader(new FileReader(new File(file)));
			try {
				String line = null;
				// readLine drops line terminators and lines are rejoined with "\n". The result has
				// no trailing newline, CRLF input comes back as LF, and an empty file gives an
				// empty buffer.
				while ((line = in.readLine()) != null) {
					if (content.length() > 0) {
						content.append("\n");
					}
					content.append(line);
				}
			} finally {
				in.close();
			}
			return content;
		} catch (Exception e) {
			throw new Exception(e.getMessage() + "\n> Error reading file!");
		}
	}

    /**
     * Type tag written into the backup header. readBackupData rejects a file whose tag differs
     * from the one it expects.
     */
    public static final int BACKUP_DATA_EEPROM_IMAGE = 1;

    /**
     * Use this method to save backup information to file
     * 
     * @param f
     * @param data
     * @throws Exception in case of errors
     */
    public static void saveBackupData(int dataType, File f, byte[] data) throws Exception {
        DataOutputStream output = null;

        try {
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            // Header layout, 50 bytes: version (1), type (1), firmware version (2), board version
            // (2), data length (4), CRC32 (8) and 32 reserved zero bytes, followed by the data.
            output.writeByte(1); // file format version
            output.writeByte(dataType); // store data type
            output.writeShort(BoardInfo.getBoardInfo().frwVer);
            output.writeShort(BoardInfo.getBoardInfo().boardVer);
            output.writeInt(data.length);

            CRC32 crc = new CRC32();
            crc.update(data);
            // The CRC32 value fits in 32 bits but is stored as an 8-byte long, matching readLong
            // on load.
            output.writeLong(crc.getValue());

            //reserved
            for(int i = 0; i < 32; ++i)
                output.writeByte(0);

            output.write(data);

        } finally {
            // Closes the stream whether writing succeeded or threw.
            if (output != null) output.close();
        }
        
    }

    /**
     * Use this method to load backup data from file
     * 
     * @param f
     * @return null if change of data should be aborted or valid data in other case
     * @throws Exception in case of errors (partially corrupted data, wrong file etc.)
     */
    public static byte [] readBackupData(int dataType, File f) throws Exception {
        DataInputStream input = null;

        try {
            Exception corruptedException = new Exception("Data is corrupted or wrong file is selected");

            input = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));

            // read file format version
            int formatVer = input.readByte();
            // Only format version 1 is accepted.
            if (formatVer == 0 || formatVer > 1) throw corruptedException;

            //check data type
            int type = input.readByte();

            //read firmware version
            int frwVer =  input.readShort();
            //read board version
            int boardVer = input.readShort();

            //check data length
            int dataLength = input.readInt();
            // Caps the allocation below at 1000000 bytes, so a damaged length field cannot request
            // a huge array.
            if (dataLength > 1000000) throw corruptedException;

            //read CRC
            long crcData = input.readLong();

            //ignore reserved bytes
            for(int i = 0; i < 32; ++i)
                input.readByte();

            //read data
            byte []data = new byte[dataLength];
            input.read(data);

            //validate data
            CRC32 crc = new CRC32();
            crc.update(data);
            // A type mismatch, short data or a CRC mismatch all give the same message.
            if (type != dataType || (data.length != dataLength) || crcData != crc.getValue())
                    throw corruptedException;

            //check board and frw version and warn user
            BoardInfo boardInfo = BoardInfo.getBoardInfo();
            // Without board info the version check is skipped and the data is returned as is.
            if (boardInfo != null && (boardInfo.frwVer != frwVer || boardInfo.boardVer != boardVer)) {

                // Returns null when the user declines to restore data saved with a different
                // firmware or board version.
                if (JOptionPane.showConfirmDialog(CallaLinApp.mainView.getFrame(),
                        CallaLinApp.getResourceMap().getString("confirm.restore_EEPROM.firmware_ver_mismatch", new VersionImpl(frwVer).toString()),
                        CallaLinApp.getResourceMap().getString("messageDialog.confirm.title"),
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                        return null;        
            } 

            return data;
        } finally {
            if (input != null) input.close();
        }
    }
    
    
    /**
     * synchronized covers only starting the thread; each call starts a new thread and clip, closed
     * when it has played. The sound is loaded from /callalin/resources/ on the classpath, and
     * failures are printed, not thrown.
     */
    public synchronized static void playSound(final String resourceFilename) {
        // play on a separate thread so the caller is not blocked while the clip loads
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              final Clip clip = AudioSystem.getClip();
              AudioInputStream inputStream = AudioSystem.getAudioInputStream(
                new BufferedInputStream(CallaLinApp.class.getResourceAsStream("/callalin/resources/" + resourceFilename)));
              clip.open(inputStream);
              inputStream.close();
              // the clip's line is released when it has played
              clip.addLineListener(new LineListener() {
                @Override
                public void update(LineEvent event) {
                  if (event.getType() == LineEvent.Type.STOP) clip.close();
                }
              });
              clip.start();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }).start();
    }
}
