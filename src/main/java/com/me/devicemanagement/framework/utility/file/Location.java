package com.me.devicemanagement.framework.utility.file;

import java.io.File;

/**
 * Where a file is: its path as given.
 */
public class Location {

    private final String location;

    public Location(String location) {
        this.location = location;
    }

    public Location(File file) {
        this(file.getPath());
    }

    /** The file's path. */
    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location;
    }
}
