/*
 * Base of the coordinators: holds the destination schema and business areas of a session, the
 * tables a run fills (derived FCOs and what each was derived from) with a flag saying whether they
 * are valid, and shows messages to the user.
 */
package oracle.wh.iobuilder.coordinator;

import java.util.Hashtable;
import java.util.Vector;

import oracle.wh.iobuilder.iobuilderNLS;
import oracle.wh.repos.sdk.WBApplication;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;

/**
 * A session against one destination schema and its business areas.
 */
public class coordinator
{
	/**
	 * Schema that derived objects are created in.
	 */
	protected WBApplication	m_dstSchema	= null;
	/**
	 * Business areas that derived query objects are added to.
	 */
	protected Vector	m_dstBAs	= new Vector();
	/**
	 * Filled by a run: each source mapped to a Vector of the FCOs derived from it.
	 */
	protected Hashtable	m_cache		= new Hashtable();
	/**
	 * Filled by a run: each derived FCO mapped to the source it was derived from.
	 */
	protected Hashtable	m_dFromMap	= new Hashtable();
	private boolean		m_cacheValid	= false;

	/**
	 * @param dstSchema destination schema
	 * @param dstBA destination business area, or null for none
	 */
	public coordinator(WBApplication dstSchema, WBIntelligenceBusinessArea dstBA)
	{
		m_dstSchema = dstSchema;
		if(dstBA != null)
			addDestinationBA(dstBA);
	}

	/**
	 * Adds a destination business area.
	 */
	public void addDestinationBA(WBIntelligenceBusinessArea dstBA)
	{
		m_dstBAs.add(dstBA);
	}

	/**
	 * @return true when the last run completed, so the run tables hold all it derived
	 */
	public boolean isCacheValid()
	{
		return m_cacheValid;
	}

	/**
	 * Marks the run tables valid or not.
	 */
	public void setCacheValid(boolean valid)
	{
		m_cacheValid = valid;
	}

	/**
	 * Shows a message to the user on standard output.
	 * @param msgType 0 trace, 1 info, 2 warning, 3 error
	 * @param formattedMsg the text of the message
	 */
	public void message(int msgType, String formattedMsg)
	{
		System.out.println(formattedMsg);
	}

	/**
	 * Formats a message key with one argument and passes the text to message(int, String).
	 */
	public void message(int msgType, String key, Object arg)
	{
		message(msgType, iobuilderNLS.formatNLSMessage(key, new Object[] {arg}));
	}

	/**
	 * Formats a message key with two arguments and passes the text to message(int, String).
	 */
	public void message(int msgType, String key, Object arg1, Object arg2)
	{
		message(msgType, iobuilderNLS.formatNLSMessage(key, new Object[] {arg1, arg2}));
	}

	/**
	 * Formats a message key with three arguments and passes the text to message(int, String).
	 */
	public void message(int msgType, String key, Object arg1, Object arg2, Object arg3)
	{
		message(msgType, iobuilderNLS.formatNLSMessage(key, new Object[] {arg1, arg2, arg3}));
	}
}
