/*
 * Restricts the data usage list to devices with MANAGED_STATUS 2 and to data entities of the
 * TOTAL_TYPE entity type, ANDed onto whatever criteria the query already carries, before the
 * parent's own setCriteria runs.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.mdm.server.datausage.DataUsageConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DataUsageTRAction extends MDMEmberTableRetrieverAction {

    public Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            // An existing criterion is kept and extended rather than replaced; when there is none,
            // the two new criteria alone are set.
            Criteria finalCriteria = selectQuery.getCriteria();
            Criteria enrolledCriteria = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL, false);
            Criteria entityCriteria = new Criteria(new Column("DataEntity", "ENTITY_TYPE"), DataUsageConstants.DataUsages.DataEntities.TOTAL_TYPE, QueryConstants.EQUAL, false);
            if (finalCriteria != null) {
                selectQuery.setCriteria(finalCriteria.and(enrolledCriteria).and(entityCriteria));
            } else {
                selectQuery.setCriteria(enrolledCriteria.and(entityCriteria));
            }
        } catch (Exception e) {
            // A failure is logged and the parent still runs with the query as it stands.
            logger.log(Level.SEVERE, "Exception in DataUsageTRAction ", e);
        }

        // Runs after the criteria are set, so the parent sees the combined filter.
        super.setCriteria(selectQuery, viewCtx);
    }
}
