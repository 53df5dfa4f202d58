/*
 * Stand-in for the repository SDK: the in-memory base of every repository object. It holds the
 * names, description, context and element id, the translations, the owner and owned children, and
 * the delete and invalid state.
 */
package oracle.wh.repos.sdk;

import java.util.Hashtable;
import java.util.Vector;

import oracle.wh.repos.sdk.exceptions.WBLengthException;
import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

/**
 * A repository object. Names and translated names must be unique among the owner's children of
 * the same class and at most MAX_NAME_LENGTH characters long.
 */
public class WBElement implements WBMLSTranslatable
{
	/**
	 * Longest name or translated name the repository accepts.
	 */
	private final static int MAX_NAME_LENGTH = 30;

	private static int s_nextId = 1;

	private String			m_name		= null;
	private String			m_logicalName	= null;
	private String			m_description	= null;
	private WBContext		m_context	= null;
	private WBElement		m_owner		= null;
	private Vector			m_children	= new Vector();
	private Hashtable		m_mlsNames	= new Hashtable();
	private Hashtable		m_mlsDescs	= new Hashtable();
	private boolean			m_invalid	= false;

	/**
	 * Creates an object with the given physical name, which is also its logical name.
	 */
	public WBElement(String name)
	{
		m_name = name;
		m_logicalName = name;
		synchronized(WBElement.class)
		{
			m_context = new WBContext(s_nextId++, this);
		}
	}

	/**
	 * @return the physical name
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * @return the physical name
	 */
	public String getPhysicalName()
	{
		return m_name;
	}

	/**
	 * Renames the object.
	 */
	public void setPhysicalName(String name)
	{
		m_name = name;
	}

	/**
	 * @return the logical name in the base language
	 */
	public String getLogicalName()
	{
		return m_logicalName;
	}

	/**
	 * Sets the logical name in the base language.
	 */
	public void setLogicalName(String name)
	{
		m_logicalName = name;
	}

	/**
	 * @return the description, or null
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * Sets the description.
	 */
	public void setDescription(String description)
	{
		m_description = description;
	}

	/**
	 * @return the context that identifies this object, the same on every call
	 */
	public WBContext getContext()
	{
		return m_context;
	}

	/**
	 * @return the element id, which is also the id of the context
	 */
	public int getElementId()
	{
		return m_context.getId();
	}

	/**
	 * @return true once the object has been deleted
	 */
	public boolean isInvalid()
	{
		return m_invalid;
	}

	/**
	 * Deletes the object and everything it owns, and makes them invalid.
	 */
	public void delete()
	{
		if(m_invalid)
			return;

		Vector children = new Vector(m_children);
		for(int i=0; i<children.size(); i++)
			((WBElement)children.elementAt(i)).delete();

		if(m_owner != null)
			m_owner.m_children.remove(this);
		m_invalid = true;
	}

	/**
	 * @return the object that owns this one, or null
	 */
	protected WBElement getOwner()
	{
		return m_owner;
	}

	/**
	 * Registers a new child under this object after checking its name.
	 */
	protected void addChild(WBElement child) throws WBNameSpaceException, WBLengthException
	{
		child.m_owner = this;
		child.checkName(null, child.getName());
		own(child);
	}

	/**
	 * Registers a new child that has no name under this object.
	 */
	void own(WBElement child)
	{
		child.m_owner = this;
		m_children.add(child);
	}

	/**
	 * @return the children that are instances of the given class, in creation order
	 */
	protected Vector getChildren(Class type)
	{
		Vector ret = new Vector();
		for(int i=0; i<m_children.size(); i++)
		{
			if(type.isInstance(m_children.elementAt(i)))
				ret.add(m_children.elementAt(i));
		}
		return ret;
	}

	/**
	 * @return the given objects without those that have been deleted
	 */
	protected static Vector valid(Vector elems)
	{
		Vector ret = new Vector();
		for(int i=0; i<elems.size(); i++)
		{
			if(!((WBElement)elems.elementAt(i)).isInvalid())
				ret.add(elems.elementAt(i));
		}
		return ret;
	}

	/**
	 * Checks a name, or with an ISO id a translated name, against the length limit and against
	 * the other children of the owner that have the same class.
	 */
	private void checkName(String ISOID, String name) throws WBNameSpaceException, WBLengthException
	{
		if(name.length() > MAX_NAME_LENGTH)
			throw new WBLengthException(name);

		if(m_owner == null)
			return;

		Vector siblings = m_owner.getChildren(getClass());
		for(int i=0; i<siblings.size(); i++)
		{
			WBElement sibling = (WBElement)siblings.elementAt(i);
			String siblingName = ISOID == null ? sibling.getName() : sibling.getMLSLogicalName(ISOID);
			if(sibling != this && name.equals(siblingName))
				throw new WBNameSpaceException(name);
		}
	}

	public Hashtable getMLSLogicalNames()
	{
		return m_mlsNames;
	}

	public Hashtable getMLSDescriptions()
	{
		return m_mlsDescs;
	}

	public String getMLSLogicalName(String ISOID)
	{
		return (String)m_mlsNames.get(ISOID);
	}

	public boolean doesTranslationExist(String ISOID)
	{
		return m_mlsNames.containsKey(ISOID);
	}

	public void createTranslation(String ISOID, String name, String description) throws WBNameSpaceException, WBLengthException
	{
		setMLSLogicalName(ISOID, name);
		setMLSDescription(ISOID, description);
	}

	public void setMLSLogicalName(String ISOID, String name) throws WBNameSpaceException, WBLengthException
	{
		checkName(ISOID, name);
		m_mlsNames.put(ISOID, name);
	}

	public void setMLSDescription(String ISOID, String description)
	{
		if(description != null)
			m_mlsDescs.put(ISOID, description);
	}
}
