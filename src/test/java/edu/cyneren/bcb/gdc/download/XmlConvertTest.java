/*
 * Builds small biospecimen and clinical XML files with string helpers, runs
 * GDCCurrentConvert.runConvert on them, and checks the batches and clinical tables it writes. The
 * last test then runs GDCCurrentReorg.runReorg over the same converted folder with one added
 * matrix. convert fills the folder and must run before any output is read. A malformed bad.xml in
 * each XML folder must not stop the other files from being converted.
 */
package edu.cyneren.bcb.gdc.download;

import static edu.cyneren.bcb.gdc.download.TestFiles.read;
import static edu.cyneren.bcb.gdc.download.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The biospecimen and clinical XML conversions through GDCCurrentConvert.runConvert, and the
 * current reorg reading their output.
 */
public class XmlConvertTest
{
	@Rule
	public TemporaryFolder	mFolder	= new TemporaryFolder();

	/**
	 * Expected batches row for the type-10 aliquot: uuid aa-2 upper-cased, batch 93 from the admin
	 * section, plate A142 cut from the barcode, TSS A1 and ship date 2010-10-14.
	 */
	private static final String	A	= "TCGA-A1-A0SB-10A-01D-A142-09\tAA-2\t10\t93\tA142\tA1\t2010-10-14\n";
	private static final String	B	= "TCGA-BH-A18V-01A-11R-A12D-07\tBB-1\t01\t103\tA12D\tBH\t2011-02-21\n";
	/**
	 * Expected clinical table: columns in alphabetical order, one row per patient, and an empty
	 * cell where a patient lacks a field. Only the patient's own children count, so the
	 * follow-up's Dead is ignored, and gender's surrounding whitespace is trimmed.
	 */
	private static final String	CLINICAL	= "bcr_patient_barcode\tdays_to_birth\tgender\ttissue_source_site\tvital_status\n"
			+ "TCGA-A1-A0SB\t\tFEMALE\tA1\tAlive\nTCGA-BH-A18V\t-20000\tFEMALE\tBH\t\n";

	private static String e( String theTag, String... theContent )
	{
		// Only the first space-separated word closes the element, so a tag given with namespace
		// attributes still gets a valid end tag.
		return "<" + theTag + ">" + String.join( "", theContent ) + "</" + theTag.split( " " )[0] + ">";
	}

	/** A sample of type theType with aliquots given as "barcode uuid year month day". */
	private static String sample( String theType, String... theAliquots )
	{
		String	all	= "";
		for ( String aliquot : theAliquots )
		{
			String[]	v	= aliquot.split( " " );
			// The plate id is characters 21 to 24 of the barcode, so TCGA-A1-A0SB-10A-01D-A142-09
			// gives A142.
			all += e( "bio:aliquot", e( "bio:bcr_aliquot_barcode", v[0] ), e( "bio:bcr_aliquot_uuid", v[1] ), e( "bio:plate_id", v[0].substring( 21, 25 ) ),
					e( "bio:year_of_shipment", v[2] ), e( "bio:month_of_shipment", v[3] ), e( "bio:day_of_shipment", v[4] ) );
		}
		return e( "bio:samples", e( "bio:sample", e( "bio:sample_type_id", theType ), e( "bio:portions", e( "bio:portion", e( "bio:analytes", e( "bio:analyte", e( "bio:aliquots", all ) ) ) ) ) ) );
	}

	/** downloaded/<kind>-xml/ file of patient theBarcode, root prefix theP. */
	private static void xml( File theBase, String theKind, String theP, String theBatch, String theBarcode, String... thePatient ) throws Exception
	{
		// Each root declares its own namespace plus admin and shared, all built from one pattern.
		String	ns	= " xmlns:%s=\"http://tcga.nci/bcr/xml/%s/2.7\"";
		// The tissue source site is characters 5 and 6 of the patient barcode, so TCGA-A1-A0SB
		// gives A1.
		write( new File( theBase, "downloaded/" + theKind + "-xml/nationwidechildrens.org_" + theKind + "." + theBarcode + ".xml" ),
				e( theP + ":tcga_bcr" + String.format( ns, theP, theKind ) + String.format( ns, "admin", "administration" ) + String.format( ns, "shared", "shared" ),
						e( "admin:admin", e( "admin:batch_number", theBatch ) ),
						e( theP + ":patient", e( "shared:bcr_patient_barcode", theBarcode ), e( "shared:tissue_source_site", theBarcode.substring( 5, 7 ) ), String.join( "", thePatient ) ) ) );
	}

	/**
	 * Both conversions write into mFolder's root, so the third test's matrix written beforehand
	 * sits beside their output.
	 */
	private File convert() throws Exception
	{
		File	base	= mFolder.getRoot();
		// A0SB has two samples. The 01 aliquot's date 2010 9 4 is expected as 2010-09-04, so month
		// and day get zero-padded.
		xml( base, "biospecimen", "bio", "93", "TCGA-A1-A0SB", sample( "10", "TCGA-A1-A0SB-10A-01D-A142-09 aa-2 2010 10 14" ), sample( "01", "TCGA-A1-A0SB-01A-11R-A144-07 aa-1 2010 9 4" ) );
		xml( base, "biospecimen", "bio", "103", "TCGA-BH-A18V", sample( "01", "TCGA-BH-A18V-01A-11R-A12D-07 bb-1 2011 02 21" ) );
		// The patient-level Alive wins over the follow-up's Dead, and this patient has no
		// days_to_birth, which leaves an empty cell.
		xml( base, "clinical", "brca", "93", "TCGA-A1-A0SB", e( "shared:gender", "\n FEMALE " ), e( "shared:vital_status", "Alive" ),
				e( "brca:follow_ups", e( "brca:follow_up", e( "shared:vital_status", "Dead" ) ) ) );
		xml( base, "clinical", "brca", "103", "TCGA-BH-A18V", e( "shared:gender", "FEMALE" ), e( "shared:days_to_birth", "-20000" ) );
		write( new File( base, "downloaded/biospecimen-xml/bad.xml" ), "<bio:x>" );
		write( new File( base, "downloaded/clinical-xml/bad.xml" ), "<bio:x>" );
		GDCCurrentConvert.runConvert( base.getPath() );
		return base;
	}

	@Test
	public void biospecimenRowPerAliquotSortedDespiteBadFile() throws Exception
	{
		// Rows are sorted by barcode: A0SB's -01A aliquot comes before its -10A aliquot, and both
		// come before BH.
		assertEquals( "Barcode\tUuid\tSampleTypeId\tBatch\tPlateId\tTss\tShipDate\nTCGA-A1-A0SB-01A-11R-A144-07\tAA-1\t01\t93\tA144\tA1\t2010-09-04\n" + A + B,
				read( new File( convert(), "converted/biospecimen/batches.tsv" ) ) );
	}

	@Test
	public void clinicalTextOnlyPatientChildrenDespiteBadFile() throws Exception
	{
		assertEquals( CLINICAL, read( new File( convert(), "converted/clinical/clinical.tsv" ) ) );
	}

	@Test
	public void currentReorgWritesBatchesAnnotationsClinical() throws Exception
	{
		File	base	= mFolder.getRoot();
		// The matrix names only A's and B's barcodes, so the reorg leaves the A144 aliquot out of
		// its batches and annotations.
		write( new File( base, "converted/SomePlatform/matrix_data-TCGA_BRCA.tsv" ), "\t" + A.split( "\t" )[0] + "\t" + B.split( "\t" )[0], "g1\t1\t2" );
		GDCCurrentReorg.runReorg( convert().getPath() );
		File	out	= new File( base, "standardized/TCGA/BRCA/SomePlatform" );
		// The reorg drops the Uuid column from batches and writes it to annotations.tsv instead.
		assertEquals( "Sample\tType\tBatchId\tPlateId\tTSS\tShipDate\n" + A.replace( "\tAA-2", "" ) + B.replace( "\tBB-1", "" ), read( new File( out, "batches.tsv" ) ) );
		assertEquals( "Sample\tUuid\nTCGA-A1-A0SB-10A-01D-A142-09\tAA-2\nTCGA-BH-A18V-01A-11R-A12D-07\tBB-1\n", read( new File( out, "annotations.tsv" ) ) );
		// Both patients have a sample in the matrix, so the clinical table comes through whole.
		assertEquals( CLINICAL, read( new File( out, "clinical.tsv" ) ) );
	}
}
