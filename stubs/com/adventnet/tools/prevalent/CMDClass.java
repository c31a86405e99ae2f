// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {

    /** The users a licence file names; this stand-in reads no licence file and refuses (unchecked). */
    public Vector getUserList(String licensePath) {
        throw new IllegalStateException(LUtil.refuse("read").getMessage());
    }
}
