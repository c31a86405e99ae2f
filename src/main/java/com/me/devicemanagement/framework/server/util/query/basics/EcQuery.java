/*
 * Root contract for the fluent query wrappers: it supplies the base table that criteria helpers
 * use for column-only calls and a database-type check, and PRE_DEF holds a static factory for an
 * add-or-update builder.
 */
package com.me.devicemanagement.framework.server.util.query.basics;

import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.query.predef.addorupdate.AddOrUpdatePersistenceChooser;

public interface EcQuery<QUERY_TYPE extends EcQuery<QUERY_TYPE>> {

    Table getBaseTable();

    boolean isPostgres();

    class PRE_DEF {

        public static AddOrUpdatePersistenceChooser addOrUpdate(String tableName) {
            return new AddOrUpdatePersistenceChooser(tableName);
        }
    }
}
