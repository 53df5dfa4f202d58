/*
 * Stand-in for the repository SDK: a derivation set, which records what one source FCO derived in
 * a schema through its derivation links.
 */
package oracle.wh.repos.sdk;

/**
 * The derivations of one source FCO in one intelligence schema.
 */
public class WBDerivationSet extends WBEntity
{
	private WBDerivationSourceFCO	m_source	= null;
	private WBDerivationLink	m_rootLink	= null;

	WBDerivationSet(String name)
	{
		super(name);
	}

	/**
	 * @return the source FCO, or null when it has been deleted
	 */
	public WBDerivationSourceFCO getDerivationSourceFCO()
	{
		return (m_source == null || m_source.isInvalid()) ? null : m_source;
	}

	/**
	 * Sets the source FCO, which then lists this set among its sets.
	 */
	public void setDerivationSourceFCO(WBDerivationSourceFCO source)
	{
		if(m_source != null)
			m_source.m_sets.remove(this);
		m_source = source;
		if(source != null)
			source.m_sets.add(this);
	}

	/**
	 * @return the schema the set belongs to
	 */
	public WBIntelligenceSchema getIntelligenceSchema()
	{
		return (WBIntelligenceSchema)getApplication();
	}

	/**
	 * Creates a link from this set to a derived FCO.
	 */
	public WBDerivationLink createDerivationLink(WBDerivedFCO fco)
	{
		WBDerivationLink link = new WBDerivationLink();
		own(link);
		link.setDerivedFCO(fco);
		return link;
	}

	/**
	 * @return the links of this set
	 */
	public WBDerivationLink[] getDerivationLinks()
	{
		return (WBDerivationLink[])getChildren(WBDerivationLink.class).toArray(new WBDerivationLink[0]);
	}

	/**
	 * @return the link to the root FCO, or null
	 */
	public WBDerivationLink getRootLink()
	{
		return (m_rootLink == null || m_rootLink.isInvalid()) ? null : m_rootLink;
	}

	/**
	 * Sets the link to the root FCO; null clears it.
	 */
	public void setRootLink(WBDerivationLink link)
	{
		m_rootLink = link;
	}
}
