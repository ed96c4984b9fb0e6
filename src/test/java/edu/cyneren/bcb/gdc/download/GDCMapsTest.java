/*
 * Checks both ways GDCMaps fills a four-level map keyed by program, disease, sample and then gene:
 * addValueByIncrement sums into an existing entry, and addValue refuses a second value for the
 * same keys.
 */
package edu.cyneren.bcb.gdc.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GDCMapsTest
{
	@Test
	public void incrementSumsAndAddRefusesDuplicates() throws Exception
	{
		Map<String, Map<String, Map<String, Map<String, String>>>>	maps	= new HashMap<>();
		GDCMaps.addValueByIncrement( "TCGA", "BRCA", "B1", "TP53", "2", maps );
		GDCMaps.addValueByIncrement( "TCGA", "BRCA", "B1", "TP53", "3", maps );
		GDCMaps.addValue( "TCGA", "BRCA", "B2", "TP53", "1", maps );
		// Incrementing sums as doubles, so 2 + 3 is stored as 5.0, while addValue keeps its string
		// unchanged.
		assertEquals( "5.0", maps.get( "TCGA" ).get( "BRCA" ).get( "B1" ).get( "TP53" ) );
		assertEquals( "1", maps.get( "TCGA" ).get( "BRCA" ).get( "B2" ).get( "TP53" ) );
		// The refused duplicate must leave the earlier value 1 in place.
		assertThrows( Exception.class, () -> GDCMaps.addValue( "TCGA", "BRCA", "B2", "TP53", "4", maps ) );
		assertEquals( "1", maps.get( "TCGA" ).get( "BRCA" ).get( "B2" ).get( "TP53" ) );
	}
}
