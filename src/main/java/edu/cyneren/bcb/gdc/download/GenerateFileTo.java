/*
 * Builds a "-fileto.tsv" file for each manifest in a current and a legacy download tree, skipping
 * manifest kinds that do not use it and any whose output already exists. main takes four
 * positional arguments in the order legacy dir, current dir, legacy batch file, current batch
 * file, and passes them to runDownload in a different order. runDownload fixes the DNS cache
 * policy, creates both "fileto" folders, and then runs processManifestFiles on the current tree
 * first and the legacy tree second. Failures for single manifests are gathered into one shared
 * list and logged only after both passes end.
 */
package edu.cyneren.bcb.gdc.download;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sun.net.InetAddressCachePolicy;

/**
 * Writes out <b>FOO-fileto.tsv</b> files for manifests.
 */
public class GenerateFileTo {

	/**
	 * 
	 * @param args legacy dir, current dir, legacy batch file, current batch file
	 */
	public static void main(String args[]) {
		GDCManifestDownload.printLn("GenerateFileTo");
		// Fewer than four arguments throws ArrayIndexOutOfBoundsException before anything is
		// logged or written.
		String legacyDir = args[0];
		String currentDir = args[1];
		String legacyBatchFilename = args[2];
		String currentBatchFilename = args[3];
		GDCManifestDownload.printLn("GenerateFileTo::main currentDir = " + currentDir);
		GDCManifestDownload.printLn("GenerateFileTo::main legacyDir = " + legacyDir);
		GDCManifestDownload.printLn("GenerateFileTo::main legacyBatch = " + legacyBatchFilename);
		GDCManifestDownload.printLn("GenerateFileTo::main currentBatch = " + currentBatchFilename);
		GenerateFileTo.runDownload(currentDir, legacyDir, currentBatchFilename, legacyBatchFilename);
		GDCManifestDownload.printLn("GenerateFileTo::main DONE");
	}

	/**
	 * 
	 * @param theCurrentDir
	 * @param theLegacyDir
	 * @param theCurrentBatchFile
	 * @param theLegacyBatchFile
	 */
	public static void runDownload(String theCurrentDir, String theLegacyDir,
			String theCurrentBatchFile, String theLegacyBatchFile) {
		GDCManifestDownload.printLn("GenerateFileTo");
		GDCManifestDownload.printLn(GDCManifestDownload.getVersion());
		GDCManifestDownload.printLn("Initial DNS TTL: " + Integer.toString(InetAddressCachePolicy.get()));
		GDCManifestDownload.printLn("Original DNS TTL: " + Security.getProperty("networkaddress.cache.ttl"));
		GDCManifestDownload.printLn("Set DNS TTL");
		// For networkaddress.cache.ttl, -1 means successful lookups are cached forever, so
		// repeated calls reuse the first resolved address; both the security property and the JVM
		// cache policy are set.
		Security.setProperty("networkaddress.cache.ttl", "-1");
		InetAddressCachePolicy.setIfNotSet(-1);
		GDCManifestDownload.printLn("New DNS TTL: " + Security.getProperty("networkaddress.cache.ttl"));
		long startTime = System.currentTimeMillis();
		// Both passes add to this one list, so an error in the current tree does not stop the
		// legacy tree from being processed.
		List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
		File currentManifestDir = new File(theCurrentDir, "manifests");
		File currentFiletoDir = new File(theCurrentDir, "fileto");
		File legacyManifestDir = new File(theLegacyDir, "manifests");
		File legacyFiletoDir = new File(theLegacyDir, "fileto");
		// The output folders are created up front so that FileIdTo can write into them; the
		// manifests folders are only read.
		currentFiletoDir.mkdirs();
		legacyFiletoDir.mkdirs();
		GenerateFileTo.processManifestFiles(currentManifestDir, currentFiletoDir, false, errors, new File(theCurrentBatchFile));
		GenerateFileTo.processManifestFiles(legacyManifestDir, legacyFiletoDir, true, errors, new File(theLegacyBatchFile));
		GDCManifestDownload.printLn("main done");
		// One "finished with exception" line is printed per collected error, not once in total.
		for (Exception exp : errors) {
			GDCManifestDownload.printErr("Error in GenerateFileTo.main:" + exp.getMessage(), exp);
			GDCManifestDownload.printLn("main finished with exception");
		}
		long endTime = System.currentTimeMillis();
		GDCManifestDownload.printLn("TIMING -- GenerateFileTo::main -- Time=" + (endTime - startTime));
	}// end of runDownload()

	/**
	 * 
	 * @param theManifestDir
	 * @param theFiletoDir
	 * @param theLegacyFlag
	 * @param theErrors
	 * @param theBatchFile
	 */
	public static void processManifestFiles(final File theManifestDir, final File theFiletoDir, boolean theLegacyFlag,
			final List<Exception> theErrors, final File theBatchFile) {
		GDCManifestDownload.printLn("processManifestFiles theManifestDir="+theManifestDir);
		GDCManifestDownload.printLn("processManifestFiles theFiletoDir="+theFiletoDir);
		// The manifests folder must exist: listFiles returns null otherwise, and Arrays.asList
		// then fails.
		File[] files = theManifestDir.listFiles();
		Arrays.asList(files).stream().forEach(manifestFilePath -> {
			String filename = manifestFilePath.getName();
			GDCManifestDownload.printLn("processManifestFiles manifestFilePath="+filename);
			// Matching is by substring anywhere in the name, so for example "x-maf.txt" and
			// "clinical.tsv" are both skipped.
			if (filename.contains("biospecimen") || filename.contains("clinical") || filename.contains("-maf")) {
				
				GDCManifestDownload.printLn("processManifestFiles skip as not using FileTo");
				
			} else {
				// The output name is the text before the first dot, so "abc.def.txt" gives
				// "abc-fileto.tsv"; two manifests with the same prefix map to the same output, and
				// the second is then skipped by the exists check.
				File outputFilenameTo = new File(theFiletoDir,
						manifestFilePath.getName().split("\\.", -1)[0] + "-fileto.tsv");
				// Existing outputs are never regenerated, so a rerun only fills in what is
				// missing.
				if (outputFilenameTo.exists()) {
					GDCManifestDownload.printLn("processManifestFiles fileto exists "+outputFilenameTo);
				} else {
					try {
						FileIdTo fit = new FileIdTo();
						fit.getFilenameTo(manifestFilePath, null, outputFilenameTo, theLegacyFlag, theBatchFile);
					} catch (Exception exp) {
						GDCManifestDownload.printErr("Error for " + manifestFilePath, exp);
						// The failure is wrapped with the manifest path and recorded, and the loop
						// goes on to the next manifest.
						theErrors.add(new Exception("Error in " + manifestFilePath, exp));
					}
				} // if this fileto doesn't already exist
			} // if this manifest uses FileTo
		}); // for all manifests/elements in the list
	}// method processManifestFiles
}// end of class
