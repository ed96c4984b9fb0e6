/*
 * Builds one miRNA expression matrix per disease from a directory of tab-separated miRNA
 * quantification files. processDirectory first resolves file names to UUID, barcode, disease and
 * project through FileIdTo. It then makes a parallel pass over every file with the two-argument
 * run to gather the sorted union of feature names. For each disease it makes a second parallel
 * pass that sends only that disease's files to the three-argument run, which stores
 * reads-per-million values in a Matrix keyed by barcode and feature, and then writes the matrix
 * through GDCFiles. Failures inside the per-file and per-write steps are collected and printed at
 * the end instead of stopping the run.
 */
package edu.cyneren.bcb.gdc.download.mirna;

import edu.cyneren.bcb.gdc.download.FileIdTo;
import edu.cyneren.bcb.gdc.download.GDCFiles;
import edu.cyneren.bcb.gdc.download.GDCManifestDownload;
import edu.cyneren.bcb.gdc.download.Matrix;
import edu.cyneren.bcb.gdc.download.methylation.MethylationTXT;
import edu.cyneren.bcb.gdc.download.rnaseq.RnaseqTXT;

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
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class MirnaTXT
{
    /**
     * Returns the matrix files written, one per disease that succeeded; returns an empty list when
     * the input directory is missing or when the output stub's parent directory already exists.
     */
    public static ArrayList<File> processDirectory( File theInputDirectory, 
        String theOutputMatrixFileStub, File theManifestFile, File theInputFilenameTo, 
        File theOutputFilenameTo, boolean theLegacyFlag, File theBatchFile )
        throws java.io.IOException, Exception
    {
        ArrayList<File> output = new ArrayList<>();
        
        if( ! theInputDirectory.exists() ) {
            GDCManifestDownload.printLn( "MirnaTXT input "
                 +theInputDirectory+ " does not exist, skipping" );
            return output;
        }
        
        if( new File(theOutputMatrixFileStub).getParentFile().exists() ) {
            GDCManifestDownload.printLn( "MirnaTXT output exists, skipping" );
            return output;
        }
        
        GDCManifestDownload.printLn( "MirnaTXT evaluating "+theInputDirectory );

        // Synchronized because the parallel stream lambdas below add to it from several threads.
        final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        
        int desiredParallelism = 5;
        GDCManifestDownload.printLn("PARALLEL-THREADS = "+desiredParallelism); 
        // The common ForkJoinPool reads this property when it is first created, so it only takes
        // effect if no parallel stream has run earlier in the JVM.
        System.setProperty( "java.util.concurrent.ForkJoinPool.common.parallelism", 
            String.valueOf(desiredParallelism) );
                
        final AtomicLong counter = new AtomicLong(0);
        
        GDCManifestDownload.printLn( "MirnaTXT collect filename to barcode" );
        final FileIdTo fileIdTo = new FileIdTo();
        fileIdTo.getFilenameTo( theManifestFile, theInputFilenameTo,
             theOutputFilenameTo, theLegacyFlag, theBatchFile );
        
        // The TreeSet removes duplicate disease names and orders them, so each disease is
        // processed once, alphabetically.
        final SortedSet<String> diseases = Collections.synchronizedSortedSet(new TreeSet<>());
        diseases.addAll(fileIdTo.mUuidToDisease.values());
        
        GDCManifestDownload.printLn( "MirnaTXT collect features" );
        final SortedSet<String> features = Collections.synchronizedSortedSet(new TreeSet<>());
        
        counter.set(0);
        final File[] files = theInputDirectory.listFiles();
        // First pass: every file in the directory contributes feature names, whatever its disease.
        Arrays.asList( files ).parallelStream().forEach( txtFile -> 
        {
            long count = counter.incrementAndGet();
            // Progress is logged on every hundredth file, e.g. counts 100, 200 and 300.
            if( 0 == (count%100) ) {
                GDCManifestDownload.printLn( "counter = "
                    +count+ " of "+files.length );
            }

            try {
                MirnaTXT.run( txtFile, features );
            } catch( Exception exp1 ) {
                errors.add( exp1 );
            }
            
        } );
        
        GDCManifestDownload.printLn( "MirnaTXT process diseases" );
        
        for( String myDisease: diseases ) {
            final AtomicLong fileCounter = new AtomicLong(0);
            // Collects the project names of the files matched for this disease; first() below
            // names the output, and if no file matched it throws, which lands in errors.
            final SortedSet<String> project = Collections.synchronizedSortedSet(new TreeSet<>());
            
            GDCManifestDownload.printLn( "MirnaTXT::processDirectory process disease "+myDisease );

            TreeSet<String> sampleNames = fileIdTo.getSampleNames( myDisease, theInputDirectory );
                                    
            // Rows come from the features of all files, not only this disease's, so every disease
            // matrix has the same row set.
            final Matrix newMatrix = new Matrix( sampleNames, new TreeSet<>(features), false );
        
            counter.set(0);
            File[] diseaseFiles = theInputDirectory.listFiles();
            // Second pass: all files are listed again and filtered to the current disease by their
            // manifest UUID.
            Arrays.asList( diseaseFiles ).parallelStream().forEach( txtFile -> {
                
                long count = counter.incrementAndGet();
                if( 0 == (count%100) ) {
                    GDCManifestDownload.printLn( "counter = "
                        +count+ " of "+diseaseFiles.length );
                }
                
                try {
                    // The UUID is upper-cased to match the map keys; a file name absent from the
                    // manifest makes get return null, and the resulting exception is recorded in
                    // errors.
                    String uuid = fileIdTo.mManifest.mFilenameToUuid.get(txtFile.getName()).toUpperCase();
                    String disease = fileIdTo.mUuidToDisease.get(uuid);
                    if( myDisease.equals(disease) ) {
                        GDCManifestDownload.printLn( "processing matched file #"
                            + fileCounter.incrementAndGet() + " of "+sampleNames.size() );
                        String barcode = fileIdTo.mUuidToBarcode.get(uuid);
                        
                        project.add( fileIdTo.mUuidToProject.get(uuid) );
                        
                        // Values go into the shared matrix under this file's barcode as the
                        // sample.
                        MirnaTXT.run( barcode, txtFile, newMatrix );
                    }
                }
                catch( Exception exp1 ) {
                    errors.add( exp1 );
                }            
            });
            
            try {
                File out;
                GDCManifestDownload.printLn( "MirnaTXT::processDirectory project.size()="+project.size() );
                GDCManifestDownload.printLn( "MirnaTXT::processDirectory write "+theOutputMatrixFileStub );
                // Uses the alphabetically first project name when several projects share the
                // disease.
                out = GDCFiles.writeMatrixFileStr( 
                    project.first(), 
                    myDisease, 
                    theOutputMatrixFileStub, 
                    newMatrix 
                );
                    
                output.add( out );
            } catch( Exception exp ) {
                errors.add( exp );
            }
            
        }
        
        // Errors are reported only after every disease has been attempted, so one bad file does
        // not stop the rest.
        for( Exception err: errors ) {
            GDCManifestDownload.printErr( "MirnaTXT::processDirectory errors "+err.getMessage(), err );
        }
                
        return output;
    }
        
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private MirnaTXT()
    {
    }
    
    /**
     * @param theFile
     * @throws java.io.IOException
     * @throws Exception
     */
    public static void run( final File theFile, final SortedSet<String> theFeatures )
        throws java.io.IOException, Exception
    {
        // Stays null until the first non-comment line that does not start with ENSG, which is
        // taken as the header row.
        ArrayList<String> headers = null;
        try( BufferedReader br = Files.newBufferedReader( 
            theFile.toPath(), Charset.availableCharsets().get("UTF-8")) )
        {
            for( String line=br.readLine(); null != line; 
                line=br.readLine() ) 
            {
                // Lines starting with # are skipped before header detection, so they are never
                // taken as headers.
                if( line.startsWith("#") ) {
                    continue;
                }
                
                if( (null == headers) && (! line.startsWith("ENSG")) ) { 
                    headers = new ArrayList<>();
                    // The -1 limit keeps trailing empty columns, so header positions line up with
                    // the data rows split the same way.
                    headers.addAll( Arrays.asList(line.split( "\t", -1 )) );
                    continue;
                }
                
                String[] splitted = line.split("\t", -1);
                // Columns are looked up by header name, so column order in the file does not
                // matter.
                String feature = MethylationTXT.getColumn( "miRNA_ID", splitted, headers );
                String region = MethylationTXT.getColumn( "miRNA_region", splitted, headers );

                // special case
                if( ! "".equals(region) ) {
                    // A region such as "mature,X" appends only the part after the first comma,
                    // giving "ID|X"; another region such as "precursor" gives "ID|precursor", and
                    // an empty region leaves the ID alone.
                    if( region.startsWith("mature") ) {
                        String[] regSplit = region.split(",", -1);
                        // A mature region with no comma makes this index fail, and the catch below
                        // wraps that failure with the file name.
                        feature = feature + "|" + regSplit[1];
                    }
                    else {
                        feature = feature + "|" + region;                    
                    }
                }

                // Cleaning is applied after the region suffix is added, in the same order as in
                // the other run, so feature names match the matrix rows.
                feature = RnaseqTXT.cleanFeature( feature );
                              
                // The sorted set drops duplicates, so a feature repeated across files is stored
                // once.
                theFeatures.add(feature);
            }

        } catch( IOException exp ) {
            // Both catches wrap the failure with the file path so the error list shows which input
            // failed.
            throw new Exception( "For file: "+theFile, exp );        
        } catch( Exception exp ) {
            throw new Exception( "For file: "+theFile, exp );        
        }
    }
    
    /**
     * @param theBarcode
     * @param theFile
     * @param theMatrix
     * @throws java.io.IOException
     * @throws Exception
     */
    public static void run( String theBarcode, final File theFile, final Matrix theMatrix ) 
        throws java.io.IOException, Exception
    {
        // Uses the same header and feature-name parsing as the feature pass, so each name found
        // here is already a row of the matrix.
        ArrayList<String> headers = null;
        try( BufferedReader br = Files.newBufferedReader( 
            theFile.toPath(), Charset.availableCharsets().get("UTF-8")) )
        {
            for( String line=br.readLine(); null != line; 
                line=br.readLine() ) 
            {
                if( line.startsWith("#") ) {
                    continue;
                }
                
                if( (null == headers) && (! line.startsWith("ENSG")) ) { 
                    headers = new ArrayList<>();
                    headers.addAll( Arrays.asList(line.split( "\t", -1 )) );
                    continue;
                }
                
                String[] splitted = line.split("\t", -1);
                String feature = MethylationTXT.getColumn( "miRNA_ID", splitted, headers );
                String region = MethylationTXT.getColumn( "miRNA_region", splitted, headers );

                // special case
                if( ! "".equals(region) ) {
                    if( region.startsWith("mature") ) {
                        String[] regSplit = region.split(",", -1);
                        feature = feature + "|" + regSplit[1];
                    }
                    else {
                        feature = feature + "|" + region;                    
                    }
                }
                
                String valString = MethylationTXT.getColumn( "reads_per_million_miRNA_mapped", splitted, headers );
                // An empty or non-numeric value throws NumberFormatException, which is wrapped
                // with the file name below.
                double value = Double.parseDouble(valString);

                feature = RnaseqTXT.cleanFeature( feature );
                
                // Records the value at the cell for this barcode's column and this feature's row.
                theMatrix.addValue( theBarcode, feature, value );            
            }
        } catch( IOException exp ) {
            throw new Exception( "For file: "+theFile, exp );        
        } catch( Exception exp ) {
            throw new Exception( "For file: "+theFile, exp );        
        }        
    }    
    
}
