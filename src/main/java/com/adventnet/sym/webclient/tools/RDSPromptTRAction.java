/*
 * Filters the RDS prompt table view from request parameters before the superclass applies its own
 * criteria. When isPromptPermanent is 1, any existing criteria are replaced by a fixed RESOURCE_ID
 * match on RDSExcludeComputers. A platform parameter other than absent, empty or "-1" then adds an
 * OS_PLATFORM_ID equality, ANDed with whatever criteria exist.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RDSPromptTRAction extends DCViewRetrieverAction {

    protected Logger logger = Logger.getLogger("RDSLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            Integer isPromptPermanent = 0;
            if (request.getParameter("isPromptPermanent") != null) {
                // A non-numeric value throws NumberFormatException, which the catch below logs;
                // the query criteria are then left as they were.
                isPromptPermanent = Integer.parseInt(request.getParameter("isPromptPermanent"));
            }
            logger.log(Level.FINE, " RDSPromptTRAction::setCriteria---->isMakePermanent : {0}", isPromptPermanent);
            Criteria criteria = selectQuery.getCriteria();
            // Any other value, including the default 0, keeps the criteria already on the query.
            if (isPromptPermanent == 1) {
                criteria = new Criteria(new Column("RDSExcludeComputers", "RESOURCE_ID"), "-50", QueryConstants.EQUAL);
            }
            // Platform filter
            String platform = request.getParameter("platform");
            // "-1", "" and an absent parameter all mean no platform filter, for example platform=3
            // adds OS_PLATFORM_ID = 3.
            if (platform != null && !platform.equals("-1") && !platform.equals("")) {
                Long platformID = new Long(platform);
                Criteria platformCriteria = new Criteria(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"), platformID, QueryConstants.EQUAL, false);
                if (criteria != null) {
                    if (platformCriteria != null) {
                        criteria = criteria.and(platformCriteria);
                    }
                }
                else {
                    criteria = platformCriteria;
                }
            }
            selectQuery.setCriteria(criteria);
            logger.log(Level.FINE, "New Criteria  : {0}",criteria);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id : {0} \n sqlQuery : {1}", new Object[]{viewCtx.getUniqueId(), sqlQuery});

        } catch (Exception ex) {
            // After a failure the superclass call below still runs, with the query in whatever
            // state it was left.
            logger.log(Level.WARNING, "Exception occured while setting criteria for remote control view  ", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

}
