package sbgc.script_parser.manager;

/**
 * Exception happens while reading binary file. Prompts incorrect content of binary file
 * 
 */
public class BinaryReadException extends Exception
{
    /**
     * The message is a resource-map text chosen by BinaryReader.
     */
    public BinaryReadException(String message)
    {
        super(message);
    }
}
