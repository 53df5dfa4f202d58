/*
 * Tests of derivationCoordinator as a client uses it, on repositories built in the stand-in for
 * the repository SDK. Messages are read from standard output, where the coordinator shows them.
 */
package oracle.wh.iobuilder.coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import oracle.wh.iobuilder.derivation.IODerivationParam;
import oracle.wh.iobuilder.derivation.IODerivationRule;
import oracle.wh.iobuilder.derivation.queryObjectRule;
import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.iobuilder.iobuilderNLS;
import oracle.wh.iobuilder.storage.storageContext;
import oracle.wh.repos.sdk.WBAPIRegistry;
import oracle.wh.repos.sdk.WBApplication;
import oracle.wh.repos.sdk.WBDerivationSet;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivationSourceSCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBDerivedSCO;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * setUp builds a fresh repository and captures System.out before each test, so shown() holds only
 * the messages of the running test.
 */
public class derivationCoordinatorTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private WBIntelligenceSchema m_schema;
	private WBIntelligenceBusinessArea m_ba;
	private WBDerivationSourceFCO m_src;
	private WBDerivationSourceSCO m_city;
	private WBDerivationSourceFCO m_orders;
	private PrintStream m_stdout;
	/**
	 * JUnit 4 creates a new instance for each test, so this buffer starts empty every time.
	 */
	private ByteArrayOutputStream m_shown = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception
	{
		// German must be registered before reDeriveRestoresSourceOptionsAndAreas adds a de
		// translation.
		WBAPIRegistry.getMLSService().addSupportedLanguage("de", "German");
		m_schema = new WBIntelligenceSchema("SCHEMA");
		m_ba = m_schema.createIntelligenceBusinessArea("AREA");
		m_src = new WBDerivationSourceFCO("CUSTOMERS");
		m_src.createDerivationSourceSCO("ID");
		m_src.createDerivationSourceSCO("NAME");
		// The CITY column is kept so deriveCreatesThenMergesQueryObjects can delete it between two
		// runs; ORDERS below has no columns.
		m_city = m_src.createDerivationSourceSCO("CITY");
		m_orders = new WBDerivationSourceFCO("ORDERS");
		m_stdout = System.out;
		// Auto-flush sends each println into m_shown at once, and tearDown restores the saved
		// stream even when a test fails.
		System.setOut(new PrintStream(m_shown, true));
	}

	@After
	public void tearDown()
	{
		System.setOut(m_stdout);
	}

	private String shown()
	{
		return m_shown.toString();
	}

	/**
	 * Expected texts are built through the same formatter as the code under test, so the
	 * assertions do not depend on the wording in the bundle.
	 */
	private static String text(String key, Object[] args)
	{
		return iobuilderNLS.formatNLSMessage(key, args);
	}

	/**
	 * Fails unless the source has exactly one derived FCO.
	 */
	private WBDerivedFCO queryObject(WBDerivationSourceFCO src)
	{
		WBDerivedFCO[] fcos = src.getWBDerivedFCOs();
		assertEquals(1, fcos.length);
		return fcos[0];
	}

	/**
	 * Takes parameter metadata or derived SCOs; any other element type fails with a
	 * ClassCastException.
	 */
	private static Vector names(Object[] elems)
	{
		Vector ret = new Vector();
		for(int i=0; i<elems.length; i++)
			ret.add(elems[i] instanceof IODerivationParam ? ((IODerivationParam)elems[i]).getName() : ((WBDerivedSCO)elems[i]).getName());
		return ret;
	}

	/**
	 * The expected defaults come from the metadata: ERROR, ST_CAPS_NONE (0), false, no log file,
	 * and IOB_DeriveItems true.
	 */
	@Test
	public void sessionSeedsEveryDefault() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		IODerivationRule rule = (IODerivationRule)dc.listDerivationRules().firstElement();
		assertEquals("ERROR", dc.getGlobalParam("IOB_LogLevel"));
		assertEquals(new Integer(0), dc.getGlobalParam("IOB_InitialCapitals"));
		assertEquals(Boolean.FALSE, dc.getGlobalParam("IOB_ReplaceUScores"));
		assertNull(dc.getGlobalParam(derivationCoordinator.PARAMLOGFILE));
		assertEquals(Boolean.TRUE, dc.getRuleParam(rule, queryObjectRule.PARAMDERIVEITEMS));
	}

	/**
	 * The loader has no parent, so it loads the library classes again from their own location
	 * while hiding every resource whose name starts with IOBuilder. Class names are compared as
	 * strings because classes from this loader differ from the test's own classes.
	 */
	@Test
	public void missingBundleIsRefused() throws Exception
	{
		URL classes = derivationCoordinator.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader hiding = new URLClassLoader(new URL[] {classes}, null)
		{
			public URL findResource(String name)
			{
				return name.startsWith("IOBuilder") ? null : super.findResource(name);
			}
		};
		// The schema is built through the same loader, so its type matches the constructor
		// parameter.
		Object schema = hiding.loadClass(WBIntelligenceSchema.class.getName()).getConstructor(new Class[] {String.class}).newInstance(new Object[] {"S"});
		try
		{
			hiding.loadClass(derivationCoordinator.class.getName())
				.getConstructor(new Class[] {hiding.loadClass(WBApplication.class.getName()), hiding.loadClass(WBIntelligenceBusinessArea.class.getName())})
				.newInstance(new Object[] {schema, null});
			fail("a session needs the IOBuilder bundle");
		}
		catch(InvocationTargetException ite)
		{
			Throwable t = ite.getTargetException();
			assertEquals(coordinatorException.class.getName(), t.getClass().getName());
			assertEquals(text("IOB-00005", new Object[] {t.getCause()}), t.getMessage());
		}
	}

	/**
	 * With the level at TRACE, each change is shown as name, index and class. Adding null leaves
	 * the list and the output unchanged. Removal takes the first CUSTOMERS at index 0, and
	 * removing an unlisted source shows nothing. Clearing [ORDERS, CUSTOMERS] reports each element
	 * at its position before the clear, so ORDERS is 0 and CUSTOMERS is 1.
	 */
	@Test
	public void sourceListKeepsDuplicatesAndTracesChanges() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		dc.setGlobalParam("IOB_LogLevel", "TRACE");
		dc.addSourceObject(null);
		dc.addSourceObject(m_src);
		dc.addSourceObject(m_orders);
		dc.addSourceObject(m_src);
		assertEquals(Arrays.asList(new Object[] {m_src, m_orders, m_src}), dc.listSourceObjects());
		dc.removeSourceObject(m_src);
		dc.removeSourceObject(new WBDerivationSourceFCO("OTHER"));
		assertEquals(Arrays.asList(new Object[] {m_orders, m_src}), dc.listSourceObjects());
		dc.clearSourceObjects();
		assertEquals(0, dc.listSourceObjects().size());

		String cls = WBDerivationSourceFCO.class.getName();
		String nl = System.lineSeparator();
		assertEquals(text("NLS_ADDSRCOBJ", new Object[] {"CUSTOMERS", new Integer(0), cls}) + nl
			+ text("NLS_ADDSRCOBJ", new Object[] {"ORDERS", new Integer(1), cls}) + nl
			+ text("NLS_ADDSRCOBJ", new Object[] {"CUSTOMERS", new Integer(2), cls}) + nl
			+ text("NLS_REMSRCOBJ", new Object[] {"CUSTOMERS", new Integer(0), cls}) + nl
			+ text("NLS_REMSRCOBJ", new Object[] {"ORDERS", new Integer(0), cls}) + nl
			+ text("NLS_REMSRCOBJ", new Object[] {"CUSTOMERS", new Integer(1), cls}) + nl, shown());
	}

	/**
	 * A session loads the QueryObject rule only. A newly built rule instance gets null metadata,
	 * so lookups go by the instance the session loaded.
	 */
	@Test
	public void rulesAndParameterMetadataAreListed() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		Vector rules = dc.listDerivationRules();
		assertEquals(1, rules.size());
		IODerivationRule rule = (IODerivationRule)rules.firstElement();
		assertEquals("QueryObject", rule.getName());
		assertEquals(Arrays.asList(new String[] {queryObjectRule.PARAMDERIVEITEMS}), names(dc.getRuleParamMD(rule).toArray()));
		assertEquals(Arrays.asList(new String[] {"IOB_LogLevel", "IOB_LogFile", "IOB_InitialCapitals", "IOB_ReplaceUScores"}), names(dc.getGlobalParamMD().toArray()));
		assertNull(dc.getRuleParamMD(new queryObjectRule()));
	}

	/**
	 * Setting a value through its metadata converts strings to the parameter type, so "2" becomes
	 * Integer 2. The value "yes" is not taken as a Boolean, and IOB_ReplaceUScores keeps false.
	 * Unknown names such as Other are stored as given, and null removes a value.
	 */
	@Test
	public void parameterValuesAreConvertedStoredAndReachTheRule() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		IODerivationParam caps = (IODerivationParam)dc.getGlobalParamMD().elementAt(2);
		IODerivationParam uscores = (IODerivationParam)dc.getGlobalParamMD().elementAt(3);
		dc.setGlobalParam(caps, "2");
		dc.setGlobalParam(uscores, "yes");
		assertEquals(new Integer(2), dc.getGlobalParam(caps));
		assertEquals(Boolean.FALSE, dc.getGlobalParam("IOB_ReplaceUScores"));
		Hashtable globals = new Hashtable();
		globals.put(caps, "1");
		globals.put("Other", "x");
		dc.setGlobalParams(globals);
		assertEquals(new Integer(1), dc.getGlobalParam(caps));
		assertEquals("x", dc.getGlobalParam("Other"));
		dc.setGlobalParam("Other", null);
		assertNull(dc.getGlobalParam("Other"));

		IODerivationRule rule = (IODerivationRule)dc.listDerivationRules().firstElement();
		IODerivationParam items = (IODerivationParam)dc.getRuleParamMD(rule).firstElement();
		dc.setRuleParam(rule, items, "true");
		assertEquals(Boolean.TRUE, dc.getRuleParam(rule, items));
		// Rule values are keyed by rule name; the unknown name Nothing is passed over here without
		// an error.
		Hashtable ruleValues = new Hashtable();
		ruleValues.put(queryObjectRule.PARAMDERIVEITEMS, Boolean.FALSE);
		Hashtable ruleParams = new Hashtable();
		ruleParams.put("QueryObject", ruleValues);
		ruleParams.put("Nothing", ruleValues);
		dc.setRuleParams(ruleParams);
		assertEquals(Boolean.FALSE, dc.getRuleParam(rule, queryObjectRule.PARAMDERIVEITEMS));
		// A value set for a rule instance the session did not load cannot be read back.
		dc.setRuleParam(new queryObjectRule(), "x", "y");
		assertNull(dc.getRuleParam(new queryObjectRule(), "x"));

		dc.addSourceObject(m_src);
		dc.derive();
		// IOB_DeriveItems was set to false above, so the query object gets no items.
		assertEquals(0, queryObject(m_src).getWBDerivedSCOs().length);

		// The lower-case level is accepted, and a type-1 message falls below WARNING while a
		// type-2 message is shown.
		dc.setGlobalParam("IOB_LogLevel", "warning");
		dc.message(1, "shown at info");
		dc.message(2, "shown at warning");
		assertEquals("shown at warning" + System.lineSeparator(), shown());
	}

	/**
	 * The check rewrites trace as TRACE in the caller's table. It accepts False and a plain file
	 * name. It reports 12a and maybe through messages instead of throwing, and the global value is
	 * reported before the rule value.
	 */
	@Test
	public void parameterChecksRefuseUnknownNamesAndReportBadValues() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		Hashtable globals = new Hashtable();
		globals.put("IOB_LogLevel", "trace");
		globals.put("IOB_InitialCapitals", "12a");
		globals.put("IOB_ReplaceUScores", "False");
		globals.put(derivationCoordinator.PARAMLOGFILE, "derive.log");
		Hashtable ruleValues = new Hashtable();
		ruleValues.put(queryObjectRule.PARAMDERIVEITEMS, "maybe");
		Hashtable ruleParams = new Hashtable();
		ruleParams.put("QueryObject", ruleValues);
		dc.checkDerivationParams(globals, ruleParams);
		assertEquals("TRACE", globals.get("IOB_LogLevel"));
		String nl = System.lineSeparator();
		assertEquals(text("NLS_UNKNOWNPARAMVAL", new Object[] {"12a", "IOB_InitialCapitals"}) + nl
			+ text("NLS_UNKNOWNPARAMVAL", new Object[] {"maybe", queryObjectRule.PARAMDERIVEITEMS}) + nl, shown());

		// LOUD is not in the level list of values, so it is reported the same way.
		globals.put("IOB_LogLevel", "LOUD");
		dc.checkParams(globals, dc.getGlobalParamMD(), "");
		assertTrue(shown().endsWith(text("NLS_UNKNOWNPARAMVAL", new Object[] {"LOUD", "IOB_LogLevel"}) + nl));

		// An unknown parameter name throws, and null globals are accepted. An unknown rule name
		// also throws here, while setRuleParams passed over it.
		ruleValues.put("Nope", "x");
		try
		{
			dc.checkDerivationParams(null, ruleParams);
			fail("an unknown parameter must be refused");
		}
		catch(iobuilderException iobe)
		{
			assertEquals(text("NLS_UNKNOWNPARAM", new Object[] {"Nope", "QueryObject"}), iobe.getMessage());
		}
		ruleParams.clear();
		ruleParams.put("Nothing", new Hashtable());
		try
		{
			dc.checkDerivationParams(null, ruleParams);
			fail("an unknown rule must be refused");
		}
		catch(iobuilderException iobe)
		{
			assertEquals(text("NLS_UNKNOWNRULE", new Object[] {"Nothing"}), iobe.getMessage());
		}
	}

	/**
	 * The related objects are the source FCOs that the source refers to; ORDERS refers to none.
	 */
	@Test
	public void relatedObjectsAreTheReferencedSources() throws Exception
	{
		m_src.addReferencedFCO(m_orders);
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		assertEquals(Arrays.asList(new Object[] {m_orders}), dc.getRelatedObjects(m_src));
		assertEquals(0, dc.getRelatedObjects(m_orders).size());
	}

	/**
	 * The query object is named after the source, placed in the schema with items in column order,
	 * added to the area, and recorded in the run tables FCOS and fromMappingTable.
	 */
	@Test
	public void deriveCreatesThenMergesQueryObjects() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		dc.addSourceObject(m_src);
		dc.derive();
		assertTrue(dc.isCacheValid());
		WBDerivedFCO qo = queryObject(m_src);
		assertEquals("CUSTOMERS", qo.getName());
		assertSame(m_schema, qo.getApplication());
		assertEquals(Arrays.asList(new String[] {"ID", "NAME", "CITY"}), names(qo.getWBDerivedSCOs()));
		assertEquals(Arrays.asList(new Object[] {qo}), Arrays.asList(m_ba.getObjects()));
		assertEquals(Arrays.asList(new Object[] {qo}), ((Hashtable)dc.getGlobalParam("FCOS")).get(m_src));
		assertSame(m_src, ((Hashtable)dc.getGlobalParam("fromMappingTable")).get(qo));

		// After CITY is deleted, the second run reuses the same query object without its CITY item
		// and appends the ORDERS query object to the area.
		m_city.delete();
		dc.addSourceObject(m_orders);
		dc.derive();
		assertSame(qo, queryObject(m_src));
		assertEquals(Arrays.asList(new String[] {"ID", "NAME"}), names(qo.getWBDerivedSCOs()));
		assertEquals(Arrays.asList(new Object[] {qo, queryObject(m_orders)}), Arrays.asList(m_ba.getObjects()));

		// A run with no sources leaves the cache invalid.
		dc.clearSourceObjects();
		dc.derive();
		assertFalse(dc.isCacheValid());

		// With no schema, derive throws NLS_INVALIDPARAM for Schema and shows the same text first
		// on standard output.
		dc = new derivationCoordinator(null, null);
		dc.addSourceObject(m_src);
		try
		{
			dc.derive();
			fail("a derivation needs a schema");
		}
		catch(iobuilderException iobe)
		{
			assertEquals(text("NLS_INVALIDPARAM", new Object[] {"Schema"}), iobe.getMessage());
			assertTrue(shown().startsWith(iobe.getMessage()));
		}
	}

	/**
	 * The override cancels at the first info message. IntelFramework sends that message after the
	 * rule has derived CUSTOMERS and checks the flag before taking ORDERS, so only CUSTOMERS gets
	 * a query object and the run reports failure.
	 */
	@Test
	public void cancelStopsTheRemainingSources() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba)
		{
			public void message(int msgType, String formattedMsg)
			{
				super.message(msgType, formattedMsg);
				if(msgType == 1)
					cancelDerivation();
			}
		};
		dc.setGlobalParam("IOB_LogLevel", "INFO");
		dc.addSourceObject(m_src);
		dc.addSourceObject(m_orders);
		dc.derive();
		assertFalse(dc.isCacheValid());
		assertEquals(1, m_src.getWBDerivedFCOs().length);
		assertEquals(0, m_orders.getWBDerivedFCOs().length);
		assertTrue(shown().contains(text("NLS_DERIVECANCELLED", null)));
	}

	/**
	 * Given a directory, the log goes to derive.log inside it. At INFO it holds exactly one line,
	 * the derived-source message after a tab, and the message sent after the run is not in it.
	 */
	@Test
	public void derivationMessagesGoToTheLogFileAtTheChosenLevel() throws Exception
	{
		File dir = m_tmp.newFolder();
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		dc.setGlobalParam(derivationCoordinator.PARAMLOGFILE, dir);
		dc.setGlobalParam("IOB_LogLevel", "INFO");
		dc.addSourceObject(m_src);
		dc.derive();
		dc.message(3, "after the run");
		String log = new String(Files.readAllBytes(new File(dir, "derive.log").toPath()));
		assertTrue(log.trim().endsWith("\t" + text("NLS_DERIVEDSRC", new Object[] {"CUSTOMERS", "QueryObject"})));
		assertEquals(1, log.split("\n").length);

		// A file path given as a string at WARNING creates the file and leaves it empty, since
		// this run produces no warning.
		File named = new File(dir, "named.log");
		dc.setGlobalParam(derivationCoordinator.PARAMLOGFILE, named.getPath());
		dc.setGlobalParam("IOB_LogLevel", "WARNING");
		dc.derive();
		assertTrue(named.exists());
		assertEquals(0, named.length());

		// A log file that cannot be opened does not stop the run. The expected error is formatted
		// with an empty argument and trimmed, so the check does not depend on the path text.
		dc.setGlobalParam(derivationCoordinator.PARAMLOGFILE, new File(dir, "no/such/dir.log"));
		dc.derive();
		assertTrue(dc.isCacheValid());
		assertTrue(shown().contains(text("NLS_LOGFILEERROR", new Object[] {""}).trim()));
	}

	/**
	 * The set stores IOB_InitialCapitals as the string 1 and the area as its element id.
	 * Re-deriving after a REGION column is added reuses the query object, appends REGION as the
	 * fourth item, and turns SALES_REGION into Sales_Region, with the underscore kept because
	 * IOB_ReplaceUScores stays false.
	 */
	@Test
	public void reDeriveRestoresSourceOptionsAndAreas() throws Exception
	{
		derivationCoordinator dc = new derivationCoordinator(m_schema, m_ba);
		dc.setGlobalParam("IOB_InitialCapitals", new Integer(1));
		dc.setGlobalParam(derivationCoordinator.PARAMLOGFILE, m_tmp.newFolder());
		dc.addSourceObject(m_src);
		dc.derive();
		WBDerivedFCO qo = queryObject(m_src);
		WBDerivationSet set = m_src.getDerivationSets()[0];
		m_src.createDerivationSourceSCO("REGION").createTranslation("de", "SALES_REGION", null);

		derivationCoordinator.reDerive(set);
		assertSame(qo, queryObject(m_src));
		WBDerivedSCO region = qo.getWBDerivedSCOs()[3];
		assertEquals("REGION", region.getName());
		assertEquals("Sales_Region", region.getMLSLogicalName("de"));
		Hashtable params = new Hashtable();
		Vector BAs = new Vector();
		assertTrue(storageContext.parseSetParams(set.getDescription(), params, BAs));
		assertEquals("1", params.get("IOB_InitialCapitals"));
		assertEquals(Arrays.asList(new Integer[] {new Integer(m_ba.getElementId())}), BAs);

		// Refusals are checked from least to most damaged input: a set with no description, then a
		// set whose source was deleted, then no set at all.
		set.setDescription(null);
		assertReDeriveRefused(set, text("NLS_REDERIVEINVALIDPARAMS", null));
		m_src.delete();
		assertReDeriveRefused(set, text("NLS_REDERIVESRCFCODELETED", null));
		assertReDeriveRefused(null, text("IOB-00002", new Object[] {"set"}));
	}

	private static void assertReDeriveRefused(WBDerivationSet set, String message)
	{
		try
		{
			derivationCoordinator.reDerive(set);
			fail("reDerive must refuse: " + message);
		}
		catch(iobuilderException iobe)
		{
			assertEquals(message, iobe.getMessage());
		}
	}
}
