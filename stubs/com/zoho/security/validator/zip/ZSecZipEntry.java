// Stand-in for the maker's platform security library: one entry of an archive that passed the rule.
package com.zoho.security.validator.zip;

public class ZSecZipEntry {

    private final String name;
    private final boolean directory;

    public ZSecZipEntry(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
