/*
 * One of the values a derivation parameter allows.
 */
package oracle.wh.iobuilder.derivation;

/**
 * An allowed value of a derivation parameter.
 */
public class IODListValue
{
	private Object m_value = null;

	/**
	 * @param value the allowed value
	 */
	public IODListValue(Object value)
	{
		m_value = value;
	}

	/**
	 * @return the allowed value
	 */
	public Object getValue()
	{
		return m_value;
	}
}
