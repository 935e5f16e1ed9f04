package sbgc.script_parser.manager;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import sbgc.script_parser.script.CommandId;
import sbgc.script_parser.script.Config;
import sbgc.script_parser.script.ScriptCmd;
import sbgc.script_parser.script.ScriptCmdParam;
import sbgc.script_parser.script.ScriptProgram;
import sbgc.service.DataInputStreamLE;

import callalin.CallaLinApp;

/**
 * Reads ScriptProgram from binary bytes array
 * 
 */
public class BinaryReader 
{
	/**
	 * Reads script program from array of bytes
     *
	 * @param scriptProgramBytes script program data in bytes array
	 * @return scriptProgram
	 * @throws BinaryReadException when command name is incorrect or parameters are invalid
	 */
	public static ScriptProgram readScriptProgram(byte[] scriptProgramBytes) throws BinaryReadException {
		ByteArrayInputStream bas = new ByteArrayInputStream(scriptProgramBytes);
		DataInputStreamLE ds = new DataInputStreamLE(bas);
		ScriptProgram scriptProgram = null;
		System.out.println(CallaLinApp.getResourceMap().getString("info.BinaryReader.startParsing"));
		try {
			// The count is an unsigned 16-bit value, then limited to 0..10000.
			int cmdNum = ds.readShortUnsigned();
            checkConstants(cmdNum, Config.CMD_NUM_MAX, 0, CallaLinApp.getResourceMap().getString("error.BinaryReader.invalidCmd"));
			// Always 10000 slots; entries at cmdNum and above stay null.
			ScriptCmd[] scriptCmds = new ScriptCmd[Config.CMD_NUM_MAX];
			for (int i = 0; i < cmdNum; i++)
			{
				scriptCmds[i] = readScriptCmd(ds);
				System.out.println(scriptCmds[i].toStringDump());
			}
			scriptProgram = new ScriptProgram(cmdNum, scriptCmds);
		}
		catch (EOFException eofException) {
			throw new BinaryReadException(CallaLinApp.getResourceMap().getString("error.BinaryReader.eOFException"));
		} catch (IOException e) {
			throw new BinaryReadException(CallaLinApp.getResourceMap().getString("error.BinaryReader.iOException"));
		}
		System.out.println(CallaLinApp.getResourceMap().getString("info.BinaryReader.okParsing"));
		return scriptProgram;
	}

	/**
	 * Reads ScriptCmd from data input stream
     *
	 * @param ds data input stream to read from
     *
	 * @return scriptCmd
	 * 
	 * @throws IOException when error occurred while reading binary data
	 * @throws BinaryReadException when command name is incorrect or parameters are invalid
	 */
	private static ScriptCmd readScriptCmd(DataInputStreamLE ds) throws IOException, BinaryReadException
	{
		int cmdId = ds.readByte();
		int paramNum = ds.readByte();
        // Up to 16 parameters are allowed, matching the array size below.
        checkConstants(paramNum, Config.CMD_PARAM_NUM_MAX, 0, CallaLinApp.getResourceMap().getString("error.BinaryReader.invalidParamNum"));
		ScriptCmdParam[] scriptCmdParams = new ScriptCmdParam[Config.CMD_PARAM_NUM_MAX];
		CommandId commandId = CommandId.fromId(cmdId);
		for (int j = 0; j < paramNum; j++)
		{
			scriptCmdParams[j] = ScriptCmdParam.read(ds, commandId);
		}
		return new ScriptCmd(cmdId, paramNum, scriptCmdParams);
	}

    /**
     * Checks if value is inside established bounds
     *
     * @param value value to be checked
     *
     * @param topLimit maximum allowed value
     *
     * @param botLimit minimum allowed value
     *
     * @param message error message to be displayed if value is out of bounds
     *
     * @throws BinaryReadException when value is out of bounds
     */
	public static void checkConstants(int value, int topLimit, int botLimit, String message) throws BinaryReadException {
		// Both limits are inclusive, e.g. with 0..10000 a value of 10000 passes and 10001 fails.
		if ((value <  botLimit) || (value > topLimit)) {
			throw new BinaryReadException(message);
		}
	}
}
