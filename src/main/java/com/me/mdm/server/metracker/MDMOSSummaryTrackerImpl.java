/*
 * Describes an OS summary tracking module with two groups, each built from a named MDMCoreQuery
 * entry. One group pairs the OS version summary query with MdDeviceInfo, and the other pairs the
 * pending OS update query with DeviceAvailableOSUpdates.
 */
package com.me.mdm.server.metracker;

import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.metrack.MEModuleQueryTrackerProvider;
import com.me.devicemanagement.framework.server.metrack.METrackGroupToQueryGenerator;
import com.me.devicemanagement.framework.server.metrack.METrackModuleToGroupGenerator;
import com.me.mdm.server.tracker.MDMCoreQuery;

import java.util.Arrays;

public class MDMOSSummaryTrackerImpl extends MEMDMTrackerConstants implements MEModuleQueryTrackerProvider{

	/**
	 * Fetches the DEVICE_OS_SUMMARY_QUERY entry from the shared MDMCoreQuery instance on each
	 * call.
	 */
	public SelectQuery getOSSummaryQuery() {
		SelectQuery sq = MDMCoreQuery.getInstance().getMDMQueryMap("DEVICE_OS_SUMMARY_QUERY");
		return sq;
	}

	public SelectQuery pendingUpdatesQuery() {
		SelectQuery sq = MDMCoreQuery.getInstance().getMDMQueryMap("PENDING_OS_QUERY");
		return sq;
	}

	@Override
	public METrackModuleToGroupGenerator getModuleVsQuery() {

		// The table list and query list each hold a single item, so MdDeviceInfo is paired with
		// the OS summary query alone.
		METrackGroupToQueryGenerator osVersionSummaryGroup = METrackGroupToQueryGenerator.newBuilder().setGroupName(Group.OS_VERSION_SUMMARY.getGroupName()).setTableList(Arrays.asList("MdDeviceInfo"))
				.setSelectQueryList(Arrays.asList(getOSSummaryQuery())).build();

		// DeviceAvailableOSUpdates is paired with the pending-updates query. Both queries are
		// fetched while getModuleVsQuery runs.
		METrackGroupToQueryGenerator osUpdateGroup = METrackGroupToQueryGenerator.newBuilder().setGroupName(Group.OSUPDATE_DETAILS.getGroupName()).setTableList(Arrays.asList("DeviceAvailableOSUpdates"))
				.setSelectQueryList(Arrays.asList(pendingUpdatesQuery())).build();

		// The groups are passed in order, version summary first and update details second, under
		// the OSSUMMARY module name.
		METrackModuleToGroupGenerator OSSummaryModuleToGroupGenerator = METrackModuleToGroupGenerator.newBuilder().setModuleName(Module.OSSUMMARY_MODULE.getModuleName()).setModuleQueryModel(Arrays.asList(osVersionSummaryGroup, osUpdateGroup)).build();

		return OSSummaryModuleToGroupGenerator;
	}
}
