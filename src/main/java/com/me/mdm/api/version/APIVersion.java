/*
 * Parses a version string into three integer parts and orders versions by comparing those parts in
 * turn, from first to last. The exact string "1.4" is handled apart: it marks the instance so that
 * it compares equal to every other version, and its parts are never filled.
 */
package com.me.mdm.api.version;

public class APIVersion implements Comparable<APIVersion> {
    
    public final Integer[] versionParts = new Integer[3];
    private final int maxVersionIndex = 3;
    private boolean fwserver = false;
 
    public APIVersion(final String apiVersion) {
        if(apiVersion.equals("1.4")){
            fwserver = true;
            return;
        }
        // The first character is dropped before splitting, so "v2.1" yields the parts 2 and 1.
        String version = apiVersion.substring(1);
        int noOfParts =  String.valueOf(version).split("\\.").length;
        for (int i = 0; i < noOfParts; i++) {
            versionParts[i] = Integer.valueOf(String.valueOf(version).split("\\.")[i]);
        }
        // Missing trailing parts become zero, so "v2.1" is stored as 2, 1, 0 and compares equal to
        // "v2.1.0".
        for (int i = noOfParts; i < maxVersionIndex; i++) {
            versionParts[i] = 0;
        }
    }
 
    @Override
    public int compareTo(final APIVersion otherVersion) {
        
        if(fwserver || otherVersion.fwserver){
            return 0;
        }else{
            final int compareResult = compareTo(otherVersion, 0);
            // Only the sign of the recursive result is kept, so callers see -1, 0 or 1.
            return compareResult == 0 ? 0 : compareResult > 0 ? 1 : -1;
        }
    }
 
    public int compareTo(final APIVersion otherVersion, final int versionIndex) {
        final int compareResult = versionParts[versionIndex].compareTo(otherVersion.versionParts[versionIndex]);
        if (compareResult == 0) {
            // Equal parts move on to the next index, and equality at the third index means the
            // versions are equal.
            if (versionIndex + 1 < maxVersionIndex) {
                return compareTo(otherVersion, versionIndex + 1);
            } else {
                return 0;
            }
        }
        return compareResult;
    }
}
