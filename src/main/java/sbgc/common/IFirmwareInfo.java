/*
 * Read-only accessors for firmware version, version id, description and date.
 */
package sbgc.common;

import java.util.Date;

public interface IFirmwareInfo {
	int getVersion();

	int getVersionId();

	String getDescription();

	Date getRegDate();
}
