/*
 * Adds select columns for one fixed table to an EcSelectQuery and returns a caller-supplied
 * object, so the fluent chain resumes on whatever type created this helper. Every method goes
 * through the query's selectColumnPart. The column and count methods pass along the
 * ifNotAlreadySelected flag, while all and allPKs do not take it. ifNotAlreadySelected must be
 * called before the column calls it is meant to affect.
 */
package com.me.devicemanagement.framework.server.util.query.select;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;

@SuppressWarnings({"com.google.errorprone.annotations.CheckReturnValue"})
public class EcSelectColumnMethods<RETURN_TYPE> {

    private final EcSelectQuery selectQuery;
    private final String tableName;
    // Set once by ifNotAlreadySelected and never cleared, so it applies to every later column or
    // count call on this instance.
    private boolean isIfNotSelected = false;
    // The object handed back by every selector, which lets the chain continue on the type that
    // created this helper.
    private RETURN_TYPE returnObject;

    public EcSelectColumnMethods(EcSelectQuery selectQuery, String tableName, RETURN_TYPE returnObject) {
        this.selectQuery = selectQuery;
        this.tableName = tableName;
        this.returnObject = returnObject; // Either select column is accessed directly or it can be accessed via modifying...
    }

    @SuppressWarnings("unchecked")
    public EcSelectColumnMethods<RETURN_TYPE> ifNotAlreadySelected() {
        this.isIfNotSelected = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RETURN_TYPE column(final String columnName) {
        selectQuery.selectColumnPart.select(tableName, columnName, this.isIfNotSelected);
        return returnObject;
    }

    @SuppressWarnings("unchecked")
    public RETURN_TYPE columns(final String... columnNames) {
        // Each name goes through the same select call with the same flag, so an empty array
        // selects nothing and just returns the return object.
        for (final String columnName : columnNames) {
            selectQuery.selectColumnPart.select(tableName, columnName, this.isIfNotSelected);
        }
        return returnObject;
    }

    @SuppressWarnings("unchecked")
    public RETURN_TYPE column(final Column column) {
        selectQuery.selectColumnPart.select(column, this.isIfNotSelected);
        return returnObject;
    }

    @SuppressWarnings("unchecked")
    public RETURN_TYPE columns(final Column... columns) {
        for (final Column column : columns) {
            selectQuery.selectColumnPart.select(column, this.isIfNotSelected);
        }
        return returnObject;
    }


    @SuppressWarnings("unchecked")
    public RETURN_TYPE count(final String columnName, final String aliasName) {
        selectQuery.selectColumnPart.selectCount(tableName, columnName, aliasName, this.isIfNotSelected);
        return returnObject;
    }


    // Looks up the table's primary key from metadata and counts its first column under the given
    // alias. For a composite key, only the first key column is counted. If the table has no
    // primary key, nothing is selected. A failed table-definition lookup surfaces as
    // MetaDataException.
    @SuppressWarnings("unchecked")
    public RETURN_TYPE countWithPK(final String alaisName) throws MetaDataException {
        final PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
        if (null != pkd) {
            count((String) pkd.getColumnList().get(0), alaisName);
        }
        return returnObject;
    }

    // Selects every column of the bound table; this path ignores the ifNotAlreadySelected flag.
    @SuppressWarnings("unchecked")
    public RETURN_TYPE all() {
        selectQuery.selectColumnPart.selectAll(tableName);
        return returnObject;
    }

    @SuppressWarnings("unchecked")
    public RETURN_TYPE allPKs() throws MetaDataException {
        selectQuery.selectColumnPart.selectPks(tableName);
        return returnObject;
    }

}
