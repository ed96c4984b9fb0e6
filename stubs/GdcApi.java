/*
 * A stand-in for the GDC API (https://api.gdc.cancer.gov/), used for tests and tries; it is not the
 * real service. It serves a folder laid out like the API's URLs, on localhost only:
 *
 *	java stubs/GdcApi.java <folder> <port>
 *	then run the programs with -Dgdc.api.url=http://localhost:<port>/
 *
 * [legacy/]data/<uuid>		the bytes of <folder>/[legacy/]data/<uuid>
 * [legacy/]files/<uuid>	(query ignored) the project_id and aliquot submitter_id FileIdTo reads, from the
 *							row of <folder>/[legacy/]files.tsv (tab-separated, header id, project_id, submitter_id)
 * An unknown uuid answers 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class GdcApi
{
	public static void main( String[] theArgs ) throws Exception
	{
		File		folder	= new File( theArgs[0] );
		int			port	= Integer.parseInt( theArgs[1] );
		HttpServer	server	= HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", exchange ->
		{
			String	path	= exchange.getRequestURI().getPath().substring( 1 );
			File	file	= new File( folder, path );
			byte[]	body	= null;
			if ( path.matches( "(legacy/)?data/[^/]+" ) && file.isFile() )
				body	= Files.readAllBytes( file.toPath() );
			else if ( path.matches( "(legacy/)?files/[^/]+" ) )
				body	= filesJson( new File( file.getParentFile().getParentFile(), "files.tsv" ), file.getName() );
			exchange.sendResponseHeaders( null == body ? 404 : 200, null == body ? -1 : body.length );
			try ( OutputStream out = exchange.getResponseBody() )
			{
				if ( null != body )
					out.write( body );
			}
		});
		server.start();
		System.out.println( "GdcApi stand-in serving " + folder + " at http://localhost:" + port + "/" );
	}

	/**
	 * The files endpoint's answer for theUuid, cut down to the fields FileIdTo reads; null when
	 * theTsv has no row for it.
	 */
	static byte[] filesJson( File theTsv, String theUuid ) throws IOException
	{
		List<String>	headers	= null;
		for ( String line : theTsv.isFile() ? Files.readAllLines( theTsv.toPath() ) : List.<String>of() )
		{
			List<String>	row	= Arrays.asList( line.split( "\t", -1 ) );
			if ( null == headers )
				headers	= row;
			else if ( row.get( headers.indexOf( "id" ) ).equals( theUuid ) )
				return ( "{\"data\":{\"cases\":[{\"project\":{\"project_id\":\"" + row.get( headers.indexOf( "project_id" ) )
						+ "\"},\"samples\":[{\"portions\":[{\"analytes\":[{\"aliquots\":[{\"submitter_id\":\""
						+ row.get( headers.indexOf( "submitter_id" ) ) + "\"}]}]}]}]}]}}" ).getBytes( StandardCharsets.UTF_8 );
		}
		return null;
	}
}
