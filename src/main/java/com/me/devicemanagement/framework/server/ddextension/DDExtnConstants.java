/*
 * Shared string keys: table, name, column and columns, plus the data-dictionary-extn name. Any
 * implementing class can use them without qualification.
 */
package com.me.devicemanagement.framework.server.ddextension;

public interface DDExtnConstants {
    
    public static final String TABLE = "table";
    public static final String NAME = "name";
    public static final String COLUMN = "column";
    public static final String COLUMNS = "columns";
    public static final String DATA_DICTIONARY = "data-dictionary-extn";
    
}
