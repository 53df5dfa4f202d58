/*
 * Checked exception of the library: its message is the text of a message key, formatted by
 * iobuilderNLS with up to two arguments or with the exception it caught.
 */
package oracle.wh.iobuilder;

/**
 * An error of the library, built from a message key.
 */
public class iobuilderException extends Exception
{
	private Throwable m_caught = null;

	/**
	 * @param key the message key
	 */
	public iobuilderException(String key)
	{
		super(iobuilderNLS.formatNLSMessage(key, (Object[])null));
	}

	/**
	 * @param key the message key
	 * @param arg the value for place {0}
	 */
	public iobuilderException(String key, Object arg)
	{
		super(iobuilderNLS.formatNLSMessage(key, new Object[] {arg}));
	}

	/**
	 * @param key the message key
	 * @param arg1 the value for place {0}
	 * @param arg2 the value for place {1}
	 */
	public iobuilderException(String key, Object arg1, Object arg2)
	{
		super(iobuilderNLS.formatNLSMessage(key, new Object[] {arg1, arg2}));
	}

	/**
	 * @param key the message key, whose place {0} gets the caught exception
	 * @param caught the exception that caused this one
	 */
	public iobuilderException(String key, Throwable caught)
	{
		super(iobuilderNLS.formatNLSMessage(key, new Object[] {caught}), caught);
		m_caught = caught;
	}

	/**
	 * @return the exception that caused this one, or null
	 */
	public Throwable getCaughtException()
	{
		return m_caught;
	}
}
