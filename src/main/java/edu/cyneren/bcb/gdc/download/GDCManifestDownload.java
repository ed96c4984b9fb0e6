/*
 * Downloads every file listed in each manifest in a base directory's manifests folder, and
 * provides the timestamped logging that the other classes here call. process prepares the
 * downloaded and converted folders and records the start time in three files. It then passes each
 * manifest to downloadManifestFile on a parallel stream, allowing up to five attempts each.
 * downloadManifestFile reads a manifest through Manifest, fetches each listed file by UUID from
 * the API into downloaded/<type>, and replaces gzip downloads with their uncompressed content.
 * Errors are collected and printed again at the end, followed by the total elapsed time.
 */
package edu.cyneren.bcb.gdc.download;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import sun.net.InetAddressCachePolicy;

/**
 * Main entry-point for TCGA downloads.
 * 
 * For each of the manifest files, get all relevant files.
 */
public class GDCManifestDownload
{

    /**
     * Timestamp for traceback.
     */
    public static String getTimestamp ()
    {
        // A new SimpleDateFormat is made on every call because that class is not thread-safe and
        // these loggers run on parallel stream threads. Minutes are the finest unit, so every line
        // within the same minute shows the same stamp.
        Calendar calendar = Calendar.getInstance ();
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy_MM_dd_HHmm");
        return dateFormat.format (calendar.getTime());
    }

    public static void printErr(String theLine, Exception theExp)
    {
        // Each line carries the timestamp, the thread id zero-padded to six digits and a level
        // tag, so output from interleaved workers can be told apart. When there is a cause, its
        // trace is printed after the exception's own.
        System.err.println(getTimestamp() + " " + String.format("%06d", Thread.currentThread().getId()) + " --ERR-- " + theLine);
        theExp.printStackTrace (System.err);
        
        Throwable cause = theExp.getCause();
        if (null != cause)
        {
            cause.printStackTrace (System.err);
        }
    }
    
    public static void printWarn(String theLine)
    {
        System.err.println(getTimestamp() + " " + String.format("%06d", Thread.currentThread().getId()) + " --WRN-- " + theLine);
    }
    
    public static void printErr(String theLine)
    {
        System.err.println(getTimestamp() + " " + String.format("%06d", Thread.currentThread().getId()) + " --ERR-- " + theLine);
    }
    
    public static void printLn(String theLine)
    {
        System.out.println(getTimestamp() + " " + String.format("%06d", Thread.currentThread().getId()) + " --LOG-- " + theLine);
    }
    
    /**
     * Base URL of the GDC API, ending in "/"; the system property gdc.api.url points it elsewhere.
     */
    public static String getApiUrl()
    {
        return System.getProperty ("gdc.api.url", "https://api.gdc.cancer.gov/");
    }

    public static String getVersion()
    {
        return "GDCDownload 2019-04-24-0930";
    }
    
    /**
     * main entry point.
     * @param theBasePath base directory holding the manifests folder
     * @param theIsLegacyFlag download from the legacy archive, except for "current-" manifests
     */
    public static void process (String theBasePath, boolean theIsLegacyFlag)
    {

        printLn ("GDCManifestDownload");
        printLn (GDCManifestDownload.getVersion());
        
        printLn ("Initial DNS TTL: " + Integer.toString (InetAddressCachePolicy.get()));
        printLn ("Original DNS TTL: " + Security.getProperty ("networkaddress.cache.ttl"));
        printLn ("Set DNS TTL");
        // A networkaddress.cache.ttl of -1 caches successful lookups for the life of the JVM, so
        // the many requests below do not repeat DNS resolution.
        Security.setProperty ("networkaddress.cache.ttl" , "-1");
        InetAddressCachePolicy.setIfNotSet (-1);
        printLn ("New DNS TTL: " + Security.getProperty ("networkaddress.cache.ttl"));

        long startTime = System.currentTimeMillis ();
        
        // Synchronized because parallel workers append to it; it is read only after the stream has
        // finished.
        List<Exception> errors = Collections.synchronizedList (new ArrayList<Exception>());

        try {

            printLn ("theBasePath = " + theBasePath);
            printLn ("theIsLegacyFlag = " + theIsLegacyFlag);

            // Current time for use throughout script.
            Calendar calendar = Calendar.getInstance ();
            SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy_MM_dd_HHmm");
            ArrayList<String> timestamp = new ArrayList<String>();
            // The same one-line list is written to all three files below, so they agree even if
            // the run spans minutes.
            timestamp.add (dateFormat.format (calendar.getTime()));

            // Determine working paths based on the base path.
            File manifest = new File (theBasePath, "manifests");
            File download = new File (theBasePath, "downloaded");
            File converted = new File (theBasePath, "converted");
            // Only downloaded and converted are created. If manifests is missing, listFiles
            // returns null, the stream setup throws, and the outer catch logs it.
            if (!download.exists())
            {
                download.mkdirs();
            }
            if (!converted.exists())
            {
                converted.mkdirs();
            }

            // Let the file system catch up.
            try { Thread.sleep (10000); } catch (Exception ignore) { printLn ("sleep for file system catch-up"); }

            printLn ("main start");

            // Save the timestamp for useage later.
            Files.write (new File (new File (theBasePath, "downloaded"), "time_download.txt").toPath(), timestamp);
            Files.write (new File (new File (theBasePath, "converted"), "time_download.txt").toPath(), timestamp);
            Files.write (new File (new File (theBasePath, "converted"), "time_convert.txt").toPath(), timestamp);

            // Iterate over all files in manifest folder and download appropriate file to downloaded/x folder.
            printLn ("iterate manifest files");
            printLn ("PARALLEL-THREADS = 3");
            // This bounds the common pool only if it has not already been created in this JVM.
            System.setProperty ("java.util.concurrent.ForkJoinPool.common.parallelism", "3");

            AtomicLong counter = new AtomicLong (0);
            File[] files = manifest.listFiles ();
            Arrays.asList (files).parallelStream().forEach (manifestFilePath -> {

                // The counter is shared by the workers; logging every hundredth manifest reports
                // progress without a line per manifest.
                long count = counter.incrementAndGet();
                if (0 == count % 100)
                {
                    printLn ("Download counter = " + count + " of " + files.length);
                }

                boolean finished = false;
                int attempts = 0;
                // Only exceptions that escape downloadManifestFile cause a retry. Every such
                // failure, including the fifth, is kept in errors and followed by a 300000 ms, or
                // five-minute, pause.
                while (attempts < 5 && (false == finished))
                {
                    try
                    {
                        attempts++;
                        printLn ("Attempt " + attempts + " for " + manifestFilePath);
                        boolean realLegacy = theIsLegacyFlag;
                        // Manifests whose names start with "current-" use the non-legacy endpoint
                        // even in a legacy run.
                        if (true == theIsLegacyFlag && manifestFilePath.getName().startsWith("current-"))
                        {
                            realLegacy = false;
                        }
                        downloadManifestFile (manifestFilePath.toPath(), download, realLegacy);
                        finished = true;
                    }
                    catch (Exception exp1)
                    {
                        printErr ("error in manifest download " + exp1.getLocalizedMessage(), exp1);
                        errors.add (exp1);

                        // Meant to prevent the site from overloading.
                        try { Thread.sleep (300000); } catch (Exception ignore1) { printLn ("sleep for 5 minutes to let GDC website recover"); }
                    }
                }
            });

            // Complete all downloads.
            printLn ("main done");

        } catch (Exception exp) {
            printErr ("Error in GDCManifestDownload.main:" + exp.getMessage(), exp);
            printLn ("main finished with exception");
        }

        // Collected errors are printed again here, after all workers finish, so they appear
        // together at the end of the log.
        for (Exception error : errors)
        {
            printErr ("==============================================");
            printErr ("Error from download:" + error.getMessage(), error);
            printErr ("==============================================");
        }

        long endTime = System.currentTimeMillis ();
        printLn ("TIMING -- GDCManifestDownload::main -- Time=" + (endTime - startTime));
    }

    public static void downloadManifestFile (Path theManifestFilePath, File theDownloadDir, boolean theLegacyFlag) throws Exception
    {
        printLn ("downloadManifestFile " + theManifestFilePath + " = theManifestFilePath");
        printLn ("downloadManifestFile " + theManifestFilePath + " theLegacyFlag=" + theLegacyFlag);

        // The file name is split on "." into pieces. The first piece names the output folder, and
        // the third must parse as a long. For "abc.x.123.txt" the type is "abc". If the third
        // piece is missing or not numeric, this throws, and process counts it as a failed attempt.
        String manifestType = theManifestFilePath.getFileName().toString().split ("\\.", -1)[0];
        Long manifestDate = Long.parseLong (theManifestFilePath.getFileName().toString().split ("\\.", -1)[2]);
        printLn ("downloadManifestFile " + theManifestFilePath + " manifestType=" + manifestType);
        
        // Get TCGA-specific output directory and make sure it exists.
        File outDir = new File (theDownloadDir, manifestType);
        outDir.mkdirs();
        
        Manifest manifest = new Manifest ();
        // build fills mFilesToDownload and the UUID-keyed maps used below.
        manifest.build (theManifestFilePath, outDir);
        
        File[] files = outDir.listFiles ();
        printLn ("downloadManifestFile " + theManifestFilePath + " outdir has file count = " + files.length);

        if (0 == manifest.mFilesToDownload)
        {
            printLn ("downloadManifestFile " + theManifestFilePath + " found no files to download");
        }
        else
        {
            long downloadedFiles = 0;
            // UUIDs are taken in sorted order from a copy of the key set. Each file has its own
            // try, so a failed file is logged and skipped without failing the manifest or causing
            // a retry in process.
            for (String uuid : new TreeSet<>(manifest.mUuidToDownloadName.keySet()))
            {
                try
                {
                    String downloadName = manifest.mUuidToDownloadName.get (uuid);
                    String md5 = manifest.mUuidToMd5.get (uuid);
                    printLn ("downloadManifestFile " + theManifestFilePath + " fileName=" + downloadName);
                    // The URL is the API base, then "legacy/" for legacy requests, then "data/"
                    // and the UUID. The manifest's MD5 for that UUID is passed along with the
                    // target file.
                    String myFile = DownloadGDCFile.downloadToFile_IndividualAsNamed (getApiUrl() + (theLegacyFlag ? "legacy/" : "") + "data/" + uuid, new File (outDir, downloadName), md5);
                    // A ".gz" result is expanded into a file beside it, named by the manifest's
                    // filename for that UUID, and the compressed file is then deleted.
                    if (myFile.endsWith(".gz"))
                    {
                        String uncompFilename = manifest.mUuidToFilename.get(uuid);
                        printLn ("downloadManifestFile " + theManifestFilePath + " uncompress file");
                        Uncompress.uncompressToFile (new File (myFile), new File (new File (myFile).getParentFile(), uncompFilename));
                        printLn ("downloadManifestFile " + theManifestFilePath + " remove old file");
                        new File (myFile).delete();
                    }
                    downloadedFiles += 1;
                    // A three-second pause follows each successful file.
                    try { Thread.sleep (3000); } catch (Exception ignore) { printLn ("sleep for too-fast connection for small files"); }
                }
                catch (Exception exp)
                {
                    printErr ("Error downloading " + uuid + " for manifest " + theManifestFilePath, exp);
                }
            }

            // Check for full download.
            if (downloadedFiles != manifest.mFilesToDownload)
            {
                // Only successful files are counted, so a mismatch means some downloads failed; it
                // is reported as a warning.
                printWarn ("Expected to download " + manifest.mFilesToDownload + " files and downloaded " + downloadedFiles + " instead for " + theManifestFilePath);
            }
            
        }

        files = outDir.listFiles();
        printLn ("downloadManifestFile " + theManifestFilePath + " outdir has file count = " + files.length);
    }
}
