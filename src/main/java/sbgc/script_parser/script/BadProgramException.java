/*
 * Checked exception carrying a message when a script program fails verification.
 */
package sbgc.script_parser.script;

public class BadProgramException extends Exception {

    public BadProgramException(String message)
    {
        super(message);        
    }
}
