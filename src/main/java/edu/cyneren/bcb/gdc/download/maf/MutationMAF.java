/*
 * Reads somatic MAF files in parallel, keeps the rows of the wanted genome builds, and counts one
 * mutation per kept row under project, disease, sample barcode and gene. Once every file is read,
 * each project and disease gets a zero-filled integer matrix and a file of its kept rows under one
 * header. Errors from files and writes are collected and logged at the end.
 */
package edu.cyneren.bcb.gdc.download.maf;

import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;
import edu.cyneren.bcb.gdc.download.GDCMaps;
import edu.cyneren.bcb.gdc.download.Matrix;
import edu.cyneren.bcb.gdc.download.methylation.MethylationTXT;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts somatic MAF files into per project and disease mutation count matrices and mutation
 * lists.
 */
public class MutationMAF
{
	/**
	 * Reads each <project>.<disease>.<caller>.<uuid>...maf in theInputDirectory, keeping rows whose
	 * NCBI_Build ends with one of theBuilds. Per project and disease writes
	 * <theMatrixPrefix><project>_<disease>.tsv (barcode by gene mutation counts) and
	 * <theMutationsPrefix><project>_<disease>.tsv (the header and kept rows) into
	 * theOutputDirectory. theBatchFile is not read.
	 */
	public static ArrayList<File> processDirectory_current( File theInputDirectory, File theOutputDirectory, String theMatrixPrefix, String theMutationsPrefix, String[] theBuilds, File theBatchFile ) throws Exception
	{
		ArrayList<File>	output	= new ArrayList<>();
		if ( ! theInputDirectory.exists() )
		{
			GDCManifestDownload.printLn( "MutationMAF input " + theInputDirectory + " does not exist, skipping" );
			return output;
		}
		// An existing output directory counts as a finished run; the directory is only created
		// when the first matrix is written.
		if ( theOutputDirectory.exists() )
		{
			GDCManifestDownload.printLn( "MutationMAF output exists, skipping" );
			return output;
		}
		GDCManifestDownload.printLn( "MutationMAF evaluating " + theInputDirectory );
		List<Exception>	errors	= Collections.synchronizedList( new ArrayList<>() );
		// project -> disease -> barcode -> gene -> count, filled by the synchronized GDCMaps
		Map<String,Map<String,Map<String,Map<String,String>>>>	counts	= new HashMap<>();
		// <project>_<disease> -> MAF header line, then kept rows
		Map<String,List<String>>	rows	= new ConcurrentHashMap<>();
		Arrays.asList( theInputDirectory.listFiles() ).parallelStream().forEach( mafFile ->
		{
			try
			{
				// The project and disease are the first two dot-separated parts of the name, e.g.
				// P.D.caller.uuid.maf gives P and D.
				String[]			names	= mafFile.getName().split( "\\.", -1 );
				ArrayList<String>	headers	= null;
				// the header line, then the kept rows
				ArrayList<String>	kept	= new ArrayList<>();
				for ( String line : Files.readAllLines( mafFile.toPath(), StandardCharsets.UTF_8 ) )
				{
					if ( line.startsWith( "#" ) )
						continue;
					String[]	splitted	= line.split( "\t", -1 );
					// The first line not starting with # becomes the header and is kept; a later
					// row is kept when its NCBI_Build ends with one of theBuilds, e.g. {"38"}
					// keeps GRCh38.
					if ( null == headers )
					{
						headers = new ArrayList<>( Arrays.asList( splitted ) );
						kept.add( line );
					}
					else if ( Arrays.stream( theBuilds ).anyMatch( MethylationTXT.getColumn( "NCBI_Build", splitted, headers )::endsWith ) )
						kept.add( line );
				}
				// counted only once the whole file was read, so a failing file adds nothing
				for ( String line : kept.subList( 1, kept.size() ) )
				{
					String[]	splitted	= line.split( "\t", -1 );
					// Each kept row adds "1" for its barcode and gene, so two rows of one gene in
					// one sample give 2.
					GDCMaps.addValueByIncrement( names[0], names[1], MethylationTXT.getColumn( "Tumor_Sample_Barcode", splitted, headers ),
							MethylationTXT.getColumn( "Hugo_Symbol", splitted, headers ), "1", counts );
				}
				// The first file to reach a project and disease supplies the header line. A file
				// with only comment lines has no header, so the subList calls throw and the file
				// lands in errors.
				rows.computeIfAbsent( names[0] + "_" + names[1], key -> Collections.synchronizedList( new ArrayList<>( kept.subList( 0, 1 ) ) ) ).addAll( kept.subList( 1, kept.size() ) );
			}
			catch ( Exception exp )
			{
				errors.add( new Exception( "For file: " + mafFile, exp ) );
			}
		} );
		for ( String project : counts.keySet() )
		{
			for ( Map.Entry<String,Map<String,Map<String,String>>> disease : counts.get( project ).entrySet() )
			{
				try
				{
					// The genes are the union over all barcodes, so a gene seen in one sample
					// becomes a row for every sample.
					TreeSet<String>	genes	= new TreeSet<>();
					for ( Map<String,String> geneToCount : disease.getValue().values() )
						genes.addAll( geneToCount.keySet() );
					// The zero flag makes each pair without a kept row read 0 instead of NA.
					Matrix	matrix	= new Matrix( new TreeSet<>( disease.getValue().keySet() ), genes, true );
					// Counts are stored as strings and parsed back, e.g. "3" gives 3.0 and then 3.
					for ( Map.Entry<String,Map<String,String>> barcode : disease.getValue().entrySet() )
						for ( Map.Entry<String,String> gene : barcode.getValue().entrySet() )
							matrix.setValue( barcode.getKey(), gene.getKey(), (int) Double.parseDouble( gene.getValue() ) );
					GDCManifestDownload.printLn( "MutationMAF write " + project + " " + disease.getKey() );
					// The matrix is written first because writeMatrixFile creates
					// theOutputDirectory, which Files.write below needs.
					output.add( GDCFiles.writeMatrixFileAsInt( project, disease.getKey(), new File( theOutputDirectory, theMatrixPrefix ).getPath(), matrix ) );
					File	mutations	= new File( theOutputDirectory, theMutationsPrefix + project + "_" + disease.getKey() + ".tsv" );
					Files.write( mutations.toPath(), rows.get( project + "_" + disease.getKey() ), StandardCharsets.UTF_8 );
					output.add( mutations );
				}
				catch ( Exception exp )
				{
					// A failure is kept so the remaining diseases are still written.
					errors.add( exp );
				}
			}
		}
		for ( Exception err : errors )
			GDCManifestDownload.printErr( "MutationMAF::processDirectory_current errors " + err.getMessage(), err );
		return output;
	}
}
