package edu.cyneren.bcb.gdc.download.snp6;

import java.io.File;
import java.util.ArrayList;

// PLACEHOLDER: to be replaced by the real converter
public class Snp6TXT
{
	public static ArrayList<File> processDirectory( File theInputDirectory, String theOutputMatrixFileStub, File theGenesFile, File theManifestFile, File theInputFilenameTo, File theOutputFilenameTo, boolean theLegacyFlag, boolean theNoXyFlag, File theBatchFile ) throws Exception { throw new UnsupportedOperationException(); }
}
