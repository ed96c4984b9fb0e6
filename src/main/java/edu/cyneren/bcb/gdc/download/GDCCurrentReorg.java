/*
 * Takes the current data set's converted batches and clinical tables together with the whole
 * converted folder, and passes them to GDCLegacyReorg.basicReorg with a standardized folder as the
 * target. Every path is fixed relative to the base directory given as args[0].
 */
package edu.cyneren.bcb.gdc.download;

import java.io.File;

public class GDCCurrentReorg
{
	public static void main(String args[])
	{
		GDCManifestDownload.printLn( "GDCCurrentReorg" );
		
		String	currentDir	= args[0];
		
		GDCManifestDownload.printLn( "GDCCurrentReorg::main currentDir = " + currentDir );
		
		runReorg( currentDir );
		
		GDCManifestDownload.printLn( "GDCCurrentReorg::main done" );
	}

	protected static void runReorg( String theDirBase  )
	{
		GDCManifestDownload.printLn( "GDCCurrentReorg" );
		GDCManifestDownload.printLn( GDCManifestDownload.getVersion() );
		try
		{
			//converted/biospecimen/batches.tsv
			File	batches	= new File( new File( new File( theDirBase, "converted" ), "biospecimen" ), "batches.tsv" );
			//converted/clinical/clinical.tsv
			File	clinical	= new File( new File( new File( theDirBase, "converted" ), "clinical" ), "clinical.tsv" );
			//converted
			File	convertedDir	= new File( theDirBase, "converted" );
			//standardized
			File	standardized	= new File( theDirBase, "standardized" );
			// The standardized folder, along with any missing parent folders, is created before
			// the reorg writes into it.
			standardized.mkdirs();
			
			GDCManifestDownload.printLn( "batches = " + batches );
			GDCManifestDownload.printLn( "clinical = " + clinical );
			GDCManifestDownload.printLn( "convertedDir = " + convertedDir );
			GDCManifestDownload.printLn( "standardized = " + standardized );
			
			GDCLegacyReorg.basicReorg( batches, clinical, convertedDir, standardized );
		} catch (Exception exp) {
			// Exceptions are printed rather than rethrown, so main still prints its done line.
			exp.printStackTrace( System.err );
		}
	}
}
