/*
 * Stand-in for the repository SDK: a business area, which lists objects of its schema.
 */
package oracle.wh.repos.sdk;

import java.util.Vector;

import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

/**
 * A named selection of the objects of a schema; two different objects in it may not share a name.
 */
public class WBIntelligenceBusinessArea extends WBEntity
{
	private Vector m_objects = new Vector();

	WBIntelligenceBusinessArea(String name)
	{
		super(name);
	}

	/**
	 * Adds an object; an object already in the area is left as it is.
	 */
	public void addObjectToBusinessArea(WBContext context) throws WBNameSpaceException
	{
		WBElement elem = context.instantiate();
		WBElement[] objects = getObjects();
		for(int i=0; i<objects.length; i++)
		{
			if(objects[i] == elem)
				return;
			if(objects[i].getName().equals(elem.getName()))
				throw new WBNameSpaceException(elem.getName());
		}
		m_objects.add(elem);
	}

	/**
	 * @return the objects in the area that have not been deleted
	 */
	public WBElement[] getObjects()
	{
		return (WBElement[])valid(m_objects).toArray(new WBElement[0]);
	}
}
