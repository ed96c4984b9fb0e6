package edu.cyneren.bcb.gdc.download;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MafConvertTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/**
	 * Two MAF files, one per disease: TP53 twice in one sample counts 2, the GRCh37 row is left
	 * out of both files, each disease gets its own matrix and mutations file.
	 */
	@Test
	public void convertsMafPerDisease() throws Exception
	{
		File	base	= tmp.getRoot();
		String	head	= "Hugo_Symbol\tNCBI_Build\tTumor_Sample_Barcode";
		String	a		= "TP53\tGRCh38\tTCGA-A1-0001-01A", b = "PIK3CA\tGRCh38\tTCGA-A1-0002-01A", k = "KRAS\tGRCh38\tTCGA-B2-0003-01A";
		TestFiles.write( new File( base, "downloaded/MuSE-maf-gz/TCGA.BRCA.muse.0a1b.DR-10.0.somatic.maf" ),
				"#version gdc-1.0.0", head, a, b, "KRAS\tGRCh37\tTCGA-A1-0002-01A", a );
		TestFiles.write( new File( base, "downloaded/MuSE-maf-gz/TCGA.LUAD.muse.2c3d.DR-10.0.somatic.maf" ), "#version gdc-1.0.0", head, k );
		GDCCurrentConvert.runConvert( base.getPath() );
		File	out	= new File( base, "converted/MuSE" );
		assertEquals( "\tTCGA-A1-0001-01A\tTCGA-A1-0002-01A\nPIK3CA\t0\t1\nTP53\t2\t0\n", TestFiles.read( new File( out, "matrix_data-TCGA_BRCA.tsv" ) ) );
		assertEquals( head + "\n" + a + "\n" + b + "\n" + a + "\n", TestFiles.read( new File( out, "mutations-TCGA_BRCA.tsv" ) ) );
		assertEquals( "\tTCGA-B2-0003-01A\nKRAS\t1\n", TestFiles.read( new File( out, "matrix_data-TCGA_LUAD.tsv" ) ) );
		assertEquals( head + "\n" + k + "\n", TestFiles.read( new File( out, "mutations-TCGA_LUAD.tsv" ) ) );
	}
}
