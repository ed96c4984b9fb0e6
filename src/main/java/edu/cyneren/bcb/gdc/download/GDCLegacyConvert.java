package edu.cyneren.bcb.gdc.download;

import java.io.File;

/**
 * Helpers shared by the convert steps.
 */
public class GDCLegacyConvert
{
	/**
	 * The file in theDir whose whole name matches theRegex; null when none, more than one throws.
	 */
	public static File getOneFile( File theDir, String theRegex ) throws Exception
	{
		File[]	files	= theDir.listFiles( ( dir, name ) -> name.matches( theRegex ) );
		if ( null == files || 0 == files.length )
			return null;
		if ( files.length > 1 )
			throw new Exception( "Found " + files.length + " files matching " + theRegex + " in " + theDir );
		return files[0];
	}
}
