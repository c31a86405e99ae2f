// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

/** A user a licence file names. */
public class User {

    private String expiryDate;

    public String getExpiryDate() {
        return expiryDate;
    }
}
