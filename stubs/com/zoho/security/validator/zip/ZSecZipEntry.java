// Stand-in for the maker's platform security library: one entry of an archive that passed the rule.
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry {

    private final ZipEntry entry;

    public ZSecZipEntry(ZipEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
