/*
 * Stand-in for the repository SDK: a source second class object (a column, say) of a source FCO.
 */
package oracle.wh.repos.sdk;

import java.util.Vector;

/**
 * A source SCO and the derived FCOs that have it as their direct source.
 */
public class WBDerivationSourceSCO extends WBElement
{
	Vector m_derived = new Vector();

	WBDerivationSourceSCO(String name)
	{
		super(name);
	}

	/**
	 * @return the derived FCOs that have this SCO as their direct source
	 */
	public WBDerivedFCO[] getWBDerivedFCOs()
	{
		return (WBDerivedFCO[])valid(m_derived).toArray(new WBDerivedFCO[0]);
	}
}
