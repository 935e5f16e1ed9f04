/*
 * Holds what the controller reports about itself: board and firmware versions, feature bits, ids,
 * EEPROM and script sizes, and profile names. parse builds or completes one shared current
 * instance from the board-info commands. Most static checks read that instance and return false,
 * or 3 profiles, while none is set. Profile names are read from a command into the array and
 * copied into the current BoardParams, and formatProfileNamesCmd writes them back as fixed-size
 * fields. parseCmdSytemState turns a system-state reply into readable text and records its error
 * code in ErrorInfo.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;
import sbgc.utils.HexUtil;
import sbgc.utils.Settings;

public class BoardInfo 
{
	final static Logger logger = Logger.getLogger(BoardParams.class.getName());

	/**
	 * Bit masks for boardFeatures; a feature counts as present when the AND with the mask is
	 * nonzero.
	 */
	public final static int BOARD_FEATURE_3AXIS = 0x01;
	public final static int BOARD_FEATURE_BAT_MONITORING = 0x02;
	public final static int BOARD_FEATURE_ENCODERS = 0x04;
	public final static int BOARD_FEATURE_BODE_TEST = 0x08;				// has Bode test feature
	public final static int BOARD_FEATURE_SCRIPTING = 0x10;				// has scripting feature
	public final static int BOARD_FEATURE_CURRENT_SENSOR = 0x20;		// has current sensor
	

	public final static int CONNECTION_FLAG_USB = 0x01;
	
	/**
	 * Each profile name takes exactly this many bytes when read and when written; longer UTF-8
	 * names are rejected.
	 */
	public final static int PROFILE_NAME_SIZE = 48;

	public final static int EEPROM_PAGE_SIZE = 64;

	public final static int CMD_DATA_SIZE = 255;

	/**
	 * The instance the static checks consult; replaced by setBoardInfo or by parsing
	 * CMD_BOARD_INFO.
	 */
	private static BoardInfo curBoardInfo = null;

	public int boardVer = 0;
	public int frwVer = 0;
	/**
	 * Raw firmware version as received, before the configured shift is added to frwVer.
	 */
	public int frwVerOrig = 0;
	public int debugMode = 0;
	public int boardFeatures = 0;
	public byte[] deviceId = null;
	public byte[] mcuId = null;
	public int connectionFlags = 0;
	public int eeprom_size = 0;
	public int[] scriptSize = null;
	public String[] profileNames = null;

	
	public synchronized static BoardInfo getBoardInfo()
	{
		return curBoardInfo;
	}

	public synchronized static void setBoardInfo(BoardInfo info)
	{
		logger.debug("BoardInfo is set to null");
		curBoardInfo = info;
	}
	
	public int getBoardVersion()
	{
		return boardVer;
	}
	
	public int getFirmwareVersion() 
	{
		return frwVer;
	}
	
	public String getDeviceId()
	{
		// Stays "unknown" until a CMD_BOARD_INFO_3 reply has filled the id bytes.
		return (deviceId != null)? HexUtil.toHex(deviceId): "unknown";
	}

	public String getMcuId()
	{
		return (mcuId != null)? HexUtil.toHex(mcuId): "unknown";
	}
	
	/**
	 * CMD_BOARD_INFO builds a new instance and makes it current; CMD_BOARD_INFO_3 adds to the
	 * current one; any other id returns the current instance unchanged.
	 */
	public synchronized  static BoardInfo parse(SerialCommand cmd) throws IOException									
	{
		if(cmd.id==SerialCommand.CMD_BOARD_INFO)
		{
			BoardInfo info = new BoardInfo();
			info.boardVer = cmd.readByte();
			info.frwVer = info.frwVerOrig = cmd.readWordUnsigned();
			try	{	
				// With a raw version of 2600 and shift "10", frwVer becomes 2610, and every
				// checkMinFirmwareVer test compares against it; a missing or unparsable setting
				// leaves frwVer at the raw value.
				info.frwVer += Integer.parseInt(Settings.get("firmware_version.shift", "0")); // +shift as additional param
			} catch (Exception ignore){} 
			info.debugMode = cmd.readByte();
			info.boardFeatures = cmd.readWordUnsigned();
			info.connectionFlags = cmd.readByte();
			cmd.skipBytes(11);                   // reserved for additional data
			cmd.checkFinished();
			
			// The new instance becomes current only after all fields are read and the length is
			// checked, so a failed read keeps the previous instance.
			curBoardInfo = info;
			
		}else if(cmd.id==SerialCommand.CMD_BOARD_INFO_3){
			// The extended info has no header fields of its own, so it can only complete an
			// instance created from CMD_BOARD_INFO.
			if(curBoardInfo == null) 
				throw new IOException("Command CMD_BOARD_INFO_3 can't be parsed before CMD_BOARD_INFO!");
			
			// Extended layout: 9-byte device id, 12-byte MCU id, 4-byte EEPROM size, five words of
			// script sizes, then 34 reserved bytes.
			curBoardInfo.deviceId		 = cmd.readBytes(9);  
			curBoardInfo.mcuId		     = cmd.readBytes(12);
			curBoardInfo.eeprom_size 	 = (int)cmd.readDWordUnsigned();
			curBoardInfo.scriptSize      = cmd.readWordArr(5);
			
			cmd.skipBytes(34);                      // reserved
			cmd.checkFinished();
		}
		
		return curBoardInfo;
	}

	@Override
	public String toString()
	{
		return "boardVer: "+boardVer+", frwVer: "+frwVer+", deviceId: "+ Arrays.toString(deviceId);
	}
	
	public boolean hasExpansionBoard()
	{
		return (boardFeatures & BOARD_FEATURE_3AXIS) > 0;
	} 
	
	public static boolean hasBatterryMonitoring()
	{
		// Board version 30 or later counts as having battery monitoring even without the feature
		// bit.
		return curBoardInfo!=null && 
		((curBoardInfo.boardVer >= 30) || (curBoardInfo.boardFeatures & BOARD_FEATURE_BAT_MONITORING) > 0);
	} 
	
	public static int getNumProfiles()
	{
		// Depends on the shared current instance, not on the object it is called through.
		return (curBoardInfo!=null && curBoardInfo.boardVer >= 30)? 5: 3;
	}
	
	
	public void parseProfileNames(SerialCommand cmd) throws IOException
	{
		BoardParams params = BoardParams.getCurParams();
		// Each slot consumes 48 bytes, so the command must hold getNumProfiles()*48 bytes of
		// names.
		profileNames = new String[getNumProfiles()];
		for(int i = 0; i<profileNames.length; i++)
		{
			try {
				// NUL padding becomes spaces and is then trimmed, so "Pan" followed by 45 NULs
				// gives "Pan".
				profileNames[i] = new String(cmd.readBytes(PROFILE_NAME_SIZE), "UTF-8").replace('\0', ' ').trim();				
				logger.debug("Profile name"+i+": '"+profileNames[i]+"' ["+HexUtil.toHex(profileNames[i].getBytes())+"]");
			} catch(Exception e) { logger.error("Error parsing profile name: "+e.toString()); }
			
			// An empty name, or one whose read failed, is stored as null and not copied into the
			// parameters.
			if(profileNames[i]==null || profileNames[i].equals(""))
				profileNames[i] = null;
			else if(params!=null)
				params.setProfileName(i, profileNames[i]);
		}
	}

	
	
	public SerialCommand formatProfileNamesCmd() throws Exception
	{
		if(profileNames!=null)
		{
			// Capacity of 64*8 = 512 bytes covers five 48-byte names (240 bytes).
			SerialCommand cmd = new SerialCommand(SerialCommand.CMD_WRITE_PROFILE_NAMES, EEPROM_PAGE_SIZE*8);
			for(int i=0; i<profileNames.length; i++)
			{
				String name = profileNames[i];
				if(name==null)
					name = "";
				
				byte[] buf = name.getBytes("UTF-8");
				if(buf.length>PROFILE_NAME_SIZE) throw new Exception("Profile "+(i+1)+" name is too long!");
				cmd.write(buf);

				// Zero-pads each name to 48 bytes so every profile keeps a fixed offset.
				for(int j=buf.length; j<PROFILE_NAME_SIZE; j++) cmd.writeByte(0);
			}
			return cmd;
		}
		else throw new Exception("Saving profile names to board is not supported!");
	}

	public static boolean checkMinBoardVer(int ver)
	{
		return curBoardInfo!=null && curBoardInfo.boardVer >= ver;
	}

	public static boolean checkMinFirmwareVer(int ver)
	{
		return curBoardInfo != null && curBoardInfo.frwVer >= ver;
	}
	
	public static boolean hasBoardFeature(int feature)
	{
		return curBoardInfo != null && (curBoardInfo.boardFeatures & feature) > 0;
	}
	

	public static boolean hasExtendedParams()
	{
		// Requires both board version 30 or later and firmware 2420 or later; either check fails
		// when no board info is set.
		return checkMinBoardVer(30) && checkMinFirmwareVer(2420);
	}
	
	public static boolean hasAdjVars()
	{
		return checkMinBoardVer(30) && checkMinFirmwareVer(2430);
	}
	
	public static boolean hasFilters()
	{
		return checkMinBoardVer(30) && checkMinFirmwareVer(2420);
	}
	
	public static boolean hasScripting()
	{
		return hasBoardFeature(BOARD_FEATURE_SCRIPTING);
	}
	
	public boolean canSaveProfileNames()
	{
		return profileNames != null;
	}
	

	public static boolean isDebugMode()
	{
		return curBoardInfo!=null && curBoardInfo.debugMode > 0;
	}

	
	public void setProfileName(int profileId, String name)
	{
		if(profileNames != null && profileId < profileNames.length)
			profileNames[profileId] = name;
	}


	public static boolean canBodeTest()
	{
		return checkMinBoardVer(30) && hasBoardFeature(BOARD_FEATURE_BODE_TEST);
	}


	/** Does firmware have the new I2C driver */
	public static boolean has_i2c_drv()
	{
		return checkMinFirmwareVer(2500);
	}

	
	
	public static String parseCmdSytemState(SerialCommand cmd) throws Exception
	{
		// Reply layout: error word, assert line word, 32-byte assert file name, COM error word,
		// three per-axis encoder blocks, then one driver pin byte.
		StringBuffer buf = new StringBuffer(300);
		String name;
		int error, type, data[], pins;
		

		error = cmd.readWordUnsigned();
		// Records the board error code as a side effect of formatting.
		ErrorInfo.setBoardError(error);
		buf.append("error:"+error+"\n");
		buf.append("assert_line: "+cmd.readWordUnsigned()+"\n");
		buf.append("assert_file: "+new String(cmd.readBytes(32),"US-ASCII").replace('\0', ' ').trim()+"\n");
		buf.append("COM errors: "+cmd.readWordUnsigned()+"\n");
		
		for(int axis=0; axis<3; axis++)
		{
			name = "Encoder["+BoardParams.axisName[axis]+"]";	
			type = cmd.readByte();

			// Codes beyond the name table are printed as a raw number marked UNKNOWN.
			if(type<BoardParams.ENC_TYPE_NAMES.length)
				buf.append(name + " type: "+BoardParams.ENC_TYPE_NAMES[type]+"\n");
			else
				buf.append(name + " type: "+type+" - UNKNOWN"+"\n");
			
			// Four diagnostic bytes per axis, read whatever the encoder type, so later fields stay
			// aligned; their meaning depends on the type.
			data = cmd.readByteArr(4);
			if(type == BoardParams.ENC_TYPE_AS5048B || type == BoardParams.ENC_TYPE_AS5048A ||  type == BoardParams.ENC_TYPE_AS5600_I2C)
			{
				buf.append("\t magnitude: "+data[0]+", auto-gain: "+data[2]+"\n");
				format_AS5048_diagInfo(buf, data[1]);
			}
			else if(type == BoardParams.ENC_TYPE_AMT203)
			{
				// Two bytes form a big-endian offset: data[0]=1, data[1]=44 gives 300.
				buf.append("\t zero offset: "+(data[0]*256+data[1])+"\n");
			}
			else if(BoardParams.is_encoder_i2c_drv(type))
			{
				buf.append("\t internal errors: "+data[0]+"\n");
				buf.append("\t I2C slave errors: "+data[1]+"\n");
				// Magnitude and diagnostics appear only when either of the last two bytes is
				// nonzero.
				if(data[2]!=0 || data[3]!=0)
				{
					buf.append("\t magnitude: "+data[2]+"\n");
					format_AS5048_diagInfo(buf, data[3]);
				}
			}
			buf.append("\t read errors: "+cmd.readWordUnsigned()+"\n");
		}

		pins = cmd.readByte();
		// Bit 0 is OTW and bit 1 is DRV_FAULT; pins=2 prints OTW=0, DRV_FAULT=1.
		buf.append("DRIVERS STATE: OTW="+((pins>>0)&1)+", DRV_FAULT="+((pins>>1)&1));
		
		return buf.toString();
	}


	public static void format_AS5048_diagInfo(StringBuffer buf, int data)
	{
		buf.append("\t diagnostic: ");
		// Only bits 1 to 3 (mask 0x0E) are decoded; data=0x05 prints only "Magnetic field is too
		// low!" because bit 0 is ignored.
		if((data & 0x02) > 0) buf.append("CORDIC oferflow! ");
		if((data & 0x04) > 0) buf.append("Magnetic field is too low! ");
		if((data & 0x08) > 0) buf.append("Magnetic field is too high! ");
		if((data & 0x0E) == 0) buf.append("no problems");
		buf.append("\n");
	}

}
