/*
 * Stand-in for the repository SDK: an object whose names and descriptions are kept per language.
 */
package oracle.wh.repos.sdk;

import java.util.Hashtable;

import oracle.wh.repos.sdk.exceptions.WBLengthException;
import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

/**
 * Translations of an object, keyed by the language's ISO id.
 */
public interface WBMLSTranslatable
{
	/**
	 * @return the translated logical names, keyed by ISO id
	 */
	public Hashtable getMLSLogicalNames();

	/**
	 * @return the translated descriptions, keyed by ISO id
	 */
	public Hashtable getMLSDescriptions();

	/**
	 * @return the translated logical name, or null
	 */
	public String getMLSLogicalName(String ISOID);

	/**
	 * @return true when the object has a translation in that language
	 */
	public boolean doesTranslationExist(String ISOID);

	/**
	 * Adds a translation; the description may be null.
	 */
	public void createTranslation(String ISOID, String name, String description) throws WBNameSpaceException, WBLengthException;

	/**
	 * Changes a translated logical name.
	 */
	public void setMLSLogicalName(String ISOID, String name) throws WBNameSpaceException, WBLengthException;

	/**
	 * Changes a translated description.
	 */
	public void setMLSDescription(String ISOID, String description);
}
