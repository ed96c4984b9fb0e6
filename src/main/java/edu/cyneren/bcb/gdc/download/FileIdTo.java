/*
 * Builds a lookup from each GDC file uuid to its filename, MD5, sample barcode, disease and
 * project, plus a reverse index from disease to uuids. getFilenameTo first preloads rows from an
 * earlier tab-separated output, if one exists. It then reads the manifest and queries the GDC
 * files endpoint in parallel, but only for uuids not already known. Finally it writes every map
 * back out as a single table. getSampleNames uses the filled maps to list the barcodes whose files
 * are present in a directory, so it must run after getFilenameTo.
 */
package edu.cyneren.bcb.gdc.download;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import edu.cyneren.bcb.gdc.download.methylation.MethylationTXT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * class handling json id to file relationships.
 *
 */
public class FileIdTo
{
	// ----------------- instance variables -----------------
    public TreeMap<String,String>			mUuidToFilename				= null;
    /**
     * Each map is keyed by uuid. Entries fetched from the API use upper-case keys; preloaded
     * entries use the key exactly as stored in the input file.
     */
    public TreeMap<String,String>			mUuidToMd5					= null;
    public TreeMap<String,String>			mUuidToBarcode				= null;
    public TreeMap<String,String>			mUuidToDisease				= null;
    public TreeMap<String,String>			mUuidToProject				= null;
    /**
     * Disease code, which is the part of project_id after the first dash, mapped to the sorted set
     * of uuids for that disease.
     */
    public TreeMap<String,TreeSet<String>>	mDiseaseToUuid				= null;
    
    /**
     * Stays null until getFilenameTo builds it from the manifest file.
     */
    public Manifest							mManifest					= null;


	// --------------------- instance methods ---------------------

    /**
     * Constructor method for FileIdTo
     */
    public FileIdTo()
    {
    	// The maps start empty so that puts and gets work before anything is loaded.
    	mUuidToFilename				= new TreeMap<>();
        mUuidToMd5					= new TreeMap<>();
    	mUuidToBarcode				= new TreeMap<>();
    	mUuidToDisease				= new TreeMap<>();
     	mUuidToProject				= new TreeMap<>();
    	mDiseaseToUuid				= new TreeMap<>();
    	mManifest					= null;
    }
    
    /**
     * Fetches one file's record from the files endpoint, using the legacy path when the flag is
     * set, and derives its project, disease and barcode. Any missing field or array element throws
     * out of this method, and the parallel caller catches it per uuid.
     */
    protected void getFilenameToFromUrl(
    		String				theUuid,
    		String				theFilename,
    		String				theMd5,
    		boolean				theLegacyFlag,
    		Dataframe			theDataframe ) throws Exception
    {
    	// get API file url
		String	url		= new StringBuilder()
					.append( GDCManifestDownload.getApiUrl() )
					.append( true==theLegacyFlag ? "legacy/" : "" )
					.append( "files/" )
					.append( theUuid )
					.append( "?pretty=true&expand=cases.samples.portions.analytes.aliquots,cases.project")
					.toString();

		// get the request
		String	json		= DownloadJsonToString.downloadTextToStringWithSyncWait( url );
		JsonObject	jsonObj		= new Gson().fromJson( json, JsonObject.class );
		
		// get the relavent field
		JsonObject	dataObj		= new Gson().fromJson( jsonObj.get("data").toString(), JsonObject.class );
		// Each nested level takes element 0 of its array, so only the first case is used, and
		// later the first sample, portion, analyte and aliquot.
		JsonObject	caseObj		= new Gson().fromJson( dataObj.get("cases").getAsJsonArray().get(0).toString(), JsonObject.class );
		JsonObject	projectObj	= new Gson().fromJson( caseObj.get("project").toString(), JsonObject.class );
		String		pid			= projectObj.get("project_id").getAsString();
		// Example: project_id "TCGA-BRCA" gives project "TCGA" and disease "BRCA". A project_id
		// with no dash has no element 1, so this line throws.
		String		disease		= pid.split("-",-1)[1];
		String		project		= pid.split("-",-1)[0];
		
		// SPECIAL-CASE: for RPPA the sample uuid is taken from the filename and its barcode looked up in the batch data
		String		barcode		= null;
		if ( theFilename.contains("RPPA") )
		{
			// The sample uuid is the second-to-last dot-separated piece: "x.y.z.txt" splits into
			// [x, y, z, txt] and yields "z". It is upper-cased to match the Uuid column of the
			// batch data.
			String[] splitted	= theFilename.split("\\.",-1);
			String	barcodeUuid	= splitted[splitted.length-2];
					barcodeUuid	= barcodeUuid.toUpperCase();
			barcode = theDataframe.getColumnFromColumnValue("Barcode", "Uuid", barcodeUuid );
		}
		else
		{	// original barcode calc
			// Non-RPPA files take the barcode from the submitter_id of the first aliquot on the
			// first-element path.
			JsonObject	samplesObj	= new Gson().fromJson( caseObj.get("samples").getAsJsonArray().get(0).toString(), JsonObject.class );
			JsonObject	portionsObj	= new Gson().fromJson( samplesObj.get("portions").getAsJsonArray().get(0).toString(), JsonObject.class );
			JsonObject	analytesObj	= new Gson().fromJson( portionsObj.get("analytes").getAsJsonArray().get(0).toString(), JsonObject.class );
			JsonObject	aliquotsObj	= new Gson().fromJson( analytesObj.get("aliquots").getAsJsonArray().get(0).toString(), JsonObject.class );
			barcode					= aliquotsObj.get("submitter_id").getAsString();
		}
		
		// Many stream workers call this method at once, and TreeMap is not thread-safe, so all six
		// map updates for one uuid happen together under this single lock.
		synchronized ( mDiseaseToUuid )
		{
			mUuidToFilename.put(theUuid.toUpperCase(),theFilename);
			mUuidToBarcode.put(theUuid.toUpperCase(),barcode);
			mUuidToDisease.put(theUuid.toUpperCase(),disease);
			mUuidToProject.put(theUuid.toUpperCase(),project);
			mUuidToMd5.put( theUuid.toUpperCase(), theMd5 );
			// A uuid set is created on the first sighting of a disease. The put is repeated even
			// when the set already exists, which is harmless.
			TreeSet<String>	uuids	= mDiseaseToUuid.get(disease);
			if ( null == uuids )
				uuids	= new TreeSet<>();
			uuids.add( theUuid.toUpperCase() );
			mDiseaseToUuid.put(disease,uuids);
		}
    }
    
    /**
     * Method getFilenameTo.
     * @param theManifestFile
     * @param theInputFilenameTo
     * @param theOutputFilenameTo
     * @param theLegacyFlag
     * @param theBatchFile 
     * @throws FileNotFoundException 
     * @throws IOException 
     * @throws Exception 
     */
    public void getFilenameTo(
    		File				theManifestFile,
    		File				theInputFilenameTo,
    		File				theOutputFilenameTo,
    		boolean				theLegacyFlag, File theBatchFile ) throws FileNotFoundException, IOException, Exception
    {
    	// if provided, open filenameTo
    	// process all non-existing in manifest
    	// save filenameTo with additional items
		Dataframe	dataframe	= new Dataframe();
		
		// The batch dataframe is only consulted for RPPA files. Without a batch file it stays
		// empty.
		if ( null != theBatchFile )
			dataframe.readDataFrame( theBatchFile );
    	// The preload lets a rerun skip API calls for every uuid already written by an earlier
    	// run.
    	if ( null != theInputFilenameTo && theInputFilenameTo.exists() )
		{
			GDCManifestDownload.printLn( "FileIdTo::getFilenameToBarcode - checking" );
			GDCManifestDownload.printLn( "FileIdTo::getFilenameToBarcode - pre-populate filename to barcode" );
			
			ArrayList<String>	headers		= null;
			try ( BufferedReader br = Files.newBufferedReader( theInputFilenameTo.toPath(), Charset.availableCharsets().get("UTF-8") ) )
			{
				// for each line in the input filenameTo file
				for ( String line = br.readLine(); null != line; line = br.readLine() )
				{
				    // process the line
				    if ( null == headers )
				    {
				    	// The first line is the header. Columns are found by name, so their order
				    	// in the file does not matter.
				    	headers	= new ArrayList<>();
				    	headers.addAll( Arrays.asList( line.split("\t",-1) ) );
				    	continue;
				    }

				    String[]	splitted	= line.split("\t",-1);
				    String		uuid		= MethylationTXT.getColumn( "uuid", splitted, headers );
				    String		filename	= MethylationTXT.getColumn( "filename", splitted, headers );
				    String		md5			= MethylationTXT.getColumn( "md5", splitted, headers );
				    String		barcode		= MethylationTXT.getColumn( "barcode", splitted, headers );
				    String		disease		= MethylationTXT.getColumn( "disease", splitted, headers );
				    String		project		= MethylationTXT.getColumn( "project", splitted, headers );
				    mUuidToFilename.put(uuid,filename);
					mUuidToBarcode.put(uuid,barcode);
					mUuidToDisease.put(uuid,disease);
					mUuidToProject.put(uuid,project);
					mUuidToMd5.put(uuid,md5);
					synchronized ( mDiseaseToUuid )
					{
						TreeSet<String>	uuids	= mDiseaseToUuid.get(disease);
						if ( null == uuids )
							uuids	= new TreeSet<>();
						uuids.add( uuid );
						mDiseaseToUuid.put(disease,uuids);
					}
				}
			}
			GDCManifestDownload.printLn( "FileIdTo::getFilenameToBarcode - loaded count is " + mUuidToFilename.size() );
		}

		GDCManifestDownload.printLn( "FileIdTo::getFilenameToBarcode - add new filename to barcode" );
    	
		// This list is synchronized because failures are added from many stream threads.
		List<Exception>	errors	= Collections.synchronizedList( new ArrayList<>() );
		// read manifest
		mManifest	= new Manifest();
		mManifest.build( theManifestFile.toPath(), null );
		
		AtomicLong	counter	= new AtomicLong(0);
		GDCManifestDownload.printLn( "PARALLEL-THREADS = 10" );
		// Limits the common fork-join pool that parallelStream uses to 10 workers. The property is
		// read when that pool is first created.
		System.setProperty( "java.util.concurrent.ForkJoinPool.common.parallelism", "10" );
		// Copies the manifest uuids into a sorted set so the stream runs over a fixed snapshot.
		Set<String>		manifestUuids	= new TreeSet<>( mManifest.mUuidToFilename.keySet() );
		manifestUuids.parallelStream().forEach( uuid ->
		{
	    	// A shared counter drives progress output. For example, the 200th uuid processed
	    	// prints "200 of N", where N is the manifest size.
	    	long	count	= counter.incrementAndGet();
	    	if ( 0 == count % 100 )
	    		GDCManifestDownload.printLn("FileTo counter = " + count + " of " + manifestUuids.size() );
	    	
	    	// get filenameTo entry
	    	try
	    	{
				// Uuids already present, from the preload or from this run, are skipped. The
				// lookup uses the upper-cased key, which is the form that API entries are stored
				// under.
				if ( null == mUuidToFilename.get(uuid.toUpperCase()) ) // skip if existing
				{
					GDCManifestDownload.printLn("FileTo get data for " + uuid );
					String	fileFilename	= mManifest.mUuidToFilename.get(uuid);
					String	md5				= mManifest.mUuidToMd5.get(uuid);
					getFilenameToFromUrl( uuid, fileFilename, md5, theLegacyFlag, dataframe );
				}
			}
	    	catch (Exception exp)
	    	{
	    		// One failing uuid is logged and recorded while the other uuids continue. That
	    		// uuid is simply absent from the written table.
	    		GDCManifestDownload.printErr( "FileIdTo::getFilenameToBarcode exception " + exp.getLocalizedMessage() + " for fileId:" + uuid, exp );
				errors.add( exp );
			}
		});
		
		// The collected failures are reported once more after all workers finish. They are not
		// rethrown, so the table is still written.
		for ( Exception err : errors )
			GDCManifestDownload.printErr( "FileIdTo::getFilenameToBarcode errors " + err.getLocalizedMessage(), err );

		GDCManifestDownload.printLn( "FileIdTo::getFilenameToBarcode - write filename to barcode" );
		GDCManifestDownload.printLn( "FileIdTo::getFilenameToBarcode - theOutputFilenameTo=" + theOutputFilenameTo );
		GDCManifestDownload.printLn( "FileIdTo::getFilenameToBarcode - theOutputFilenameTo.getParentFile()=" + theOutputFilenameTo.getParentFile() );
		theOutputFilenameTo.getParentFile().mkdirs();
		// Writes the header line followed by rows taken from the five uuid-keyed maps.
		GDCFiles.writeDataframeFileTo(
    			theOutputFilenameTo,
    			"uuid\tfilename\tmd5\tbarcode\tdisease\tproject",
    			mUuidToFilename,
    			mUuidToMd5,
    			mUuidToBarcode,
    			mUuidToDisease,
    			mUuidToProject	);
    }
    
    /**
     * Returns the barcodes for a disease's uuids whose file exists in theInputDirectory.
     * theDisease must be a key of mDiseaseToUuid. The TreeSet removes barcodes shared by several
     * files and keeps the result sorted.
     */
    public TreeSet<String>	getSampleNames( String theDisease, File theInputDirectory )
    {
    	TreeSet<String>	uuids		= mDiseaseToUuid.get(theDisease);
    	TreeSet<String> samples		= new TreeSet<>();
    	for ( String uuid : uuids )
    	{
    		String	filename	= mUuidToFilename.get(uuid);
    		
    		// special case some names overlap due to gz
    		if ( filename.endsWith(".gz") )
    		{
    			// Strips the last ".gz" before checking existence. For example, "x.txt.gz" is
    			// looked up as "x.txt".
    			int	index	= filename.lastIndexOf(".gz");
    			filename	= filename.substring( 0, index );
    		}
    		if ( new File( theInputDirectory, filename ).exists() )
    		samples.add( mUuidToBarcode.get(uuid) );
    	}
    	
    	return samples;
    }

}
