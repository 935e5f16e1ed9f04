package sbgc.object;

/**
 * One debug variable described by the board (CMD_DEBUG_VARS_INFO_3) with its last value.
 */
public class DebugVar {
	public String name;
	public int type;
	public int flags;
	public int axis;
	public int arr_size;
	public int value;
}
