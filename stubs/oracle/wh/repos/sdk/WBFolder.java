/*
 * Stand-in for the repository SDK: a folder whose create methods make first class objects.
 */
package oracle.wh.repos.sdk;

/**
 * A folder of first class objects.
 */
public interface WBFolder
{
}
