/*
 * Runs GDCCurrentConvert.runConvert on a temporary folder laid out by TestFiles.manifestAndFileTo
 * plus hand-written downloaded files, then compares each converted file as exact text. The rule
 * gives every test a fresh root, so the tests cannot see each other's files. The expected text
 * shows the matrix shape: a header line that starts with an empty cell and has one column per
 * sample barcode, then one row per probe, miRNA or gene, with NA where a sample has no value.
 */
package edu.cyneren.bcb.gdc.download;

import static edu.cyneren.bcb.gdc.download.TestFiles.manifestAndFileTo;
import static edu.cyneren.bcb.gdc.download.TestFiles.read;
import static edu.cyneren.bcb.gdc.download.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The methylation, miRNA and GISTIC conversions through GDCCurrentConvert.runConvert, with a
 * pre-filled fileto file so that no request is made.
 */
public class ConvertTest
{
	@Rule
	public TemporaryFolder	mFolder	= new TemporaryFolder();

	/**
	 * Header shared by the two-sample BRCA tests: an empty corner cell, then barcode 0001 before
	 * 0002, even where the input lists them the other way round.
	 */
	private static final String	SAMPLES	= "\tTCGA-A1-0001-01A\tTCGA-A1-0002-01A\n";

	@Test
	public void methylationWithAndWithoutXY() throws Exception
	{
		File	base	= mFolder.getRoot();
		// Each row is "uuid filename barcode disease", which manifestAndFileTo splits into the
		// manifest, fileto and batches files.
		manifestAndFileTo( base, "methylation450-txt", "methylation450-txt-fileto.tsv", "m1 a.txt TCGA-A1-0001-01A BRCA", "m2 b.txt TCGA-A1-0002-01A BRCA" );
		String	header	= "Composite Element REF\tBeta_value\tChromosome\tStart\tEnd\tGene_Symbol";
		// cg2 is on chrX and cg3 is NA in every field; the assertions below expect both in the
		// full output and neither in the noXY output.
		write( new File( base, "downloaded/methylation450-txt/a.txt" ), header, "cg1\t0.5\tchr1\t10\t11\tA;B", "cg2\t0.25\tchrX\t5\t6\tC", "cg3\tNA\tNA\tNA\tNA\tNA" );
		write( new File( base, "downloaded/methylation450-txt/b.txt" ), header, "cg1\t0.75\tchr1\t10\t11\tA;B" );
		GDCCurrentConvert.runConvert( base.getPath() );
		// b.txt has only cg1, so the second sample's column is NA for cg2 and cg3.
		assertEquals( SAMPLES + "cg1\t0.5\t0.75\ncg2\t0.25\tNA\ncg3\tNA\tNA\n", read( new File( base, "converted/methylation/matrix_data-TCGA_BRCA.tsv" ) ) );
		// The probes file strips the chr prefix (chr1 becomes 1) and turns an NA start or end into
		// NaN, while Chromosome and GeneSymbol keep NA.
		assertEquals( "Probe\tChromosome\tStart\tEnd\tGeneSymbol\ncg1\t1\t10\t11\tA;B\ncg2\tX\t5\t6\tC\ncg3\tNA\tNaN\tNaN\tNA\n", read( new File( base, "converted/methylation/probes.tsv" ) ) );
		assertEquals( SAMPLES + "cg1\t0.5\t0.75\n", read( new File( base, "converted/methylation-noXY/matrix_data-TCGA_BRCA.tsv" ) ) );
		assertEquals( "Probe\tChromosome\tStart\tEnd\tGeneSymbol\ncg1\t1\t10\t11\tA;B\n", read( new File( base, "converted/methylation-noXY/probes.tsv" ) ) );
	}

	@Test
	public void mirnaIsoformRowsAddUp() throws Exception
	{
		File	base	= mFolder.getRoot();
		manifestAndFileTo( base, "miRNA-isoform-txt", "miRNA-isoform-txt-fileto.tsv", "i1 a.txt TCGA-A1-0001-01A BRCA", "i2 b.txt TCGA-A1-0002-01A BRCA" );
		String	header	= "miRNA_ID\tisoform_coords\tread_count\treads_per_million_miRNA_mapped\tcross-mapped\tmiRNA_region";
		// The two mature rows of mir-1 share MIMAT1 and add their reads per million: 1.5 + 2 =
		// 3.5. The precursor row is keyed by its region instead. read_count is not used.
		write( new File( base, "downloaded/miRNA-isoform-txt/a.txt" ), header, "mir-1\tc1\t1\t1.5\tN\tmature,MIMAT1", "mir-1\tc2\t1\t2\tN\tmature,MIMAT1", "mir-1\tc3\t1\t4\tN\tprecursor" );
		write( new File( base, "downloaded/miRNA-isoform-txt/b.txt" ), header, "mir-2\tc1\t1\t3\tN\tstemloop" );
		GDCCurrentConvert.runConvert( base.getPath() );
		assertEquals( SAMPLES + "mir-1|MIMAT1\t3.5\tNA\nmir-1|precursor\t4.0\tNA\nmir-2|stemloop\tNA\t3.0\n", read( new File( base, "converted/miRNA-isoform/matrix_data-TCGA_BRCA.tsv" ) ) );
	}

	@Test
	public void mirnaGenePerDisease() throws Exception
	{
		File	base	= mFolder.getRoot();
		// Two diseases give two matrix files, each holding its one sample but rows for both
		// miRNAs, with NA where that disease has none.
		manifestAndFileTo( base, "miRNA-txt", "miRNA-txt-fileto.tsv", "g1 a.txt TCGA-A1-0001-01A BRCA", "g2 b.txt TCGA-B1-0002-01A LUAD" );
		String	header	= "miRNA_ID\tread_count\treads_per_million_miRNA_mapped\tcross-mapped";
		write( new File( base, "downloaded/miRNA-txt/a.txt" ), header, "mir-1\t5\t2.5\tN" );
		write( new File( base, "downloaded/miRNA-txt/b.txt" ), header, "mir-2\t5\t7\tN" );
		GDCCurrentConvert.runConvert( base.getPath() );
		// The value is reads_per_million (2.5), not read_count (5), and it is printed as a double,
		// so 7 becomes 7.0.
		assertEquals( "\tTCGA-A1-0001-01A\nmir-1\t2.5\nmir-2\tNA\n", read( new File( base, "converted/miRNA-gene/matrix_data-TCGA_BRCA.tsv" ) ) );
		assertEquals( "\tTCGA-B1-0002-01A\nmir-1\tNA\nmir-2\t7.0\n", read( new File( base, "converted/miRNA-gene/matrix_data-TCGA_LUAD.tsv" ) ) );
	}

	@Test
	public void gisticHeaderUuidsToBarcodes() throws Exception
	{
		File	base	= mFolder.getRoot();
		// batches.tsv gives barcode TCGA-A1-0001-01A the upper-case Uuid U-TCGA-A1-0001-01A
		manifestAndFileTo( base, "GISTIC-txt", "GISTIC-txt-fileto.tsv", "s1 BRCA.g.txt TCGA-A1-0001-01A BRCA", "s2 BRCA.g.txt TCGA-A1-0002-01A BRCA" );
		// Columns name samples by lower-case uuids in the reverse of manifest order. The
		// conversion maps them to barcodes through batches.tsv, so ENSG1's -1 and 0 come out as 0
		// and -1. Row keys join Gene Symbol and Cytoband with a dash, Gene ID is dropped, and
		// values keep their written form.
		write( new File( base, "downloaded/GISTIC-txt/BRCA.focal_score_by_genes.txt" ), "Gene Symbol\tGene ID\tCytoband\tu-tcga-a1-0002-01a\tu-tcga-a1-0001-01a",
				"ENSG1\t1\t1p36\t-1\t0", "ENSG2\t2\t2q11\t1\t2" );
		GDCCurrentConvert.runConvert( base.getPath() );
		assertEquals( SAMPLES + "ENSG1-1p36\t0\t-1\nENSG2-2q11\t2\t1\n", read( new File( base, "converted/GISTIC/matrix_data-TCGA_BRCA.tsv" ) ) );
	}
}
