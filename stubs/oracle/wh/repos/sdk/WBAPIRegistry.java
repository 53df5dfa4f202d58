/*
 * Stand-in for the repository SDK: the entry point to the repository's services.
 */
package oracle.wh.repos.sdk;

/**
 * Hands out the repository's shared services.
 */
public class WBAPIRegistry
{
	private static WBConcurrencyControl	s_concurrency	= new WBConcurrencyControl();
	private static WBMLSService		s_mls		= new WBMLSService();

	/**
	 * @return the service that opens and closes locks on objects
	 */
	public static WBConcurrencyControl getConcurrencyControl()
	{
		return s_concurrency;
	}

	/**
	 * @return the service that knows the supported languages
	 */
	public static WBMLSService getMLSService()
	{
		return s_mls;
	}
}
