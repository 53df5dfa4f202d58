/*
 * Derivation rule that derives a query object from a source FCO and, unless told otherwise, one
 * query item from each of its SCOs, with their translations. It stores them through a
 * storageContext, so deriving the same source again merges with what was derived before.
 */
package oracle.wh.iobuilder.derivation;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.iobuilder.storage.storageContext;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivationSourceSCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBDerivedSCO;
import oracle.wh.repos.sdk.WBQueryItem;
import oracle.wh.repos.sdk.WBQueryObject;

/**
 * Derives a query object with its query items from a source FCO.
 */
public class queryObjectRule implements IODerivationRule
{
	/**
	 * Rule parameter: a Boolean saying whether the source's SCOs become query items.
	 */
	public final static String PARAMDERIVEITEMS = "IOB_DeriveItems";

	private Vector m_params = new Vector();

	/**
	 * Creates the rule with its one parameter, IOB_DeriveItems, on by default.
	 */
	public queryObjectRule()
	{
		m_params.add(new IODerivationParam(PARAMDERIVEITEMS, Boolean.class, Boolean.TRUE, null));
	}

	/**
	 * @return QueryObject
	 */
	public String getName()
	{
		return "QueryObject";
	}

	/**
	 * @return the rule's one parameter, IOB_DeriveItems
	 */
	public Vector getDerivationParams()
	{
		return m_params;
	}

	/**
	 * @return true for source FCOs
	 */
	public boolean canDerive(Class srcClass)
	{
		return WBDerivationSourceFCO.class.isAssignableFrom(srcClass);
	}

	/**
	 * @return the source FCOs the source refers to
	 */
	public Vector getRelatedObjects(WBDerivationSourceFCO source)
	{
		return new Vector(Arrays.asList(source.getReferencedFCOs()));
	}

	/**
	 * Creates or merges the query object of the source in the run's schema and business areas,
	 * and its items, and records it as derived.
	 */
	public void derive(derivationFrameworkHandle fw, WBDerivationSourceFCO source, Hashtable globalValues, Hashtable ruleValues) throws iobuilderException
	{
		Hashtable params = new Hashtable(globalValues);
		if(ruleValues != null)
			params.putAll(ruleValues);

		storageContext sc = storageContext.newStorageContext(null, fw.getDestSchema(), fw.getBusinessAreas(), source, WBQueryObject.class, params);
		try
		{
			WBDerivedFCO qo = sc.getRoot();
			sc.copyMLS(source, qo);
			if(Boolean.TRUE.equals(params.get(PARAMDERIVEITEMS)))
			{
				WBDerivationSourceSCO[] scos = source.getDerivationSourceSCOs();
				for(int i=0; i<scos.length; i++)
				{
					WBDerivedSCO item = sc.createOrMergeSCO(scos[i], qo, WBQueryItem.class);
					sc.copyMLS(scos[i], item);
				}
			}
			fw.addDerivedFCO(qo);
		}
		catch(iobuilderException iobe)
		{
			throw iobe;
		}
		catch(Exception e)
		{
			throw new iobuilderException("IOB-00006", e);
		}
		finally
		{
			sc.close();
		}
	}
}
