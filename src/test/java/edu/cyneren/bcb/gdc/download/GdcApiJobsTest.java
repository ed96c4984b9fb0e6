/*
 * Starts the local HTTP server from stubs/GdcApi.java once in a child JVM and points the
 * gdc.api.url system property at it. It then runs the download and fileto jobs against files the
 * tests place in the server's folder. The served folder and every job's output share one
 * class-wide temporary folder, so both tests write into the same tree and each keeps to its own
 * paths. Data must be written under the api folder before the job that requests it is called.
 */
package edu.cyneren.bcb.gdc.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The download and fileto jobs against stubs/GdcApi.java, started as a user would.
 */
public class GdcApiJobsTest
{
	/**
	 * This is a class rule, so the folder outlives both tests and the server started in startApi.
	 */
	@ClassRule
	public static TemporaryFolder	mTemp	= new TemporaryFolder();
	/**
	 * Folder the child server serves: data/<uuid> files, plus files.tsv and legacy/files.tsv for
	 * the files lookups.
	 */
	private static File				mApi	= null;
	private static Process			mServer	= null;

	@BeforeClass
	public static void startApi() throws Exception
	{
		mApi	= mTemp.newFolder( "api" );
		int	port;
		// Port 0 makes the system choose a free port. The socket is closed again so the child can
		// bind that port.
		try ( ServerSocket free = new ServerSocket( 0 ) )
		{
			port	= free.getLocalPort();
		}
		// stubs/GdcApi.java is a relative path, so the tests must run from the project root. The
		// source file is launched with the running JVM's own java launcher, and inheritIO sends
		// the server's output to the test log.
		mServer	= new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/GdcApi.java", mApi.getPath(), "" + port ).inheritIO().start();
		// Polls every 100 ms until a connection succeeds. If the child has exited, the assert
		// fails instead of looping forever.
		while ( true )
			try ( Socket socket = new Socket( InetAddress.getLoopbackAddress(), port ) )
			{
				break;
			}
			catch ( IOException exp )
			{
				assertTrue( "GdcApi stopped", mServer.isAlive() );
				Thread.sleep( 100 );
			}
		// Set only once the server answers, so the jobs never see a port that is not listening
		// yet.
		System.setProperty( "gdc.api.url", "http://localhost:" + port + "/" );
	}

	@AfterClass
	public static void stopApi()
	{
		mServer.destroy();
	}

	/**
	 * Serves theBytes as data/theUuid and returns their md5.
	 */
	private static String serve( String theUuid, byte[] theBytes ) throws Exception
	{
		File	file	= new File( mApi, "data/" + theUuid );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), theBytes );
		// HexFormat.of() gives lower-case hex, the form written into the manifest rows below.
		return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( theBytes ) );
	}

	@Test
	public void downloadKeepsCheckedFilesAndUncompressesGz() throws Exception
	{
		ByteArrayOutputStream	gz	= new ByteArrayOutputStream();
		try ( GZIPOutputStream out = new GZIPOutputStream( gz ) )
		{
			out.write( "packed\n".getBytes( StandardCharsets.UTF_8 ) );
		}
		// The manifest name's first dot-separated part, mirna, becomes the download subdirectory.
		// Replacing every character of u3's md5 with 0 makes its check fail.
		File	manifest	= TestFiles.write( new File( mTemp.getRoot(), "manifests/mirna.test.1.txt" ), "id\tfilename\tmd5\tsize\tstate",
				"u1\tplain.txt\t" + serve( "u1", "plain\n".getBytes( StandardCharsets.UTF_8 ) ) + "\t6\treleased",
				"u2\tpacked.txt.gz\t" + serve( "u2", gz.toByteArray() ) + "\t9\treleased",
				"u3\tbad.txt\t" + serve( "u3", "bad\n".getBytes( StandardCharsets.UTF_8 ) ).replaceAll( ".", "0" ) + "\t4\treleased" );
		File	download	= new File( mTemp.getRoot(), "downloaded" );
		GDCManifestDownload.downloadManifestFile( manifest.toPath(), download, false );
		File	dir			= new File( download, "mirna" );
		// Only the two files whose md5 matched remain, and packed.txt.gz is kept uncompressed
		// under its name without .gz.
		assertEquals( new TreeSet<>( Arrays.asList( "packed.txt", "plain.txt" ) ), new TreeSet<>( Arrays.asList( dir.list() ) ) );
		assertEquals( "plain\n", TestFiles.read( new File( dir, "plain.txt" ) ) );
		assertEquals( "packed\n", TestFiles.read( new File( dir, "packed.txt" ) ) );
	}

	@Test
	public void fileToAsksCurrentAndLegacyAndTakesRppaBarcodeFromBatch() throws Exception
	{
		String	rppa	= "mdanderson.org_BRCA.MDA_RPPA_Core.protein_expression.Level_3.5e1d-ab.txt";
		File	root	= mTemp.getRoot();
		// Current lookups are answered from files.tsv and legacy ones from legacy/files.tsv. cur-a
		// exists only in the first and leg-b only in the second, so each job must ask its own
		// endpoint.
		TestFiles.write( new File( mApi, "files.tsv" ), "id\tproject_id\tsubmitter_id", "cur-a\tTARGET-AML\tTARGET-20-0001-01A" );
		TestFiles.write( new File( mApi, "legacy/files.tsv" ), "id\tproject_id\tsubmitter_id", "leg-b\tTCGA-BRCA\tTCGA-NOT-USED" );
		TestFiles.write( new File( root, "current/manifests/mirna.test.1.txt" ), "id\tfilename\tmd5\tsize\tstate", "cur-a\tm.txt\tmd5a\t1\treleased" );
		// The RPPA filename contains 5e1d-ab, and the legacy batch Uuid is 5E1D-AB. The test
		// expects the barcode from that batch row, not the API's TCGA-NOT-USED, so the match
		// ignores case.
		TestFiles.write( new File( root, "legacy/manifests/rppa.test.1.txt" ), "id\tfilename\tmd5\tsize\tstate", "leg-b\t" + rppa + "\tmd5b\t1\treleased" );
		File	curBatch	= TestFiles.write( new File( root, "cur-batches.tsv" ), "Barcode\tUuid\tBatch" );
		File	legBatch	= TestFiles.write( new File( root, "leg-batches.tsv" ), "Barcode\tUuid\tBatch", "TCGA-A1-0002-01A\t5E1D-AB\t1" );
		// Arguments are the current root, the legacy root, the current batches and the legacy
		// batches. Each fileto file is written under its root's fileto folder and named after the
		// manifest type.
		GenerateFileTo.runDownload( root + "/current", root + "/legacy", curBatch.getPath(), legBatch.getPath() );
		String	header	= "uuid\tfilename\tmd5\tbarcode\tdisease\tproject\n";
		// Uuids are upper-cased, and project_id is split at the dash: TARGET-AML gives project
		// TARGET and disease AML.
		assertEquals( header + "CUR-A\tm.txt\tmd5a\tTARGET-20-0001-01A\tAML\tTARGET\n", TestFiles.read( new File( root, "current/fileto/mirna-fileto.tsv" ) ) );
		assertEquals( header + "LEG-B\t" + rppa + "\tmd5b\tTCGA-A1-0002-01A\tBRCA\tTCGA\n", TestFiles.read( new File( root, "legacy/fileto/rppa-fileto.tsv" ) ) );
	}
}
