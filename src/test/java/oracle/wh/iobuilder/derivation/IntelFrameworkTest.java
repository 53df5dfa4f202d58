/*
 * Tests of IntelFramework as the derivationFrameworkHandle that rules drive, with a rule that
 * records what the handle answers.
 */
package oracle.wh.iobuilder.derivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import oracle.wh.iobuilder.iobuilderException;
import oracle.wh.iobuilder.iobuilderNLS;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;

import org.junit.Before;
import org.junit.Test;

public class IntelFrameworkTest
{
	/**
	 * Rule that records each source it derives and, for source A, drives the handle.
	 */
	public static class recordingRule implements IODerivationRule
	{
		/**
		 * The framework gets only this class's name and builds the rule itself, so results sit in
		 * static fields that setUp clears. s_log gets one entry per derive call, and s_codes gets
		 * the handle's return codes in call order.
		 */
		static Vector s_log = new Vector();
		static Vector s_codes = new Vector();
		static WBDerivationSourceFCO s_b, s_c, s_d;
		static WBIntelligenceBusinessArea s_ba;
		static WBDerivedFCO s_fco;

		public String getName()
		{
			return "Recording";
		}

		public Vector getDerivationParams()
		{
			return new Vector();
		}

		public boolean canDerive(Class srcClass)
		{
			return true;
		}

		public Vector getRelatedObjects(WBDerivationSourceFCO source)
		{
			return new Vector(Arrays.asList(new Object[] {source.getName()}));
		}

		public void derive(derivationFrameworkHandle fw, WBDerivationSourceFCO source, Hashtable globalValues, Hashtable ruleValues) throws iobuilderException
		{
			// Each entry reads source@current source@destination schema, so the log shows whether
			// the current source follows inline and queued derivations.
			s_log.add(source.getName() + "@" + fw.getCurrentSource().getName() + "@" + fw.getDestSchema().getName());
			if(source.getName().equals("BAD"))
				throw new iobuilderException("IOB-00006", "bad source");
			// For M, run under two copies of this rule, the first inline request for C returns
			// Q_MULTIPLE and the second returns Q_DERIVED.
			if(source.getName().equals("M"))
				s_codes.add(new Integer(fw.preDeriveInline(s_c)));
			if(!source.getName().equals("A"))
				return;
			// Expected codes in order: Q_ADDED for B, Q_ONQUEUE for B again, and Q_DERIVED for the
			// source now being derived. Then Q_INSERTED for the inline C and for D, Q_DERIVED for
			// C's context once C is done, and Q_ERROR for the business area's context.
			s_codes.add(new Integer(fw.addToDeriveQueue(s_b)));
			s_codes.add(new Integer(fw.addToDeriveQueue(s_b)));
			s_codes.add(new Integer(fw.addToDeriveQueue(source)));
			s_codes.add(new Integer(fw.preDeriveInline(s_c)));
			s_codes.add(new Integer(fw.preDerive(s_d)));
			s_codes.add(new Integer(fw.preDerive(s_c.getContext())));
			s_codes.add(new Integer(fw.preDerive(s_ba.getContext())));
			// Logged after C's inline derive returns, to show that the current source is back to
			// A.
			s_log.add("back in " + fw.getCurrentSource().getName());
			fw.addBusinessArea(s_ba);
			// Adds SECOND and drops the first listed area, FIRST, so SECOND is the only one left.
			fw.removeBusinessArea((WBIntelligenceBusinessArea)fw.getBusinessAreas().firstElement());
			// The framework files the FCO under source A in the FCOS table and maps it back to A
			// in fromMappingTable.
			fw.addDerivedFCO(s_fco);
		}
	}

	/**
	 * Binary name of the nested class, with $ before the inner name.
	 */
	private static final String RULE = "oracle.wh.iobuilder.derivation.IntelFrameworkTest$recordingRule";

	private WBIntelligenceSchema m_schema;
	private Vector m_messages = new Vector();
	/**
	 * setUp seeds the FCOS and fromMappingTable tables that addDerivedFCO fills.
	 */
	private Hashtable m_globals = new Hashtable();

	@Before
	public void setUp() throws Exception
	{
		m_schema = new WBIntelligenceSchema("SCHEMA");
		recordingRule.s_log.clear();
		recordingRule.s_codes.clear();
		recordingRule.s_b = new WBDerivationSourceFCO("B");
		recordingRule.s_c = new WBDerivationSourceFCO("C");
		recordingRule.s_d = new WBDerivationSourceFCO("D");
		recordingRule.s_ba = m_schema.createIntelligenceBusinessArea("SECOND");
		recordingRule.s_fco = m_schema.createQueryObject("DERIVED");
		m_globals.put("FCOS", new Hashtable());
		m_globals.put("fromMappingTable", new Hashtable());
	}

	private IntelFramework framework(String ruleSet) throws Exception
	{
		IntelFramework fw = new IntelFramework();
		fw.initialise(ruleSet);
		// Each message is kept as its type, then its text. The tests see 0 for a debug start
		// notice, 1 for a derived source and 3 for a failure.
		fw.addListener(new IODListener()
		{
			public void message(int msgType, String formattedMsg)
			{
				m_messages.add(msgType + " " + formattedMsg);
			}
		});
		return fw;
	}

	private int run(IntelFramework fw, Object[] sources, WBIntelligenceBusinessArea ba)
	{
		// Wraps the one business area, which may be null, and the sources in vectors. The result
		// is 0 when every source derives and 1 when some source fails.
		return fw.invokeDerivation(m_schema, new Vector(Arrays.asList(new Object[] {ba})), new Vector(Arrays.asList(sources)), m_globals, new Hashtable());
	}

	@Test
	public void ruleDrivesItsRunThroughTheHandle() throws Exception
	{
		IntelFramework fw = framework(RULE);
		WBDerivationSourceFCO a = new WBDerivationSourceFCO("A");
		WBIntelligenceBusinessArea first = m_schema.createIntelligenceBusinessArea("FIRST");
		assertEquals(0, run(fw, new Object[] {a}, first));

		// A is derived first, with C derived inline inside it. Then comes D, which preDerive put
		// ahead of the already queued B.
		assertEquals(Arrays.asList(new String[] {"A@A@SCHEMA", "C@C@SCHEMA", "back in A", "D@D@SCHEMA", "B@B@SCHEMA"}), recordingRule.s_log);
		assertEquals(Arrays.asList(new Integer[] {new Integer(derivationFrameworkHandle.Q_ADDED), new Integer(derivationFrameworkHandle.Q_ONQUEUE),
				new Integer(derivationFrameworkHandle.Q_DERIVED), new Integer(derivationFrameworkHandle.Q_INSERTED), new Integer(derivationFrameworkHandle.Q_INSERTED),
				new Integer(derivationFrameworkHandle.Q_DERIVED), new Integer(derivationFrameworkHandle.Q_ERROR)}), recordingRule.s_codes);
		assertEquals(Arrays.asList(new Object[] {recordingRule.s_ba}), fw.getBusinessAreas());
		assertEquals(Arrays.asList(new Object[] {recordingRule.s_fco}), ((Hashtable)m_globals.get("FCOS")).get(a));
		assertSame(a, ((Hashtable)m_globals.get("fromMappingTable")).get(recordingRule.s_fco));
		// The current source is cleared once the run ends.
		assertNull(fw.getCurrentSource());
	}

	@Test
	public void everyRuleAbleDerivesAndFailuresAreReported() throws Exception
	{
		// Two copies of the same rule, listed with a comma and a space. Related objects are
		// gathered from both, so B appears twice.
		IntelFramework fw = framework(RULE + ", " + RULE);
		assertEquals(Arrays.asList(new Object[] {"B", "B"}), fw.invokeGetRelatedObjects(recordingRule.s_b));
		assertEquals(0, run(fw, new Object[] {new WBDerivationSourceFCO("M")}, null));
		assertEquals(Arrays.asList(new Integer[] {new Integer(derivationFrameworkHandle.Q_MULTIPLE), new Integer(derivationFrameworkHandle.Q_DERIVED)}), recordingRule.s_codes);
		// Each rule derives M in turn. The first rule's inline request runs both rules on C, so C
		// is logged twice before the second M.
		assertEquals(Arrays.asList(new String[] {"M@M@SCHEMA", "C@C@SCHEMA", "C@C@SCHEMA", "M@M@SCHEMA"}), recordingRule.s_log);
		recordingRule.s_log.clear();

		m_messages.clear();
		IntelFramework.setDebug(false);
		// BAD fails, yet C is still derived and the run returns 1. With debug off exactly three
		// messages come back, the failure first.
		assertEquals(1, run(fw, new Object[] {new WBDerivationSourceFCO("BAD"), recordingRule.s_c}, null));
		assertTrue(recordingRule.s_log.contains("C@C@SCHEMA"));
		assertEquals("3 " + iobuilderNLS.formatNLSMessage("NLS_DERIVEFAILED", new Object[] {"BAD", iobuilderNLS.formatNLSMessage("IOB-00006", "bad source")}), m_messages.firstElement());
		assertTrue(m_messages.contains("1 " + iobuilderNLS.formatNLSMessage("NLS_DERIVEDSRC", new Object[] {"C", "Recording"})));
		assertEquals(3, m_messages.size());

		// setDebug is a static switch that outlives this test, so it is reset below.
		IntelFramework.setDebug(true);
		m_messages.clear();
		// The schema itself has no rule and fails the run with an NLS_NORULE message. D succeeds,
		// and with debug on it also yields a type 0 start message.
		assertEquals(1, run(fw, new Object[] {m_schema}, null));
		assertEquals(0, run(fw, new Object[] {recordingRule.s_d}, null));
		IntelFramework.setDebug(false);
		assertEquals("3 " + iobuilderNLS.formatNLSMessage("NLS_NORULE", "SCHEMA"), m_messages.firstElement());
		assertTrue(m_messages.contains("0 " + iobuilderNLS.formatNLSMessage("NLS_DERIVESRC", new Object[] {"D", "Recording"})));
	}

	@Test
	public void rulesAreLoadedAndFoundByNameAndClass() throws Exception
	{
		// queryObjectRule is loaded from its class name and found again by its name, QueryObject,
		// and by the source class it derives.
		IntelFramework fw = framework("oracle.wh.iobuilder.derivation.queryObjectRule");
		IODerivationRule rule = (IODerivationRule)fw.listDerivationRules().nextElement();
		assertSame(rule, fw.getDerivationRuleByName("QueryObject"));
		assertSame(rule, fw.getDerivationRuleFor(null, null, WBDerivationSourceFCO.class));
		assertNull(fw.getDerivationRuleFor(null, null, WBIntelligenceSchema.class));
		try
		{
			fw.getDerivationRuleByName("Nothing");
			fail("an unknown rule name must be refused");
		}
		catch(iobuilderException iobe)
		{
			assertEquals(iobuilderNLS.formatNLSMessage("NLS_UNKNOWNRULE", "Nothing"), iobe.getMessage());
		}
		try
		{
			// A class that cannot be loaded fails initialise, with the ClassNotFoundException kept
			// as the caught exception.
			framework("no.such.Rule");
			fail("a rule that cannot be loaded must be refused");
		}
		catch(iobuilderException iobe)
		{
			assertTrue(iobe.getCaughtException() instanceof ClassNotFoundException);
		}
	}
}
