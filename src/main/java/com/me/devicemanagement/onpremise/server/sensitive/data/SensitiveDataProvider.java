package com.me.devicemanagement.onpremise.server.sensitive.data;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the sources that read their secret values from database columns.
 */
public abstract class SensitiveDataProvider implements SensitiveData {

    protected static Logger logger = Logger.getLogger(SensitiveDataProvider.class.getName());

    /** The rows of the table that match the criteria; all rows when it is null. */
    protected DataObject getTableDO(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /**
     * The non-empty values of one column of a table. A table that cannot be read is logged and
     * gives no values.
     */
    protected HashSet addData(String tableName, String columnName) {
        HashSet dataList = new HashSet();
        try {
            Iterator rows = getTableDO(tableName, null).getRows(tableName);
            while (rows.hasNext()) {
                Object value = ((Row) rows.next()).get(columnName);
                if (value != null && !value.toString().isEmpty()) {
                    dataList.add(value.toString());
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception while getting " + tableName + "." + columnName, e);
        }
        return dataList;
    }
}
