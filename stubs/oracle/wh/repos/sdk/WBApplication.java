/*
 * Stand-in for the repository SDK: an application, the container of first class objects.
 */
package oracle.wh.repos.sdk;

/**
 * An application that owns entities.
 */
public interface WBApplication
{
}
