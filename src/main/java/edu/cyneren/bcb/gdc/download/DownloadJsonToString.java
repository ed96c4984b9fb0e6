/*
 * Returns the UTF-8 body of a request to a URL and throws on any status other than 200.
 */
package edu.cyneren.bcb.gdc.download;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches text from the GDC API, one request at a time across threads.
 */
public class DownloadJsonToString
{
	/**
	 * Being static and synchronized, the call holds the class lock, so concurrent callers wait and
	 * make their requests in turn.
	 */
	public static synchronized String downloadTextToStringWithSyncWait( String theURL ) throws Exception
	{
		HttpURLConnection	conn	= (HttpURLConnection) new URL( theURL ).openConnection();
		try
		{
			if ( 200 != conn.getResponseCode() )
				throw new Exception( "HTTP " + conn.getResponseCode() + " for " + theURL );
			try ( InputStream in = conn.getInputStream() )
			{
				return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
			}
		}
		finally
		{
			conn.disconnect();
		}
	}
}
