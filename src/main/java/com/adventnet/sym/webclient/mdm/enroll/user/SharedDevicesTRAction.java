/*
 * Narrows a table view's select query, then hands it to the parent retriever's setCriteria. If the
 * logged-in user lacks all-device scope, rows are limited to devices mapped to that user. If a
 * "userId" request parameter is given, rows are also filtered on the recent-users USER_ID column.
 * Each filter is ANDed onto the criteria the query already carried, so existing conditions are
 * kept.
 */
package com.adventnet.sym.webclient.mdm.enroll.user;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.role.RBDAUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SharedDevicesTRAction extends MDMEmberTableRetrieverAction{

    Logger LOGGER = Logger.getLogger("MDMEnrollment");

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        HttpServletRequest request = viewCtx.getRequest();
        String userId = request.getParameter("userId");
        try{
            Criteria finalCriteria = selectQuery.getCriteria();

            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The mapping criteria refer to the user-device mapping table, so the join on
            // Resource.RESOURCE_ID must be added before them.
            if(!RBDAUtil.hasUserAllDeviceScopeGroup(loginId,false)){
                selectQuery.addJoin(RBDAUtil.getUserDeviceMappingJoin("Resource", "RESOURCE_ID"));
                Criteria userDeviceCriteria = RBDAUtil.getUserDeviceMappingCriteria(loginId);
                if (finalCriteria != null) {
                    finalCriteria = finalCriteria.and(userDeviceCriteria);
                }
                else {
                    finalCriteria = userDeviceCriteria;
                }
                selectQuery.setCriteria(finalCriteria);
            }
            // A missing parameter or "all" in any letter case skips this filter; for example
            // userId=42 adds USER_ID = 42, ANDed with any scope criteria built above.
            if(userId != null && !userId.equalsIgnoreCase("all")){
                Criteria userCriteria = new Criteria(new Column("MdDeviceRecentUsersInfo","USER_ID"),userId, QueryConstants.EQUAL);
                if (finalCriteria != null) {
                    finalCriteria = finalCriteria.and(userCriteria);
                }
                else {
                    finalCriteria = userCriteria;
                }
                selectQuery.setCriteria(finalCriteria);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception in MTDTr Action ",e);
        }
        super.setCriteria(selectQuery,viewCtx);
    }
}
