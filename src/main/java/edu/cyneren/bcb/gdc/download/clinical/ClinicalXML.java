package edu.cyneren.bcb.gdc.download.clinical;

import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;
import edu.cyneren.bcb.gdc.download.biospecimen.BiospecimenXML;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts the BCR clinical XML files, one per patient, into clinical.tsv with a row per patient.
 */
public class ClinicalXML
{
	/**
	 * Each text-only child of the patient element is a column named by its local name; the
	 * header is bcr_patient_barcode, then the other names of all files sorted. Null when the input
	 * is missing or the output already exists. A file that fails is logged and left out.
	 */
	public static File processDirectory( File theInputDirectory, File theOutputFile ) throws Exception
	{
		if ( !theInputDirectory.exists() )
		{
			GDCManifestDownload.printLn( "ClinicalXML input " + theInputDirectory + " does not exist, skipping" );
			return null;
		}
		if ( theOutputFile.exists() )
		{
			GDCManifestDownload.printLn( "ClinicalXML output exists, skipping" );
			return null;
		}
		GDCManifestDownload.printLn( "ClinicalXML evaluating " + theInputDirectory );
		// patient barcode to column to value, so rows come out in barcode order
		TreeMap<String,TreeMap<String,String>>	patients	= new TreeMap<>();
		TreeSet<String>							columns		= new TreeSet<>();
		for ( File xmlFile : theInputDirectory.listFiles() )
		{
			try
			{
				Node					patient	= BiospecimenXML.parse( xmlFile ).getElementsByTagNameNS( "*", "patient" ).item( 0 );
				TreeMap<String,String>	values	= new TreeMap<>();
				for ( Node child = patient.getFirstChild(); null != child; child = child.getNextSibling() )
					if ( child instanceof Element && 0 == ( (Element) child ).getElementsByTagName( "*" ).getLength() )
						values.put( child.getLocalName(), child.getTextContent().trim() );
				patients.put( values.get( "bcr_patient_barcode" ), values );
				columns.addAll( values.keySet() );
			}
			catch ( Exception exp )
			{
				GDCManifestDownload.printErr( "ClinicalXML::processDirectory failed for " + xmlFile + " " + exp.getMessage(), exp );
			}
		}
		ArrayList<String>	headers	= new ArrayList<>();
		headers.add( "bcr_patient_barcode" );
		columns.remove( "bcr_patient_barcode" );
		headers.addAll( columns );
		ArrayList<String>	rows	= new ArrayList<>();
		for ( TreeMap<String,String> values : patients.values() )
		{
			ArrayList<String>	row	= new ArrayList<>();
			for ( String header : headers )
				row.add( values.getOrDefault( header, "" ) );
			rows.add( String.join( "\t", row ) );
		}
		theOutputFile.getParentFile().mkdirs();
		GDCFiles.writeDataframe( theOutputFile, String.join( "\t", headers ), rows );
		return theOutputFile;
	}
}
