/*
 * Runs a scheduled job that copies workstation asset states from the ServiceDesk Plus or
 * AssetExplorer v3 API into the INTEGRATEDAPPLICATIONCOMPUTERS table and can then remove computers
 * marked for removal. executeTask runs the fetch first. getAssetStateFromSDP pages through the
 * workstations API 100 rows at a time and hands each page to updateIntegComputerTable, which
 * matches service tags to inventory computers and writes statuses through the shared
 * SDPAssetStatusManageUtil. addMissingAssetInfoIntegComputer then writes default rows for managed
 * computers the fetch did not touch. invokeCleanupComputers removes STATUS 4 rows only when the
 * fetch updated at least one resource and the cleanup parameter is "true".
 * createOrUpdateRemoveUnmanagedSDPAssetTask registers the hourly schedule whose class name points
 * back to this class.
 */
package com.adventnet.sym.server.mesolutions.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAssetStatusManageUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CleanUpUnmanagedSDPAssetTask implements SchedulerExecutionInterface {

    /**
     * Every step of a run logs to the named SDPIntegrationLog logger, so a whole fetch and cleanup
     * can be followed in that one log.
     */
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");
    /**
     * Used as both the scheduler name and the task name when the schedule is created below.
     */
    public static final String REMOVE_UNMANAGED_ASSET_SCHEDULE = "RemoveUnmanagedSDPAssetScheduler";
    /**
     * The value that response_status[0].status_code must equal for a workstation page to be
     * accepted; any other code ends the whole fetch with an empty set.
     */
    public static final Integer SUCCESS_CODE = 2000;
    /**
     * One helper instance serves all table reads and writes in a run; it is protected, so
     * subclasses can reach it.
     */
    protected SDPAssetStatusManageUtil integAssetDAOUtil = new SDPAssetStatusManageUtil();

    /**
     * Called by the scheduler. The order matters: cleanup selects on STATUS values that the fetch
     * and the missing-row step have just written, so it runs only after the fetch reports success.
     * Boolean.valueOf yields true only for "true" in any case, so a null or other value of
     * UnmanagedSDPAssetScheduleCleanUp skips removal. invokeCleanupComputers catches its own
     * errors, so the first-time flag is cleared even when removal failed.
     */
    @Override
    public void executeTask(Properties taskProps) {
        try {
            logger.log(Level.INFO, "Enter Into Fetch or cleanup by SDPAsset scheduler  : "
                          +"RemoveUnmanagedSDPAssetScheduler ");
            String cleanupJunkAsset = SolutionUtil.getInstance().getIntegrationParamsValue("UnmanagedSDPAssetScheduleCleanUp");
            boolean fetchStatus = invokeUpdateComputers(taskProps);
            if ( fetchStatus && Boolean.valueOf(cleanupJunkAsset)) {
                invokeCleanupComputers(taskProps);
                SolutionUtil.getInstance().updateIntegrationParameter("isVeryFirstTimeSchedule", "false");
                logger.log(Level.INFO,"Very FirstTime Schedule info status updated ..");
            }
            logger.log(Level.INFO, "Exit Fetch or cleanup by SDPAsset scheduler  : "
                          +"RemoveUnmanagedSDPAssetScheduler ");
        } catch (Exception e) {
            // Any exception from either phase is logged here and not rethrown to the scheduler.
            logger.log(Level.WARNING, "Caught exception during multiple domain deletion task", e);
        }
    }

    /**
     * Removes from management each computer whose integration row has STATUS 4 and that also has a
     * DCSDPAssetPostStatus row and an InvComputer row with a usable service tag.
     */
    private void invokeCleanupComputers(Properties taskProps) {
        List<Long> resourceIDs = new ArrayList<>();
        logger.log(Level.INFO, "Entered Into invokeCleanupComputers ");
        try {
            // The acting user comes from the current auth context and is passed to removeComputers
            // for the removal.
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            SelectQuery query = new SelectQueryImpl(Table.getTable("INTEGRATEDAPPLICATIONCOMPUTERS"));
            Criteria criteria = new Criteria(Column.getColumn("INTEGRATEDAPPLICATIONCOMPUTERS","STATUS"),
                                                      Integer.valueOf(4), Criteria.EQUAL);
            // Both joins are inner joins, so a STATUS 4 row without a post-status record or an
            // inventory record is never selected and never removed.
            query.addJoin(new Join(new Table("INTEGRATEDAPPLICATIONCOMPUTERS"), new Table("DCSDPAssetPostStatus"),
                                           new Criteria(new Column("INTEGRATEDAPPLICATIONCOMPUTERS", "RESOURCE_ID"),
                                                                      new Column("DCSDPAssetPostStatus", "RESOURCE_ID"), QueryConstants.EQUAL),
                                                                 Join.INNER_JOIN));
            query.addJoin(new Join(new Table("INTEGRATEDAPPLICATIONCOMPUTERS"), new Table("InvComputer"),
                                           new Criteria(new Column("INTEGRATEDAPPLICATIONCOMPUTERS", "RESOURCE_ID"),
                                                                      new Column("InvComputer", "COMPUTER_ID"), QueryConstants.EQUAL),
                                                                 Join.INNER_JOIN));
            query.addSelectColumn(new Column("INTEGRATEDAPPLICATIONCOMPUTERS", "RESOURCE_ID"));
            query.addSelectColumn(new Column("INTEGRATEDAPPLICATIONCOMPUTERS", "APPLNSERVERSETTINGS_ID"));
            query.addSelectColumn(new Column("InvComputer", "SERVICETAG"));
            query.addSelectColumn(new Column("InvComputer", "COMPUTER_ID"));
            query.setCriteria(criteria);
            DataObject resourceDO = SyMUtil.getPersistence().get(query);
            try {
                Iterator resourceItr = resourceDO.getRows("INTEGRATEDAPPLICATIONCOMPUTERS");

                while (resourceItr.hasNext()) {
                    Row resourceRow = (Row)resourceItr.next();
                    Long resourceid = (Long)resourceRow.get("RESOURCE_ID");
                    // The service tag is read from the InvComputer rows held in the same
                    // DataObject, matched by computer ID, because the iterator walks only the
                    // INTEGRATEDAPPLICATIONCOMPUTERS rows.
                    Criteria crit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"),resourceid, QueryConstants.EQUAL);
                    String serviceTag = (String)resourceDO.getValue("InvComputer", "SERVICETAG", crit);
                    // A null, empty, "-" or "--" tag counts as a placeholder; such computers stay
                    // managed and are only logged.
                    if (serviceTag != null && !serviceTag.isEmpty() && !serviceTag.equals("-") && !serviceTag.equals("--")) {
                        resourceIDs.add(resourceid);
                    } else {
                        logger.log(Level.WARNING, "This resource id {0} has an incorrect service tag [{1}] .", new Object[]{resourceid,
                            serviceTag});
                    }
                }
            } catch (DataAccessException e) {
                // A read failure is logged, and removal below still runs with whatever IDs were
                // gathered before the failure, possibly none.
                logger.log(Level.WARNING, "Exception while Getting Unmanaged Asset  from DB  ", e);
            }
            SoMUtil.getInstance().removeComputers(resourceIDs.toArray(), userID);
            logger.log(Level.INFO, "Unmanaged SDP Asset Removed From Managed Computers List By InvokeCleanupComputer Task : {0}",
                          resourceIDs);
            // This stores only the first non-empty list: once bulkResourceIdCleanup holds a value
            // it is not overwritten here. For example, IDs [101, 205] print as "[101, 205]" and
            // are stored as "101,205". An empty list stores an empty string, so the next run
            // writes again.
            String bulkResourceIdCleanup = SolutionUtil.getInstance().getIntegrationParamsValue("bulkResourceIdCleanup");
            if (bulkResourceIdCleanup == null || bulkResourceIdCleanup.isEmpty()) {
                String cleanupResourceId = resourceIDs.toString().replaceAll("\\[|\\]", "").replace(" ", "");
                SolutionUtil.getInstance().updateIntegrationParameter("bulkResourceIdCleanup", cleanupResourceId);
                logger.log(Level.INFO, "Very First time Removed resource Id's updated into DB {0}", resourceIDs);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while Getting Unmanaged Asset to Remove  ", e);
        }
    }

    /**
     * Returns true only when the fetch updated at least one resource. An empty URL, a failed
     * request, a bad response or zero matches all give false, which also stops cleanup in
     * executeTask.
     */
    private Boolean invokeUpdateComputers(Properties taskProps) {
        logger.log(Level.INFO, "Enter Into Fetch  by SDPAsset scheduler  : invokeUpdateComputers ");
        String baseURL = "";
        try {
            // The chosen base URL is only checked for being non-empty in getAssetStateFromSDP; the
            // requests there pass a relative path to SdpRequestImpl.
            if(SolutionUtil.getInstance().isIntegrationMode()){
                baseURL = SDPNotificationUtil.getInstance().getServiceDeskBaseURL();
            } else {
                baseURL = SDPNotificationUtil.getInstance().getAssetExplorerBaseURL();
            }
            // The row count argument is only logged. The real page size is the 100 hard-coded in
            // getWorkstationCrit and in the index step.
            HashSet<String> updatedResourceIDs = getAssetStateFromSDP(baseURL, 0, 100);
            if (updatedResourceIDs == null || updatedResourceIDs.isEmpty()) {
            	logger.log(Level.INFO, "Fetch Bulk Sync for Asset State Status: False");
                return false;
            }
            logger.log(Level.INFO, "Total updated AssetStateinfo resources : {0}.", updatedResourceIDs.size());
            logger.log(Level.INFO, "Fetch Bulk Sync for Asset State Status: True");
            // This runs only after a non-empty fetch, so computers left out of a failed sync keep
            // their rows unchanged.
            addMissingAssetInfoIntegComputer(updatedResourceIDs);
            logger.log(Level.INFO, "Exit from invokeUpdateComputers ");
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting the asset states from servicedesk plus ", e);
        }
        return false;
    }

    /**
     * Writes a default integration row, with SDP_ASSET_STATE "0", for each managed computer whose
     * ID is not in the fetched set. MANAGED_STATUS 65 maps to STATUS 4, the value
     * invokeCleanupComputers removes, and any other status maps to STATUS 1. Example: with updated
     * {"11","12"}, resource 13 at status 65 becomes RESOURCE_ID "13", STATUS "4", SDP_ASSET_STATE
     * "0".
     */
    private void addMissingAssetInfoIntegComputer(HashSet<String> updatedResourceIDs) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},
                                           Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),
            		updatedResourceIDs.toArray(), Criteria.NOT_IN);
            query.addSelectColumn(new Column("ManagedComputer","RESOURCE_ID","MC_RESOURCE_ID"));
            query.addSelectColumn(new Column("ManagedComputer","MANAGED_STATUS"));
            query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            query.setCriteria(criteria);
            DataObject resourceDO = SyMUtil.getPersistence().get(query);
            ArrayList<Hashtable> assetToTable = new ArrayList<>();
            try {
                Iterator resourceItr = resourceDO.getRows("Resource");
                while (resourceItr.hasNext()) {
                    Hashtable<String, String> assetInfo = new Hashtable<>();
                    Row resourceRow = (Row)resourceItr.next();
                    Long resourceid = (Long)resourceRow.get("RESOURCE_ID");
                    Integer managedStatus = (Integer) resourceDO.getValue("ManagedComputer", "MANAGED_STATUS", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceid.toString(), Criteria.EQUAL));
                    // Resources whose managed status cannot be found in the result are skipped and
                    // get no row.
                    if(managedStatus != null){
                    	if(managedStatus.intValue() != 65){
                    		logger.log(Level.INFO, "ResourceId {0} is Marked As DC_ONLY State by {1} Asset state ", new Object[]{ resourceid, managedStatus});
                    		assetInfo.put("STATUS", String.valueOf(1));
                		}
                    	else if(managedStatus.intValue() == 65){
                    		logger.log(Level.INFO, "ResourceId {0} is Marked As Unmanaged State by {1} Asset state ", new Object[]{resourceid, managedStatus});
                   			assetInfo.put("STATUS", String.valueOf(4));
                   		}
                    	assetInfo.put("RESOURCE_ID", resourceid.toString());
                    	assetInfo.put("SDP_ASSET_STATE", "0");
                    	assetToTable.add(assetInfo);
                    }
                    
                }
            } catch (DataAccessException e) {
                logger.log(Level.WARNING, "Exception while Generate Default the asset states  ", e);
            }
            // If reading the rows fails part way, the rows already built are still written.
            integAssetDAOUtil.updateIntegrateApplicationComputers(assetToTable);
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception while Update Missing Asset into IntegrationApplication Computer Table ", e);
        }
    }

    /**
     * Turns one page of workstation properties into integration rows and returns the resource IDs
     * that the util reports as written. Service tags other than empty and "-" are collected into
     * an IN query on InvComputer. The util then derives each row's status from the page, the
     * matched computers and the deletable state names. Any exception returns an empty set, so that
     * page adds nothing to the caller's result.
     */
    private HashSet<String> updateIntegComputerTable(List<Properties> integComputerAssetList){
    	try {
    		DataObject resourceDO = null;
				 List<String> serviceTagList = new ArrayList<String>();
                 if(integComputerAssetList != null){
					 for (int i = 0; i < integComputerAssetList.size(); i++) {
						try{
						 Properties assetProp = integComputerAssetList.get(i);
						 String serviceTag = String.valueOf(assetProp.get("serviceTag"));
						 if(serviceTag != null && !serviceTag.isEmpty() && !serviceTag.equals("-")){
							 serviceTagList.add(serviceTag);
						 }
					   } catch (Exception e) {
					   	 logger.log(Level.WARNING, "Exception while getting Bulk resource id List ", e);
					   }
					}
				 }
				 try {
           		    // The query fetches computer ID, managed status and service tag so that
           		    // generateAssetStatusByState can map each page entry to a computer.
           		    Criteria criteria = new Criteria(Column.getColumn("InvComputer", "SERVICETAG"), serviceTagList.toArray(), QueryConstants.IN);
           		    List<Column> colList = new ArrayList<>();
           		    colList.add(new Column("InvComputer", "COMPUTER_ID"));
           		    colList.add(new Column("ManagedComputer", "MANAGED_STATUS"));
           		    colList.add(new Column("InvComputer", "SERVICETAG"));
           		    resourceDO = integAssetDAOUtil.getComputerByServiceTag(criteria, colList);
           		} catch (DataAccessException e) {
           			// On failure resourceDO stays null and is still passed on to
           			// generateAssetStatusByState.
           			logger.log(Level.WARNING, "Exception while Fetch Managed Computer info", e);
           		}
				  // Asset state names that the util treats as deletable; they feed the status
				  // chosen for each row.
				  Set<String> removableAssetList = integAssetDAOUtil.getDeletableAssetStateList();
				  ArrayList<Hashtable> assetToTable = integAssetDAOUtil.generateAssetStatusByState(integComputerAssetList, resourceDO, removableAssetList);
				  return integAssetDAOUtil.updateIntegrateApplicationComputers(assetToTable);
		  		}catch (Exception e) {
	              logger.log(Level.WARNING, "Exception while update INTEGRATED APPLICATION COMPUTERS Table Value : IntegComputerTable" , e);
	              return new HashSet<String>();
	          }
    	 }

    /**
     * Pages through the workstations API and returns the union of the resource IDs updated by each
     * page. Every error path returns an empty set, even after earlier pages succeeded, while the
     * rows those pages already wrote stay in the table.
     */
    private HashSet<String> getAssetStateFromSDP(String baseURL, int startIndex, int rowCount) {
        String responsefromSDP = ""; // No I18N
        try {
            logger.log(Level.INFO, "Enter Into Fetch function by Workstation call  : getAssetStateFromSDP ");
            HashSet<String> updatedResInfo = new HashSet<String>();
            Map<String, String> assetInfo = new HashMap<>();
            // Seeds the state map with id "0", name "Default" and ownership "true" before any page
            // is read; the loop later checks the map by state name.
            integAssetDAOUtil.updateAssetStateInfo("0", "Default", "true", assetInfo);
            if (baseURL != null && !baseURL.isEmpty()) {
                try {
                    while (true) {
                        JSONObject listJSON = getWorkstationCrit(startIndex);
                        logger.log(Level.INFO, "get AssetState FromSDP : startIndex {0} : limit : {1}", new Object[]{startIndex,rowCount});
                        // Start indexes run 0, 100, 200 and so on. When the next request starts at
                        // 8000, 16000 or a later multiple, the loop waits 60 seconds before
                        // sending it, so once every 80 pages.
                        if (startIndex != 0 && startIndex % 8000 == 0) {
                            logger.log(Level.INFO, "Schedule in Sleep for 1 min to avoid throttle limit reach");
                            Thread.sleep(60000);
                            logger.log(Level.INFO, "Schedule Wake up");
                        }
                        // The index is advanced before the request, so the value logged after the
                        // last page is 100 past that page's start.
                        startIndex = startIndex + 100;
                        // The list criteria travel as URL-encoded JSON in the input_data query
                        // parameter of a GET request.
                        String strWorkstation = URLEncoder.encode(listJSON.toString(), "UTF-8");
                        String servleturl = "/api/v3/workstations?input_data=" + strWorkstation;
                        responsefromSDP = SdpRequestImpl.getInstance().createSDPUrlConnection(servleturl, "GET");
                        // The request helper returns this literal when the server cannot be
                        // reached; the whole fetch is treated as failed.
                        if (responsefromSDP.equalsIgnoreCase("SDPNotReached")) {
                            logger.log(Level.WARNING, "Failed Response from SDP : {0}", responsefromSDP);
                            return new HashSet<String>();
                        }
                        JSONObject responseJson = new JSONObject(responsefromSDP);
                        JSONArray responseArray = responseJson.getJSONArray("response_status");
                        JSONObject statusJson = responseArray.getJSONObject(0);
                        // A missing status_code throws JSONException, and a non-integer one throws
                        // ClassCastException; the catch below turns both into an empty result.
                        Integer statusCode = (Integer)statusJson.get("status_code");
                        if (statusCode == null || !statusCode.equals(CleanUpUnmanagedSDPAssetTask.SUCCESS_CODE)) {
                            logger.log(Level.WARNING, "Failed Response from SDP : {0}", responsefromSDP);
                            return new HashSet<String>();
                        }
                        JSONArray resArray = responseJson.getJSONArray("workstations");
                        // collect service tag and asset state of each workstation
                        List<Properties> integComputerAssetList = new ArrayList<Properties>();
                        if (resArray.length() > 0) {
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject workstationJson = resArray.getJSONObject(i);
                                // Each workstation must carry computer_system and state objects
                                // with the fields read here; if one is missing, getJSONObject
                                // throws and the fetch ends empty.
                                JSONObject computerSysJson = workstationJson.getJSONObject("computer_system");
                                String serviceTag = computerSysJson.getString("service_tag");
                                JSONObject stateJson = workstationJson.getJSONObject("state");
                                String assetState = (String)stateJson.get("name");
                                String ownership = stateJson.get("is_ownership_mandatory").toString();
                                // Each state name is registered once per run, with its id and
                                // ownership flag.
                                if (!assetInfo.containsKey(assetState)){
                                    integAssetDAOUtil.updateAssetStateInfo(stateJson.getString("id"), assetState, ownership, assetInfo);
                                }
                                Properties assetProp = new Properties();
                                assetProp.put("serviceTag", serviceTag);
                                assetProp.put("assetStateId", stateJson.get("id"));
                                assetProp.put("assetState", stateJson.get("name"));
                                integComputerAssetList.add(assetProp);
                            }
                            // Each page is written as soon as it is parsed, not after the whole
                            // list has been read.
                            HashSet<String> updatedResource = updateIntegComputerTable(integComputerAssetList);
                            if (updatedResource != null &&!updatedResource.isEmpty()){
                              updatedResInfo.addAll(updatedResource);
                            }
                            logger.log(Level.INFO,"Integration Application Computer Table Updated During Bulk workstation Call");
                        }
                        JSONObject resListInfo = responseJson.getJSONObject("list_info");
                        // A false has_more_rows ends paging; otherwise the next pass requests the
                        // following 100 rows.
                        if (!(Boolean)resListInfo.get("has_more_rows")) {
                            logger.log(Level.WARNING, "Last Iteration Completed. start index of Last SDP Call : {0}",
                                          startIndex);
                            break;
                        }
                        logger.log(Level.INFO,
                                      "Continue Fetch function to next iteration by Workstation call  : getAssetStateFromSDP ");
                    }

                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error Case : SDP Json Response : {0}", responsefromSDP);
                    logger.log(Level.WARNING, "Exception while getting the asset states from servicedesk plus ", e);
                    // Any error inside the loop returns empty, so the caller skips the default-row
                    // step and cleanup.
                    return new HashSet<String>();
                }

            } else {
                // With an empty base URL no request is sent, and the empty set is returned after
                // the Default state has been seeded.
                logger.log(Level.INFO, "Error Case : : INVALID SDP URL");
            }
            logger.log(Level.INFO, "Exit from  Fetch function by Workstation call ");
            return updatedResInfo;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error Case : SDP Json Response : {0}", responsefromSDP);
            logger.log(Level.WARNING, "Exception while getting the asset states from servicedesk plus ", e);
            return new HashSet<String>();
        }
    }
    /**
     * Builds the request body, for example for start 200: list_info with row_count 100,
     * start_index 200, filter all_states and the listed fields. Returns null only if building
     * throws; the caller then fails with a NullPointerException, which its own handler catches.
     */
    public JSONObject getWorkstationCrit(int startindex) {
        JSONObject listJSON = new JSONObject();
        try {
            JSONObject critJSON = new JSONObject();
            // This count must match the step of 100 in getAssetStateFromSDP, or pages would
            // overlap or rows would be skipped.
            critJSON.put("row_count", 100);
            critJSON.put("start_index", startindex);
            JSONObject filterJSON = new JSONObject();
            // The all_states filter returns workstations in every state, so the util sees
            // removable states as well as active ones.
            filterJSON.put("id", 1);
            filterJSON.put("name", "all_states");
            JSONArray fieldArray = new JSONArray();
            fieldArray.put("name");
            fieldArray.put("id");
            fieldArray.put("product_type.id");
            fieldArray.put("state.id");
            fieldArray.put("state.name");
            fieldArray.put("state.is_ownership_mandatory");
            fieldArray.put("computer_system.service_tag");
            critJSON.put("fields_required", fieldArray);
            critJSON.put("filter_by", filterJSON);
            listJSON.put("list_info", critJSON);
            return listJSON;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while forming the crriteria  ", e);
        }
        return null;
    }

    /**
     * Registers the hourly schedule that runs this class. The interval in hours defaults to 168 (7
     * × 24). StringUtils.isNumeric accepts digits only, so "-5" or "12.5" keep 168, while a digit
     * string too large for an int throws NumberFormatException, which is logged, and no schedule
     * is made.
     */
    public void createOrUpdateRemoveUnmanagedSDPAssetTask(String modifyPeriodicTime, Integer delayMin) {
    	try{
    		Integer daysOfHours = 168;
    		if(modifyPeriodicTime != null && !modifyPeriodicTime.isEmpty() && StringUtils.isNumeric(modifyPeriodicTime)){
    			daysOfHours = Integer.parseInt(modifyPeriodicTime);
    		}
			// The first run is now plus delayMin minutes; for example, delayMin 30 at 10:00 first
			// runs at 10:30. A null delayMin fails on unboxing and is logged.
			Calendar calendar = Calendar.getInstance();
			long currentTime = System.currentTimeMillis();
			calendar.setTimeInMillis(currentTime);
			calendar.add(Calendar.MINUTE, delayMin);
			Timestamp t = new Timestamp(calendar.getTime().getTime());
			HashMap schedulerProps = new HashMap<>();
			schedulerProps.put("workflowName", "RemoveUnmanagedSDPAssetTemplate");
			schedulerProps.put("schedulerName", CleanUpUnmanagedSDPAssetTask.REMOVE_UNMANAGED_ASSET_SCHEDULE);
			schedulerProps.put("operationType",String.valueOf(7002));
			schedulerProps.put("taskName", CleanUpUnmanagedSDPAssetTask.REMOVE_UNMANAGED_ASSET_SCHEDULE);
			// The scheduler loads the job by this class name, so renaming or moving the class
			// requires updating this string.
			schedulerProps.put("className", "com.adventnet.sym.server.mesolutions.task.CleanUpUnmanagedSDPAssetTask");
			// The description text stays fixed even when the period differs from 168 hours.
			schedulerProps.put("description", "scheduled to execute every week" );
			schedulerProps.put("schType", "Hourly");
			schedulerProps.put("startDate", t);
			schedulerProps.put("timePeriod", String.valueOf(daysOfHours));
			schedulerProps.put("unitOfTime", "hours");
			// Runs missed while the server was down are skipped, not replayed.
			schedulerProps.put("skip_missed_schedule", "true");
			ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
			logger.log(Level.INFO,"Scheduler created successfully for RemoveUnmanagedSDPAsset");
    	} catch (Exception ex) {
    		logger.log(Level.WARNING, "Exception while forming the crriteria  ", ex);
		}
    }
}
