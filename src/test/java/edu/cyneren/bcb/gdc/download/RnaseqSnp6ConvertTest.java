package edu.cyneren.bcb.gdc.download;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RnaseqSnp6ConvertTest
{
	@Rule
	public TemporaryFolder	mFolder	= new TemporaryFolder();

	/**
	 * Counts per gene and sample; "__" and "#" lines skipped; a gene missing from a file is NA.
	 */
	@Test
	public void rnaseqCounts() throws Exception
	{
		File	base	= mFolder.getRoot();
		TestFiles.manifestAndFileTo( base, "RNASeq-HTSeq-counts-gz", "RNASeq-counts-fileto.tsv", "u1 a.counts.gz S1 BRCA", "u2 b.counts.gz S2 BRCA" );
		File	dir		= new File( base, "downloaded/RNASeq-HTSeq-counts-gz" );
		TestFiles.write( new File( dir, "a.counts" ), "ENSG1.1\t5", "ENSG2.4\t7", "__no_feature\t9" );
		TestFiles.write( new File( dir, "b.counts" ), "# c", "ENSG1.1\t3", "__ambiguous\t1" );
		GDCCurrentConvert.runConvert( base.getPath() );
		assertEquals( "\tS1\tS2\nENSG1.1\t5.0\t3.0\nENSG2.4\t7.0\tNA\n",
				TestFiles.read( new File( base, "converted/RNASeq-counts/matrix_data-TCGA_BRCA.tsv" ) ) );
	}

	/**
	 * G1 spans two segments of S1 (25 bases at 1, 75 at 3); G2 has no segment in S1 and half an
	 * overlap in S2; the X gene is left out; the genes' "chr" prefix is ignored.
	 */
	@Test
	public void snp6WeightedMean() throws Exception
	{
		File	base	= mFolder.getRoot();
		TestFiles.manifestAndFileTo( base, "SNP6-masked-txt", "SNP6-masked-txt-fileto.tsv", "u1 a.txt S1 BRCA", "u2 b.txt S2 BRCA" );
		TestFiles.write( new File( base, "HG38_Genes.tsv" ), "Gene\tChromosome\tStart\tEnd", "G1\tchr1\t100\t199", "G2\tchr2\t100\t199", "GX\tchrX\t100\t199" );
		File	dir		= new File( base, "downloaded/SNP6-masked-txt" );
		String	header	= "GDC_Aliquot\tChromosome\tStart\tEnd\tNum_Probes\tSegment_Mean";
		TestFiles.write( new File( dir, "a.txt" ), header, "x\t1\t1\t124\t9\t1", "x\t1\t125\t900\t9\t3", "x\tX\t1\t900\t9\t1" );
		TestFiles.write( new File( dir, "b.txt" ), header, "y\t1\t1\t900\t9\t-1", "y\t2\t150\t900\t9\t0.5" );
		GDCCurrentConvert.runConvert( base.getPath() );
		assertEquals( "\tS1\tS2\nG1\t2.5\t-1.0\nG2\tNA\t0.5\n",
				TestFiles.read( new File( base, "converted/SNP6-nocnv-noXY/matrix_data-TCGA_BRCA.tsv" ) ) );
	}
}
