/*
 * Stand-in for the repository SDK: a query object, the derived FCO of an intelligence schema, with
 * its query items and an optional dimension role.
 */
package oracle.wh.repos.sdk;

import oracle.wh.repos.sdk.dimensional.WBDimensionRole;
import oracle.wh.repos.sdk.exceptions.WBLengthException;
import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

/**
 * A query object.
 */
public class WBQueryObject extends WBDerivedFCO
{
	private WBDimensionRole m_dimRole = null;

	WBQueryObject(String name)
	{
		super(name);
	}

	/**
	 * Creates a query item in this query object.
	 */
	public WBQueryItem createWBQueryItem(String name) throws WBNameSpaceException, WBLengthException
	{
		WBQueryItem item = new WBQueryItem(name);
		addChild(item);
		item.setWBDerivedFCO(this);
		return item;
	}

	/**
	 * @return the dimension role, or null
	 */
	public WBDimensionRole getRelatedDimensionRole()
	{
		return m_dimRole;
	}

	/**
	 * Sets the dimension role; null for none.
	 */
	public void setRelatedDimensionRole(WBDimensionRole dimRole)
	{
		m_dimRole = dimRole;
	}
}
