/*
 * Coordinates one intelligence-derivation session by collecting source objects, holding global and
 * per-rule parameter values, and handing both to an IntelFramework that runs the derivation rules.
 * The constructor loads the rule set named in the shared "IOBuilder" resource bundle and seeds
 * every parameter with its declared default. Callers then add sources, set or check parameters and
 * call derive(), which opens an optional log file, clears the coordinator's cache and runs the
 * framework. Messages from the coordinator and from the framework, which gets this object as its
 * listener, are filtered by m_logLevel and also written to the log file while derive() runs. The
 * static reDerive() rebuilds a session from a stored derivation set's source object, parameter
 * text and business area ids.
 */
package oracle.wh.iobuilder.coordinator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.wh.iobuilder.derivation.IODLOV;
import oracle.wh.iobuilder.derivation.IODListValue;
import oracle.wh.iobuilder.derivation.IODListener;
import oracle.wh.iobuilder.derivation.IODerivationParam;
import oracle.wh.iobuilder.derivation.IODerivationRule;
import oracle.wh.iobuilder.derivation.IntelFramework;
import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.iobuilder.storage.storageContext;
import oracle.wh.repos.sdk.WBApplication;
import oracle.wh.repos.sdk.WBContext;
import oracle.wh.repos.sdk.WBDerivationSet;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBElement;
import oracle.wh.repos.sdk.WBEntity;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;

/**
 * The derivationCoordinator provides faciities to perform intelligence derivation.
 * For a given source schema object, derivation rules are accessed through a derivationCoordinator.
 * These rules take the source object as a seed, and create other objects in the repository within the 
 * specified destination business areas.
 */
public class derivationCoordinator extends coordinator implements IODListener
{
	/**
	 * Global parameter name whose value, a File or a non-blank path String, makes derive() write
	 * its messages to that file, or to derive.log inside it when it names a directory.
	 */
	public final static String PARAMLOGFILE = "IOB_LogFile";
	/**
	 * Framework that owns the rule set and performs the derivation; every rule lookup and
	 * derivation call is delegated to it.
	 */
	private IntelFramework m_IOFWork	=	null;
	/**
	 * Source objects in the order they were added; duplicates are kept.
	 */
	private Vector m_srcObjs	=	null;
	/**
	 * Shared by all instances and loaded by the first constructor call, so later instances reuse
	 * it.
	 */
	static ResourceBundle ioBundle = null;
	private Vector m_globalParamMD = null;
	/**
	 * Keyed by rule object; each value is that rule's IODerivationParam list, built once in the
	 * constructor.
	 */
	private Hashtable m_ruleParamMD = new Hashtable(); //values of Vectors of IODerivationParams
	/**
	 * Parameter name to current value; seeded with the global defaults and later also holding
	 * destSchema, destBAs, FCOS and fromMappingTable once derive() runs.
	 */
	private Hashtable m_globalParams = new Hashtable();
	/**
	 * Keyed by rule object; each value maps parameter name to current value, so a rule missing
	 * here cannot take values.
	 */
	private Hashtable m_ruleParams = new Hashtable(); //values of Hashtables
	// 3 = error, 2 = warning, 1 = info, 0 = trace
	private int m_logLevel	=	3;
	/**
	 * Open only while derive() runs with a usable log file; message() writes through the
	 * PrintWriter when it is not null.
	 */
	private FileWriter m_logFileWriter	=	null;
	private PrintWriter m_logPrintWriter	=	null;
	
	/** Constructor
	 * @param dstSchema		destination schema for the coordinator
	 * @param dstBA		destination business area for the coordinator
	 * @throws iobuilderException
	 */
	public derivationCoordinator(WBApplication dstSchema, WBIntelligenceBusinessArea dstBA) throws iobuilderException
	{
		// Registering this object as listener lets messages produced by the framework reach
		// message() and its level filter.
		super(dstSchema, dstBA);
		m_IOFWork	=	new IntelFramework();
		m_IOFWork.addListener(this);
	    
	    try 
	    {
	    	// The bundle is looked up only once per class; a missing bundle becomes a
	    	// coordinatorException with code IOB-00005.
	    	if(ioBundle == null)
	        	ioBundle = ResourceBundle.getBundle("IOBuilder");
	      } 
		catch(MissingResourceException mre) 
		{
			throw new coordinatorException("IOB-00005", mre);
	      }
	    // The bundle entry names the rule set the framework loads; rules must be loaded before
	    // they can be listed below.
	    m_IOFWork.initialise(ioBundle.getString("intelligenceDerivationRules"));
	    
		m_srcObjs	=	new Vector();
		// Builds both per-rule tables, so every known rule gets a metadata list and a value table
		// preset with its non-null defaults.
		Enumeration e = m_IOFWork.listDerivationRules();
		while(e.hasMoreElements())
		{
			IODerivationRule rule = (IODerivationRule)e.nextElement();
			Vector rParams = new Vector();
			Hashtable rValues = new Hashtable();
			m_ruleParamMD.put(rule, rParams);
			m_ruleParams.put(rule, rValues);
		    Enumeration e1 = rule.getDerivationParams().elements();
		    while(e1.hasMoreElements())
		    {
		    	IODerivationParam p = (IODerivationParam)e1.nextElement();
		    	rParams.add(p);
		    	if(p.getDefaultValue() != null)
		    		rValues.put(p.getName(), p.getDefaultValue());
		      }
			
		  }
	    
	    // A null metadata result is replaced by an empty list so getGlobalParamMD() never returns
	    // null; otherwise non-null defaults seed m_globalParams.
	    m_globalParamMD = m_IOFWork.getGlobalParamMD();
	    if(m_globalParamMD == null)
	    	m_globalParamMD = new Vector();
	    else
	    {
		    Enumeration e1 = m_globalParamMD.elements();
		    while(e1.hasMoreElements())
		    {
		    	IODerivationParam p = (IODerivationParam)e1.nextElement();
		    	if(p.getDefaultValue() != null)
		    		m_globalParams.put(p.getName(), p.getDefaultValue());
		      }
	     }
	  }
	
	
    /** Adds a source object to the list of objects for derivation rules to work on.
     * @param obj	The source object to add, null is ignored.  
     */	
	public void addSourceObject(WBElement obj) throws iobuilderException
	{
		// Null is ignored; the same object added twice is kept twice.
		if(obj == null)
			return;
	
		m_srcObjs.add(obj);
		try
		{
			// The logged index is the new element's position, e.g. the third object added is
			// logged as 2; any failure while logging is swallowed so the object stays added.
			message(0, "NLS_ADDSRCOBJ", obj.getLogicalName(), new Integer(m_srcObjs.size()-1), obj.getClass().getName());
		  }
		catch (Exception e) //ignore
		{}
		
	  }
	
	/** Removes a source object from the list for derivation rules to work on.
	 * @param obj	The source object to remove, null is ignored. 
	 */
	public void removeSourceObject(WBEntity obj) throws iobuilderException
	{
		if(obj == null)
			return;
		
		// Objects never added are ignored; with duplicates, the first occurrence is removed and
		// its index is logged.
		int index = m_srcObjs.indexOf(obj); 
		if(index < 0)
			return; //not added
		
		m_srcObjs.remove(obj);
		try
		{
			message(0, "NLS_REMSRCOBJ", obj.getLogicalName(), new Integer(index), obj.getClass().getName());
		  }
		catch (Exception e) //ignore
		{}
		
	  }
	
	
	/** Removes all source objects from the list for derivation rules to work on. */
	public void clearSourceObjects() throws iobuilderException
	{
		// Logs a trace message for each object with its position before the list is emptied; null
		// entries are logged with null name and class, and logging failures are ignored.
		int index = 0;
		for(Iterator i = m_srcObjs.iterator(); i.hasNext(); index++)
		{
			try
			{
				WBElement srcObj = (WBElement)i.next();
				this.message(0, "NLS_REMSRCOBJ", (srcObj == null ? null : srcObj.getLogicalName()), new Integer(index), (srcObj == null ? null : srcObj.getClass().getName()));
			  }
			catch (Exception e)
			{}
			
		  }
		m_srcObjs.clear();
	
	  }
		
    /** Lists the source objects supplied from addSourceObject()/removeSourceObject()/clearSourceObjects() methods. */	
	public Vector listSourceObjects() throws iobuilderException
	{
		// Returns the live list, so changes made by the caller change what derive() works on.
		return m_srcObjs;
	}
	
	/** Lists the available derivation rules.
	 * @return	a Vector of elements of type IODerivationRule
	 */
	public Vector listDerivationRules() throws iobuilderException
	{
		// Copies the framework's rules into a new Vector on each call.
		Vector ret = new Vector();
		Enumeration e = m_IOFWork.listDerivationRules();
		while(e.hasMoreElements())
		{
			ret.add(e.nextElement());
		  }
		
		return ret;
	}

	/** Retrieves a Vector of global derivation parameter metadata */
	public Vector getGlobalParamMD()
	{
		return m_globalParamMD;
	}

	/** Retrieves a Vector of rule parameter metadata for a particular rule
	 * @param	rule	The derivation rule to get parameters from.
	 */
	public Vector getRuleParamMD(IODerivationRule rule)
	{
		// Returns null for a rule that was not listed when this coordinator was built.
		return (Vector)m_ruleParamMD.get(rule);
	}
	
   /** Pre-checks the supplied derivation parameters to validate them
   	*  @param	globalParams - A map whose key is the 
   	* 				parameter name and whose value is the parameter value. Parameter 
   	* 				names should be a String. 
   	* 				This may be null for no global parameters
   	* @param	ruleParams - A map whose key is the 
   	* 				rule name and whose value is another map of
   	* 				this rule's parameter values for this derivation session. 
   	* 				This map of maps may be null
   	* @exception iobuilderException	
   	*/   			
	public void checkDerivationParams(Map globalParams, Map ruleParams)
		throws iobuilderException
	{
		// Global values are checked against the global metadata, with an empty rule name in any
		// unknown-parameter error.
		if(globalParams != null)
			this.checkParams(globalParams, this.getGlobalParamMD(), "");

		if(ruleParams != null)
		{
			Iterator iter = ruleParams.keySet().iterator();
			while(iter.hasNext())
			{
				Object ruleName = iter.next();
				Object ruleMap	=	ruleParams.get(ruleName);
				// A rule entry with a null map is skipped; a non-String name or non-Map value
				// throws NLS_UNKNOWNPARAM.
				if(ruleMap == null)
					continue;
				if(!(ruleName instanceof String) || !(ruleMap instanceof Map))
					throw new iobuilderException("NLS_UNKNOWNPARAM");
				
				IODerivationRule rule = m_IOFWork.getDerivationRuleByName((String)ruleName);
				this.checkParams((Map)ruleMap, this.getRuleParamMD(rule), (String)ruleName);
			  }
			
		  }
	
	  }
	
	/**
	 * Every name must match a parameter in paramMD, else NLS_UNKNOWNPARAM is thrown with the name
	 * and ruleName; a value that fails its type test is only reported as an error message, and
	 * checking goes on. Null values always pass.
	 */
	public void checkParams(Map params, Vector paramMD, String ruleName) throws iobuilderException
	{
		Iterator iter = params.keySet().iterator();
		while(iter.hasNext())
		{
			Object paramName = iter.next();
			IODerivationParam paramDef = null;
			if(paramName instanceof String)
			{
				for(int i = 0; i < paramMD.size(); i++)
				{
					IODerivationParam mdParam = (IODerivationParam)paramMD.get(i);
					if(mdParam.getName().equals(paramName))
					{
						paramDef = mdParam;
						break;
					  }
					
				  }
				
			  }
			if(paramDef == null)
				throw new iobuilderException("NLS_UNKNOWNPARAM", paramName, ruleName);
			
			Class paramType	=	paramDef.getType();
			boolean valid		= false;
			Object paramVal	=	params.get(paramName);
			if(paramVal == null)
				valid = true; //Don't care
			else if(paramType != null)
			{
				// Boolean accepts a Boolean or the strings TRUE/FALSE in any case; Integer accepts
				// an Integer or a String that parses, so "12" passes and "12a" does not.
				if(paramType.equals(Boolean.class))
				{
					if(paramVal instanceof Boolean)
						valid	=	true;
					else if(paramVal instanceof String)
					{
						String stringVal = (String)paramVal;
						if(stringVal.equalsIgnoreCase("TRUE") || stringVal.equalsIgnoreCase("FALSE"))
							valid = true;
					  }
				  }
				else if(paramType.equals(Integer.class))
				{
					Integer intVal = null;
					if(paramVal instanceof Integer)
						intVal = (Integer)paramVal;
					else if(paramVal instanceof String)
					{
						try
						{
							intVal = new Integer((String)paramVal);
						  }
						catch(NumberFormatException nfe)
						{}
						
					  }
					if(intVal != null)
						valid = true;
				  }
				else if(paramType.isAssignableFrom(paramVal.getClass()))
				{
					IODLOV lov = paramDef.getLOV();
					if((lov == null) || (lov.size() == 0))
						valid = true;
					else //must match one of LOV values
					{
						if(paramVal instanceof String)
						{
							for(int j = 0; j < lov.size(); j++)
							{
								Object lovEntry	=	lov.elementAt(j);
								if(lovEntry instanceof IODListValue)
								{
									Object lovValue	=	((IODListValue)lovEntry).getValue();
									if((lovValue instanceof String) && ((String)paramVal).equalsIgnoreCase((String)lovValue))
									{
										// Writes the LOV's own spelling back into the caller's
										// map, e.g. "yes" against LOV value "YES" is stored as
										// "YES".
										params.put(paramName, lovValue);
										valid = true;
										break;
									  }
									
								  }
								
							  }
							
						  }
						
					  }
					
				  }
				else if(paramType.equals(File.class))
					valid = true;
			  }
			if(!valid)
				this.message(3, "NLS_UNKNOWNPARAMVAL", paramVal, paramName);
			
		  }

	  }
	
	/** Sets a global parameter's value. As of now, global parameters are 
	 * parameters common to all derivation rules.
	 * @param	param	The global parameter.
	 * @param	value	The value of the global parameter. This is of Type Boolean, String, Integer or null depending on the parameter's type
	 */
	public void setGlobalParam(IODerivationParam param, Object value)
	{
		// String values are converted for Integer and Boolean parameters; Integer.valueOf throws
		// NumberFormatException on text such as "abc", and Boolean.valueOf gives FALSE for
		// anything but "true" in any case, e.g. "yes" becomes FALSE.
		if(value instanceof String)
		{
			if(param.getType().equals(Integer.class))
				this.setGlobalParam(param.getName(), Integer.valueOf((String)value));
			else if(param.getType().equals(Boolean.class))
				this.setGlobalParam(param.getName(), Boolean.valueOf((String)value));
			else
				this.setGlobalParam(param.getName(), value);
		  }
		else
			this.setGlobalParam(param.getName(), value);
		
	  }

	/**
	 * Keys may be parameter objects, which get type conversion, or anything else, which is stored
	 * under its toString() unchanged; a null map does nothing.
	 */
	public void setGlobalParams(Map params)
	{
		if(params == null)
			return;
		
		Iterator e	=	params.keySet().iterator();
		while(e.hasNext())
		{
			Object key = e.next();
			if(key instanceof IODerivationParam)
				this.setGlobalParam((IODerivationParam)key, params.get(key));
			else
				this.setGlobalParam(key.toString(), params.get(key));
			
		  }
		
	  }
	
	/** Sets a global parameter's value. As of now, global parameters are 
	 * parameters common to all derivation rules.
	 * @param	param	The name of the global parameter.
	 * @param	value	The value of the global parameter. This is of Type Boolean, String, Integer or null depending on the parameter's type
	 */
	public void setGlobalParam(String param, Object value)
	{
		if(param == null)
			return;
		// A null value removes the parameter, so a default set in the constructor is lost rather
		// than restored.
		if(value == null)
			m_globalParams.remove(param);
		else
		{
			m_globalParams.put(param, value);
			// IOB_LogLevel also updates m_logLevel, but only for the exact upper- or lower-case
			// names; other spellings are stored and leave the level unchanged.
			if(param.equals("IOB_LogLevel"))
			{
				if(value.equals("ERROR") || value.equals("error"))
					m_logLevel	= 3;
				else if(value.equals("WARNING") || value.equals("warning"))
					m_logLevel	= 2;
				else if(value.equals("INFO") || value.equals("info"))
					m_logLevel	= 1;
				else if(value.equals("TRACE") || value.equals("trace"))
					m_logLevel	= 0;
			  }
		  }
	  }
	
	/** Gets a global parameter's value. As of now, global parameters are 
	 * parameters common to all derivation rules.
	 * @param	param	The handle of the global parameter.
	 * @return	Object	The value of the global parameter. This is of type Boolean, 
	 * 			String, Integer or null depending on the parameter's type
	 */
	public Object getGlobalParam(IODerivationParam param)
	{
		return this.getGlobalParam(param.getName());
	  }

	/** Gets a global parameter's value. As of now, global parameters are 
	 * parameters common to all derivation rules.
	 * @param	param	The name of the global parameter.
	 * @return	Object	The value of the global parameter. This is of type Boolean, 
	 * 			String, Integer or null depending on the parameter's type
	 */
	public Object getGlobalParam(String param)
	{
		return m_globalParams.get(param);
	  }

	/**
	 * Each entry maps a rule name to its parameter map; non-String names, non-Map values and names
	 * the framework cannot resolve are skipped without error.
	 */
	public void setRuleParams(Map params)
	{
		if(params == null)
			return;
		
		Iterator e	=	params.keySet().iterator();
		while(e.hasNext())
		{
			Object ruleName = e.next();
			Object ruleParams = params.get(ruleName);
			IODerivationRule rule = null;
			if(!(ruleName instanceof String) || !(ruleParams instanceof Map))
				continue;
			
			try
			{
				rule = m_IOFWork.getDerivationRuleByName((String)ruleName);
		  	}
			catch(iobuilderException iobe)
			{
				continue;
			}
			
			Iterator keyIter = ((Map)ruleParams).keySet().iterator();
			while(keyIter.hasNext())
			{
				Object key	=	keyIter.next();
				// Parameter objects, which get type conversion, and String names are applied;
				// other keys are skipped.
				if(!(key instanceof String) && !(key instanceof IODerivationParam))
					continue;
				
				if(key instanceof IODerivationParam)
					this.setRuleParam(rule, (IODerivationParam)key, ((Map)ruleParams).get(key));
				else
					this.setRuleParam(rule, key.toString(), ((Map)ruleParams).get(key));
				
			  }
			
		  }
		
	  }
	
	/** Sets a rule parameter's value.
	 * @param	rule		The rule to set the argument value for.
	 * @param	param	The rule parameter.
	 * @param	value	The value of the rule parameter. This is of Type Boolean, String, Integer or null depending on the parameter's type
	 */
	public void setRuleParam(IODerivationRule rule, IODerivationParam param, Object value)
	{
		// Same String conversion as setGlobalParam, with the same NumberFormatException and FALSE
		// outcomes for unparsable text.
		if(value instanceof String)
		{
			if(param.getType().equals(Integer.class))
				this.setRuleParam(rule, param.getName(), Integer.valueOf((String)value));
			else if(param.getType().equals(Boolean.class))
				this.setRuleParam(rule, param.getName(), Boolean.valueOf((String)value));
			else
				this.setRuleParam(rule, param.getName(), value);
		  }
		else
			this.setRuleParam(rule, param.getName(), value);
		
	  }
	
	/** Sets a rule parameter's value.
	 * @param	rule		The rule to set the argument value for.
	 * @param	param	The name of the rule parameter.
	 * @param	value	The value of the rule parameter. This is of Type Boolean, String, Integer or null depending on the parameter's type
	 */
	public void setRuleParam(IODerivationRule rule, String param, Object value)
	{
		// Values for a rule unknown at construction, or a null name, are dropped silently; a null
		// value removes the entry.
		Hashtable rParams = (Hashtable)m_ruleParams.get(rule);
		if(rParams == null)
			return;
		
		if(param == null)
			return;
		
		if(value == null)
			rParams.remove(param);
		else
			rParams.put(param, value);
		
	  }

	/** Gets a rule parameter's value.
	 * @param	rule		The rule to get the argument value for.
	 * @param	param	The rule parameter.
	 * @return	Object	The value of the rule parameter. This is of Type Boolean, 
	 * 			String, Integer or null depending on the parameter's type
	 */
	public Object getRuleParam(IODerivationRule rule, IODerivationParam param)
	{
		return this.getRuleParam(rule, param.getName());
	  }

	/** Gets a rule parameter's value.
	 * @param	rule		The rule to get the argument value for.
	 * @param	param	The name of the rule parameter.
	 * @return	Object	The value of the rule parameter. This is of Type Boolean, 
	 * 			String, Integer or null depending on the parameter's type
	 */
	public Object getRuleParam(IODerivationRule rule, String param)
	{
		// Yields null both for an unknown rule and for a parameter with no value.
		Hashtable rParams = (Hashtable)m_ruleParams.get(rule);
		if(rParams == null)
			return null;
		return rParams.get(param);
	  }

	/** For a given source FCO, any derivation rule that can derive against it is given the
	 * opportunity to specify other FCO's that are related to the source but not created 
	 * during a rule's execution.
	 * 
	 * @param	source	the source used as a seed when deriving
	 * @return	Vector a vector of related objects
	 */
	public Vector getRelatedObjects(WBDerivationSourceFCO source)
		throws iobuilderException
	{
		// Delegates fully to the framework, which asks each rule able to derive from source for
		// its related objects.
		return m_IOFWork.invokeGetRelatedObjects(source);
	  }
		
  /** Kickoff the derivation rules on the source objects against this coordinator's
	 * destination schema and business areas.
	 * 
	 * @throws	iobuilderException	thrown if the derivation fails
	 */
	public void derive() throws iobuilderException
	{
		try
		{
			// A missing destination schema is reported through the catch block below, which logs
			// it and rethrows.
			if(m_dstSchema == null)
				throw new iobuilderException("NLS_INVALIDPARAM", "Schema");

			// With no sources nothing runs and the cache is marked invalid.
			if(m_srcObjs.size() <= 0)
			{
				this.setCacheValid(false);
				return;
			  }

			// Log file problems are reported as an error message and derivation still runs, just
			// without a file.
			Object logFile = m_globalParams.get(PARAMLOGFILE);
			if(logFile != null)
			{
				File file = null;
				try
				{
					if(logFile instanceof File)
					{
						file	=	(File)logFile;
						if(file.isDirectory())
							file	=	new File(file, "derive.log");
						m_logFileWriter = new FileWriter(file);
					  }
					else if((logFile instanceof String) && ((String)logFile).trim().length() > 0)
					{
						file	=	new File((String)logFile);
						if(file.isDirectory())
							file	=	new File(file, "derive.log");
						m_logFileWriter = new FileWriter(file);
					  }
					if(file != null)
						m_logPrintWriter	=	new PrintWriter(m_logFileWriter);
				  }
				catch(Exception ioe)
				{
					this.message(3, "NLS_LOGFILEERROR", ioe.getMessage());
				  }
				
			  }

			// Both tables are emptied before each run, and they are then passed to the framework
			// by reference as global parameters FCOS and fromMappingTable.
			m_cache.clear();
			m_dFromMap.clear();
			
			this.setGlobalParam("destSchema", m_dstSchema);
			this.setGlobalParam("destBAs", m_dstBAs);
			this.setGlobalParam("FCOS", m_cache);
			this.setGlobalParam("fromMappingTable", m_dFromMap);
			
		  	// Framework debug output is on only at trace level; the cache counts as valid only
		  	// when invokeDerivation returns 0.
		  	IntelFramework.setDebug(m_logLevel == 0);
			this.setCacheValid(m_IOFWork.invokeDerivation(m_dstSchema, m_dstBAs, m_srcObjs, m_globalParams, m_ruleParams) == 0);

		  }
		catch(iobuilderException iobe)
		{
			this.setCacheValid(false);

			// Logs the stack trace of the wrapped exception when there is one, else of iobe
			// itself, at error level before rethrowing.
			Throwable t = iobe.getCaughtException();
			if(t == null)
				t = iobe;

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);

			message(3, iobe.getMessage() + "\n" + sw.toString());
			
			pw.close();
			throw iobe;
		  }
	  	finally
		{
			// Both writers are nulled after each run, so later messages stop going to the file;
			// close errors on the FileWriter are ignored.
			try
			{
				if(m_logFileWriter != null)
					m_logFileWriter.close();
			  }
			catch(IOException ioe)
			{ }
			finally
			{
				m_logFileWriter = null;
			  }
				
			try
			{
				if(m_logPrintWriter != null)
					m_logPrintWriter.close();
			  }
			finally
			{
				m_logPrintWriter = null;
			  }
		  }
	  }

  /** Cancel processing during routines.
	 */
	public void cancelDerivation()
	{
		m_IOFWork.cancelDerivation();
	}

  /** message is used by the iob to pass back various different messages during its method
	 * calls. This allows for remote message reporting to a client.
	 * @param	msgType	the type of message it is, this can be one of: TRACE, 
	 * 						INFO, WARNING, ERROR
	 * @param	formattedMsg	the message that has been formatted with the locale's country
	 * 								class resource bundle.
	 */
	public void message(int msgType, String formattedMsg)
	{
		// Types below m_logLevel are dropped; e.g. at level 2 only warnings (2) and errors (3)
		// pass, and trace (0) and info (1) are discarded.
		if(msgType >= m_logLevel)
		{
			if(m_logPrintWriter != null)
			{
				// Each line is stamped with the current date and flushed at once, so the file
				// holds every message up to any failure.
				m_logPrintWriter.println(new Date().toString() + "\t" + formattedMsg);
				m_logPrintWriter.flush();
			  }

			super.message(msgType, formattedMsg);
		  }
	}

	/** Given a WBDerivationSet, try to regenerate a model of it similiar to the set passed in.
	 */	
	public static void reDerive(WBDerivationSet set) throws iobuilderException
	{
		derivationCoordinator dc = null;
		if(set == null)
			throw new iobuilderException("IOB-00002", "set");
			
		try
		{
			WBIntelligenceSchema dstSch = (WBIntelligenceSchema)((WBEntity)set).getApplication();
			WBDerivationSourceFCO srcFCO = set.getDerivationSourceFCO();
			String derSetParams = set.getDescription();
			if(srcFCO == null)
				throw new iobuilderException("NLS_REDERIVESRCFCODELETED");
			else if(derSetParams == null)
				throw new iobuilderException("NLS_REDERIVEINVALIDPARAMS");

			dc = new derivationCoordinator(dstSch, null);
			dc.addSourceObject(srcFCO);
			
			Hashtable params = new Hashtable();
			Vector BAs = new Vector();

			// Picks the rule the framework gives for the source object's class, with the first two
			// arguments null.
			IODerivationRule rule = dc.m_IOFWork.getDerivationRuleFor(null, null, srcFCO.getClass());
			if(rule == null)
				throw new iobuilderException("NLS_REDERIVENORULE");

			// The set's description text is parsed into parameter names with String values and a
			// list of business area ids.
			storageContext.parseSetParams(derSetParams, params, BAs);
			Enumeration e = params.keys();
			while(e.hasMoreElements())
			{
				String name	=	(String)e.nextElement();
				String val	=	(String)params.get(name);
				// A name known to the rule is converted to the rule's current value type;
				// otherwise it falls to the global parameters, and a value of another type is left
				// unchanged.
				Object param	=	dc.getRuleParam(rule, name);
				if(param == null)
				{
					param	=	dc.getGlobalParam(name);
					if(param == null)
					{
						// When no global value exists yet, the missing global defaults are put
						// back in before the String value is stored as is.
						if(dc.m_globalParamMD == null)
							dc.m_globalParamMD	=	new Vector();
						else
						{
							Enumeration e1 = dc.m_globalParamMD.elements();
							while(e1.hasMoreElements())
							{
								IODerivationParam p = (IODerivationParam)e1.nextElement();
								if(p.getDefaultValue() != null && !dc.m_globalParams.containsKey(p.getName()))
									dc.m_globalParams.put(p.getName(), p.getDefaultValue());
							  }
							
						  }
						dc.setGlobalParam(name, val);
					  }
					else
					{
						if(param instanceof String)
							dc.setGlobalParam(name, val);
						else if(param instanceof Integer)
							dc.setGlobalParam(name, Integer.valueOf(val));		
						else if(param instanceof Boolean)
							dc.setGlobalParam(name, Boolean.valueOf(val));		
						
					  }
					continue;
				  }
				
				if(param instanceof String)
					dc.setRuleParam(rule, name, val);		
				else if(param instanceof Integer)
					dc.setRuleParam(rule, name, Integer.valueOf(val));		
				else if(param instanceof Boolean)
					dc.setRuleParam(rule, name, Boolean.valueOf(val));		
				
			  }
			
			// Each stored id is matched against the destination schema's business area contexts,
			// and each match is instantiated and added as a destination; ids with no match are
			// skipped.
			WBContext[] baCtxts = dstSch.getIntelligenceBusinessAreaContexts();
			Enumeration e1 = BAs.elements();
			while((baCtxts != null) && e1.hasMoreElements())
			{
				int baID = ((Integer)e1.nextElement()).intValue();
				for(int i = 0; i < baCtxts.length; i++)
				{
					if(baCtxts[i].getId() == baID)
					{
						dc.addDestinationBA((WBIntelligenceBusinessArea)(baCtxts[i]).instantiate());
						break;
					  }
					
				  }
				
			  }
			
			dc.derive();
			
	  	}
		catch(iobuilderException iobe)
		{
			throw iobe;
	  	}
		catch(Exception e)
		{
			// Any other exception is wrapped as IOB-00006, while iobuilderExceptions pass through
			// unchanged.
			throw new iobuilderException("IOB-00006", e);
	  	}
	}
}
