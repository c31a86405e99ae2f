// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

public class WebLicenseUpgrade {

    public WebLicenseUpgrade(String productHome, String licenseDir, String licensePath) {
        LUtil.refuse("validated");
    }

    /** Whether the licence file is valid; this stand-in always refuses. */
    public boolean isValidLicense() {
        return false;
    }
}
