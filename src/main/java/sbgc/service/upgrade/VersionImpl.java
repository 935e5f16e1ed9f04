/*
 * Holds a packed firmware version and shows it through FirmwareInfoImpl's version name, as in the
 * upgrader's download status.
 */
package sbgc.service.upgrade;

import sbgc.common.FirmwareInfoImpl;

public class VersionImpl implements IVersion {
	private final int fullVer;

	public VersionImpl(int fullVer) {
		this.fullVer = fullVer;
	}

	@Override
	public int getFullVer() {
		return fullVer;
	}

	@Override
	public String toString() {
		return FirmwareInfoImpl.getVersionName(fullVer);
	}
}
