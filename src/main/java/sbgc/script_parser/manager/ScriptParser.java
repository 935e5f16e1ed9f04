package sbgc.script_parser.manager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.script_parser.script.CommandId;
import sbgc.script_parser.script.Config;
import sbgc.script_parser.script.ParamId;
import sbgc.script_parser.script.ScriptCmd;
import sbgc.script_parser.script.ScriptCmdParam;
import sbgc.script_parser.script.ScriptProgram;
import sbgc.script_parser.utils.FileHelper;
import sbgc.script_parser.utils.Utils;
import sbgc.service.SerialCommand;

import callalin.CallaLinApp;

/**
 * Contains methods for parsing script program.
 *
 * Main methods:
 * <ul>
 * <li> {@link #parseScriptFromFile(String)} - reads script program from file</li>
 * <li> {@link #parseScriptFromString(String)} - reads script program from string</li>
 * <li> {@link #parseScriptFromArray(String[])} - reads script program from array of script lines</li>
 * </ul>
 * Each method returns {@link ScriptProgram} object which can be uploaded to memory of SimpleBGC controller
 *
 * @see ScriptProgram
 
 */
public class ScriptParser 
{
    /** Logger to display messages */
    static final Logger logger = Logger.getLogger(ScriptParser.class.getName());


    /** Stores errors occurred during parsing process */
	private List<CommandException> errorList = new LinkedList<CommandException>();

	/**
	 * Read script program from file.
	 *
	 * @param filePath path to script file
	 * 
	 * @return script program 
	 * 
	 * @throws ParserException when an error occurred while script parsing
	 * @throws IOException when an error occurred while script reading
	 */
	public ScriptProgram parseScriptFromFile(String filePath) throws ParserException, IOException {
        FileHelper fileHelper = new FileHelper();
        String scriptProgram = fileHelper.readFile(filePath);
		return parseScriptFromString(scriptProgram);
	}

    /**
     * Read script program from string
     *
     * @param programStr complete script program stored in string object
     *
     * @return script program
     *
     * @throws ParserException when an error occurred while script parsing
     */
	public ScriptProgram parseScriptFromString(String programStr) throws ParserException {
        // Lines keep any '\r'; trim() and the replace in getCmd drop it before parsing, but raw
        // lengths still count it.
        String[] splitedProgram = programStr.split("\n");
        return parseScriptFromArray(splitedProgram);
	}

    /**
     * Read script program from array of source strings
     *
     * @param scriptCode complete script program stored in array of strings
     *
     * @return script program
     *
     * @throws ParserException when an error occurred while script parsing
     */
	public ScriptProgram parseScriptFromArray(String[] scriptCode) throws ParserException {
		int numCommands = 0;
		ScriptCmd[] commands = new ScriptCmd[Config.CMD_NUM_MAX];
		int numAllSymbols = 0;

        // Parse lines of script program
		for (int i = 0; i < scriptCode.length; i++) {
            // Remove UTF-8 BOM signature from the beginning of program
			String scriptStr = removeUTF8BOM(scriptCode[i]).trim();
			if (i > 0) {
				// Offset of the current line: the sum of earlier raw line lengths, without the
				// removed '\n'. E.g. lines "ab" and "cde" give the second line an offset of 2.
				numAllSymbols += (scriptCode[i - 1].length());
			}
            // Ignore empty lines and lines starting with '#' (treated as comments)
			if (!scriptStr.startsWith("#")) {
				if (!scriptStr.equalsIgnoreCase("")) {
                    // Check if number of script lines do not exceed maximum
					if (numCommands >= commands.length) {
						errorList.add(new CommandException("Max. number of commands exceed: " + commands.length, i, 0, ""));

						break;
					}
                    // Parse current line command
					commands[numCommands] = getCmd(scriptStr, i + 1, numAllSymbols);
					numCommands++;
				}
			}
		}
		// Every line is parsed first, so all errors are reported together.
		if (!errorList.isEmpty()) {
			throw new ParserException(errorList);
		} else {
			return new ScriptProgram(numCommands, commands);
		}
	}

	/**
     * Parses SimpleBGC GUI request command and arguments to binary script command compatible with SimpleBGC board.
     *
     * @param cmdStr script command in text format: name of command followed by list of whitespace-separated arguments
     *
     * @param lineNum line number of script code where error occurred
     *
     * @param cmdPos character number of script code where error occurred
     *
     * @return binary command
     */
	private ScriptCmd getCmd(String cmdStr, int lineNum, int cmdPos)  {
		// trim() already removed leading whitespace, so token 0 is the command name.
		String[] scriptCmdArray = cmdStr.replaceAll("\r","").split("\\s+");
		String commandName = scriptCmdArray[0];

		CommandId cmdId = CommandId.fromString(commandName);

		if (cmdId == null) {
			errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.badCommandName") + " " + commandName, lineNum,cmdPos, ""));
			return null;
		}

        // Parsing all arguments of the command
		ScriptCmdParam[] scriptCmdParams = getCmdParams(scriptCmdArray, lineNum, cmdPos);

		if (scriptCmdParams == null) {
			return null;
		}

        // check for duplicate arguments
        int numParameters = scriptCmdArray.length - 1;
        // Compares the integer ids set in getCmdParam, so a name and the number it converts to
        // also count as a repeat.
        for (int i = 0; i < numParameters; i++)
            for (int j = i + 1; j < numParameters; j++)
                if (scriptCmdParams[i].getId() == scriptCmdParams[j].getId()) {
                    errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.repeatingParameter") + " " + scriptCmdArray[i + 1] + ", " + scriptCmdArray[j + 1], lineNum, cmdPos, ""));
                    return null;
                }

        // Check if command argument is corresponding to command:
        // if command has parameter name it should be allowed parameter for it (see CommandId class)
        for (int i = 0; i < numParameters; i++) {
            // A numeric-id parameter is accepted only if the command lists ParamId.NUMERIC.
            if (scriptCmdParams[i].isNumeric()) {
                if (!cmdId.getParams().contains(ParamId.NUMERIC)) {
                    errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.numParameterIsNotAllow") + " " + commandName, lineNum, cmdPos, ""));
                    return null;
                }
            }
            if (scriptCmdParams[i].isNamed()) {
                ParamId id = scriptCmdParams[i].getNamedId();
                if (id == null || !cmdId.getParams().contains(id)) {
                    errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.parameter") + " " + scriptCmdParams[i].toString() + " " + CallaLinApp.getResourceMap().getString("error.ScriptParser.isNotAloow") + " " + commandName, lineNum, cmdPos, ""));
                    return null;
                }
            }
        }

        // If command has no arguments and this command is not "reset" then that's an error
        if ((numParameters == 0) && (cmdId != CommandId.RESET)) {
            errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.emptyParameter") + " " + commandName, lineNum, cmdPos, ""));
			return null;
        }

        // trigger command can't have arguments different from 0 or 1
		if (cmdId == CommandId.TRIGGER) {
			for (int i = 0; i < numParameters; i++) {
				if (scriptCmdParams[i].isNumeric()) {
					if (scriptCmdParams[i].getValue() != 0 && scriptCmdParams[i].getValue() != 1) {
						errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.parameter") + " " + scriptCmdParams[i].toString() + " " + CallaLinApp.getResourceMap().getString("error.ScriptParser.isNotAloow") + " " + commandName, lineNum, cmdPos, ""));
						return null;   
					}
				}
			}   
		}
		// The binary id is the enum position plus one, so reordering CommandId changes every
		// emitted id.
		ScriptCmd cmd = new ScriptCmd(cmdId.ordinal() + 1, numParameters, scriptCmdParams);
		cmd.setLineNum(lineNum);
		return cmd;
	}

    /**
     * Parses script command arguments
     *
     * @param scriptCmdArray script command split into arguments
     *
     * @param lineNum line number of script code where error occurred
     *
     * @param cmdPos character number of script code where error occurred
     *
     * @return array of arguments
     */
	private ScriptCmdParam[] getCmdParams(String[] scriptCmdArray, int lineNum, int cmdPos) {
		ScriptCmdParam[] scriptCmdParams = new ScriptCmdParam[Config.CMD_PARAM_NUM_MAX];

		// The limit counts the command name too, so at most 15 parameters pass: 16 tokens are
		// accepted, 17 rejected.
		if (scriptCmdArray.length > Config.CMD_PARAM_NUM_MAX) {
			errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.toManyParams"), lineNum, cmdPos, ""));
			return null;
		} else {
            // Check arguments
			for (int j = 1; j < scriptCmdArray.length;  j++) {
				// Stops at the first bad argument; getCmdParam has already recorded its error.
				ScriptCmdParam param = getCmdParam(scriptCmdArray[j], lineNum, cmdPos);
				if (param == null) {
					return null;
				} else {
					scriptCmdParams[j - 1] = param;
				}
			}
			return scriptCmdParams;
		}
	}

    /**
     * Parses script command argument
     *
     * @param cmdParam text representation of argument to be parsed
     *
     * @param lineNum line number of script code where error occurred
     *
     * @param cmdPos character number of script code where error occurred
     *
     * @return command argument in binary form
     */
	private ScriptCmdParam getCmdParam(String cmdParam, int lineNum, int cmdPos) {
		Utils utils = new Utils();
		if (!utils.isParam(cmdParam)) {
			errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.invalidParams") + " " + cmdParam, lineNum, cmdPos, ""));
			return null;
		}
		// Expected shape is name(value), e.g. "5(1.5)" gives name "5" and value "1.5"; this
		// indexing relies on isParam having accepted that shape.
		String[] cmdParamArray = cmdParam.split("\\(");
		String parameterName = cmdParamArray[0];
		String[] parameterValueArray = cmdParamArray[1].split("\\)");
        // Checking for missing argument
		if (parameterValueArray.length == 0) {
			errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.emptyParameterValue"), lineNum, cmdPos, ""));
			return null;
        } else {
			String paramValue = parameterValueArray[0];

			ScriptCmdParam scriptCmdParam = new ScriptCmdParam();
			// A number that isNamed() reports as a named id is rejected, so named parameters must
			// be written by name.
			if (utils.isInteger(parameterName)) {
				scriptCmdParam.setId(utils.toInteger(parameterName));
				if (scriptCmdParam.isNamed()) {
	    			errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.invalidParameterName") + " " + parameterName, lineNum, cmdPos, ""));
					return null;
				}
			} else {
                ParamId paramId = ParamId.fromString(parameterName);
                if (paramId == null) {
                    errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.invalidParameterName") + " " + parameterName, lineNum, cmdPos, ""));
                    return null;
                }
                scriptCmdParam.setId(paramId.toInteger());
			}

			if (utils.isFloat(paramValue)) {
				scriptCmdParam.setValue(utils.toFloat(paramValue));
			} else {
	    		errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.invalidParameterValue") + " " + paramValue, lineNum, cmdPos, ""));
				return null;
			}
			return scriptCmdParam;
		}
	}

	private String removeUTF8BOM(String s)
	{
		// Removes every U+FEFF in the line, not only a leading one.
		return s.replace("\uFEFF", "");
	}

    /**
     * Displays script debug messages
     *
     * @param cmd script debug command object
     *
     */
    public static void parseCmdScriptDebug(SerialCommand cmd) {
        try
        {
            // lineNumber is effectively final, so the Runnable below can capture it.
            int lineNumber = cmd.readWordUnsigned();
            final int error = cmd.readByte();
            try
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run() {
                        CallaLinApp.mainView.processScriptDebugInfo(lineNumber, error);
                    }
                });
            }
            catch (Exception e)
            {
                logger.error(e.toString());
            }
        }
        catch (Exception e)
        {
            // Read errors are logged, not thrown, so the caller continues.
            logger.error(e.toString());
        }
    }
}
