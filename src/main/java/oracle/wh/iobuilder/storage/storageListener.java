/*
 * Marks a party of the storage handler.
 */
package oracle.wh.iobuilder.storage;

/**
 * A listener of the storage handler.
 */
public interface storageListener
{
}
