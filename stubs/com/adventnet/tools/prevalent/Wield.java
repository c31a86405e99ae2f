// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** Validates a licence file for the product home; this stand-in always refuses. */
    public boolean doValidation(String productHome, String user, String licensePath, boolean gui, boolean upgrade) {
        LUtil.refuse("validated");
        return false;
    }

    /** Loads the installed licence for the product; this stand-in has none to load. */
    public void validateInvoke(String productName) {
        LUtil.refuse("validated");
    }
}
