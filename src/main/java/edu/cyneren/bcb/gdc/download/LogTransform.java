/*
 * Log-transforms a tab-separated matrix whose header row lists sample barcodes after one leading
 * column and whose other rows hold a gene name followed by one value per sample.
 * logTransformMatrix runs three steps in a fixed order: readMatrix fills the sample-by-gene array,
 * logTransform adds the 0.1th percentile of the nonzero values to every number and takes log base
 * 2, and write puts the matrix back out. The percentile is also appended to an annotation file.
 * The barcode and gene lists are never cleared, so each instance handles one matrix only; a second
 * call fails the size checks.
 */
package edu.cyneren.bcb.gdc.download;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class LogTransform {

	/**
	 * The annotation file is created if it is missing and appended to otherwise, so each run adds
	 * one more line.
	 */
	public static OpenOption[] M_OPTIONS = new OpenOption[] { StandardOpenOption.WRITE, StandardOpenOption.APPEND,
			StandardOpenOption.CREATE };

	private final ArrayList<String> mBarcodeList = new ArrayList<String>();

	private final ArrayList<String> mGeneList = new ArrayList<String>();

	// indexed as [sample][gene]
	private double[][] mData = null;

	private double mMinNonZero = Double.MAX_VALUE;

	/**
	 * Cells that a short row does not reach keep this value.
	 */
	private double mDefault = Double.NaN;

	private int mSampleCount = 0;

	private int mGeneCount = 0;

	/**
	 * 
	 * @param theDefault
	 */
	public LogTransform(double theDefault) {
		super();
		this.mMinNonZero = Double.MAX_VALUE;
		this.mDefault = theDefault;
	}// end of constructor

	/**
	 * 
	 * @param theMatrixFile
	 * @param theOutputFile
	 * @param theAnnotationFile
	 * @throws IOException
	 * @throws Exception
	 */
	public void logTransformMatrix(String theMatrixFile, String theOutputFile, String theAnnotationFile)
			throws IOException, Exception {
		this.readMatrix(theMatrixFile);
		this.logTransform(theAnnotationFile);
		this.write(theOutputFile, false);
	}// end of method

	/**
	 * 
	 * @param theFile
	 * @throws IOException
	 */
	private void readMatrix(String theFile) throws IOException, Exception {
		this.mSampleCount = 0;
		this.mGeneCount = 0;
		try (BufferedReader br = Files.newBufferedReader(Paths.get(theFile), Charset.availableCharsets().get("UTF-8"))) {
			String line = br.readLine();
			// The first column of the header is the gene column, so "\tA\tB" gives 3 - 1 = 2
			// samples. An empty file makes line null, and the split then throws.
			this.mSampleCount = line.split("\t", -1).length - 1;
			line = br.readLine();
			while (null != line) {
				this.mGeneCount++;
				line = br.readLine();
			} // while we have more lines to read
		}
		GDCManifestDownload.printLn("mSampleCount = " + this.mSampleCount);
		GDCManifestDownload.printLn("mGeneCount = " + this.mGeneCount);
		// The first pass only counts rows so the array can be sized; this second stage fills it.
		this.mData = new double[this.mSampleCount][this.mGeneCount];
		for (int x = 0; x < this.mSampleCount; x++) {
			for (int y = 0; y < this.mGeneCount; y++) {
				this.mData[x][y] = this.mDefault;
			} // for all elements in y
		} // for all elements in x
		try (BufferedReader br = Files.newBufferedReader(Paths.get(theFile), Charset.availableCharsets().get("UTF-8"))) {
			String line = br.readLine();
			this.mBarcodeList.addAll(Arrays.asList(line.split("\t", -1)));
			this.mBarcodeList.remove(0);
			if (this.mBarcodeList.size() != this.mSampleCount) {
				throw new Exception(
						"Barcode list size " + this.mBarcodeList.size() + " != sample count " + this.mSampleCount);
			}
			line = br.readLine();
			while (null != line) {
				String splitted[] = line.split("\t", -1);
				this.mGeneList.add(splitted[0]);
				int y = this.mGeneList.size() - 1;
				// A row with more fields than the header throws ArrayIndexOutOfBoundsException,
				// while a shorter row leaves the default in the remaining cells.
				for (int x = 1; x < splitted.length; x++) {
					this.mData[x - 1][y] = convertToDouble(splitted[x]);
				} // for all samples
				line = br.readLine();
			} // while there are more gene lines (rows) to read in
			if (this.mGeneList.size() != this.mGeneCount) {
				throw new Exception("Gene list size " + this.mGeneList.size() + " != gene count " + this.mGeneCount);
			}
		}
		GDCManifestDownload.printLn("mBarcodeList.size() = " + this.mBarcodeList.size());
		GDCManifestDownload.printLn("mGeneList.size() = " + this.mGeneList.size());
	}// end of readMatrix

	private double convertToDouble(String theValue) {
		// A field that does not parse, such as "NA" or an empty string, becomes NaN and is later
		// written back as "NA".
		double value = Double.NaN;
		try {
			value = Double.parseDouble(theValue);
			if (0 != value && value < this.mMinNonZero) {
				this.mMinNonZero = value;
			}
		} catch (Exception exp) {
			// NOP
		}
		return value;
	}// end of convertToDouble()

	/**
	 * Gets the 0.1th percentile.
	 * 
	 * @return double representing the 0.1th percentile of the distribution of
	 *         nonzero values in the matrix.
	 */
	private double getPointOnePercentile() {
		DescriptiveStatistics stats = new DescriptiveStatistics();
		for (int x = 0; x < this.mSampleCount; x++) {
			for (int y = 0; y < this.mGeneCount; y++) {
				// NaN and zero cells are left out of the sample, but negative values are included.
				if (false == Double.isNaN(this.mData[x][y]) && 0 != this.mData[x][y]) {
					stats.addValue(this.mData[x][y]);
				}
			} // for all genes
		} // for all samples
		// The commons-math percentile takes p on a 0-100 scale, so 0.10 is the 0.1th percentile.
		// With no qualifying values it returns NaN, which makes every transformed cell NaN.
		return stats.getPercentile(0.10);
	}// end of getPointOnePercentile()

	/**
	 * @throws IOException
	 * @throws Exception
	 * 
	 */
	private void logTransform(String theAnnotationsFile) throws IOException, Exception {
		GDCManifestDownload.printLn("Matrix::logTransform start");
		double addValue = this.getPointOnePercentile();
		GDCManifestDownload.printLn("Matrix::logTransform POINT_ONE_PERCENTILE: " + addValue);
		System.gc();
		for (int x = 0; x < this.mSampleCount; x++) {
			for (int y = 0; y < this.mGeneCount; y++) {
				double val = this.mData[x][y];
				if (false == Double.isNaN(val)) {
					// Each value becomes log2(value + p). With p = 1, a value of 3 gives 2 and a
					// zero gives 0. A sum at or below zero gives -Infinity or NaN.
					this.mData[x][y] = Math.log(val + addValue) / Math.log(2);
				}
			} // for all genes of the sample
		} // for all samples
		ArrayList<String> output = new ArrayList<String>();
		output.add("POINT_ONE_PERCENTILE" + "\t" + addValue);
		Files.write(Paths.get(theAnnotationsFile), output, Charset.availableCharsets().get("UTF-8"), LogTransform.M_OPTIONS);
		GDCManifestDownload.printLn("Matrix::logTransform completed");
	}// end of logTransform()

	private void write(String theMatrixFile, boolean theIntFlag) throws Exception {
		GDCManifestDownload.printLn("Matrix::write start");
		int rowIndex = 0;
		try (FileWriter fw = new FileWriter(new File(theMatrixFile), false);
				BufferedWriter out = new BufferedWriter(fw);) {
			// A leading tab before each barcode leaves the first header cell empty, so the columns
			// line up with the gene-name column of each row.
			for (String value : this.mBarcodeList) {
				out.write("\t");
				out.write(value);
			}
			out.newLine();
			out.flush();

			for (int y = 0; y < this.mGeneCount; y++) {
				rowIndex = y;
				String gene = this.mGeneList.get(y);
				out.write(gene);
				for (int x = 0; x < this.mSampleCount; x++) {
					double value = this.mData[x][y];
					out.write("\t");
					if (Double.isNaN(value)) {
						out.write("NA");
					} else {
						// logTransformMatrix passes false; true would truncate each value toward
						// zero, so -1.7 becomes -1.
						if (false == theIntFlag) {
							out.write(Double.toString(value));
						} else {
							out.write(Integer.toString((int) value));
						}
					}
				} // end of for all x columns
				out.newLine();
				out.flush();
			} // for all rows y
			// An extra empty line is written after the last gene row.
			out.newLine();
			out.flush();
		} catch (Exception exp) {
			GDCManifestDownload.printErr("Matrix::write error at rowIndex=" + rowIndex);
			throw exp;
		}
		GDCManifestDownload.printLn("Matrix::write finished");
	}// end of write()

}// end of class
