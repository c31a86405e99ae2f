/*
 * Patch-management helpers that read and change the product database for API callers. They cover a
 * computer's scan status, system summary and installed product lists, and check that resource or
 * patch ids share one platform and exist. They also check that tasks, collections and resources
 * belong to the calling customer or user, read and write per-customer approval settings, prune
 * collection-to-patch mappings and health-calculation apps, re-encrypt script arguments and filter
 * superseded patches. Most methods build a SelectQuery with joins and criteria, run it through
 * SyMUtil persistence, DataAccess or a raw RelationalAPI connection, and then read rows from the
 * result. Failures either become a DCAPIException with INTERNAL_ERROR or are logged and turned
 * into a default return value. The only shared state is the two loggers.
 */
package com.me.dc.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mixes instance methods, reached through getInstance(), with static methods called on the class;
 * no method reads or writes per-object fields, so both kinds behave the same however they are
 * reached.
 */
public class PatchUtils {

  /**
   * General logger used by every method for progress, query text and swallowed exceptions.
   */
  private static final Logger logger = Logger.getLogger("PatchManagementLogger");
  /**
   * Assigned once in the static block below; only executeUnmappedCollnCriteriaPatchQuery writes to
   * it, recording each collection and patch pair it deletes.
   */
  private static java.util.logging.Logger actionLogger = null;
  private static PatchUtils instance = null;
  static {
     actionLogger = java.util.logging.Logger.getLogger("PatchActionLogger"); //No I18N
  }

  /**
   * Private so outside code obtains objects only through getInstance().
   */
  private PatchUtils() {

  }

  /**
   * Each call builds a new PatchUtils; the instance field is not read or written here, so two
   * calls never return the same object.
   */
  public static synchronized PatchUtils getInstance() {
    return new PatchUtils();
  }

  /**
   * Marks the patch scans matching the given criteria as failed (interrupted);
   * non-admin users only affect the computers mapped to them.
   */
  public void updateScanStatusToFail(Long loginID, Criteria scanStatusCrit) {
    try {
      // Users holding the "All_Managed_Computer" role skip the user-resource join below, so every
      // scan row that matches the caller's criteria is affected.
      boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
      SelectQuery sq = new SelectQueryImpl(new Table("PatchClientScanStatus"));
      if (!isAdmin) {
        // The inner join plus the LOGIN_ID term narrow the update to computers mapped to this
        // login; the and() result is assigned back so the narrowed criteria is the one set on the
        // query.
        Join join = new Join("PatchClientScanStatus", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        scanStatusCrit = scanStatusCrit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
      }
      sq.setCriteria(scanStatusCrit);
      // All columns are fetched because the rows are changed and written back whole through
      // updateRow and update.
      sq.addSelectColumn(new Column("PatchClientScanStatus", "*"));
      DataObject dobj = SyMUtil.getPersistence().get(sq);
      logger.log(Level.FINE, "DataObject in InvUtil : " + dobj);
      if (!dobj.isEmpty()) {
        Row row;
        Long resourceId;
        // The loop's update clause runs after each body: it stamps DB_UPDATED_TIME and registers
        // the row as changed in the DataObject, so every row gets both even though they are not in
        // the body.
        for(Iterator rowIterator = dobj.getRows("PatchClientScanStatus"); rowIterator.hasNext(); row.set("DB_UPDATED_TIME", System.currentTimeMillis()), dobj.updateRow(row)) {
          row = (Row)rowIterator.next();
          // Every matched row gets the same failed state: SCAN_STATUS 0, status id 226, the
          // interrupted-scan remark key and no remark arguments.
          row.set("SCAN_STATUS", 0);
          row.set("SCAN_STATUS_ID", 226);
          row.set("REMARKS", "dc.wc.inv.common.PATCH_SCAN_FAILED_INTERRUPTED");
          row.set("REMARKS_ARGS", null);
          resourceId = (Long)row.get("RESOURCE_ID");
          // Scan-error rows are deleted one resource at a time inside the loop, before the batch
          // update below, so they are gone even if that later update throws.
          deletePatchScanError(resourceId);
        }
        // One persistence update writes all the rows changed in the loop.
        SyMUtil.getPersistence().update(dobj);
      }
    } catch (DataAccessException ex) {
      // Both handlers only log, so callers get no sign that the update did not happen.
      logger.log(Level.WARNING, "Caught exception while retrieving Inventory population status : ", ex);
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while retrieving Inventory population status : ", ex);
    }
  }

  /**
   * Removes every PatchClientScanError row for the resource; a failure is printed to standard
   * error and not rethrown, so callers cannot tell it failed.
   */
  public static void deletePatchScanError(Long resID) {
    try {
      Column col = new Column("PatchClientScanError", "RESOURCE_ID");
      Criteria criteria = new Criteria(col, resID, QueryConstants.EQUAL);
      DataAccess.delete(criteria);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns an empty map when resourceId is null; a RESOURCE_NOT_AVAILABLE DCAPIException when no
   * managed row matches; INTERNAL_ERROR for any other failure. Keys are added only when their
   * source value is present, so callers must expect any key to be missing.
   */
  public HashMap getSystemSummary(Long resourceId, Long taskId, Long loginId) throws DCAPIException{
	  boolean scan_data_present = false;
	  String osName="";
    String spName="";
    HashMap summaryData = new HashMap();
	  try {
        if(resourceId != null){
          SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
          // Inner joins to branch membership, branch office, Computer, OSFamily and
          // ManagedComputer mean a computer without a row in any of these yields no result and so
          // the not-available error.
          Join resourceToBranchOfficeDetail = new Join("Resource", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
          selectQuery.addJoin(resourceToBranchOfficeDetail);
          resourceToBranchOfficeDetail = new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN);
          selectQuery.addJoin(resourceToBranchOfficeDetail);
          Join resourcetoComputerJoin = new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
          selectQuery.addJoin(resourcetoComputerJoin);
          Join computerToOsFamilyJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.INNER_JOIN);
          selectQuery.addJoin(computerToOsFamilyJoin);
          Join resourceToManagedComputerJoin = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          // The remaining tables are left-joined because their data is optional; the containsTable
          // checks further down guard each of them.
          resourceToManagedComputerJoin = new Join("Resource", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("Resource", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("Resource", "PMResHealthStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("Resource", "ResourceDeploymentStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("Resource", "ResourceToRebootDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);
          resourceToManagedComputerJoin = new Join("PatchClientScanStatus", "ConfigStatusDefn", new String[]{"SCAN_STATUS_ID"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN);
          selectQuery.addJoin(resourceToManagedComputerJoin);

          Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
          // Only resources whose MANAGED_STATUS is 61 qualify; the combined criteria is then
          // passed through PatchUtil.setLinuxCriteria and the result becomes the query's criteria.
          criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
          selectQuery.setCriteria(PatchUtil.getInstance().setLinuxCriteria(criteria));
          // A null table with "*" selects every column of every joined table, which the
          // getFirstValue calls below rely on.
          selectQuery.addSelectColumn(Column.getColumn(null, "*"));
          DataObject resourceDO = SyMUtil.getPersistence().get(selectQuery);
          // This role result gates the last-patched time and the reboot flag; the applications
          // block below checks the same role name again through DMUserHandler.
          Boolean patchRead = DCCoreUserHandler.isUserInRole(loginId,"PatchMgmt_Read");

          // This DCAPIException is rethrown unchanged by the first catch below, so the not-found
          // code reaches the caller instead of INTERNAL_ERROR.
          if (resourceDO == null || resourceDO.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.patch.util.no_resource_found", new String[0]);
          }
          String name = (String) resourceDO.getFirstValue("Resource", "NAME");
          if (name != null) {
            summaryData.put("name", name);
          }
          String domain_netbios_name = (String) resourceDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
          if (domain_netbios_name != null) {
            summaryData.put("domainName", domain_netbios_name);
          }
          Integer osPlatform = (Integer) resourceDO.getFirstValue("Computer", "OS_PLATFORM");
          if (osPlatform != null) {
            summaryData.put("platformID", osPlatform);
          }
          String remote_office_name = (String) resourceDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
          if (remote_office_name != null) {
            summaryData.put("remoteOfficeName", remote_office_name);
          }
          if (resourceDO.containsTable("AgentContact")) {
            String last_logged_user = (String) resourceDO.getFirstValue("AgentContact", "LOGGED_ON_USERS");
            if (last_logged_user != null) {
              summaryData.put("lastLoggedOnUser", last_logged_user);
            }
            Long last_bootup_time = (Long) resourceDO.getFirstValue("AgentContact", "LAST_BOOTUP_TIME");
            if (last_bootup_time != null) {
              // 0 and -1 are treated as "no time recorded"; only other values are formatted with
              // Utils.getEventTime and stored.
              if(last_bootup_time != 0l && last_bootup_time != -1l) {
                Utils utils = new Utils();
                summaryData.put("lastBootupTime", Utils.getEventTime(last_bootup_time));
              }
            }
          }
          if (resourceDO.containsTable("PatchMgmtOSInfo")) {
            String service_pack = (String) resourceDO.getFirstValue("PatchMgmtOSInfo", "SERVICE_PACK");
            if (service_pack != null) {
              // The service pack and OS names are also kept in locals because
              // getSystemApplications needs them to find the OS product.
              spName = service_pack;
              summaryData.put("servicePackName", service_pack);
            }
            String os_name = (String) resourceDO.getFirstValue("PatchMgmtOSInfo", "OS_NAME");
            if (os_name != null) {
              summaryData.put("osName", os_name);
              osName = os_name;
            }
          }
          if (resourceDO.containsTable("OSLanguage")) {
            String language_i18n = (String) resourceDO.getFirstValue("OSLanguage", "I18N");
            if (language_i18n != null) {
              // The column holds an i18n key, so the stored value is the translated message.
              summaryData.put("language",I18N.getMsg(language_i18n));
            }
          }
          if (resourceDO.containsTable("ResourceMACIP")) {
            String ip_address = (String) resourceDO.getFirstValue("ResourceMACIP", "IP_ADDRESS");
            if (ip_address != null) {
              summaryData.put("ipAddress", ip_address);
            }
          }
          if(patchRead) {
            if (resourceDO.containsTable("ResourceDeploymentStatus")) {
              Long last_patched_time = (Long) resourceDO.getFirstValue("ResourceDeploymentStatus", "LAST_PATCHED_TIME");
              if (last_patched_time != null) {
                if(last_patched_time != 0l && last_patched_time != -1l) {
                  Utils utils = new Utils();
                  summaryData.put("lastPatchedTime", Utils.getEventTime(last_patched_time));
                }
              }
            }
          }
          if(resourceDO.containsTable("PatchClientScanStatus")) {
            Long last_successful_scan_time = (Long) resourceDO.getFirstValue("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN");
            if (last_successful_scan_time != null) {
              if(last_successful_scan_time != 0l && last_successful_scan_time != -1l) {
                // Only a real last-successful-scan time sets this flag; without it the application
                // lists are never queried.
                scan_data_present = true;
                Utils utils = new Utils();
                summaryData.put("lastSuccessfulScanTime", Utils.getEventTime(last_successful_scan_time));
              }
            }
            Integer scan_status = (Integer) resourceDO.getFirstValue("PatchClientScanStatus", "SCAN_STATUS_ID");
            if (scan_status != null) {
              summaryData.put("scanStatus", scan_status);
            }
          }
	    // Applications are loaded only when a scan has succeeded and the user holds
	    // PatchMgmt_Read; otherwise an empty map is stored under the same key, so the key is
	    // always present.
	    boolean patchReadRole = DMUserHandler.isUserInRole(loginId,"PatchMgmt_Read");
            if((scan_data_present)&&(patchReadRole)) {
              summaryData.put("applications", getSystemApplications(resourceId, taskId,osName,spName));
            } else {
              summaryData.put("applications", new HashMap());
            }
          if (resourceDO.containsTable("ConfigStatusDefn")) {
            String lastScanStatus = (String)resourceDO.getFirstValue("ConfigStatusDefn", "LABEL");
            // The LABEL column holds a message key, so the stored value is translated; it comes
            // from the status definition joined on SCAN_STATUS_ID.
            summaryData.put("lastScanStatus", I18N.getMsg(lastScanStatus));
          }
          if(patchRead) {
            if (resourceDO.containsTable("ResourceToRebootDetails")) {
              Boolean rebootRequiredStatus = (Boolean)resourceDO.getFirstValue("ResourceToRebootDetails", "REBOOT_REQ_STATUS");
              // The Boolean is unboxed here, so a null REBOOT_REQ_STATUS throws, and the generic
              // catch turns that into INTERNAL_ERROR.
              String status = rebootRequiredStatus ? "Yes":"No";
              summaryData.put("rebootRequired", status);
            }
          }
        }
    } catch (DCAPIException ex) {
	   // Rethrown as-is so DCAPIExceptions keep their own code rather than being wrapped by the
	   // catch below.
	   throw ex;
    } catch (Exception ex) {
    	logger.log(Level.WARNING, "Exception occured getting SystemSummary ", ex);
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    }
   return summaryData;
  }

  /**
   * Returns a map with "os", "osApps", "tpApps", "driverApps" and "biosApps" sections, each
   * holding a label and data, plus an "Error" entry when the OS cannot be matched to a product.
   */
  public HashMap getSystemApplications(Long resourceId, Long taskId,String osName,String spName) throws Exception {
  	  HashMap application_details = new HashMap();
	  HashMap os_data = new HashMap();
	  ArrayList osinfolist = new ArrayList();
      HashMap os_info = new HashMap();
      HashMap os_applications = new HashMap();
      HashMap tp_applications = new HashMap();
      HashMap driver_applications = new HashMap();
      EPMPatchUtil epmPatchUtil = EPMPatchUtil.getInstance();
      // The OS name from the summary is passed to PatchUtil.getOSName, and its result replaces it
      // before the product lookup.
      osName = PatchUtil.getInstance().getOSName(resourceId, osName);
      // A null product id means the OS is not known to the patch database; that case fills
      // placeholder OS data and returns early.
      Integer osProductId = epmPatchUtil.getProductId(osName);
      HashMap bios_applications = new HashMap();

      if (osProductId == null) {
        String patchCount = EPMPatchUtil.getInstance().getAllPatchesCount();

        // Error 302 is set only when not SAS and the patch count is a number below 100, and 301 is
        // set otherwise. For example, "45" on-premise gives 302, while "150" or "NA" gives 301.
        // The "NA" check comes before Integer.valueOf, so "NA" is never parsed.
        if (!CustomerInfoUtil.isSAS() && !patchCount.equalsIgnoreCase("NA") && Integer.valueOf(patchCount) < 100) {
          application_details.put("Error", Integer.valueOf(302));
        } else {
          application_details.put("Error", Integer.valueOf(301));
        }

        // Placeholder OS entry: "--" for names and service pack id, "-1" as a String product id,
        // zero counts, vendor "NA" and product type -1.
        os_data.put("productName", "--");
        os_data.put("servicePackName", "--");
        os_data.put("productID", "-1");
        os_data.put("servicePackID", "--");

        os_data.put("installed", Integer.valueOf(0));
        os_data.put("missing", Integer.valueOf(0));
        os_data.put("declined", Integer.valueOf(0));

        os_data.put("vendorName", "NA");
        os_data.put("productType", Integer.valueOf(-1));
        osinfolist.add(os_data);

        os_info.put("label", I18N.getMsg("dc.common.OPERATING_SYSTEM"));
        os_info.put("data", osinfolist);
        application_details.put("os", os_info);

        // Platform 2 switches the OS-apps label to the apple-apps message key; any other value
        // keeps the Microsoft-apps key.
        int platform = PatchUtil.getInstance().getPlatFormIdForResource(resourceId);

        String label = I18N.getMsg("dc.patch.deviceinventory.Mic_Apps");
        if(platform == 2) {
          label = I18N.getMsg("dc.patch.deviceinventory.apple_apps");
        }

        os_applications.put("label", label);
        // The app type passed in decides each list: 0 feeds the OS-apps section, 1 third-party, 8
        // drivers and 9 BIOS; the same four calls are repeated in the main path below.
        List os_app_data = getProductSummaryList(resourceId, 0, taskId,"");
        os_applications.put("data", os_app_data);
        application_details.put("osApps", os_applications);

        tp_applications.put("label", I18N.getMsg("dc.patch.patchViews.third_party_apps"));
        List tp_app_data = getProductSummaryList(resourceId, 1, taskId,"");
        tp_applications.put("data", tp_app_data);
        application_details.put("tpApps", tp_applications);


        driver_applications.put("label", I18N.getMsg("dc.admin.patch.Driver"));
        List driver_app_data = getProductSummaryList(resourceId, 8, taskId,"");
        driver_applications.put("data", driver_app_data);
        application_details.put("driverApps", driver_applications);

        bios_applications.put("label", I18N.getMsg("dc.inv.common.BIOS"));
        List bios_app_data = getProductSummaryList(resourceId, 9, taskId,"");
        bios_applications.put("data", bios_app_data);
        application_details.put("biosApps", bios_applications);

        return application_details;
      }
		  // From here the OS product is known; its service pack id is resolved from the service
		  // pack name, and the short name from that id.
		  Integer osServicePackId = epmPatchUtil.getServicePackId(spName, osProductId);
        String productName = osName;
        String spShortName = epmPatchUtil.getSPShortName(osServicePackId);

        // The count for status 202 becomes "missing" and the count for status 201 becomes
        // "installed"; both are limited to this OS product, service pack and task.
        Integer missingCountOS = PatchUtil.getInstance().getPatchCount(resourceId, 202, osProductId, osServicePackId, taskId,"");

        // Declined patches are counted with -1 as the second argument, and without the task id,
        // unlike the two counts around it.
        Integer declinedCountOS = PatchUtil.getInstance().getDeclinedPatchCount(resourceId, -1, osProductId, osServicePackId);

        Integer availableCountOS = PatchUtil.getInstance().getPatchCount(resourceId, 201, osProductId, osServicePackId, taskId,"");

        String vendor = epmPatchUtil.getVendorName(osProductId);
        Integer productType = epmPatchUtil.getProductType(osProductId);

        os_data.put("productName", productName);
        // A service pack without a short name is shown as "--".
        if (spShortName != null) {
          os_data.put("servicePackName", spShortName);
        } else {
          os_data.put("servicePackName", "--");
        }
        if (osProductId != null) {
          os_data.put("productID", osProductId);
        } else {
          os_data.put("productID", "-1");
        }
        if (osServicePackId != null) {
          os_data.put("servicePackID", osServicePackId);
        } else {
          os_data.put("servicePackID", "--");
        }

        os_data.put("installed", availableCountOS);
        os_data.put("missing", missingCountOS);
        os_data.put("declined", declinedCountOS);

        if (os_data != null) {
          os_data.put("vendorName", vendor);
          os_data.put("productType", productType);
        } else {
          os_data.put("vendorName", "NA");
          os_data.put("productType", Integer.valueOf(-1));
        }
        osinfolist.add(os_data);

        os_info.put("label", I18N.getMsg("dc.common.OPERATING_SYSTEM"));
        os_info.put("data", osinfolist);
        application_details.put("os", os_info);

        int platform = PatchUtil.getInstance().getPlatFormIdForResource(resourceId);

        String label = I18N.getMsg("dc.patch.deviceinventory.Mic_Apps");
        if(platform == 2) {
          label = I18N.getMsg("dc.patch.deviceinventory.apple_apps");
        }

        os_applications.put("label", label);
        List os_app_data = getProductSummaryList(resourceId, 0, taskId,"");
        os_applications.put("data", os_app_data);
        application_details.put("osApps", os_applications);

        tp_applications.put("label", I18N.getMsg("dc.patch.patchViews.third_party_apps"));
        List tp_app_data = getProductSummaryList(resourceId, 1, taskId,"");
        tp_applications.put("data", tp_app_data);
        application_details.put("tpApps", tp_applications);


        driver_applications.put("label", I18N.getMsg("dc.admin.patch.Driver"));
        List driver_app_data = getProductSummaryList(resourceId, 8, taskId,"");
        driver_applications.put("data", driver_app_data);
        application_details.put("driverApps", driver_applications);

        bios_applications.put("label", I18N.getMsg("dc.inv.common.BIOS"));
        List bios_app_data = getProductSummaryList(resourceId, 9, taskId,"");
        bios_applications.put("data", bios_app_data);
        application_details.put("biosApps", bios_applications);

    return application_details;
  }

  /**
   * Lists the products installed on a device that belong to the given app type. Each entry is a
   * Hashtable with a running index, product name and id, service pack id and short name, vendor
   * name and product type. A device with no software, or with none of that app type, gives an
   * empty list.
   */
  public List getProductSummaryList(Long deviceId, int appType, long taskId, String tabSelection) throws Exception {
    List prodList = new ArrayList();
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
    Join join = new Join("ResourceToMSSoftware", "Product", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" },
        Join.INNER_JOIN);
    selectQuery.addJoin(join);
    Criteria crit = new Criteria(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL);

    Column resColumns = Column.getColumn("ResourceToMSSoftware", "*");
    selectQuery.addSelectColumn(resColumns);
    // The query is sorted by product name, ascending.
    selectQuery.addSortColumn(new SortColumn("Product", "NAME", true));

    selectQuery.setCriteria(crit);

    DataObject resToMSSoftDO = SyMUtil.getPersistence().get(selectQuery);
    // Product and service-pack details are looked up once in bulk for all installed ids instead of
    // once per row.
    if (!resToMSSoftDO.isEmpty()) {
      Object[] productIds = EPMPatchUtil.getInstance().
          getColumnValues(resToMSSoftDO, "ResourceToMSSoftware", "PRODUCTID");
      // Only products of the requested app type come back, so productDO acts as the filter for the
      // rows below.
      DataObject productDO = EPMDataProvider.getInstance().
          getProductDOForAppType(appType, productIds);
      if (!productDO.isEmpty()) {
        Object[] spIds = EPMPatchUtil.getInstance().
            getColumnValues(resToMSSoftDO, "ResourceToMSSoftware", "SERVICEPACKID");
        DataObject spDO = EPMDataProvider.getInstance().getServicePackDO(spIds);

        Object[] prodIds = EPMPatchUtil.getInstance().getProductIdsFromDO(productDO);
        // Rows are filtered in memory to the products of this app type; the rows for other types
        // stay in resToMSSoftDO but are skipped.
        Criteria prodCrit = new Criteria(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"), prodIds, QueryConstants.IN);
        Iterator it = resToMSSoftDO.getRows("ResourceToMSSoftware", prodCrit);
        // Indexes count only the included rows, starting at 0, in iteration order.
        int index = 0;
        while (it.hasNext()) {
          Row idRow = (Row) it.next();
          Integer productId = (Integer) idRow.get("PRODUCTID");
          Integer servicePackId = (Integer) idRow.get("SERVICEPACKID");
          String productName = EPMPatchUtil.getInstance().
              getProductNameFromDO(productDO, productId);
          String spShortName = EPMPatchUtil.getInstance().getSPNameFromDO(spDO, servicePackId);

          HashMap vendorDetails = EPMPatchUtil.getInstance().
              getVendorDetailsFromDO(productDO, productId);
          String vendorName = (String) vendorDetails.get("VendorName");
          Integer productType = (Integer) vendorDetails.get("ProductType");
          // Hashtable rejects null values, so a null product name, product id, service pack id or
          // product type here throws NullPointerException out of the method.
          Hashtable details = new Hashtable();
          details.put("index", index++);
          details.put("productName", productName);
          details.put("productID", productId);
          details.put("servicePackID", servicePackId);
          if (vendorName != null) {
            details.put("vendorName", vendorName);
            details.put("productType", productType);
          } else {
            // Without a vendor the product type is stored as the String "-1", while the branch
            // above stores the Integer from the vendor details.
            details.put("vendorName", "NA");
            details.put("productType", "-1");
          }
          // A short name beginning with a dot is shown as an empty service pack name.
          if (spShortName.startsWith(".")) {
            details.put("servicePackName", "");
          } else {
            details.put("servicePackName", spShortName);
          }
          prodList.add(details);
        }
      }
    }

    return prodList;
  }

  /**
   * Reads three crawler parameters. isCompatible is TRUE, and the stored message is returned, only
   * when all three are present, the status is "failed" and the constant is "2000". For example,
   * "failed" with "2000" gives TRUE and the message; "success" gives FALSE and an empty message.
   * Any error becomes INTERNAL_ERROR.
   */
  public HashMap getBuildScanCompatibility() throws DCAPIException
  {
    HashMap hashMap = new HashMap();
    try {
            String patchDBUpdateStat=DBCrawlerSyncUtil.getCrawlerParam("patchDBUpdateStat");
            String patchDBStatMsg=DBCrawlerSyncUtil.getCrawlerParam("patchDBStatMsg");
            String patchDBMsgConstant=DBCrawlerSyncUtil.getCrawlerParam("patchDBMsgConstant");
            if(patchDBUpdateStat!=null && patchDBMsgConstant!=null && patchDBStatMsg!=null && patchDBUpdateStat.equals("failed") && patchDBMsgConstant.equals("2000"))
            {
              hashMap.put("isCompatible", Boolean.TRUE);
              hashMap.put("incompatibleMessage", patchDBStatMsg);
            }
            else
            {
              hashMap.put("isCompatible", Boolean.FALSE);
              hashMap.put("incompatibleMessage", "");
            }
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Error on getBuildScanCompatibility", ex);
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    }
    return hashMap;
  }

  /**
   * Elements must be Strings holding numbers; other types or unparsable text throw unchecked
   * exceptions that are not wrapped. An empty list is valid. Otherwise every id must have the same
   * OS type as the first.
   */
  public Boolean validateResourceIDs (ArrayList resourceIDs) throws DCAPIException{
    if(resourceIDs.size() <= 0){
      return true;
    }
    Long firstResourceID = Long.parseLong((String)resourceIDs.get(0));
    int platFormID = InvDBUtil.getOSType(firstResourceID);

    // An unknown first id is reported as INVALID_RESOURCE_ID, while an unknown later id is
    // reported as RESOURCE_ID_NOT_SAME.
    if (platFormID == -1){
      logger.log(Level.INFO,"Exception while getting the platFormID");
      throw new DCAPIException(DCAPIErrorCodes.INVALID_RESOURCE_ID, "Invalid resourceIDs", new String[0]);
    }

    for (Object resourceID : resourceIDs) {
      int currentPlatFormID = InvDBUtil.getOSType(Long.parseLong((String)resourceID));
      if (currentPlatFormID == -1){
        logger.log(Level.INFO,"Exception while getting the platFormID");
        throw new DCAPIException(DCAPIErrorCodes.RESOURCE_ID_NOT_SAME, "Invalid resourceIDs", new String[0]);
      }
      // The first mismatch returns false at once, so ids after it are not checked for -1. For
      // example, ["101","102"] with types 1 and 2 gives false.
      if (platFormID != currentPlatFormID){
        return false;
      }

    }
    return true;
  }

  /**
   * Only builds the query; it selects PLATFORM_ID from PMPatchType for the given ids. Each element
   * is converted through String.valueOf then Long.valueOf, so Strings, Integers and Longs are all
   * accepted. A parse failure happens before the try and escapes as NumberFormatException.
   */
  public SelectQuery patchIDsPlatFormQuery (ArrayList patchIDs) throws DCAPIException{

    ArrayList<Long> patchIdsLongList = new ArrayList<>();

    for(int i=0; i<patchIDs.size();i++){

      patchIdsLongList.add(Long.valueOf(String.valueOf(patchIDs.get(i))));

    }
    Long[] patchIDsarr = patchIdsLongList.toArray(new Long[]{});
    try{
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
      selectQuery.addSelectColumn(Column.getColumn("PMPatchType","PLATFORM_ID"));
      Criteria cri = new Criteria(Column.getColumn("PMPatchType","PATCHID"), patchIDsarr, QueryConstants.IN);
      selectQuery.setCriteria(cri);
      return selectQuery;
    }
    catch(Exception e){
      logger.log(Level.INFO,"Exception while creating patchIDs selectQuery", e);
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while creating patchIDs selectQuery", new String[0]);
    }
  }

  /**
   * An empty list is valid. Otherwise returns false as soon as a matched patch has a different
   * platform. Ids with no PMPatchType row add no rows, so they cannot make the result false.
   */
  public Boolean validPatchIDsForPlatForm(int platFormID, ArrayList patchIDs) throws DCAPIException{

    if(patchIDs.size() == 0){
      return true;
    }

    RelationalAPI relapi = RelationalAPI.getInstance();
    Connection conn = null;
    DataSet ds = null;

    try {
      SelectQuery selectQuery = patchIDsPlatFormQuery(patchIDs);
      conn = relapi.getConnection();
      ds = relapi.executeQuery(selectQuery, conn);
      while(ds.next()){
        int currentPlatFormID = (int)ds.getValue("PLATFORM_ID");
        if (platFormID != currentPlatFormID){
          return false;
        }
      }
      return true;
    }
    catch(DCAPIException e){
      logger.log(Level.INFO,"Exception while getting the patchID's platForm type ", e);
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getErrorMsg(), new String[0]);
    }
    catch(Exception e){
      logger.log(Level.INFO,"Exception while getting the patchID's platForm type ", e);
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while getting the patchID's platForm type from DB", new String[0]);
    }
    finally{
      // The data set is closed before its connection, and only when a connection was obtained. A
      // failure while closing throws from the finally block, which replaces any true or false
      // already being returned.
      try{
        if (conn != null) {
          if (ds != null) {
            ds.close();
          }
          conn.close();
        }
      }
      catch(Exception exp){
        logger.log(Level.INFO,"Exception while closing the connection in validPatchIDsForPlatForm method ", exp);
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while closing the connection", new String[0]);
      }
    }
  }

  /**
   * Maps each filter's column id to the detailed view's column id. Each map's id is read from
   * "columnId", or from "columnID" when that is missing, and written back under "columnID". Only
   * maps with a mapping are returned, so filters with no counterpart in the view are dropped.
   */
  public  JSONArray changeColumndIDForDetailedView(Long viewID,ArrayList criteriaList) throws DCAPIException {

    JSONArray criteriaArray = new JSONArray();
    try{
      for (int i=0; i<criteriaList.size(); i++)
      {
        HashMap criteriaDetails = (HashMap) criteriaList.get(i);
        Object columnIDObj =  criteriaDetails.get("columnId");
        if(columnIDObj==null){ // fall back to the "columnID" key; the value may be a String, Integer or Long
          columnIDObj = criteriaDetails.get("columnID");
        }
        // For example, "15" or Integer 15 becomes 15L, and a Long passes through; a missing id
        // fails to unbox, which the catch turns into INTERNAL_ERROR.
        Long columnID = (columnIDObj instanceof String)?Long.valueOf((String)columnIDObj):(columnIDObj instanceof Integer)?(long)(int)columnIDObj:(long)columnIDObj;
        Long newColumnID = PatchFilterUtil.getInstance().getColumnIDForDetailedView(columnID,viewID);
        // -1 means the column has no counterpart in the view. The same HashMap is changed in place
        // and then added, so the caller's list also sees the new "columnID" key, and its
        // "columnId" key is kept.
        if (newColumnID != -1){
          criteriaDetails.put("columnID",newColumnID);
          criteriaArray.put(criteriaDetails);
        }
      }
    }

    catch (Exception e){
      logger.log(Level.INFO,"Exception while getting newColumnID from PatchFilterUtil.getInstance().getColumnIDForDetailedView",e.getMessage());
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    }
    return criteriaArray;
  }




  /**
   * Selects PATCHID and PLATFORM_ID with no criteria, so callers must add their own before running
   * it, as getPlatformType does.
   */
  public SelectQuery platFormQueryForPatchIDs() {
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
    Column col2 = Column.getColumn("PMPatchType","PATCHID");
    Column col3 = Column.getColumn("PMPatchType","PLATFORM_ID");
    selectQuery.addSelectColumn(col2);
    selectQuery.addSelectColumn(col3);
    return selectQuery;
  }



  /**
   * Returns -1 when the patch has no PMPatchType row. Unlike the other lookups here, it reads
   * through the EPM persistence from ApiFactory. Any failure becomes INTERNAL_ERROR.
   */
  public int getPlatformType(Long patchId) throws DCAPIException  {
    int platformType = -1;
    try {
      SelectQuery selectQuery = platFormQueryForPatchIDs();
      Criteria patchIdCrit = new Criteria(Column.getColumn("PMPatchType","PATCHID"),patchId,QueryConstants.EQUAL);
      selectQuery.setCriteria(patchIdCrit);
      DataObject platFormDO = ApiFactory.getEPMPersistence().get(selectQuery);
      if(!platFormDO.isEmpty()){
        // getRow returns a single row; the PLATFORM_ID of that row is the result.
        Row platFormRow = platFormDO.getRow("PMPatchType");
        platformType = (int) platFormRow.get("PLATFORM_ID");
      }
    }
    catch(Exception ee) {
      logger.log(Level.INFO,"Exception while getting platFormType",ee.getMessage());
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    }
    return platformType;
  }


  /**
   * True only when the number of rows returned equals the list size. Duplicate ids in the list
   * match the same rows only once, so ["5","5"] gives one row and false. Several PMPatchType rows
   * for one id would also change the count.
   */
  public boolean isAllPatchIDsExist(ArrayList patchIDs) throws DCAPIException {
    int count = 0;
    RelationalAPI relapi = RelationalAPI.getInstance();
    Connection conn = null;
    DataSet ds = null;
    try{
      SelectQuery selectQuery = patchIDsPlatFormQuery(patchIDs);
      conn = relapi.getConnection();
      ds = relapi.executeQuery(selectQuery, conn);
      while(ds.next()){
        count++;
      }
      if(count==patchIDs.size()){
        return true;
      }else{
        return false;
      }
    }
    catch(Exception ee){
      logger.log(Level.INFO,"Exception while getting platFormType",ee.getMessage());
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    }
    finally{
      try{
        // Same close order as in validPatchIDsForPlatForm: the data set first, then the
        // connection, and only when a connection exists; a close failure replaces the result with
        // INTERNAL_ERROR.
        if (conn != null) {
          if (ds != null) {
            ds.close();
          }
          conn.close();
        }
      }
      catch(Exception exp){
        logger.log(Level.INFO,"Exception while closing the connection in isAllPatchIDsExist method ", exp);
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
      }
    }
  }

  /**
   * Follows login, then user-role mapping, module relation and module, to reach AaaRole, and
   * returns the NAME of each role found. Any failure is printed and an empty or partly filled list
   * is returned.
   */
  public static List getUsersPermissions(Long loginId) {
    List<String> permissionsList= new ArrayList<>();
    try{
      SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
      query.addJoin(new Join("AaaLogin","UsersRoleMapping" , new String[]{"LOGIN_ID"} , new String[]{"LOGIN_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("UsersRoleMapping","UMRoleModuleRelation" , new String[]{"UM_ROLE_ID"} , new String[]{"UM_ROLE_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("UMRoleModuleRelation","UMModule" , new String[]{"UM_MODULE_ID"} , new String[]{"UM_MODULE_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("UMModule","AaaRole" , new String[]{"ROLE_ID"} , new String[]{"ROLE_ID"} , Join.INNER_JOIN));
      query.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
      query.addSelectColumn(Column.getColumn("AaaRole","NAME"));
      Criteria loginIdCriteria = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId, QueryConstants.EQUAL);
      query.setCriteria(loginIdCriteria);
      DataObject permissionsDO = SyMUtil.getPersistence().get(query);
      if(!permissionsDO.isEmpty()){
        Iterator itr = permissionsDO.getRows("AaaRole");
        while(itr.hasNext()){
          Row aaaLoginRow  = (Row)itr.next();
          String permissionName = (String)aaaLoginRow.get("NAME");
          permissionsList.add(permissionName);
        }
      }
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return permissionsList;
  }

  /**
   * value is a comma-separated list; each entry needs at least two dot-separated parts, and every
   * part needs a lowercase letter. For example, "abc.com,x.org" is true; "abc", "ABC.com" and
   * "a..com" are false. "a.com." is true because split drops trailing empty parts. An empty string
   * is false.
   */
  public boolean validateHTTPsDomains(String value) {
    boolean valid=false;
    String[] domains=value.split(",");
    for(String domain:domains)
    {
      String[] subDomains=domain.split("\\.");
      if(subDomains.length<2) {
        return false;
      }
      else
      {
        for(String s:subDomains)
        {
          if(!s.matches("(.*)[a-z](.*)"))
          {
              return false;
          }
        }
        valid=true;
      }
    }
    return valid;
  }

  /**
   * Re-encrypts script arguments stored with ENC_TYPE 8 on platform 1 under ENC_TYPE 9. It returns
   * true when any row with a type other than 9 existed, even if none needed changing, and false
   * when none existed or on any error.
   */
  public Boolean updateScriptActionArgsForSHA256(){
    Boolean isUpdated = false;
    logger.log(Level.INFO, "inside updateScriptActionArgsForSHA256");
    DataObject dataObject;
    Integer encType;
    try{
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScriptAction"));
      selectQuery.addSelectColumn(Column.getColumn("ScriptAction", "SCRIPT_ACTION_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ScriptAction", "ENC_TYPE"));
      selectQuery.addSelectColumn(Column.getColumn("ScriptAction", "SCRIPT_ARGS"));
      selectQuery.addSelectColumn(Column.getColumn("ScriptAction", "PLATFORM_ID"));

      selectQuery.setCriteria(new Criteria(Column.getColumn("ScriptAction", "ENC_TYPE"), Integer.valueOf(9), QueryConstants.NOT_EQUAL));
      dataObject = DataAccess.get(selectQuery);
      if(!dataObject.isEmpty()){
        logger.log(Level.INFO,"scripts are available to migrate to SHA256");
        Iterator iterator = dataObject.getRows("ScriptAction");
        Row row;
        String existingArgs;
        while(iterator.hasNext()){
          row = (Row)iterator.next();
          encType = (Integer) row.get("ENC_TYPE");
          Integer platformId = (Integer) row.get("PLATFORM_ID");
          existingArgs = (String) row.get("SCRIPT_ARGS");
          String newArgs = null;
          // Rows with empty arguments, another platform or another type are left untouched. A null
          // SCRIPT_ARGS, PLATFORM_ID or ENC_TYPE throws; because changes are written only by the
          // single update below, the database is then left unchanged.
          if (!existingArgs.isEmpty() && platformId == 1 && encType == 8) {
            // The arguments are decrypted with their current type before being encrypted with the
            // new one; setting the type without this step would leave text that cannot be
            // decrypted with type 9.
            String decryptedArgs = ApiFactoryProvider.getCryptoAPI().decrypt(existingArgs, encType);
            Integer newEncType = 9;
            newArgs = ApiFactoryProvider.getCryptoAPI().encrypt(decryptedArgs, newEncType);
            row.set("ENC_TYPE", newEncType);
            row.set("SCRIPT_ARGS", newArgs);
            dataObject.updateRow(row);
          }
        }
        DataAccess.update(dataObject);
        logger.log(Level.INFO, "Generating Pre Post Deployment Policies xml");
        (new DeploymentTemplateHandler()).generateDeploymentSettingsXMLsForAllCustomers();
        logger.log(Level.INFO, "migrated successfully");
        isUpdated = true;
      }
    }catch (Exception e) {
      logger.log(Level.WARNING, "Exception occurred while migrating encryption type to SHA256", e);
    }
    logger.log(Level.INFO, "Exit from updateScriptActionArgsForSHA256");
    return isUpdated;
  }
  /**
   * The customer id "all" is rejected as UNAUTHORIZED before any lookup. Every relation row found
   * must carry this customer id, compared as text, so a stored 5 matches "5". Finding no rows at
   * all gives INTERNAL_ERROR "Invalid taskID". Requested ids without a row are not checked one by
   * one.
   */
  public static void validateTaskAssociatedWithCustomer(ArrayList taskId,String customerId) throws DataAccessException, DCAPIException {
        if("all".equals(customerId)){
            logger.log(Level.INFO,"Error while validating the task to customer Msg: Invalid customer");
            throw new DCAPIException(javax.ws.rs.core.Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }   
        Criteria taskIdcriteria = new Criteria(Column.getColumn("TaskToCustomerRel", "TASK_ID"), taskId.toArray(),QueryConstants.IN);
        DataObject taskToCustomerDO = SyMUtil.getPersistence().get("TaskToCustomerRel", taskIdcriteria);
        if(taskToCustomerDO !=null && !taskToCustomerDO.isEmpty()){
            Iterator taskToCustomerRows = taskToCustomerDO.getRows("TaskToCustomerRel");
            while (taskToCustomerRows.hasNext()) {
                Row taskToCustomerRow = (Row) taskToCustomerRows.next();
                String taskCustomerId = taskToCustomerRow.get("CUSTOMER_ID").toString();
                if (!customerId.equals(taskCustomerId)) {
                    logger.log(Level.INFO, "Error while validating the task to customer Msg: Invalid customer");
                    throw new DCAPIException(javax.ws.rs.core.Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
                }
            }
        }else{
            logger.log(Level.INFO,"Error while validating the task to customer Msg: Invalid taskID");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[0]);
        }
    }
  
  /**
   * Returns normally only when a cached CollnToCustomerRel row pairs this collection with this
   * customer. Null arguments, a missing row or a lookup exception all fall through to the same
   * "Invalid collectionId" error.
   */
  public static void validateCollectionAssociatedWithCustomer(Long collectionId,Long customerId) throws DCAPIException {
        if(collectionId!=null && customerId!=null) {
            Criteria criteria= new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId,QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
            try {
                DataObject dataObject = SyMUtil.getCachedPersistence().get("CollnToCustomerRel", criteria);
                if (dataObject!=null && !dataObject.isEmpty()) {
                    return;
                }
            }catch (Exception e) {
                logger.log(Level.WARNING,"Exception while fetching collection customer relation {0} {1}",new Object[] {collectionId,e});
            }
        }
        logger.log(Level.INFO,"Error while validating the task to customer Msg: Invalid collectionId {0}",collectionId);
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid collectionId", new String[0]);
    }
  
  /**
   * True only when the resource is a ManagedComputer with MANAGED_STATUS 61 and is still returned
   * after RBCAQueryProvider adjusts the query for this login; an exception gives false.
   */
  public static boolean getLoginIdApplicableResources(Long loginId, Long resourceId) {
        boolean userAuthorizedForResource=false;
        String sourceMethod = "getLoginIdApplicableResources";
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            Criteria resourceIdcriteria=new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            sq.setCriteria(criteria.and(resourceIdcriteria));
            sq.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            sq = RBCAQueryProvider.getRBCAQueryUsingCG(sq, loginId);
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty() && dataObject.size("ManagedComputer")>0) {
                userAuthorizedForResource=true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "PatchUtils : " + sourceMethod + ":: Exception while checking resource", e);
        }
        return userAuthorizedForResource;
    }
  
  /**
   * Admins whose login scope is 0 get access without a query; everyone else goes through
   * getLoginIdApplicableResources. A failed scope lookup becomes INTERNAL_ERROR.
   */
  public static boolean isResourceAccessibleForUser(Long loginId,Boolean isAdmin,Long  resourceId) throws DCAPIException {
        Long scopeID = null;
        try{
            scopeID = DCCoreUserHandler.getLoginScope(loginId);
        }catch(DataAccessException e){
            logger.log(Level.WARNING,"Exception Occurred while Accessing the scope...",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred while Accessing the scope", new String[0]);
        }
        if(isAdmin && (scopeID==0l)){
            return Boolean.TRUE;
        }else{
            boolean userAuthorizedForResource = getLoginIdApplicableResources(loginId,resourceId);
            if(!userAuthorizedForResource){
                logger.log(Level.INFO,"Login user "+loginId+" has access to this resource : "+resourceId +" : "+userAuthorizedForResource);
                return Boolean.FALSE;
            }else{
                return Boolean.TRUE;
            }
        }
    }
  
  /**
   * Copies every column of the customer's GeneralPatchSettings row into the map, keyed by column
   * name; no row or any error gives an empty map.
   */
  public static HashMap getapprovalStatus(Long customerId) {
    HashMap approvalDetails = new HashMap();
    try {
      Criteria criteria = new Criteria(Column.getColumn("GeneralPatchSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
      Persistence persistence = SyMUtil.getPersistence();
      DataObject dataObject = persistence.get("GeneralPatchSettings", criteria);
      if(!dataObject.isEmpty()) {
        Row patchSettingsRow = dataObject.getRow("GeneralPatchSettings");
        List<String> columns = patchSettingsRow.getColumns();
        for (String column : columns) {
          approvalDetails.put(column, patchSettingsRow.get(column));
        }
      }
    } catch(Exception ee) {
      logger.log(Level.INFO, "Exception while getting the value from GENERALPATCHSETTINGS table", ee);
    }
    return approvalDetails;
  }
  
  /**
   * Updates the customer's settings row if it exists, otherwise adds a new one. UPDATED_TIME is
   * always set; RETAIN_STATUS is set only for a non-null status, so null keeps the stored value. A
   * new row sets only CUSTOMER_ID, UPDATED_TIME and RETAIN_STATUS. Errors are logged and not
   * rethrown.
   */
  public static void addOrUpdateApprovalStatus(Long custId, Integer status) {
    try {
       Criteria criteria = new Criteria(Column.getColumn("GeneralPatchSettings", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
       Persistence persistence = SyMUtil.getPersistence();
       DataObject dataObject = persistence.get("GeneralPatchSettings", criteria);
       Row patchSettingsRow;
       if(!dataObject.isEmpty()) {
         patchSettingsRow = dataObject.getRow("GeneralPatchSettings");
         patchSettingsRow.set("UPDATED_TIME", System.currentTimeMillis());
         if(status != null) {
            patchSettingsRow.set("RETAIN_STATUS", status);
         }
         dataObject.updateRow(patchSettingsRow);
         persistence.update(dataObject);
       } else {
           dataObject = SyMUtil.getPersistence().constructDataObject();
           patchSettingsRow  = new Row("GeneralPatchSettings");
           patchSettingsRow.set("CUSTOMER_ID", custId);
           patchSettingsRow.set("UPDATED_TIME", System.currentTimeMillis());
           if(status != null) {
              patchSettingsRow.set("RETAIN_STATUS", status);
           }
           dataObject.addRow(patchSettingsRow);
           SyMUtil.getPersistence().add(dataObject);
       }
    } catch (Exception ee) {
      logger.log(Level.INFO, "Exception while updating the value in GENERALPATCHSETTINGS table", ee);
    }
  }
  
  /**
   * Join condition for APDTaskToUpdates: its TASK_ID must equal the given task column, and its
   * UPDATE_ID must equal PMPatchType.TYPE.
   */
  public static Criteria getUpdateCriteria(Column taskIdColumn) {
    Criteria updateTaskIdCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"), taskIdColumn, QueryConstants.EQUAL);
    Criteria updateIdCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"), Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), QueryConstants.EQUAL);
    return updateTaskIdCrit.and(updateIdCrit);
  }

  /**
   * Join condition for APDTaskToSeverity: same task, the same UPDATE_ID as the matched
   * APDTaskToUpdates row, and a SEVERITY_ID equal to the patch's SEVERITYID.
   */
  public static Criteria getSeverityCriteria(Column taskIdColumn) {
    Criteria severityUpdateTaskIdCrit = new Criteria(Column.getColumn("APDTaskToSeverity", "TASK_ID"), taskIdColumn, QueryConstants.EQUAL);
    Criteria severityUpdateIdCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), Column.getColumn("APDTaskToSeverity", "UPDATE_ID"), QueryConstants.EQUAL);
    Criteria severityIdCrit = new Criteria(Column.getColumn("Patch", "SEVERITYID"), Column.getColumn("APDTaskToSeverity", "SEVERITY_ID"), QueryConstants.EQUAL);
    return severityUpdateTaskIdCrit.and(severityUpdateIdCrit).and(severityIdCrit);
  }

  /**
   * Matches a row when no update mapping joined (UPDATE_ID null). It also matches a Collection
   * with platform 1 or 2 whose update id is 0, 1 or 2 and has no severity match, and a platform 3
   * collection whose update id is 0 or 2 and has no severity match. For example, platform 1 with
   * UPDATE_ID 2 and no severity row matches, while platform 3 with UPDATE_ID 1 and no severity row
   * does not.
   */
  public static Criteria getUnmapppedCollectionCommonCriteria() {
    Criteria severityIdNullCrit = new Criteria(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"), null, QueryConstants.EQUAL);

    Criteria updateIdNullCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), null, QueryConstants.EQUAL);

    Criteria winMacPlatformCrit = new Criteria(Column.getColumn("Collection", "PLATFORM_ID"), new Integer[] {2,
      1}, QueryConstants.IN);
    Criteria winMacUpdateIdInCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), new Integer[] {0,
      2, 1}, QueryConstants.IN);
    Criteria winMacCrit = winMacPlatformCrit.and(winMacUpdateIdInCrit.and(severityIdNullCrit));

    Criteria linuxPlatformCrit = new Criteria(Column.getColumn("Collection", "PLATFORM_ID"), Integer.valueOf(3), QueryConstants.EQUAL);
    Criteria linuxUpdateIdInCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), new Integer[] {0,
      2}, QueryConstants.IN);
    Criteria linuxCrit = linuxPlatformCrit.and(linuxUpdateIdInCrit.and(severityIdNullCrit));

    return updateIdNullCrit.or(winMacCrit).or(linuxCrit);
  }

  /**
   * Collects CollectionToPatch rows reachable from an APD task, through Collection,
   * TaskToCollection and the patch tables, that fail the task's update or severity mapping. It
   * then hands the query to executeUnmappedCollnCriteriaPatchQuery, which deletes those rows.
   */
  private static void deleteUnmappedAPDCriteriaPatch() {
    logger.log(Level.INFO, "deleteUnmappedAPDCriteriaPatch start");
    Column taskIdColumn = Column.getColumn("APDTasks", "TASK_ID");
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
    selectQuery.addJoin(new Join("CollectionToPatch", "Collection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },
        Join.INNER_JOIN));
    selectQuery.addJoin(new Join("CollectionToPatch", "TaskToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },
        Join.INNER_JOIN));
    selectQuery.addJoin(new Join("TaskToCollection", "APDTasks", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
    selectQuery.addJoin(new Join("CollectionToPatch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));

    selectQuery.addJoin(new Join("PMPatchType", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
    // These joins are LEFT so a patch with no matching update or severity row still appears with
    // null ids, which the criteria above then selects.
    selectQuery.addJoin(new Join("PMPatchType", "APDTaskToUpdates", getUpdateCriteria(taskIdColumn), Join.LEFT_JOIN));
    selectQuery.addJoin(new Join("APDTaskToUpdates", "APDTaskToSeverity", getSeverityCriteria(taskIdColumn), Join.LEFT_JOIN));

    selectQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
    selectQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
    selectQuery.setCriteria(getUnmapppedCollectionCommonCriteria());
    executeUnmappedCollnCriteriaPatchQuery(selectQuery);
    logger.log(Level.INFO, "deleteUnmappedAPDCriteriaPatch start");
  }
  
  /**
   * Deletes every CollectionToPatch row that the given query returns, then regenerates the
   * collection-to-patch XML for the collections affected. Any failure is logged and swallowed.
   */
  public static void executeUnmappedCollnCriteriaPatchQuery(SelectQuery selectQuery) {
    logger.log(Level.INFO, "executeUnmappedCollnCriteriaPatchQuery start");
    try{
      String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
      logger.log(Level.INFO, "executeUnmappedCollnCriteriaPatchQuery delete query : " + query);
      DataObject dataObject = DataAccess.get(selectQuery);
      // Both sets are built from the fetched rows before deletion, so the log and the XML
      // regeneration cover exactly the rows removed. Pairs are written as, for example, "12 --
      // 345" for collection 12 and patch 345.
      Set collectionIdSet = dataObject.getRowsAsStream("CollectionToPatch").map(row -> row.get("COLLECTION_ID")).collect(Collectors.toSet());
      Set collnToPatchSet = dataObject.getRowsAsStream("CollectionToPatch").map(row -> row.get("COLLECTION_ID") + " -- " + row.get("PATCHID")).collect(Collectors.toSet());
      // Null criteria deletes all CollectionToPatch rows held in this DataObject, that is, every
      // row the query returned; DataAccess.update then writes the deletions.
      dataObject.deleteRows("CollectionToPatch", (Criteria) null);
      DataAccess.update(dataObject);
      actionLogger.log(java.util.logging.Level.INFO, "Affected collection id and Patch id: "+ collnToPatchSet.toString()); //No I18N
      logger.log(Level.INFO, "Affected collection id : "+ collectionIdSet.toString());
      PatchUtil.getInstance().generateCollToPatchXML(new ArrayList(collectionIdSet));
     	} catch (Exception e) {
        logger.log(Level.WARNING, "Error while deleting the unmappped collection Patch : ",e);
      }
    logger.log(Level.INFO, "executeUnmappedCollnCriteriaPatchQuery end");
  }
  
  /**
   * APD-task mappings are pruned first, then the test-approval ones through TestGroupUtil.
   */
  public static void deleteUnmapppedCollectionPatch() {
    deleteUnmappedAPDCriteriaPatch();
    TestGroupUtil.deleteTestApproveUnmappedCriteriaPatch();
  }
  
  /**
   * Does nothing when no third-party platform is disabled. Errors are logged and not rethrown.
   */
  public static void deleteDisabledTPApp() {
    logger.log(Level.INFO,"deleteDisabledTPApp called");
    try
    {
      HashMap<Integer, String> disabledTPPlatformIdList = PatchDBHandler.getDisabledTPPlatforms();
      // When the map holds exactly 3 entries, IS_EXCLUDE_TP and IS_INCLUDE_TP_CONFIGURED are
      // cleared on every AdvSysHealthSettings row, since the update has no criteria.
      if(disabledTPPlatformIdList.size() == 3)
      {
        UpdateQuery updateQuery = new UpdateQueryImpl("AdvSysHealthSettings");
        updateQuery.setUpdateColumn("IS_EXCLUDE_TP", false);
        updateQuery.setUpdateColumn("IS_INCLUDE_TP_CONFIGURED", false);
        logger.log(Level.INFO,"deleteDisabledTPApp update query : ", RelationalAPI.getInstance().getUpdateSQL(updateQuery));
        DataAccess.update(updateQuery);
      }

      if(disabledTPPlatformIdList.size() > 0)
      {
        String[] col = {"APPLICATION_ID", "CUSTOMER_ID"};
        // Loads included-app rows for every customer; their application ids limit the product
        // lookup below to apps that are actually included.
        DataObject dObj = DBUtil.getDataObjectFromDB("IncludedTPAppForHealthCalc", col);
        Set includedTPApp = DBUtil.getColumnValuesAsSet(dObj.getRows("IncludedTPAppForHealthCalc"), "APPLICATION_ID");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductDetails"));
          selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "PRODUCTID"));
          Criteria platformCrit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"),
                  disabledTPPlatformIdList.keySet().toArray(), QueryConstants.IN);
          Criteria productIdCrit = new Criteria(Column.getColumn("ProductDetails", "PRODUCTID"),
                  includedTPApp.toArray(), QueryConstants.IN);
          selectQuery.setCriteria(platformCrit.and(productIdCrit));
          logger.log(Level.INFO,"deleteDisabledTPApp select query : ", RelationalAPI.getInstance().getSelectSQL(selectQuery)); // No I18N
          DataObject dataObject = DataAccess.get(selectQuery);
        if(!dataObject.isEmpty())
        {
          Iterator itr = dataObject.getRows("ProductDetails");
          Set productIdSet = DBUtil.getColumnValuesAsSet(itr, "PRODUCTID");
          // Deletes by application id only, so an app on a disabled platform is removed for every
          // customer that included it.
          DeleteQuery deleteQuery = new DeleteQueryImpl("IncludedTPAppForHealthCalc");
          deleteQuery.setCriteria(new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "APPLICATION_ID"),
                  productIdSet.toArray(), QueryConstants.IN));
          logger.log(Level.INFO, "deleteDisabledTPApp delete query : ", deleteQuery);
          DataAccess.delete(deleteQuery);
        }
      }
    }
    catch(Exception ex)
    {
      logger.log(Level.WARNING,"Exception caught in deleteDisabledTPApp : ",ex);
    }
    logger.log(Level.INFO,"deleteDisabledTPApp ended");
  }
  
  /**
   * Returns the distinct ids from CustomGroupUtil.getAllMappedCGIds for the group; the HashSet
   * drops duplicates, and any exception reaches the caller.
   */
  public static Set getAllAssociatedGroupId(Object groupId) throws Exception{
    Long[] subGroupId = CustomGroupUtil.getAllMappedCGIds(groupId);
    Set groupIdSet = new HashSet(Arrays.asList(subGroupId));
    logger.log(Level.WARNING,"getAllAssociatedGroupId, Parent group id "+groupId+", Child groups : "+groupIdSet);
    return groupIdSet;
  }  
  
  /**
   * Same lookup, but returns an empty set instead of throwing when it fails.
   */
  public static Set getAllAssociatedGroupIdSet(Object groupId){
    try{
      return getAllAssociatedGroupId(groupId);
    } catch (Exception e) {
      logger.log(Level.WARNING,"Exception while getting the grp details  ",e);
      return new HashSet();
    }
  }
  
  /**
   * Starts from the "AutoUpdateDBTask" mail details and replaces the body, subject and
   * attachments; "pdf" is split on commas, so "a.pdf,b.pdf" gives two attachments. JSONObject.get
   * throws JSONException when any of the four keys is missing. The recipient is replaced only when
   * "Email" is non-empty. The mail is then queued with 0.
   */
  public void sendMail(JSONObject jsonObj)
  {
    MailDetails mDetails =null;
    mDetails = EMailAddressHandler.getInstance().getMailAddressDetails("AutoUpdateDBTask");   
    mDetails.bodyContent = String.valueOf(jsonObj.get("bodyContent"));
    mDetails.subject = String.valueOf(jsonObj.get("subject"));
    mDetails.attachment = String.valueOf(jsonObj.get("pdf")).split(",");
    String email= String.valueOf(jsonObj.get("Email"));    
    if(email!=null && !email.isEmpty()){
        mDetails.toAddress = email;
    }
    logger.log(Level.INFO, "###### mail details for cloud DB sync",mDetails.toString());
    ApiFactoryProvider.getMailSettingAPI().addToMailQueue(mDetails,0);
  }
  
  /**
   * Removes superseded ids from patchList in place and returns a map. "patchIds" holds that same
   * list object, and "supercededPatches" holds the removed ids when there are any. An empty list
   * gives an empty map. On error the map is returned as built so far.
   */
  public static HashMap containsSuperCeded(List patchList)
  {
    HashMap<String,List<Long>> result = new HashMap<>();
    List<Long> supercededPatchList = new ArrayList<>();
    try {
      int patchCount = patchList.size();
      if(patchCount > 0) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
  
        Column patchId = Column.getColumn("Patch", "PATCHID");
        selectQuery.addSelectColumn(patchId); 
  
        Criteria c1 = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), 1, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("Patch","PATCHID"), patchList.toArray(), QueryConstants.IN); 
        Criteria configTrueCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 1, QueryConstants.NOT_EQUAL);
        // Three modes apply. With the extension, ids match (ISSUPERCEDED 1 and STATUS not 1) or
        // RELEASEDTIME before the configured threshold. With the plain setting, ISSUPERCEDED 1 and
        // STATUS not 1. Otherwise, ISSUPERCEDED 1 and STATUS not 0 or 1. Every mode is also
        // limited to the given ids.
        if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
          Criteria c3 = new Criteria(Column.getColumn("PatchDetails","RELEASEDTIME"),PatchDBHandler.getSupersededMonthsInMills(), QueryConstants.LESS_THAN);
          // Chained calls group as ((superseded and status) or released-before), and the id filter
          // is added afterwards, so it limits the whole condition.
          c1 = c1.and(configTrueCri).or(c3); // No I18N
          selectQuery.setCriteria(c1.and(c2));
        } 
        else if(PatchDBHandler.isSupersededPatchesEnabled()) {
          selectQuery.setCriteria(c1.and(configTrueCri).and(c2));
        } 
        else {
          Criteria c5 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), new int[]{0,1}, QueryConstants.NOT_IN);
          c1 = c1.and(c5); // No I18N
          selectQuery.setCriteria(c1.and(c2));
        }
        DataObject dataObject = DataAccess.get(selectQuery);
        Row row;
        for (Iterator iterator = dataObject.getRows("Patch"); iterator.hasNext();) {
            row = (Row) iterator.next();
            supercededPatchList.add(row.getLong("PATCHID")); //No I18N
        }
        if(supercededPatchList.size() > 0){
          // removeAll relies on equals against the Long values read here, so caller elements that
          // are Strings or Integers are not removed.
          patchList.removeAll(supercededPatchList);
          result.put("supercededPatches", supercededPatchList); //No I18N
        }
        result.put("patchIds", patchList); //No I18N
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception in containsSuperCeded() : {0} ",new Object[] {e});
    }
    return result;
  }

}
