/*
 * Stand-in for the repository SDK: a derived second class object, with its source SCO and the
 * derived FCO it belongs to.
 */
package oracle.wh.repos.sdk;

/**
 * A second class object derived from a source SCO.
 */
public class WBDerivedSCO extends WBElement
{
	private WBDerivationSourceSCO	m_sourceSCO	= null;
	private WBDerivedFCO		m_fco		= null;

	WBDerivedSCO(String name)
	{
		super(name);
	}

	/**
	 * @return the source SCO, or null
	 */
	public WBDerivationSourceSCO getWBDerivationSourceSCO()
	{
		return m_sourceSCO;
	}

	/**
	 * Sets the source SCO.
	 */
	public void setWBDerivationSourceSCO(WBDerivationSourceSCO source)
	{
		m_sourceSCO = source;
	}

	/**
	 * @return the FCO this SCO belongs to, or null
	 */
	public WBDerivedFCO getWBDerivedFCO()
	{
		return m_fco;
	}

	/**
	 * Sets the FCO this SCO belongs to, which then lists it among its SCOs.
	 */
	public void setWBDerivedFCO(WBDerivedFCO fco)
	{
		if(m_fco != null)
			m_fco.m_scos.remove(this);
		m_fco = fco;
		if(fco != null)
			fco.m_scos.add(this);
	}

	/**
	 * @return the object that owns this SCO: its FCO, or the SCO it was created under
	 */
	public WBElement retrieveAggregateParent()
	{
		return getOwner();
	}
}
