/*
 * Reads the stored default value for one column of one table from the TableDetails and
 * ColumnDetails metadata, returning null when no metadata row matches.
 */
package com.me.devicemanagement.framework.server.customcolumn;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customreport.CustomFieldCRReport;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class CustomColumnHandlerImpl implements CustomFieldCRReport {

    @Override
    public Object getCRCustomFieldValues(String tableName, String columnName) throws DataAccessException {
        Object defaultValue = null;
        Criteria tableCrit = null;
        Criteria columnCrit = null;
        tableCrit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
        columnCrit = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL, false);
        DataObject columnDetailsDO = null;
        // Both criteria are ANDed, so a row counts only when the table name and the column name
        // match together.
        DataObject defaultValueDO = SyMUtil.getColumnDetailsForColumn(tableCrit.and(columnCrit));
        if (defaultValueDO != null && !defaultValueDO.isEmpty()) {
            // If several ColumnDetails rows match, only the first is read.
            Row defaultValueRow = defaultValueDO.getFirstRow("ColumnDetails");
            defaultValue = defaultValueRow.get("DEFAULT_VALUE");
        }
        // Stays null when the lookup returns nothing or an empty result.
        return defaultValue;
    }

}
