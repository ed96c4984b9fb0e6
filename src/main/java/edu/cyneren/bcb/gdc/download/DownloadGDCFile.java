package edu.cyneren.bcb.gdc.download;

import java.io.File;

/**
 * class for downloading individual GDC files.
 *
 */
public abstract class DownloadGDCFile
{
	// --------------------- static methods ---------------------

	/**
	 * download a URL into the given file, checking the MD5.
	 *
	 * @param	theURL			URL to download from
	 * @param	theDownloadFile	file to write the download to
	 * @param	theMD5			expected MD5 of the download
	 *
	 * @return				result of the download
	 */
	public static String downloadToFile_IndividualAsNamed( String theURL, File theDownloadFile , String theMD5 )
		throws Exception
	{
    	// Only the URL, target file and expected MD5 vary per call. Every other DownloadUrl
    	// setting is fixed here, so changing one affects every individual file download.
    	DownloadUrl du = new DownloadUrl( theURL, theDownloadFile, theMD5,
    			3, 60000,
    			"GET",
    			false, "application/text", "", null );

    	return du.download();
	}
}
