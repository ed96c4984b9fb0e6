/*
 * Rebuilds the output of the conversion step into a project/disease/platform directory tree.
 * runReorg derives the input and output paths under a base directory and passes them to
 * basicReorg. basicReorg loads the shared batch and clinical tables once, then walks each platform
 * folder of converted in parallel. Every data file is copied under standardized. Matrix data files
 * also get batch, annotation and clinical tables cut down to the barcodes in their header row,
 * plus an index built from the copied matrix. A failure in one data file is logged and does not
 * stop the others.
 */
package edu.cyneren.bcb.gdc.download;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;

public class GDCLegacyReorg
{

    /**
     * Expects the base directory as the first argument; with no arguments theArgs[0] throws
     * ArrayIndexOutOfBoundsException right after the banner line.
     */
    public static void main (String[] theArgs)
    {
        GDCManifestDownload.printLn ("GDCLegacyConvert");
        String legacyDir = theArgs[0];
        GDCManifestDownload.printLn ("GDCLegacyConvert::main legacyDir = " + legacyDir);
        
        runReorg (legacyDir);
        
        GDCManifestDownload.printLn ("GDCLegacyConvert::main done");
    }
    
    /**
     * Inputs are converted/current-biospecimen/batches.tsv and converted/clinical/clinical.tsv,
     * and output goes to a standardized folder beside converted. Any exception from basicReorg,
     * such as a missing input table, is printed and swallowed, so main still logs done.
     */
    protected static void runReorg (String theDirBase)
    {

        GDCManifestDownload.printLn ("GDCLegacyReorg");
        GDCManifestDownload.printLn (GDCManifestDownload.getVersion());

        try {

            File batches = new File (new File (new File (theDirBase, "converted"), "current-biospecimen"), "batches.tsv");
            File clinical = new File (new File (new File (theDirBase, "converted"), "clinical"), "clinical.tsv");
            File convertedDir = new File (theDirBase, "converted");
            File standardized = new File (theDirBase, "standardized");
            standardized.mkdirs();

            GDCManifestDownload.printLn ("batches = " + batches);
            GDCManifestDownload.printLn ("clinical = " + clinical);
            GDCManifestDownload.printLn ("convertedDir = " + convertedDir);
            GDCManifestDownload.printLn ("standardized = " + standardized);

            basicReorg (batches, clinical, convertedDir, standardized);

        } catch (Exception exp) {
            exp.printStackTrace(System.err);
        }
    }




    /**
     * Both tables are read in full before the parallel walk, so the workers only look rows up in
     * them.
     */
    public static void basicReorg (File theBatches, File theClinical, File theConvertedDir, File theStandardizedDir) throws IOException
    {
        Dataframe batchesDF = new Dataframe ();
        batchesDF.readDataFrame (theBatches);

        Dataframe clinicalDF = new Dataframe ();
        clinicalDF.readDataFrame (theClinical);
        
        // Iterate over files in the converted folder.
        GDCManifestDownload.printLn ("PARALLEL-THREADS = 5");
        // The common ForkJoinPool reads this property when it is first created, so the limit of 5
        // applies to the stream below only if that pool has not started earlier in this JVM.
        System.setProperty ("java.util.concurrent.ForkJoinPool.common.parallelism", "5");
        List<Exception> errors = Collections.synchronizedList (new ArrayList<Exception>());
        File[] platforms = theConvertedDir.listFiles();
        Arrays.asList (platforms).parallelStream().forEach ( platformDir ->
        {
            // Non-directories are passed over, and so are the biospecimen and clinical folders,
            // which hold the source tables read above.
            if (!platformDir.isDirectory() || platformDir.getName().contains ("biospecimen") || platformDir.getName().contains ("clinical"))
            {
                return;
            }

            File[] convertedFiles = platformDir.listFiles ();
            for (File dataFile : convertedFiles)
            {
                try {
                    // Avoid processing these files for now.
                    if ("probes.tsv".equals (dataFile.getName()) || "barcodes.tsv".equals (dataFile.getName()) || dataFile.getName().contains("fileto"))
                    {
                        continue;
                    }

                    // Identify file type, project and disease.
                    String[] splitted = dataFile.getName().replace(".tsv","").split ("-", -1);
                    // The name is split on "-" and the second piece on "_". For example,
                    // "matrix_data-ABC_XYZ.tsv" gives fileType "matrix_data", project "ABC" and
                    // disease "XYZ". A name lacking either separator throws
                    // ArrayIndexOutOfBoundsException here, and the catch below turns that into a
                    // warning for this file.
                    String fileType = splitted[0];
                    String p_d = splitted[1];
                    String[] pdSplit = p_d.split ("_", -1);
                    String project = pdSplit[0];
                    String disease = pdSplit[1];

                    // Create target directory.
                    File outdir = new File (new File (new File (theStandardizedDir, project), disease), platformDir.getName());
                    GDCManifestDownload.printLn ("outdir = " + outdir);
                    outdir.mkdirs();

                    // Copy the file into place.
                    File outFile = new File (outdir, fileType + ".tsv");
                    // The copy keeps only the type as its name, so "matrix_data-ABC_XYZ.tsv" lands
                    // at standardized/ABC/XYZ/<platform>/matrix_data.tsv.
                    FileUtils.copyFile (dataFile, outFile);

                    // Do some other tasks for matrix-data.
                    if ("matrix_data".equals(fileType))
                    {
                        // Other file destinations.
                        File outBatch = new File (outdir, "batches.tsv");
                        File outAnnotations = new File (outdir, "annotations.tsv");
                        File outclinical = new File (outdir, "clinical.tsv");
                        File outIndex = new File (outdir, "index_data.tsv");

                        // Get the barcodes.
                        TreeSet<String> barcodes = extractBarcodes (dataFile);

                        // batches.tsv and annotations.tsv match full barcodes against the Barcode
                        // column. clinical.tsv matches on bcr_patient_barcode after each barcode
                        // is trimmed to patient level. batches.tsv keeps six columns, renaming
                        // Barcode to Sample, SampleTypeId to Type, Batch to BatchId and Tss to
                        // TSS. annotations.tsv keeps every column except those five, with Barcode
                        // renamed Sample.
                        GDCManifestDownload.printLn ("outFile = " + outFile);
                        GDCManifestDownload.printLn ("outBatch = " + outBatch);
                        GDCManifestDownload.printLn ("outclinical = " + outclinical);
                        GDCManifestDownload.printLn ("outIndex = " + outIndex);

                        // batches.tsv file
                        writeMatchedDataframe ("Barcode", batchesDF, barcodes, outBatch, false, new String[]{"Barcode", "SampleTypeId", "Batch", "PlateId", "Tss", "ShipDate"}, new String[]{"Sample", "Type", "BatchId", "PlateId", "TSS", "ShipDate"});

                        // annotations.tsv file
                        writeMatchedDataframe ("Barcode", "Sample", batchesDF, barcodes, outAnnotations, false, new String[]{"SampleTypeId", "Batch", "PlateId", "Tss", "ShipDate"});

                        // clinical.tsv file
                        writeMatchedDataframe ("bcr_patient_barcode", clinicalDF, barcodes, outclinical, true);

                        // The index is read from the copy in the output folder, which is complete
                        // by this point.
                        makeIndexFile (outFile, outIndex);
                    }
                    
                } catch (Exception exp) {
                    GDCManifestDownload.printWarn ("Caught " + exp.toString() + " for file " + dataFile);
                    exp.printStackTrace(System.err);
                    errors.add (exp);
                }
            }

        });
        
    }


    /**
     * Reads only the first line and returns each non-empty tab-separated cell, sorted and without
     * duplicates. An empty file gives a null line, so split throws NullPointerException.
     */
    protected static TreeSet<String> extractBarcodes (File theDataFile) throws IOException
    {
        TreeSet<String> barcodes = new TreeSet<>();
        try (BufferedReader br = Files.newBufferedReader (theDataFile.toPath(), Charset.availableCharsets().get ("UTF-8")))
        {
            // Read the top line and split.
            String line = br.readLine ();
            String[] splitted = line.split ("\t", -1);
            for (String barcode : splitted)
            {
                if (!"".equals (barcode))
                {
                    barcodes.add (barcode);
                }
            }
        }
        return barcodes;
    }

    /**
     * Writes every column of theDF in header order for each barcode that matches a row on
     * theColumn, in sorted barcode order. With theTrimFlag each barcode is cut to its first three
     * dash-separated parts, so "AAAA-BB-CCCC-01A" becomes "AAAA-BB-CCCC", and samples of one
     * patient collapse into one row. A barcode with fewer than three parts throws
     * ArrayIndexOutOfBoundsException. Unmatched barcodes are warned about and skipped, so the
     * output can have fewer rows than barcodes.
     */
    protected static void writeMatchedDataframe (String theColumn, Dataframe theDF, TreeSet<String> theBarcodes, File theOutfile, boolean theTrimFlag) throws FileNotFoundException
    {
        if (theTrimFlag)
        {
            TreeSet<String> patient = new TreeSet<>();
            for (String barcode : theBarcodes)
            {
                String[] splitted = barcode.split ("-", -1);
                patient.add (splitted[0] + "-" + splitted[1] + "-" + splitted[2]);
            }
            theBarcodes = patient;
        }

        // The header line is written even when nothing matches, so the file always exists with at
        // least one line.
        try (PrintStream ps = new PrintStream (new BufferedOutputStream (new FileOutputStream (theOutfile)), true))
        {
            boolean first = true;
            for (String col : theDF.mHeaders)
            {
                if (true == first) { first = false; }
                else { ps.append ("\t"); }
                ps.append (col);
            }
            ps.println();

            for (String barcode : theBarcodes)
            {
                first = true;
                ArrayList<String> row = theDF.getRowFromColumnValue (theColumn, barcode);
                if (row.size() > 0)
                {
                    for (String col : theDF.mHeaders)
                    {
                        if (true == first) { first = false; }
                        else { ps.append ("\t"); }
                        // Each cell is fetched at its header's position, so the returned row must
                        // follow mHeaders order.
                        ps.append (row.get (theDF.mHeaders.indexOf (col)));
                    }
                    ps.println();
                }
                else
                {
                    GDCManifestDownload.printWarn ("writeMatchedDataframe A: " + theColumn + " with value " + barcode + " not found");
                }
            }
        }
    }

    /**
     * Matches and trims like the first overload, but writes only theOriginalCols, in the given
     * order, under the names in theRenameCols. The two arrays pair up by position. A name not in
     * mHeaders gives indexOf -1, so row.get throws.
     */
    protected static void writeMatchedDataframe (String theColumn, Dataframe theDF, TreeSet<String> theBarcodes, File theOutfile, boolean theTrimToPatientFlag, String[] theOriginalCols, String[] theRenameCols) throws FileNotFoundException
    {
        if (theTrimToPatientFlag)
        {
            TreeSet<String> patient = new TreeSet<>();
            for (String barcode : theBarcodes)
            {
                String[] splitted = barcode.split ("-", -1);
                patient.add (splitted[0] + "-" + splitted[1] + "-" + splitted[2]);
            }
            theBarcodes = patient;
        }

        try (PrintStream ps = new PrintStream (new BufferedOutputStream (new FileOutputStream (theOutfile)), true))
        {
            boolean first = true;
            for (String col : theRenameCols)
            {
                if (true == first) { first = false; }
                else { ps.append ("\t"); }
                ps.append (col);
            }
            ps.println();

            for (String barcode : theBarcodes)
            {
                first = true;
                ArrayList<String> row = theDF.getRowFromColumnValue (theColumn, barcode);
                if (row.size() > 0)
                {
                    for (String col : theOriginalCols)
                    {
                        if (true == first) { first = false; }
                        else { ps.append ("\t"); }
                        ps.append (row.get (theDF.mHeaders.indexOf (col)));
                    }
                    ps.println();
                }
                else
                {
                    GDCManifestDownload.printWarn ("writeMatchedDataframe B: " + theColumn + " with value " + barcode + " not found");
                }
            }
        }
    }

    /**
     * Matches and trims like the first overload, but writes every column not in theExcludeCols, in
     * mHeaders order. In the header only, theColumn is written as theRenameColumn, and only if it
     * is not itself excluded.
     */
    protected static void writeMatchedDataframe (String theColumn, String theRenameColumn, Dataframe theDF, TreeSet<String> theBarcodes, File theOutfile, boolean theTrimFlag, String[] theExcludeCols) throws FileNotFoundException
    {
        if (theTrimFlag)
        {
            TreeSet<String> patient = new TreeSet<>();
            for (String barcode : theBarcodes)
            {
                String[] splitted = barcode.split ("-", -1);
                patient.add (splitted[0] + "-" + splitted[1] + "-" + splitted[2]);
            }
            theBarcodes = patient;
        }

        try (PrintStream ps = new PrintStream (new BufferedOutputStream (new FileOutputStream (theOutfile)), true))
        {
            TreeSet<String> exclude = new TreeSet<>();
            exclude.addAll (Arrays.asList (theExcludeCols));

            boolean first = true;
            for (String col : theDF.mHeaders)
            {
                if (!exclude.contains (col))
                {
                    if (true == first) { first = false; }
                    else { ps.append ("\t"); }
                    
                    if (theColumn.equals (col)) { col = theRenameColumn; }
                    ps.append (col);
                }
            }
            ps.println ();

            for (String barcode : theBarcodes)
            {
                ArrayList<String> row = theDF.getRowFromColumnValue (theColumn, barcode);
                
                first = true;
                if (row.size() > 0)
                {
                    for (String col : theDF.mHeaders)
                    {
                        if (!exclude.contains (col))
                        {
                            if (true == first) { first = false; }
                            else { ps.append ("\t"); }
                            ps.append (row.get (theDF.mHeaders.indexOf (col)));
                        }
                    }
                    ps.println();
                }
                else
                {
                    GDCManifestDownload.printWarn ("writeMatchedDataframe C: " + theColumn + " with value " + barcode + " not found");
                }
            }
        }
    }
   
    /**
     * Overwrites theIndexFile with one name-tab-loc line for each non-null FileIndex that
     * TSVIterator yields from the source file.
     */
    private static void makeIndexFile (File theSourceTsvFile, File theIndexFile) throws IOException
    {
        try (FileWriter writer = new FileWriter (theIndexFile, false))
        {
            TSVIterator it = new TSVIterator (theSourceTsvFile);
            while (it.hasNext())
            {
                FileIndex current = it.next();
                if (current != null)
                {
                    writer.write (current.getName() + "\t" + current.getLoc() + "\n");
                }
            }
        }
    }

}
