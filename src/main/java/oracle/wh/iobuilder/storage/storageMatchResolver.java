/*
 * Chooses among several existing derived objects that match a source in a merge. Callers of the
 * library hand in their own implementation.
 */
package oracle.wh.iobuilder.storage;

import java.util.Vector;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivationSourceSCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBDerivedSCO;

/**
 * Resolves a merge match among several candidates; the candidate list is only valid during the
 * call.
 */
public interface storageMatchResolver
{
	/**
	 * @return the candidate to reuse for a source FCO, or null for none
	 */
	public WBDerivedFCO resolveFCO(WBDerivationSourceFCO srcFCO, WBDerivedFCO parent, Class tgtClass, Vector candidates) throws iobuilderException;

	/**
	 * @return the candidate to reuse for a source SCO, or null for none
	 */
	public WBDerivedFCO resolveFCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parent, Class tgtClass, Vector candidates) throws iobuilderException;

	/**
	 * @return the candidate to reuse for a source SCO under the given parents, or null for none
	 */
	public WBDerivedSCO resolveSCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentFCO, WBDerivedSCO parentSCO, Class tgtClass, Vector candidates) throws iobuilderException;
}
