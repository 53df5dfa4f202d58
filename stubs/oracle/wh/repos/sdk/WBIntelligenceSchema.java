/*
 * Stand-in for the repository SDK: an intelligence schema, which owns query objects, business
 * areas and derivation sets.
 */
package oracle.wh.repos.sdk;

import java.util.Vector;

import oracle.wh.repos.sdk.exceptions.WBLengthException;
import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

/**
 * The application and folder that derived intelligence objects are created in.
 */
public class WBIntelligenceSchema extends WBElement implements WBApplication, WBFolder
{
	/**
	 * Creates an empty schema.
	 */
	public WBIntelligenceSchema(String name)
	{
		super(name);
	}

	/**
	 * Creates a query object in this schema.
	 */
	public WBQueryObject createQueryObject(String name) throws WBNameSpaceException, WBLengthException
	{
		WBQueryObject qo = new WBQueryObject(name);
		addChild(qo);
		return qo;
	}

	/**
	 * Creates a business area in this schema.
	 */
	public WBIntelligenceBusinessArea createIntelligenceBusinessArea(String name) throws WBNameSpaceException, WBLengthException
	{
		WBIntelligenceBusinessArea ba = new WBIntelligenceBusinessArea(name);
		addChild(ba);
		return ba;
	}

	/**
	 * Creates a derivation set in this schema.
	 */
	public WBDerivationSet createDerivationSet(String name) throws WBNameSpaceException, WBLengthException
	{
		WBDerivationSet set = new WBDerivationSet(name);
		addChild(set);
		return set;
	}

	/**
	 * @return the contexts of the business areas of this schema
	 */
	public WBContext[] getIntelligenceBusinessAreaContexts()
	{
		Vector bas = getChildren(WBIntelligenceBusinessArea.class);
		WBContext[] ret = new WBContext[bas.size()];
		for(int i=0; i<ret.length; i++)
			ret[i] = ((WBElement)bas.elementAt(i)).getContext();
		return ret;
	}
}
