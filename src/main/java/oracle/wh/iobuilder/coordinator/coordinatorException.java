/*
 * Error of a coordinator, built like every library error from a message key.
 */
package oracle.wh.iobuilder.coordinator;

import oracle.wh.iobuilder.iobuilderException;

/**
 * An error raised while a coordinator is set up.
 */
public class coordinatorException extends iobuilderException
{
	/**
	 * @param key the message key, whose place {0} gets the caught exception
	 * @param caught the exception that caused this one
	 */
	public coordinatorException(String key, Throwable caught)
	{
		super(key, caught);
	}
}
