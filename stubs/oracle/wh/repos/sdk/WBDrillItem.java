/*
 * Stand-in for the repository SDK: a repository type named only in the storage factory's tables.
 */
package oracle.wh.repos.sdk;

public interface WBDrillItem
{
}
