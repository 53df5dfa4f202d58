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
	public WBDimensionRole getRelatedDimensionRole();
}
