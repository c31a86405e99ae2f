/*
 * Builds the query criteria that limit report data to one user, adding a module filter on probe or
 * summary instances.
 */
package com.me.dc.integration.analyticsplus;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.api.ReportBICriteriaAPI;

public class ReportBICriteriaApiImpl implements ReportBICriteriaAPI {

	@Override
	public Criteria getCriteria(Long userId) {
		 Criteria userIdCriteria = null;
	        // On an instance that is neither probe nor summary, the user ID alone is the filter.
	        if (!SyMUtil.isProbeInstance() && !SyMUtil.isSummaryInstance()) {
	            userIdCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
	        } else {
	            // Accepts the module named exactly SOM or any module name matching the LIKE
	            // pattern *MDM*, combined as an OR before being ANDed with the user ID.
	            final Criteria moduleCriteria = new Criteria(new Column("DCUserModule", "MODULE_NAME"), new Object[] { "SOM" }, QueryConstants.IN).or(new Criteria(new Column("DCUserModule", "MODULE_NAME"), "*MDM*", QueryConstants.LIKE));
	            userIdCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL).and(moduleCriteria);
	        }
	        return userIdCriteria;
	}
}
