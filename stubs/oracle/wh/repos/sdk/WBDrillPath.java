/*
 * Stand-in for the repository SDK: a drill path, which may belong to a dimension role.
 */
package oracle.wh.repos.sdk;

import oracle.wh.repos.sdk.dimensional.WBDimensionRole;

/**
 * A drill path.
 */
public interface WBDrillPath
{
	/**
	 * @return the dimension role, or null
	 */
	public WBDimensionRole getRelatedDimensionRole();
}
