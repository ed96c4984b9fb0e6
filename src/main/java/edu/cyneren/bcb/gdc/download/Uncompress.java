/*
 * Decompresses a gzip file into another file and overwrites any existing target.
 */
package edu.cyneren.bcb.gdc.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

public class Uncompress
{
	/**
	 * gunzip theGzFile into theOutFile, replacing it.
	 */
	public static void uncompressToFile( File theGzFile, File theOutFile ) throws IOException
	{
		// Closing the gzip stream also closes the file stream it wraps; input that is not gzip
		// data throws an IOException.
		try ( InputStream in = new GZIPInputStream( new FileInputStream( theGzFile ) ) )
		{
			Files.copy( in, theOutFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
		}
	}
}
