/*
 * Receives the messages of a derivation framework.
 */
package oracle.wh.iobuilder.derivation;

/**
 * A party that is told the messages of a derivation.
 */
public interface IODListener
{
	/**
	 * @param msgType 0 trace, 1 info, 2 warning, 3 error
	 * @param formattedMsg the text of the message
	 */
	public void message(int msgType, String formattedMsg);
}
