// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

public class InputFileParser {

    private DataClass dataClass;

    /** Parses a licence file; this stand-in reads no licence file and refuses. */
    public InputFileParser(String licensePath) throws Exception {
        throw LUtil.refuse("read");
    }

    public DataClass getDataClass() {
        return dataClass;
    }
}
