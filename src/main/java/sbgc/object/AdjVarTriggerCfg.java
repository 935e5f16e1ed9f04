package sbgc.object;

import java.io.IOException;
import java.util.Arrays;

import sbgc.service.SerialCommand;

/**
 * Trigger slot of the adjustable variables: an RC source channel and the actions run for each of
 * its 5 signal levels. 6 bytes on the wire.
 */
public class AdjVarTriggerCfg {
	public static final int ACTIONS_NUM = 5;

	public int srcCh = 0;
	public int[] action = new int[ACTIONS_NUM];

	public void readCfgCmd(SerialCommand cmd) throws IOException {
		srcCh = cmd.readByte();
		cmd.readByteArr(action);
	}

	public void writeCfgCmd(SerialCommand cmd) throws IOException {
		cmd.writeByte(srcCh);
		cmd.writeByteArr(action);
	}

	public static AdjVarTriggerCfg[] copyOf(AdjVarTriggerCfg[] src) {
		AdjVarTriggerCfg[] copy = new AdjVarTriggerCfg[src.length];
		for(int i = 0; i < src.length; i++) {
			copy[i] = new AdjVarTriggerCfg();
			copy[i].srcCh = src[i].srcCh;
			copy[i].action = Arrays.copyOf(src[i].action, ACTIONS_NUM);
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AdjVarTriggerCfg && srcCh == ((AdjVarTriggerCfg)o).srcCh
				&& Arrays.equals(action, ((AdjVarTriggerCfg)o).action);
	}
}
