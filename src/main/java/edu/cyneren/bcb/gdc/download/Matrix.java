package edu.cyneren.bcb.gdc.download;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Sample by feature table of doubles, filled from parallel streams and written by GDCFiles.
 */
public class Matrix
{
	// ----------------- instance variables -----------------
	public TreeSet<String>			mSamples		= null;
	public TreeSet<String>			mFeatures		= null;
	// indexed as [feature][sample], both in sorted order
	public double[][]				mData			= null;
	private HashMap<String,Integer>	mSampleIndex	= new HashMap<>();
	private HashMap<String,Integer>	mFeatureIndex	= new HashMap<>();

	/**
	 * Every cell starts at NaN, or at 0 when theZeroFlag is true.
	 */
	public Matrix( TreeSet<String> theSamples, TreeSet<String> theFeatures, boolean theZeroFlag )
	{
		mSamples	= theSamples;
		mFeatures	= theFeatures;
		for ( String sample : theSamples )
			mSampleIndex.put( sample, mSampleIndex.size() );
		for ( String feature : theFeatures )
			mFeatureIndex.put( feature, mFeatureIndex.size() );
		mData	= new double[theFeatures.size()][theSamples.size()];
		for ( double[] row : mData )
			Arrays.fill( row, true==theZeroFlag ? 0 : Double.NaN );
	}

	/**
	 * Adds theValue to the cell; a NaN cell takes the value.
	 */
	public synchronized void addValue( String theSample, String theFeature, double theValue ) throws Exception
	{
		double[] row	= mData[getIndex( mFeatureIndex, "feature", theFeature )];
		int		index	= getIndex( mSampleIndex, "sample", theSample );
		row[index]		= Double.isNaN( row[index] ) ? theValue : row[index] + theValue;
	}

	public synchronized void setValue( String theSample, String theFeature, int theValue ) throws Exception
	{
		mData[getIndex( mFeatureIndex, "feature", theFeature )][getIndex( mSampleIndex, "sample", theSample )] = theValue;
	}

	private static int getIndex( HashMap<String,Integer> theIndex, String theKind, String theName ) throws Exception
	{
		Integer	index	= theIndex.get( theName );
		if ( null == index )
			throw new Exception( "Matrix has no " + theKind + " " + theName );
		return index;
	}
}
