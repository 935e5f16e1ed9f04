/*
 * Routes each incoming serial command to a parser or UI update chosen by its id, then wakes any
 * response listeners registered for that id. The dispatcher is a single shared instance holding a
 * thread-safe map from command id to listener lists. A confirmation command is routed to listeners
 * under the id of the command it confirms, not its own id. UI changes are posted to the Swing
 * event thread. Parse failures are logged and turned into a false return instead of propagating.
 */
package sbgc.service;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.AutoPIDInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BodeTest;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.script_parser.manager.ScriptParser;
import sbgc.serial.command.SerialCommandSignMessageImpl;

import callalin.CallaLinApp;

public class SerialCommandDispatcher implements ICommandListener {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static SerialCommandDispatcher instance = new SerialCommandDispatcher();
	
	static final Logger logger = Logger.getLogger(SerialCommandDispatcher.class.getName());
	
	/**
	 * Command listeners, keyed by command ID
	 */
	private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>> listeners = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>>();
	
	public static SerialCommandDispatcher getInstance() {		
		return instance;
	}
	
	public void addResponseListener(CommandResponseListener listener) {
		// Locking the map makes the check-then-put atomic, so two listeners added at once for a
		// new id end up in one shared list instead of one list replacing the other.
		synchronized(listeners) {
			CopyOnWriteArrayList<CommandResponseListener> commandListeners = null;
						
			if(listeners.get(listener.getCommandId()) != null) {
				// response listeners are already defined for the current command ID
				commandListeners = listeners.get(listener.getCommandId());
			} else {
				// create a new values list
				commandListeners = new CopyOnWriteArrayList<CommandResponseListener>();
				listeners.put(listener.getCommandId(), commandListeners);
			}
			
			commandListeners.add(listener);
		}
	}
	
	public void removeResponseListener(CommandResponseListener listener) {
		// Lists that become empty stay in the map, and an id with no list is ignored.
		synchronized(listeners) {
						
			if(listeners.get(listener.getCommandId()) != null) {
				// response listeners are already defined for the current command ID
				CopyOnWriteArrayList<CommandResponseListener> commandListeners = listeners.get(listener.getCommandId());
				commandListeners.remove(listener);
			}
		}
	}
	
	
	
	@Override
	public boolean serialCommandEvent(SerialCommand cmd) {
		// Usually the command's own id; the confirmation branch replaces it with the confirmed id,
		// so a listener for, say, CMD_WRITE_PARAMS_3 is woken by its confirmation.
		int commandIdForListener = cmd.id;
		
		try {
			switch(cmd.id) {
			case SerialCommand.CMD_BOARD_INFO_3:
			case SerialCommand.CMD_BOARD_INFO:
				BoardInfo info = BoardInfo.getBoardInfo();
				// A CMD_BOARD_INFO reply is always parsed, but a CMD_BOARD_INFO_3 reply is only
				// parsed if board info already exists with boardVer of 30 or more.
				if(cmd.id == SerialCommand.CMD_BOARD_INFO || (info != null && info.boardVer >= 30)) {
					info = BoardInfo.parse(cmd);
					logger.info(info.toString());
					// When an old-style reply reports boardVer of 30 or more, the extended info is
					// requested instead of updating the UI; the UI is refreshed once a reply needs
					// no follow-up.
					if(info.boardVer >= 30 && cmd.id == SerialCommand.CMD_BOARD_INFO)
						SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_BOARD_INFO_3));
					else try {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								CallaLinApp.mainView.updateBoardInfo();
							}
						});
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SerialCommand.CMD_REALTIME_DATA_3:
			case SerialCommand.CMD_REALTIME_DATA_4:
			case SerialCommand.CMD_REALTIME_DATA:
				RealtimeData.parse(cmd);
				break;
			case SerialCommand.CMD_READ_PARAMS_3:
			case SerialCommand.CMD_READ_PARAMS_EXT:
			case SerialCommand.CMD_READ_ADJ_VARS_CFG:	
			case SerialCommand.CMD_READ_PARAMS:
				SerialCommandProcessor.onReadParamsCmd(cmd);
				break;
			case SerialCommand.CMD_DEBUG_VARS_3:
				DebugVars.parse(cmd);
				break;				
			case SerialCommand.CMD_DEBUG_VARS_INFO_3:
				DebugVars.parseInfo(cmd);
				break;
			case SerialCommand.CMD_AUTO_PID:
				// Declared final so the anonymous Runnable can capture it for the event thread.
				final AutoPIDInfo p = AutoPIDInfo.parse(cmd);				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						CallaLinApp.mainView.updateAutoPIDInfo(p);
					}
				});
				
				break;
			case SerialCommand.CMD_READ_PROFILE_NAMES:
				// Profile names are dropped if no board info has been parsed yet.
				if(BoardInfo.getBoardInfo() != null) {
					BoardInfo.getBoardInfo().parseProfileNames(cmd);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							CallaLinApp.mainView.updateProfileNames();
						}
					});					
				}
				break;
			case SerialCommand.CMD_CONFIRM: {
				// The first payload byte is the id of the command being confirmed; this moves the
				// read cursor forward by one before anything below sees the command.
				int c = cmd.readByte();
				commandIdForListener = c;
				logger.debug("Command c ("+ c +") confirmed.");

				switch(c) {
				case SerialCommand.CMD_WRITE_PARAMS_3:
				case SerialCommand.CMD_WRITE_PARAMS_EXT:
				case SerialCommand.CMD_WRITE_ADJ_VARS_CFG:
				case SerialCommand.CMD_WRITE_PARAMS:
					// The handler also gets the confirmation command with its cursor just past the
					// confirmed id, so any further payload bytes are read from there.
					SerialCommandProcessor.onWriteCmdConfirmation(c, cmd);
					break;
				case SerialCommand.CMD_CALIB_GYRO:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.gyro_calibration"));
					break; 
				case SerialCommand.CMD_CALIB_ACC:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.acc_calibration"));
					break;
				case SerialCommand.CMD_CALIB_EXT_GAIN:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.ext_gain_calibration"));
					break;
				case SerialCommand.CMD_CALIB_POLES:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.poles_calibration"));
					break;
				case SerialCommand.CMD_MOTORS_OFF:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.motors_off"));
					break;
				case SerialCommand.CMD_MOTORS_ON:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.motors_on"));
					break;
				case SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4:
				case SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.encoder_calibration"));
					break;
				case SerialCommand.CMD_AUTO_PID:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.auto_pid_started"));
					break;
				case SerialCommand.CMD_WRITE_LICENSE:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.license_written"));
					break;
				case SerialCommand.CMD_ACTIVATE:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.activation_sent"));
					break;
				// An EEPROM write confirmation deliberately sets no status text.
				case SerialCommand.CMD_EEPROM_WRITE:
					break;
				default:
					// Any other confirmed id falls back to a generic "command sent" status.
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.command_sent"));
					break;
				}
				}
				break;
			case SerialCommand.CMD_ADJ_VARS_STATE:
					RealtimeData.parseCmdAdjVarsState(cmd);
					break;
			case SerialCommand.CMD_RESET:		
				ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.reset"));
				// && binds tighter than ||: reconnect when board info has CONNECTION_FLAG_USB set,
				// or when serial communication is inactive. Runs on its own thread so
				// dispatching is not blocked.
				if(BoardInfo.getBoardInfo() != null && (BoardInfo.getBoardInfo().connectionFlags & BoardInfo.CONNECTION_FLAG_USB) != 0 ||
						!CallaLinApp.mainView.isSerialCommunicationActive())
					new Thread() {
						@Override
						public void run() {
							ConnectThread.reconnect(3000);									
						}
					}.start();																					
				break;

			case SerialCommand.CMD_SYSTEM_STATE:
				final String infoStr = BoardInfo.parseCmdSytemState(cmd);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						CallaLinApp.mainView.debugMessage(infoStr);
					} 
				});
				break;
			case SerialCommand.CMD_SCRIPT_DEBUG:
				ScriptParser.parseCmdScriptDebug(cmd);
				break;
			case SerialCommand.CMD_SIGN_MESSAGE:
					logger.trace("Parsing sign message result...");
					SerialCommandSignMessageImpl sign = SerialCommandSignMessageImpl.parse(cmd);
					logger.trace(sign.toString());
				break;
			case SerialCommand.CMD_BODE_TEST_DATA:
				BodeTest.parse_data(cmd);
			    break;
			case SerialCommand.CMD_BODE_TEST_START_STOP:
				BodeTest.parse_stop(cmd);
			    break;
			}
			
			// Listeners run only when the switch completed without an exception. They get the same
			// command object, so its read cursor may already sit where a parser left it.
			Integer key = commandIdForListener;
			
			if(listeners.containsKey(key)) {
				logger.debug("Firing matched listeners...");
				
			    CopyOnWriteArrayList<CommandResponseListener> matchedListeners = listeners.get(key);
			     
				if(matchedListeners != null) {
					for(CommandResponseListener listener: matchedListeners) {
						// Each callback runs while holding the listener's own monitor, and
						// notifyAll then wakes any thread waiting on that listener object for the
						// response. The list is copy-on-write, so listeners added or removed
						// during this loop do not disturb it.
						synchronized(listener) {
							listener.onCommandReceived(cmd);
							listener.notifyAll();
						}
					}
				}
			} 
		   
			SerialCommandProcessor.debugSerialCommand(cmd, "in");
			
			return true;
		} catch (IOException e) {
			logger.warn("Error dispatching command " + cmd.id + ": " + e.toString());
			ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception; a normal dispatch returns true above.
		return false;
	}
	
}
