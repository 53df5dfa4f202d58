/*
 * Chooses a new name when a derived object cannot be created under the name it was given.
 * Callers of the library hand in their own implementation.
 */
package oracle.wh.iobuilder.storage;

/**
 * Resolves name space clashes met while derived objects are created.
 */
public interface storageNameClashResolver
{
	/**
	 * @param type the class of the object being created
	 * @param baseName the name the object was first given
	 * @param lastName the name that was tried last
	 * @param unique how many clashes this object has met so far, from 1
	 * @return the next name to try, or null to give up with the clash error
	 */
	public String nameSpaceClash(Class type, String baseName, String lastName, int unique);
}
