package edu.cyneren.bcb.gdc.download;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Writers for the tab-separated files of the convert step.
 */
public class GDCFiles
{
	/**
	 * The header line, then per key of the first map the key and each map's value for it.
	 */
	@SafeVarargs
	public static void writeDataframeFileTo( File theFile, String theHeader, TreeMap<String,String>... theMaps ) throws IOException
	{
		try ( BufferedWriter out = Files.newBufferedWriter( theFile.toPath(), StandardCharsets.UTF_8 ) )
		{
			out.write( theHeader );
			out.newLine();
			for ( String key : theMaps[0].keySet() )
			{
				out.write( key );
				for ( TreeMap<String,String> map : theMaps )
				{
					out.write( "\t" );
					out.write( String.valueOf( map.get( key ) ) );
				}
				out.newLine();
			}
		}
	}

	/**
	 * The header line, then a line per element.
	 */
	public static void writeDataframe( File theFile, String theHeaders, Collection<?> theRows ) throws IOException
	{
		try ( BufferedWriter out = Files.newBufferedWriter( theFile.toPath(), StandardCharsets.UTF_8 ) )
		{
			out.write( theHeaders );
			out.newLine();
			for ( Object row : theRows )
			{
				out.write( row.toString() );
				out.newLine();
			}
		}
	}

	public static File writeMatrixFileStr( String theProject, String theDisease, String theStub, Matrix theMatrix ) throws IOException
	{
		return writeMatrixFile( theProject, theDisease, theStub, theMatrix, false );
	}

	public static File writeMatrixFileAsInt( String theProject, String theDisease, String theStub, Matrix theMatrix ) throws IOException
	{
		return writeMatrixFile( theProject, theDisease, theStub, theMatrix, true );
	}

	/**
	 * Writes <stub><project>_<disease>.tsv: a tab before each sample on the first line, then each
	 * feature with a value per sample, NaN written NA.
	 */
	private static File writeMatrixFile( String theProject, String theDisease, String theStub, Matrix theMatrix, boolean theIntFlag ) throws IOException
	{
		File	file	= new File( theStub + theProject + "_" + theDisease + ".tsv" );
		file.getParentFile().mkdirs();
		try ( BufferedWriter out = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ) )
		{
			for ( String sample : theMatrix.mSamples )
				out.write( "\t" + sample );
			out.newLine();
			int	y	= 0;
			for ( String feature : theMatrix.mFeatures )
			{
				out.write( feature );
				for ( double value : theMatrix.mData[y++] )
				{
					out.write( "\t" );
					if ( Double.isNaN( value ) )
						out.write( "NA" );
					else
						out.write( true==theIntFlag ? Long.toString( (long) value ) : Double.toString( value ) );
				}
				out.newLine();
			}
		}
		return file;
	}
}
