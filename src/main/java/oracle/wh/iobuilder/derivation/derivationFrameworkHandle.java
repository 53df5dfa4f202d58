/*
 * Contract for a derivation framework that takes derivation source FCOs, pre-derives them,
 * collects derived FCOs, and tracks business areas for a destination intelligence schema.
 */
package oracle.wh.iobuilder.derivation;

import java.util.Vector;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.repos.sdk.WBContext;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;

public interface derivationFrameworkHandle
{
	/**
	 * Distinct status codes 0 to 5, named so that the int results of the queue and pre-derive
	 * methods can be compared by name.
	 */
	public static final int Q_ADDED = 0;
	public static final int Q_ONQUEUE = 1;
	public static final int Q_DERIVED = 2;
	public static final int Q_MULTIPLE = 3;
	public static final int Q_INSERTED = 4;
	public static final int Q_ERROR = 5;
	
	
	public int addToDeriveQueue(WBDerivationSourceFCO fco)
		throws iobuilderException;

	public int preDerive(WBDerivationSourceFCO sfco)
		throws iobuilderException;
		
	/**
	 * Overload that pre-derives from a whole context instead of a single source FCO.
	 */
	public int preDerive(WBContext context)
		throws iobuilderException;
	
	/**
	 * Pre-derives a source FCO inline.
	 * 
	 * @param fco The source FCO to derive
	 *
	 * @return an int indicating the status of the derivation attempt
	 */
	public int preDeriveInline(WBDerivationSourceFCO fco) throws iobuilderException;
	
	public void addDerivedFCO(WBDerivedFCO fco);
	
	public WBDerivationSourceFCO getCurrentSource();
	
	public WBIntelligenceSchema getDestSchema();
		
	public void addBusinessArea(WBIntelligenceBusinessArea ba);
	
	public void removeBusinessArea(WBIntelligenceBusinessArea ba);
	
	/**
	 * Returns a raw Vector, so callers must cast its elements.
	 */
	public Vector getBusinessAreas();
	

}
