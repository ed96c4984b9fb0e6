/*
 * Runs every current-data conversion step under one base directory in a fixed order and collects
 * the files they produce. Biospecimen and clinical run first, and biospecimen writes
 * converted/biospecimen/batches.tsv, which later steps receive as their batch file.
 * Manifest-driven steps run only when a manifest matching their pattern is found in the manifests
 * folder, while the four mutation steps read their download folders directly. Each step sits in
 * its own try block, so a failure is recorded and the remaining steps still run. All errors are
 * printed at the end and none are thrown.
 */
package edu.cyneren.bcb.gdc.download;

import edu.cyneren.bcb.gdc.download.biospecimen.BiospecimenXML;
import edu.cyneren.bcb.gdc.download.clinical.ClinicalXML;
import edu.cyneren.bcb.gdc.download.gistic.GisticTXT;
import edu.cyneren.bcb.gdc.download.maf.MutationMAF;
import edu.cyneren.bcb.gdc.download.methylation.MethylationTXT;
import edu.cyneren.bcb.gdc.download.mirna.MirnaTXT;
import edu.cyneren.bcb.gdc.download.rnaseq.RnaseqTXT;
import edu.cyneren.bcb.gdc.download.snp6.Snp6TXT;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;

import sun.net.InetAddressCachePolicy;

/**
 * main classes for GDC current convert methods.
 *
 */
public class GDCCurrentConvert
{

	/**
	 * args[0] must be the base directory; with no argument, this line throws.
	 */
	public static void main(String args[])
	{
		GDCManifestDownload.printLn( "GDCCurrentConvert" );
		
		String	currentDir	= args[0];
		
		GDCManifestDownload.printLn( "GDCCurrentConvert::main currentDir = " + currentDir );
		
		// run conversion
		runConvert( currentDir );
		
		GDCManifestDownload.printLn( "GDCCurrentConvert::main DONE" );
	}

	/**
	 * 
	 * @param theDirBase base directory holding manifests, downloaded and converted data
	 * @return list of output files.
	 */
	public static ArrayList<File> runConvert( String theDirBase )
	{
		// This list receives the files returned by every step that succeeds.
		ArrayList<File> output = new ArrayList<>();
		GDCManifestDownload.printLn( "GDCConvert" );
		GDCManifestDownload.printLn( GDCManifestDownload.getVersion() );

		long	startTime		= System.currentTimeMillis();

		// InetAddressCachePolicy is an internal JDK class, used here to read the active DNS cache
		// policy.
		GDCManifestDownload.printLn( "Initial DNS TTL: " + Integer.toString(InetAddressCachePolicy.get()) );
		
		GDCManifestDownload.printLn( "Original DNS TTL: " + Security.getProperty("networkaddress.cache.ttl") );
		GDCManifestDownload.printLn( "Set DNS TTL");
		// A TTL of -1 caches successful lookups for the life of the JVM. setIfNotSet applies that
		// value only if no policy has been fixed yet.
		Security.setProperty("networkaddress.cache.ttl", "-1");
		InetAddressCachePolicy.setIfNotSet(-1);
		GDCManifestDownload.printLn( "New DNS TTL: " + Security.getProperty("networkaddress.cache.ttl") );

		ArrayList<Exception>	errors	= new ArrayList<>();
		
		try
		{
			// Biospecimen runs first because its batches.tsv output is passed to the RNA-seq,
			// methylation, miRNA, SNP6 and GISTIC steps.
			File out = BiospecimenXML.processDirectory(
					new File( theDirBase, "downloaded/biospecimen-xml/" ), 
					new File( theDirBase, "converted/biospecimen/batches.tsv" ) );
			if (null != out)
				output.add(out);
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			File out = ClinicalXML.processDirectory(
					new File( theDirBase, "downloaded/clinical-xml/" ), 
					new File( theDirBase, "converted/clinical/clinical.tsv" ) );
			if (null != out)
				output.add(out);
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			// When no manifest matches the pattern, myFile is null and the step is skipped without
			// recording any error.
			File myFile = GDCLegacyConvert.getOneFile(
					new File(theDirBase, "manifests"),
					"RNASeq-HTSeq-counts-gz.*.txt");

			if (null != myFile)
			{
				// The second argument is an absolute path prefix ending in "matrix_data-", not a
				// directory. Output names are built from that prefix.
				ArrayList<File> out = RnaseqTXT.processDirectory(
						new File(theDirBase, "downloaded/RNASeq-HTSeq-counts-gz/"),
						new File(theDirBase, "converted/RNASeq-counts/matrix_data-").getAbsolutePath(), 
						myFile,
						new File(theDirBase, "RNASeq-counts-fileto.tsv"),
						new File(theDirBase, "converted/RNASeq-counts/RNASeq-counts-fileto.tsv" ), false,
						new File( theDirBase, "converted/biospecimen/batches.tsv" ) );
				if (out.size() > 0)
					output.addAll(out);
			}
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			File myFile = GDCLegacyConvert.getOneFile(
					new File( theDirBase, "manifests" ),
					"methylation450-txt.*.txt" );

			if ( null != myFile )
			{
				// Methylation also takes a probes.tsv output and two target directories:
				// converted/methylation and converted/methylation-noXY.
				ArrayList<File> out = MethylationTXT.processDirectory(
						new File( theDirBase, "downloaded/methylation450-txt/" ),
						new File( theDirBase, "converted/methylation/matrix_data-").getAbsolutePath(),
						new File( theDirBase, "converted/methylation/probes.tsv"), 
						myFile,
						new File( theDirBase, "methylation450-txt-fileto.tsv" ),
						new File( theDirBase, "converted/methylation/methylation450-txt-fileto.tsv" ), false,
						new File( theDirBase, "converted/biospecimen/batches.tsv" ),
						new File( theDirBase, "converted/methylation/" ),
						new File( theDirBase, "converted/methylation-noXY/" ) );
				if ( out.size() > 0 )
					output.addAll(out);
			}
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			 // Mutation steps need no manifest. Each reads a download folder named after a caller
			 // and writes files with the "matrix_data-" and "mutations-" prefixes, passing {"38"}
			 // as the only array entry.
			 ArrayList<File> out = MutationMAF.processDirectory_current(
					 new File( theDirBase, "downloaded/MuSE-maf-gz/" ),
					 new File( theDirBase, "converted/MuSE/" ),
					 "matrix_data-",
					 "mutations-",
					 new String[] {"38"},
					 null );
			if ( out.size() > 0 )
				output.addAll(out);
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			 // This is the same call as the MuSE step, with MuTect2 folders.
			 ArrayList<File> out = MutationMAF.processDirectory_current(
					 new File( theDirBase, "downloaded/MuTect2-maf-gz/" ),
					 new File( theDirBase, "converted/MuTect2/" ),
					 "matrix_data-",
					 "mutations-",
					 new String[] {"38"}, 
					 null );
			if ( out.size() > 0 )
				output.addAll(out);
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			 // This is the same call again, with SomaticSniper folders.
			 ArrayList<File> out = MutationMAF.processDirectory_current(
					 new File( theDirBase, "downloaded/SomaticSniper-maf-gz/" ),
					 new File( theDirBase, "converted/SomaticSniper/" ),
					 "matrix_data-",
					 "mutations-",
					 new String[] {"38"}, null );
			if ( out.size() > 0 )
				output.addAll(out);
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			 // This is the same call again, with VarScan2 folders.
			 ArrayList<File> out = MutationMAF.processDirectory_current(
					 new File( theDirBase, "downloaded/VarScan2-maf-gz/" ),
					 new File( theDirBase, "converted/VarScan2/" ),
					 "matrix_data-",
					 "mutations-",
					 new String[] {"38"}, null );
			if ( out.size() > 0 )
				output.addAll(out);
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		
		try
		{
			// miRNA isoform
			File myFile = GDCLegacyConvert.getOneFile(
					new File( theDirBase, "manifests" ),
					"miRNA-isoform-txt.*.txt" );

			if ( null != myFile )
			{
				// The miRNA isoform and miRNA gene steps share MirnaTXT.processDirectory and
				// differ only in their folders, manifest pattern and fileto names.
				ArrayList<File> out = MirnaTXT.processDirectory(
						new File( theDirBase, "downloaded/miRNA-isoform-txt/" ),
						new File( theDirBase, "converted/miRNA-isoform/matrix_data-").getAbsolutePath(), 
						myFile, 
						new File( theDirBase, "miRNA-isoform-txt-fileto.tsv" ),
						new File( theDirBase, "converted/miRNA-isoform/miRNA-isoform-txt-fileto.tsv" ), false,
						new File( theDirBase, "converted/biospecimen/batches.tsv" ) );

				if ( out.size() > 0 )
					output.addAll(out);
			}
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			// miRNA
			File myFile = GDCLegacyConvert.getOneFile(
					new File( theDirBase, "manifests" ),
					"miRNA-txt.*.txt" );

			if ( null != myFile )
			{
				ArrayList<File> out = MirnaTXT.processDirectory(
						new File( theDirBase, "downloaded/miRNA-txt/" ),
						new File( theDirBase, "converted/miRNA-gene/matrix_data-").getAbsolutePath(), 
		 		    	myFile, 
		 		    	new File( theDirBase, "miRNA-txt-fileto.tsv" ),
						new File( theDirBase, "converted/miRNA-gene/miRNA-txt-fileto.tsv" ), false,
						new File( theDirBase, "converted/biospecimen/batches.tsv" ) );
				if ( out.size() > 0 )
					output.addAll(out);
			}
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			//SNP6	
			File myFile = GDCLegacyConvert.getOneFile(
					new File( theDirBase, "manifests" ),
					"SNP6-masked-txt.*.txt" );

			if ( null != myFile )
			{
				// SNP6 also reads HG38_Genes.tsv from the base directory and passes an extra true
				// flag after false.
				ArrayList<File> out = Snp6TXT.processDirectory(
						new File( theDirBase, "downloaded/SNP6-masked-txt" ),
						new File( theDirBase, "converted/SNP6-nocnv-noXY/matrix_data-").getAbsolutePath(), 
						new File( theDirBase, "HG38_Genes.tsv" ), 
						myFile,
						new File( theDirBase, "SNP6-masked-txt-fileto.tsv" ),
						new File( theDirBase, "converted/SNP6-nocnv-noXY/SNP6-masked-txt-fileto.tsv" ), false, true,
						new File( theDirBase, "converted/biospecimen/batches.tsv" ) );
				if ( out.size() > 0 )
					output.addAll(out);
			}
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}
		
		try
		{
			// GISTIC
			File myFile = GDCLegacyConvert.getOneFile(
					new File( theDirBase, "manifests" ),
					"GISTIC-txt.*.txt" );

			if ( null != myFile )
			{
				// GISTIC follows the same manifest-driven pattern as RNA-seq and miRNA.
				ArrayList<File> out = GisticTXT.processDirectory(
						new File( theDirBase, "downloaded/GISTIC-txt" ), 
						new File( theDirBase, "converted/GISTIC/matrix_data-").getAbsolutePath(), 
						 myFile, 
						 new File( theDirBase, "GISTIC-txt-fileto.tsv" ),
						 new File( theDirBase, "converted/GISTIC/GISTIC-txt-fileto.tsv"), false,
						new File( theDirBase, "converted/biospecimen/batches.tsv" ) );
				if ( out.size() > 0 )
					output.addAll(out);
			}
		}
		catch ( Exception exp )
		{
			errors.add(exp);
		}

		GDCManifestDownload.printLn( "main done" );
		
		// Each error is printed with its stack trace, and the "finished with exception" line
		// repeats once per error.
		for ( Exception exp : errors )
		{
			GDCManifestDownload.printErr( "Error in GDCConvert.main:" + exp.getMessage(), exp );
			GDCManifestDownload.printLn( "main finished with exception" );
		}

		long	endTime		= System.currentTimeMillis();

		// The elapsed time is in milliseconds. For example, a run of a minute and a half prints
		// Time=90000.
		GDCManifestDownload.printLn( "TIMING -- GDCConvert::main -- Time=" + (endTime-startTime) );
		
		// Returns the files from every step that succeeded, even when other steps failed.
		return output;
	}

}
