package edu.cyneren.bcb.gdc.download.snp6;

import edu.cyneren.bcb.gdc.download.FileIdTo;
import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;
import edu.cyneren.bcb.gdc.download.Matrix;
import edu.cyneren.bcb.gdc.download.methylation.MethylationTXT;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Converts GDC masked copy number segment files into a gene by sample matrix per disease, a gene
 * taking the mean of the Segment_Mean of the segments overlapping it, weighted by overlapping bases.
 */
public class Snp6TXT
{
	private record Gene( String mName, long mStart, long mEnd ) {}

	public static ArrayList<File> processDirectory( File theInputDirectory, String theOutputMatrixFileStub, File theGenesFile, File theManifestFile, File theInputFilenameTo, File theOutputFilenameTo, boolean theLegacyFlag, boolean theNoXyFlag, File theBatchFile ) throws Exception
	{
		ArrayList<File>	output	= new ArrayList<>();
		if ( ! theInputDirectory.exists() )
		{
			GDCManifestDownload.printLn( "Snp6TXT input " + theInputDirectory + " does not exist, skipping" );
			return output;
		}
		// An existing output directory counts as a finished run.
		if ( new File( theOutputMatrixFileStub ).getParentFile().exists() )
		{
			GDCManifestDownload.printLn( "Snp6TXT output exists, skipping" );
			return output;
		}
		GDCManifestDownload.printLn( "Snp6TXT evaluating " + theInputDirectory );

		// The genes are read before getFilenameTo creates the output directory, so a missing genes
		// file throws without making the next run skip.
		GDCManifestDownload.printLn( "Snp6TXT read genes " + theGenesFile );
		HashMap<String,List<Gene>>	genes		= new HashMap<>();
		TreeSet<String>				features	= new TreeSet<>();
		ArrayList<String>			headers		= null;
		for ( String line : Files.readAllLines( theGenesFile.toPath(), StandardCharsets.UTF_8 ) )
		{
			String[]	splitted	= line.split( "\t", -1 );
			if ( null == headers )
			{
				headers	= new ArrayList<>( Arrays.asList( splitted ) );
				continue;
			}
			String	chromosome	= MethylationTXT.getColumn( "Chromosome", splitted, headers ).replace( "chr", "" );
			if ( theNoXyFlag && ( "X".equalsIgnoreCase( chromosome ) || "Y".equalsIgnoreCase( chromosome ) ) )
				continue;
			String	name	= MethylationTXT.getColumn( "Gene", splitted, headers );
			genes.computeIfAbsent( chromosome, key -> new ArrayList<>() ).add( new Gene( name,
					Long.parseLong( MethylationTXT.getColumn( "Start", splitted, headers ) ),
					Long.parseLong( MethylationTXT.getColumn( "End", splitted, headers ) ) ) );
			features.add( name );
		}

		// Exceptions cannot leave the parallel lambdas, so they are gathered and logged at the end.
		List<Exception>	errors	= Collections.synchronizedList( new ArrayList<>() );
		GDCManifestDownload.printLn( "PARALLEL-THREADS = 5" );
		System.setProperty( "java.util.concurrent.ForkJoinPool.common.parallelism", "5" );

		GDCManifestDownload.printLn( "Snp6TXT collect filename to barcode" );
		FileIdTo	fileIdTo	= new FileIdTo();
		fileIdTo.getFilenameTo( theManifestFile, theInputFilenameTo, theOutputFilenameTo, theLegacyFlag, theBatchFile );

		GDCManifestDownload.printLn( "Snp6TXT process diseases" );
		List<File>	files	= Arrays.asList( theInputDirectory.listFiles() );
		for ( String myDisease : new TreeSet<>( fileIdTo.mUuidToDisease.values() ) )
		{
			GDCManifestDownload.printLn( "Snp6TXT::processDirectory process disease " + myDisease );
			AtomicLong			fileCounter	= new AtomicLong( 0 );
			SortedSet<String>	project		= Collections.synchronizedSortedSet( new TreeSet<>() );
			TreeSet<String>		sampleNames	= fileIdTo.getSampleNames( myDisease, theInputDirectory );
			Matrix				newMatrix	= new Matrix( sampleNames, features, false );
			files.parallelStream().forEach( txtFile ->
			{
				try
				{
					// An unlisted file has no uuid and throws; its error is collected.
					String	uuid	= fileIdTo.mManifest.mFilenameToUuid.get( txtFile.getName() ).toUpperCase();
					if ( myDisease.equals( fileIdTo.mUuidToDisease.get( uuid ) ) )
					{
						GDCManifestDownload.printLn( "processing matched file #" + fileCounter.incrementAndGet() + " of " + sampleNames.size() );
						project.add( fileIdTo.mUuidToProject.get( uuid ) );
						run( txtFile, fileIdTo.mUuidToBarcode.get( uuid ), genes, newMatrix );
					}
				}
				catch ( Exception exp )
				{
					errors.add( exp );
				}
			} );
			try
			{
				GDCManifestDownload.printLn( "Snp6TXT::processDirectory project.size()=" + project.size() );
				GDCManifestDownload.printLn( "Snp6TXT::processDirectory write " + theOutputMatrixFileStub );
				// project.first() throws when no file matched, and no matrix is written.
				output.add( GDCFiles.writeMatrixFileStr( project.first(), myDisease, theOutputMatrixFileStub, newMatrix ) );
			}
			catch ( Exception exp )
			{
				errors.add( exp );
			}
		}
		for ( Exception err : errors )
			GDCManifestDownload.printErr( "Snp6TXT::processDirectory errors " + err.getMessage(), err );
		return output;
	}

	/**
	 * Sets theBarcode's value of each gene some segment of the file overlaps to the weighted mean;
	 * other genes stay NA. Segment and gene coordinates are inclusive.
	 */
	private static void run( File theFile, String theBarcode, HashMap<String,List<Gene>> theGenes, Matrix theMatrix ) throws Exception
	{
		// gene -> { sum of Segment_Mean times overlapping bases, overlapping bases }
		HashMap<String,double[]>	sums	= new HashMap<>();
		try ( BufferedReader br = Files.newBufferedReader( theFile.toPath(), StandardCharsets.UTF_8 ) )
		{
			ArrayList<String>	headers	= null;
			for ( String line = br.readLine(); null != line; line = br.readLine() )
			{
				String[]	splitted	= line.split( "\t", -1 );
				if ( null == headers )
				{
					headers	= new ArrayList<>( Arrays.asList( splitted ) );
					continue;
				}
				String	chromosome	= MethylationTXT.getColumn( "Chromosome", splitted, headers ).replace( "chr", "" );
				long	start		= Long.parseLong( MethylationTXT.getColumn( "Start", splitted, headers ) );
				long	end			= Long.parseLong( MethylationTXT.getColumn( "End", splitted, headers ) );
				double	mean		= Double.parseDouble( MethylationTXT.getColumn( "Segment_Mean", splitted, headers ) );
				for ( Gene gene : theGenes.getOrDefault( chromosome, List.of() ) )
				{
					long	bases	= Math.min( end, gene.mEnd() ) - Math.max( start, gene.mStart() ) + 1;
					if ( bases > 0 )
					{
						double[]	sum	= sums.computeIfAbsent( gene.mName(), key -> new double[2] );
						sum[0]	+= mean * bases;
						sum[1]	+= bases;
					}
				}
			}
			for ( Map.Entry<String,double[]> entry : sums.entrySet() )
				theMatrix.addValue( theBarcode, entry.getKey(), entry.getValue()[0] / entry.getValue()[1] );
		}
		catch ( Exception exp )
		{
			throw new Exception( "For file: " + theFile, exp );
		}
	}
}
