/*
 * Supplies the SQL for views that list a dynamic custom group's members, starting from the group's
 * stored query. For the SWPublishCriteriaGroupComputers view, an SCRITERIA condition is inserted
 * before the final GROUP BY. For non-MSP users who are not admins and lack all-managed scope, a
 * join on UserResourceMapping and a login condition limit the rows.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWCriteriaGroupMemberViewController extends DMSqlViewRetrieverAction
{
    private Logger logger;
    
    public SWCriteriaGroupMemberViewController() {
        this.logger = Logger.getLogger(SWCriteriaGroupMemberViewController.class.getName());
    }
    
    @Override
    public String getSQLString(final ViewContext viewCtx) throws Exception {
        final String uniqueID = viewCtx.getUniqueId();
        final HttpServletRequest request = viewCtx.getRequest();
        final String customGroupId = request.getParameter("customGroupId");
        String sql = DynamicCustomGroupUtil.getDCGSQLQuery(Long.parseLong(customGroupId));
        int groupIndex = sql.lastIndexOf("GROUP BY");
        final StringBuffer cgCriteriaQueryStrBuff = new StringBuffer(sql);
        String value = "";
        final String groupVarCriteria = this.getVariableValue(viewCtx, "SCRITERIA");
        if (groupVarCriteria != null && !groupVarCriteria.equals("")) {
            value = value + " AND " + groupVarCriteria;
        }
        if (groupIndex != -1 && "SWPublishCriteriaGroupComputers".equals(uniqueID) && !value.equals("")) {
            // Both inserts edit the same buffer, so sql always matches its contents and indices
            // found in sql stay valid for the buffer.
            sql = cgCriteriaQueryStrBuff.insert(groupIndex, value).toString();
        }
        final Long loginId = DMUserHandler.getLoginId();
        final Long userScope = DCCoreUserHandler.getLoginScope(loginId);
        if (!CustomerInfoUtil.getInstance().isMSP() && !DMUserHandler.isUserInAdminRole(loginId) && !userScope.equals(DCUserConstants.ALL_MGD_USER)) {
            // Each index is looked up again after the previous insert, because inserted text
            // shifts every later position. The join goes before the first WHERE and the login
            // condition before the last GROUP BY.
            final int updatedWhereIndex = sql.indexOf("WHERE");
            final String joinString = "INNER JOIN UserResourceMapping ON Resource.RESOURCE_ID=UserResourceMapping.RESOURCE_ID ";
            final String loginIdCriteriaString = "AND UserResourceMapping.LOGIN_ID=" + loginId + " ";
            sql = cgCriteriaQueryStrBuff.insert(updatedWhereIndex, joinString).toString();
            final int updatedGroupIndex = sql.lastIndexOf("GROUP BY");
            sql = cgCriteriaQueryStrBuff.insert(updatedGroupIndex, loginIdCriteriaString).toString();
        }
        this.logger.log(Level.INFO, "Query after applying filter criteria  : {0}", sql);
        return sql;
    }
}
