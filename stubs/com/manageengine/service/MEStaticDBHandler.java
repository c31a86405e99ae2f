// Stand-in for the maker's agent framework: which agent each agent depends on
// (table MeAplAgentDependenciesMapping).
package com.manageengine.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MEStaticDBHandler {

    private static final MEStaticDBHandler INSTANCE = new MEStaticDBHandler();

    public static MEStaticDBHandler getInstance() {
        return INSTANCE;
    }

    /** Every MeAplAgentDependenciesMapping row: APPLICATION_AGENT_ID and DEPENDENCIES_APPLICATION_ID. */
    public DataObject getAllDependencies() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MeAplAgentDependenciesMapping"));
        query.addSelectColumn(Column.getColumn("MeAplAgentDependenciesMapping", "*"));
        return DataAccess.get(query);
    }
}
