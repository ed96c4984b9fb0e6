/*
 * Stores string values in a four-level map keyed by project, disease, barcode and feature,
 * creating each missing level as a synchronized HashMap. addValueByIncrement adds a new value to
 * any existing one, while addValue rejects a second value for the same key. Both methods
 * synchronize on the class, so the lookups and the chain of puts in one call never interleave with
 * another call to either method.
 */
package edu.cyneren.bcb.gdc.download;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GDCMaps
{

    /**
     * Value by addition with map creation.
     * @param theProject
     * @param theDisease
     * @param theBarcode
     * @param theFeature
     * @param theValue
     * @param theProjectToDiseaseToBarcodeToFeatureToValue
     * @throws Exception 
     */
    public static synchronized void addValueByIncrement (
        String theProject, 
        String theDisease, 
        String theBarcode, 
        String theFeature, 
        String theValue, 
        Map<String, Map<String, Map<String, Map<String, String>>>> theProjectToDiseaseToBarcodeToFeatureToValue
    ) throws Exception
    {
        // getOrDefault returns a new, unattached map when a level is missing. The puts at the end
        // attach every level, and they simply re-put levels that already exist.
        Map<String, Map<String, Map<String, String>>> diseaseToBarcodeToFeatureToValue = theProjectToDiseaseToBarcodeToFeatureToValue.getOrDefault (theProject, Collections.synchronizedMap (new HashMap<>()));

        Map<String, Map<String, String>> barcodeToFeatureToValue = diseaseToBarcodeToFeatureToValue.getOrDefault (theDisease, Collections.synchronizedMap (new HashMap<>()));

        Map<String, String> featureToValue = barcodeToFeatureToValue.getOrDefault (theBarcode, Collections.synchronizedMap (new HashMap<>()));

        String value = featureToValue.get (theFeature);
        if (null == value)
        {
            value = theValue;
        }
        else
        {
            // An existing value is added to the new one as doubles and stored in Double.toString
            // form, so "2" followed by "3" gives "5.0". A non-numeric value on either side throws
            // NumberFormatException.
            double mapDbl = Double.valueOf (value);
            double newDbl = Double.valueOf (theValue);
            
            newDbl += mapDbl;
            value = Double.toString (newDbl);
        }

        featureToValue.put (theFeature, value);
        barcodeToFeatureToValue.put (theBarcode, featureToValue);
        diseaseToBarcodeToFeatureToValue.put (theDisease, barcodeToFeatureToValue);
        theProjectToDiseaseToBarcodeToFeatureToValue.put (theProject, diseaseToBarcodeToFeatureToValue);

    }

    /**
     * Value insertion with map creation; a duplicate entry is an error.
     * @param theProject
     * @param theDisease
     * @param theBarcode
     * @param theFeature
     * @param theValue
     * @param theProjectToDiseaseToBarcodeToProbeToValue
     * @throws Exception 
     */
    public static synchronized void addValue (
        String theProject, 
        String theDisease, 
        String theBarcode, 
        String theFeature, 
        String theValue, 
        Map<String, Map<String, Map<String, Map<String, String>>>> theProjectToDiseaseToBarcodeToProbeToValue
    ) throws Exception
    {
        Map<String, Map<String, Map<String, String>>> diseaseToBarcodeToProbeToValue = theProjectToDiseaseToBarcodeToProbeToValue.getOrDefault (theProject, Collections.synchronizedMap (new HashMap<>()));

        Map<String, Map<String, String>> barcodeToProbeToValue = diseaseToBarcodeToProbeToValue.getOrDefault (theDisease, Collections.synchronizedMap (new HashMap<>()));

        Map<String, String> probeToValue = barcodeToProbeToValue.getOrDefault (theBarcode, Collections.synchronizedMap (new HashMap<>()));

        String value = probeToValue.get (theFeature);
        // A duplicate throws before any put, so the nested map is left unchanged and any newly
        // created levels are dropped.
        if (null != value)
        {
            throw new Exception ("Found duplicate entries for " + theBarcode + " and " + theFeature);
        }
        probeToValue.put (theFeature, theValue);

        barcodeToProbeToValue.put (theBarcode, probeToValue);
        diseaseToBarcodeToProbeToValue.put (theDisease, barcodeToProbeToValue);
        theProjectToDiseaseToBarcodeToProbeToValue.put (theProject, diseaseToBarcodeToProbeToValue);
    }

}
