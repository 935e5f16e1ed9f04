/*
 * Receives short status texts, such as the upgrader's current step.
 */
package sbgc.service.upgrade;

public interface IStatusListener {
	void onStatusChange(String status);
}
