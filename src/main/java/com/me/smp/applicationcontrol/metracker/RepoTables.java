package com.me.smp.applicationcontrol.metracker;

/**
 * The tables of application control's application repository that the usage tracker counts: each
 * table, the column counted and the key the count is reported under.
 */
public enum RepoTables {
    PRODUCT("ACPProductDetails", "PRODUCT_ID", "ProductCount"),
    VENDOR("ACPVendorDetails", "VENDOR_ID", "VendorCount"),
    PRODUCT_VENDOR("ACPProductVendorRel", "PRODUCT_VENDOR_ID", "ProductVendorCount"),
    EXECUTABLE("ACPExecutableDetails", "EXECUTABLE_ID", "ExecutableCount"),
    FILE_HASH("ACPFileHashDetails", "FILE_HASH_ID", "FileHashCount");

    public final String repoTable;
    public final String columnName;
    public final String jsonKey;

    RepoTables(String repoTable, String columnName, String jsonKey) {
        this.repoTable = repoTable;
        this.columnName = columnName;
        this.jsonKey = jsonKey;
    }
}
