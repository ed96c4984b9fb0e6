package edu.cyneren.bcb.gdc.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Row-wise tab-separated table with a header line. Values match ignoring case.
 */
public class Dataframe
{
	// ----------------- instance variables -----------------
	public ArrayList<String>				mHeaders	= new ArrayList<>();
	private ArrayList<ArrayList<String>>	mRows		= new ArrayList<>();

	public void readDataFrame( File theFile ) throws IOException
	{
		try ( BufferedReader br = Files.newBufferedReader( theFile.toPath(), StandardCharsets.UTF_8 ) )
		{
			mHeaders.addAll( Arrays.asList( br.readLine().split( "\t", -1 ) ) );
			for ( String line = br.readLine(); null != line; line = br.readLine() )
				mRows.add( new ArrayList<>( Arrays.asList( line.split( "\t", -1 ) ) ) );
		}
	}

	/**
	 * The first row whose theColumn holds theValue, in header order; an empty list when none.
	 */
	public ArrayList<String> getRowFromColumnValue( String theColumn, String theValue )
	{
		int	index	= mHeaders.indexOf( theColumn );
		if ( index >= 0 )
			for ( ArrayList<String> row : mRows )
				if ( index < row.size() && row.get( index ).equalsIgnoreCase( theValue ) )
					return row;
		return new ArrayList<>();
	}

	/**
	 * theReturnColumn of the first row whose theColumn holds theValue; null when none.
	 */
	public String getColumnFromColumnValue( String theReturnColumn, String theColumn, String theValue )
	{
		ArrayList<String>	row		= getRowFromColumnValue( theColumn, theValue );
		int					index	= mHeaders.indexOf( theReturnColumn );
		return ( index >= 0 && index < row.size() ) ? row.get( index ) : null;
	}
}
