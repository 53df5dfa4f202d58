/*
 * Stand-in for the repository SDK: the lock service, which opens edit and delete locks on objects
 * and closes them by id.
 */
package oracle.wh.repos.sdk;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the open locks, each under the id it was handed out with.
 */
public class WBConcurrencyControl
{
	private int		m_nextId	= 1;
	private Hashtable	m_editLocks	= new Hashtable();
	private Hashtable	m_deleteLocks	= new Hashtable();

	/**
	 * Opens an edit lock on the given objects.
	 * @return the id that closes it
	 */
	public synchronized int openComponentsForEdit(WBContext[] contexts)
	{
		m_editLocks.put(new Integer(m_nextId), contexts.clone());
		return m_nextId++;
	}

	/**
	 * Closes an edit lock.
	 */
	public synchronized void closeComponentsForEdit(int id)
	{
		m_editLocks.remove(new Integer(id));
	}

	/**
	 * Opens a delete lock on the given objects.
	 * @return the id that closes it
	 */
	public synchronized int openComponentsForDelete(WBContext[] contexts)
	{
		m_deleteLocks.put(new Integer(m_nextId), contexts.clone());
		return m_nextId++;
	}

	/**
	 * Closes a delete lock.
	 */
	public synchronized void closeComponentsForDelete(int id)
	{
		m_deleteLocks.remove(new Integer(id));
	}

	/**
	 * @return true while an edit or delete lock on the object is open
	 */
	public synchronized boolean isLocked(WBContext context)
	{
		return isIn(m_editLocks, context) || isIn(m_deleteLocks, context);
	}

	private static boolean isIn(Hashtable locks, WBContext context)
	{
		for(Enumeration e = locks.elements(); e.hasMoreElements();)
		{
			WBContext[] contexts = (WBContext[])e.nextElement();
			for(int i=0; i<contexts.length; i++)
			{
				if(contexts[i] == context)
					return true;
			}
		}
		return false;
	}
}
