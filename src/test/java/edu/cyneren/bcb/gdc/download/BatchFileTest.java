/*
 * Checks BatchFile lookups on a small tab-separated file: a value found by matching an id column,
 * and the exact exception messages for a missing id column, a missing id and a missing value
 * column.
 */
package edu.cyneren.bcb.gdc.download;

import static edu.cyneren.bcb.gdc.download.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import edu.cyneren.bcb.gdc.download.biospecimen.BatchFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchFileTest
{
	@Rule
	public TemporaryFolder	mFolder	= new TemporaryFolder();

	@Test
	public void getValueOrNameWhatIsMissing() throws Exception
	{
		// B2 appears twice, with batches 8 and 9, and the assertion below expects 8, so the lookup
		// has to return the first matching row.
		BatchFile	batch	= new BatchFile( write( mFolder.newFile(), "Barcode\tBatch", "B1\t7", "B2\t8", "B2\t9" ) );
		assertEquals( "8", batch.getValue( "Barcode", "B2", "Batch" ) );
		assertEquals( "id column Uuid not found", assertThrows( Exception.class, () -> batch.getValue( "Uuid", "B1", "Batch" ) ).getMessage() );
		assertEquals( "id B3 not found in column Barcode", assertThrows( Exception.class, () -> batch.getValue( "Barcode", "B3", "Batch" ) ).getMessage() );
		assertEquals( "value column Tss not found", assertThrows( Exception.class, () -> batch.getValue( "Barcode", "B1", "Tss" ) ).getMessage() );
	}
}
