/*
 * Stand-in for the repository SDK: a derived first class object, with its source, its parent and
 * child FCOs, its SCOs, its source references and the links of derivation sets to it.
 */
package oracle.wh.repos.sdk;

import java.util.Vector;

/**
 * A first class object derived from a source FCO or a source SCO.
 */
public class WBDerivedFCO extends WBEntity
{
	private WBDerivationSourceFCO	m_sourceFCO	= null;
	private WBDerivationSourceSCO	m_sourceSCO	= null;
	private WBDerivedFCO		m_parent	= null;
	private Vector			m_childFCOs	= new Vector();
	Vector				m_scos		= new Vector();
	Vector				m_links		= new Vector();

	WBDerivedFCO(String name)
	{
		super(name);
	}

	/**
	 * @return the class name without its package and its WB prefix, e.g. QueryObject
	 */
	public String getBaseClassName()
	{
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 3);
	}

	/**
	 * @return the source FCO, or null
	 */
	public WBDerivationSourceFCO getWBDerivationSourceFCO()
	{
		return m_sourceFCO;
	}

	/**
	 * Sets the source FCO, which then lists this object among its derived FCOs.
	 */
	public void setWBDerivationSourceFCO(WBDerivationSourceFCO source)
	{
		if(m_sourceFCO != null)
			m_sourceFCO.m_derived.remove(this);
		m_sourceFCO = source;
		if(source != null)
			source.m_derived.add(this);
	}

	/**
	 * @return the direct source SCO, or null
	 */
	public WBDerivationSourceSCO getWBDerivationSourceSCO()
	{
		return m_sourceSCO;
	}

	/**
	 * Sets the direct source SCO, which then lists this object among its derived FCOs.
	 */
	public void setWBDerivationSourceSCO(WBDerivationSourceSCO source)
	{
		if(m_sourceSCO != null)
			m_sourceSCO.m_derived.remove(this);
		m_sourceSCO = source;
		if(source != null)
			source.m_derived.add(this);
	}

	/**
	 * @return the parent FCO, or null
	 */
	public WBDerivedFCO getParentWBDerivedFCO()
	{
		return m_parent;
	}

	/**
	 * Sets the parent FCO, which then lists this object among its children.
	 */
	public void setParentWBDerivedFCO(WBDerivedFCO parent)
	{
		if(m_parent != null)
			m_parent.m_childFCOs.remove(this);
		m_parent = parent;
		if(parent != null)
			parent.m_childFCOs.add(this);
	}

	/**
	 * @return the FCOs that have this one as parent
	 */
	public WBDerivedFCO[] getChildWBDerivedFCOs()
	{
		return (WBDerivedFCO[])valid(m_childFCOs).toArray(new WBDerivedFCO[0]);
	}

	/**
	 * @return the SCOs that belong to this FCO
	 */
	public WBDerivedSCO[] getWBDerivedSCOs()
	{
		return (WBDerivedSCO[])valid(m_scos).toArray(new WBDerivedSCO[0]);
	}

	/**
	 * Creates a source reference owned by this FCO.
	 */
	public WBDerivationSourceReference createWBDerivationSourceReference()
	{
		WBDerivationSourceReference ref = new WBDerivationSourceReference();
		own(ref);
		return ref;
	}

	/**
	 * @return the source references owned by this FCO
	 */
	public WBDerivationSourceReference[] getWBDerivationSourceReferences()
	{
		return (WBDerivationSourceReference[])getChildren(WBDerivationSourceReference.class).toArray(new WBDerivationSourceReference[0]);
	}

	/**
	 * Deletes the FCO, what it owns and the derivation links to it.
	 */
	public void delete()
	{
		super.delete();
		Vector links = new Vector(m_links);
		for(int i=0; i<links.size(); i++)
			((WBDerivationLink)links.elementAt(i)).delete();
	}
}
