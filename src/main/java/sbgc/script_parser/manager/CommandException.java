package sbgc.script_parser.manager;

/**
 * Contains information about script code parsing error
 * 
 */
public class CommandException 
{
	/** Contains description of error */
	private String	description;
	/** Line number where error occurred */
	private int		lineNum;
	/** Symbol number where error occurred */
	private int		symbolNum;
	/** Text describing exception (suggestions to fix) */
	private String	hint;

	/**
	 * Not a Throwable: a plain record of one parse error, gathered into a ParserException.
	 */
	public CommandException(String description, int lineNum, int symbolNum, String hint)
	{
		this.description = description;
		this.lineNum = lineNum;
		this.symbolNum = symbolNum;
		this.hint = hint;
	}

	public String getDescription() {
		return description;
	}

	public int getLineNum() {
		return lineNum;
	}

	public int getSymbolNum() {
		return symbolNum;
	}

	public String getHint() {
		return hint;
	}

	public String toString()
	{
		// The trailing newline lets ParserException concatenate entries into one line per error.
		return description + ", line: " + lineNum + "\n";
	}
}
