/*
 * Mutable pair of battery type and cell count, both public ints.
 */
package sbgc.object;

public class BatInfo {
	public int type;
	public int cells;

	public BatInfo(int type, int cells) {
		this.type = type;
		this.cells = cells;
	}
}
