/*
 * Owns the derivation rules named by a rule set and runs a derivation: each source is derived by
 * every rule able to derive its class, in queue order, until the queue is empty or the run is
 * cancelled. During a run the framework is the derivationFrameworkHandle the rules talk to: they
 * queue or pre-derive further sources, record the FCOs they derive, and read or change the
 * destination schema and business areas of the run. Messages go to the registered listeners.
 */
package oracle.wh.iobuilder.derivation;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.iobuilder.iobuilderNLS;
import oracle.wh.iobuilder.storage.storageContext;
import oracle.wh.repos.sdk.WBApplication;
import oracle.wh.repos.sdk.WBContext;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBElement;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;

/**
 * The framework that loads the derivation rules and runs them on source objects.
 */
public class IntelFramework implements derivationFrameworkHandle
{
	private static boolean		s_debug		= false;
	private Vector			m_listeners	= new Vector();
	private Vector			m_rules		= new Vector();
	private Vector			m_globalParamMD	= new Vector();

	// state of the current run
	private WBIntelligenceSchema	m_dstSchema	= null;
	private Vector			m_dstBAs	= new Vector();
	private Vector			m_queue		= new Vector();
	private Vector			m_derived	= new Vector();
	private WBDerivationSourceFCO	m_current	= null;
	private Hashtable		m_globalValues	= new Hashtable();
	private Hashtable		m_ruleValues	= new Hashtable();
	private int			m_failures	= 0;
	private volatile boolean	m_cancelled	= false;

	/**
	 * Creates a framework with no rules and the global parameters IOB_LogLevel, IOB_LogFile,
	 * IOB_InitialCapitals and IOB_ReplaceUScores.
	 */
	public IntelFramework()
	{
		IODLOV levels = new IODLOV();
		levels.add(new IODListValue("ERROR"));
		levels.add(new IODListValue("WARNING"));
		levels.add(new IODListValue("INFO"));
		levels.add(new IODListValue("TRACE"));
		m_globalParamMD.add(new IODerivationParam("IOB_LogLevel", String.class, "ERROR", levels));
		m_globalParamMD.add(new IODerivationParam("IOB_LogFile", File.class, null, null));
		m_globalParamMD.add(new IODerivationParam("IOB_InitialCapitals", Integer.class, new Integer(storageContext.ST_CAPS_NONE), null));
		m_globalParamMD.add(new IODerivationParam("IOB_ReplaceUScores", Boolean.class, Boolean.FALSE, null));
	}

	/**
	 * Turns the trace messages of every framework on or off.
	 */
	public static void setDebug(boolean debug)
	{
		s_debug = debug;
	}

	/**
	 * Adds a party that is told the messages of this framework.
	 */
	public void addListener(IODListener listener)
	{
		m_listeners.add(listener);
	}

	/**
	 * Loads the rules of a rule set.
	 * @param ruleSet the class names of the rules, separated by commas or white space
	 * @throws iobuilderException if a rule cannot be loaded
	 */
	public void initialise(String ruleSet) throws iobuilderException
	{
		StringTokenizer st = new StringTokenizer(ruleSet, ", \t\n");
		while(st.hasMoreTokens())
		{
			try
			{
				m_rules.add((IODerivationRule)Class.forName(st.nextToken()).newInstance());
			}
			catch(Exception e)
			{
				throw new iobuilderException("NLS_RULELOADERROR", e);
			}
		}
	}

	/**
	 * @return the loaded rules as IODerivationRule elements
	 */
	public Enumeration listDerivationRules()
	{
		return m_rules.elements();
	}

	/**
	 * @return the rule of that name
	 * @throws iobuilderException if no rule has that name
	 */
	public IODerivationRule getDerivationRuleByName(String name) throws iobuilderException
	{
		for(int i=0; i<m_rules.size(); i++)
		{
			IODerivationRule rule = (IODerivationRule)m_rules.elementAt(i);
			if(rule.getName().equals(name))
				return rule;
		}
		throw new iobuilderException("NLS_UNKNOWNRULE", name);
	}

	/**
	 * @param dstSchema the schema to derive into; the rules here derive into any schema
	 * @param dstBAs the business areas to derive into; the rules here derive into any
	 * @param srcClass the class of the source
	 * @return the first rule that derives sources of that class, or null
	 */
	public IODerivationRule getDerivationRuleFor(WBIntelligenceSchema dstSchema, Vector dstBAs, Class srcClass)
	{
		Vector rules = getDerivationRulesFor(srcClass);
		return rules.isEmpty() ? null : (IODerivationRule)rules.firstElement();
	}

	private Vector getDerivationRulesFor(Class srcClass)
	{
		Vector ret = new Vector();
		for(int i=0; i<m_rules.size(); i++)
		{
			IODerivationRule rule = (IODerivationRule)m_rules.elementAt(i);
			if(rule.canDerive(srcClass))
				ret.add(rule);
		}
		return ret;
	}

	/**
	 * @return a Vector of the IODerivationParam common to all rules
	 */
	public Vector getGlobalParamMD()
	{
		return m_globalParamMD;
	}

	/**
	 * @return the related objects that each rule able to derive the source gives
	 */
	public Vector invokeGetRelatedObjects(WBDerivationSourceFCO source) throws iobuilderException
	{
		Vector ret = new Vector();
		Vector rules = getDerivationRulesFor(source.getClass());
		for(int i=0; i<rules.size(); i++)
			ret.addAll(((IODerivationRule)rules.elementAt(i)).getRelatedObjects(source));
		return ret;
	}

	/**
	 * Derives the sources, and whatever the rules queue, into the schema and business areas.
	 * @param dstSchema the intelligence schema to derive into
	 * @param dstBAs the business areas to add query objects to; the run works on a copy
	 * @param sources the source objects
	 * @param globalValues the global parameter values by name, with the run tables FCOS and
	 * fromMappingTable
	 * @param ruleValues each rule mapped to a Hashtable of its parameter values
	 * @return 0 when every source was derived, else 1
	 */
	public int invokeDerivation(WBApplication dstSchema, Vector dstBAs, Vector sources, Hashtable globalValues, Hashtable ruleValues)
	{
		m_dstSchema = (WBIntelligenceSchema)dstSchema;
		m_dstBAs = new Vector(dstBAs);
		m_globalValues = globalValues;
		m_ruleValues = ruleValues;
		m_queue = new Vector();
		m_derived = new Vector();
		m_current = null;
		m_failures = 0;
		m_cancelled = false;

		for(int i=0; i<sources.size(); i++)
		{
			Object source = sources.elementAt(i);
			if(source instanceof WBDerivationSourceFCO)
				addToDeriveQueue((WBDerivationSourceFCO)source);
			else
			{
				message(3, "NLS_NORULE", source == null ? null : ((WBElement)source).getLogicalName(), null);
				m_failures++;
			}
		}

		while(!m_cancelled && !m_queue.isEmpty())
			deriveSource((WBDerivationSourceFCO)m_queue.remove(0));

		if(m_cancelled)
			message(2, "NLS_DERIVECANCELLED", null, null);
		return (m_cancelled || m_failures > 0) ? 1 : 0;
	}

	/**
	 * Stops the running derivation: sources not yet derived are left.
	 */
	public void cancelDerivation()
	{
		m_cancelled = true;
	}

	/**
	 * Derives a source with every rule able to, unless it was derived in this run.
	 * @return Q_DERIVED when it was derived before, Q_INSERTED when one rule derived it,
	 * Q_MULTIPLE when several did, Q_ERROR when none could or a rule failed
	 */
	private int deriveSource(WBDerivationSourceFCO source)
	{
		if(m_derived.contains(source))
			return Q_DERIVED;
		m_derived.add(source);

		Vector rules = getDerivationRulesFor(source.getClass());
		if(rules.isEmpty())
		{
			message(3, "NLS_NORULE", source.getLogicalName(), null);
			m_failures++;
			return Q_ERROR;
		}

		WBDerivationSourceFCO previous = m_current;
		m_current = source;
		try
		{
			for(int i=0; i<rules.size(); i++)
			{
				IODerivationRule rule = (IODerivationRule)rules.elementAt(i);
				if(s_debug)
					message(0, "NLS_DERIVESRC", source.getLogicalName(), rule.getName());
				rule.derive(this, source, m_globalValues, (Hashtable)m_ruleValues.get(rule));
				message(1, "NLS_DERIVEDSRC", source.getLogicalName(), rule.getName());
			}
		}
		catch(iobuilderException iobe)
		{
			message(3, "NLS_DERIVEFAILED", source.getLogicalName(), iobe.getMessage());
			m_failures++;
			return Q_ERROR;
		}
		finally
		{
			m_current = previous;
		}
		return rules.size() > 1 ? Q_MULTIPLE : Q_INSERTED;
	}

	private void message(int msgType, String key, Object arg1, Object arg2)
	{
		String text = iobuilderNLS.formatNLSMessage(key, new Object[] {arg1, arg2});
		for(int i=0; i<m_listeners.size(); i++)
			((IODListener)m_listeners.elementAt(i)).message(msgType, text);
	}

	/**
	 * Queues a source to be derived later in this run.
	 * @return Q_ADDED, Q_ONQUEUE when it waits already, Q_DERIVED when it was derived
	 */
	public int addToDeriveQueue(WBDerivationSourceFCO fco)
	{
		if(m_derived.contains(fco))
			return Q_DERIVED;
		if(m_queue.contains(fco))
			return Q_ONQUEUE;
		m_queue.add(fco);
		return Q_ADDED;
	}

	/**
	 * Moves a source to the head of the queue, so it is derived next.
	 * @return Q_INSERTED, or Q_DERIVED when it was derived
	 */
	public int preDerive(WBDerivationSourceFCO sfco)
	{
		if(m_derived.contains(sfco))
			return Q_DERIVED;
		m_queue.remove(sfco);
		m_queue.add(0, sfco);
		return Q_INSERTED;
	}

	/**
	 * Pre-derives the source FCO that a context identifies.
	 * @return as preDerive, or Q_ERROR when the context is not of a source FCO
	 */
	public int preDerive(WBContext context)
	{
		WBElement elem = context.instantiate();
		if(!(elem instanceof WBDerivationSourceFCO))
			return Q_ERROR;
		return preDerive((WBDerivationSourceFCO)elem);
	}

	/**
	 * Derives a source at once, ahead of the queue.
	 * @return Q_INSERTED, Q_MULTIPLE when several rules derived it, Q_DERIVED when it was
	 * derived before, or Q_ERROR
	 */
	public int preDeriveInline(WBDerivationSourceFCO fco)
	{
		m_queue.remove(fco);
		return deriveSource(fco);
	}

	/**
	 * Records an FCO derived from the current source in the run tables FCOS and fromMappingTable.
	 */
	public void addDerivedFCO(WBDerivedFCO fco)
	{
		Hashtable fcos = (Hashtable)m_globalValues.get("FCOS");
		Vector derived = (Vector)fcos.get(m_current);
		if(derived == null)
		{
			derived = new Vector();
			fcos.put(m_current, derived);
		}
		derived.add(fco);
		((Hashtable)m_globalValues.get("fromMappingTable")).put(fco, m_current);
	}

	/**
	 * @return the source being derived, or null
	 */
	public WBDerivationSourceFCO getCurrentSource()
	{
		return m_current;
	}

	/**
	 * @return the schema of the run
	 */
	public WBIntelligenceSchema getDestSchema()
	{
		return m_dstSchema;
	}

	/**
	 * Adds a business area to the run.
	 */
	public void addBusinessArea(WBIntelligenceBusinessArea ba)
	{
		if(!m_dstBAs.contains(ba))
			m_dstBAs.add(ba);
	}

	/**
	 * Removes a business area from the run.
	 */
	public void removeBusinessArea(WBIntelligenceBusinessArea ba)
	{
		m_dstBAs.remove(ba);
	}

	/**
	 * @return the business areas of the run
	 */
	public Vector getBusinessAreas()
	{
		return m_dstBAs;
	}
}
