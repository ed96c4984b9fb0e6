package edu.cyneren.bcb.gdc.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Iterates over the first column of a TSV file, giving each value with its
 * byte offset in the file. The header line is skipped.
 */
public class TSVIterator implements Iterator<FileIndex> {

	private BufferedInputStream tsvStream = null;

	private StringBuilder sbuilder = new StringBuilder();

	private long offSet = 0L;

	private boolean hasMore = true;

	/**
	 * 
	 * @param inputFile
	 * @throws FileNotFoundException
	 */
	public TSVIterator(File inputFile) throws FileNotFoundException {
		if (inputFile.exists()) {
			this.tsvStream = new BufferedInputStream(new FileInputStream(inputFile));
			// The header line is read and thrown away so the first value starts after it.
			this.readLine();
		} else {
			throw new FileNotFoundException();
		}
	}// end of constructor

	@Override
	public boolean hasNext() {
		if (this.tsvStream == null) {

			return false;
		}
		return this.hasMore;
	}// end of hasNext()

	/**
	 * Reads one line, keeping only the text before the first tab.
	 * 
	 * @return the first column with the line's offset, or null for an empty value
	 */
	private FileIndex readLine() {

		long currentLong;
		char currentChar;
		boolean tabEncountered = false;
		this.sbuilder.setLength(0);
		long offSetIncrement = 0;

		try {
			currentLong = this.tsvStream.read();
			while (currentLong != -1) {
				// Each byte becomes one char, so non-ASCII text is not decoded, but offsets stay
				// byte counts.
				currentChar = (char) currentLong;
				offSetIncrement += 1;
				if (currentChar == '\t') {
					tabEncountered = true;
				}
				if ((currentChar != '\r') && (currentChar != '\n') && (!tabEncountered)) {
					this.sbuilder.append(currentChar);
				}

				if (currentChar == '\n') {
					break;
				}

				currentLong = this.tsvStream.read();
			}

			// A last line without a newline is still returned. A file that ends in a newline
			// yields one more call that returns null.
			if (currentLong == -1) {
				this.hasMore = false;
				this.tsvStream.close();
			}

		} catch (IOException ioe) {
			System.out.println("IOException");
			ioe.printStackTrace();
		}

		FileIndex out = null;
		if (this.sbuilder.length() > 0) {

			out = new FileIndex(this.sbuilder.toString(), this.offSet);
		}

		// The offset moves past every byte read, including the text after the tab and the line
		// end: "ab\tc\n" read at offset 10 gives "ab" and moves to 15.
		this.offSet += offSetIncrement;

		return out;
	}// end of readLine()

	@Override
	public FileIndex next() {
		if (this.tsvStream == null) {
			return null;
		}

		return this.readLine();
	}// end of next()

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}// end of remove()

}// end of class
