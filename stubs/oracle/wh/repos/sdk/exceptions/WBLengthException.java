/*
 * Stand-in for the repository SDK: thrown when a name is longer than the repository accepts.
 */
package oracle.wh.repos.sdk.exceptions;

/**
 * Thrown when a name is longer than the repository accepts; the message is the name.
 */
public class WBLengthException extends Exception
{
	/**
	 * @param name the name that was refused
	 */
	public WBLengthException(String name)
	{
		super(name);
	}
}
