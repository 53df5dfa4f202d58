/*
 * Tests of storageContext on repositories built in the stand-in for the repository SDK.
 */
package oracle.wh.iobuilder.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.iobuilder.iobuilderNLS;
import oracle.wh.repos.sdk.WBAPIRegistry;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivationSourceSCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBDerivedSCO;
import oracle.wh.repos.sdk.WBElement;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;
import oracle.wh.repos.sdk.WBQueryExpRef;
import oracle.wh.repos.sdk.WBQueryItem;
import oracle.wh.repos.sdk.WBQueryObject;
import oracle.wh.repos.sdk.dimensional.WBDimensionRole;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test builds a schema with one business area and a source CUSTOMERS with source SCOs ID and
 * NAME. A second context opened on the same source merges into what the first one stored.
 */
public class storageContextTest
{
	/**
	 * Class name as a string. Tests pass it and the Class object in turn and expect the same
	 * result from both.
	 */
	private static final String QO = "oracle.wh.repos.sdk.WBQueryObject";

	private WBIntelligenceSchema m_schema;
	private WBIntelligenceBusinessArea m_ba;
	private WBDerivationSourceFCO m_src;
	private WBDerivationSourceSCO m_id;
	private WBDerivationSourceSCO m_name;

	@Before
	public void setUp() throws Exception
	{
		// Registers de, the language every translation in these tests uses.
		WBAPIRegistry.getMLSService().addSupportedLanguage("de", "German");
		m_schema = new WBIntelligenceSchema("SCHEMA");
		m_ba = m_schema.createIntelligenceBusinessArea("AREA");
		m_src = new WBDerivationSourceFCO("CUSTOMERS");
		m_id = m_src.createDerivationSourceSCO("ID");
		m_name = m_src.createDerivationSourceSCO("NAME");
	}

	private storageContext open() throws Exception
	{
		return storageContext.newStorageContext(m_schema, m_ba, m_src, WBQueryObject.class);
	}

	/**
	 * True while the concurrency control holds a lock on the element's context. An open context
	 * locks the schema, the area and its root and releases them on close.
	 */
	private static boolean locked(WBElement e)
	{
		return WBAPIRegistry.getConcurrencyControl().isLocked(e.getContext());
	}

	@Test
	public void firstContextCreatesSetAndRootNextOneMerges() throws Exception
	{
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		// No derivation set exists yet for the source, so the context starts in create mode. The
		// new root counts as out of date and not existing.
		assertEquals(storageContext.ST_CREATENEW, sc.getMode());
		assertFalse(sc.isMerging());
		assertTrue(sc.isRootOutOfDate());
		assertEquals("CUSTOMERS", root.getName());
		assertSame(m_src, root.getWBDerivationSourceFCO());
		assertSame(root, sc.getDerivationSet().getRootLink().getDerivedFCO());
		// The root link is named CUSTOMERSQueryObject, the source name followed by QueryObject.
		assertEquals("CUSTOMERSQueryObject", sc.getDerivationSet().getRootLink().getName());
		assertTrue(Arrays.asList(m_ba.getObjects()).contains(root));
		assertFalse(sc.isExistingFCO(root));
		assertTrue(locked(m_schema) && locked(m_ba) && locked(root));
		sc.close();
		assertFalse(locked(m_schema) || locked(m_ba) || locked(root));

		// A second context on the same source finds the one derivation set and merges into it
		// instead of making another.
		sc = storageContext.newStorageContext(null, m_schema, m_src, QO);
		assertEquals(storageContext.ST_MERGE, sc.getMode());
		assertTrue(sc.isMerging());
		assertSame(root, sc.getRoot());
		assertTrue(sc.isExistingFCO(root));
		assertSame(m_src.getDerivationSets()[0], sc.getDerivationSet());
		assertEquals(1, m_src.getDerivationSets().length);
		sc.close();
		// The root was found again in this merge, so close keeps it.
		assertFalse(root.isInvalid());
	}

	@Test
	public void setWithoutTargetClassHasNoRootUntilOneIsAsked() throws Exception
	{
		// With a null target class the set gets no root and no root link. An FCO created without a
		// parent stays top-level.
		storageContext sc = storageContext.newStorageContext(null, m_schema, null, m_src, (Class)null);
		assertNull(sc.getRoot());
		assertNull(sc.getDerivationSet().getRootLink());
		WBDerivedFCO top = sc.createOrMergeFCO(m_id, WBQueryObject.class);
		assertNull(top.getParentWBDerivedFCO());
		sc.close();

		sc = open();
		// Opening later with a target class merges into that set, and only then creates and links
		// the root.
		assertEquals(storageContext.ST_MERGE, sc.getMode());
		assertEquals("CUSTOMERS", sc.getRoot().getName());
		assertSame(sc.getRoot(), sc.getDerivationSet().getRootLink().getDerivedFCO());
		sc.close();
	}

	@Test
	public void optionsShapeTranslatedNamesOnlyWhenTyped() throws Exception
	{
		m_src.createTranslation("de", "KUNDEN_STAMM_daten", null);
		Hashtable options = new Hashtable();
		// Typed options: ST_CAPS_FIRST_CAP with underscore replacement turns KUNDEN_STAMM_daten
		// into Kunden stamm daten.
		options.put("IOB_InitialCapitals", new Integer(storageContext.ST_CAPS_FIRST_CAP));
		options.put("IOB_ReplaceUScores", Boolean.TRUE);
		storageContext sc = storageContext.newStorageContext(null, m_schema, null, m_src, WBQueryObject.class, options);
		sc.copyMLS(m_src, sc.getRoot());
		assertEquals("Kunden stamm daten", sc.getRoot().getMLSLogicalName("de"));
		sc.close();

		// text values, as parseSetParams gives them back, count as no option
		options.put("IOB_InitialCapitals", "1");
		options.put("IOB_ReplaceUScores", "true");
		sc = storageContext.newStorageContext(null, m_schema, null, m_src, WBQueryObject.class, options);
		sc.copyMLS(m_src, sc.getRoot());
		// With string values the translated name is copied unchanged.
		assertEquals("KUNDEN_STAMM_daten", sc.getRoot().getMLSLogicalName("de"));
		sc.close();
	}

	@Test
	public void fcosAreCreatedLinkedAndAddedToAreasThenReused() throws Exception
	{
		WBDerivationSourceFCO orders = new WBDerivationSourceFCO("ORDERS");
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		// An FCO can come from a source FCO or from a source SCO. Either way it is named after its
		// source.
		WBDerivedFCO fromFCO = sc.createOrMergeFCO(orders, root, QO);
		WBDerivedFCO fromSCO = sc.createOrMergeFCO(m_id, root, WBQueryObject.class);
		assertEquals("ORDERS", fromFCO.getName());
		assertEquals("ID", fromSCO.getName());
		assertSame(root, fromFCO.getParentWBDerivedFCO());
		// The root link plus one link for each new FCO.
		assertEquals(3, sc.getDerivationSet().getDerivationLinks().length);
		assertTrue(Arrays.asList(m_ba.getObjects()).containsAll(Arrays.asList(new Object[] {fromFCO, fromSCO})));
		assertFalse(sc.isExistingFCO(fromFCO));
		sc.close();

		sc = open();
		// On reopening, each FCO is matched again, whether the class is given as a Class or as its
		// name.
		assertSame(fromFCO, sc.createOrMergeFCO(orders, root, WBQueryObject.class));
		assertTrue(sc.isExistingFCO(fromFCO));
		assertSame(fromSCO, sc.createOrMergeFCO(m_id, root, QO));
		sc.close();
		assertFalse(fromFCO.isInvalid() || fromSCO.isInvalid());
	}

	@Test
	public void nameClashesAndLengthErrorsAreRetried() throws Exception
	{
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		// A second CUSTOMERS clashes with the root and gets the default numeric suffix. A
		// 36-character name is cut to its first 30 characters.
		assertEquals("CUSTOMERS1", sc.createOrMergeFCO(new WBDerivationSourceFCO("CUSTOMERS"), root, WBQueryObject.class).getName());
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", sc.createOrMergeFCO(new WBDerivationSourceFCO("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"), root, WBQueryObject.class).getName());

		final Vector asked = new Vector();
		// The resolver gets the type, the base name, the name last tried and a counter that starts
		// at 1 for each create. Returning null gives up.
		sc.setNameClashResolver(new storageNameClashResolver()
		{
			public String nameSpaceClash(Class type, String baseName, String lastName, int unique)
			{
				asked.add(lastName);
				return unique < 3 ? baseName + "_V" + unique : null;
			}
		});
		assertEquals("CUSTOMERS_V1", sc.createOrMergeFCO(new WBDerivationSourceFCO("CUSTOMERS"), root, WBQueryObject.class).getName());
		assertEquals("CUSTOMERS_V2", sc.createOrMergeFCO(new WBDerivationSourceFCO("CUSTOMERS"), root, WBQueryObject.class).getName());
		try
		{
			sc.createOrMergeFCO(new WBDerivationSourceFCO("CUSTOMERS"), root, WBQueryObject.class);
			fail("a resolver that gives up must fail the create");
		}
		catch(storageException se)
		{
			// Trace: the first create asks once and takes CUSTOMERS_V1. The second asks with
			// CUSTOMERS, then CUSTOMERS_V1, and takes V2. The third reaches a counter of 3, gets
			// null and fails.
			assertEquals(Arrays.asList(new String[] {"CUSTOMERS", "CUSTOMERS", "CUSTOMERS_V1", "CUSTOMERS", "CUSTOMERS_V1", "CUSTOMERS_V2"}), asked);
		}
		asked.clear();
		// ID is created first, so a second SCO named ID from another source clashes under the same
		// root and the resolver is asked only once.
		sc.createOrMergeSCO(m_id, root, WBQueryItem.class);
		assertEquals("ID_V1", sc.createOrMergeSCO(new WBDerivationSourceFCO("ITEMS").createDerivationSourceSCO("ID"), root, WBQueryItem.class).getName());
		assertEquals(Arrays.asList(new String[] {"ID"}), asked);
		sc.close();
	}

	@Test
	public void dimensionRoleSelectsTheMergedFco() throws Exception
	{
		WBDimensionRole role = new WBDimensionRole();
		storageContext sc = open();
		// withRole is tied to the role after creation, so a later context can match it by role.
		WBQueryObject withRole = (WBQueryObject)sc.createOrMergeFCO(m_id, null, WBQueryObject.class, new Object[] {"BY_ROLE"}, true, role);
		withRole.setRelatedDimensionRole(role);
		WBDerivedFCO noRole = sc.createOrMergeFCO(m_id, null, WBQueryObject.class, new Object[] {"NO_ROLE"}, true, null);
		sc.close();

		sc = open();
		// Without a role the lookup finds noRole, but finding it this way does not keep it: close
		// deletes it below.
		assertSame(noRole, sc.retrieveFCOForDimRole(m_id, null, WBQueryObject.class, false));
		// Asked with the role, the merge returns withRole even though the Object array passed
		// differs.
		assertSame(withRole, sc.createOrMergeFCO(m_id, null, WBQueryObject.class, new Object[] {"OTHER"}, true, role));
		// Once withRole is merged in this context, a lookup by its role returns null.
		assertNull(sc.retrieveFCOForDimRole(m_id, role, WBQueryObject.class, false));
		sc.close();
		assertFalse(withRole.isInvalid());
		assertTrue(noRole.isInvalid());
	}

	@Test
	public void scosAreCreatedUnderFcoOrScoAndReused() throws Exception
	{
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		WBDerivedSCO item = sc.createOrMergeSCO(m_id, root, WBQueryItem.class);
		// An SCO can hang under another SCO. It then has that SCO as its aggregate parent and the
		// root as its FCO.
		WBDerivedSCO ref = sc.createOrMergeSCO(m_name, item, "oracle.wh.repos.sdk.WBQueryExpRef");
		assertEquals("ID", item.getName());
		assertSame(m_id, item.getWBDerivationSourceSCO());
		assertTrue(ref instanceof WBQueryExpRef);
		assertSame(item, ref.retrieveAggregateParent());
		assertSame(root, ref.getWBDerivedFCO());
		assertFalse(sc.isExistingSCO(item));
		try
		{
			// A null parent is refused with IOB-00002 naming parentIOObj.
			sc.createOrMergeSCO(m_id, (WBDerivedFCO)null, WBQueryItem.class);
			fail("an SCO needs a parent");
		}
		catch(storageException se)
		{
			assertEquals(iobuilderNLS.formatNLSMessage("IOB-00002", "parentIOObj"), se.getMessage());
		}
		sc.close();

		sc = open();
		// Both SCOs are matched again on reopening, so close leaves them valid.
		assertSame(item, sc.createOrMergeSCO(m_id, root, "oracle.wh.repos.sdk.WBQueryItem"));
		assertTrue(sc.isExistingSCO(item));
		assertSame(ref, sc.createOrMergeSCO(m_name, item, WBQueryExpRef.class));
		sc.close();
		assertFalse(item.isInvalid() || ref.isInvalid());
	}

	@Test
	public void associatedSourcesBecomeReferencesAndTheSoleLeftOneTheSourceAgain() throws Exception
	{
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		WBDerivedFCO target = sc.createOrMergeFCO(m_id, root, WBQueryObject.class);
		// Associating a second source moves both sources into the reference list and clears the
		// direct source SCO.
		sc.associate(m_name, target);
		assertNull(target.getWBDerivationSourceSCO());
		assertEquals(2, target.getWBDerivationSourceReferences().length);
		sc.close();

		sc = open();
		assertSame(target, sc.createOrMergeFCO(m_name, root, WBQueryObject.class));
		// Only NAME is associated this time. At close the one remaining source becomes the direct
		// source again and the reference list empties.
		sc.associate(m_name, target);
		sc.close();
		assertFalse(target.isInvalid());
		assertSame(m_name, target.getWBDerivationSourceSCO());
		assertEquals(0, target.getWBDerivationSourceReferences().length);
	}

	@Test
	public void lookupsFindWhatWasDerived() throws Exception
	{
		storageContext sc = storageContext.newStorageContext(null, m_schema, null, m_src, (Class)null);
		// With no root, an FCO created from the source itself is top-level.
		WBDerivedFCO top = sc.createOrMergeFCO(m_src, QO);
		WBDerivedSCO item = sc.createOrMergeSCO(m_id, top, WBQueryItem.class);
		sc.close();

		sc = storageContext.newStorageContext(null, m_schema, null, m_src, (Class)null);
		assertSame(sc.getDerivationSet(), sc.findDeriveSet(m_src, null));
		assertSame(top, sc.retrieveFCO(m_src, QO, true));
		// No FCO was derived from ID, so retrieveFCO finds nothing.
		assertNull(sc.retrieveFCO(m_id, QO, true));
		assertSame(item, sc.retrieveSCO(m_id, top, WBQueryItem.class));
		// Without the parent FCO the SCO lookup returns null.
		assertNull(sc.retrieveSCO(m_id, "oracle.wh.repos.sdk.WBQueryItem"));
		assertSame(top, sc.findTgtInSchema(m_src, WBQueryObject.class));
		// The static form searches the container it is given: another schema has no match, and the
		// top FCO holds the item.
		assertNull(storageContext.findTgtInSchema(new WBIntelligenceSchema("OTHER"), m_src, WBQueryObject.class));
		assertSame(item, storageContext.findTgtInSchema(top, m_id, WBQueryItem.class));
		assertNull(sc.findTgtInSchema(m_id, WBQueryObject.class));
		sc.close();
	}

	@Test
	public void matchResolverChoosesAmongSeveralAndAFailingOneMatchesNothing() throws Exception
	{
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		WBDerivedFCO first = sc.createOrMergeFCO(m_id, root, WBQueryObject.class);
		// In a fresh context each call creates a new FCO, leaving two derived from ID.
		WBDerivedFCO second = sc.createOrMergeFCO(m_id, root, WBQueryObject.class);
		sc.close();

		final Vector seen = new Vector();
		final WBDerivedFCO[] choice = new WBDerivedFCO[] {second};
		storageMatchResolver resolver = new storageMatchResolver()
		{
			public WBDerivedFCO resolveFCO(WBDerivationSourceFCO srcFCO, WBDerivedFCO parent, Class tgtClass, Vector candidates)
			{
				return null;
			}

			// Only this overload is used here, since the source is an SCO. It records how many
			// candidates it is offered.
			public WBDerivedFCO resolveFCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parent, Class tgtClass, Vector candidates) throws iobuilderException
			{
				seen.add(new Integer(candidates.size()));
				if(choice[0] == null)
					throw new iobuilderException("IOB-00006", "refused");
				return choice[0];
			}

			public WBDerivedSCO resolveSCO(WBDerivationSourceSCO srcSCO, WBDerivedFCO parentFCO, WBDerivedSCO parentSCO, Class tgtClass, Vector candidates)
			{
				return null;
			}
		};
		sc = open();
		sc.setMatchResolver(resolver);
		// The resolver picks second from the two candidates.
		assertSame(second, sc.createOrMergeFCO(m_id, root, WBQueryObject.class));
		choice[0] = null;
		// A throwing resolver matches nothing, so a new FCO is created instead of the call
		// failing. The candidate count is still 2.
		WBDerivedFCO fresh = sc.createOrMergeFCO(m_id, root, WBQueryObject.class);
		sc.setMatchResolver(null);
		sc.close();
		assertEquals(Arrays.asList(new Integer[] {new Integer(2), new Integer(2)}), seen);
		assertTrue(fresh != first && fresh != second);
		// first was never matched, so close deletes it; second was matched, so it stays.
		assertTrue(first.isInvalid());
		assertFalse(second.isInvalid());
	}

	@Test
	public void closeDeletesWhatWasNotMatchedAndRefusesFurtherWork() throws Exception
	{
		WBDerivationSourceFCO orders = new WBDerivationSourceFCO("ORDERS");
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		WBDerivedSCO kept = sc.createOrMergeSCO(m_id, root, WBQueryItem.class);
		WBDerivedSCO dropped = sc.createOrMergeSCO(m_name, root, WBQueryItem.class);
		WBDerivedFCO droppedFCO = sc.createOrMergeFCO(orders, root, WBQueryObject.class);
		sc.close();

		sc = open();
		// Only ID's SCO, and the root through open, are matched this time.
		sc.createOrMergeSCO(m_id, root, WBQueryItem.class);
		sc.close();
		assertFalse(kept.isInvalid() || root.isInvalid());
		// close deletes the unmatched SCO and FCO. It drops the FCO's link, leaving only the root
		// link, and removes the FCO from the area.
		assertTrue(dropped.isInvalid() && droppedFCO.isInvalid());
		assertEquals(Arrays.asList(new Object[] {kept}), Arrays.asList(root.getWBDerivedSCOs()));
		assertEquals(1, m_src.getDerivationSets()[0].getDerivationLinks().length);
		assertFalse(Arrays.asList(m_ba.getObjects()).contains(droppedFCO));
		assertFalse(locked(root) || locked(droppedFCO));
		assertEquals(storageContext.ST_CLOSED, sc.getMode());
		try
		{
			sc.createOrMergeSCO(m_id, root, WBQueryItem.class);
			fail("a closed context must refuse work");
		}
		catch(storageException se)
		{
			// Work after close fails with a storageException wrapping another one whose message is
			// NLS_STGCTXTCLOSED.
			assertEquals(iobuilderNLS.formatNLSMessage("NLS_STGCTXTCLOSED", (Object[])null), ((storageException)se.getCaughtException()).getMessage());
		}

		sc = open();
		sc.createOrMergeSCO(m_name, root, WBQueryItem.class);
		// closedown releases the locks but deletes nothing: kept stays valid even though it was
		// not matched here.
		sc.closedown();
		assertFalse(locked(m_schema) || locked(root));
		assertFalse(kept.isInvalid());
	}

	@Test
	public void setParamsAreStoredAndReadBack() throws Exception
	{
		Hashtable options = new Hashtable();
		options.put("IOB_InitialCapitals", new Integer(1));
		options.put("Quote", "a<b & \"c\"");
		options.put("Skipped", new Vector());
		storageContext sc = storageContext.newStorageContext(null, m_schema, new Vector(Arrays.asList(new Object[] {m_ba})), m_src, WBQueryObject.class, options);
		// The options are written as text into the derivation set's description.
		String stored = sc.getDerivationSet().getDescription();
		assertEquals(stored, sc.getSetParams(options));
		sc.close();

		Hashtable params = new Hashtable();
		Vector BAs = new Vector();
		assertTrue(storageContext.parseSetParams(stored, params, BAs));
		// Values come back as strings and special characters survive the round trip. The Vector
		// value is left out, so two entries remain.
		assertEquals("1", params.get("IOB_InitialCapitals"));
		assertEquals("a<b & \"c\"", params.get("Quote"));
		assertEquals(2, params.size());
		// The business area is stored by its element id.
		assertEquals(Arrays.asList(new Integer[] {new Integer(m_ba.getElementId())}), BAs);
		assertFalse(storageContext.parseSetParams(null, params, BAs));
		// Null text and a non-numeric EID both make parsing report false.
		assertFalse(storageContext.parseSetParams("<DerSet><BA EID=\"x\"/></DerSet>", params, BAs));
	}

	@Test
	public void translationsAreCopiedWithPrefixSuffixAndRetries() throws Exception
	{
		m_src.createTranslation("de", "KUNDEN", "Alle Kunden");
		m_id.createTranslation("de", "NUMMER", "Kundennummer");
		storageContext sc = open();
		WBDerivedFCO root = sc.getRoot();
		WBDerivedSCO id = sc.createOrMergeSCO(m_id, root, WBQueryItem.class);
		WBDerivedSCO name = sc.createOrMergeSCO(m_name, root, WBQueryItem.class);

		// copyMLS copies both the translated name and the description.
		sc.copyMLS(m_src, root);
		assertEquals("KUNDEN", root.getMLSLogicalName("de"));
		assertEquals("Alle Kunden", root.getMLSDescriptions().get("de"));
		sc.copyMLS(m_id, id);
		sc.copyMLS(m_name, name);
		// NAME has no de translation, so nothing is copied for it.
		assertFalse(name.doesTranslationExist("de"));
		sc.storeMLS(name, "de", "NUMMER", null);
		// NUMMER is already taken by ID's item under the same root, so it is stored as NUMMER1.
		assertEquals("NUMMER1", name.getMLSLogicalName("de"));
		// The prefix is the other source's translated name plus the separator: KUNDEN, a space,
		// then NUMMER.
		sc.copyMLSWithPrefix(m_id, id, m_src, " ");
		assertEquals("KUNDEN NUMMER", id.getMLSLogicalName("de"));
		sc.copyMLSWithSuffix(m_id, name, " 2");
		assertEquals("NUMMER 2", name.getMLSLogicalName("de"));
		// Names only: the root takes NUMMER but keeps its own description.
		sc.copyMLSNamesOnly(m_id, root, null, null);
		assertEquals("NUMMER", root.getMLSLogicalName("de"));
		assertEquals("Alle Kunden", root.getMLSDescriptions().get("de"));

		sc.storeMLS(id, "de", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", null);
		// A 36-character name is stored as its first 30 characters.
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", id.getMLSLogicalName("de"));
		sc.storeMLS(name, "de", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", null);
		// The same name again clashes under the root and comes back one character shorter, at 29
		// characters.
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ012", name.getMLSLogicalName("de"));
		sc.close();
	}

	@Test
	public void namesAreShapedAndClassesFoundByName() throws Exception
	{
		// INIT_CAPS capitalises each underscore-separated word and lowers the rest:
		// SALES_by_REGION2x becomes Sales_By_Region2x.
		assertEquals("Sales_By_Region2x", storageContext.processName("SALES_by_REGION2x", storageContext.ST_CAPS_INIT_CAPS, false));
		// FIRST_CAP with replacement capitalises only the first letter and turns underscores into
		// spaces.
		assertEquals("Sales by region2x", storageContext.processName("SALES_by_REGION2x", storageContext.ST_CAPS_FIRST_CAP, true));
		// NONE only replaces underscores; with no replacement either, the name is unchanged.
		assertEquals("SALES by REGION", storageContext.processName("SALES_by_REGION", storageContext.ST_CAPS_NONE, true));
		assertEquals("SALES_by", storageContext.processName("SALES_by", storageContext.ST_CAPS_NONE, false));
		// Null stays null.
		assertNull(storageContext.processName(null, storageContext.ST_CAPS_INIT_CAPS, true));

		assertSame(WBQueryObject.class, storageContext.getNamedClass(QO));
		try
		{
			// An unknown class name fails with NLS_INVTGTCLASS.
			storageContext.getNamedClass("no.such.Type");
			fail("an unknown class must be refused");
		}
		catch(storageException se)
		{
			assertEquals(iobuilderNLS.formatNLSMessage("NLS_INVTGTCLASS", "no.such.Type"), se.getMessage());
		}
	}
}
