package sbgc.service.upgrade;

public interface IVersion {
	/**
	 * @return the packed version, e.g. 2605 for "2.60 b5"
	 */
	int getFullVer();
}
