/*
 * Produces the count maps and heat-map arrays behind the configuration dashboard and
 * execution-status graphs, and picks the computation from a case-insensitive graph name.
 * getGraphValues first checks that the caller may see the named graph. It can then turn a
 * dashboard filter into a configuration-type criteria, and either hands the work to shared
 * configuration utilities or counts target statuses itself through the private helpers and
 * getLoginBasedStatusSummary. Each execution branch returns a map of status labels to counts, and
 * most branches add a TOTAL. getGraphDataForHeatMap wraps the age-matrix data in a single heatmap
 * chart object.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.data.ExportDataObjectService;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.ConfigCoreUtil;
import com.me.dc.patch.core.graphs.GraphAuthorizationUtil;
import com.me.dc.tools.announcement.api.v1.service.AnnouncementService;
import com.me.dc.vulnerability.core.utils.MCUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.ems.framework.common.api.utils.DashboardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Keeps no fields of its own, so each call works only from its arguments, the logged-in user and
 * the shared utilities it calls.
 */
public class ConfigGraphDataProducerImpl
  extends GraphDataProducer
{
  /**
   * Returns the counts for graphName, or null when the name matches no branch or when an exception
   * is raised before a branch assigns its map. parameterMap is read for the filter and ID keys.
   * Several branches also write to it, so the caller sees the added customerID afterwards.
   */
  public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap)
    throws Exception
  {
    // The authorization check runs before the try block, so an unauthorized user gets the
    // DCAPIException rather than a logged warning and a null result.
    boolean isValidUser = new GraphAuthorizationUtil().checkIfValidUser(graphName);
    if (!isValidUser) {
      throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "Access denied");
    }
    HashMap<String, Long> data = null;
    Criteria crit = null;
    try
    {
      String filterID = null;
      // Both filter keys must be present for a filter to apply. If either is absent, crit stays
      // null and the criteria-aware branches receive null.
      if (parameterMap.containsKey("filterID") && parameterMap.containsKey("filterValueID"))
      {
        filterID = (String)parameterMap.get("filterID");
        // Filter IDs arrive as strings. A non-numeric value makes parseLong throw, the outer catch
        // logs it, and data stays null.
        String filterName = DashboardUtil.getInstance().getFilterName(Long.parseLong(filterID));
        if (filterName.equalsIgnoreCase("ConfigurationType")) {
          String filterValueID = (String)parameterMap.get("filterValueID");
          String valueName = DashboardUtil.getInstance().getValueName(Long.parseLong(filterID), Long.parseLong(filterValueID));
          // A value name of "0" leaves crit null, so no configuration-type criteria is built. Any
          // other value name must parse as an int.
          if (!valueName.equals("0")) {
            // crit is used only by the configuration_dashboard_summary and config_based_on_os
            // branches; every other branch ignores the filter.
            crit = ConfigCoreUtil.getInstance().getConfigurationTypeCriteria(Integer.parseInt(valueName));
          }
        }
      }
      if (graphName.equalsIgnoreCase("configuration_summary"))
      {
        data = SYMConfigUtil.getAndSetConfigCountforHomePage();
      }
      else if (graphName.equalsIgnoreCase("configuration_dashboard_summary"))
      {
        // The current customer ID is written into the caller's parameterMap before delegating,
        // replacing any customerID already there. The same step repeats in the next four branches.
        parameterMap.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
        data = ConfigCoreUtil.getInstance().getConfigurationSummaryDashboardData(crit, parameterMap);
      }
      else if (graphName.equalsIgnoreCase("scripts_based_on_os"))
      {
        parameterMap.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
        data = ConfigCoreUtil.getInstance().getScriptsCountBasedOnOs(parameterMap);
      }
      else if (graphName.equalsIgnoreCase("config_based_on_os"))
      {
        parameterMap.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
        data = ConfigCoreUtil.getInstance().getConfigCountBasedOnOs(crit, parameterMap);
      }
      else if (graphName.equalsIgnoreCase("collection_config_dashboard"))
      {
        parameterMap.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
        data = ConfigCoreUtil.getInstance().getCollectionsCountBasedOnType(parameterMap);
      }
      else if (graphName.equalsIgnoreCase("config_templates_dashboard"))
      {
        parameterMap.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
        data = ConfigCoreUtil.getInstance().getTemplatesCountBasedOnType(parameterMap);
      }
      else if (graphName.equalsIgnoreCase("execution_status_summary"))
      {
        data = new HashMap<String, Long>();
        // collectionID is read through toString, so the map may hold either a String or a number.
        // A missing key throws a NullPointerException, which the outer catch turns into a null
        // result.
        Long collectionID = Long.valueOf(Long.parseLong(parameterMap.get("collectionID").toString()));
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        long yetToApplyTargetsCount = 0L;
        long succeededTargetsCount = 0L;
        long failedTargetsCount = 0L;
        long notApplicableTargetsCount = 0L;
        long retryInprogressTargetsCount = 0L;
        long inprogressTargetsCount = 0L;
        long inprogressFailedTargetsCount = 0L;
        long total = 0L;
        // When this returns false none of the counts below are computed, and every key, TOTAL
        // included, is written as 0.
        Boolean enabled = CollectionUtil.canHideUserConfigExecutionStatus(collectionID);
        if (enabled.booleanValue())
        {
          // Collection type 1 is labelled Computer and every other type User.
          String collnType = CollectionUtil.getCollectionType(collectionID).intValue() == 1 ? "Computer" : "User";
          Boolean isUserManagingAllComps = Boolean.valueOf(DCCoreUserHandler.isUserManagingAllComputers(loginId));
          // Users managing all computers, and any user-type collection, read the precomputed
          // per-collection summary. Other users of computer collections get counts limited to the
          // resources mapped to their login.
          if ((isUserManagingAllComps.booleanValue()) || (collnType.equals("User")))
          {
            // Each value is cast to Integer, so a key missing from the returned table throws a
            // NullPointerException and the whole graph returns null.
            Hashtable statusCountHash = CollectionUtil.getTargetResourcesCountWithStatusFromSummaryTable(collectionID);
            yetToApplyTargetsCount = ((Integer)statusCountHash.get(CollectionUtil.YET_TO_APPLY_TARGETS_COUNT)).intValue();
            succeededTargetsCount = ((Integer)statusCountHash.get(CollectionUtil.SUCCEEDED_TARGETS_COUNT)).intValue();
            failedTargetsCount = ((Integer)statusCountHash.get(CollectionUtil.FAILED_TARGETS_COUNT)).intValue();
            notApplicableTargetsCount = ((Integer)statusCountHash.get(CollectionUtil.NOT_APPLICABLE_TARGETS_COUNT)).intValue();
            retryInprogressTargetsCount = ((Integer)statusCountHash.get(CollectionUtil.RETRY_INPROGRESS_TARGETS_COUNT)).intValue();
            inprogressTargetsCount = ((Integer)statusCountHash.get(CollectionUtil.INPROGRESS_TARGETS_COUNT)).intValue();
            inprogressFailedTargetsCount = ((Integer)statusCountHash.get(CollectionUtil.INPROGRESS_FAILED_TARGETS_COUNT)).intValue();
            // The summary table's yet-to-apply figure is reduced by the in-progress count, and
            // this branch's TOTAL adds the in-progress count back. For example, yet-to-apply 10,
            // in-progress 3, success 5 and nothing else gives yet_to_apply 7 and TOTAL 15.
            yetToApplyTargetsCount -= inprogressTargetsCount;
            total = yetToApplyTargetsCount + succeededTargetsCount + failedTargetsCount + notApplicableTargetsCount + retryInprogressTargetsCount + inprogressFailedTargetsCount + inprogressTargetsCount;
          }
          else
          {
            // The query returns one row per STATUS, with its count in the statusCount column,
            // limited to resources mapped to loginId.
            SelectQuery selectQuery = getLoginBasedStatusSummary(collectionID, loginId);
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery, false);
            while (ds.next())
            {
              int status = ((Integer)ds.getValue("STATUS")).intValue();
              // The nested tests pick one counter per status code: 12 yet to apply, 6 succeeded, 3
              // in progress, 10 in progress failed, 7 failed, 16 retry in progress and 8 not
              // applicable. Each match assigns rather than adds, relying on the grouping to give
              // one row per status.
              if (status != 12)
              {
                if (status != 6)
                {
                  if (status != 3)
                  {
                    if (status != 10)
                    {
                      if (status != 7)
                      {
                        if (status != 16)
                        {
                          if (status == 8) {
                            notApplicableTargetsCount = ((Integer)ds.getValue("statusCount")).intValue();
                          }
                        }
                        else {
                          retryInprogressTargetsCount = ((Integer)ds.getValue("statusCount")).intValue();
                        }
                      }
                      else {
                        failedTargetsCount = ((Integer)ds.getValue("statusCount")).intValue();
                      }
                    }
                    else {
                      inprogressFailedTargetsCount = ((Integer)ds.getValue("statusCount")).intValue();
                    }
                  }
                  else {
                    inprogressTargetsCount = ((Integer)ds.getValue("statusCount")).intValue();
                  }
                }
                else {
                  succeededTargetsCount = ((Integer)ds.getValue("statusCount")).intValue();
                }
              }
              else {
                // The yet-to-apply value is used as returned; unlike the summary-table branch, it
                // is not reduced by the in-progress count.
                yetToApplyTargetsCount = ((Integer)ds.getValue("statusCount")).intValue();
              }
            }
            // Like the summary-table branch, this total also adds the in-progress count. Status
            // rows outside the seven handled codes are not counted at all.
            total = yetToApplyTargetsCount + succeededTargetsCount + failedTargetsCount + notApplicableTargetsCount + retryInprogressTargetsCount + inprogressFailedTargetsCount + inprogressTargetsCount;
          }
        }
        // Every key is written in all cases, so the chart always receives the same eight labels
        // even when the counts were skipped.
        data.put("yet_to_apply", Long.valueOf(yetToApplyTargetsCount));
        data.put("success", Long.valueOf(succeededTargetsCount));
        data.put("in_progress", Long.valueOf(inprogressTargetsCount));
        data.put("failed", Long.valueOf(failedTargetsCount));
        data.put("not_applicable", Long.valueOf(notApplicableTargetsCount));
        data.put("in_progress_failed", Long.valueOf(inprogressFailedTargetsCount));
        data.put("retry_in_progress", Long.valueOf(retryInprogressTargetsCount));
        data.put("TOTAL", Long.valueOf(total));
      }
      else if (graphName.equalsIgnoreCase("execution_status_detail"))
      {
        data = new HashMap<String, Long>();
        Long collectionID = Long.valueOf(Long.parseLong(parameterMap.get("collectionID").toString()));
        Long targetResourceID = Long.valueOf(Long.parseLong(parameterMap.get("resourceID").toString()));
        long statusCount = 0L;
        long successCount = 0L;
        long failedCount = 0L;
        long notApplicableCount = 0L;
        long retryInprogressCount = 0L;
        long YETTOAPPLYCount = 0L;
        Boolean enabled = CollectionUtil.canHideUserConfigExecutionStatus(collectionID);
        if (enabled.booleanValue())
        {
          // Status 0 is passed to get the figure that becomes TOTAL, and yet to apply is what
          // remains after success, failed and retry. For example, TOTAL 10, success 4, failed 1
          // and retry 2 give yet_to_apply 3. Not applicable is neither queried nor written in this
          // branch, so it is not subtracted.
          statusCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 0).longValue();
          successCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 6).longValue();
          failedCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 7).longValue();
          retryInprogressCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 16).longValue();
          YETTOAPPLYCount = statusCount - (successCount + failedCount + retryInprogressCount);
        }
        data.put("yet_to_apply", Long.valueOf(YETTOAPPLYCount));
        data.put("success", Long.valueOf(successCount));
        data.put("failed", Long.valueOf(failedCount));
        data.put("retry_in_progress", Long.valueOf(retryInprogressCount));
        data.put("TOTAL", Long.valueOf(statusCount));
      }
      else if (graphName.equalsIgnoreCase("mac_config_execution_summary"))
      {
        data = new HashMap<String, Long>();
        Long collectionID = Long.valueOf(Long.parseLong(parameterMap.get("collectionID").toString()));
        Long targetResourceID = Long.valueOf(Long.parseLong(parameterMap.get("resourceID").toString()));
        long statusCount = 0L;
        long successCount = 0L;
        long failedCount = 0L;
        long notApplicableCount = 0L;
        long retryInprogressCount = 0L;
        long YETTOAPPLYCount = 0L;
        Boolean enabled = CollectionUtil.canHideUserConfigExecutionStatus(collectionID);
        if (enabled.booleanValue())
        {
          statusCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 0).longValue();
          successCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 6).longValue();
          failedCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 7).longValue();
          notApplicableCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 8).longValue();
          retryInprogressCount = ConfigUtil.getCollectionStatusCountForTarget(collectionID, targetResourceID, 16).longValue();
          // Same derivation as execution_status_detail, except that not applicable is also queried
          // and subtracted. For example, TOTAL 10, success 4, failed 1, retry 2 and not applicable
          // 1 give yet_to_apply 2.
          YETTOAPPLYCount = statusCount - (successCount + failedCount + retryInprogressCount + notApplicableCount);
        }
        data.put("not_applicable", Long.valueOf(notApplicableCount));
        data.put("yet_to_apply", Long.valueOf(YETTOAPPLYCount));
        data.put("success", Long.valueOf(successCount));
        data.put("failed", Long.valueOf(failedCount));
        data.put("retry_in_progress", Long.valueOf(retryInprogressCount));
        data.put("TOTAL", Long.valueOf(statusCount));
      }
      else if (graphName.equalsIgnoreCase("patch_config_execution_summary"))
      {
        // There is no visibility check here, so the counts are always computed. The total is the
        // number of configuration IDs in the collection rather than a status-0 count. For example,
        // 5 configurations, success 2, not applicable 1, failed 1 and retry 0 give yet_to_apply 1.
        data = new HashMap<String, Long>();
        ExportDataObjectService dataObjectService = new ExportDataObjectService();
        Long collectionID = Long.valueOf(Long.parseLong(parameterMap.get("collectionID").toString()));
        Long targetResourceID = Long.valueOf(Long.parseLong(parameterMap.get("resourceID").toString()));
        long successCount = dataObjectService.getCollectionStatus(collectionID, targetResourceID, 6, null).longValue();
        long notApplicablecount = dataObjectService.getCollectionStatus(collectionID, targetResourceID, 8, null).longValue();
        long failedCount = dataObjectService.getCollectionStatus(collectionID, targetResourceID, 7, null).longValue();
        long retryInprogressCount = dataObjectService.getCollectionStatus(collectionID, targetResourceID, 16, null).longValue();
        List cfgDataIds = ConfigUtil.getConfigurationIds(collectionID);
        long statusCount = cfgDataIds.size();
        long YETTOAPPLYCount = statusCount - (successCount + notApplicablecount + failedCount + retryInprogressCount);
        data.put("yet_to_apply", Long.valueOf(YETTOAPPLYCount));
        data.put("success", Long.valueOf(successCount));
        data.put("failed", Long.valueOf(failedCount));
        data.put("not_applicable", Long.valueOf(notApplicablecount));
        data.put("retry_in_progress", Long.valueOf(retryInprogressCount));
        data.put("TOTAL", Long.valueOf(statusCount));
      }
      else if (graphName.equalsIgnoreCase("sw_config_execution_summary"))
      {
        data = new HashMap<String, Long>();
        Long collectionID = Long.valueOf(Long.parseLong(parameterMap.get("collectionID").toString()));
        Long targetResourceID = Long.valueOf(Long.parseLong(parameterMap.get("resourceID").toString()));
        // Boxed Longs let the helper results go into the map without conversion.
        // getSWConfStatCount runs a separate query for each of the five statuses.
        Long statusCount = Long.valueOf(0L);
        Long successCount = Long.valueOf(0L);
        Long failedCount = Long.valueOf(0L);
        Long notApplicablecount = Long.valueOf(0L);
        Long retryInprogressCount = Long.valueOf(0L);
        Long YETTOAPPLYCount = Long.valueOf(0L);
        Boolean enabled = CollectionUtil.canHideUserConfigExecutionStatus(collectionID);
        if (enabled.booleanValue())
        {
          statusCount = getSWConfStatCount(collectionID, targetResourceID, 0);
          
          successCount = getSWConfStatCount(collectionID, targetResourceID, 6);
          
          failedCount = getSWConfStatCount(collectionID, targetResourceID, 7);
          
          notApplicablecount = getSWConfStatCount(collectionID, targetResourceID, 8);
          
          retryInprogressCount = getSWConfStatCount(collectionID, targetResourceID, 16);
          
          // yet_to_apply is TOTAL minus success, failed, retry and not applicable. For example, 8
          // − (3 + 1 + 0 + 2) = 2.
          YETTOAPPLYCount = Long.valueOf(statusCount.longValue() - (successCount.longValue() + failedCount.longValue() + retryInprogressCount.longValue() + notApplicablecount.longValue()));
        }
        data.put("yet_to_apply", YETTOAPPLYCount);
        data.put("success", successCount);
        data.put("failed", failedCount);
        data.put("retry_in_progress", retryInprogressCount);
        data.put("not_applicable", notApplicablecount);
        data.put("TOTAL", statusCount);
      }
      else if (graphName.equalsIgnoreCase("execution_status_Announcement"))
      {
        data = new HashMap<String, Long>();
        Long collectionID = Long.valueOf(Long.parseLong(parameterMap.get("collectionID").toString()));
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        
        // Holders of the Common_Write role skip the per-announcement check. Every other user must
        // pass validateAnnouncementAction for this collection ID and user ID, or the request is
        // logged and rejected.
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "Common_Write");
        if (!isAdmin)
        {
          Boolean isValidAnnouncement = AnnouncementService.validateAnnouncementAction(collectionID.toString(), userId);
          if (!isValidAnnouncement.booleanValue())
          {
            logger.log(Level.SEVERE, "Going to reject the request showGraphDetails from: userID:{0}", new Object[] { userId });
            throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "Access denied");
          }
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Column count = new Column("CollnToResources", "RESOURCE_ID").distinct().count();
        query.addSelectColumn(count);
        
        // collnType decides whether getresourceCountForCriteria limits the counts to computers of
        // one managed status.
        String collnType = CollectionUtil.getCollectionType(collectionID).intValue() == 1 ? "Computer" : "User";
        // Each of the five counts is a separate query on CollnToResources for one status code,
        // written under its own key: 76 yet to be scheduled, 72 scheduled, 73 schedule failed, 71
        // shown and 75 expired. This graph gets no TOTAL key.
        long yetToBeScheduledCount = getresourceCountForCriteria(collectionID, Integer.valueOf(76), collnType);
        data.put("YET_TO_BE_SCHEDULED", Long.valueOf(yetToBeScheduledCount));
        long scheduledCount = getresourceCountForCriteria(collectionID, Integer.valueOf(72), collnType);
        data.put("SCHEDULED", Long.valueOf(scheduledCount));
        long scheduleFailedCount = getresourceCountForCriteria(collectionID, Integer.valueOf(73), collnType);
        data.put("SCHEDULE_FAILED", Long.valueOf(scheduleFailedCount));
        long shownCount = getresourceCountForCriteria(collectionID, Integer.valueOf(71), collnType);
        data.put("SHOWN", Long.valueOf(shownCount));
        long expiredCount = getresourceCountForCriteria(collectionID, Integer.valueOf(75), collnType);
        data.put("EXPIRED", Long.valueOf(expiredCount));
      }
      else if (graphName.equalsIgnoreCase("security_config_execution_summary"))
      {
        data = new HashMap<String, Long>();
        Long collectionID = Long.valueOf(Long.parseLong(parameterMap.get("collectionID").toString()));
        Long targetResourceID = Long.valueOf(Long.parseLong(parameterMap.get("resourceID").toString()));
        // Only success, not applicable and failed are counted, with no retry bucket. So
        // yet_to_apply is the configuration count minus those three; for example, 6 − (3 + 1 + 1)
        // = 1.
        long successCount = getSecurityConfigStatusCount(collectionID, targetResourceID, 6).longValue();
        long notApplicablecount = getSecurityConfigStatusCount(collectionID, targetResourceID, 8).longValue();
        long failedCount = getSecurityConfigStatusCount(collectionID, targetResourceID, 7).longValue();
        List cfgDataIds = ConfigUtil.getConfigurationIds(collectionID);
        long statusCount = cfgDataIds.size();
        long YETTOAPPLYCount = statusCount - (successCount + notApplicablecount + failedCount);
        data.put("yet_to_apply", Long.valueOf(YETTOAPPLYCount));
        data.put("success", Long.valueOf(successCount));
        data.put("failed", Long.valueOf(failedCount));
        data.put("not_applicable", Long.valueOf(notApplicablecount));
        data.put("TOTAL", Long.valueOf(statusCount));
      }
    }
    catch (Exception e)
    {
      // Every exception inside the try, including parse failures and missing keys, is logged with
      // the graph name and swallowed. The method then returns data as it stood: null if no branch
      // had assigned it yet, otherwise a partly filled map.
      logger.log(Level.WARNING, "Exception while generating values for Config graph :: " + graphName, e);
    }
    return data;
  }
  
  /**
   * Counts the rows of the status-details query that SWPackageHandler builds for one target,
   * collection and status, using the table navigator's total record count. The caller passes
   * status 0 to get its TOTAL. Exceptions propagate to getGraphValues, where they are logged.
   */
  private Long getSWConfStatCount(Long collectionID, Long resourceID, int status)
    throws Exception
  {
    SWPackageHandler swSelectQuery = new SWPackageHandler();
    SelectQuery query = swSelectQuery.getStatusDetailsForSWTarget(resourceID, collectionID, status, null);
    TableNavigatorModel statusCount = SyMUtil.getTableNavigatorModel(query);
    Long count = statusCount.getTotalRecordsCount();
    return count;
  }
  
  /**
   * Counts status rows the same way as getSWConfStatCount, but the query comes from MCUtil. The
   * caller asks for statuses 6, 8 and 7.
   */
  private Long getSecurityConfigStatusCount(Long collectionID, Long resourceID, int status)
    throws Exception
  {
    MCUtil mcSelectQuery = new MCUtil();
    SelectQuery query = mcSelectQuery.getStatusDetailsForMCTarget(resourceID, collectionID, status);
    TableNavigatorModel statusCount = SyMUtil.getTableNavigatorModel(query);
    Long count = statusCount.getTotalRecordsCount();
    return count;
  }
  
  /**
   * Counts the resources of one collection that are at one STATUS in CollnToResources. Any failure
   * is logged and yields 0, so one failing status does not stop the other announcement counts.
   */
  private long getresourceCountForCriteria(Long collectioID, Integer Status, String collnType)
  {
    long count = 0L;
    try
    {
      SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
      
      Criteria colnCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectioID, 0);
      Criteria statusCri = new Criteria(Column.getColumn("CollnToResources", "STATUS"), Status, 0);
      colnCrit = colnCrit.and(statusCri);
      // Computer collections are joined to ManagedComputer and limited to MANAGED_STATUS 61, so
      // resources at any other managed status are left out. User collections count every matching
      // row.
      if ("Computer".equals(collnType))
      {
        Join mcJoin = new Join("CollnToResources", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
        query.addJoin(mcJoin);
        Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        colnCrit = colnCrit.and(licenceCrit);
      }
      query.setCriteria(colnCrit);
      // The count is taken over the RESOURCE_ID column of CollnToResources through
      // DBUtil.getRecordCount.
      count = DBUtil.getRecordCount(query, "CollnToResources", "RESOURCE_ID");
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Exception while generating graph in Announcement for collectionID:: " + collectioID + ", staus=" + Status, e);
    }
    return count;
  }
  
  /**
   * Always returns a one-element array holding a heatmap object whose data is an array wrapping
   * the inner data array, giving [{"type":"heatmap","data":[[...]]}].
   */
  public JSONArray getGraphDataForHeatMap(String graphName, HashMap parameterMap)
    throws Exception
  {
    JSONArray chartDataArray = new JSONArray();
    JSONObject chartObj = new JSONObject();
    chartObj.put("type", "heatmap");
    
    JSONArray dataArray = new JSONArray();
    // Only config_age_matrix fills the data; any other name yields the same wrapper around an
    // empty array. A null graphName makes the string switch throw a NullPointerException, which is
    // not caught here.
    switch (graphName)
    {
    case "config_age_matrix": 
      dataArray = ConfigCoreUtil.getInstance().getConfigurationAgeMatrixData(parameterMap);
    }
    JSONArray dataArrOuter = new JSONArray();
    dataArrOuter.add(dataArray);
    chartObj.put("data", dataArrOuter);
    chartDataArray.add(chartObj);
    return chartDataArray;
  }
  
  /**
   * Builds, without running it, a query that counts CollnToResources rows per STATUS for one
   * collection and returns the columns STATUS and statusCount.
   */
  public SelectQuery getLoginBasedStatusSummary(Long collectionID, Long loginId)
  {
    SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
    Column colnStatusResOrgColumn = new Column("CollnToResources", "STATUS");
    Column statusResCol = new Column("CollnToResources", "STATUS").count();
    query.addSelectColumn(colnStatusResOrgColumn);
    statusResCol.setColumnAlias("statusCount");
    query.addSelectColumn(statusResCol);
    Criteria cri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
    // With a login ID, the rows are joined to UserResourceMapping and limited to resources mapped
    // to that login. A null login ID counts every resource of the collection.
    if (loginId != null)
    {
      Join userToResJoin = new Join("CollnToResources", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
      query.addJoin(userToResJoin);
      Criteria cri1 = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
      cri = cri.and(cri1);
    }
    query.setCriteria(cri);
    // Grouping by STATUS makes each result row a single status with its count, which
    // getGraphValues relies on when it assigns rather than adds.
    List groupByColumns = new ArrayList();
    groupByColumns.add(new Column("CollnToResources", "STATUS"));
    GroupByClause grouping = new GroupByClause(groupByColumns);
    query.setGroupByClause(grouping);
    return query;
  }
}
