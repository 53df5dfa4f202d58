/*
 * Derives intelligence objects from a source FCO into a destination schema in one run, and keeps
 * idle context instances in a static pool. A newStorageContext factory takes a context from the
 * pool and write-locks the schema and business areas. It then finds or creates the derivation set,
 * picks create or merge mode, derives or reuses the target root, and enters every object the set
 * already derived into m_mergeSet, keyed by target with its source as value. Each createOrMerge
 * call first asks a retrieve method for a match and moves a reused target from m_mergeSet to
 * m_rederived; otherwise it builds a new object through the nested factory, which finds the
 * parent's create method by reflection and retries on name errors. Each run must end with close(),
 * which deletes whatever is still in m_mergeSet, after which closedown() releases every edit lock
 * and puts the instance back in the pool.
 */
package oracle.wh.iobuilder.storage;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.iobuilder.iobuilderNLS;
import oracle.wh.iobuilder.iobuilderService;
import oracle.wh.repos.sdk.WBAPIRegistry;
import oracle.wh.repos.sdk.WBContext;
import oracle.wh.repos.sdk.WBDependency;
import oracle.wh.repos.sdk.WBDerivationLink;
import oracle.wh.repos.sdk.WBDerivationSet;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivationSourceReference;
import oracle.wh.repos.sdk.WBDerivationSourceSCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBDerivedSCO;
import oracle.wh.repos.sdk.WBDrillItem;
import oracle.wh.repos.sdk.WBDrillLevel;
import oracle.wh.repos.sdk.WBDrillPath;
import oracle.wh.repos.sdk.WBDrillPathJoinUsage;
import oracle.wh.repos.sdk.WBDrillPathSegment;
import oracle.wh.repos.sdk.WBElement;
import oracle.wh.repos.sdk.WBEntity;
import oracle.wh.repos.sdk.WBFolder;
import oracle.wh.repos.sdk.WBFunction;
import oracle.wh.repos.sdk.WBFunctionImplementation;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;
import oracle.wh.repos.sdk.WBJoin;
import oracle.wh.repos.sdk.WBJoinComponent;
import oracle.wh.repos.sdk.WBLOVItemClass;
import oracle.wh.repos.sdk.WBMLSTranslatable;
import oracle.wh.repos.sdk.WBObjectJoinUsage;
import oracle.wh.repos.sdk.WBParameter;
import oracle.wh.repos.sdk.WBProject;
import oracle.wh.repos.sdk.WBQueryCondition;
import oracle.wh.repos.sdk.WBQueryExpRef;
import oracle.wh.repos.sdk.WBQueryItem;
import oracle.wh.repos.sdk.WBQueryObject;
import oracle.wh.repos.sdk.WBReport;
import oracle.wh.repos.sdk.WBReportGroup;
import oracle.wh.repos.sdk.WBReportGroupShortcut;
import oracle.wh.repos.sdk.WBReportItem;
import oracle.wh.repos.sdk.WBReportSchema;
import oracle.wh.repos.sdk.dimensional.WBDimensionRole;
import oracle.wh.repos.sdk.exceptions.WBLengthException;
import oracle.wh.repos.sdk.exceptions.WBNameSpaceException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The storageContext class is the controlling class for all of the IO Storage Handler process. Inter-working of the whole
 * process is done by this class. The storageContext is created in 1 of 2 modes: 1. The source FCO already has a derivation
 * set in the destination schema. 2. No such derivation set exists, and a new one named after the source FCO is created.
 * The storage context types and the resulting mode of operation are: Merge - In this mode, all
 * existing derivations are tracked and matched to new derivations. Any existing derivations that are
 * not marked off as now derived are deleted when the storageContext is closed. Create - In this mode all
 * derivations are completely new and will be recorded by a single derivation set. A storage context is a factory for the creation
 * and maintenance of all derived IO objects. The creation of the objects is dependent on their structural interrelationships,
 * each type of object being created by a create method of its parent. In order to track the persistence of the
 * derived objects a matching algorithm on the objects is employed which aims to reuse those existing derived objects rather than
 * creating a whole new series. If the matching algorithm fails to match an existing derived object then a new object is created.
 * The creation of a new object may encounter a name space clash error. In such a case a name clash resolver is used to generate
 * a new name. Name clash resolvers implement the storageNameClashResolver interface and are supplied on creation of the context;
 * if none is specified the context appends an incremental integer value to the end of the name. Matching algorithms implement
 * the storageMatchResolver interface and are registered with setMatchResolver(). The algorithms work with a Vector of possible
 * matches to try to find the correct match object. When a target class is given the storage context derives the target root
 * FCO from the source root, or reuses the existing one, and uses it as the parent of top level objects.
 */
public class storageContext extends iobuilderService implements storageListener
{

	/**
	 * Values held in m_mode. A context that has been closed stays in ST_CLOSED until a factory
	 * call sets it to create or merge mode, and every createOrMerge call made in ST_CLOSED throws.
	 */
	public final static int ST_CREATENEW    = 1;
	public final static int ST_MERGE    = 2;
	public final static int ST_CLOSED    = 3;

	/**
	 * Capitalisation styles read from the IOB_InitialCapitals option and applied by processName:
	 * names unchanged, upper case at the start of every word, or upper case only at the start of
	 * the first word.
	 */
	public final static int ST_CAPS_NONE    = 0;
	public final static int ST_CAPS_INIT_CAPS    = 1;
	public final static int ST_CAPS_FIRST_CAP    = 2;

	/**
	 * Upper bound used by storeMLS for translated logical names. A longer name is cut to this
	 * length before any numeric clash suffix is added, and the suffix then replaces trailing
	 * characters rather than extending the name.
	 */
	public final static int MAX_LOGICAL_NAME_LENGTH = 200;

	/**
	 * Schema that owns every derived FCO created by this context and against which findDeriveSet
	 * compares set schemas; closedown sets it to null.
	 */
	protected WBIntelligenceSchema	m_dstSchema	= null;
	/**
	 * Business areas that receive new and reused query objects. Null entries and entries that are
	 * not WBIntelligenceBusinessArea are skipped wherever the vector is walked; a null vector
	 * means no business area.
	 */
	protected Vector			m_dstBAs	= null;
	protected WBDerivationSourceFCO	m_srcRoot	= null;
	/**
	 * Parent given to top level derived FCOs when no parent is passed. It is set to m_tgtRoot at
	 * the end of newStorageContext, so it is null when the set has no root.
	 */
	protected WBDerivedFCO			m_rootDerivation = null;
	/**
	 * Root FCO returned by getRoot. isExistingFCO treats it as existing exactly when the context
	 * merges.
	 */
	protected WBDerivedFCO			m_tgtRoot	= null;
	/**
	 * Derivation set into which every newly created FCO is linked through createDerivationLink;
	 * getSetParams output is stored in its description.
	 */
	protected WBDerivationSet		m_deriveSet = null;
	protected Class				m_tgtClass	= null;
	protected String			m_name		= null;
	private int				m_mode		= ST_CLOSED;
	/**
	 * Passed to every factory call and to processName in storeMLS; only 0, 1 and 2 change letters
	 * in processName.
	 */
	private int				m_capitalise = ST_CAPS_NONE;
	private boolean				m_replaceUScores = false;

	// Registered resolvers
	private storageMatchResolver		m_matchResolver	= null;
	/**
	 * With no resolver, factory.newInstance appends 1, 2, 3 and so on to the base name on
	 * successive clashes. newStorageContext overwrites this field on every run.
	 */
	private storageNameClashResolver	m_nameClashResolver	= null;

	// objects, mapped to existing source objects,
	// that have been re-derived.
	// Note: keys = target objects and vals = srcs
	private Hashtable m_rederived = new Hashtable();

	// objects, mapped to existing source objects,
	// that have been merged.
	// Note: keys = objects to be deleted and vals = srcs
	private Hashtable m_mergeSet = new Hashtable();

	// write locks currently held by this context
	// Note: keys = contexts and vals = IDs
	private Hashtable m_compEditIDs = new Hashtable();

	/**
	 * Number of idle contexts the static initialiser puts into the pool when the class is loaded.
	 */
	private static final int CACHESZ = 32;

	/**
	 * Pool of idle contexts. getStorageContext takes from the front and closedown appends to the
	 * end, so the pool grows past CACHESZ whenever contexts were created on demand while it was
	 * empty.
	 */
	private static Vector m_cachedSCs =  new Vector();

	/**
	 * Reuses a pooled context when one is idle, otherwise builds a new one. closedown has already
	 * emptied the maps of a pooled instance, but newStorageContext must still assign the per-run
	 * fields, such as the schema, mode and options, before the context is used.
	 */
	private static storageContext getStorageContext()
	{
		if(m_cachedSCs.size() <= 0)
			return  new storageContext();
		else
			return (storageContext)m_cachedSCs.remove(0);
	}

	/**
	 * Private so that contexts come only from the pool or from this class's own code.
	 */
	private storageContext()
	{
	}

	// static factory methods to be used to create context objects

	/**
	 * Creates a new storage context. If the source FCO already has a derivation set in the destination schema the context
	 * merges into that set, otherwise a new derivation set named after the source FCO is created. The target root FCO of
	 * the given class is derived from the source root, or the existing one reused, and linked as the root of the set.
	 * @param NSResolver A resolver to handle name space conflicts during creation of target objects.
	 * @param dstSchema the schema to root all generated objects from.
	 * @param srcRoot the source FCO to use as the parent of all generated objects.
	 * @param tgtClassName the type of object to create as the root.
	 * @throws iobuilderException if an error occurs during creation of the storage context.
	 */
	public static storageContext newStorageContext(storageNameClashResolver NSResolver, WBIntelligenceSchema dstSchema, WBDerivationSourceFCO srcRoot, String tgtClassName) throws iobuilderException
	{
		// No business areas are passed, so derived query objects are never added to one in this
		// context.
		return newStorageContext(NSResolver, dstSchema, null, srcRoot, tgtClassName);
	}

	/**
	 * Creates a new storage context. If the source FCO already has a derivation set in the destination schema the context
	 * merges into that set, otherwise a new derivation set named after the source FCO is created. The target root FCO of
	 * the given class is derived from the source root, or the existing one reused, and linked as the root of the set.
	 * @param NSResolver A resolver to handle name space conflicts during creation of target objects.
	 * @param dstSchema the schema to root all generated objects from.
	 * @param dstBAs the business areas to add all generated query objects to.
	 * @param srcRoot the source FCO to use as the parent of all generated objects.
	 * @param tgtClassName the type of object to create as the root.
	 * @throws iobuilderException if an error occurs during creation of the storage context.
	 */
	public static storageContext newStorageContext(storageNameClashResolver NSResolver, WBIntelligenceSchema dstSchema, Vector dstBAs, WBDerivationSourceFCO srcRoot, String tgtClassName) throws iobuilderException
	{
		// The class name is resolved before anything else, so an unknown name throws before any
		// lock is taken or any set is touched.
		return newStorageContext(NSResolver, dstSchema, dstBAs, srcRoot, getNamedClass(tgtClassName));
	}

	/**
	 * Names the link after the derived FCO: its physical name followed by its base class name, cut
	 * to the first 30 characters, and used as both physical and logical name. E.g. physical name
	 * SALES with base class name QueryObject gives SALESQueryObject, 16 characters, kept whole. A
	 * null link or FCO leaves the link untouched, and any error is rethrown as a storageException.
	 */
	private static void setLinkName(WBDerivedFCO fco, WBDerivationLink deriveLink) throws iobuilderException
	{
	    try{
		if(deriveLink == null)
			return;

		if(fco == null)
			return;

		String className = fco.getBaseClassName();
		String physicalName = fco.getPhysicalName();

		String newName = physicalName + className;
		// A longer combination keeps only characters 0 to 29; e.g. a 45-character combination
		// loses its last 15 characters.
		if(newName.length() > 30)
			newName = newName.substring(0, 30);

		deriveLink.setPhysicalName(newName);
		deriveLink.setLogicalName(newName);
	    }catch (Throwable e)
	    {
		throw new storageException("IOB-00006", e);
	    }
	}

	/**
	 * Creates a new storage context. If the source FCO already has a derivation set in the destination schema the context
	 * merges into that set, otherwise a new derivation set named after the source FCO is created. The target root FCO of
	 * the given class is derived from the source root, or the existing one reused, and linked as the root of the set.
	 * @param dstSchema the schema to root all generated objects from.
	 * @param dstBA the business area to add all generated query objects to.
	 * @param srcRoot the source FCO to use as the parent of all generated objects.
	 * @param tgtClass the type of object to create as the root.
	 * @throws iobuilderException if an error occurs during creation of the storage context.
	 */
	public static storageContext newStorageContext(WBIntelligenceSchema dstSchema, WBIntelligenceBusinessArea dstBA, WBDerivationSourceFCO srcRoot, Class tgtClass) throws iobuilderException
	{
	    // The single business area is wrapped in a vector. A null dstBA becomes a null entry,
	    // which every loop skips. No name clash resolver is registered.
	    Vector v = new Vector();
	    v.add(dstBA);
	    return newStorageContext(null, dstSchema, v, srcRoot, tgtClass);
	}

	/**
	 * Creates a new storage context. If the source FCO already has a derivation set in the destination schema the context
	 * merges into that set, otherwise a new derivation set named after the source FCO is created. The target root FCO of
	 * the given class is derived from the source root, or the existing one reused, and linked as the root of the set.
	 * @param NSResolver A resolver to handle name space conflicts during creation of target objects.
	 * @param dstSchema the schema to root all generated objects from.
	 * @param dstBAs the business areas to add all generated query objects to.
	 * @param srcRoot the source FCO to use as the parent of all generated objects.
	 * @param tgtClass the type of object to create as the root.
	 * @throws iobuilderException if an error occurs during creation of the storage context.
	 */
	public static storageContext newStorageContext(storageNameClashResolver NSResolver, WBIntelligenceSchema dstSchema, Vector dstBAs, WBDerivationSourceFCO srcRoot, Class tgtClass) throws iobuilderException
	{
		// Passes no options map, so names are neither capitalised nor stripped of underscores, and
		// the set description holds only the business area entries.
		return newStorageContext(NSResolver, dstSchema, dstBAs, srcRoot, tgtClass, null);
	}


	/**
	 * Creates a new storage context. If the source FCO already has a derivation set in the destination schema the context
	 * merges into that set, otherwise a new derivation set named after the source FCO is created. If a target class is
	 * given, the target root FCO of that class is derived from the source root, or the existing one reused, and linked as
	 * the root of the set; without a target class the set has no root.
	 * @param NSResolver A resolver to handle name space conflicts during creation of target objects.
	 * @param dstSchema the schema to root all generated objects from.
	 * @param dstBAs the business areas to add all generated query objects to.
	 * @param srcRoot the source FCO to use as the parent of all generated objects.
	 * @param tgtClass the type of object to create as the root.
	 * @param params map of params that defined derivation options
	 * @throws iobuilderException if an error occurs during creation of the storage context.
	 */

	public static storageContext newStorageContext(storageNameClashResolver NSResolver, WBIntelligenceSchema dstSchema, Vector dstBAs, WBDerivationSourceFCO srcRoot, Class tgtClass, Map params) throws iobuilderException
	{
		// A pooled instance arrives with m_mergeSet, m_rederived and m_compEditIDs emptied by
		// closedown, so the bookkeeping below starts from nothing.
		storageContext sc = getStorageContext();
		WBDerivationLink deriveLink = null;

		// setup temp parameters
		sc.m_dstSchema = dstSchema;
		sc.m_dstBAs = dstBAs;
		sc.m_srcRoot = srcRoot;
		sc.m_tgtClass = tgtClass;
		sc.m_nameClashResolver = NSResolver;
		// Reset before the lookup because findDeriveSet can throw before assigning, and a pooled
		// instance would still hold the set of its last run.
		sc.m_deriveSet = null;

		try {
			// IOB_InitialCapitals must map to an Integer holding one of the ST_CAPS values. A
			// missing entry, or a value of another type caught as ClassCastException, leaves names
			// uncapitalised. E.g. Integer 2 selects ST_CAPS_FIRST_CAP.
			sc.m_capitalise = params != null && params.get("IOB_InitialCapitals") != null?((Integer)params.get("IOB_InitialCapitals")).intValue(): ST_CAPS_NONE;
		} catch (ClassCastException e)
		{
			sc.m_capitalise = ST_CAPS_NONE;
		}

		try {
			// IOB_ReplaceUScores must map to a Boolean. Any other type, including a String such as
			// those parseSetParams returns, is caught and counts as false.
			sc.m_replaceUScores = params != null && params.get("IOB_ReplaceUScores") != null?((Boolean)params.get("IOB_ReplaceUScores")).booleanValue(): false;
		}catch(ClassCastException e)
		{
			sc.m_replaceUScores = false;
		}

		try
		{
			// The schema and every business area are locked before the set is searched or created.
			// These locks stay in m_compEditIDs until closedown, including on the failure path
			// below.
			sc.writeLock(dstSchema);
			if(dstBAs != null)
			{
				for(int i=0; i<dstBAs.size(); i++)
				{
					Object o = dstBAs.elementAt(i);
					if(o != null && o instanceof WBIntelligenceBusinessArea)
					{
						WBIntelligenceBusinessArea dstBA = (WBIntelligenceBusinessArea)o;
						sc.writeLock(dstBA);
					}
				}
			}

			// Get the required derivation set
			sc.m_deriveSet = sc.findDeriveSet(srcRoot, tgtClass);


			// An existing set for this schema means earlier derived objects must be matched and
			// the unmatched ones deleted at close, so the mode is merge; without a set every
			// object is new.
			if(sc.m_deriveSet == null)
				sc.setMode(ST_CREATENEW);
			else
				sc.setMode(ST_MERGE);

			// no target root FCO created; just creating a set
			if(tgtClass == null)
			{
				// Without a target class, a new set gets no root link and an existing set has its
				// root link cleared. m_tgtRoot stays null, so m_rootDerivation ends null and top
				// level objects get no parent.
				if(sc.m_deriveSet == null)
				{
					sc.m_deriveSet= dstSchema.createDerivationSet(srcRoot.getName());
					sc.m_deriveSet.setDerivationSourceFCO(srcRoot);
					sc.m_deriveSet.setRootLink(null);
				}
				else
				{
					// discover existing root
					deriveLink = sc.m_deriveSet.getRootLink();

					// unlink existing root
					if(deriveLink != null)
						sc.m_deriveSet.setRootLink(null);
				}
				deriveLink = null;
			}
			else
			{
				// no existing set so create one with a new root
				if(sc.m_deriveSet == null)
				{
					// New set: it is named after the source root and records that root as its
					// source before any target root is derived.
					sc.m_deriveSet =  dstSchema.createDerivationSet(srcRoot.getName());
					sc.m_deriveSet.setDerivationSourceFCO(srcRoot);
					if (sc.m_tgtClass != null)
					{
						// create root
						sc.m_tgtRoot = factory.newRootFCO(NSResolver, sc.m_dstSchema, sc.m_dstBAs, sc.m_tgtClass,
									          sc.m_srcRoot.getName(), sc.m_capitalise, sc.m_replaceUScores);
						// The new root is named after the source root and has already been added
						// to the business areas inside newRootFCO if it is a query object. Here it
						// records the source root it derives from.
						sc.m_tgtRoot.setWBDerivationSourceFCO(sc.m_srcRoot);

						// link to set
						deriveLink = sc.m_deriveSet.createDerivationLink(sc.m_tgtRoot);
						// Only after naming does the link become the set's root link, so
						// setRootLink always receives a named link.
						setLinkName(sc.m_tgtRoot, deriveLink);

						// Set root link
						sc.m_deriveSet.setRootLink(deriveLink);
					}
				}
				else
				{
					// discover existing root
					deriveLink = sc.m_deriveSet.getRootLink();

					// if no link then create root
					if(deriveLink == null)
					{
						// Existing set without a root link: a root is derived, linked and named in
						// the same way as for a new set.
						if(sc.m_tgtClass != null)
						{
							// create root from source root
							sc.m_tgtRoot = factory.newRootFCO(NSResolver, sc.m_dstSchema, sc.m_dstBAs, sc.m_tgtClass,
										          sc.m_srcRoot.getName(), sc.m_capitalise, sc.m_replaceUScores);
							sc.m_tgtRoot.setWBDerivationSourceFCO(sc.m_srcRoot);

							// link to set
							deriveLink = sc.m_deriveSet.createDerivationLink(sc.m_tgtRoot);
							setLinkName(sc.m_tgtRoot, deriveLink);

							// Set to root link
							sc.m_deriveSet.setRootLink(deriveLink);
						}
					}
					else
					{
						// existing root
						sc.m_tgtRoot = deriveLink.getDerivedFCO();

						// if the existing root is missing or of the wrong type derive a new one
						if( sc.m_tgtClass != null &&
							(sc.m_tgtRoot == null || !tgtClass.isAssignableFrom(sc.m_tgtRoot.getClass())))
						{
							// create root from source root
							sc.m_tgtRoot = factory.newRootFCO(NSResolver, sc.m_dstSchema, sc.m_dstBAs, sc.m_tgtClass,
										          sc.m_srcRoot.getName(), sc.m_capitalise, sc.m_replaceUScores);
							sc.m_tgtRoot.setWBDerivationSourceFCO(sc.m_srcRoot);

							// Set to root link
							deriveLink.setDerivedFCO(sc.m_tgtRoot);
							sc.m_deriveSet.setRootLink(deriveLink);
						}

						try // to add to selected business areas
						{
							// Runs for both a reused and a replaced root. Any exception, such as a
							// name clash inside a business area, is only printed to standard
							// output, and the context is still created.
							if(sc.m_dstBAs != null && sc.m_dstBAs.size() > 0 && sc.m_tgtRoot instanceof WBQueryObject)
							{
								for(int i=0; i<sc.m_dstBAs.size(); i++)
								{
									Object o = sc.m_dstBAs.elementAt(i);
									if(o != null && o instanceof WBIntelligenceBusinessArea)
									{
										WBIntelligenceBusinessArea dstBA = (WBIntelligenceBusinessArea)o;

										dstBA.addObjectToBusinessArea(sc.m_tgtRoot.getContext());
									}
								}
							}
						}
						catch (Exception e)
						{
							System.out.println("newStorageContext() - " + e.getMessage());
						}
					}
				}
			}

			// Options and business areas are written as XML into the set description so
			// parseSetParams can read them back later. getSetParams returns null above 2000
			// characters, and that null is passed to setDescription.
			String deriveParams = sc.getSetParams(params);
			sc.m_deriveSet.setDescription(deriveParams);

			// Every derived FCO reachable from the set's links, with its SCOs and source
			// references, enters m_mergeSet as a deletion candidate. This includes the root just
			// created or found, which the next lines take back out.
			sc.registerDerivationSet();

			if(sc.m_tgtRoot == null)
				sc.m_rootDerivation = null;
			else
			{
				// The root is taken out of m_mergeSet so close never deletes it, and is entered in
				// m_rederived mapped to itself rather than to a source. isExistingFCO therefore
				// needs its own root check instead of relying on m_rederived.
				sc.m_rootDerivation = sc.m_tgtRoot;
				sc.m_mergeSet.remove(sc.m_rootDerivation);
				sc.m_rederived.put(sc.m_rootDerivation, sc.m_tgtRoot);
				sc.writeLock(sc.m_tgtRoot);
			}
		}
		catch (iobuilderException ioe)
		{
			// Any failure releases the locks taken so far and puts the context back in the pool
			// before rethrowing. Objects already created are not removed, because closedown
			// deletes nothing.
			sc.closedown();
			throw ioe;
		}
		catch (Throwable e)
		{
			sc.closedown();
			throw new storageException("IOB-00006", e);
		}

		return sc;
	}

	/**
	 * Derive or merge an instance of the target class type from a source FCO as a top level object. When merging, an
	 * existing top level derivation of the source and class is returned if found, else a new fco is derived and parented
	 * from the root FCO.
	 * @param srcFCO the source FCO to aid in the finding/creation process.
	 * @param tgtClassName the name of the class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceFCO srcFCO, String tgtClassName) throws iobuilderException
	{
		return createOrMergeFCO(srcFCO, (WBDerivedFCO)null, tgtClassName);
	}

	/**
	 * Derive or merge an instance of the target class type from a source FCO. When merging, an existing derivation of the
	 * source and class under the given parent is returned if found, else a new fco is derived and parented from the given
	 * parent, or the root FCO if no parent is given.
	 * @param srcFCO the source FCO to aid in the finding/creation process.
	 * @param parentIOObj the parent object of the target, or null for a top level object.
	 * @param tgtClassName the name of the class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceFCO srcFCO, WBDerivedFCO parentIOObj, String tgtClassName) throws iobuilderException
	{
		return createOrMergeFCO(srcFCO, parentIOObj, getNamedClass(tgtClassName));
	}

	/**
	 * Derive or merge an instance of the target class type from a source FCO as a top level object. When merging, an
	 * existing top level derivation of the source and class is returned if found, else a new fco is derived and parented
	 * from the root FCO.
	 * @param srcFCO the source FCO to aid in the finding/creation process.
	 * @param tgtClass the type of class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceFCO srcFCO, Class tgtClass) throws iobuilderException
	{
		return createOrMergeFCO(srcFCO, (WBDerivedFCO)null, tgtClass);
	}

	/**
	 * Derive or merge an instance of the target class type from a source FCO. When merging, an existing derivation of the
	 * source and class under the given parent is returned if found, else a new fco is derived and parented from the given
	 * parent, or the root FCO if no parent is given. Query objects are added to the destination business areas.
	 * @param srcFCO the source FCO to aid in the finding/creation process.
	 * @param parentIOObj the parent object of the target, or null for a top level object.
	 * @param tgtClass the type of class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceFCO srcFCO, WBDerivedFCO parentIOObj, Class tgtClass) throws iobuilderException
	{
		// A null source throws before the try, so it is reported with its own code and argument
		// name instead of being wrapped as a general storage error.
		if(srcFCO == null)
			throw new storageException("IOB-00002","srcFCO");
		try{
			WBDerivedFCO target = null;

			// return existing
			switch(getMode())
			{
				// Merge mode: a retrieved match is moved from m_mergeSet to m_rederived so close
				// keeps it. A match already in m_rederived, found again in this run, stays there
				// unchanged. With no match the case falls through into ST_CREATENEW and a new
				// object is built.
				case ST_MERGE:
							// safe to return null
							target = retrieveFCO(srcFCO, parentIOObj, tgtClass, true);
							if(target != null)
							{
								if(m_mergeSet.containsKey(target))
								{
									// Reused as is
									m_mergeSet.remove(target);
									m_rederived.put(target, srcFCO);
								}
								// The break is reached only when a match was found; a null target
								// drops out of this if and continues into the create case.
								break;
							}
				// The new FCO is created in the destination schema under the source's physical
				// name, which newInstance changes on a name clash or length error. If the schema
				// has no create method for tgtClass, newFCOInstance returns null and the next call
				// fails, surfacing as a storageException.
				case ST_CREATENEW:
							// create new instance
							target = factory.newFCOInstance(m_nameClashResolver, (WBFolder)m_dstSchema, tgtClass, srcFCO.getPhysicalName(),m_capitalise, m_replaceUScores);
							// The parent is given only to newly created FCOs: the passed parent,
							// or the root derivation for a top level object, which is null when
							// the set has no root.
							target.setWBDerivationSourceFCO(srcFCO);

							// reparent
							if(parentIOObj != null)
								target.setParentWBDerivedFCO(parentIOObj);
							else
								target.setParentWBDerivedFCO(m_rootDerivation);


							// link to set
							WBDerivationLink deriveLink = m_deriveSet.createDerivationLink(target);
							// Only created objects get a new link into the set; a merged match
							// keeps the link it already has. The new object is not entered in
							// m_rederived, so isExistingFCO reports it as new.
							setLinkName(target, deriveLink);

							// log as created (default)
							break;
				// Reached only after close has set ST_CLOSED. The outer catch wraps this error
				// again.
				case ST_CLOSED:
							throw new storageException("NLS_STGCTXTCLOSED");
			}
			// Both reused and new targets are write locked. writeLock does nothing for a context
			// this storageContext already holds, so repeated calls for one object take one lock.
			writeLock(target);

			// Automatically add new Query Objects to selected business areas
			if(m_dstBAs != null && m_dstBAs.size() > 0 && target instanceof WBQueryObject)
			{
				// Runs for merged and new query objects alike. Any exception thrown by
				// addObjectToBusinessArea fails the whole call, unlike the printed-only failures
				// in newStorageContext.
				for(int i=0; i<m_dstBAs.size(); i++)
				{
					Object o = m_dstBAs.elementAt(i);
					if(o != null && o instanceof WBIntelligenceBusinessArea)
					{
						WBIntelligenceBusinessArea dstBA = (WBIntelligenceBusinessArea)o;

						dstBA.addObjectToBusinessArea(target.getContext());
					}
				}
			}

			return target;
		}catch (Throwable e)
		{
			// Every failure, including the closed-context error and errors from the factory or the
			// locks, is wrapped in a storageException.
			throw new storageException("NLS_STGEXCEPTION", e);
		}

	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO as a top level object. When merging, an
	 * existing derivation is returned if found, else a new fco is derived. The target is parented from the root FCO.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param tgtClassName the name of the class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceSCO srcSCO, String tgtClassName) throws iobuilderException
	{
		return createOrMergeFCO(srcSCO, (WBDerivedFCO)null, tgtClassName);
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO. When merging, an existing derivation is
	 * returned if found, else a new fco is derived. The target is parented from the given parent, or the root FCO if no
	 * parent is given.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentIOObj the parent object of the target, or null for a top level object.
	 * @param tgtClassName the name of the class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentIOObj, String tgtClassName) throws iobuilderException
	{
		return createOrMergeFCO(srcSCO, parentIOObj, getNamedClass(tgtClassName));
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO as a top level object. When merging, an
	 * existing derivation is returned if found, else a new fco is derived. The target is parented from the root FCO.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param tgtClass the type of class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceSCO srcSCO, Class tgtClass) throws iobuilderException
	{
		return createOrMergeFCO(srcSCO, (WBDerivedFCO)null, tgtClass);
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO, named after the physical name of the source.
	 * When merging, an existing derivation is returned if found, else a new fco is derived. The target is parented from the
	 * given parent, or the root FCO if no parent is given.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentIOObj the parent object of the target, or null for a top level object.
	 * @param tgtClass the type of class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentIOObj, Class tgtClass) throws iobuilderException
	{
	    // The array is really a String[], so only strings can be stored in it. It carries the
	    // source's physical name as the one create-method argument.
	    Object[] nameParam = new String[1];

	    try {
		nameParam[0] = srcSCO.getPhysicalName();
	    } catch (Throwable e)
	    {
		throw new storageException("NLS_STGEXCEPTION", e);
	    }

	    // With a single name argument, newInstance picks the parent's create method that takes one
	    // parameter assignable from String.
	    return createOrMergeFCO(srcSCO, parentIOObj, tgtClass, nameParam);
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO. When merging, an existing derivation is
	 * returned if found, else a new fco is derived. The target is parented from the given parent, or the root FCO if no
	 * parent is given.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentIOObj the parent object of the target, or null for a top level object.
	 * @param tgtClass the type of class for the output.
	 * @param params parameters to be passed to the create method of the target class to set the value of any mandatory fields
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentIOObj, Class tgtClass, Object[] params) throws iobuilderException
	{
		return createOrMergeFCO(srcSCO, parentIOObj, tgtClass, params, false, null);
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO. When merging, an existing derivation is
	 * returned if found, else a new fco is derived. The target is parented from the given parent, or the root FCO if no
	 * parent is given. Query objects are added to the destination business areas.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentIOObj the parent object of the target, or null for a top level object.
	 * @param tgtClass the type of class for the output.
	 * @param params parameters to be passed to the create method of the target class to set the value of any mandatory fields
	 * @param useDimRole a boolean indicating whether the value of the dimensionRole is to be used in the retrieval process (i.e. dimRole may be null)
	 * @param dimRole the DimensionRole for the object to be matched, or null if the object should have no dimRole
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedFCO createOrMergeFCO(WBDerivationSourceSCO srcSCO,WBDerivedFCO parentIOObj,Class tgtClass,Object[] params,
										boolean useDimRole,WBDimensionRole dimRole) throws iobuilderException {
		// return existing
		WBDerivedFCO target = null;
		// Checked before the try, so a null source is reported with its own code and argument
		// name.
		if(srcSCO == null)
			throw new storageException("IOB-00002","srcSCO");

		try {

			switch(getMode()) {
				// With useDimRole the parent is ignored in the search. The match is the first
				// merge candidate of the same source whose related dimension role equals dimRole,
				// or has no role when dimRole is null. Otherwise retrieveFCO also requires the
				// parent to fit.
				case ST_MERGE:
							// safe to return null
							if (useDimRole)
								target = retrieveFCOForDimRole(srcSCO, dimRole, tgtClass, true);
							else
								target = retrieveFCO(srcSCO, parentIOObj, tgtClass, true);
							if(target != null) {
								if(m_mergeSet.containsKey(target)) {
									// Reused as is
									m_mergeSet.remove(target);
									m_rederived.put(target, srcSCO);
								}
								break;
							}
				case ST_CREATENEW:
							// create new instance
							target = factory.newFCOInstance(m_nameClashResolver, (WBFolder)m_dstSchema, tgtClass, params,m_capitalise, m_replaceUScores);
							target.setWBDerivationSourceSCO(srcSCO);

							// link to set
							WBDerivationLink deriveLink = m_deriveSet.createDerivationLink(target);
							setLinkName(target, deriveLink);

							// log as created (default)
							break;
				case ST_CLOSED:
							throw new storageException("NLS_STGCTXTCLOSED");
			}
			writeLock(target);

			// The parent is set after the switch for reused and new targets alike, so a merged
			// object is moved under the requested parent, or under the root derivation when none
			// is given.
			if(parentIOObj != null) {
				target.setParentWBDerivedFCO(parentIOObj);
			}
			else {
				target.setParentWBDerivedFCO(m_rootDerivation);
			}

			// Automatically add new Query Objects to selected business areas
			if(m_dstBAs != null && m_dstBAs.size() > 0 && target instanceof WBQueryObject)
			{
				// Each query object, merged or new, is added to every destination business area;
				// an exception here fails the call.
				for(int i=0; i<m_dstBAs.size(); i++)
				{
					Object o = m_dstBAs.elementAt(i);
					if(o != null && o instanceof WBIntelligenceBusinessArea)
					{
						WBIntelligenceBusinessArea dstBA = (WBIntelligenceBusinessArea)o;

						dstBA.addObjectToBusinessArea(target.getContext());
					}
				}
			}

			return target;

		}catch (Throwable e) {
			throw new storageException("NLS_STGEXCEPTION", e);
		}
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO under a parent fco. When merging, an existing
	 * derivation under the parent is returned if found, else a new sco is derived.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentIOObj the parent fco of the target.
	 * @param tgtClassName the name of the class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedSCO createOrMergeSCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentIOObj, String tgtClassName) throws iobuilderException
	{
		return createOrMergeSCO(srcSCO, parentIOObj, getNamedClass(tgtClassName));
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO under a parent fco, named after the source.
	 * When merging, an existing derivation under the parent is returned if found, else a new sco is derived.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentIOObj the parent fco of the target.
	 * @param tgtClass the type of class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedSCO createOrMergeSCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentIOObj, Class tgtClass) throws iobuilderException
	{
	    // The name comes from the source's name, whereas createOrMergeFCO for an SCO uses the
	    // physical name.
	    Object[] nameParam = new String[1];

	    try {
		nameParam[0] = srcSCO.getName();
	    } catch (Throwable e)
	    {
		throw new storageException("NLS_STGEXCEPTION", e);
	    }

	    return createOrMergeSCO(srcSCO, parentIOObj, tgtClass, nameParam);
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO under a parent fco. When merging, an existing
	 * derivation under the parent is returned if found, else a new sco is derived.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentIOObj the parent fco of the target.
	 * @param tgtClass the type of class for the output.
	 * @param params parameters to be passed to the create method of the target class to set the value of any mandatory fields
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedSCO createOrMergeSCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentIOObj, Class tgtClass, Object[] params) throws iobuilderException
	{
		// return existing
		WBDerivedSCO target = null;

		// Both source and parent are required because the parent FCO's class determines which
		// create method the factory calls.
		if(srcSCO == null)
			throw new storageException("IOB-00002","srcSCO");

		if(parentIOObj == null)
			throw new storageException("IOB-00002","parentIOObj");

		try{
			switch(getMode())
			{
				// A match must share the source, be of an assignable class and belong to
				// parentIOObj. It is returned at once, without a write lock and without being
				// re-parented.
				case ST_MERGE:
							// safe to return null
							target = retrieveSCO(srcSCO, parentIOObj, tgtClass);
							if(target != null)
							{
								// Reused as is
								if (m_mergeSet.containsKey(target))
								{
									m_mergeSet.remove(target);
									m_rederived.put(target, srcSCO);
								}

								return target;
							}
				// The SCO is created through parentIOObj's create method for tgtClass. No
				// derivation link is created for SCOs, and new SCOs are not entered in
				// m_rederived.
				case ST_CREATENEW:
							// create new instance
							target = factory.newSCOInstance(m_nameClashResolver, parentIOObj, tgtClass, params,m_capitalise, m_replaceUScores);
							// parentIOObj was checked for null above, so the new SCO is always
							// attached to it; the root branch is not reached here.
							target.setWBDerivationSourceSCO(srcSCO);

							// reparent
							if(parentIOObj != null)
								target.setWBDerivedFCO(parentIOObj);
							else
								target.setWBDerivedFCO(m_rootDerivation);
							break;
				case ST_CLOSED:
							throw new storageException("NLS_STGCTXTCLOSED");
			}

			return target;
		}catch (Throwable e)
		{
			throw new storageException("NLS_STGEXCEPTION", e);
		}
	}


	/**
	 * Derive or merge an instance of the target class type from a source SCO under a parent sco. When merging, an existing
	 * derivation under the parent is returned if found, else a new sco is derived.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentSCO the parent sco of the target.
	 * @param tgtClassName the name of the class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedSCO createOrMergeSCO(WBDerivationSourceSCO srcSCO, WBDerivedSCO parentSCO, String tgtClassName) throws iobuilderException
	{
		// The class name is resolved before the mode is checked, so an unknown class throws even
		// on a closed context.
		return createOrMergeSCO(srcSCO, parentSCO, getNamedClass(tgtClassName));
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO under a parent sco, named after the source.
	 * When merging, an existing derivation under the parent is returned if found, else a new sco is derived.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentSCO the parent sco of the target.
	 * @param tgtClass the type of class for the output.
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedSCO createOrMergeSCO(WBDerivationSourceSCO srcSCO, WBDerivedSCO parentSCO, Class tgtClass) throws iobuilderException
	{
	    Object[] nameParam = new String[1];

	    try {
		nameParam[0] = srcSCO.getName();
	    } catch (Throwable e)
	    {
		throw new storageException("NLS_STGEXCEPTION", e);
	    }

	    return createOrMergeSCO(srcSCO, parentSCO, tgtClass, nameParam);
	}

	/**
	 * Derive or merge an instance of the target class type from a source SCO under a parent sco. When merging, an existing
	 * derivation under the parent is returned if found, else a new sco is derived and linked to the fco of the parent sco.
	 * @param srcSCO the source SCO to aid in the finding/creation process.
	 * @param parentSCO the parent sco of the target.
	 * @param tgtClass the type of class for the output.
	 * @param params parameters to be passed to the create method of the target class to set the value of any mandatory fields
	 * @throws iobuilderException if an error occurs.
	 */
	public WBDerivedSCO createOrMergeSCO(WBDerivationSourceSCO srcSCO, WBDerivedSCO parentSCO, Class tgtClass, Object[] params) throws iobuilderException
	{
		// return existing
		WBDerivedSCO target = null;
		// Filled only on the create path, from the FCO that owns parentSCO.
		WBDerivedFCO parentIOObj = null;

		if(srcSCO == null)
			throw new storageException("IOB-00002","srcSCO");

		if(parentSCO == null)
			throw new storageException("IOB-00002","parentSCO");

		try{
			switch(getMode())
			{
				// A match must share the source, be of an assignable class, belong to the same FCO
				// as parentSCO and have parentSCO as its aggregate parent. It is returned without
				// a write lock.
				case ST_MERGE:
							// safe to return null
							target = retrieveSCO(srcSCO, parentSCO, tgtClass);
							if(target != null)
							{
								// Reused as is
								if (m_mergeSet.containsKey(target))
								{
									m_mergeSet.remove(target);
									m_rederived.put(target, srcSCO);
								}
								return target;
							}
				case ST_CREATENEW:
							// create new instance
							target = factory.newSCOInstance(m_nameClashResolver, parentSCO, tgtClass, params,m_capitalise, m_replaceUScores);
							// The new SCO was created through parentSCO's create method. Its FCO
							// is then set to the FCO that owns parentSCO, or to the root
							// derivation when parentSCO reports none.
							target.setWBDerivationSourceSCO(srcSCO);

							// reparent
							parentIOObj = parentSCO.getWBDerivedFCO();
							if(parentIOObj != null)
								target.setWBDerivedFCO(parentIOObj);
							else
								target.setWBDerivedFCO(m_rootDerivation);
							break;
				case ST_CLOSED:
							throw new storageException("NLS_STGCTXTCLOSED");
			}

			return target;
		}catch (Throwable e)
		{
			throw new storageException("NLS_STGEXCEPTION", e);
		}
	}

	/**
	 * This method is called to indicate the object being derived is existing or not and thereby identical to an existing derived object
	 * @param derivedFCO derived object
	 * @return true if the object is found as an existing object, false otherwise
	 * @throws iobuilderException if an error occurs.
	 */
	public boolean isExistingFCO(WBDerivedFCO derivedFCO) throws iobuilderException
	{
		// The root is entered in m_rederived even when a new set was created, so without this
		// check it would always count as existing; it counts as existing only when merging. Any
		// other FCO is existing only once a merge has moved it into m_rederived. A null argument
		// throws NullPointerException.
		if(derivedFCO.equals(m_tgtRoot))
			return isMerging();
		else
			return m_rederived.containsKey(derivedFCO);
	}

	/**
	 * This method is called to indicate the object being derived is existing or not and thereby identical to an existing derived object
	 * @param derivedSCO derived object
	 * @return true if the object is found as an existing object, false otherwise
	 */
	public boolean isExistingSCO(WBDerivedSCO derivedSCO)
	{
	    // createOrMergeSCO does not enter newly created SCOs in m_rederived, so this is true for
	    // SCOs matched during a merge and for source references recorded by associate.
	    return m_rederived.containsKey(derivedSCO);
	}

	/**
	 * This method is used to associate an existing target object with a further source. If the target already derives
	 * directly from a different source, that source is moved to a new source reference and a second source reference is
	 * created for the new source. If the target only has source references, an existing reference to the new source is
	 * reused or a new one created. Otherwise the new source becomes the direct source of the target. The references used
	 * are recorded as re-derived. Errors are ignored.
	 * @param srcSCO the new source object.
	 * @param tgtIOObj the target object to associate this source with.
	 * @throws iobuilderException if an error occurs.
	 */
	public void associate(WBDerivationSourceSCO srcSCO, WBDerivedFCO tgtIOObj) throws iobuilderException
	{
		try {
			// Three cases follow: the target has a direct source, it has only source references,
			// or it has neither.
			WBDerivationSourceSCO sSCO = tgtIOObj.getWBDerivationSourceSCO();

			if(sSCO != null)
			{
				// The target already derives directly from this source, so nothing changes and no
				// bookkeeping is added.
				if(srcSCO.equals(sSCO))
						return;

				WBDerivationSourceReference sRef = null;

				// create reference to old source
				sRef = tgtIOObj.createWBDerivationSourceReference();
				// The old direct source moves to a new reference. Whichever map tracked the
				// target for that source now tracks the reference instead, so at close an
				// unmatched old source costs only that reference and not the whole target.
				sRef.setWBDerivationSourceSCO(sSCO);
				tgtIOObj.setWBDerivationSourceSCO(null);
				if(m_mergeSet.containsKey(tgtIOObj) && m_mergeSet.get(tgtIOObj).equals(sSCO))
				{
					m_mergeSet.remove(tgtIOObj);
					m_mergeSet.put(sRef, sSCO);
				}
				if(m_rederived.containsKey(tgtIOObj) && m_rederived.get(tgtIOObj).equals(sSCO))
				{
					m_rederived.remove(tgtIOObj);
					m_rederived.put(sRef, sSCO);
				}

				// create reference to new source
				sRef = tgtIOObj.createWBDerivationSourceReference();
				// The new source gets its own reference, recorded as re-derived so close keeps it.
				sRef.setWBDerivationSourceSCO(srcSCO);
				m_rederived.put(sRef, srcSCO);
			}
			else
			{
				// No direct source: a reference that already names srcSCO is reused and taken out
				// of m_mergeSet; otherwise a new reference is added. An empty array falls to the
				// last branch.
				WBDerivationSourceReference [] sRefs = tgtIOObj.getWBDerivationSourceReferences();

				if(sRefs.length > 0)
				{
					for(int i=0; i<sRefs.length; i++)
					{
						Object o = sRefs[i].getWBDerivationSourceSCO();
						if(o.equals(srcSCO))
						{
							if(m_mergeSet.containsKey(sRefs[i]))
								m_mergeSet.remove(sRefs[i]);

							m_rederived.put(sRefs[i], srcSCO);
							return;
						}
					}

					WBDerivationSourceReference sRef = tgtIOObj.createWBDerivationSourceReference();
					sRef.setWBDerivationSourceSCO(srcSCO);

					m_rederived.put(sRef, srcSCO);
				}
				else
				{
					// Neither a direct source nor references: srcSCO becomes the direct source and
					// the target itself is recorded as re-derived.
					tgtIOObj.setWBDerivationSourceSCO(srcSCO);

					m_rederived.put(tgtIOObj, srcSCO);
				}
			}
		}catch (Exception e){}
	}

    /**
     * Retrieve a top level derived fco for a given source FCO of a given type of output object
     * @param srcFCO the source FCO to aid in the finding process
     * @param className the classname for the target derived object
     * @param writeLock indicator for whether the object is required for update or read only use
     * @throws iobuilderException if an error occurs.
     */
    public WBDerivedFCO retrieveFCO(WBDerivationSourceFCO srcFCO, String className, boolean writeLock) throws iobuilderException
    {
		// Looks up a top level object, so a match must have no parent FCO.
		return retrieveFCO(srcFCO, (WBDerivedFCO)null, getNamedClass(className), writeLock);
    }

	// Speed optimisation hold a reference to the temp storage collection for retrieveFCO and retrieveSCO
    private Vector m_targetsTemp = new Vector();

    /**
     * Retrieve a derived fco for a given source FCO of a given type of output object from a given parent FCO
     * @param srcFCO the source FCO to aid in the finding process
     * @param parent parent derived fco. Use null for a top level object
     * @param tgtClass the class for the target derived object
     * @param writeLock indicator for whether the object is required for update or read only use
     * @throws iobuilderException if an error occurs.
     */
    public WBDerivedFCO retrieveFCO(WBDerivationSourceFCO srcFCO, WBDerivedFCO parent,Class tgtClass, boolean writeLock) throws iobuilderException {
	WBDerivedFCO tgtFCO = null;
	// m_targetsTemp is shared by every retrieve method and cleared on entry and in the finally
	// block. A match resolver must therefore copy the list it receives if it needs it after
	// returning.
	m_targetsTemp.clear();

	try {
	    // build list of matches
	    if(m_mergeSet.containsValue(srcFCO) || m_rederived.containsValue(srcFCO))	{
			// Candidates are keys of either map whose value is srcFCO and whose class is
			// assignable to tgtClass. Entries from m_mergeSet come first, then entries from
			// m_rederived, each in Hashtable enumeration order.
			Enumeration mergeKeys = m_mergeSet.keys();
			while (mergeKeys.hasMoreElements())	{
				Object tgtObj = mergeKeys.nextElement();
				Object srcObj = m_mergeSet.get(tgtObj);

				if(srcObj.equals(srcFCO) && tgtObj instanceof WBDerivedFCO && tgtClass.isAssignableFrom(tgtObj.getClass()))
				{
					tgtFCO = (WBDerivedFCO)tgtObj;
					m_targetsTemp.add(tgtFCO);
				}
			}

			Enumeration rederivedKeys = m_rederived.keys();
			while (rederivedKeys.hasMoreElements()) {
				Object tgtObj = rederivedKeys.nextElement();
				Object srcObj = m_rederived.get(tgtObj);

				if(srcObj.equals(srcFCO) && tgtObj instanceof WBDerivedFCO && tgtClass.isAssignableFrom(tgtObj.getClass()))
				{
					tgtFCO = (WBDerivedFCO)tgtObj;
					m_targetsTemp.add(tgtFCO);
				}
			}
	    }

	    // if more than 1 use a resolver
	    switch(m_targetsTemp.size())
	    {
			case 0:
						tgtFCO = null;
						break;
			// With one candidate, tgtFCO still holds it from the loop. It is kept only if its
			// parent fits: no parent FCO for a null parent, or a parent equal to the one given.
			// E.g. a single candidate under P is returned for parent P but gives null for parent
			// null.
			case 1:		//in this case, need to check if object is actually a root!
						if (parent==null) {
							WBDerivedFCO pDeriv = null;

							pDeriv = tgtFCO.getParentWBDerivedFCO();

							if(pDeriv == null)
								break;

							tgtFCO = null;
						}
						else {
							WBDerivedFCO pDeriv = null;

							pDeriv = tgtFCO.getParentWBDerivedFCO();

							if(pDeriv != null && pDeriv.equals(parent))
								break;

							tgtFCO = null;
						}
						break;
			// With several candidates a registered resolver decides, and a resolver that throws
			// counts as no match. Without one, the first candidate whose parent fits wins. E.g.
			// candidates A with no parent and B under P: parent null gives A, parent P gives B,
			// any other parent gives null.
			default:
						if(m_matchResolver != null)
						{
							try{
								tgtFCO = m_matchResolver.resolveFCO(srcFCO, parent, tgtClass, m_targetsTemp);
							}catch (Throwable t)
							{
								tgtFCO = null;
							}
						}
						else
						{
							if (parent==null) {
								for(Enumeration e = m_targetsTemp.elements(); e.hasMoreElements();)
								{
									WBDerivedFCO pDeriv = null;


									tgtFCO = (WBDerivedFCO)e.nextElement();

									pDeriv = tgtFCO.getParentWBDerivedFCO();

									if(pDeriv == null)
										break;

									tgtFCO = null;
								}
							}
							else {
								for(Enumeration e = m_targetsTemp.elements(); e.hasMoreElements();)
								{
									WBDerivedFCO pDeriv = null;


									tgtFCO = (WBDerivedFCO)e.nextElement();

									pDeriv = tgtFCO.getParentWBDerivedFCO();

									if(pDeriv != null && pDeriv.equals(parent))
										break;

									tgtFCO = null;
								}
							}
						}
						break;
	    }

	    // lock retrieved object
	    if(tgtFCO != null) {
			// Only a returned match is locked, and only when the caller asks; both
			// createOrMergeFCO variants ask.
			if(writeLock)
				writeLock(tgtFCO);
	    }
	}
	catch (Exception e)
	{
		throw new storageException("IOB-00006", e);
	}
	finally {
		m_targetsTemp.clear();
	}

	return tgtFCO;
    }

    /**
     * Find the derivation set of a given source FCO that belongs to the destination schema, and write lock it
     * @param srcFCO the source FCO to aid in the finding process
     * @return the derivation set, or null if none is found
     * @throws iobuilderException if an error occurs.
     */
    public WBDerivationSet findDeriveSet(WBDerivationSourceFCO srcFCO, Class tgtClass) throws iobuilderException
    {
		try
		{
			// Returns the first of the source's sets whose schema equals m_dstSchema, so that
			// field must be assigned first, as newStorageContext does. A null array yields null.
			WBDerivationSet[] derivSets = srcFCO.getDerivationSets();

			for(int i=0; derivSets != null && i<derivSets.length; i++)
			{
				WBDerivationSet tgtSet = derivSets[i];

				if(tgtSet.getIntelligenceSchema().equals(m_dstSchema))
				{
					// The set is locked before it is returned, because newStorageContext then
					// changes its root link, links and description.
					writeLock(tgtSet);

					return tgtSet;
				}
			}
			return null;
		}catch (Exception e){
			throw new storageException("IOB-00006", e);
		}
	}

     /**
     * Retrieve a derived fco from a source SCO and from a DimensionRole of a given type of output object.
     * Note this is a special lookup used to retrieve dimension attributes even if the parent is not in the set
     * @param srcSCO the source SCO to aid in the finding process
     * @param dimRole the dimRole to use in the matching
     * @param tgtClass the class for the target derived object
     * @param writeLock indicator for whether the object is required for update or read only use
     * @throws iobuilderException if an error occurs.
     */
	public WBDerivedFCO retrieveFCOForDimRole(WBDerivationSourceSCO srcSCO,WBDimensionRole dimRole,Class tgtClass,boolean writeLock) throws iobuilderException {

	    WBDerivedFCO tgtFCO = null;

		try {
			// look for match
	    	if(m_mergeSet.containsValue(srcSCO)) {
				// Only m_mergeSet is searched, so each unmatched derivation can be returned once;
				// after createOrMergeFCO moves it to m_rederived, a second call for the same role
				// creates a new object. A source reference key stands for its owner FCO, so an FCO
				// with several sources is found through any of them.
				Enumeration mergeKeys = m_mergeSet.keys();
				while (mergeKeys.hasMoreElements()) {
					Object tgtObj = mergeKeys.nextElement();
					Object srcObj = m_mergeSet.get(tgtObj);

					if (!srcObj.equals(srcSCO)) {
						continue;
					}

					if(tgtObj instanceof WBDerivationSourceReference)
						tgtObj = ((WBDerivationSourceReference)tgtObj).getParentWBDerivedFCO();

					// The role is read only from query objects and drill paths; any other class of
					// candidate counts as having no role.
					if (tgtClass.isAssignableFrom(tgtObj.getClass())) {
						WBDimensionRole tgtDimRole = null;

						if (tgtObj instanceof WBQueryObject)
							tgtDimRole = ((WBQueryObject)tgtObj).getRelatedDimensionRole();
						else
						if (tgtObj instanceof WBDrillPath)
							tgtDimRole = ((WBDrillPath)tgtObj).getRelatedDimensionRole();

						// A null dimRole matches only candidates without a role; otherwise the
						// roles must be equal. The first qualifying key in enumeration order wins,
						// and no resolver is consulted.
						if (dimRole == null) {  // matching on null dimRole
							if (tgtDimRole == null) {
								tgtFCO = (WBDerivedFCO)tgtObj;
								break;
							}
						}
						else {   // looking for a specific dimRole
							if (dimRole.equals(tgtDimRole)) {
								tgtFCO = (WBDerivedFCO)tgtObj;
								break;
							}
						}
					}
				}
	    	}

			// lock retrieved object
			if(tgtFCO != null) {
				if(writeLock)
					writeLock(tgtFCO);
			}
		}
		catch (Exception e) {
			throw new storageException("IOB-00006", e);
		}

		return tgtFCO;
    }

     /**
     * Retrieve a top level derived fco from a source SCO of a given type of output object
     * @param srcSCO the source SCO to aid in the finding process
     * @param className the classname for the target derived object
     * @param writeLock indicator for whether the object is required for update or read only use
     * @throws iobuilderException if an error occurs.
     */
	public WBDerivedFCO retrieveFCO(WBDerivationSourceSCO srcSCO, String className, boolean writeLock) throws iobuilderException
    {
		// Looks up a top level object, so a match must have no parent FCO.
		return retrieveFCO(srcSCO, (WBDerivedFCO)null, getNamedClass(className), writeLock);
    }

    /**
     * Retrieve a derived fco from a source SCO of a given type of output object from a given parent
     * @param srcSCO the source SCO to aid in the finding process
     * @param parent the parent derived object to adhere to, or null for a top level object
     * @param tgtClass the class for the target derived object
     * @param writeLock indicator for whether the object is required for update or read only use
     * @throws iobuilderException if an error occurs.
     */
	public WBDerivedFCO retrieveFCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parent,Class tgtClass,boolean writeLock) throws iobuilderException
	{
	  	WBDerivedFCO tgtFCO = null;
	  	m_targetsTemp.clear();

	  	try {
			// look for match
	    	if(m_mergeSet.containsValue(srcSCO)) {
				// A source reference key is replaced by the FCO that owns it, so an FCO is a
				// candidate when any of its references names srcSCO, as well as when the SCO is
				// its direct source.
				Enumeration mergeKeys = m_mergeSet.keys();
				while (mergeKeys.hasMoreElements()) {
					Object tgtObj = mergeKeys.nextElement();
					Object srcObj = m_mergeSet.get(tgtObj);

					if (!srcObj.equals(srcSCO)) {
						continue;
					}

					if(tgtObj instanceof WBDerivationSourceReference)
						tgtObj = ((WBDerivationSourceReference)tgtObj).getParentWBDerivedFCO();

					if (tgtObj instanceof WBDerivedFCO && tgtClass.isAssignableFrom(tgtObj.getClass()))	{
						tgtFCO = (WBDerivedFCO)tgtObj;
						m_targetsTemp.add(tgtFCO);
					}
				}
	    	}

	    	// Searching m_rederived as well lets an object already matched or associated in this
	    	// run be returned again for the same source.
	    	if(m_rederived.containsValue(srcSCO)) {
				Enumeration rederivedKeys = m_rederived.keys();
				while (rederivedKeys.hasMoreElements())	{
		    		Object tgtObj = rederivedKeys.nextElement();
		    		Object srcObj = m_rederived.get(tgtObj);

		    		if(!srcObj.equals(srcSCO)) {
						continue;
					}

		    		if(tgtObj instanceof WBDerivationSourceReference)
						tgtObj = ((WBDerivationSourceReference)tgtObj).getParentWBDerivedFCO();

		    		if(tgtObj instanceof WBDerivedFCO && tgtClass.isAssignableFrom(tgtObj.getClass())) {
						tgtFCO = (WBDerivedFCO)tgtObj;
						m_targetsTemp.add(tgtFCO);
		    		}
				}
	    	}

	    	// Selection works as in the FCO-sourced retrieveFCO. An FCO reached through two keys,
	    	// such as its reference and an earlier re-derivation, is counted twice and sends the
	    	// choice to the resolver or the parent scan.
	    	switch(m_targetsTemp.size())
	    	{
				case 0:
							tgtFCO = null;
							break;
				case 1: 	// if no parent passed in, object must be a root!
							if (parent == null) {
								WBDerivedFCO pDeriv = null;

								pDeriv = tgtFCO.getParentWBDerivedFCO();
								if(pDeriv == null)
									break;

								tgtFCO = null;
							}
							else {
								WBDerivedFCO pDeriv = null;
								pDeriv = tgtFCO.getParentWBDerivedFCO();
								if(pDeriv != null && pDeriv.equals(parent))
									break;

								tgtFCO = null;
							}
							break;
				default:
							// resolve ...
							if(m_matchResolver != null)
							{
								try{
									tgtFCO = m_matchResolver.resolveFCO(srcSCO, parent, tgtClass, m_targetsTemp);
								}catch (Throwable t)
								{
									tgtFCO = null;
								}
							}
							else
							{
								if (parent==null) {
									for(Enumeration e = m_targetsTemp.elements(); e.hasMoreElements();) {
										WBDerivedFCO pDeriv = null;


										tgtFCO = (WBDerivedFCO)e.nextElement();

										pDeriv = tgtFCO.getParentWBDerivedFCO();

										if(pDeriv == null)
											break;

										tgtFCO = null;
									}
								}
								else {
									for(Enumeration e = m_targetsTemp.elements(); e.hasMoreElements();)	{
										WBDerivedFCO pDeriv = null;


										tgtFCO = (WBDerivedFCO)e.nextElement();

										pDeriv = tgtFCO.getParentWBDerivedFCO();

										if(pDeriv != null && pDeriv.equals(parent))
											break;

										tgtFCO = null;
									}
								}
							}
							break;
		    	}

		    	// lock retrieved object
		    	if(tgtFCO != null) {
					// The lock is taken only for a match, and only when the caller asks.
					if(writeLock)
		    			writeLock(tgtFCO);
		    	}
	    	}
	    	catch (Exception e)
	    	{
				throw new storageException("IOB-00006", e);
	    	}
	    	finally {
				m_targetsTemp.clear();
	    	}

		return tgtFCO;
	}

    /**
     * Retrieve a derived sco from a source SCO of a given type. As no parent is given, no existing
     * object is matched.
     * @param srcSCO the source SCO to aid in the finding process
     * @param className the classname for the target derived object
     * @throws iobuilderException if an error occurs.
     */
    public WBDerivedSCO retrieveSCO(WBDerivationSourceSCO srcSCO, String className) throws iobuilderException
    {
    	// A null parent makes the lookup return null whenever any candidate exists, so this form
    	// never reuses an existing object.
    	return retrieveSCO(srcSCO, (WBDerivedFCO)null, getNamedClass(className));
    }

    /**
     * Retrieve a derived sco from a source SCO of a given type and belonging to a given fco parent
     * @param srcSCO the source SCO to aid in the finding process
     * @param parent the derived fco parent, to which the object must belong
     * @param tgtClass the class for the target derived object
     * @throws iobuilderException if an error occurs.
     */
    public WBDerivedSCO retrieveSCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parent, Class tgtClass) throws iobuilderException
    {
    		return retrieveSCO(srcSCO, parent, (WBDerivedSCO)null, tgtClass);
    }

     /**
     * Retrieve a derived sco from a source SCO of a given type and belonging to a given sco parent
     * Note this may be used only to find SCOs with SCO parents
     * @param srcSCO the source SCO to aid in the finding process
     * @param parentSCO the derived sco parent, to which the object must belong
     * @param tgtClass the class for the target derived object
     * @throws iobuilderException if an error occurs.
     */
    public WBDerivedSCO retrieveSCO(WBDerivationSourceSCO srcSCO, WBDerivedSCO parentSCO, Class tgtClass) throws iobuilderException
    {
    	// The parent FCO is read from parentSCO in the four-argument form.
    	return retrieveSCO(srcSCO, (WBDerivedFCO)null, parentSCO, tgtClass);
    }

     /**
     * Retrieve a derived sco from a source SCO of a given type and belonging to a given parent
     * @param srcSCO the source SCO to aid in the finding process
     * @param parentFCO the derived fco parent, to which the object must belong; if null it is taken from the parentSCO
     * @param parentSCO the derived sco parent, to which the object must belong, or null
     * @param tgtClass the class for the target derived object
     * @throws iobuilderException if an error occurs.
     */
	public WBDerivedSCO retrieveSCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentFCO, WBDerivedSCO parentSCO,Class tgtClass) throws iobuilderException
	{
		WBDerivedSCO tgtSCO = null;
		m_targetsTemp.clear();

		try {
			// build list of matches
			if(m_mergeSet.containsValue(srcSCO)) {
				// Only true SCO targets qualify; source reference keys naming the same source are
				// skipped, and both maps are searched.
				Enumeration mergeKeys = m_mergeSet.keys();
				while (mergeKeys.hasMoreElements()) {
					Object tgtObj = mergeKeys.nextElement();
					Object srcObj = m_mergeSet.get(tgtObj);

					// ensure the replace works and only get SCO targets
					if (!srcObj.equals(srcSCO))
						continue;

					if(tgtObj instanceof WBDerivedSCO && !(tgtObj instanceof WBDerivationSourceReference) && tgtClass.isAssignableFrom(tgtObj.getClass())) {
						tgtSCO = (WBDerivedSCO)tgtObj;
						m_targetsTemp.add(tgtSCO);
					}
				}
			}
			if(m_rederived.containsValue(srcSCO)) {
				Enumeration rederivedKeys = m_rederived.keys();

				while (rederivedKeys.hasMoreElements()) {
					Object tgtObj = rederivedKeys.nextElement();
					Object srcObj = m_rederived.get(tgtObj);

					if(!srcObj.equals(srcSCO)) {
						continue;
					}

					if(tgtObj instanceof WBDerivedSCO && !(tgtObj instanceof WBDerivationSourceReference) && tgtClass.isAssignableFrom(tgtObj.getClass())) {
						tgtSCO = (WBDerivedSCO)tgtObj;
						m_targetsTemp.add(tgtSCO);
					}
				}
			}

			WBDerivedFCO pFCODeriv = null;

			switch(m_targetsTemp.size())
			{
				case 0: 	tgtSCO = null;
						break;
				// The parent FCO comes from parentFCO or, failing that, from parentSCO. With
				// neither there is nothing to check a candidate against, so no match is returned.
				// The candidate must belong to that FCO and, when parentSCO is given, have
				// parentSCO as its aggregate parent.
				case 1: 	if (parentFCO == null)
						{
							if (parentSCO != null)
								parentFCO = parentSCO.getWBDerivedFCO();
						}
						if (parentFCO == null)
						{	// if parent fco is not specified as we don't know what parent the SCO might need, we must not match on SCO!
							tgtSCO = null;
							break;
						}
						// A failure while reading the candidate's FCO leaves pFCODeriv null, which
						// counts as no match.
						try {
							pFCODeriv = tgtSCO.getWBDerivedFCO();
						}
						catch (Exception e)
						{}
						if(pFCODeriv != null && pFCODeriv.equals(parentFCO)) {
							if (parentSCO != null) {
								WBElement pSCODeriv = tgtSCO.retrieveAggregateParent();
								if (pSCODeriv.equals(parentSCO))
									break;
							}
							else
								break;
						}
						tgtSCO = null;
						break;
				// Several candidates: the parent FCO is derived the same way. A registered
				// resolver then gets both parents, and a resolver that throws counts as no match.
				// Without a resolver the first candidate passing the single-candidate test is
				// returned.
				default:
							if (parentFCO == null)
							{
								if (parentSCO != null)
									parentFCO = parentSCO.getWBDerivedFCO();
							}
							if (parentFCO == null)
							{	// if parent fco is not specified as we don't know what parent the SCO might need, we must not match on SCO!
								tgtSCO = null;
								break;
							}

							if(m_matchResolver != null)
							{
								try{
									tgtSCO = m_matchResolver.resolveSCO(srcSCO, parentFCO,parentSCO, tgtClass, m_targetsTemp);
								}catch (Throwable t)
								{
									tgtSCO = null;
								}
							}
							else {
								for(Enumeration e = m_targetsTemp.elements(); e.hasMoreElements();)	{
								tgtSCO = (WBDerivedSCO)e.nextElement();
								try {
									pFCODeriv = tgtSCO.getWBDerivedFCO();
								}
								catch (Exception exc) {
									pFCODeriv = null;
								}
								if(pFCODeriv != null && pFCODeriv.equals(parentFCO)) {
									if (parentSCO != null) {
										WBElement pSCODeriv = tgtSCO.retrieveAggregateParent();
										if (pSCODeriv.equals(parentSCO))
											break;
									}
									else
										break;
								}
								tgtSCO = null;
								}
							}
							break;
		    	}
		    }
		    catch (Exception e)
		    {
				throw new storageException("IOB-00006", e);
		    }
		    finally {
				m_targetsTemp.clear();
		    }

		return tgtSCO;
	}

    /**
     * This method is called to determine mode of operation. If merging will delete unsynchronised objects, if not
     * merging will not.
     */
     public boolean isMerging() throws iobuilderException
    {
		return  this.m_mode == ST_MERGE;
    }

    /**
     * This method always reports the root as out of date.
     */
    public boolean isRootOutOfDate() throws iobuilderException
    {
	return true;
    }

    /**
     * This method is called to get the top level root derived fco for this context.
     * Note this is actually the target root; not the derived root.
     */
    public WBDerivedFCO getRoot() throws iobuilderException
    {
    	return m_tgtRoot;
    }

    /**
     * Owners that lost a source reference during close stage 2. The field is reused across calls
     * and cleared before and after use.
     */
    private Vector referenced = new Vector();

    /**
     * This method is called to delete any unmatched, unsynchronised objects and to return write
     * locks and structures to the free pool. This should also be called if any problems occur
     * which require that the changes be deleted.
     */
	public void close() throws iobuilderException {
		Throwable failure = null;
		try {
			// Set first so any createOrMerge call made during or after close fails. closedown
			// leaves the mode alone, so a pooled instance stays closed until its next factory
			// call.
			setMode(ST_CLOSED);

			referenced.clear();
			// Stage 1: every unmatched SCO that is still valid is deleted after its owning FCO is
			// write locked. Source references are left for stage 2.
			Enumeration mergeKeys = m_mergeSet.keys();
			while (mergeKeys.hasMoreElements()) {
				Object obj = mergeKeys.nextElement();

				if (obj instanceof WBDerivedSCO) {
					if (!(obj instanceof WBDerivationSourceReference) && !((WBDerivedSCO)obj).isInvalid()) {
						writeLock(((WBDerivedSCO)obj).getWBDerivedFCO());
						((WBDerivedSCO)obj).delete();
					}
				}
			}

			// Stage 2: delete unmatched source references; an owner left with at most one reference is deleted,
			// otherwise the reference is deleted and the owner noted
			Enumeration mergeSourceRefs = m_mergeSet.keys();
			while (mergeSourceRefs.hasMoreElements()) {
				Object obj = mergeSourceRefs.nextElement();

				// E.g. an owner with references to S1 and S2, where only S1 was matched: the S2
				// reference is deleted and the owner noted. If both were unmatched, the first
				// deletes a reference, and the second sees one left and deletes the whole owner.
				if(obj instanceof WBDerivationSourceReference) {
					WBDerivationSourceReference dsr = (WBDerivationSourceReference)obj;
					WBDerivedFCO owner = dsr.getParentWBDerivedFCO();
					WBDerivationSourceReference[] drs = owner.getWBDerivationSourceReferences();
					if (drs.length <= 1) {
						// The owner leaves both referenced and m_mergeSet so the later passes do
						// not touch a deleted object.
						referenced.remove(owner);
						m_mergeSet.remove(owner);

						// deleteLock first releases this context's edit lock on the owner. The
						// delete lock is closed right after the delete.
						int delID = deleteLock(owner);
						owner.delete();
						WBAPIRegistry.getConcurrencyControl().closeComponentsForDelete(delID);
					}
					else {
						dsr.delete();

						// add to referenced list
						if(!referenced.contains(owner))
							referenced.add(owner);
					}
				}
			}

			// owners left with a single reference get that source back as their direct source
			Enumeration referencedElems = referenced.elements();
			// Every noted owner also leaves m_mergeSet here, so the final pass keeps it even if
			// the owner itself was never matched.
			while (referencedElems.hasMoreElements()) {
				WBDerivedFCO ref = (WBDerivedFCO)referencedElems.nextElement();
				WBDerivationSourceReference[] drs = ref.getWBDerivationSourceReferences();

				m_mergeSet.remove(ref);
				if(drs.length == 1) {
					writeLock(ref);
					ref.setWBDerivationSourceSCO(drs[0].getWBDerivationSourceSCO());
					drs[0].delete();
				}
			}

			// Final pass: every FCO still unmatched is deleted under a delete lock that replaces
			// any edit lock this context held on it. SCOs and references were handled earlier, so
			// only FCO keys are acted on.
			Enumeration remainingMerge = m_mergeSet.keys();
			while (remainingMerge.hasMoreElements()) {
				Object obj = remainingMerge.nextElement();

				if(obj instanceof WBDerivedFCO) {
					WBDerivedFCO dFCO = (WBDerivedFCO)obj;

					int delID = deleteLock(dFCO);
					dFCO.delete();
					WBAPIRegistry.getConcurrencyControl().closeComponentsForDelete(delID);
				}
			}
		}
		catch (Throwable e) {
			failure = e;
		}

		// Runs even when a deletion fails. The deletions after the failing one are then skipped,
		// and the failure is reported once the context is closed down.
		closedown();
		if(failure != null)
			throw new storageException("IOB-00006", failure);
	}

	/**
	 * Tears down the context and releases all structures to the static free pool
	 */
	public void closedown() {
	try {
		// Releases every edit lock taken by writeLock; delete locks were already closed where
		// close took them.
		Enumeration e = m_compEditIDs.elements();
		while (e.hasMoreElements()) {
			Integer ID = (Integer)e.nextElement();

			WBAPIRegistry.getConcurrencyControl().closeComponentsForEdit(ID);
		}

		m_dstSchema = null;
		m_dstBAs = null;
		m_srcRoot = null;
		m_rootDerivation = null;
		m_tgtRoot = null;
		m_tgtClass = null;
		m_name = null;

		// The maps are cleared rather than replaced because the pooled instance reuses them on its
		// next run.
		m_rederived.clear();
		m_mergeSet.clear();
		m_compEditIDs.clear();

		// The instance goes back on the pool, so its previous owner must not use it afterwards.
		m_cachedSCs.add(this);
		referenced.clear();
	 } catch (Throwable e)
	 {
	 }
	}

	private void setMode(int mode)
	{
		m_mode = mode;
	}

	/**
	 * @return the mode that this context is running in. If the mode is ST_MERGE the context is in a replace all mode deleting
	 * any unsynchronised objects, otherwise a completely new set is being derived. If the mode is ST_CLOSED then the context has
	 * been closed and must no longer be used.
	 */
	public int getMode()
	{
		return m_mode;
	}

	/**
	 * Adds a name clash resolver to the context to replace any currently registered.
	 */
	public void setNameClashResolver(storageNameClashResolver nResolver)
	{
		// Affects only objects created after the call; newStorageContext overwrites this field on
		// every run.
		m_nameClashResolver = nResolver;
	}

	/**
	 * Adds a matching resolver to the context to replace any currently registered.
	 */
	public void setMatchResolver(storageMatchResolver mResolver)
	{
		// Neither newStorageContext nor closedown resets this field, so a registered resolver
		// stays with the instance.
		m_matchResolver = mResolver;
	}

	/**
	 * @returns the Class object built from the named class.
	 * @param className the name of the class to load.
	 * @throws iobuilderException if the class is not found.
	 */
	public static Class getNamedClass(String className) throws iobuilderException
	{
	    Class tgtClass = null;

	    try{
		// Class.forName loads through the loader that defined this class. A missing class becomes
		// a storageException whose message is formatted from NLS_INVTGTCLASS and the name.
		tgtClass = Class.forName(className);
	    }catch (ClassNotFoundException cnfe)
	    {
		throw new storageException(iobuilderNLS.formatNLSMessage("NLS_INVTGTCLASS", className), cnfe);
	    }

	    return tgtClass;
	}

    /**
     * Find a target fco in the dstSchema corresponding to a given source fco and of a given target type.
     * @param srcFCO the source fco to find the derivation for.
     * @param tgtClass the target class desired.
     * @return the target derived object.
     * @throws iobuilderException if an error occurs.
     */
	public WBDerivedFCO findTgtInSchema(WBDerivationSourceFCO srcFCO, Class tgtClass) throws iobuilderException
	{
    	// Uses the context's schema; the static form below can be called without a context.
    	return findTgtInSchema(m_dstSchema, srcFCO, tgtClass);
	}

	/**
     * Find a target fco in the dstSchema corresponding to a given source fco and of a given target type.
     * @param dstSchema schema in which to find the target
     * @param srcFCO the source fco to find the derivation for.
     * @param tgtClass the target class desired.
     * @return the target derived object.
     * @throws iobuilderException if an error occurs.
     */
	public static WBDerivedFCO findTgtInSchema(WBIntelligenceSchema dstSchema, WBDerivationSourceFCO srcFCO, Class tgtClass) throws iobuilderException
	{
		try {
			// discover existing derive from source
			WBDerivedFCO[] derivs = srcFCO.getWBDerivedFCOs();
			// Searches the repository's derivations of the source, not the merge maps. It returns
			// the first derivation whose application is dstSchema and whose class is assignable,
			// or null.
			for(int i=0; derivs != null && i<derivs.length; i++)
			{
				WBDerivedFCO tgt = derivs[i];

				// cross check with output schema and also target class
				if( ((WBEntity)tgt).getApplication().equals(dstSchema) && tgtClass.isAssignableFrom(tgt.getClass()))
				{
					return tgt;
				}
			}
		}catch (Exception e){
			throw new storageException("IOB-00006", e);
		}

		return null;
	}

	/**
     * Find a target fco in the dstSchema corresponding to a given source SCO and of a given target type.
     * @param srcSCO the source SCO to find the derivation for.
     * @param tgtClass the target class desired.
     * @return the target derived object.
     * @throws iobuilderException if an error occurs.
     */
	public WBDerivedFCO findTgtInSchema(WBDerivationSourceSCO srcSCO, Class tgtClass) throws iobuilderException
	{
    	return findTgtInSchema(m_dstSchema, srcSCO, tgtClass);
	}

	/**
     * Find a target fco in the dstSchema corresponding to a given source SCO and of a given target type.
     * @param dstSchema schema in which to find the target
     * @param srcSCO the source SCO to find the derivation for.
     * @param tgtClass the target class desired.
     * @return the target derived object.
     * @throws iobuilderException if an error occurs.
     */
	public static WBDerivedFCO findTgtInSchema(WBIntelligenceSchema dstSchema, WBDerivationSourceSCO srcSCO, Class tgtClass) throws iobuilderException
	{
	    	try
	    	{
			// discover existing derive from source
			WBDerivedFCO[] derivs = srcSCO.getWBDerivedFCOs();
			// Same search as for a source FCO, over the derived FCOs of a source SCO.
			for(int i=0; derivs != null && i<derivs.length; i++)
			{
				WBDerivedFCO tgt = derivs[i];

				// cross check with output schema and also target class
				if(((WBEntity)tgt).getApplication().equals(dstSchema) && tgtClass.isAssignableFrom(tgt.getClass()))
				{
					return tgt;
				}
			}
	    	}catch (Exception e){
			throw new storageException("IOB-00006", e);
	    	}

		return null;
	}

     /**
     * Finds whether a corresponding derived SCO, from a source sco and a derived fco, exists
     * @param dstFCO the derived parent object
     * @param srcSCO the source object to compare
     * @param tgtClass the target class desired.
     * @return the found object, or null
     * @throws iobuilderException if an error occurs during the search
     */
    public static WBDerivedSCO findTgtInSchema(WBDerivedFCO dstFCO, WBDerivationSourceSCO srcSCO, Class tgtClass) throws iobuilderException
    {
		try
		{
			// A null parent yields null rather than an error.
			if(dstFCO == null)
				return null;

			// discover existing derive from source
			WBDerivedSCO[] derivs = dstFCO.getWBDerivedSCOs();
			for(int i=0; derivs != null && i<derivs.length; i++)
			{
				WBDerivedSCO tgt = derivs[i];

				// cross check with target class
				if(tgtClass.isAssignableFrom(tgt.getClass()))
				{
					// An SCO without a direct source does not match, so one that derives only
					// through source references is not found here.
					WBDerivationSourceSCO localSCO = tgt.getWBDerivationSourceSCO();
					if(localSCO != null && localSCO.equals(srcSCO))
						return tgt;
				}
			}
		}catch (Exception e){
			throw new storageException("IOB-00006", e);
		}

		return null;
    }

	void registerDerivationTree(WBDerivedFCO dTree)
	{
		if(dTree == null)
			return;

		// Any exception silently stops registration of the rest of this subtree; objects left
		// unregistered are neither matched nor deleted by close.
		try {
			// Registered objects are skipped, which also stops recursion at a subtree reached a
			// second time.
			if(!m_mergeSet.containsKey(dTree))
			{
				// And itself with source
				WBDerivationSourceFCO sFCO = null;
				WBDerivationSourceReference sRef = null;
				WBDerivationSourceSCO sSCO = null;

				// The value is the object's source FCO, else its source SCO, else the object
				// itself. An FCO with no source therefore matches no lookup by source, yet close
				// still deletes it unless it is taken out of m_mergeSet.
				if( (sFCO = dTree.getWBDerivationSourceFCO()) != null)
					m_mergeSet.put(dTree, sFCO);
				else if( (sSCO = dTree.getWBDerivationSourceSCO()) != null )
					m_mergeSet.put(dTree,sSCO);
				else
					m_mergeSet.put(dTree, dTree);

				// add all sco's too
				WBDerivedSCO[] dSLinks = dTree.getWBDerivedSCOs();
				// SCOs follow the same rule: source SCO as value, or the SCO itself when it has
				// none.
				for(int i=0; dSLinks != null && i<dSLinks.length; i++)
				{
					sSCO = dSLinks[i].getWBDerivationSourceSCO();
					if(sSCO == null)
						m_mergeSet.put(dSLinks[i],dSLinks[i]);
					else
						m_mergeSet.put(dSLinks[i],sSCO);
				}

				// add all srcRefs too
				WBDerivationSourceReference[] sRefs = dTree.getWBDerivationSourceReferences();

				// Each source reference maps to the source it names, so retrieve methods can reach
				// the owner through any of its sources.
				for(int i=0; i<sRefs.length; i++)
					m_mergeSet.put(sRefs[i], sRefs[i].getWBDerivationSourceSCO());

				// recurse
				WBDerivedFCO[] dLinks = dTree.getChildWBDerivedFCOs();
				// Children are registered recursively, so the whole tree below each set member
				// becomes a deletion candidate.
				for(int i=0; dLinks != null && i<dLinks.length; i++)
					registerDerivationTree(dLinks[i]);
			}
		}
		catch (Exception e)
		{}
	}

	void registerDerivationSet()
	{
		try {
			// Each link's derived FCO is registered as a tree, and links without an FCO are
			// skipped. An exception here silently stops the remaining links.
			WBDerivationLink[] memberLinks = m_deriveSet.getDerivationLinks();

			if (memberLinks != null) {
				for (int i = 0; i < memberLinks.length; i++) {
					WBDerivationLink memberLink = memberLinks[i];

					if (memberLink != null) {
						WBDerivedFCO fco = memberLink.getDerivedFCO();

						if (fco != null) {
							registerDerivationTree(fco);
						}
					}
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * One-element buffer reused by writeLock and deleteLock to pass a single context to the
	 * concurrency control.
	 */
	private WBContext[] cxtArr = new WBContext[1];
	/**
	 * Shared by all callers of parseSetParams: the factory and the parser are each built once and
	 * used under the factory's lock.
	 */
	private static SAXParserFactory parserFact = null;
	private static SAXParser parser = null;

	/**
	 * Static initialisers run in textual order, so m_cachedSCs above already exists when this
	 * block fills it with CACHESZ idle contexts.
	 */
	static
	{
		for(int i=0; i<CACHESZ; i++)
			m_cachedSCs.add(new storageContext());
	}

	/**
	 * obtains and stores a lock on a given obj
	 */
	public void writeLock(WBElement obj) throws Exception
	{
		// Null or invalid elements are ignored, and a context this storageContext has already
		// locked is not locked again. The first lock ID stored is the one closedown releases.
		if(obj == null)
			return;

		if(obj.isInvalid())
			return;

		cxtArr[0] = obj.getContext();

		if(m_compEditIDs.containsKey(cxtArr[0]))
			return;

		// The lock ID is stored under the element's context, so closedown and deleteLock can find
		// and release it.
		int lockID = WBAPIRegistry.getConcurrencyControl().openComponentsForEdit(cxtArr);
		m_compEditIDs.put(cxtArr[0], new Integer(lockID));
	}

	private int deleteLock(WBElement obj) throws Exception
	{
		// Releases this context's edit lock on the element, if held, before asking for a delete
		// lock. The caller must close the returned delete lock after deleting, as close does.
		cxtArr[0] = obj.getContext();
		Integer editLockID = (Integer)m_compEditIDs.get(obj.getContext());
		if(editLockID != null)
		{
			m_compEditIDs.remove(obj.getContext());
			WBAPIRegistry.getConcurrencyControl().closeComponentsForEdit(editLockID);
		}

		return WBAPIRegistry.getConcurrencyControl().openComponentsForDelete(cxtArr);
	}

	/**
	 * Get the derivation set for the storage context. This may be a new set or one that is being reused
	 */
	public WBDerivationSet getDerivationSet()
	{
		return m_deriveSet;
	}

	public String getSetParams(Map params)
	{
		// Writes a DerSet element holding one DerPar per option with n and v attributes and one BA
		// per business area with its element ID, each on its own line. E.g. option
		// IOB_InitialCapitals=1 and a business area with ID 42 give a DerPar with n
		// IOB_InitialCapitals and v 1, then a BA with EID 42.
		StringBuffer setParams = new StringBuffer("<DerSet>\n");
		if(params != null)
		{
			Iterator iter = params.keySet().iterator();

			while(iter.hasNext())
			{
				String name = (String)iter.next();
				Object val = params.get(name);

				// Only strings, numbers, booleans and files are written; options of other types
				// are left out and cannot be read back.
				if(val instanceof String || val instanceof Number || val instanceof Boolean || val instanceof File)
				{
					setParams.append(" <DerPar n=\"");
					setParams.append(escapeXML(String.valueOf(name)));
					setParams.append("\" v=\"");
					setParams.append(escapeXML(String.valueOf(val)));
					setParams.append("\"/>\n");
				}
			}
		}

		if(m_dstBAs != null)
		{
			Iterator iter = m_dstBAs.iterator();

			while(iter.hasNext())
			{
				Object o = iter.next();

				// Entries that are null or not business areas are skipped, as in the other loops
				// over m_dstBAs.
				if(o != null && o instanceof WBIntelligenceBusinessArea)
				{
					WBIntelligenceBusinessArea dstBA = (WBIntelligenceBusinessArea)o;
					setParams.append(" <BA EID=\"");
					setParams.append(dstBA.getElementId());
					setParams.append("\"/>\n");
                                    }
			}
		}
		setParams.append("</DerSet>");

		// Above 2000 characters the whole text is dropped and null returned; nothing is truncated.
		if(setParams.length() > 2000)
			return null;
		else
			return setParams.toString();
	}

	// escapes the characters that are special in an XML attribute value
	private static String escapeXML(String value)
	{
		// Escapes the four characters that would end or break a double-quoted attribute.
		// Apostrophes stay as they are because values are always written inside double quotes.
		// E.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuffer buf = new StringBuffer();

		for(int i=0; i<value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&':	buf.append("&amp;"); break;
				case '<':	buf.append("&lt;"); break;
				case '>':	buf.append("&gt;"); break;
				case '"':	buf.append("&quot;"); break;
				default:	buf.append(c);
			}
		}

		return buf.toString();
	}

	public static boolean parseSetParams(String paramXML, Map params, List BAs)
	{
		// Returns false for null input or when parsing throws, and true otherwise. parserHandler
		// adds DerPar pairs to params and BA IDs to BAs; values come back as strings even if they
		// were numbers or booleans when written.
		if(paramXML == null)
			return false;

		parserHandler pHand = new parserHandler(params, BAs);

		try {
			// The factory is built on first use. If the parser does not support refusing document
			// type declarations, that setting is skipped and the factory is used anyway.
			if(parserFact == null)
			{
				parserFact = SAXParserFactory.newInstance();
				parserFact.setNamespaceAware(true);

				// no document type declarations, so no external entities
				try {
					parserFact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}catch (Exception e)
				{}
			}

			// Parsing holds the factory's lock because every caller shares the single cached
			// parser.
			synchronized(parserFact)
			{
				if(parser == null)
					parser = parserFact.newSAXParser();

				Reader sr = new StringReader(paramXML);
				InputSource is = new InputSource(sr);

				parser.parse(is,pHand);
			}

			return true;
		}catch (Exception e)
		{
			return false;
		}
	}

    // tries to set the MLS on the target, from the source
    public void copyMLS(Object srcObj, Object tgtObj) throws Exception
    {
		// Copies translations unchanged, with no prefix, separator or suffix, and with
		// descriptions included.
		copyMLS(srcObj, tgtObj, null, null, null, false);
    }

    public void copyMLSWithPrefix(Object srcObj, Object tgtObj, WBElement prefixElem, String prefixSep) throws Exception
    {
		// Each translated name is prefixed with prefixElem's name in the same language followed by
		// prefixSep.
		copyMLS(srcObj, tgtObj, prefixElem, prefixSep, null, false);
    }

	public void copyMLSNamesOnly(Object srcObj, Object tgtObj, WBElement prefixElem, String prefixSep) throws Exception
	{
		// Names only: descriptions are replaced by an empty table, so storeMLS receives a null
		// description for every language.
		copyMLS(srcObj, tgtObj, prefixElem, prefixSep, null, true);
	}

    public void copyMLSWithSuffix(Object srcObj, Object tgtObj, String suffix) throws Exception
    {
		copyMLS(srcObj, tgtObj, null, null, suffix, false);
    }

    public void copyMLS(Object srcObj, Object tgtObj, WBElement prefixElem, String prefixSep, String suffix, boolean namesOnly) throws Exception
    {
		// get other language hashtable
		Hashtable otherLangs = WBAPIRegistry.getMLSService().getSupportedLanguages();

		// no other languages supported
		if(otherLangs.isEmpty())
			return;

		// Both objects must be translatable; otherwise nothing is copied and no error is raised.
		if(srcObj instanceof WBMLSTranslatable == false)
			return;

		if(tgtObj instanceof WBMLSTranslatable == false)
			return;

		// get existing mls from src
		WBMLSTranslatable src = (WBMLSTranslatable)srcObj;
		Hashtable names = src.getMLSLogicalNames();
		Hashtable descs;

		if(namesOnly)
			descs = new Hashtable();
		else
			descs = src.getMLSDescriptions();

		// If there exist any move them over.
		Enumeration keys = otherLangs.keys();

		// Only languages the MLS service supports are visited, and only those where the source has
		// a translated name are copied; a description without a name is not copied.
		while(keys.hasMoreElements())
		{
			String ISOID = (String)keys.nextElement();
			String mlsDesc = (String)descs.get(ISOID);
			String mlsName = (String)names.get(ISOID);

			// translations exist
			if(mlsName != null)
			{
				// The prefix is prefixElem's translated name in this language, falling back to its
				// base logical name, followed by prefixSep. E.g. prefix element translated as
				// Kunde, separator " " and source name Adresse give "Kunde Adresse"; with suffix "
				// 2" the result is "Kunde Adresse 2".
				String prefix = "";

				if(prefixElem != null && prefixElem instanceof WBMLSTranslatable)
				{
					prefix = ((WBMLSTranslatable)prefixElem).getMLSLogicalName(ISOID);
					if(prefix == null)
						prefix = prefixElem.getLogicalName();

					if(prefixSep != null)
						prefix = prefix + prefixSep;
				}

				mlsName = prefix + mlsName;

				if(suffix != null)
					mlsName = mlsName + suffix;

				// create/override translation
				storeMLS(tgtObj, ISOID, mlsName, mlsDesc);
			}
		}
    }

    public void storeMLS(Object tgtObj, String ISOID, String mlsName, String mlsDesc) throws Exception
    {
	WBMLSTranslatable tgt = (WBMLSTranslatable) tgtObj;
	boolean nameDone = false;
	String suffix ="";
	int uniqueID = 1;
	// The name gets the context's capitalisation and underscore options before storing, so
	// translations follow the style chosen for the run.
	String newName = processName(mlsName,m_capitalise, m_replaceUScores);

	String tryName = newName;
	// E.g. a 250-character name is first tried with only its first 200 characters.
	if(newName.length() > MAX_LOGICAL_NAME_LENGTH)
	    tryName = newName.substring(0, MAX_LOGICAL_NAME_LENGTH);

	// Loops until the store succeeds. A name clash appends 1, 2 and so on to the possibly
	// shortened name, keeping the total within MAX_LOGICAL_NAME_LENGTH, and a length error drops
	// the last character of newName. E.g. Sales clashing twice is tried as Sales1 and then Sales2.
	while(!nameDone)
	{
	    try {
		// See whether translation already exists, if so then set
		if (tgt.doesTranslationExist(ISOID)) {
		    String oldName = tgt.getMLSLogicalName(ISOID);
		    // An unchanged name is not set again, and a null or empty description leaves the
		    // existing one in place.
		    if(!tryName.equals(oldName))
			tgt.setMLSLogicalName(ISOID,tryName);

		    if (mlsDesc != null && !mlsDesc.equals("")) {
			tgt.setMLSDescription(ISOID,mlsDesc);
		    }
		}
		else {
		    // Create new translation
		    tgt.createTranslation(ISOID, tryName, mlsDesc);
		}
		nameDone = true;
	    }catch (WBNameSpaceException nse)
	    {
		suffix = String.valueOf(uniqueID);
		uniqueID ++;

		// E.g. a 200-character newName with suffix 12 keeps its first 198 characters and ends in
		// 12.
		if((suffix.length() + newName.length()) > MAX_LOGICAL_NAME_LENGTH)
		    tryName = newName.substring(0, MAX_LOGICAL_NAME_LENGTH - suffix.length()) + suffix;
		else
		    tryName = newName + suffix;
	    }catch (WBLengthException le)
	    {
		// After a length error the shortened name is retried without a suffix, and later clashes
		// number from 1 again.
		newName = newName.substring(0, newName.length() - 1);
		tryName = newName;

		// restart suffix numbering for the shortened name
		uniqueID = 1;
	    }
	}
    }

	public static String processName(String name, int capitalise, boolean replaceUScores)
	{
		// Null comes back as null, and with ST_CAPS_NONE and no underscore replacement the string
		// is returned unchanged.
		if(name == null)
			return name;

		if(capitalise == ST_CAPS_NONE && !replaceUScores)
			return name;

		StringBuffer nameBuf = new StringBuffer(name);
		boolean			inWord = false;
		boolean			first = true;

		// A letter continues a word, a digit leaves the word state unchanged, and any other
		// character, underscore included, ends a word. E.g. SALES_by_REGION2x gives
		// Sales_By_Region2x with ST_CAPS_INIT_CAPS and Sales_by_region2x with ST_CAPS_FIRST_CAP,
		// with spaces for the underscores when replaceUScores is set. Other capitalise values
		// leave letters unchanged.
		for(int i=0; i<nameBuf.length(); i++)
		{
			char curChar = nameBuf.charAt(i);

			if(Character.isLetter(curChar))
			{
				switch(capitalise)
				{
					case ST_CAPS_INIT_CAPS:	if(inWord)
						{
							nameBuf.setCharAt(i, Character.toLowerCase(curChar));
						}
						else
							nameBuf.setCharAt(i, Character.toUpperCase(curChar));
						break;
					case ST_CAPS_FIRST_CAP: if(inWord)
						{
							nameBuf.setCharAt(i, Character.toLowerCase(curChar));
						}
						else
						{
							if(first)
							{
								first = false;
								nameBuf.setCharAt(i, Character.toUpperCase(curChar));
							}
							else
								nameBuf.setCharAt(i, Character.toLowerCase(curChar));
						}
						break;
				}

				inWord = true;
			}
			else
			{
				if(!Character.isDigit(curChar))
					inWord = false;
			}

			// Underscores are replaced after the letter step, so they still end a word for
			// capitalisation.
			if(replaceUScores && curChar == '_')
				nameBuf.setCharAt(i, ' ');
		}

		return nameBuf.toString();
	}

	/**
	 * Collects DerPar name/value pairs and BA element IDs from the XML that getSetParams writes;
	 * other elements are ignored.
	 */
	static class parserHandler extends DefaultHandler
	{
		Map m_params = null;
		List m_BAs = null;

		public parserHandler(Map params, List BAs)
		{
			m_params = params;
			m_BAs = BAs;
		}

		public void startElement(String namespaceURI,
					 String localName,
					 String qName,
					 Attributes atts)
			 throws SAXException
		{
			if(localName.equals("DerPar"))
			{
				String name = atts.getValue("n");
				String val = atts.getValue("v");

				// Pairs missing either attribute are skipped, and a later DerPar with the same
				// name overwrites an earlier one.
				if(m_params != null && name != null && val != null)
					m_params.put(name, val);
			}
			else if(localName.equals("BA"))
			{
				// A non-numeric EID makes the Integer constructor throw NumberFormatException.
				// That ends the parse and makes parseSetParams return false, keeping the entries
				// already added.
				String eid = atts.getValue("EID");
				if(m_BAs != null && eid != null)
					m_BAs.add(new Integer(eid));
			}
		}
	}

    /**
     * Builds repository objects by reflection. For the parent's class it looks up a table that
     * maps the wanted child class to the parent's create method, then invokes that method with the
     * given arguments and retries on name errors.
     */
    static class factory
    {
	/**
	 * Maps a parent class to its table of child class to create method. newInstance adds entries
	 * for concrete parent classes it resolved through a registered superclass or interface, and
	 * replaces a method name with the resolved Method once one is found.
	 */
	private static Hashtable m_crIOMap = new Hashtable();

	private static Hashtable m_crWBDrillLevel = new Hashtable();
	private static Hashtable m_crWBDrillPath = new Hashtable();
	private static Hashtable m_crWBDrillPathSegment = new Hashtable();
	private static Hashtable m_crWBFunction = new Hashtable();
        private static Hashtable m_crWBIntelligenceSchema = new Hashtable();
        private static Hashtable m_crWBIntelligenceBusinessArea = new Hashtable();
	private static Hashtable m_crWBJoin = new Hashtable();
	private static Hashtable m_crWBProject = new Hashtable();
	private static Hashtable m_crWBQueryObject = new Hashtable();
	private static Hashtable m_crWBQueryItem = new Hashtable();
	private static Hashtable m_crWBReport = new Hashtable();
	private static Hashtable m_crWBReportGroup = new Hashtable();
	private static Hashtable m_crWBReportSchema = new Hashtable();
        /**
         * Wrapper class for each primitive parameter type, so boxed arguments can be matched
         * against primitive parameters.
         */
        private static Hashtable m_primMap = new Hashtable();

	/**
	 * A child type can be created only under parents whose table lists it. E.g. a WBQueryItem is
	 * created under a WBQueryObject through its createWBQueryItem method, and a WBQueryObject
	 * under a schema through createQueryObject.
	 */
	static
	{
	    // under WBDrillLevel
	    m_crWBDrillLevel.put(WBDrillItem.class, "createWBDrillItem");

	    // under WBDrillPath
	    m_crWBDrillPath.put(WBDrillLevel.class, "createWBDrillLevel");
	    m_crWBDrillPath.put(WBDrillPathSegment.class, "createWBDrillPathSegment");

	    // under WBDrillPathSegment
	    m_crWBDrillPathSegment.put(WBDrillPathJoinUsage.class, "createDrillPathJoinUsage");

	    // under WBFunction
	    m_crWBFunction.put(WBDerivationSourceReference.class, "createWBDerivationSourceReference");
	    m_crWBFunction.put(WBDependency.class, "createWBDependency");
	    m_crWBFunction.put(WBParameter.class, "addParameter");
	    m_crWBFunction.put(WBFunctionImplementation.class, "addImplementation");

	    // under WBIntelligenceBusinessArea
	    m_crWBIntelligenceBusinessArea.put(WBDerivationSourceReference.class, "createWBDerivationSourceReference");

	    // under WBIntelligenceSchema
	    m_crWBIntelligenceSchema.put(WBQueryObject.class, "createQueryObject");
	    m_crWBIntelligenceSchema.put(WBIntelligenceBusinessArea.class, "createIntelligenceBusinessArea");
	    m_crWBIntelligenceSchema.put(WBFunction.class, "createFunction");
	    m_crWBIntelligenceSchema.put(WBDrillPath.class, "createDrillPath");
	    m_crWBIntelligenceSchema.put(WBDerivationSourceReference.class, "createWBDerivationSourceReference");

	    // under WBJoin
	    m_crWBJoin.put(WBJoinComponent.class, "createJoinComponent");

	    // under WBProject
	    m_crWBProject.put(WBIntelligenceSchema.class, "createIntelligenceSchema");
	    m_crWBProject.put(WBReportSchema.class, "createReportSchema");

	    // under WBQueryObject
	    m_crWBQueryObject.put(WBQueryItem.class, "createWBQueryItem");
	    m_crWBQueryObject.put(WBJoin.class, "createWBJoin");
	    m_crWBQueryObject.put(WBDrillPath.class, "createWBDrillPath");
	    m_crWBQueryObject.put(WBLOVItemClass.class, "createWBLOVItemClass");
	    m_crWBQueryObject.put(WBQueryCondition.class, "createWBQueryCondition");
	    m_crWBQueryObject.put(WBDerivationSourceReference.class, "createWBDerivationSourceReference");
	    m_crWBQueryObject.put(WBDependency.class, "createWBDependency");
	    m_crWBQueryObject.put(WBObjectJoinUsage.class, "createObjectJoinUsage");

	    // under WBQueryItem
	    m_crWBQueryItem.put(WBQueryExpRef.class, "createQueryExpRef");

	    // under WBReport
	    m_crWBReport.put(WBReportItem.class, "createWBReportItem");
	    m_crWBReport.put(WBDependency.class, "createWBDependency");

	    // under WBReportGroup
	    m_crWBReportGroup.put(WBReportGroupShortcut.class, "createWBReportGroupShortcut");
	    m_crWBReportGroup.put(WBDependency.class, "createWBDependency");

	    // under WBReportSchema
	    m_crWBReportSchema.put(WBReport.class, "createReport");
	    m_crWBReportSchema.put(WBReportGroup.class, "createReportGroup");

	    // Main lookup
	    m_crIOMap.put(WBDrillLevel.class, m_crWBDrillLevel);
	    m_crIOMap.put(WBDrillPath.class, m_crWBDrillPath);
	    m_crIOMap.put(WBDrillPathSegment.class, m_crWBDrillPathSegment);
	    m_crIOMap.put(WBFunction.class, m_crWBFunction);
	    m_crIOMap.put(WBIntelligenceBusinessArea.class, m_crWBIntelligenceBusinessArea);
	    m_crIOMap.put(WBIntelligenceSchema.class, m_crWBIntelligenceSchema);
	    m_crIOMap.put(WBJoin.class, m_crWBJoin);
	    m_crIOMap.put(WBProject.class, m_crWBProject);
	    m_crIOMap.put(WBQueryObject.class, m_crWBQueryObject);
	    m_crIOMap.put(WBQueryItem.class, m_crWBQueryItem);
	    m_crIOMap.put(WBReport.class, m_crWBReport);
	    m_crIOMap.put(WBReportGroup.class, m_crWBReportGroup);
	    m_crIOMap.put(WBReportSchema.class, m_crWBReportSchema);

            m_primMap.put(boolean.class, Boolean.class);
            m_primMap.put(byte.class, Byte.class);
            m_primMap.put(char.class, Character.class);
            m_primMap.put(short.class, Short.class);
            m_primMap.put(int.class, Integer.class);
            m_primMap.put(long.class, Long.class);
            m_primMap.put(float.class, Float.class);
            m_primMap.put(double.class, Double.class);
	}

	// Shared buffer for a single name argument
	static private Object[] m_nameParam = new Object[1];

	// Factory methods
	static WBDerivedFCO newFCOInstance(storageNameClashResolver NSResolver, WBFolder owner, Class type, int capitalise, boolean replaceUScores) throws Throwable
	{
		return newFCOInstance(NSResolver, owner, type, (Object[])null, capitalise, replaceUScores);
	}

	static WBDerivedFCO newFCOInstance(storageNameClashResolver NSResolver, WBFolder owner, Class type, String name, int capitalise, boolean replaceUScores) throws Throwable
	{
		// The name goes through the shared one-element name buffer, which newInstance may
		// overwrite with a clash-adjusted name.
		m_nameParam[0] = name;
		return newFCOInstance(NSResolver, owner, type, m_nameParam, capitalise, replaceUScores);
	}

	static WBDerivedFCO newFCOInstance(storageNameClashResolver NSResolver, WBFolder owner, Class type, Object[] params, int capitalise, boolean replaceUScores) throws Throwable
	{
		// Returns null when the parent has no create method for the type or the result is not an
		// FCO; callers then fail on their first use of the result.
		Object o = newInstance(NSResolver, owner, type, params, capitalise, replaceUScores);

		if(o == null || !(o instanceof WBDerivedFCO))
			return null;

		return (WBDerivedFCO)o;
	}

	static WBDerivedSCO newSCOInstance(storageNameClashResolver NSResolver, WBDerivedFCO parent, Class type, int capitalise, boolean replaceUScores) throws Throwable
	{
		return newSCOInstance(NSResolver, parent, type, (Object[])null, capitalise, replaceUScores);
	}

	static WBDerivedSCO newSCOInstance(storageNameClashResolver NSResolver, WBDerivedFCO parent, Class type, String name, int capitalise, boolean replaceUScores) throws Throwable
	{
		m_nameParam[0] = name;
		return newSCOInstance(NSResolver, parent, type, m_nameParam, capitalise, replaceUScores);
	}

	static WBDerivedSCO newSCOInstance(storageNameClashResolver NSResolver, WBDerivedFCO parent, Class type, Object[] params, int capitalise, boolean replaceUScores) throws Throwable
	{
		// Same as the FCO form, but the create method is looked up on the parent FCO's class and
		// the result must be an SCO.
		Object o = newInstance(NSResolver, parent, type, params, capitalise, replaceUScores);

		if(o == null || !(o instanceof WBDerivedSCO))
			return null;

		return (WBDerivedSCO)o;
	}

	static WBDerivedSCO newSCOInstance(storageNameClashResolver NSResolver, WBDerivedSCO parent, Class type, int capitalise, boolean replaceUScores) throws Throwable
	{
		return newSCOInstance(NSResolver, parent, type, (Object[])null, capitalise, replaceUScores);
	}

	static WBDerivedSCO newSCOInstance(storageNameClashResolver NSResolver, WBDerivedSCO parent, Class type, String name, int capitalise, boolean replaceUScores) throws Throwable
	{
		 m_nameParam[0] = name;
		 return newSCOInstance(NSResolver, parent, type, m_nameParam, capitalise, replaceUScores);
	}

	static WBDerivedSCO newSCOInstance(storageNameClashResolver NSResolver, WBDerivedSCO parent, Class type, Object[] params, int capitalise, boolean replaceUScores) throws Throwable
	{
		// The create method is looked up on the parent SCO's class, so only child types registered
		// for that class can be created.
		Object o = newInstance(NSResolver, parent, type, params, capitalise, replaceUScores);

		if(o == null || !(o instanceof WBDerivedSCO))
			return null;

		return (WBDerivedSCO)o;
	}

	// Static constructor method
	static Object newInstance(storageNameClashResolver NSResolver, Object parent, Class type, Object[] params, int capitalise, boolean replaceUScores) throws Throwable
	{
		Hashtable createMeths = null;
		// The exact class is looked up first. On a miss, the first registered class or interface
		// the parent is assignable to is used and cached under the parent's own class; when
		// several fit, Hashtable order decides.
		createMeths = (Hashtable)m_crIOMap.get(parent.getClass());

		if (createMeths == null)
		{
			Enumeration e = m_crIOMap.keys();
			Class sClass = null;

			while (e.hasMoreElements())
			{
				sClass = (Class)e.nextElement();
				if (sClass.isAssignableFrom(parent.getClass()))
				{
					createMeths = (Hashtable)m_crIOMap.get(sClass);
					m_crIOMap.put(parent.getClass(), createMeths);
					break;
				}
			}
		}

		// A parent type with no table, or a table without this child type, yields null rather than
		// an exception.
		if (createMeths == null)
			return null;

		Object cMethod = createMeths.get(type);
		Method method = null;
		Object o = null;

		if(cMethod == null)
			return null;

		// Selection methods
		if(cMethod instanceof Method)
		{
			// A cached Method is reused only when its parameter count fits; otherwise its name is
			// searched again, so one child type can be created through overloads of different
			// arity.
			if(((Method)cMethod).getParameterTypes().length != params.length)
				cMethod = ((Method)cMethod).getName();
		}

		if(cMethod instanceof String)
		{
			// Searches the parent's public methods for one with the given name, as many parameters
			// as arguments, and each non-null argument assignable to its parameter type, with
			// primitives compared through their wrappers. E.g. an Integer argument fits an int
			// parameter, and a null argument fits any type. The first fit is cached in place of
			// the name.
			Method[] meths = parent.getClass().getMethods();

			for(int i=0; i<meths.length; i++)
			{
				Method m = meths[i];

				if(m.getName().equals(cMethod))
				{
					Class[] pTypes = m.getParameterTypes();

					if(pTypes != null && pTypes.length == params.length)
					{
						boolean match = true;

						for(int j=0; j<pTypes.length; j++)
						{
							if(params[j] == null)
								continue;

                            if(pTypes[j].isPrimitive())
                                pTypes[j] = (Class)m_primMap.get(pTypes[j]);

							if(pTypes[j] == null || !pTypes[j].isAssignableFrom(params[j].getClass()))
							{
								match = false;

								break;
							}
						}

						if(match)
						{
							createMeths.put(type, m);
							method = m;

							break;
						}
					}
				}
			}
		}
		else if(cMethod instanceof Method)
			method = (Method)cMethod;
		else
			return null;

		// Create instance
		String baseName = null;

		// The first argument counts as the object's name only when it is a string; only then are
		// clash and length errors retried.
		if(params.length > 0 && params[0] instanceof String)
			baseName = (String)params[0];

		boolean done = false;
		int unique = 0;

		// Without a resolver each clash appends the clash count to the base name, so Sales is
		// retried as Sales1, then Sales2. A resolver supplies each new name instead, and returning
		// null rethrows the clash error. A length error drops the last character of the base name
		// and restarts the count. Other exceptions from the create method are rethrown unwrapped.
		while(!done)
		{
			try{
				o = method.invoke(parent, params);
				done = true;
			}catch (InvocationTargetException ite)
			{
				Throwable tgtEx = ite.getTargetException();

				if(tgtEx instanceof WBNameSpaceException && baseName != null)
				{
					unique += 1;

					if(NSResolver != null)
					{
						String newName = NSResolver.nameSpaceClash(type, baseName, (String)params[0], unique);

						if(newName == null)
						{
							throw ite.getTargetException();
						}

						params[0] = newName;
					}
					else
						params[0] = baseName + unique;
				}
				else if(tgtEx instanceof WBLengthException && baseName != null)
				{
					baseName = baseName.substring(0, baseName.length() - 1);
					params[0] = baseName;
					unique = 0;
				}
				else
				{
					throw ite.getTargetException();
				}
			}
		}

		return o;
	}

	static WBDerivedFCO newRootFCO(storageNameClashResolver NSResolver, WBIntelligenceSchema sch, Vector BAs, Class type, String name, int capitalise, boolean replaceUScores) throws Throwable
	{
		WBElement e = null;

		// Creates the root under the schema with the given name, then adds it to each business
		// area if it is a query object. A name clash in a business area is ignored; any other
		// error propagates.
		m_nameParam[0] = name;
		e = newFCOInstance(NSResolver, (WBFolder)sch, type, m_nameParam, capitalise, replaceUScores);
		if(BAs != null && BAs.size() > 0 && e instanceof WBQueryObject)
		{
			for(int i=0; i<BAs.size(); i++)
			{
				Object o = BAs.elementAt(i);
				if(o != null && o instanceof WBIntelligenceBusinessArea)
				{
					WBIntelligenceBusinessArea dstBA = (WBIntelligenceBusinessArea)o;

					try
					{
						dstBA.addObjectToBusinessArea(e.getContext());
					}catch (WBNameSpaceException nse)
					{
						// ignored
					}
				}
			}
		}

		if(e instanceof WBDerivedFCO)
			return (WBDerivedFCO)e;
		else
			return null;
	}

	static WBDerivationSourceReference newDerivationSourceReference(storageNameClashResolver NSResolver, WBDerivedFCO tgt, String name) throws Throwable
	{
		// Creates a named source reference under tgt through the create method registered for
		// WBDerivationSourceReference. Returns null when tgt's class has none or the result is of
		// another type.
		m_nameParam[0] = name;
		Object o = newSCOInstance(NSResolver, tgt, WBDerivationSourceReference.class, m_nameParam, ST_CAPS_NONE, false);

		if(o instanceof WBDerivationSourceReference)
			return (WBDerivationSourceReference)o;
		else
			return null;
	}
    }
}
