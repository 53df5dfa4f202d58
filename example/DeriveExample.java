/*
 * Example client of the library: builds a small repository in the stand-in for the repository SDK,
 * derives a query object from a source table, derives again after the table changed, and finally
 * re-derives the stored derivation set. Run it after the build with
 * java -cp target/classes example/DeriveExample.java
 */
import oracle.wh.iobuilder.coordinator.derivationCoordinator;
import oracle.wh.iobuilder.storage.storageContext;
import oracle.wh.repos.sdk.WBAPIRegistry;
import oracle.wh.repos.sdk.WBDerivationSourceFCO;
import oracle.wh.repos.sdk.WBDerivationSourceSCO;
import oracle.wh.repos.sdk.WBDerivedFCO;
import oracle.wh.repos.sdk.WBDerivedSCO;
import oracle.wh.repos.sdk.WBElement;
import oracle.wh.repos.sdk.WBIntelligenceBusinessArea;
import oracle.wh.repos.sdk.WBIntelligenceSchema;

public class DeriveExample
{
	/**
	 * Runs three derivations over one source table and prints the derived objects after each,
	 * showing what a first run creates, what a run over the changed table keeps, and what
	 * re-deriving the stored set adds.
	 */
	public static void main(String[] args) throws Exception
	{
		WBIntelligenceSchema schema = new WBIntelligenceSchema("SALES");
		WBIntelligenceBusinessArea ba = schema.createIntelligenceBusinessArea("SALES_AREA");
		WBAPIRegistry.getMLSService().addSupportedLanguage("de", "German");

		WBDerivationSourceFCO customers = new WBDerivationSourceFCO("CUSTOMER_MASTER");
		customers.createTranslation("de", "KUNDEN_STAMM", "Alle Kunden");
		addColumn(customers, "CUST_ID", "KUNDEN_NR");
		addColumn(customers, "CUST_NAME", "KUNDEN_NAME");
		WBDerivationSourceSCO city = addColumn(customers, "CITY", "STADT");

		derivationCoordinator dc = new derivationCoordinator(schema, ba);
		dc.addSourceObject(customers);
		// IntelFramework declares IOB_InitialCapitals as an Integer that defaults to ST_CAPS_NONE,
		// and IOB_ReplaceUScores as a Boolean that defaults to false, so both values are given in
		// those types.
		dc.setGlobalParam("IOB_InitialCapitals", Integer.valueOf(storageContext.ST_CAPS_INIT_CAPS));
		dc.setGlobalParam("IOB_ReplaceUScores", Boolean.TRUE);
		// queryObjectRule derives one query object from CUSTOMER_MASTER and, because
		// IOB_DeriveItems defaults to true, one item per column.
		dc.derive();
		print("After the first derivation:", schema, customers);

		city.delete();
		addColumn(customers, "COUNTRY", "LAND");
		// The same source is derived again, so the rule's storageContext merges into the query
		// object of the first run instead of creating a second one.
		dc.derive();
		print("After CITY was dropped and COUNTRY added, derived again:", schema, customers);

		addColumn(customers, "REGION", "VERKAUFS_GEBIET");
		// reDerive is static: it takes its parameters and business areas from the set that the
		// earlier runs stored on the source, not from dc.
		derivationCoordinator.reDerive(customers.getDerivationSets()[0]);
		print("After REGION was added, the derivation set re-derived:", schema, customers);
	}

	private static WBDerivationSourceSCO addColumn(WBDerivationSourceFCO table, String name, String german) throws Exception
	{
		WBDerivationSourceSCO column = table.createDerivationSourceSCO(name);
		column.createTranslation("de", german, null);
		return column;
	}

	private static void print(String title, WBIntelligenceSchema schema, WBDerivationSourceFCO source)
	{
		System.out.println(title);
		WBDerivedFCO[] fcos = source.getWBDerivedFCOs();
		for(int i=0; i<fcos.length; i++)
		{
			// This is an identity check, so derived FCOs of any other schema are skipped.
			if(fcos[i].getApplication() != schema)
				continue;
			System.out.println("  " + fcos[i].getBaseClassName() + " " + fcos[i].getName() + " (id " + fcos[i].getElementId() + ") de=" + fcos[i].getMLSLogicalNames() + " in " + areasOf(schema, fcos[i]));
			WBDerivedSCO[] items = fcos[i].getWBDerivedSCOs();
			for(int j=0; j<items.length; j++)
				System.out.println("    item " + items[j].getName() + " (id " + items[j].getElementId() + ") de=" + items[j].getMLSLogicalNames());
		}
		// Reads the first derivation set, so a derive must have run before print is called; line
		// breaks in the description become spaces so it prints on one line.
		System.out.println("  derivation set parameters: " + source.getDerivationSets()[0].getDescription().replace('\n', ' '));
	}

	/**
	 * Lists by name each business area of the schema whose objects contain elem, separated by
	 * spaces. For example, a query object added only to SALES_AREA gives SALES_AREA, and no match
	 * gives no business area.
	 */
	private static String areasOf(WBIntelligenceSchema schema, WBElement elem)
	{
		String ret = "";
		for(int i=0; i<schema.getIntelligenceBusinessAreaContexts().length; i++)
		{
			WBIntelligenceBusinessArea ba = (WBIntelligenceBusinessArea)schema.getIntelligenceBusinessAreaContexts()[i].instantiate();
			if(java.util.Arrays.asList(ba.getObjects()).contains(elem))
				ret = ret + ba.getName() + " ";
		}
		return ret.length() == 0 ? "no business area" : ret.trim();
	}
}
