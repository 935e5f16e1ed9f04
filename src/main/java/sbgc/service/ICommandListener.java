package sbgc.service;

/**
 * Receives each command read from the port; returns false for a command it does not know.
 */
public interface ICommandListener {
	boolean serialCommandEvent(SerialCommand cmd);
}
