package edu.cyneren.bcb.gdc.download.maf;

import java.io.File;
import java.util.ArrayList;

// PLACEHOLDER: to be replaced by the real converter
public class MutationMAF
{
	public static ArrayList<File> processDirectory_current( File theInputDirectory, File theOutputDirectory, String theMatrixPrefix, String theMutationsPrefix, String[] theBuilds, File theBatchFile ) throws Exception { throw new UnsupportedOperationException(); }
}
