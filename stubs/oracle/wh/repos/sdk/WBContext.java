/*
 * Stand-in for the repository SDK: the handle that identifies one repository object.
 */
package oracle.wh.repos.sdk;

/**
 * Identifies one repository object by id; each object has exactly one context.
 */
public class WBContext
{
	private int		m_id		= 0;
	private WBElement	m_element	= null;

	WBContext(int id, WBElement element)
	{
		m_id = id;
		m_element = element;
	}

	/**
	 * @return the id of the object, the same as its element id
	 */
	public int getId()
	{
		return m_id;
	}

	/**
	 * @return the object this context identifies
	 */
	public WBElement instantiate()
	{
		return m_element;
	}
}
