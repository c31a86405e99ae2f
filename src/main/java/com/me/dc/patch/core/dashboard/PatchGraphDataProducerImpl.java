/*
 * Supplies patch dashboard chart data to the graph framework by sending each graph id to a
 * PatchDashboardUtil query or to ComplianceService. Each method reads the current customer id and
 * login id on every call and passes them to the query. getGraphValues returns name-to-count maps.
 * getGraphColumnsWithValues returns graph entries and hands unknown ids to the parent producer.
 * getGraphDataForHeatMap wraps matrix counts in a single heatmap chart object.
 */
package com.me.dc.patch.core.dashboard;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.patch.api.v1.service.ComplianceService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PatchGraphDataProducerImpl extends GraphDataProducer {
	
	/**
	 * Adds nothing of its own: chart properties come entirely from the parent producer.
	 */
	@Override
	public HashMap<String, String> getChartProps(String chartId, HashMap paramInfo)
			throws Exception {
		HashMap<String, String> chartProps = null;
		chartProps = super.getChartProps(chartId, paramInfo);
		return chartProps;
	}
	
	@Override
	public HashMap<String, Long> getGraphValues(String graphId, HashMap parameterHash) throws Exception {
        HashMap<String, Long> data = null;

        Long techId = null;
        Long custId = null;
        Long resourceId = null;
        // The customer id and login id scope every dashboard query below, so the same graph id can
        // yield different counts for different logins.
        custId = CustomerInfoUtil.getInstance().getCustomerId();
        techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        // A resourceId value that is not numeric makes parseLong throw NumberFormatException,
        // which propagates to the caller.
        if (!parameterHash.isEmpty() && parameterHash.containsKey("resourceId")) {
            resourceId = Long.parseLong(parameterHash.get("resourceId").toString());
        }

        // There is no default branch, so an unrecognised graph id returns null rather than an
        // empty map, and a null graphId throws NullPointerException at the switch.
        switch(graphId) {

            case "severity_counts" : data = PatchDashboardUtil.getInstance().getPatchSeverityCounts(techId, custId);
                break;
            case "patch_status_summary" : data = PatchDashboardUtil.getInstance().getNWPatchStatusSummary(techId, custId);
                break;
            // The three filters are read as optional strings; an absent key passes null through,
            // but a value of another type throws ClassCastException.
            case "system_health_summary" : 
            		String jsonStr = (String) parameterHash.get("criteriaJSON");
                    String dcViewFilterID = (String) parameterHash.get("dcViewFilterID");
                    String health = (String) parameterHash.get("health");
                data = PatchDashboardUtil.getInstance().getSystemHealthSummary(techId, custId, health,jsonStr, dcViewFilterID);
                break;
            case "system_compliance_graph":
                // Unlike the other cases, the compliance graph receives the whole parameter map
                // and does not use the customer and login ids read above.
                data = new ComplianceService().getTotalCompliancePercentageForSystems(parameterHash);
                break;

        }

        return data;
    }

    @Override
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphId, HashMap parameterHash) throws Exception {
        LinkedList<GraphEntry> graphEntries = new LinkedList<>();
        Long resourceId = null;
        
        if (!parameterHash.isEmpty() && parameterHash.containsKey("resourceId")) {
            resourceId = Long.parseLong(parameterHash.get("resourceId").toString());
        }

        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        // Only two ids are built here; any other id, including unknown ones, is resolved by the
        // parent producer.
        switch(graphId) {
            case "systems_by_os" : graphEntries = PatchDashboardUtil.getInstance().getComputerCountByOSGraphEntries(techId, custId);
                break;
            case "windows10_systems_by_version" : graphEntries = PatchDashboardUtil.getInstance().getWindows10SystemsByVersion(techId, custId);
                break;
            default:
                graphEntries = super.getGraphColumnsWithValues(graphId, parameterHash);
                break;            
        }
        
        // Users who can read reports but not patch management see the entries without drill-down
        // links. For example, roles [Report_Read] clear every action link, while [Report_Read,
        // PatchMgmt_Read] keep them.
        List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
		Boolean isReportRead=!roles.contains("PatchMgmt_Read") && roles.contains("Report_Read");
		if(isReportRead){
			for(GraphEntry graphEntry : graphEntries){
				graphEntry.setActionLink(null);
			}
		}
		
        return graphEntries;
    }
    
    /**
     * Produces [{"type":"heatmap","data":[matrix]}], where matrix is the array returned for the
     * graph id. An unknown id leaves matrix as an empty array instead of failing.
     */
    public JSONArray getGraphDataForHeatMap(String graphId, HashMap parameterHash) throws Exception {

        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type","heatmap");
        JSONArray dataArray = new JSONArray();


        switch(graphId) {

            case "missing_patches_by_approval_time_matrix" : dataArray = PatchDashboardUtil.getInstance().getApprovedPatchMatrixCounts(techId, custId);
                break;
            case "missing_patches_by_released_time_matrix" : dataArray = PatchDashboardUtil.getInstance().getReleasedPatchMatrixCounts(techId, custId);
                break;

        }
        // The matrix is nested one extra level inside "data", so the chart receives a list
        // containing a single matrix.
        JSONArray dataArrOuter = new JSONArray();
        dataArrOuter.add(dataArray);
        chartObj.put("data",dataArrOuter);
        chartDataArray.add(chartObj);
        return chartDataArray;
    }

}
