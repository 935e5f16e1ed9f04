/*
 * Wraps the CommandException list collected during one parse in a single checked exception;
 * toString joins each entry's text.
 */
package sbgc.script_parser.manager;

import java.util.List;

/**
 * Reports about parse error(s)
 * 
 */
public class ParserException extends Exception 
{
	private List<CommandException> errors;

	public ParserException(List<CommandException> errors)
	{
		this.errors = errors;
	}

	public List<CommandException> getErrors() {
		return errors;
	}

    @Override
	public String toString()
	{
		int size = errors.size();
		// The error count only sets the initial capacity; the buffer grows as needed.
		StringBuffer stringBuffer = new StringBuffer(size);

		for(int i = 0; i < size; i++){
			stringBuffer.append(errors.get(i).toString());
		}

		return stringBuffer.toString();
	}
}
