/*
 * Stand-in for the repository SDK: a query item, the derived SCO of a query object.
 */
package oracle.wh.repos.sdk;

import oracle.wh.repos.sdk.exceptions.WBLengthException;
import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

/**
 * A query item.
 */
public class WBQueryItem extends WBDerivedSCO
{
	WBQueryItem(String name)
	{
		super(name);
	}

	/**
	 * Creates an expression reference under this item.
	 */
	public WBQueryExpRef createQueryExpRef(String name) throws WBNameSpaceException, WBLengthException
	{
		WBQueryExpRef ref = new WBQueryExpRef(name);
		addChild(ref);
		return ref;
	}
}
