/*
 * Formats the library's messages: each key's text comes from the messages resource bundle, with
 * the arguments put into its numbered places.
 */
package oracle.wh.iobuilder;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the library, looked up by key.
 */
public class iobuilderNLS
{
	/**
	 * Name of the resource bundle that holds one text per message key.
	 */
	public final static String BUNDLE = "oracle.wh.iobuilder.messages";

	private static ResourceBundle m_bundle = null;

	/**
	 * Formats a message with one argument.
	 * @param key the message key, or text that is already formatted
	 * @param arg the value for place {0}
	 */
	public static String formatNLSMessage(String key, Object arg)
	{
		return formatNLSMessage(key, new Object[] {arg});
	}

	/**
	 * Formats a message.
	 * @param key the message key; a key that is not in the bundle, such as text that is already
	 * formatted, comes back as it is
	 * @param args the values for places {0}, {1} and so on, or null
	 */
	public static String formatNLSMessage(String key, Object[] args)
	{
		String text = null;
		try
		{
			if(m_bundle == null)
				m_bundle = ResourceBundle.getBundle(BUNDLE);
			text = m_bundle.getString(key);
		}
		catch(MissingResourceException mre)
		{
			return key;
		}
		return MessageFormat.format(text, args == null ? new Object[0] : args);
	}
}
