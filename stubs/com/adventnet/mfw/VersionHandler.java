// Stands in for the maker's version check contract: the product tells its version and build and
// whether a database of another version can be used.
package com.adventnet.mfw;

public interface VersionHandler {

    String getCurrentVersion();

    boolean isCompatible(String dbVersion);

    long getCurrentBuildNumber();
}
