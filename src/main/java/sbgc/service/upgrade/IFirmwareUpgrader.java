/*
 * Starts a firmware upgrade; the implementation shown runs it on its own thread.
 */
package sbgc.service.upgrade;

public interface IFirmwareUpgrader {
	void start();
}
