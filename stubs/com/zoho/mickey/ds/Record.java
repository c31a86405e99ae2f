// Stand-in for the maker's data-access library: one fetched row, by column name.
package com.zoho.mickey.ds;

public interface Record {

    /** How the rows are fetched: all at once into memory, or while the stream is read. */
    enum Type { IN_MEMORY, STREAMING }

    Object getObject(String columnName);

    /** The value as a Long (numbers converted); null when the value is null. */
    Long getAsLong(String columnName);

    boolean hasColumnName(String columnName);
}
