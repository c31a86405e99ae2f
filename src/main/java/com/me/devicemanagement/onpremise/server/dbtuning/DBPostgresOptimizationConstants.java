package com.me.devicemanagement.onpremise.server.dbtuning;

/**
 * Limits of the memory the bundled PostgreSQL server may be given (in GB and percent of the
 * server's RAM).
 */
public class DBPostgresOptimizationConstants {

    /** The memory PostgreSQL gets by default, and the least it may be given, in GB. */
    public static final float DEFAULT_MEMORY_VALUE = 2.0f;

    /** The largest share of the server's RAM PostgreSQL may be given. */
    public static final float MAX_MEMORY_PERCENT = 50.0f;

    /** The table that keeps the memory an administrator gave each database server. */
    public static final String TABLE_NAME = "DBServerOptimization";
}
