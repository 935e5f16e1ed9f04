package sbgc.object;

import java.io.IOException;

import sbgc.service.SerialCommand;

/**
 * Progress of the automatic PID tuning (CMD_AUTO_PID from the board): the current P, I, D per
 * axis, the axis being tuned and the tuning progress in percent.
 */
public class AutoPIDInfo {
	public int[] P = new int[3];
	public int[] I = new int[3];
	public int[] D = new int[3];
	public int axis;
	public int progress;

	public static AutoPIDInfo parse(SerialCommand cmd) throws IOException {
		AutoPIDInfo info = new AutoPIDInfo();
		for(int i = 0; i < 3; i++) {
			info.P[i] = cmd.readByte();
			info.I[i] = cmd.readByte();
			info.D[i] = cmd.readByte();
		}
		info.axis = cmd.readByte();
		info.progress = cmd.readByte();
		cmd.checkFinished();
		return info;
	}
}
