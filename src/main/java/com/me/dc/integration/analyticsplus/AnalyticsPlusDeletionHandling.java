/*
 * Populates the inherited reportBIBaseTable map and restrictedModulesCriteria once, in a static
 * block, so that each listed base table maps to the report tables it feeds. Deletion notifications
 * are requested only when the AnalyticsPlus plugin integration parameter reads as true.
 */
package com.me.dc.integration.analyticsplus;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.integration.AnalyticsPlusDeletionHandlingImpl;

import java.util.Arrays;

public class AnalyticsPlusDeletionHandling extends AnalyticsPlusDeletionHandlingImpl {
	
	static {
		reportBIBaseTable.put("ManagedComputer", Arrays.asList(new String[] {"Computers"}));
		reportBIBaseTable.put("AaaLogin", Arrays.asList(new String[] {"Technicians"}));
		reportBIBaseTable.put("UserResourceMapping", Arrays.asList(new String[] {"Technicians and associated computers"}));
		// Restricts matching to the same three report table names registered in the map above,
		// using an IN comparison on the ReportBIQuery TABLE_NAME column.
		restrictedModulesCriteria = new Criteria(new Column("ReportBIQuery", "TABLE_NAME"), new String[] {"Computers", "Technicians", "Technicians and associated computers"}, QueryConstants.IN);
	}
	
	@Override
	public boolean isAnalyticsPlusIntegrated() {
		String isIntegrated = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlus_Plugin_Enabled");
		if(isIntegrated == null) {
			return false;
		}
		// Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" or
		// "1" counts as not integrated.
		return Boolean.valueOf(isIntegrated);		
	}

	@Override
	public boolean isDeletionNotificationNeeded() {
		if(isAnalyticsPlusIntegrated()) {
			return true;
		}
		return false;
	}
}
