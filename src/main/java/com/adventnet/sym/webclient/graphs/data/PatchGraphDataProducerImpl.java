/*
 * Supplies chart labels, graph entries and raw counts for the patch-management dashboard graphs,
 * on top of the generic GraphDataProducer. getChartProps first checks that the caller may view the
 * chart, answers title and axis labels itself for two operating-system charts, and passes every
 * other chart to the superclass. getGraphValues picks a data source by graph name: stored severity
 * counts, task deployment counts, agent last-contact rows, BIOS data, filter-driven helper
 * queries, or the technician's scope report row. It returns a name-to-count map, or null when
 * there is nothing to show. getGraphColumnsWithValues either builds GraphEntry lists itself or
 * takes the superclass entries and rewrites their action links or drops some of them by name.
 * changeCGFilter and changeSearchValForCGFilter adjust custom-group filter criteria before they
 * reach the filter-driven helpers.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.report.ScopePatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchGraphUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.patch.api.v1.service.ComplianceService;
import com.me.dc.patch.core.graphs.GraphAuthorizationUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSUtils;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Graph data producer for patch graphs. Each public method dispatches on the graph or chart name,
 * mostly case-insensitively, and falls back to the superclass for any name it does not handle.
 */
public class PatchGraphDataProducerImpl extends GraphDataProducer {

    /**
     * Checks authorization before anything else, so a caller who fails the check gets a
     * DCAPIException with UAC_UNAUTHORIZED and no labels are looked up. Labels for systems_by_os
     * and windows10_systems_by_version come from I18N keys here; every other chart name takes its
     * properties from the superclass. The agent_not_in_contact_summary chart also needs a
     * collectionID parameter, and access to that collection is validated after the properties are
     * built.
     */
    @Override
    public HashMap<String, String> getChartProps(String chartName, HashMap parameterMap) throws Exception {

        boolean validUser = new GraphAuthorizationUtil().checkIfValidUser(chartName);
        if (!validUser) {
            throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "Access denied", new String[0]);
        }

        HashMap<String,String> chartProps = null;
        if (chartName.equalsIgnoreCase("systems_by_os")) {
            chartProps = new HashMap<String,String>();
            chartProps.put("title", I18N.getMsg("dc.wc.inv.common.Computers_ByOperatingSystem"));
            chartProps.put("xaxislabel", I18N.getMsg("dc.common.OPERATING_SYSTEM"));
            chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_COMPUTERS"));
        } else if(chartName.equalsIgnoreCase("windows10_systems_by_version")){
            chartProps = new HashMap<String,String>();
            chartProps.put("title", I18N.getMsg("dc.patch.graph.windows10_computers"));
            chartProps.put("xaxislabel", I18N.getMsg("dc.common.VERSION"));
            chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_COMPUTERS"));
        }else{
            chartProps = super.getChartProps(chartName, parameterMap);
        }
        // This check runs after the properties are chosen, so a caller denied access to the
        // collection gets the exception raised by the validation call instead of any properties.
        if(chartName.equalsIgnoreCase("agent_not_in_contact_summary")){
            boolean isAPD=false;
            // collectionID must be a numeric string; Long.parseLong throws NumberFormatException
            // when it is absent or not a number.
            long collectionId = Long.parseLong((String)parameterMap.get("collectionID"));
            // The collection is classified first because the access validation below takes that
            // flag together with the collection id.
            isAPD = new ConfigurationUtil().isAPDCollection(collectionId);//No I18N
            new DeploymentViewControllerUtil().validateUserAccessForCollection(isAPD,collectionId); //No I18N
        }
        return chartProps;
    }

    /**
     * Returns the entries a chart draws, each with a name, label, value, color and optional action
     * link. The two operating-system graphs are built here from PatchConfigUtil maps. Deployment,
     * network scan, patch status and system health graphs start from the superclass entries and
     * then get their links rewritten or some entries removed. Any other graph name returns the
     * superclass entries unchanged.
     */
    @Override
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        LinkedList<GraphEntry> graphEntries = new LinkedList<GraphEntry>();
        PatchConfigUtil configUtil = new PatchConfigUtil();
        // Read once per call; only callers holding the PatchMgmt_Read role get drill-down links on
        // the two operating-system graphs, and entries for other callers are left without a link.
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        boolean isPatchUser = DMUserHandler.isUserInRole(loginID, "PatchMgmt_Read");
        if (graphName.equalsIgnoreCase("systems_by_os")) {
            HashMap<String, Long> graphData = new HashMap<String, Long>();
            graphData = configUtil.getSystemsGraphbyOS();
            // The color index moves on only after an entry with a positive count, so a zero-count
            // entry shares its color with the next entry. For counts 0, 5, 3 the colors used are
            // 0, 0 and 1.
            int colorCnt = 0;
            GraphUtil gUtil = GraphUtil.getInstance();
            // Entries follow the iteration order of the map's key set and are not sorted, unlike
            // the Windows 10 version list below.
            ArrayList<String> osList = new ArrayList<String>(graphData.keySet());
            for (int i = 0; i < osList.size(); i++) {
                String osName = osList.get(i);
                // The stored count is converted to int here and widened back to Long for the entry
                // value.
                int osCount = Integer.valueOf(graphData.get(osName).toString());
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName(osName);
                gEntry.setLabel(osName);
                gEntry.setValue(Long.valueOf(String.valueOf(osCount)));
                gEntry.setColor(gUtil.getColorFromColorMap(colorCnt));
                if (isPatchUser) {
                    gEntry.setActionLink("/webclient#/uems/patch-mgmt/systems/managed-systems?osCategory=" + osName);
                }
                graphEntries.add(gEntry);
                if (Long.valueOf(String.valueOf(osCount)) > 0) {
                    colorCnt++;
                }
            }
        } else if (graphName.equalsIgnoreCase("windows10_systems_by_version")) {
            HashMap<String, Long> graphData = new HashMap<String, Long>();
            graphData = configUtil.getWin10SystemsGraphbyOS();
            int colorCnt = 0;
            GraphUtil gUtil = GraphUtil.getInstance();
            ArrayList<String> win10VersionList = new ArrayList<String>(graphData.keySet());
            // An empty version map still yields exactly one placeholder entry, with empty name,
            // label and link and value 0, so the chart is never handed an empty list.
            if(win10VersionList.isEmpty()){
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName("");
                gEntry.setLabel("");
                gEntry.setValue(Long.valueOf(String.valueOf(0)));
                gEntry.setColor(gUtil.getColorFromColorMap(0));
                gEntry.setActionLink("");
                graphEntries.add(gEntry);
            } else {
                // Versions are sorted as plain strings. Every entry advances the color index
                // whatever its count, so colors follow the sorted order.
                Collections.sort(win10VersionList);
                for (int i = 0; i < win10VersionList.size(); i++) {
                    String win10Version = win10VersionList.get(i);
                    int win10VerCount = Integer.valueOf(graphData.get(win10Version).toString());
                    GraphEntry gEntry = new GraphEntry();
                    gEntry.setName(win10Version);
                    gEntry.setLabel(win10Version);
                    gEntry.setValue(Long.valueOf(String.valueOf(win10VerCount)));
                    gEntry.setColor(gUtil.getColorFromColorMap(colorCnt++));
                    if (isPatchUser) {
                        gEntry.setActionLink("/webclient#/uems/patch-mgmt/systems/managed-systems?" + "win10Version=" + win10Version);
                    }
                    graphEntries.add(gEntry);
                }
            }
        }
        else if(graphName.equalsIgnoreCase("apdDeploymentGraph")) {
            String refresh = (String)parameterMap.get("refresh");
            String platformId = (String)parameterMap.get("platformId");
            String taskName = (String)parameterMap.get("taskName");
            // taskId and deploymentType must both be present; calling toString on a missing value
            // throws, and the exception leaves this method.
            Long taskId = Long.valueOf(Long.parseLong(parameterMap.get("taskId").toString()));
            int deploymentType = Integer.parseInt(parameterMap.get("deploymentType").toString());
            graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
            // Deployment type 1 keeps only the entries whose names contain "publish". Any other
            // type drops those entries and gives each remaining entry a showSystems link carrying
            // a status. Names other than the four deploy statuses get the status "all".
            if(deploymentType!=1) {
                // updateForPublishOnly filters the list in place and returns the same list, so the
                // loop below walks the filtered entries.
                graphEntries = updateForPublishOnly(graphEntries,false);
                //Add action links
                for (int i = 0; i < graphEntries.size(); i++) {
                    GraphEntry gEntry = graphEntries.get(i);
                    if(gEntry.getName().equalsIgnoreCase("deploy_success"))
                        gEntry.setActionLink("function::showSystems::{\"status\":\"success\"}");
                    else if(gEntry.getName().equalsIgnoreCase("deploy_failed"))
                        gEntry.setActionLink("function::showSystems::{\"status\":\"failed\"}");
                    else if(gEntry.getName().equalsIgnoreCase("deploy_in_progress"))
                        gEntry.setActionLink("function::showSystems::{\"status\":\"inProgress\"}");
                    else if(gEntry.getName().equalsIgnoreCase("yet_to_deploy"))
                        gEntry.setActionLink("function::showSystems::{\"status\":\"yetToDeploy\"}");
                    else
                        gEntry.setActionLink("function::showSystems::{\"status\":\"all\"}");
                    // The entry is already changed in place; set only writes the same object back
                    // at the same index.
                    graphEntries.set(i,gEntry);
                }
            } else {
                graphEntries = updateForPublishOnly(graphEntries,true);
            }
        } else if (graphName.equalsIgnoreCase("network_scan_summary")) {
            // Each scan status name is mapped to a graphFilter link carrying a fixed scanStatus
            // code. Entries with other names keep whatever link the superclass gave them.
            graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
            for (int i = 0; i < graphEntries.size(); i++) {
                GraphEntry g = graphEntries.get(i);

                if (g.getName().equalsIgnoreCase("scan_success")) {
                    g.setActionLink("function::graphFilter::{\"scanStatus\":\"228\"}");
                } else if (g.getName().equalsIgnoreCase("scan_failed")) {
                    g.setActionLink("function::graphFilter::{\"scanStatus\":\"226\"}");
                } else if (g.getName().equalsIgnoreCase("scan_inprogress")) {
                    g.setActionLink("function::graphFilter::{\"scanStatus\":\"227\"}");
                } else if (g.getName().equalsIgnoreCase("not_scanned")) {
                    g.setActionLink("function::graphFilter::{\"scanStatus\":\"229\"}");
                }
                graphEntries.set(i, g);
            }
        } else if (graphName.equalsIgnoreCase("patch_status_summary") || graphName.equals("network_patch_status_summary")) {
            graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
            // Callers without PatchMgmt_Read have every entry's link pointed at the
            // vulnerable-patch report instead of the superclass link. The role is checked against
            // DMUserHandler.getLoginId() here, not against the loginID read at the top.
            boolean isPatchRead = DMUserHandler.isUserInRole(DMUserHandler.getLoginId(), "PatchMgmt_Read");
            if (!isPatchRead && (graphEntries != null)) {
                for (GraphEntry g : graphEntries) {
                    g.setActionLink("/webclient#/uems/reports/patch-reports/vulnerable-patch"); //No I18N
                }
            }
        } else if (graphName.equalsIgnoreCase("system_health_summary") || graphName.equals("system_health_summary_vmp")) {
            graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
            boolean isPatchRead = DMUserHandler.isUserInRole(DMUserHandler.getLoginId(), "PatchMgmt_Read");
            // Links are redirected to the system health report in two cases: the caller lacks
            // PatchMgmt_Read, or the deployment is MSP and the request's customerID is the literal
            // "All".
            if ((!isPatchRead && (graphEntries != null)) || (CustomerInfoUtil.getInstance().isMSP() && parameterMap.containsKey("customerID") && parameterMap.get("customerID").equals("All"))) { //No I18N
                for (GraphEntry g : graphEntries) {
                    g.setActionLink("/webclient#/uems/reports/patch/vmp-reports/predefined/system-health-report"); //No I18N
                }
            }
        } else {
            graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
        }
        return graphEntries;
    }

    /**
     * Builds the name-to-count map behind a graph. Any exception inside the dispatch is logged and
     * the map is returned as it stood at that moment, which may be empty or partly filled. Several
     * branches set the map to null to mean "nothing to show". When the vulnerability add-on is
     * enabled, an empty map is also turned into null at the end.
     */
    @Override
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) {
        HashMap<String, Long> data = new HashMap<String, Long>();
        try {
            long dummy = 10;
            Long techID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The customer id may be null, for example when no single customer is selected; the
            // scope query below handles that case separately.
            Long custID = CustomerInfoUtil.getInstance().getCustomerId();
            PatchConfigUtil configUtil = new PatchConfigUtil();
            // Severity counts come from the ScopeSeverityPatchCnt row for the caller's scope. If
            // all five counts are zero the result is null. If no row object comes back, the map
            // stays empty.
            if (graphName.equalsIgnoreCase("severity_counts") || graphName.equals("patch_severity_counts")) {
                DataObject dataObject = getTechSeverityCntDO(techID, custID);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ScopeSeverityPatchCnt");
                    Long critical = null;
                    Long important = null;
                    Long moderate = null;
                    Long low = null;
                    Long unrated = null;
                    if (row != null) {
                        // The columns hold Integer values, which are unboxed and widened to Long
                        // for the map.
                        critical = new Long(((Integer) row.get("CRITICAL_COUNT")).intValue());
                        important = new Long(((Integer) row.get("IMPORTANT_COUNT")).intValue());
                        moderate = new Long(((Integer) row.get("MODERATE_COUNT")).intValue());
                        low = new Long(((Integer) row.get("LOW_COUNT")).intValue());
                        unrated = new Long(((Integer) row.get("UNRATED_COUNT")).intValue());
                    }
                    if (critical == 0 && important == 0 && moderate == 0 && low == 0 && unrated == 0) {
                        data = null;
                    } else {
                        data.put("critical", critical);
                        data.put("important", important);
                        data.put("moderate", moderate);
                        data.put("low", low);
                        data.put("unrated", unrated);
                    }
                }
            }
            else if(graphName.equalsIgnoreCase("apdDeploymentGraph")) {
                String deployStatus = (String) parameterMap.get("deployStatusId");
                String custGrp = (String) parameterMap.get("customGroup");
                Long taskId = Long.parseLong(parameterMap.get("taskId").toString());
                // The defaults 0, 0, -1 and null mean "no filter" for custom group, branch office,
                // live status and domain.
                Long customGroupId = 0l;
                Long branchOfficeId = 0l;
                Long liveStatusFilter = -1l;
                String domain = null;
                // The custom group value "all" counts as no custom-group filter, so customGroupId
                // stays 0.
                if(parameterMap.get("customGroup")!=null && !custGrp.equals("all")) {
                    customGroupId = Long.parseLong(parameterMap.get("customGroup").toString());
                }
                if(parameterMap.get("branchOffice")!=null){
                    branchOfficeId = Long.parseLong(parameterMap.get("branchOffice").toString());
                }
                if(parameterMap.get("domain")!=null){
                    domain = parameterMap.get("domain").toString();
                }
                if(parameterMap.get("liveStatusFilter")!=null){
                    liveStatusFilter = Long.parseLong(parameterMap.get("liveStatusFilter").toString());
                }
                long success = 0;
                long failed = 0;
                long in_progress = 0;
                long total = 0;
                long yetToDeploy = 0;
                // With no status filter and none of the other filters set, counts come from the
                // task-wide summary. Its keys are the lower-cased column names. Failed is the sum
                // of the retry-in-progress and in-progress-failed counts. Systems in progress are
                // then taken out of yet-to-deploy: yet_to_apply 10 with inprogress 3 gives 7.
                if (deployStatus.equals("-1") && customGroupId == 0 && domain == null && branchOfficeId == 0 && liveStatusFilter == -1) { //Graph of all domain,cg for given task
                    JSONObject statusToResJson = configUtil.getSystemCountJsonForTask(taskId);
                    success = statusToResJson.getInt("SUCCESS_COUNT".toLowerCase());
                    failed = statusToResJson.getInt("RETRY_INPROGRESS_COUNT".toLowerCase()) + statusToResJson.getInt("INPROGRESS_FAILED_COUNT".toLowerCase());
                    in_progress = statusToResJson.getInt("INPROGRESS_COUNT".toLowerCase());
                    total = statusToResJson.getInt("TOTAL_TARGET_COUNT".toLowerCase());
                    yetToDeploy = statusToResJson.getInt("YET_TO_APPLY_COUNT".toLowerCase());
                    //exclude in progress systems from yet to deploy count
                    yetToDeploy = yetToDeploy - in_progress;
                }
                else{ //counts filtered by custom group, branch office, domain or live status
                    String retryInProgressStatus = "16";
                    String inProgressWithFailures = "10";
                    String inProgressStatusID = "3";
                    int deployStatusId = Integer.parseInt(deployStatus);
                    JSONObject deployDO = configUtil.getSystemCountJsonForTask(taskId,customGroupId,branchOfficeId,domain,liveStatusFilter);
                    if(deployDO.length()>0) {
                        if(deployStatusId == 6){ //success filter
                            success = deployDO.optLong(deployStatus,0);
                        }else if(deployStatusId == 12){ //yet_to_deploy filter
                            yetToDeploy = deployDO.optLong(deployStatus,0);
                        }else if(deployStatusId == 3){ //in progress filter
                            in_progress = deployDO.optLong(deployStatus,0);
                        }else if(deployStatusId == 16 || deployStatusId == 10){ //failed filter
                            failed = deployDO.optLong(retryInProgressStatus,0) + deployDO.optLong(inProgressWithFailures,0);
                        }else{
                            success = deployDO.optLong("6",0);
                            failed = deployDO.optLong(retryInProgressStatus,0) + deployDO.optLong(inProgressWithFailures,0);
                            in_progress = deployDO.optLong("3",0);
                            yetToDeploy = deployDO.optLong("12",0) - deployDO.optLong(inProgressStatusID,0);
                        }
                        // On the filtered path TOTAL is the sum of the four counts, for example 4
                        // + 1 + 2 + 3 = 10. On the unfiltered path it is the stored target count
                        // instead.
                        total = success+failed+in_progress+yetToDeploy;
                    }else{
                        logger.log(Level.WARNING,"No Data Available");
                    }
                }
                // The three keys containing "publish" carry the same numbers as yet_to_deploy,
                // deploy_success and deploy_failed. The deploy and publish names therefore always
                // show matching counts.
                data.put("deploy_success", success);
                data.put("deploy_failed", failed);
                data.put("deploy_in_progress", in_progress);
                data.put("TOTAL", total);
                data.put("yet_to_deploy", yetToDeploy);
                data.put("yet_to_publish",yetToDeploy);
                data.put("published",success);
                data.put("published_failed",failed);
            }else if(graphName.equalsIgnoreCase("agent_not_in_contact_summary")){
                data=new HashMap<String,Long>();
                // A fresh map is made for this graph. The last-contact rows are fetched once and
                // then counted per bucket.
                DataObject lastContactDO = DeploymentTroubleshootingUtil.getInstance().getAgentLastContactDO(parameterMap);
                // With no contact rows, callers get a zero-filled four-bucket map when the
                // vulnerability add-on is disabled, and null otherwise.
                if(lastContactDO.isEmpty()){
                    if (VMPApplicationAddOnHandler.isVulnerabilityDisabled()) {
                        data.put("7_day_to_15_day",0L);
                        data.put("16_day_to_30_day",0L);
                        data.put("31_day_to_45_day",0L);
                        data.put("greater_45_day",0L);
                    }else{
                        data=null;
                    }
                }else
                {
                    // Each bucket counts the AgentContact rows of the fetched data that match the
                    // criteria built from that bucket's pair of numbers. getRows returns an
                    // iterator, so each count comes from walking it to the end.
                    data.put("7_day_to_15_day",getIteratorSize(lastContactDO.getRows("AgentContact", DeploymentTroubleshootingUtil.getInstance().getLastContactCriteria(7, 9))));
                    data.put("16_day_to_30_day",getIteratorSize(lastContactDO.getRows("AgentContact", DeploymentTroubleshootingUtil.getInstance().getLastContactCriteria(16, 15))));
                    data.put("31_day_to_45_day",getIteratorSize(lastContactDO.getRows("AgentContact", DeploymentTroubleshootingUtil.getInstance().getLastContactCriteria(31, 15))));
                    data.put("greater_45_day",getIteratorSize(lastContactDO.getRows("AgentContact", DeploymentTroubleshootingUtil.getInstance().getLastContactCriteria(46, 0))));
                }
            } else if (graphName.equalsIgnoreCase("secPolicyPendingMacSystems")) {
                // The filter criteria come either from the criteriaJSON parameter or, when that is
                // missing, from the saved view filter with the given id. A saved filter whose
                // "criteria" entry is null leaves the list empty, and the helper then gets no
                // criteria.
                List dcViewFilterCriteriaList = new ArrayList();
                JSONArray criteriaListJSON = new JSONArray();
                String jsonStr = (String) parameterMap.get("criteriaJSON");
                String dcViewFilterID = (String) parameterMap.get("dcViewFilterID");
                //region get criteria JSON string for system view filters
                if (jsonStr == null && dcViewFilterID != null) {
                    JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
                    jsonStr = criteriaJSON.isNull("criteria") ? null : criteriaJSON.toString();
                }

                if (jsonStr != null) {
                    DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(jsonStr);
                    dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                    // Custom-group criteria are rewritten before the list reaches the graph
                    // helper.
                    changeCGFilter(dcViewFilterCriteriaList);
                }
                //endregion
                data = new PatchGraphUtil().updateSecPolicyPendingMacSystemsGraphByFilters(dcViewFilterCriteriaList);
            } else if (graphName.equalsIgnoreCase("biosProtectedSummary")) {
                // The BIOS graph takes three counts from the helper's JSON and adds TOTAL as their
                // sum; for example 5, 2 and 3 give 10. getInt throws when a key is absent, and the
                // outer catch handles that.
                JSONObject chartData = new PatchBIOSUtils().fetchBiosSystemViewGraphData(parameterMap);
                data.put("protected_mapped_machines", (long) chartData.getInt("BIOS_PROTECTED_MAPPED"));
                data.put("protected_unmapped_machines", (long) chartData.getInt("BIOS_PROTECTED_UNMAPPED"));
                data.put("not_protected_machines", (long) chartData.getInt("BIOS_NOT_PROTECTED"));
                int total = chartData.getInt("BIOS_PROTECTED_MAPPED") + chartData.getInt("BIOS_PROTECTED_UNMAPPED") + chartData.getInt("BIOS_NOT_PROTECTED");
                data.put("TOTAL", (long) total);
            } else {
                // Every remaining graph name first loads the ScopePatchReports row for the scopes
                // tied to the technician. If no row comes back, the map stays empty whatever the
                // graph name.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));
                selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
                selectQuery.addJoin(new Join("ScopePatchReports", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), DMUserHandler.getLoginId("PatchMgmt"), QueryConstants.EQUAL);
                // An MSP technician who manages all computers is further limited to the current
                // customer's scope, or to the scopes of all customers when no customer id is set.
                if (CustomerInfoUtil.getInstance().isMSP() && DMUserHandler.isUserManagingAllComputers(techID)) {
                    if (custID != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(custID), QueryConstants.EQUAL));
                    } else {
                        criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerInfoUtil.getInstance().getCustomers()).toArray(), QueryConstants.IN));
                    }
                }
                selectQuery.setCriteria(criteria);
                DataObject patchReportsDO = SyMUtil.getPersistence().get(selectQuery);
                if (!patchReportsDO.isEmpty()) {
                    Row patchReportsRow = patchReportsDO.getFirstRow("ScopePatchReports");
                    if (graphName.equalsIgnoreCase("system_health_summary") || graphName.equals("system_health_summary_vmp")) {
                        long hsysValue = 0, vsysValue = 0, hvsValue = 0, hnvValue = 0;
                        // A health value of "unknown" bypasses the view filters and asks the
                        // helper for unknown-health counts only.
                        String health = (String) parameterMap.get("health");
                        if(health!=null && health.equalsIgnoreCase("unknown")){
                            data = configUtil.updateHealthGraphByFilters(null, null, null, null, "unknown", null);
                        } else {
                            List dcViewFilterCriteriaList = new ArrayList();
                            JSONArray criteriaListJSON = new JSONArray();
                            String jsonStr = (String) parameterMap.get("criteriaJSON");
                            String dcViewFilterID = (String) parameterMap.get("dcViewFilterID");
                            //region get criteria JSON string for system view filters
                            if (jsonStr == null && dcViewFilterID != null) {
                                JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
                                jsonStr = criteriaJSON.isNull("criteria") ? null : criteriaJSON.toString();
                            }

                            if (jsonStr != null) {
                                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(jsonStr);
                                dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                                // Custom-group criteria are rewritten before the health helper
                                // builds its counts.
                                changeCGFilter(dcViewFilterCriteriaList);
                            }
                            //endregion
                            data = configUtil.updateHealthGraphByFilters(dcViewFilterCriteriaList);

                        }
                    } else if (graphName.equalsIgnoreCase("patch_status_summary") || graphName.equals("network_patch_status_summary")) {
                        // These counts are read from the loaded report row and widened to long.
                        long installPatch = ((Integer) patchReportsRow.get("INSTALLED_PATCHES")).intValue();
                        long missingPatch = ((Integer) patchReportsRow.get("MISSING_PATCHES")).intValue();
                        // With the vulnerability add-on enabled, a zero installed and zero missing
                        // count gives null instead of a map of two zeros.
                        Boolean isVMP = new VMPApplicationAddOnHandler().isVulnerabilityEnabled();

                        //With the VMP add-on enabled, an empty patch status graph is not shown
                        if (isVMP && (installPatch == 0 && missingPatch == 0)) {
                            data = null;
                        } else {
                            data.put("installed_patches", installPatch);
                            data.put("missing_patches", missingPatch);
                        }
                    } else if (graphName.equalsIgnoreCase("network_scan_summary")) {
                        List dcViewFilterCriteriaList = new ArrayList();
                        JSONArray criteriaListJSON = new JSONArray();
                        String health = (String) parameterMap.get("health");
                        String scanStatus = (String) parameterMap.get("scanStatus");
                        // Precedence is: an explicit scanStatus, then health "unknown", then the
                        // view filters. Only the first condition that holds is used.
                        if (scanStatus != null) {
                            data = configUtil.updateScanSystemGraphByFilters(null, null, null, null, null, null, null, scanStatus);
                        } else if (health != null && health.equalsIgnoreCase("unknown")) {
                            data = configUtil.updateScanSystemGraphByFilters(null, null, null, "unknown", null, null, null, null);
                        } else {
                            String jsonStr = (String) parameterMap.get("criteriaJSON");
                            String dcViewFilterID = (String) parameterMap.get("dcViewFilterID");
                            //region get criteria JSON string for system view filters
                            if (jsonStr == null && dcViewFilterID != null) {
                                JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
                                jsonStr = criteriaJSON.isNull("criteria") ? null : criteriaJSON.toString();
                            }

                            if (jsonStr != null) {
                                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(jsonStr);
                                dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                            }
                            //endregion
                            changeSearchValForCGFilter(dcViewFilterCriteriaList);
                            // scanFailed set to "true" replaces the parsed filters with a query on
                            // a single fixed scan status.
                            if(parameterMap.get("scanFailed") != null && Boolean.parseBoolean((String)parameterMap.get("scanFailed"))) {
                                data = configUtil.updateScanSystemGraphByFilters(null, "226", null, null, null, null, null, null);
                            } else {
                                data = configUtil.updateScanSystemGraphByFilters(dcViewFilterCriteriaList);
                            }
                        }
                    } else if (graphName.equalsIgnoreCase("vulnerable_computers_dpo")) {
                        data = configUtil.updateHealthGraphByFilters(null, null, null, null, null, null);
                    } else if (graphName.equalsIgnoreCase("missing_patches_by_RT")) {
                        data = configUtil.getMissingPatchesByReleaseTime();
                    } else if (graphName.equalsIgnoreCase("missing_patches_by_AT")) {
                        data = configUtil.getMissingPatchesByApprovedTime();
                    } else if("systemComplianceSummary".equalsIgnoreCase(graphName)) {  // No I18N
                        List dcViewFilterCriteriaList = new ArrayList();
                        JSONArray criteriaListJSON = new JSONArray();
                        String jsonStr = (String) parameterMap.get("criteriaJSON"); // No I18N
                        String dcViewFilterID = (String) parameterMap.get("dcViewFilterID"); // No I18N
                        String branchIdStr = (String) parameterMap.get("branchId"); // No I18N
                        // branchId and compliantStatus are parsed only when present; a non-numeric
                        // value throws NumberFormatException, which the outer catch logs.
                        Long branchId = branchIdStr != null ? Long.valueOf(branchIdStr) : null;
                        String complaintStatusStr = (String) parameterMap.get("compliantStatus"); // No I18N
                        Integer compliantStatus = complaintStatusStr != null ? Integer.valueOf(complaintStatusStr) : null;
                        if (jsonStr == null && dcViewFilterID != null) {
                            JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
                            jsonStr = criteriaJSON.isNull("criteria") ? null : criteriaJSON.toString();
                        }

                        if (jsonStr != null) {
                            DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(jsonStr);
                            dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                            changeCGFilter(dcViewFilterCriteriaList);
                        }
                        // The counts come from the compliance service, which is given the whole
                        // parameter map.
                        data = new ComplianceService().getTotalCompliancePercentageForSystems(parameterMap);
                    } else if ("roComplianceSummary".equalsIgnoreCase(graphName)) { // No I18N
                        List dcViewFilterCriteriaList = new ArrayList();
                        JSONArray criteriaListJSON = new JSONArray();
                        String jsonStr = (String) parameterMap.get("criteriaJSON"); // No I18N
                        String dcViewFilterID = (String) parameterMap.get("dcViewFilterID"); // No I18N
                        if (jsonStr == null && dcViewFilterID != null) {
                            JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
                            jsonStr = criteriaJSON.isNull("criteria") ? null : criteriaJSON.toString();
                        }
                        if (jsonStr != null) {
                            DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(jsonStr);
                            dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                            changeCGFilter(dcViewFilterCriteriaList);
                        }
                        data = new PatchGraphUtil().getROComplianceDetails(dcViewFilterCriteriaList);
                    } else if("patchComplianceGraph".equalsIgnoreCase(graphName)) { // No I18N
                        String criteriaJSONString = (String) parameterMap.get("criteriaJSON"); // No I18N
                        String dcViewFilterID = (String) parameterMap.get("dcViewFilterID"); // No I18N
                        // The saved filter is used only when no criteriaJSON was passed. Its
                        // mapped JSON is turned into text without the null-criteria check the
                        // other branches apply.
                        if((dcViewFilterID != null) && (criteriaJSONString == null)){
                            criteriaJSONString = String.valueOf((DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper()));
                        }
                        data = new ComplianceService().getTotalCompliancePercentage(criteriaJSONString);
                    }
                }
            }
        } catch (Exception ome) {
            // The graph name is logged with the exception; data keeps whatever value it had when
            // the failure happened.
            logger.log(Level.WARNING, "Exception in generating data for patch graph " + graphName, ome);
        }
        new VMPApplicationAddOnHandler();
        // Turns an empty map into null only while the vulnerability add-on is enabled. Without the
        // add-on, an empty map is returned to the caller as is.
        if (VMPApplicationAddOnHandler.isVulnerabilityEnabled() && data != null) {
            if (data.isEmpty()) {
                data = null;
            }
        }
        return data;
    }

    /**
     * Filters the given list in place and returns that same list. With true it keeps only entries
     * whose name contains "publish" (case-sensitive); with false it removes them. For example,
     * "yet_to_publish" is kept with true and dropped with false.
     */
    private LinkedList<GraphEntry> updateForPublishOnly(LinkedList<GraphEntry> graphEntries, boolean isPublishOnly) {
        if (isPublishOnly) {
            graphEntries.removeIf(graphEntry -> !graphEntry.getName().contains("publish"));
        } else {
            graphEntries.removeIf(graphEntry -> graphEntry.getName().contains("publish"));
        }
        return  graphEntries;
    }
    /**
     * Returns the severity-count rows for the caller's scope, or null if any step throws. An MSP
     * technician managing all computers uses the customer's scope, and any other caller uses the
     * technician's own scope. If the summary utility returns a time, the counts for that scope are
     * regenerated first, so the query that follows reads updated values. Only rows with STATUS_ID
     * 202 are selected.
     */
    DataObject getTechSeverityCntDO(Long techID, Long custID) {
        DataObject dataObject = null;
        try {
            Long summaryScopeId;
            if (CustomerInfoUtil.getInstance().isMSP() && DMUserHandler.isUserManagingAllComputers(techID)) {
                summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custID);
            } else {
                summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForTechnician(techID);
            }
            Long summaryTime = PatchSummaryUtil.getInstance().isSeverityCntSummaryGenRequired(summaryScopeId);
            if (summaryTime != null) {
                ScopePatchReportHandler srh = new ScopePatchReportHandler();
                srh.updateSeverityPatchCount(new Long[]{summaryScopeId}, summaryTime);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeSeverityPatchCnt"));
            selectQuery.addSelectColumn(Column.getColumn("ScopeSeverityPatchCnt", "*"));
            Criteria scopeCrit = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "SUMMARY_SCOPE_ID"), (Object) summaryScopeId, QueryConstants.EQUAL);
            Criteria missingCrit = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "STATUS_ID"), (Object) 202, QueryConstants.EQUAL);
            selectQuery.setCriteria(scopeCrit.and(missingCrit));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting severity count data for technician " + techID, e);
        }
        return dataObject;
    }
    /**
     * Counts by consuming the iterator, so it cannot be used again afterwards. An empty iterator
     * gives 0.
     */
    long getIteratorSize(Iterator itr){
        long size = 0;
        while (itr.hasNext()) {
            itr.next();
            size++;
        }
        return size;
    }
    /**
     * A criterion counts as custom-group when its column's DISPLAY_NAME in CRColumns is
     * "dc.admin.cg.CG". For those criteria, the column's data type is read from the table metadata
     * and passed to CustomGroupCoreUtil. The comparator of the object it returns is then changed
     * from "in" to "equal" and from "not in" to "not equal". Other comparators and
     * non-custom-group criteria are left as they are.
     */
    public void changeCGFilter(List<DCViewFilterCriteria> dcViewFilterCriteriaList) throws Exception{
        for(DCViewFilterCriteria dcViewFilterCriteria : dcViewFilterCriteriaList) {
            Row crColumnRow = DBUtil.getRowFromDB("CRColumns", "COLUMN_ID", dcViewFilterCriteria.getColumnID());
            if (crColumnRow.get("DISPLAY_NAME").equals("dc.admin.cg.CG")) {
                String columnDataType = MetaDataUtil.getTableDefinitionByName((String) crColumnRow.get("TABLE_NAME")).getColumnDefinitionByName((String) crColumnRow.get("COLUMN_NAME")).getDataType();
                dcViewFilterCriteria = CustomGroupCoreUtil.changeDCViewFilterCriteria(dcViewFilterCriteria,columnDataType);
                if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("in") ){
                    dcViewFilterCriteria.setComparator("equal");
                }else if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("not in") ){
                    dcViewFilterCriteria.setComparator("not equal");
                }

            }
        }
    }

    /**
     * For custom-group criteria, the search values are parsed as longs, with NumberFormatException
     * for any non-numeric entry. They are expanded through PatchUtils into the set of associated
     * group ids, and that set replaces the criterion's search value as a list. The list entries
     * themselves are updated, since setSearchValue is called on each criterion object in the list.
     */
    public void changeSearchValForCGFilter(List<DCViewFilterCriteria> dcViewFilterCriteriaList) throws Exception{
        for(DCViewFilterCriteria dcViewFilterCriteria : dcViewFilterCriteriaList) {
            if(DBUtil.getValueFromDB("CRColumns", "COLUMN_ID", dcViewFilterCriteria.getColumnID(), "DISPLAY_NAME").equals("dc.admin.cg.CG")) {
                ArrayList<String> searchList = (ArrayList<String>) dcViewFilterCriteria.getSearchValue();
                long[] customGrpArr = searchList.stream().mapToLong(Long::parseLong).toArray();
                Set grpIdSet = PatchUtils.getAllAssociatedGroupId(customGrpArr);
                dcViewFilterCriteria.setSearchValue(Arrays.asList(grpIdSet.toArray()));
            }
        }
    }

}
