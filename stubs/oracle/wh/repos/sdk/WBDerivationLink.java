/*
 * Stand-in for the repository SDK: the link from a derivation set to one derived FCO.
 */
package oracle.wh.repos.sdk;

/**
 * Links a derivation set to a derived FCO; it is deleted with that FCO.
 */
public class WBDerivationLink extends WBElement
{
	private WBDerivedFCO m_fco = null;

	WBDerivationLink()
	{
		super(null);
	}

	/**
	 * @return the linked FCO
	 */
	public WBDerivedFCO getDerivedFCO()
	{
		return m_fco;
	}

	/**
	 * Links another FCO.
	 */
	public void setDerivedFCO(WBDerivedFCO fco)
	{
		if(m_fco != null)
			m_fco.m_links.remove(this);
		m_fco = fco;
		if(fco != null)
			fco.m_links.add(this);
	}
}
