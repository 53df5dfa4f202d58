/*
 * Error of the storage handler, built like every library error from a message key.
 */
package oracle.wh.iobuilder.storage;

import oracle.wh.iobuilder.iobuilderException;

/**
 * An error raised while storing derived objects.
 */
public class storageException extends iobuilderException
{
	/**
	 * @param key the message key
	 */
	public storageException(String key)
	{
		super(key);
	}

	/**
	 * @param key the message key
	 * @param arg the value for place {0}
	 */
	public storageException(String key, Object arg)
	{
		super(key, arg);
	}

	/**
	 * @param key the message key, or text that is already formatted
	 * @param caught the exception that caused this one
	 */
	public storageException(String key, Throwable caught)
	{
		super(key, caught);
	}
}
