/*
 * Stand-in for the repository SDK: an expression reference, a derived SCO under a query item.
 */
package oracle.wh.repos.sdk;

/**
 * An expression reference.
 */
public class WBQueryExpRef extends WBDerivedSCO
{
	WBQueryExpRef(String name)
	{
		super(name);
	}
}
