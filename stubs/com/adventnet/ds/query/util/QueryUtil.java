// Stand-in for the maker's persistence framework (query helpers); no registry serves it.
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

public class QueryUtil {
    private QueryUtil() {
    }

    /** Sets the column's java.sql.Types type and data type name from the table's definition in the database. */
    public static void setType(String tableName, Column column) {
        try {
            setTypeChecked(tableName, column);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setTypeChecked(String tableName, Column column) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
        if (cd == null) {
            throw new QueryConstructionException("Unknown column " + tableName + "." + column.getColumnName());
        }
        column.setType(cd.getSQLType());
        column.setDataType(cd.getDataType());
    }

    /**
     * Queries stored as rows of the view framework's query tables are not held in this database
     * (no such tables in the schema), so none can be rebuilt.
     */
    public static SelectQuery[] getSelectQueryFromDO(DataObject dataObject) throws Exception {
        throw new QueryConstructionException("Stored query definitions are not available in this database");
    }
}
