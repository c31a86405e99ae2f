/*
 * Supplies the table view of certificate rows, one per resource, and is open only to users in the
 * All_Managed_Computer role. getSelectQuery builds the query over RedhatCertDetails joined to
 * Resource and ResourceLiveStatus. setCriteria limits rows to the current customer and stores
 * per-edition resource counts in the request attribute "redhatResourceCountByEdition", which the
 * column transformer reads while rendering each cell. fetchAndCacheSelectQuery builds a new query
 * on every call instead of reusing one.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class RedhatCertDetailsViewController extends DCViewRetrieverAction  {
    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS = RedhatCertDetailsViewController.class.getName();

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        boolean isAllManagedCompRole = TransformerUtils.isUserInRole(viewCtx.getRequest(), "All_Managed_Computer");
        if (!isAllManagedCompRole) {
            throw new RuntimeException("You are not authorized to access the specified View.");
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RedhatCertDetails"));
        Join resourceJoin = new Join("RedhatCertDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        Join liveStatusJoin = new Join("Resource", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);

        selectQuery.addJoin(resourceJoin);
        selectQuery.addJoin(liveStatusJoin);
        // RESOURCE_ID is selected from all three tables, and each column is aliased by its own
        // toString form before being added. Any alias a cell reads therefore depends on
        // Column.toString.
        List<Column> columnList = Arrays.asList(new Column("RedhatCertDetails", "ID"), new Column("RedhatCertDetails", "EDITION"),                 new Column("RedhatCertDetails", "RESOURCE_ID"),
                new Column("RedhatCertDetails", "VENDOR_URL"), new Column("RedhatCertDetails", "CLIENT_CERT"),new Column("RedhatCertDetails", "CLIENT_KEY"),
                new Column("RedhatCertDetails", "CA_CERT"), new Column("RedhatCertDetails","EXPIRY_DATE"), new Column("RedhatCertDetails","STATUS_CODE"),
                new Column("RedhatCertDetails", "REMARKS"), new Column("RedhatCertDetails","REMARKS_ARGS"), new Column("RedhatCertDetails", "IS_AUTO_UPLOAD"),
                new Column("Resource", "RESOURCE_ID"),new Column("Resource", "NAME"), new Column("ResourceLiveStatus", "RESOURCE_ID"), new Column("ResourceLiveStatus","STATUS"),
                new Column("ResourceLiveStatus","STATUS_UPDATE_TIME"));

        columnList.forEach(column -> {
            column.setColumnAlias(column.toString());
            selectQuery.addSelectColumn(column);
        });
        return selectQuery;
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        String sourceMethod = "setCriteria";
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
            query.setCriteria(criteria);

            // The map is keyed by edition; an edition with no entry is read as zero by the
            // transformer.
            HashMap<String, Long> resourceCountByEdition = new RedhatPatchService(customerId).getResourceCountOfEditions();
            viewCtx.getRequest().setAttribute("redhatResourceCountByEdition", resourceCountByEdition);
            super.setCriteria(query, viewCtx);

        } catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER,SOURCE_CLASS,sourceMethod,"Exception while adding criteria :: ",e);
        }
    }

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        return this.getSelectQuery(customViewId, viewContext);
    }
}
