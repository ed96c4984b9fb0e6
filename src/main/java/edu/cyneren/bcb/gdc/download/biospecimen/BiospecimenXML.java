package edu.cyneren.bcb.gdc.download.biospecimen;

import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;

import java.io.File;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Converts the BCR biospecimen XML files, one per patient, into batches.tsv with a row per aliquot.
 */
public class BiospecimenXML
{
	/**
	 * Writes theOutputFile with rows sorted by Barcode; null when the input is missing or the
	 * output already exists. A file that fails is logged and left out.
	 */
	public static File processDirectory( File theInputDirectory, File theOutputFile ) throws Exception
	{
		if ( !theInputDirectory.exists() )
		{
			GDCManifestDownload.printLn( "BiospecimenXML input " + theInputDirectory + " does not exist, skipping" );
			return null;
		}
		if ( theOutputFile.exists() )
		{
			GDCManifestDownload.printLn( "BiospecimenXML output exists, skipping" );
			return null;
		}
		GDCManifestDownload.printLn( "BiospecimenXML evaluating " + theInputDirectory );
		// Each row starts with its barcode, so the set keeps the rows in barcode order.
		TreeSet<String>	rows	= new TreeSet<>();
		for ( File xmlFile : theInputDirectory.listFiles() )
		{
			try
			{
				Element	root	= parse( xmlFile );
				String	batch	= getText( root, "batch_number" );
				String	tss		= getText( root, "tissue_source_site" );
				for ( Element sample : getElements( root, "sample" ) )
				{
					String	type	= getText( sample, "sample_type_id" );
					for ( Element aliquot : getElements( sample, "aliquot" ) )
					{
						String	year	= getText( aliquot, "year_of_shipment" );
						// Month and day are zero-padded, e.g. 2010, 9 and 4 give 2010-09-04.
						String	date	= "".equals( year ) ? "" : String.format( "%s-%02d-%02d", year,
								Integer.valueOf( getText( aliquot, "month_of_shipment" ) ), Integer.valueOf( getText( aliquot, "day_of_shipment" ) ) );
						rows.add( String.join( "\t", getText( aliquot, "bcr_aliquot_barcode" ), getText( aliquot, "bcr_aliquot_uuid" ).toUpperCase(),
								type, batch, getText( aliquot, "plate_id" ), tss, date ) );
					}
				}
			}
			catch ( Exception exp )
			{
				GDCManifestDownload.printErr( "BiospecimenXML::processDirectory failed for " + xmlFile + " " + exp.getMessage(), exp );
			}
		}
		theOutputFile.getParentFile().mkdirs();
		GDCFiles.writeDataframe( theOutputFile, "Barcode\tUuid\tSampleTypeId\tBatch\tPlateId\tTss\tShipDate", rows );
		return theOutputFile;
	}

	/**
	 * The root element of theFile, parsed namespace-aware so elements match by local name.
	 */
	public static Element parse( File theFile ) throws Exception
	{
		DocumentBuilderFactory	factory	= DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware( true );
		return factory.newDocumentBuilder().parse( theFile ).getDocumentElement();
	}

	/**
	 * The trimmed text of the first element below theElement named theLocalName; "" when none.
	 */
	public static String getText( Element theElement, String theLocalName )
	{
		NodeList	list	= theElement.getElementsByTagNameNS( "*", theLocalName );
		return 0 == list.getLength() ? "" : list.item( 0 ).getTextContent().trim();
	}

	private static Element[] getElements( Element theElement, String theLocalName )
	{
		NodeList	list		= theElement.getElementsByTagNameNS( "*", theLocalName );
		Element[]	elements	= new Element[list.getLength()];
		for ( int index = 0; index < elements.length; index++ )
			elements[index] = (Element) list.item( index );
		return elements;
	}
}
