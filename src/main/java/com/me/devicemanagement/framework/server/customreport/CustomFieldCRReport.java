package com.me.devicemanagement.framework.server.customreport;

import com.adventnet.persistence.DataAccessException;

/**
 * The custom fields (custom columns) in custom reports.
 */
public interface CustomFieldCRReport {

    /** The value a custom column of the table holds where none was given (its default); null for none. */
    Object getCRCustomFieldValues(String tableName, String columnName) throws DataAccessException;
}
