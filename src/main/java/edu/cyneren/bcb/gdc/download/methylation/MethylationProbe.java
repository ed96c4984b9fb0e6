/*
 * Holds the annotation of one methylation probe and renders it as a tab-separated row that matches
 * getHeaders.
 */
package edu.cyneren.bcb.gdc.download.methylation;

/**
 * One probe's annotation, ordered by probe name; toString gives its probes.tsv row.
 */
public class MethylationProbe implements Comparable<MethylationProbe>
{
	// ----------------- instance variables -----------------
	public String	mProbe			= null;
	public String	mChromosome		= null;
	public String	mStart			= null;
	public String	mEnd			= null;
	public String[]	mGeneSymbols	= null;

	public MethylationProbe( String theProbe, String theChromosome, String theStart, String theEnd, String[] theGeneSymbols )
	{
		mProbe			= theProbe;
		mChromosome		= theChromosome;
		mStart			= theStart;
		mEnd			= theEnd;
		mGeneSymbols	= theGeneSymbols;
	}

	public static String getHeaders()
	{
		return "Probe\tChromosome\tStart\tEnd\tGeneSymbol";
	}

	@Override
	public int compareTo( MethylationProbe theOther )
	{
		// Only the probe name is compared, so two probes with the same name are equal and a sorted
		// set keeps just one.
		return mProbe.compareTo( theOther.mProbe );
	}

	@Override
	public String toString()
	{
		// Gene symbols are joined by semicolons, e.g. {A, B} gives A;B.
		return mProbe + "\t" + mChromosome + "\t" + mStart + "\t" + mEnd + "\t" + String.join( ";", mGeneSymbols );
	}
}
