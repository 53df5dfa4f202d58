/*
 * Describes one derivation parameter: its name, the type of its values, its default and the
 * values it allows.
 */
package oracle.wh.iobuilder.derivation;

/**
 * Metadata of a global or rule derivation parameter.
 */
public class IODerivationParam
{
	private String	m_name		= null;
	private Class	m_type		= null;
	private Object	m_default	= null;
	private IODLOV	m_lov		= null;

	/**
	 * @param name the parameter name
	 * @param type the class of its values
	 * @param defaultValue its default, or null for none
	 * @param lov the values it allows, or null for any value of its type
	 */
	public IODerivationParam(String name, Class type, Object defaultValue, IODLOV lov)
	{
		m_name = name;
		m_type = type;
		m_default = defaultValue;
		m_lov = lov;
	}

	/**
	 * @return the parameter name
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * @return the class of its values
	 */
	public Class getType()
	{
		return m_type;
	}

	/**
	 * @return its default, or null
	 */
	public Object getDefaultValue()
	{
		return m_default;
	}

	/**
	 * @return the values it allows, or null
	 */
	public IODLOV getLOV()
	{
		return m_lov;
	}
}
