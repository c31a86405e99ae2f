/*
 * A hook that MEModuleCoreQueryExecutor takes from ApiFactoryProvider. It may rewrite each select
 * query and may supply the database connection; when it returns no connection, the executor falls
 * back to its own.
 */
package com.me.devicemanagement.framework.server.metrack;

import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashSet;

public interface DMQueryModifierAPI {

    public SelectQuery modifySelectQuery(SelectQuery sq,METrackGroupToQueryGenerator queryModel);

    public SelectQuery getPrimaryKeyQuery();

    public LinkedHashSet<String> getPrimaryKeyDetails();

    public HashMap getQueryDetails();
    
    public Connection getConnection();
    
    public String getDefaultDate();
    
    public String getDefaultDateFormat();
}
