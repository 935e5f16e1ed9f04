/*
 * Keeps the debug variables the board describes, then fills in their values. parseInfo() must run
 * first. It decodes each name, type byte and array size into a new list, swaps that list into
 * place and then adds each variable to the main view. parse() then reads one value per variable,
 * in list order. get() looks a variable up by name through the byName index.
 */
package sbgc.object;

import java.io.IOException;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import sbgc.service.SerialCommand;

import callalin.CallaLinApp;

public class DebugVars {
	
	private static DebugVar[] vars = null;
	private static HashMap<String, Integer> byName = new HashMap<String, Integer>();
	
	public static void parseInfo(SerialCommand cmd) throws IOException {
		// The packed type byte is split three ways: bits 0-3 give the value type, bits 6-7 stay in
		// place as flags, and bits 4-5 hold the axis plus one. For example 0x53 gives type 3,
		// flags 0x40 and axis ((0x10) >> 4) - 1 = 0. Bits 4-5 equal to zero give axis -1.
		int size = cmd.readByte();
		DebugVar[] tmp_vars = new DebugVar[size];
		for (int i = 0; i < size; i++) {
			DebugVar var = new DebugVar();
			var.name = cmd.readString();
			int type = cmd.readByte();
			var.type = type & 0xF;
			var.flags = type & 0xC0;
			var.axis = ((type & 0x30) >> 4) - 1;
			var.arr_size = cmd.readWordUnsigned();
			tmp_vars[i] = var;
			// byName is never cleared, so get() checks the stored index against the current list
			// and the name found there.
			byName.put(var.name, i);
		}
		cmd.checkFinished();
		// The new list replaces vars only after checkFinished succeeds, so a packet that fails to
		// parse leaves the previous list in use.
		vars = tmp_vars;
		
		
		try {
			// invokeAndWait blocks this thread until the view has added every variable. Any
			// exception from the view is ignored.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					for (DebugVar v : vars) {
						CallaLinApp.mainView.addDebugVar(v);
					}
				}
			});
		} catch (Exception e) {
			//ignore
		}
	}
	
	/**
	 * Values are read in the same order as the list from parseInfo, so the packet must follow that
	 * order. Type 7 floats are cut down to int. An unknown type throws after the earlier variables
	 * have already been updated. Nothing happens before parseInfo has run.
	 */
	public static void parse(SerialCommand cmd) throws IOException {
		if (vars != null) {
			for (DebugVar v : vars) {
				switch (v.type) {
				case 1:
					v.value = cmd.readByte();
					break;
				case 2:
					v.value = cmd.readByteSigned();
					break;
				case 3:
					v.value = cmd.readWordUnsigned();
					break;
				case 4:
					v.value = cmd.readWord();
					break;
				case 5:
					v.value = (int)cmd.readDWordUnsigned();
					break;
				case 6:
					v.value = (int)cmd.readDWord();
					break;
				case 7:
					v.value = (int)cmd.readFloat();
					break;
				default:
					throw new IOException("Unsupported var type: " + v.type);
				}
			}
		}
	}

	public static boolean hasInfo() {
		return vars != null;
	}

	public static DebugVar[] getVars() {
		return vars;
	}

	public static void setVars(DebugVar[] _vars) {
		vars = _vars;
	}
	
	public static DebugVar get(String name) {
		if (vars != null) {
			Integer i = byName.get(name);
			if (i != null && i < vars.length && vars[i].name.equals(name)) {
				return vars[i];
			}
		}
		return null;
	}
	
}
