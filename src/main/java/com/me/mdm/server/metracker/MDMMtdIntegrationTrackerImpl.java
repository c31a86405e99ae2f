/*
 * Describes a tracking module for MTD integration: one summary group tied to the MTDIntegration
 * table. Its query comes from the named MTD_INTEGRATION_DETAILS entry of MDMCoreQuery.
 */
package com.me.mdm.server.metracker;

import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.metrack.MEModuleQueryTrackerProvider;
import com.me.devicemanagement.framework.server.metrack.METrackGroupToQueryGenerator;
import com.me.devicemanagement.framework.server.metrack.METrackModuleToGroupGenerator;
import com.me.mdm.server.tracker.MDMCoreQuery;

import java.util.Arrays;

public class MDMMtdIntegrationTrackerImpl extends MEMDMTrackerConstants implements MEModuleQueryTrackerProvider {

		/**
		 * Looks up the query by key on every call, so the result is whatever the shared
		 * MDMCoreQuery instance holds at that moment.
		 */
		public SelectQuery isMTDConfigured() {
			SelectQuery sq = MDMCoreQuery.getInstance().getMDMQueryMap("MTD_INTEGRATION_DETAILS");
			return sq;
	 	}
		
		@Override
		public METrackModuleToGroupGenerator getModuleVsQuery() {
			
			// isMTDConfigured() runs while the group is being built. Each call to getModuleVsQuery
			// therefore does a fresh lookup.
			METrackGroupToQueryGenerator summaryGroup = METrackGroupToQueryGenerator.newBuilder()
					.setGroupName(Group.SUMMARY.getGroupName())
					.setTableList(Arrays.asList("MTDIntegration"))
					.setSelectQueryList(Arrays.asList(isMTDConfigured())).build();
			
			// The module holds just the summary group, under the MTDINTEGRATION module name.
			METrackModuleToGroupGenerator mtdIntegrationModuleToGroupGenerator= METrackModuleToGroupGenerator.newBuilder()
					.setModuleName(Module.MTDINTEGRATION_MODULE.getModuleName())
					.setModuleQueryModel(Arrays.asList(summaryGroup)).build();
			return mtdIntegrationModuleToGroupGenerator;
		}
	}
