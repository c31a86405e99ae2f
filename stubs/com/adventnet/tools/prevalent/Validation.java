// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

public class Validation {

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    /** Installs a validated licence file; no file is ever validated here, so this refuses. */
    public void copyLicenseFile(String productHome, String licensePath) throws Exception {
        throw LUtil.refuse("installed");
    }
}
