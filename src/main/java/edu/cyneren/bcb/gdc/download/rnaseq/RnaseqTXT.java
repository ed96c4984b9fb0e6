package edu.cyneren.bcb.gdc.download.rnaseq;

import java.io.File;
import java.util.ArrayList;

// PLACEHOLDER: to be replaced by the real converter
public class RnaseqTXT
{
	public static ArrayList<File> processDirectory( File theInputDirectory, String theOutputMatrixFileStub, File theManifestFile, File theInputFilenameTo, File theOutputFilenameTo, boolean theLegacyFlag, File theBatchFile ) throws Exception { throw new UnsupportedOperationException(); }
	public static String cleanFeature( String theFeature ) { throw new UnsupportedOperationException(); }
}
