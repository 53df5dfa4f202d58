/*
 * Stand-in for the repository SDK: a role that a dimension plays for a query object.
 */
package oracle.wh.repos.sdk.dimensional;

/**
 * A dimension role, compared by identity.
 */
public class WBDimensionRole
{
}
