/*
 * What a derivation rule is: it names itself, declares its parameters and the source classes it
 * derives, names the objects related to a source, and derives a source through the framework.
 */
package oracle.wh.iobuilder.derivation;

import java.util.Hashtable;
import java.util.Vector;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;

/**
 * A derivation rule, loaded by name by the IntelFramework.
 */
public interface IODerivationRule
{
	/**
	 * @return the name callers use for this rule
	 */
	public String getName();

	/**
	 * @return a Vector of the IODerivationParam this rule takes
	 */
	public Vector getDerivationParams();

	/**
	 * @return true when the rule derives sources of the given class
	 */
	public boolean canDerive(Class srcClass);

	/**
	 * @return the objects related to the source that the rule does not create
	 */
	public Vector getRelatedObjects(WBDerivationSourceFCO source) throws iobuilderException;

	/**
	 * Derives the source.
	 * @param fw the framework running the derivation
	 * @param source the source to derive
	 * @param globalValues the global parameter values by name
	 * @param ruleValues this rule's parameter values by name
	 */
	public void derive(derivationFrameworkHandle fw, WBDerivationSourceFCO source, Hashtable globalValues, Hashtable ruleValues) throws iobuilderException;
}
