/*
 * Fetches one URL into mFile using the configured method, body, headers and timeout, and hashes
 * the bytes with MD5 while they are copied. download retries downloadOnce up to mRetries times and
 * deletes the file after each failure. It returns the path from the first attempt whose status is
 * 200 and whose digest matches mMD5.
 */
package edu.cyneren.bcb.gdc.download;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

/**
 * Downloads one URL into a file, checking its MD5 and retrying on an error or a mismatch.
 */
public class DownloadUrl
{
	// ----------------- instance variables -----------------
	private String				mURL			= null;
	private File				mFile			= null;
	private String				mMD5			= null;
	private int					mRetries		= 0;
	private int					mTimeout		= 0;
	private String				mMethod			= null;
	private boolean				mLogFlag		= false;
	private String				mContentType	= null;
	private String				mBody			= null;
	private Map<String,String>	mHeaders		= null;

	/**
	 * @param theLogFlag	log each attempt
	 * @param theHeaders	extra request headers, or null
	 */
	public DownloadUrl( String theURL, File theFile, String theMD5, int theRetries, int theTimeout,
			String theMethod, boolean theLogFlag, String theContentType, String theBody, Map<String,String> theHeaders )
	{
		mURL			= theURL;
		mFile			= theFile;
		mMD5			= theMD5;
		mRetries		= theRetries;
		mTimeout		= theTimeout;
		mMethod			= theMethod;
		mLogFlag		= theLogFlag;
		mContentType	= theContentType;
		mBody			= theBody;
		mHeaders		= theHeaders;
	}

	/**
	 * @return the path of the written file
	 */
	public String download() throws Exception
	{
		Exception	lastError	= null;
		// With mRetries zero or below, no request is made and the thrown exception has a null
		// cause.
		for ( int attempt = 1; attempt <= mRetries; attempt++ )
		{
			if ( true == mLogFlag )
				GDCManifestDownload.printLn( "DownloadUrl attempt " + attempt + " for " + mURL );
			try
			{
				downloadOnce();
				return mFile.getPath();
			}
			catch ( Exception exp )
			{
				GDCManifestDownload.printWarn( "DownloadUrl attempt " + attempt + " failed for " + mURL + ": " + exp.getMessage() );
				// A failed attempt may leave a partly written or mismatching file, so the file is
				// removed before the next try or the final throw.
				mFile.delete();
				lastError	= exp;
			}
		}
		throw new Exception( "Download failed after " + mRetries + " attempts for " + mURL, lastError );
	}

	private void downloadOnce() throws Exception
	{
		HttpURLConnection	conn	= (HttpURLConnection) new URL( mURL ).openConnection();
		try
		{
			conn.setRequestMethod( mMethod );
			conn.setRequestProperty( "Content-Type", mContentType );
			// Extra headers are set after Content-Type, so an entry with that name replaces it.
			if ( null != mHeaders )
				mHeaders.forEach( conn::setRequestProperty );
			// One value in milliseconds bounds both connecting and each read.
			conn.setConnectTimeout( mTimeout );
			conn.setReadTimeout( mTimeout );
			if ( !mBody.isEmpty() )
			{
				conn.setDoOutput( true );
				try ( OutputStream out = conn.getOutputStream() )
				{
					out.write( mBody.getBytes( StandardCharsets.UTF_8 ) );
				}
			}
			if ( 200 != conn.getResponseCode() )
				throw new Exception( "HTTP " + conn.getResponseCode() );
			MessageDigest	md5		= MessageDigest.getInstance( "MD5" );
			// The digest is updated by every byte Files.copy reads, so the hash covers exactly
			// what was written to the file.
			try ( InputStream in = new DigestInputStream( conn.getInputStream(), md5 ) )
			{
				Files.copy( in, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
			}
			// formatHex gives lower-case hex and the comparison ignores case, so an upper-case
			// expected digest also matches.
			String	actual	= HexFormat.of().formatHex( md5.digest() );
			if ( !actual.equalsIgnoreCase( mMD5 ) )
				throw new Exception( "MD5 mismatch: expected " + mMD5 + " got " + actual );
		}
		finally
		{
			conn.disconnect();
		}
	}
}
