/*
 * Stand-in for the repository SDK: thrown when a name is already used in its namespace.
 */
package oracle.wh.repos.sdk.exceptions;

/**
 * Thrown when a name is already used in its namespace; the message is the name.
 */
public class WBNameSpaceException extends Exception
{
	/**
	 * @param name the name that was refused
	 */
	public WBNameSpaceException(String name)
	{
		super(name);
	}
}
