package com.adventnet.sym.webclient.common.metaqueryfw;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.mdm.scalability.metaqueryfw.MDMMetaQueryVRAction;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Meta-query views of the desktop modules: the same wrapping of the base query in a meta query as
 * MDMMetaQueryVRAction (search, sort and page on the base query), where the meta and reference
 * queries do not depend on the request, and the base query is narrowed to the user's computers.
 */
public abstract class DCMetaQueryVRAction extends MDMMetaQueryVRAction {

    private static Logger logger = Logger.getLogger(DCMetaQueryVRAction.class.getName());

    protected abstract SelectQuery getMetaQuery(DerivedTable baseQueryTable);

    protected abstract SelectQuery getReferenceQuery();

    @Override
    protected SelectQuery getMetaQuery(DerivedTable baseQueryTable, ViewContext viewContext) {
        return getMetaQuery(baseQueryTable);
    }

    @Override
    protected SelectQuery getReferenceQuery(ViewContext viewContext) throws Exception {
        return getReferenceQuery();
    }

    /** The query narrowed to the computers the signed-in user may see; throws when that cannot be done. */
    public SelectQuery getRBCAQuery(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            SelectQuery rbcaQuery = WebclientAPIFactoryProvider.getRBCAQuery().getQuery(selectQuery, viewCtx.getRequest());
            if (rbcaQuery != null) {
                return rbcaQuery;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while applying the user's computer scope to the view", e);
            throw new IllegalStateException("Could not apply the user's computer scope to the view", e);
        }
        throw new IllegalStateException("No query for the user's computer scope");
    }

    /**
     * Adds the computers' custom fields (ManagedComputerCustomFields, joined on the query's
     * ManagedComputer or Resource table by RESOURCE_ID) as columns aliased "table.column"; nothing
     * when the query has neither table.
     */
    protected void addComputerCustomColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        String customTable = "ManagedComputerCustomFields";
        String baseTable = null;
        for (Table table : query.getTableList()) {
            String name = table.getTableAlias() != null ? table.getTableAlias() : table.getTableName();
            if ("ManagedComputer".equals(name) || ("Resource".equals(name) && baseTable == null)) {
                baseTable = name;
            }
        }
        if (baseTable == null) {
            return;
        }
        query.addJoin(new Join(baseTable, customTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        List columns = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnsOfTable(customTable);
        if (columns != null) {
            for (Object column : columns) {
                query.addSelectColumn(Column.getColumn(customTable, String.valueOf(column), customTable + "." + column));
            }
        }
    }
}
