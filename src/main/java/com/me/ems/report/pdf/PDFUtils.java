package com.me.ems.report.pdf;

import com.me.ems.report.ReportUtils;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.simple.parser.JSONParser;

public class PDFUtils {

    private static PDFUtils pdfUtils;

    private PDFUtils() {

    }

    /**
     * Creates the shared instance on the first call and returns it afterwards.
     */
    public static PDFUtils getInstance() {

        if(pdfUtils == null) {
            pdfUtils = new PDFUtils();
        }
        return pdfUtils;
    }


    /**
     * Returns defaultValue when the map is null or the key maps to null; a key that is present
     * with a null value also yields the default.
     */
    public static Object getOrDefault(HashMap hash, Object key, Object defaultValue) {

        return hash != null ? hash.get(key) != null ? hash.get(key) : defaultValue : defaultValue;
    }


    /**
     * The path must resolve under the installation directory. Any failure, including a rejected
     * path, becomes a PDFException, and the top-level JSON must be an object or the cast fails.
     */
    public static HashMap parseJSON(String fileName) throws PDFException {
        HashMap jsonObject = null;
        try {

            // reject paths that resolve outside the installation directory
            if(!new File(fileName).getCanonicalPath().startsWith(ReportUtils.getAbsoluteHomeDir())) {
                throw new Exception("Filepath is outside of the target dir: " + fileName);
            }
            JSONParser parser = new JSONParser();
            try (FileReader reader = new FileReader(fileName)) {
                jsonObject = (HashMap) parser.parse(reader);
            }

        } catch (Exception e) {
            throw new PDFException("JSON parse exception", e);
        }
        return jsonObject;
    }


    /**
     * It is similar to Object.assign of Javascript.
     * The difference between deepAssign & object.assign is, the latter modifies the original object. Whereas
     * this method of deepAssign return a new HashMap instance.
     *
     * @param destination HashMap that would act as destination for all keys present in source
     * @param source HashMap that acts as source, so that each key content will be injected into destination
     * @return a new HashMap holding the merged content of destination and source
     */
    public HashMap deepAssign(HashMap destination, HashMap source) {

        // This is a shallow copy: nested maps that source does not touch are still shared with
        // destination.
        HashMap destinationCloned = new HashMap();
        destinationCloned.putAll(destination);

        Iterator<String> keys = source.keySet().iterator();

        /*
         * Copy each key of 'source' into the clone of 'destination' (destinationCloned).
         * If both the destination and source contents of a key are HashMaps, merge them by invoking this
         * method recursively.
         */
        while (keys.hasNext()) {
            String key = keys.next();
            if(source.containsKey(key)) {
                Object destinationItem = destinationCloned.get(key);
                Object sourceItem = source.get(key);
                // Only a map on both sides is merged recursively; any other source value,
                // including null or a list, replaces the destination value.
                if(destinationItem instanceof HashMap && destinationItem != null && !(destinationItem instanceof List)) {
                    // call this method recursively as destination key is of type HashMap and it doesn't contain a list
                    if(sourceItem instanceof HashMap && sourceItem != null) {
                        // Recursively call the deepAssign to merge the nested maps
                        HashMap childDestination = this.deepAssign((HashMap) destinationItem, (HashMap) sourceItem);
                        destinationCloned.put(key, childDestination);
                    }
                    else {
                        destinationCloned.put(key, sourceItem);
                    }

                }
                else {
                    // Copy the source value as it is
                    destinationCloned.put(key, sourceItem);
                }
            }

        }
        return destinationCloned;
    }

}
