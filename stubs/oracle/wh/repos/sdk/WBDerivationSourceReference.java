/*
 * Stand-in for the repository SDK: a further source of a derived FCO, owned by that FCO.
 */
package oracle.wh.repos.sdk;

/**
 * Names one more source SCO of the derived FCO that owns it.
 */
public class WBDerivationSourceReference extends WBDerivedSCO
{
	WBDerivationSourceReference()
	{
		super(null);
	}

	/**
	 * @return the FCO that owns this reference
	 */
	public WBDerivedFCO getParentWBDerivedFCO()
	{
		return (WBDerivedFCO)getOwner();
	}
}
