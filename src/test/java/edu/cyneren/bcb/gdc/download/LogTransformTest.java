/*
 * Checks LogTransform on a two-by-two matrix: each value becomes log2 of the value plus an offset,
 * NA stays NA, and the offset is appended to the annotations file.
 */
package edu.cyneren.bcb.gdc.download;

import static edu.cyneren.bcb.gdc.download.TestFiles.read;
import static edu.cyneren.bcb.gdc.download.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTransformTest
{
	@Rule
	public TemporaryFolder	mFolder	= new TemporaryFolder();

	@Test
	public void log2WithPercentileOffsetAppendsAnnotation() throws Exception
	{
		File	matrix		= write( mFolder.newFile(), "\tS1\tS2", "G1\t0\t1", "G2\t3\tNA" );
		File	annotations	= write( mFolder.newFile(), "EARLIER\t1" );
		File	output		= new File( mFolder.getRoot(), "out.tsv" );
		// the nonzero values are 1 and 3, so the 0.1th percentile is 1
		new LogTransform( Double.NaN ).logTransformMatrix( matrix.getPath(), output.getPath(), annotations.getPath() );
		// With offset 1: log2(0+1) = 0, log2(1+1) = 1 and log2(3+1) = 2. The output ends with one
		// extra empty line.
		assertEquals( "\tS1\tS2\nG1\t0.0\t1.0\nG2\t2.0\tNA\n\n", read( output ) );
		// The existing annotation line is kept, and the offset is added below it as
		// POINT_ONE_PERCENTILE.
		assertEquals( "EARLIER\t1\nPOINT_ONE_PERCENTILE\t1.0\n", read( annotations ) );
	}
}
