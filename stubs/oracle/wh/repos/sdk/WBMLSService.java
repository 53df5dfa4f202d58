/*
 * Stand-in for the repository SDK: the multi-language service, which knows the languages that
 * objects may be translated into.
 */
package oracle.wh.repos.sdk;

import java.util.Hashtable;

/**
 * The supported languages, keyed by ISO id.
 */
public class WBMLSService
{
	private Hashtable m_languages = new Hashtable();

	/**
	 * @return the supported languages: ISO id to language name
	 */
	public Hashtable getSupportedLanguages()
	{
		return m_languages;
	}

	/**
	 * Adds a supported language.
	 */
	public void addSupportedLanguage(String ISOID, String name)
	{
		m_languages.put(ISOID, name);
	}
}
