package edu.cyneren.bcb.gdc.download;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Manifest {
	public long mFileCount = 0L;
	public long mFilesToDownload = 0L;
	// file uuid -> file name
	public Map<String, String> mUuidToFilename = null;
	// file uuid -> downloadable file name
	public Map<String, String> mUuidToDownloadName = null;
	// file name -> file UUID
	public Map<String, String> mFilenameToUuid = null;
	// file uuid -> md5
	public Map<String, String> mUuidToMd5 = null;
	// filename -> number of occurrences
	public Map<String, Integer> mFilenamesToCounts = null;

	public Manifest() {
		super();
		this.mFileCount = 0L;
		this.mFilesToDownload = 0L;
		this.mUuidToFilename = Collections.synchronizedMap(new TreeMap<String, String>());
		this.mUuidToDownloadName = Collections.synchronizedMap(new TreeMap<String, String>());
		this.mUuidToMd5 = Collections.synchronizedMap(new TreeMap<String, String>());
		this.mFilenameToUuid = Collections.synchronizedMap(new TreeMap<String, String>());
		this.mFilenamesToCounts = Collections.synchronizedMap(new TreeMap<String, Integer>());
	}// end of constructor

	/**
	 * 
	 * @param theManifestFilePath
	 * @param theOutDir
	 * @throws IOException
	 * @throws Exception
	 */
	public void build(Path theManifestFilePath, final File theOutDir) throws IOException, Exception {
		// Each call starts from empty maps, so one instance can load several manifests in turn.
		this.mFileCount = 0L;
		this.mFilesToDownload = 0L;
		this.mUuidToFilename = Collections.synchronizedMap(new TreeMap<String, String>());
		this.mUuidToDownloadName = Collections.synchronizedMap(new TreeMap<String, String>());
		this.mUuidToMd5 = Collections.synchronizedMap(new TreeMap<String, String>());
		this.mFilenameToUuid = Collections.synchronizedMap(new TreeMap<String, String>());
		TreeSet<String> local = new TreeSet<String>();
		TreeSet<String> fileUuids = new TreeSet<String>();
		ArrayList<String> headers = null;
		List<String> lines = Files.readAllLines(theManifestFilePath);


		// make a map of filenames to their duplication counts
		this.mFilenamesToCounts = Collections.synchronizedMap(new TreeMap<String, Integer>());
		for (String line : lines) {
			String splitted[] = line.split("\t", -1);
			if (null == headers) {
				headers = new ArrayList<String>();
				headers.addAll(Arrays.asList(splitted));
			} else {
				// The header must have filename, id and md5 columns; a missing column or a blank
				// line makes the index lookup fail.
				String fileName = splitted[headers.indexOf("filename")];
				// Use the filename w/o the gz compression marker.
				if (fileName.endsWith(".gz")) {
					int index = fileName.lastIndexOf(".gz");
					fileName = fileName.substring(0, index);
				}
				// Increment the count as needed.
				Integer val = this.mFilenamesToCounts.get(fileName);
				if (null == val) {
					val = 1;
				} else {
					val = val + 1;
				} // if previously seen

				this.mFilenamesToCounts.put(fileName, val);
			} // if first line of file, process header
		} // for all lines in manifest file


		// now process the manifest for real
		headers = null;
		for (String line : lines) {
			String splitted[] = line.split("\t", -1);
			if (null == headers) {
				headers = new ArrayList<String>();
				headers.addAll(Arrays.asList(splitted));
			} else {
				this.mFileCount++;
				String uuid = splitted[headers.indexOf("id")];

				final String fileName = splitted[headers.indexOf("filename")];
				String downloadName = fileName;
				String baseFilename = fileName;
				// Use the baseFilename w/o the gz compression marker.
				if (baseFilename.endsWith(".gz")) {
					int index = baseFilename.lastIndexOf(".gz");
					baseFilename = baseFilename.substring(0, index);
				}

				// file md5 hash
				String md5 = splitted[headers.indexOf("md5")];
				// The whole manifest is rejected on a repeated UUID.
				if (false == fileUuids.add(uuid)) {
					throw new Exception("Found duplicate file UUID '" + uuid + "' in manifest " + theManifestFilePath);
				}
				// A repeated name gets the first four UUID characters after its extension:
				// "x.txt.gz" with id "1a2b..." becomes "x.txt-1a2b.gz", stored as "x.txt-1a2b".
				if (this.mFilenamesToCounts.get(baseFilename) > 1) {
					GDCManifestDownload.printLn(theManifestFilePath + "make filename unique " + baseFilename);
					baseFilename = baseFilename + "-" + uuid.substring(0, 4);
					if (downloadName.endsWith(".gz")) {
						int index = downloadName.lastIndexOf(".gz");
						downloadName = downloadName.substring(0, index) + "-" + uuid.substring(0, 4)
								+ ".gz";
					} else {
						downloadName = baseFilename;
					} // if gzipped
				} // if the filename occurs more than once

				// Two repeated names whose UUIDs share their first four characters end up equal,
				// and this throws.
				if (false == local.add(baseFilename)) {
					throw new Exception("While uniqizing filename, found duplicate partial UUID '" + uuid
							+ "' or other issue in manifest " + theManifestFilePath);
				}
				// Files already present, gzipped or not, are counted in mFileCount but left out of
				// the maps and the download count. They still take part in the duplicate checks
				// above.
				if (null != theOutDir) {
					if (false != new File(theOutDir, baseFilename).exists()
							|| false != new File(theOutDir, downloadName).exists()) {
						continue;
					} // if the modified filename unzipped or not exists
				} // we are checking for existing output directory
				this.mFilesToDownload++;

				this.mUuidToDownloadName.put(uuid, downloadName);
				this.mUuidToFilename.put(uuid, baseFilename);
				this.mFilenameToUuid.put(baseFilename, uuid);
				this.mUuidToMd5.put(uuid, md5);
			} // if first line of file, process header
		} // for all lines in manifest file

		GDCManifestDownload.printLn(theManifestFilePath + " processed file count = " + this.mFileCount);
		GDCManifestDownload.printLn(theManifestFilePath + " downloadables file count = " + this.mFilesToDownload);
		GDCManifestDownload.printLn(theManifestFilePath + " Manifest loaded filename to uuid is " + this.mFilenameToUuid.size());
		GDCManifestDownload.printLn(theManifestFilePath + " loaded uuid to filename is " + this.mUuidToFilename.size());
	}// end of build method

}// end of class
