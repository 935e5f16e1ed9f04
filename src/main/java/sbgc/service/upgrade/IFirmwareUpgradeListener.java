package sbgc.service.upgrade;

public interface IFirmwareUpgradeListener extends IProgressListener {
	/**
	 * @param e the error that ended the upgrade, or null on success
	 */
	void onFirmwareUpgradeEnd(Exception e);
}
