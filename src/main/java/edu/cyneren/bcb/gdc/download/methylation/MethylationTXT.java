/*
 * Builds one methylation beta-value matrix per disease from a directory of tab-separated
 * methylation text files, then writes copies that leave out X, Y and unplaced probes.
 * processDirectory first reads every file in parallel through the three-argument run to gather
 * unique probes and their annotations, and writes them to the probe file. Then, for each disease
 * known to FileIdTo, it reads the files again and feeds the matching ones into a Matrix through
 * the barcode run, and writes that matrix out. Exceptions from parallel tasks go into a
 * synchronized list and are only logged at the end, never rethrown. convertToNoXY runs last and
 * reads probes.tsv and matrix_data files from the with-XY directory.
 */
package edu.cyneren.bcb.gdc.download.methylation;

import edu.cyneren.bcb.gdc.download.FileIdTo;
import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;
import edu.cyneren.bcb.gdc.download.Matrix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class MethylationTXT {

  /**
   * Returns the matrix files actually written. The list is empty when the method skips because the
   * input directory is missing or the output already exists.
   */
  public static ArrayList<File> processDirectory(File theInputDirectory, String theOutputMatrixFileStub, File theOutputProbeFile
          , File theManifestFile, File theInputFilenameTo, File theOutputFilenameTo, boolean theLegacyFlag, File theBatchFile
          , File theWithXyDirectory, File theNoXyDirectory) throws IOException, Exception {
    ArrayList<File> output = new 	ArrayList<>();

    if( ! theInputDirectory.exists()) {
      GDCManifestDownload.printLn("MethylationTXT input " + theInputDirectory + " does not exist, skipping");
    } else if( new File( theOutputMatrixFileStub).getParentFile().exists()) {
      GDCManifestDownload.printLn("MethylationTXT output exists, skipping");
    } else {
      GDCManifestDownload.printLn("MethylationTXT evaluating " + theInputDirectory);

      // Synchronized because the parallel stream lambdas below add to it from several threads.
      List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
      FileIdTo fileIdTo = new FileIdTo();
      // Fills the manifest, uuid-to-disease, barcode and project maps that both passes below read,
      // so it must run before them.
      fileIdTo.getFilenameTo(theManifestFile, theInputFilenameTo, theOutputFilenameTo, theLegacyFlag, theBatchFile);

      TreeSet<String> probeNames = new TreeSet<>();
      { // collect unique probes from all files
        final int myParallelism = 5;
        GDCManifestDownload.printLn("PARALLEL-THREADS = " + myParallelism);
        // The JDK reads this property only when the common ForkJoinPool is first created, so it
        // takes effect only if no parallel work has run in this JVM yet.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", Integer.toString(myParallelism));

        SortedSet<MethylationProbe> probeList = Collections.synchronizedSortedSet(new TreeSet<>());
        // Tracks which probe ids have been seen, so each probe's annotation comes from whichever
        // file reaches it first.
        SortedSet<String> probeNameSet = Collections.synchronizedSortedSet(new TreeSet<>());

        AtomicLong counter = new AtomicLong(0);
        GDCManifestDownload.printLn("MethylationTXT::processDirectory collect diseases and probes");
        // Every entry in the directory is parsed as a methylation file; nothing is filtered by
        // name here.
        final File[] files = theInputDirectory.listFiles();
        Arrays.asList(files).parallelStream().forEach((methylationTxtFile) -> {
          final long count = counter.incrementAndGet();
          // Logs progress at every hundredth file, for example counts 100, 200 and 300.
          if (0 == (count % 100)) {
            GDCManifestDownload.printLn("MethylationTXT probes counter = " + count + " of " + files.length);
          }
          try {
            run(methylationTxtFile, probeList, probeNameSet);
          } catch (Exception exp) {
            errors.add(exp);
          }
        });
        GDCManifestDownload.printLn("Found " + probeList.size() + " probes");
        theOutputProbeFile.getParentFile().mkdirs();
        GDCFiles.writeDataframe(theOutputProbeFile, MethylationProbe.getHeaders(), probeList);
        // These names become the matrix rows for every disease, so all disease matrices share the
        // same probe set.
        for (MethylationProbe probe : probeList) {
          probeNames.add(probe.mProbe);
        }
      }

      { // knowing project and our probes, process per disease
        TreeSet<String> diseases = new TreeSet<>();
        // The TreeSet removes duplicate diseases and sorts them, so matrices are written in
        // alphabetical disease order.
        diseases.addAll(fileIdTo.mUuidToDisease.values());
        final int myParallelism = 5;
        GDCManifestDownload.printLn("PARALLEL-THREADS = " + myParallelism);
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", Integer.toString(myParallelism));

        for (String myDisease : diseases) {
          AtomicLong fileCounter = new AtomicLong(0);
          SortedSet<String> project = Collections.synchronizedSortedSet(new TreeSet<>());
          GDCManifestDownload.printLn("MethylationTXT::processDirectory process disease " + myDisease);
          final TreeSet<String> sampleNames = fileIdTo.getSampleNames(myDisease, theInputDirectory);
          // Columns are this disease's sample names and rows are the probes collected in the first
          // pass.
          final Matrix newMatrix = new Matrix(sampleNames, probeNames, false);

          { // fill matrix
            AtomicLong counter = new AtomicLong(0);
            final File[] files = theInputDirectory.listFiles();
            // Each disease pass lists and checks all files again, and skips those whose uuid maps
            // to another disease.
            Arrays.asList(files).parallelStream().forEach((methylationTxtFile) -> {
              long count = counter.incrementAndGet();
              if (0 == (count % 100)) {
                GDCManifestDownload.printLn("MethylationTXT diseases counter = " + count + " of " + files.length);
              }
              try {
                // The uuid is uppercased before it is used as a key for the disease, barcode and
                // project lookups.
                final String uuid = fileIdTo.mManifest.mFilenameToUuid.get(methylationTxtFile.getName()).toUpperCase();
                String disease = fileIdTo.mUuidToDisease.get(uuid);
                if (myDisease.equals(disease)) {
                  // Counts matched files for this disease only and shows them against the sample
                  // count, for example "3 of 40".
                  GDCManifestDownload.printLn("processing matched file #" + fileCounter.incrementAndGet() + " of " + sampleNames.size());
                  String barcode = fileIdTo.mUuidToBarcode.get(uuid);
                  // Records which project each matched file belongs to; only the first name, in
                  // sorted order, is used when writing.
                  project.add(fileIdTo.mUuidToProject.get(uuid));
                  run(barcode, methylationTxtFile, newMatrix);
                }
              } catch (Exception exp) {
                errors.add(exp);
              }
            });
          }

          try { // write out matrix
            GDCManifestDownload.printLn("MethylationTXT::processDirectory project.size()=" + project.size());
            GDCManifestDownload.printLn("MethylationTXT::processDirectory write " + theOutputMatrixFileStub);
            // If no file matched this disease, project is empty and first() throws
            // NoSuchElementException. That exception is logged, and no file is written for the
            // disease.
            final File out = GDCFiles.writeMatrixFileStr(project.first(), myDisease, theOutputMatrixFileStub, newMatrix);
            output.add(out);
          } catch (Exception exp) {
            errors.add(exp);
          }
        }
      }

      for (Exception err : errors) {
        GDCManifestDownload.printErr("MethylationTXT::processDirectory errors " + err.getMessage(), err);
      }

      // Runs even when errors were logged above, so it works from whatever files the with-XY
      // directory holds.
      convertToNoXY(theWithXyDirectory, theNoXyDirectory);
    }
    return output;
  }

  /**
   * Copies the fileto table unchanged, writes a probes.tsv without X, Y and NA chromosome rows,
   * and then filters every matrix_data file so it keeps only the probes that remain.
   */
  public static void convertToNoXY(File theWithXyDirectory, File theNoXyDirectory) throws IOException {
    GDCManifestDownload.printLn("convertToNoZY - copy fileto file");
    FileUtils.copyFile(new File(theWithXyDirectory, "methylation450-txt-fileto.tsv")
          , new File(theNoXyDirectory, "methylation450-txt-fileto.tsv"));
    
    GDCManifestDownload.printLn("convertToNoZY - copy and filter probes");
    final File oldProbes = new File(theWithXyDirectory, "probes.tsv");
    final File newProbes = new File(theNoXyDirectory, "probes.tsv");
    TreeSet<String> keepProbes = new TreeSet<>();
    try (
          BufferedReader reader = Files.newBufferedReader(oldProbes.toPath(), Charset.availableCharsets().get("UTF-8"));) {
      int chrIndex = -1;
      int probeIndex = -1;
      String line = reader.readLine();
      try (
            FileWriter fileWriter = new FileWriter(newProbes, false);
            BufferedWriter out = new BufferedWriter(fileWriter);) {
        for (; null != line; line = reader.readLine()) {
          // chrIndex stays -1 until the first line is read, so that line is taken as the header
          // and copied as it is.
          if (-1 == chrIndex) {
            ArrayList<String> headers = new ArrayList<>();
            headers.addAll(Arrays.asList(line.split("\t", -1)));
            chrIndex = headers.indexOf("Chromosome");
            probeIndex = headers.indexOf("Probe");
            out.write(line);
            out.newLine();
            out.flush();
          } else {
            final String[] splitted = line.split("\t", -1);
            final String chr = splitted[chrIndex];
            // The comparison ignores case, so "x" and "Y" are dropped as well; "NA" is the value
            // run writes for probes with no chromosome.
            if ("X".equalsIgnoreCase(chr) || "Y".equalsIgnoreCase(chr) || "NA".equalsIgnoreCase(chr)) {
              // skip output
            } else {
              // Only the probes kept here are allowed into the filtered matrix files below.
              keepProbes.add(splitted[probeIndex]);
              out.write(line);
              out.newLine();
              out.flush();
            }
          }
        }
      }
    }
    GDCManifestDownload.printLn("convertToNoZY - keep " + keepProbes.size() + " probes");

    List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
    {
      GDCManifestDownload.printLn("convertToNoZY - process data files");
      final int myParallelism = 5;
      GDCManifestDownload.printLn("PARALLEL-THREADS = " + myParallelism);
      System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", Integer.toString(myParallelism));

      // Only matrix data files are filtered; other files in the directory are not copied.
      final File[] files = theWithXyDirectory.listFiles((FileFilter) new WildcardFileFilter("matrix_data*.tsv"));
      Arrays.asList(files).parallelStream().forEach((inputFile) -> {
        GDCManifestDownload.printLn("convertToNoZY - process " + inputFile);
      try (
            BufferedReader inputReader = Files.newBufferedReader(inputFile.toPath(), Charset.availableCharsets().get("UTF-8"));) {
            int probeIndex = -1;
            String line = inputReader.readLine();
            File outputFile = new File(theNoXyDirectory, inputFile.getName());
            try (
                  FileWriter outputWriter = new FileWriter(outputFile, false);
                  BufferedWriter out = new BufferedWriter(outputWriter);) {
              for (; null != line; line = inputReader.readLine()) {
                if (-1 == probeIndex) {
                  // The sentinel is set to column 0 after the header, because the probe id is read
                  // from the first column of each data row.
                  probeIndex = 0;
                  out.write(line);
                  out.newLine();
                  out.flush();
                } else {
                  final String[] splitted = line.split("\t", -1);
                  final String probe = splitted[probeIndex];
                  // keepProbes is only read in this phase, so the parallel tasks share it without
                  // changing it.
                  if (keepProbes.contains(probe)) {
                    out.write(line);
                    out.newLine();
                    out.flush();
                  }
                }
              }
            }
          } catch (Exception exp) {
            // A failure in one file is recorded and does not stop the other files.
            errors.add(exp);
          }
        });
    }
    for (Exception err : errors) {
      GDCManifestDownload.printErr("MethylationTXT::convertToNoXY errors " + err.getMessage(), err);
    }
  }

  private MethylationTXT() {
  }

  /**
   * Returns "" when the column is not in the header, and turns the text "NA" into "NaN". For
   * example, with headers [Composite Element REF, Beta_value] and row [p1, NA], the Beta_value
   * lookup returns "NaN", which Double.parseDouble accepts.
   */
  public static String getColumn(String theColumn, String[] theSplitted, ArrayList<String> theHeaders) {
    String result = "";
    final int index = theHeaders.indexOf(theColumn);
    if (index >= 0) {
      result = theSplitted[index];
    }
    if ("NA".equals(result)) {
      result = "NaN";
    }
    return result;
  }

  /**
   * Adds an annotation row for each probe not already in theProbeNames. Lines starting with
   * "Hybridization REF" are skipped, and the first other line is taken as the header.
   */
  public static void run(File theInFile, SortedSet<MethylationProbe> theProbes, SortedSet<String> theProbeNames)
              throws IOException, Exception {
    ArrayList<String> headers = null;

    long count = 0;
    try (BufferedReader reader = Files.newBufferedReader(theInFile.toPath(), Charset.availableCharsets().get("UTF-8"))) {
      for (String line = reader.readLine(); null != line; line = reader.readLine()) {
        count++;
        if (line.startsWith("Hybridization REF")) {
          // skip
        } else if (null == headers) {
          headers = new ArrayList<>();
          headers.addAll(Arrays.asList(line.split("\t", -1)));
        } else {
          final String[] splitted = line.split("\t", -1);
          final String probe = getColumn("Composite Element REF", splitted, headers);
          if (!theProbeNames.contains(probe)) {
            theProbeNames.add(probe);
            // Strips the "chr" prefix, so "chr7" becomes "7". An "NA" cell comes back from
            // getColumn as "NaN" and is set back to "NA" here.
            String chromosome = getColumn("Chromosome", splitted, headers).replace("chr", "");
            if("NaN".equals(chromosome)) {
              chromosome = "NA";
            }

            // The -1 limit keeps empty entries between semicolons; only the first symbol is mapped
            // from "NaN" back to "NA".
            String[] geneSymbols = getColumn("Gene_Symbol", splitted, headers).split(";", -1);

            if("NaN".equals(geneSymbols[0])) {
              geneSymbols[0] = "NA";
            }

            String start = getColumn("Start", splitted, headers);
            String end = getColumn("End", splitted, headers);
            // getColumn returns "" for an absent Start column or an empty cell, so the position
            // falls back to Genomic_Coordinate.
            if("".equals(start)) {
              start = getColumn("Genomic_Coordinate", splitted, headers);
            }            
            if("".equals(end)) {
              end = "NA";
            }

            theProbes.add(new MethylationProbe(probe, chromosome, start, end , geneSymbols));
          }
        }
      }
    } catch (IOException exp) {
      // Wraps the failure with the count of lines read so far and the file, so the logged error
      // shows where parsing stopped.
      throw new Exception("For line=" + count + " and file: " + theInFile, exp);
    } catch (Exception exp) {
      throw new Exception("For line=" + count + " and file: " + theInFile, exp);
    }
  }


  /**
   * Stores one beta value for each data row into theMatrix under the given barcode and the row's
   * probe id.
   */
  public static void run(String theBarcode, File theInFile, Matrix theMatrix)
              throws IOException, Exception {
    ArrayList<String> headers = null;

    long count = 0;
    try (BufferedReader reader = Files.newBufferedReader(theInFile.toPath(), Charset.availableCharsets().get("UTF-8"))) {
      for (String line = reader.readLine(); null != line; line = reader.readLine()) {
        count++;
        if (line.startsWith("Hybridization REF")) {
          // skip
        } else if (null == headers) {
          headers = new ArrayList<>();
          headers.addAll(Arrays.asList(line.split("\t", -1)));
        } else {
          final String[] splitted = line.split("\t", -1);
          final String probe = getColumn("Composite Element REF", splitted, headers);

          // An "NA" cell becomes "NaN" and parses to Double.NaN. An empty cell or an absent
          // Beta_value column throws NumberFormatException, which is wrapped below with the line
          // count.
          double betaValue = Double.parseDouble(getColumn("Beta_value", splitted, headers));

          theMatrix.addValue(theBarcode, probe, betaValue);
        }
      }
    } catch (IOException exp) {
      throw new Exception("For line=" + count + " theBarcode=" + theBarcode + " and file: " + theInFile, exp);
    } catch (Exception exp) {
      throw new Exception("For line=" + count + " theBarcode=" + theBarcode + " and file: " + theInFile, exp);
    }
  }
}
