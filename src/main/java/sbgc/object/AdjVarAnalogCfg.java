/*
 * Holds one analog slot as four ints, each read from and written to a SerialCommand as one byte in
 * the same order: srcCh, varId, min, max. copyOf and equals work on all four fields.
 */
package sbgc.object;

import java.io.IOException;

import sbgc.service.SerialCommand;

/**
 * Analog slot of the adjustable variables: an RC source channel drives the variable varId between
 * min and max. 4 bytes on the wire.
 */
public class AdjVarAnalogCfg {
	public int srcCh = 0;
	public int varId = 0;
	public int min = 0;
	public int max = 0;

	public void readCfgCmd(SerialCommand cmd) throws IOException {
		srcCh = cmd.readByte();
		varId = cmd.readByte();
		min = cmd.readByte();
		max = cmd.readByte();
	}

	public void writeCfgCmd(SerialCommand cmd) throws IOException {
		cmd.writeByte(srcCh);
		cmd.writeByte(varId);
		cmd.writeByte(min);
		cmd.writeByte(max);
	}

	/**
	 * Each element is a new object, so changing the copy leaves src unchanged; a null src or
	 * element throws NullPointerException.
	 */
	public static AdjVarAnalogCfg[] copyOf(AdjVarAnalogCfg[] src) {
		AdjVarAnalogCfg[] copy = new AdjVarAnalogCfg[src.length];
		for(int i = 0; i < src.length; i++) {
			copy[i] = new AdjVarAnalogCfg();
			copy[i].srcCh = src[i].srcCh;
			copy[i].varId = src[i].varId;
			copy[i].min = src[i].min;
			copy[i].max = src[i].max;
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AdjVarAnalogCfg)) return false;
		AdjVarAnalogCfg c = (AdjVarAnalogCfg)o;
		return srcCh == c.srcCh && varId == c.varId && min == c.min && max == c.max;
	}
}
