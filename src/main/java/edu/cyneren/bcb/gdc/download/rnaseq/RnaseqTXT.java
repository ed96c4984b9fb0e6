package edu.cyneren.bcb.gdc.download.rnaseq;

import edu.cyneren.bcb.gdc.download.FileIdTo;
import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;
import edu.cyneren.bcb.gdc.download.Matrix;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Converts GDC HTSeq counts files (gunzipped, no header, "gene<TAB>count") into a gene by sample
 * matrix per disease.
 */
public class RnaseqTXT
{
	// whitespace or double quotes at either end of a feature
	private static final Pattern	M_FEATURE_ENDS	= Pattern.compile( "^[\\s\"]+|[\\s\"]+$" );

	public static ArrayList<File> processDirectory( File theInputDirectory, String theOutputMatrixFileStub, File theManifestFile, File theInputFilenameTo, File theOutputFilenameTo, boolean theLegacyFlag, File theBatchFile ) throws Exception
	{
		ArrayList<File>	output	= new ArrayList<>();
		if ( ! theInputDirectory.exists() )
		{
			GDCManifestDownload.printLn( "RnaseqTXT input " + theInputDirectory + " does not exist, skipping" );
			return output;
		}
		// An existing output directory counts as a finished run.
		if ( new File( theOutputMatrixFileStub ).getParentFile().exists() )
		{
			GDCManifestDownload.printLn( "RnaseqTXT output exists, skipping" );
			return output;
		}
		GDCManifestDownload.printLn( "RnaseqTXT evaluating " + theInputDirectory );
		// Exceptions cannot leave the parallel lambdas, so they are gathered and logged at the end.
		List<Exception>	errors	= Collections.synchronizedList( new ArrayList<>() );
		GDCManifestDownload.printLn( "PARALLEL-THREADS = 5" );
		System.setProperty( "java.util.concurrent.ForkJoinPool.common.parallelism", "5" );

		GDCManifestDownload.printLn( "RnaseqTXT collect filename to barcode" );
		FileIdTo	fileIdTo	= new FileIdTo();
		fileIdTo.getFilenameTo( theManifestFile, theInputFilenameTo, theOutputFilenameTo, theLegacyFlag, theBatchFile );

		// Features come from every file whatever its disease, so every matrix gets the same rows.
		GDCManifestDownload.printLn( "RnaseqTXT collect features" );
		SortedSet<String>	features	= Collections.synchronizedSortedSet( new TreeSet<>() );
		List<File>			files		= Arrays.asList( theInputDirectory.listFiles() );
		AtomicLong			counter		= new AtomicLong( 0 );
		files.parallelStream().forEach( txtFile ->
		{
			long	count	= counter.incrementAndGet();
			if ( 0 == count % 100 )
				GDCManifestDownload.printLn( "counter = " + count + " of " + files.size() );
			try
			{
				run( txtFile, features, null, null );
			}
			catch ( Exception exp )
			{
				errors.add( exp );
			}
		} );

		GDCManifestDownload.printLn( "RnaseqTXT process diseases" );
		for ( String myDisease : new TreeSet<>( fileIdTo.mUuidToDisease.values() ) )
		{
			GDCManifestDownload.printLn( "RnaseqTXT::processDirectory process disease " + myDisease );
			AtomicLong			fileCounter	= new AtomicLong( 0 );
			SortedSet<String>	project		= Collections.synchronizedSortedSet( new TreeSet<>() );
			TreeSet<String>		sampleNames	= fileIdTo.getSampleNames( myDisease, theInputDirectory );
			Matrix				newMatrix	= new Matrix( sampleNames, new TreeSet<>( features ), false );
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
						run( txtFile, null, fileIdTo.mUuidToBarcode.get( uuid ), newMatrix );
					}
				}
				catch ( Exception exp )
				{
					errors.add( exp );
				}
			} );
			try
			{
				GDCManifestDownload.printLn( "RnaseqTXT::processDirectory project.size()=" + project.size() );
				GDCManifestDownload.printLn( "RnaseqTXT::processDirectory write " + theOutputMatrixFileStub );
				// project.first() throws when no file matched, and no matrix is written.
				output.add( GDCFiles.writeMatrixFileStr( project.first(), myDisease, theOutputMatrixFileStub, newMatrix ) );
			}
			catch ( Exception exp )
			{
				errors.add( exp );
			}
		}
		for ( Exception err : errors )
			GDCManifestDownload.printErr( "RnaseqTXT::processDirectory errors " + err.getMessage(), err );
		return output;
	}

	/**
	 * The feature without surrounding whitespace or double quotes; inner characters are kept, so
	 * distinct features stay distinct.
	 */
	public static String cleanFeature( String theFeature )
	{
		return M_FEATURE_ENDS.matcher( theFeature ).replaceAll( "" );
	}

	/**
	 * Collects the file's features into theFeatures when theMatrix is null, otherwise adds its
	 * counts to theBarcode's column. HTSeq summary lines ("__no_feature", ...) and "#" lines are
	 * skipped.
	 */
	private static void run( File theFile, SortedSet<String> theFeatures, String theBarcode, Matrix theMatrix ) throws Exception
	{
		try ( BufferedReader br = Files.newBufferedReader( theFile.toPath(), StandardCharsets.UTF_8 ) )
		{
			for ( String line = br.readLine(); null != line; line = br.readLine() )
			{
				if ( line.startsWith( "__" ) || line.startsWith( "#" ) )
					continue;
				String[]	splitted	= line.split( "\t", -1 );
				String		feature		= cleanFeature( splitted[0] );
				if ( null == theMatrix )
					theFeatures.add( feature );
				else
					theMatrix.addValue( theBarcode, feature, Double.parseDouble( splitted[1] ) );
			}
		}
		catch ( Exception exp )
		{
			throw new Exception( "For file: " + theFile, exp );
		}
	}
}
