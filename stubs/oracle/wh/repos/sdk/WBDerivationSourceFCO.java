/*
 * Stand-in for the repository SDK: a source first class object (a table, say) that intelligence
 * objects are derived from, with its source SCOs (columns, say).
 */
package oracle.wh.repos.sdk;

import java.util.Vector;

import oracle.wh.repos.sdk.exceptions.WBLengthException;
import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

/**
 * A source FCO, its SCOs, the source FCOs it refers to, and what was derived from it.
 */
public class WBDerivationSourceFCO extends WBEntity
{
	Vector m_sets = new Vector();
	Vector m_derived = new Vector();
	private Vector m_references = new Vector();

	/**
	 * Creates a source FCO with no SCOs.
	 */
	public WBDerivationSourceFCO(String name)
	{
		super(name);
	}

	/**
	 * Creates a source SCO in this FCO.
	 */
	public WBDerivationSourceSCO createDerivationSourceSCO(String name) throws WBNameSpaceException, WBLengthException
	{
		WBDerivationSourceSCO sco = new WBDerivationSourceSCO(name);
		addChild(sco);
		return sco;
	}

	/**
	 * @return the SCOs of this FCO in creation order
	 */
	public WBDerivationSourceSCO[] getDerivationSourceSCOs()
	{
		return (WBDerivationSourceSCO[])getChildren(WBDerivationSourceSCO.class).toArray(new WBDerivationSourceSCO[0]);
	}

	/**
	 * Records that this FCO refers to another source FCO.
	 */
	public void addReferencedFCO(WBDerivationSourceFCO fco)
	{
		m_references.add(fco);
	}

	/**
	 * @return the source FCOs this FCO refers to
	 */
	public WBDerivationSourceFCO[] getReferencedFCOs()
	{
		return (WBDerivationSourceFCO[])valid(m_references).toArray(new WBDerivationSourceFCO[0]);
	}

	/**
	 * @return the derivation sets that have this FCO as their source
	 */
	public WBDerivationSet[] getDerivationSets()
	{
		return (WBDerivationSet[])valid(m_sets).toArray(new WBDerivationSet[0]);
	}

	/**
	 * @return the derived FCOs that have this FCO as their source
	 */
	public WBDerivedFCO[] getWBDerivedFCOs()
	{
		return (WBDerivedFCO[])valid(m_derived).toArray(new WBDerivedFCO[0]);
	}
}
