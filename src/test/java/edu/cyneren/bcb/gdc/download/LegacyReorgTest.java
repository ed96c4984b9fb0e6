/*
 * Runs GDCLegacyReorg.runReorg on one converted MuSE matrix with its mutations and fileto files,
 * plus the current biospecimen batches and a clinical table, then checks the standardized folder
 * it builds. The TCGA/BRCA part of the path comes from the matrix file name
 * matrix_data-TCGA_BRCA.tsv. The side tables are cut down to samples in the matrix that also have
 * a batch row.
 */
package edu.cyneren.bcb.gdc.download;

import static edu.cyneren.bcb.gdc.download.TestFiles.read;
import static edu.cyneren.bcb.gdc.download.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LegacyReorgTest
{
	@Rule
	public TemporaryFolder	mFolder	= new TemporaryFolder();

	@Test
	public void standardizesMatrixWithItsTablesAndMutations() throws Exception
	{
		File	base		= mFolder.getRoot();
		// The matrix is expected to be copied unchanged, including the sample with no batch or
		// clinical row.
		String	matrix		= "\tTCGA-A1-0001-01A\tTCGA-A1-0009-01A\nG1\t1\t2\nG2\t3\t4\n";
		// TCGA-A1-0002-01A is in batches and clinical but not in the matrix, so every output drops
		// it.
		write( new File( base, "converted/current-biospecimen/batches.tsv" ), "Barcode\tUuid\tSampleTypeId\tBatch\tPlateId\tTss\tShipDate",
				"TCGA-A1-0001-01A\tU1\t01\t7\tP1\tA1\t2010-01-02", "TCGA-A1-0002-01A\tU2\t01\t7\tP1\tA1\t2010-01-02" );
		write( new File( base, "converted/clinical/clinical.tsv" ), "bcr_patient_barcode\tgender", "TCGA-A1-0001\tFEMALE", "TCGA-A1-0002\tMALE" );
		write( new File( base, "converted/MuSE/matrix_data-TCGA_BRCA.tsv" ), "\tTCGA-A1-0001-01A\tTCGA-A1-0009-01A", "G1\t1\t2", "G2\t3\t4" );
		write( new File( base, "converted/MuSE/mutations-TCGA_BRCA.tsv" ), "Hugo_Symbol", "G1" );
		write( new File( base, "converted/MuSE/MuSE-fileto.tsv" ), "uuid" );
		GDCLegacyReorg.runReorg( base.getPath() );
		File	out			= new File( base, "standardized/TCGA/BRCA/MuSE" );
		assertEquals( matrix, read( new File( out, "matrix_data.tsv" ) ) );
		assertEquals( "Hugo_Symbol\nG1\n", read( new File( out, "mutations.tsv" ) ) );
		// TCGA-A1-0009-01A has no batch or clinical row and is left out
		assertEquals( "Sample\tType\tBatchId\tPlateId\tTSS\tShipDate\nTCGA-A1-0001-01A\t01\t7\tP1\tA1\t2010-01-02\n", read( new File( out, "batches.tsv" ) ) );
		assertEquals( "Sample\tUuid\nTCGA-A1-0001-01A\tU1\n", read( new File( out, "annotations.tsv" ) ) );
		assertEquals( "bcr_patient_barcode\tgender\nTCGA-A1-0001\tFEMALE\n", read( new File( out, "clinical.tsv" ) ) );
		// index_data.tsv has one line per matrix gene, in matrix row order.
		assertEquals( "G1\t35\nG2\t42\n", read( new File( out, "index_data.tsv" ) ) );
		// The fileto file must not be copied into the standardized folder.
		assertFalse( new File( out, "MuSE-fileto.tsv" ).exists() );
	}
}
