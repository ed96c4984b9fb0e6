/*
 * Turns a directory of GISTIC gene-level text files into one integer matrix per disease, with
 * sample barcodes on one axis and features on the other. processDirectory makes two parallel
 * passes over the directory. The first pass calls run on every file to fill one shared sorted
 * feature set. The second pass reads each file again, uses getUuidToBarcode to turn the UUID
 * headers into barcodes, fills a Matrix that covers the whole feature set, and writes it with
 * GDCFiles. Because the first pass must finish before any matrix is built, every disease matrix
 * gets the same feature list.
 */
package edu.cyneren.bcb.gdc.download.gistic;

import edu.cyneren.bcb.gdc.download.Dataframe;
import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;
import edu.cyneren.bcb.gdc.download.Matrix;
import edu.cyneren.bcb.gdc.download.methylation.MethylationTXT;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class GisticTXT {
    
    public static TreeMap<String,String> getUuidToBarcode(File theFile, Dataframe theDataframe) throws IOException {
        TreeMap<String,String> uuidToBarcode = new TreeMap<>();
        // The first line not starting with "#" is the header, as in run; a file without one gives
        // a null line and a NullPointerException.
        try (BufferedReader br = Files.newBufferedReader(theFile.toPath(), Charset.availableCharsets().get("UTF-8"))) {
            String line = br.readLine(); //header row; sample UUIDs start at column 3
            while (line.startsWith("#")) {
                line = br.readLine();
            }
            String[] headers = line.split("\t",-1);
            for (int index = 3 ; index < headers.length ; index++) {
                // Column 0 and onward up to column 2 hold row annotations, so only columns from
                // index 3 are treated as sample UUIDs, each mapped to a barcode through the batch
                // dataframe.
                uuidToBarcode.put(headers[index], theDataframe.getColumnFromColumnValue("Barcode", "Uuid", headers[index]));
            }
        }
        return uuidToBarcode;
    }

    /**
     * Builds a feature key by joining two named column values with "-", e.g. Gene Symbol "TP53"
     * and Cytoband "17p13.1" give "TP53-17p13.1"; run and processDirectory must both use it so
     * that their keys match.
     */
    public static String getColumnWithAlt(String theAltColumnA, String theAltColumnB, String[] theSplitted, ArrayList<String> theHeaders) {
        return MethylationTXT.getColumn(theAltColumnA, theSplitted, theHeaders) + "-" + MethylationTXT.getColumn(theAltColumnB, theSplitted, theHeaders);
    }

    public static ArrayList<File> processDirectory(File theInputDirectory, String theOutputMatrixFileStub, File theManifestFile, File theInputFilenameTo, File theOutputFilenameTo, boolean theLegacyFlag, File theBatchFile) throws IOException, Exception{
        ArrayList<File> output = new ArrayList<>();
        if (!theInputDirectory.exists()) {
            GDCManifestDownload.printLn("GisticTXT input " + theInputDirectory + " does not exist, skipping");
            return output;
        }
        // An existing parent directory of the output stub counts as earlier output, so the whole
        // directory is skipped and an empty list is returned.
        if (new File(theOutputMatrixFileStub).getParentFile().exists()) {
            GDCManifestDownload.printLn("GisticTXT output exists, skipping");
            return output;
        }
        GDCManifestDownload.printLn("GisticTXT evaluating " + theInputDirectory);
        Dataframe dataframe = new Dataframe();
        // Without a batch file the dataframe stays unread, and every barcode lookup depends on
        // whatever Dataframe returns for an empty table.
        if (null != theBatchFile) {
            dataframe.readDataFrame(theBatchFile);
        }
        // Failures from both parallel passes are collected here and only logged at the end, so a
        // failing file leaves its matrix out of the returned list and does not stop the other
        // files.
        List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        GDCManifestDownload.printLn("PARALLEL-THREADS = 5");
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism","5");
        AtomicLong counter = new AtomicLong(0);
        GDCManifestDownload.printLn("GisticTXT::processDirectory collect features");
        SortedSet<String> features = Collections.synchronizedSortedSet(new TreeSet<>());
        GDCManifestDownload.printLn("PARALLEL-THREADS = 10");
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism","10");
        File[] featureFiles = theInputDirectory.listFiles();
        // First pass: only the shared synchronized set is written, so the threads need no other
        // coordination.
        Arrays.asList(featureFiles).parallelStream().forEach((File txtFile) -> {
            long count = counter.incrementAndGet();
            if (0 == count % 100) {
                GDCManifestDownload.printLn("GisticTXT features counter = "+count +" of " + featureFiles.length);
            }
            try {
                run(txtFile, features);
            } catch (Exception exp) {
                errors.add(exp);
            }
        });
        GDCManifestDownload.printLn("GisticTXT::processDirectory process diseases");
        GDCManifestDownload.printLn("PARALLEL-THREADS = 5");
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism","5");
        // The same counter is reused for progress messages and is reset so that the second pass
        // counts from zero again.
        counter.set(0);
        File[] diseaseFiles = theInputDirectory.listFiles();
        Arrays.asList(diseaseFiles).parallelStream().forEach((File txtFile) -> {
            long count = counter.incrementAndGet();
            if (0 == count % 100) {
                GDCManifestDownload.printLn("GisticTXT diseases counter = "+count +" of " + diseaseFiles.length);
            }
            try {
                // The disease name is the filename up to its first dot, e.g. "BRCA.focal_data.txt"
                // gives "BRCA".
                String disease = txtFile.getName().split("\\.",-1)[0];
                TreeMap<String,String> uuidToBarcode = getUuidToBarcode(txtFile, dataframe);
                //Init the matrix
                Matrix newMatrix = new Matrix(new TreeSet<>(uuidToBarcode.values()), new TreeSet<>(features), true);
                //Set the values
                ArrayList<String> headers = null;
                try (BufferedReader br = Files.newBufferedReader(txtFile.toPath(), Charset.availableCharsets().get("UTF-8"))) {
                    String line = br.readLine();
                    while (null != line) {
                        if (line.startsWith("#")) {
                            // comment lines are skipped, as in run
                        } else if (null == headers) {
                            headers = new ArrayList<>();
                            headers.addAll(Arrays.asList(line.split("\t",-1)));
                        } else {
                            String[] splitted = line.split("\t",-1);
                            //Feature is Gene Symbol joined with Cytoband
                            String feature = getColumnWithAlt("Gene Symbol", "Cytoband", splitted, headers);
                            //The value
                            for (int index = 3; index < headers.size(); index++) {
                                String uuid = headers.get(index);
                                String barcode = uuidToBarcode.get(uuid);
                                // A non-integer cell throws NumberFormatException, which drops
                                // this disease file and records the error at the catch below.
                                int value = Integer.parseInt(splitted[index]);
                                newMatrix.setValue(barcode, feature, value);
                            }
                        }
                        line = br.readLine();
                    }
                }
                String project = "TCGA";
                GDCManifestDownload.printLn("GisticTXT::processDirectory write " + theOutputMatrixFileStub);
                GDCManifestDownload.printLn("GisticTXT::processDirectory disease " + disease);
                File out = GDCFiles.writeMatrixFileAsInt(project, disease, theOutputMatrixFileStub, newMatrix);
                // output is a plain ArrayList shared by the parallel workers, so adds are
                // serialized on it.
                synchronized (output) {
                    output.add(out);
                }
            } catch (Exception exp) {
                errors.add(exp);
            }
        });
        // Each message carries the "For file:" prefix added by run, or the bare exception from the
        // second pass.
        for (Exception err : errors) {
            GDCManifestDownload.printErr("GisticTXT::processDirectory errors "+err.getMessage(),err);
        }
        return output;
    }

    //Collects the features of one file into the shared feature set, skipping lines starting with "#".
    public static void run(File theFile, SortedSet<String> theFeatures) throws IOException, Exception {
        ArrayList<String> headers = null;
        try (BufferedReader br = Files.newBufferedReader(theFile.toPath(), Charset.availableCharsets().get("UTF-8"))) {
            String line = br.readLine();
            while (null != line) {
                // Lines starting with "#" are skipped before the header is chosen, so the header
                // is the first line that is not a comment.
                if (!line.startsWith("#")) {
                    if (null == headers) {
                        headers = new ArrayList<>();
                        headers.addAll(Arrays.asList(line.split("\t",-1)));
                    } else {
                        String[] splitted = line.split("\t",-1);
                        //The Feature
                        String feature = getColumnWithAlt("Gene Symbol", "Cytoband", splitted, headers);
                        theFeatures.add(feature);
                    }
                }
                line = br.readLine();
            }
        } catch (IOException exp) {
            throw new Exception("For file: " + theFile, exp);
        } catch (Exception exp) {
            throw new Exception("For file: "+theFile, exp);
        }
    }    

}
