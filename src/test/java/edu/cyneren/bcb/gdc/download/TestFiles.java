package edu.cyneren.bcb.gdc.download;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small inputs for the tests: files written line by line, and the manifest, fileto and batches
 * files a conversion reads so that no request is made.
 */
public class TestFiles
{
	/**
	 * Writes theLines to theFile, making its parent directories.
	 */
	public static File write( File theFile, String... theLines ) throws IOException
	{
		theFile.getParentFile().mkdirs();
		Files.write( theFile.toPath(), Arrays.asList( theLines ), StandardCharsets.UTF_8 );
		return theFile;
	}

	public static String read( File theFile ) throws IOException
	{
		return new String( Files.readAllBytes( theFile.toPath() ), StandardCharsets.UTF_8 );
	}

	/**
	 * Writes manifests/<type>.test.1.txt and the pre-filled <base>/<fileto>, each row given as
	 * "uuid filename barcode disease" (space-separated, project TCGA), and
	 * converted/biospecimen/batches.tsv naming each barcode.
	 */
	public static void manifestAndFileTo( File theBase, String theType, String theFileTo, String... theRows ) throws IOException
	{
		ArrayList<String>	manifest	= new ArrayList<>( Arrays.asList( "id\tfilename\tmd5\tsize\tstate" ) );
		ArrayList<String>	fileto		= new ArrayList<>( Arrays.asList( "uuid\tfilename\tmd5\tbarcode\tdisease\tproject" ) );
		ArrayList<String>	batches		= new ArrayList<>( Arrays.asList( "Barcode\tUuid\tSampleTypeId\tBatch\tPlateId\tTss\tShipDate" ) );
		for ( String row : theRows )
		{
			String[]	parts	= row.split( " " );
			manifest.add( parts[0] + "\t" + parts[1] + "\tmd5\t1\treleased" );
			fileto.add( parts[0].toUpperCase() + "\t" + parts[1] + "\tmd5\t" + parts[2] + "\t" + parts[3] + "\tTCGA" );
			batches.add( parts[2] + "\tU-" + parts[2] + "\t01\t1\tP1\tA1\t2010-01-02" );
		}
		write( new File( theBase, "manifests/" + theType + ".test.1.txt" ), manifest.toArray( new String[0] ) );
		write( new File( theBase, theFileTo ), fileto.toArray( new String[0] ) );
		write( new File( theBase, "converted/biospecimen/batches.tsv" ), batches.toArray( new String[0] ) );
	}
}
