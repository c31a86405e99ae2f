package com.adventnet.sym.server.activedir.util;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the Active Directory reports: which domains the reports cover, and how many rows of a
 * report view the current login may see.
 */
public class ADReportsUtil {

    private static Logger logger = SyMLogger.getADLogger();

    /**
     * Whether the name (NetBIOS, any case) is an Active Directory domain the server manages.
     */
    public boolean isValidDomain(String domainName) {
        if (domainName == null) {
            return false;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.TRUE, QueryConstants.EQUAL)));
            return !SyMUtil.getPersistence().get(query).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the domain " + domainName, ex);
            return false;
        }
    }

    /**
     * The number of rows of the report view (ViewParams.VIEW_ID) whose resources are mapped to the
     * current login (UserResourceMapping), for a login that does not manage every computer. A view
     * without a definition shows no rows.
     */
    public Integer getRecordCount(Integer viewID) {
        try {
            DataObject viewDO = SyMUtil.getPersistence().get("ViewParams", new Criteria(Column.getColumn("ViewParams", "VIEW_ID"), viewID, QueryConstants.EQUAL));
            if (viewDO.isEmpty()) {
                return 0;
            }
            String viewName = (String) viewDO.getFirstValue("ViewParams", "VIEW_NAME");
            ViewContext viewContext = ViewContext.getViewContext(viewName, null);
            if (viewContext == null) {
                return 0;
            }
            SelectQuery query = new DMViewRetrieverAction().getSelectQuery(null, viewContext);
            String baseTable = viewContext.getModel().getProperty("table");
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            query.addJoin(new Join(baseTable, "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria() == null ? userCriteria : query.getCriteria().and(userCriteria));
            return DBUtil.getRecordCount(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the rows of view " + viewID, ex);
            return 0;
        }
    }
}
