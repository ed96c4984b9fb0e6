package edu.cyneren.bcb.gdc.download.biospecimen;

import java.io.File;
import java.util.ArrayList;

// PLACEHOLDER: to be replaced by the real converter
public class BiospecimenXML
{
	public static File processDirectory( File theInputDirectory, File theOutputFile ) throws Exception { throw new UnsupportedOperationException(); }
}
