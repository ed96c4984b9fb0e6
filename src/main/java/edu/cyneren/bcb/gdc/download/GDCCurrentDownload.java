package edu.cyneren.bcb.gdc.download;

/**
 * main class for GDC current download. One line to call download.process
 *
 */
public class GDCCurrentDownload
{

	/**
	 * Requires the base directory as args[0]. All download work is delegated to
	 * GDCManifestDownload.process.
	 */
	public static void main(String args[])
	{
		String basedir = args[0];
		GDCManifestDownload.printLn( "GDCCurrentDownload" );

		GDCManifestDownload.printLn( "GDCCurrentDownload::main args[0] = " + basedir );
		
		GDCManifestDownload.process( basedir, false );

		GDCManifestDownload.printLn( "GDCCurrentDownload::main DONE" );
	}
}
