/*
 * Tests of IODLOV, the list of allowed values of a derivation parameter.
 */
package oracle.wh.iobuilder.derivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IODLOVTest
{
	@Test
	public void singleAddsKeepOnlyListValues()
	{
		IODLOV lov = new IODLOV();
		IODListValue first = new IODListValue("A");
		IODListValue second = new IODListValue("B");
		assertTrue(lov.add(second));
		// A plain String is refused and add returns false; the index form and addElement drop
		// Strings the same way.
		assertFalse(lov.add("C"));
		lov.add(0, first);
		lov.add(0, "D");
		lov.addElement("E");
		lov.addElement(new IODListValue("F"));
		// Only list values stay: B, then A inserted at index 0, then F appended, giving A, B, F.
		assertEquals(3, lov.size());
		assertEquals(first, lov.elementAt(0));
		assertEquals("F", ((IODListValue)lov.elementAt(2)).getValue());
	}
}
