/*
 * Stand-in for the repository SDK: a first class object, which lives in an application.
 */
package oracle.wh.repos.sdk;

/**
 * A first class object of an application.
 */
public class WBEntity extends WBElement
{
	/**
	 * Creates an entity with the given name.
	 */
	public WBEntity(String name)
	{
		super(name);
	}

	/**
	 * @return the nearest owner that is an application, or null
	 */
	public WBApplication getApplication()
	{
		WBElement owner = getOwner();
		while(owner != null && !(owner instanceof WBApplication))
			owner = owner.getOwner();
		return (WBApplication)owner;
	}
}
