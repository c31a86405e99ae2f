/*
 * Maps a custom-fields table name, compared case-insensitively, to a storage folder name and a key
 * column name; both methods test the same two tables in the same order, so any other table name
 * gets the software values, and a null name throws NullPointerException.
 */
package com.me.dcop.customcolumn.api.core;

/**
 * Class Description:- To retrieve the folder name and columnName for a custom fields table
 */
public class CustomResourceFinder {
    public static String getFolderName(String tableName){
        if (tableName.equalsIgnoreCase("ManagedComputerCustomFields")) {
            return "Computer";
        } else if (tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
            return "Customer";
        }
        // Fallback for every name other than the computer and customer tables.
        return "Software";
    }

    public static String getColumnName(String tableName){
        if (tableName.equalsIgnoreCase("ManagedComputerCustomFields")) {
            return "RESOURCE_ID";
        } else if (tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
            return "CUSTOMER_ID";
        }
        return "SOFTWARE_ID";
    }
}
