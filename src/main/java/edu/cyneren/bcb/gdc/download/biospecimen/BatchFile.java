/*
 * Loads a tab-separated file into memory as a column-oriented table and looks up single cells by
 * matching a row ID. The constructor takes the first line as column names and appends each later
 * field to the list of its column, so one row index lines up across all columns. getValue then
 * uses that shared index to move from an ID column to a value column.
 */
package edu.cyneren.bcb.gdc.download.biospecimen;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;

public class BatchFile {
    
    ////////////////////////////////////////////////////////////////////////
    ////////////////   Public Attributes ///////////////////////////////
    public File mFile = null;
    /**
     * Maps each header name to its column values in file order; the TreeMap orders columns by
     * name, not by their file position.
     */
    public TreeMap<String, ArrayList<String>> mDataFrame = null;
    
    public BatchFile(File theFile) throws IOException {
        this.mFile = theFile;
        this.mDataFrame = new TreeMap<>();
        ArrayList<String> headers = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(mFile.toPath(), Charset.availableCharsets().get("UTF-8"))) {
            String line = br.readLine();
            while (null != line) {
                String[] splitted = line.split("\t", -1);
                // An empty map means no header has been read yet, so the first line of the file
                // supplies the column names and creates an empty list for each.
                if (this.mDataFrame.size() == 0) {
                    for (String header : splitted) {
                        headers.add(header);
                        this.mDataFrame.put(header, new ArrayList<>());
                    }
                } else {
                    // Field i goes to the column named by header i; a row with more fields than
                    // headers makes headers.get throw, and a shorter row leaves the remaining
                    // columns one entry short.
                    for (int index = 0; index < splitted.length; index++) {
                        ArrayList<String> al = this.mDataFrame.get(headers.get(index));
                        al.add(splitted[index]);
                        this.mDataFrame.put(headers.get(index), al);
                    }
                }
                line = br.readLine();
            }
        }
    }
    
    /**
     * indexOf returns the first row whose ID matches, so duplicate IDs resolve to the earliest
     * row; e.g. Uuid=[a,b] and Barcode=[x,y] give getValue("Uuid","b","Barcode") = "y".
     */
    public String getValue(String theIdColumn, String theId, String theValueColumn) throws Exception {
        String value = null;
        ArrayList<String> al = this.mDataFrame.get(theIdColumn);
        if (null != al) {
            int index = al.indexOf(theId);
            if (index > -1) {
                al = this.mDataFrame.get(theValueColumn);
                if (null != al) {
                    value = al.get(index);
                } else {
                    throw new Exception("value column " + theValueColumn + " not found");
                }
            } else {
                throw new Exception("id " + theId + " not found in column " + theIdColumn);
            }
        } else {
            throw new Exception("id column " + theIdColumn + " not found");
        }
        return value;
    }
    
    
}
