/*
 * Handles queued inventory events: computers being managed, unmanaged, deleted, renamed or moved;
 * domains being added; technicians being added, modified or deleted; custom groups being added,
 * modified or deleted; and newly found software. Each handler takes one JSON payload, pulls IDs
 * out of it, and then calls inventory utilities in a fixed order. Those calls refresh DB-updated
 * timestamps, summaries, schedules, alerts, collection metadata and history. The handlers share
 * only the static loggers and a cache of technicians who manage all computers. Summary generation
 * always runs inside FairLockInvocationHandler under InvSummaryGenerator.SUMMARY_LOCK, so it is
 * serialized with other holders of that lock. Every handler catches its own exceptions and logs
 * them, so a failure midway skips the remaining steps without undoing the earlier ones and never
 * reaches the caller.
 */
package com.adventnet.sym.server.inventory.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataConstants;
import com.adventnet.sym.server.integration.servicenow.ServiceNowInvDataHandler;
import com.adventnet.sym.server.inventory.BlockExecUtil;
import com.adventnet.sym.server.inventory.InvAutoUninstallSWUtils;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvEventHandler;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.inventory.InvSummaryGeneration;
import com.adventnet.sym.server.inventory.InvSummaryGenerator;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customcolumn.CustomColumnUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state, so any instance can serve any event, and the handlers do not depend on
 * one another. Each handler expects its own payload keys, for example "resource_Id", "login_id" or
 * "cg_Id". A missing required key raises a JSONException, which that handler's catch block logs.
 */
public class InvListenerHandler {

    /**
     * Receives the failure messages logged by every handler's catch block.
     */
    private static Logger logger = Logger.getLogger(InvListenerHandler.class.getName());
    /**
     * Separate named log that tracks summary and timestamp work, so those events can be followed
     * apart from general inventory logging.
     */
    private static Logger summaryLogger = Logger.getLogger("InvSummaryGenerationLog");

    /**
     * Passed as the source-class argument to every SyMLogger.info call in this class.
     */
    public static String sourceClass = "InvListenerHandler";

    /**
     * Integer event codes are grouped by hundreds: computer events 1 to 6, domain events from 100,
     * custom groups from 200, scope from 300, users from 400 and software from 500.
     */
    public static final int COMPUTERS_ADDED = 1;
    public static final int COMPUTERS_DELETED = 2;
    public static final int COMPUTER_MANAGED = 3;
    public static final int COMPUTER_NOT_MANAGED = 4;
    public static final int COMPUTER_RENAMED = 5;
    public static final int COMPUTER_AGENT_MOVED = 6;


    /**
     * Domain event codes, numbered in sequence from 100.
     */
    public static final int DOMAINS_ADDED = 100;
    public static final int DOMAINS_UPDATED = 101;
    public static final int DOMAINS_DELETED = 102;
    public static final int DOMAINS_MANAGED = 103;
    public static final int DOMAINS_NOT_MANAGED = 104;
	
    /**
     * Custom group event codes from 200; the added, modified and deleted handlers below correspond
     * to these.
     */
    public static final int CUSTOM_GROUP_ADDED = 200;
    public static final int CUSTOM_GROUP_MODIFIED = 201;
    public static final int CUSTOM_GROUP_DELETED = 202;
    
    /**
     * Scope event codes from 300.
     */
    public static final int SCOPE_ADDED	= 300;
    public static final int SCOPE_MODIFIED = 301;
    public static final int SCOPE_DELETED = 302;
    
    /**
     * User event codes from 400; ADMIN_USER_DELETED has its own handler, separate from
     * USER_DELETED.
     */
    public static final int USER_ADDED = 400;
    public static final int USER_DELETED = 401;
    public static final int USER_MODIFIED = 402;
    public static final int USER_MANAGED_COMPUTER_CHANGED = 403;
    public static final int ADMIN_USER_DELETED = 404;
    
    /**
     * Single software event code, handled by softwareNewlyAdded.
     */
    public static final int SOFTWARE_NEWLY_ADDED = 500;
    /**
     * Generates the inventory metadata and collection files when a domain is added
     *
     * @param queueData - Jsonobject that has the domain name and the customer_ID
     *
     */
    public void domainsAdded(JSONObject queueData) {
        try {
            // getJSONObject throws when "resource_props" is absent, which ends the handler before
            // any metadata is generated.
            JSONObject resourceProperties = queueData.getJSONObject("resource_props");
            String netBiasName = resourceProperties.optString("DOMAIN_NETBIOS_NAME");
            // The customer ID is converted through toString and parseLong, so it can arrive as a
            // JSON number or as a numeric string; any other text raises NumberFormatException.
            Long customerID = Long.parseLong(resourceProperties.get("CUSTOMER_ID").toString());
            // The uninstall-software details XML for the customer is generated before its metadata
            // parameters are set.
            InvAutoUninstallSWUtils.getInstance().generateUninstallSWDetailsXML(customerID);
            InvAutoUninstallSWUtils.getInstance().setMetaDataParams(customerID);

            // Registers the inventory scan metadata for this customer and domain before the
            // notification and master repository entries below.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData("InvScanData", customerID, netBiasName);

            SolutionUtil.getInstance().isIntegrationMode();
            SolutionUtil.getInstance().isSDPODIntegrationMode();
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData("DiffNotificationData", customerID, netBiasName);
            // Adds a master repository entry that points at wmi-classes.xml under the inventory
            // WMI classes path, stored as global data for the customer.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("InvScanData", DCMetaDataConstants.INV_WMI_CLASSES_PATH, "wmi-classes.xml", DCMetaDataUtil.DS_GLOBAL_DATA, customerID);

            //Add metadatatable entry for AllComputers Collection and generate collection file.
            Long collectionId = BlockExecUtil.isAllCompCGCollnPresent();
            // A value of -1 means there is no All Computers collection. In that case only the
            // domain-level metadata above is written, and no collection file is produced.
            if (collectionId != -1) {
                // These fixed values are passed unchanged to the metadata and target-config calls
                // below; the same configID is used for both.
                int collectionType = 1;
                int platFormID = 1;
                int applyType = 1;
                int configID = 1902;
                boolean isTargetBasedConfig = true;
                String domainName = netBiasName;
                // The collection folder path is resolved first so that
                // addorUpdateCollectionMetaData can record it with the domain.
                String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
                ConfigHandler.getInstance().addorUpdateCollectionMetaData(collectionId, collnDataDirPath, domainName);
                SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(collectionId, collectionType, -1, -1, domainName, customerID, platFormID, configID);
                TargetBasedConfigHandler.getInstance().generateTargetBasedCollectionMetaData(customerID, configID, domainName, applyType, collectionType, platFormID);
                // Builds a metadata request for a set holding only this domain's NetBIOS name. It
                // asks for the "BlockExecComputerMetaData" entry under the "INVENTORY" module and
                // is passed straight to generateMetaData.
                DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList(new String[]{netBiasName})), Boolean.TRUE, Boolean.FALSE, new String[]{"BlockExecComputerMetaData"}, "INVENTORY");
                DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
                // checkAndCreateCollnDir ensures the directory exists before collection.xml is
                // written into it. The XML comes from the collection's DataObject as currently
                // stored, so it reflects the metadata recorded just above.
                String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, collectionId);
                String configFileNameAbsolute = collnDataDir + File.separator + "collection.xml";
                DataObject resultDO = ConfigHandler.getInstance().getCollectionDO(collectionId);
                DCMetaDataUtil.getInstance().generateXML(resultDO, configFileNameAbsolute);
            }

        } catch (Exception e) {
            // Any failure is only logged. Metadata written before the failing step stays in place,
            // and the remaining steps are skipped.
            logger.log(Level.WARNING, "Exception occured in InvSOMListenerImpl", e);
        }
    }

    public void computersManaged(JSONObject queueData) {
        try {
            // The "resource_props" object is read here only so that a payload without it fails at
            // this point; its value is not kept.
            queueData.getJSONObject("resource_props");
            // The resource ID goes through toString and parseLong, so numeric and string forms are
            // both accepted.
            Long resourceID = Long.parseLong(queueData.get("resource_Id").toString());
           	SyMLogger.info(summaryLogger, sourceClass, "computersManaged", "Updating DB_UPDATED_TIME for SW and HW For the Event computersManaged. Resource: {0}", resourceID);
            // Stamps the software and hardware DB-updated time for this single resource, wrapped
            // in a one-element array because the method takes an array of IDs.
            InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(new Long[]{resourceID});
            // The inventory summary parameters are refreshed for the resource right after the
            // timestamp update.
            InvListenerUtil.updateInvSummaryParams(resourceID);
            List resourceIDs = new ArrayList();
            resourceIDs.add(resourceID);
            // The resource is recorded in the diff list as an added computer; the helper takes a
            // List, hence the single-element list built above.
            InvPostPopulationHandler.updateComputersAddedEventToDiffList(resourceIDs);
           
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in InvListenerHandler::computersManaged ", e);
        }
    }

    public void computersNotManaged(JSONObject queueData) {
        try {
            // Presence check for "resource_props", as in computersManaged; the handler stops here
            // if the key is missing.
            queueData.getJSONObject("resource_props");
            Long resourceID = Long.parseLong(queueData.get("resource_Id").toString());
           	SyMLogger.info(summaryLogger, sourceClass, "computersNotManaged", "Updating DB_UPDATED_TIME for SW and HW For the Event computersNotManaged. Resource: {0}", resourceID);
            InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(new Long[]{resourceID});
            List resourceIDs = new ArrayList();
            resourceIDs.add(resourceID);
            // Software metering is regenerated before the unassociated computer rows are deleted.
            // The resource is then recorded as deleted in the diff list. This is the reverse of
            // the added event in computersManaged.
            InvListenerUtil.regenerateSWMetering(resourceIDs);
            InvListenerUtil.deleteUnAssociatedComputers(resourceIDs);
            InvPostPopulationHandler.updateComputersDeletedEventToDiffList(resourceIDs);
           
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in InvListenerHandler::computersNotManaged ", e);
        }
    }

    /**
     * The function is to delete the inventory data of a deleted computer resource
     *
     * @param queueData - the JSONObject that contains the resource_Id
     *
     */
    public void computersDeleted(JSONObject queueData) {
        try {
            // The resource properties are kept here because they feed the history record created
            // below.
            JSONObject resourceProperties = queueData.getJSONObject("resource_props");
            Long resourceID = Long.parseLong(queueData.get("resource_Id").toString());
            // Summary parameters are updated first, while the computer's inventory rows still
            // exist.
            InvListenerUtil.updateInvSummaryParams(resourceID);
            List resourceIDs = new ArrayList();
            resourceIDs.add(resourceID);
            InvListenerUtil invListenerUtil = new InvListenerUtil();
            // The computer is archived to inventory history from the event's properties before any
            // inventory rows for it are removed.
            invListenerUtil.addComputersToInvHistory(resourceProperties);
           	SyMLogger.info(summaryLogger, sourceClass, "computersDeleted", "Updating DB_UPDATED_TIME for SW and HW For the event computersDeleted. Resource: {0}", resourceID);
            InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(new Long[]{resourceID});
            // Here unassociated computers are deleted before metering is regenerated, which is the
            // opposite order to computersNotManaged.
            InvListenerUtil.deleteUnAssociatedComputers(resourceIDs);
            InvListenerUtil.regenerateSWMetering(resourceIDs);
            // InvDBUtil.delete clears three alert and compatibility tables. Their key column is
            // COMPUTER_ID or RESOURCE_ID depending on the table, so each call names its column
            // explicitly.
            InvDBUtil.delete("InvSysCompatibility", "COMPUTER_ID", resourceIDs);
            InvDBUtil.delete("InvComponentAlertSettings", "COMPUTER_ID", resourceIDs);            
            InvDBUtil.delete("InvDiskSpaceAlertSentStatus", "RESOURCE_ID", resourceIDs);
            // Each removeComputers call names a table and its key column. The columns differ per
            // table; InvCustTechNewlyInstalledSW, for example, is matched on
            // RECENTLY_INSTALLED_RESID and InvSWAlertHistory on COMPUTER_ID.
            InvListenerUtil.removeComputers("InvResource", "RESOURCE_ID", resourceIDs);
            InvListenerUtil.removeComputers("InvAudit", "RESOURCE_ID", resourceIDs);
            InvListenerUtil.removeComputers("InvCurrentAudit", "RESOURCE_ID", resourceIDs);       
	    InvListenerUtil.removeComputers("InvResourceToSWUsageRel", "RESOURCE_ID", resourceIDs);
	    InvListenerUtil.removeComputers("InvComputerToParentSWRel", "RESOURCE_ID", resourceIDs);
	    InvListenerUtil.removeComputers("InvAuditToComputerRel", "RESOURCE_ID", resourceIDs);
	    InvListenerUtil.removeComputers("InvCustTechNewlyInstalledSW", "RECENTLY_INSTALLED_RESID", resourceIDs);
	    InvListenerUtil.removeComputers("InvCustTechUnInstalledSW", "RESOURCE_ID", resourceIDs);
	    InvListenerUtil.removeComputers("InvCustTechRemovedHW", "RESOURCE_ID", resourceIDs);
            InvListenerUtil.removeComputers("InvDBMigrationDetails", "RESOURCE_ID", resourceIDs);
            InvListenerUtil.removeComputers("InvSWAlertHistory", "COMPUTER_ID", resourceIDs);
            InvListenerUtil.removeComputers("SystemAppEventData", "RESOURCE_ID",resourceIDs);
            InvListenerUtil.removeComputers("InvUSBDeviceEvents", "RESOURCE_ID",resourceIDs);
            InvListenerUtil.removeComputers("InvAgentUSBDeviceEvents", "RESOURCE_ID",resourceIDs);

            // Software metering usage, summary and user rows for the computer are removed as a
            // group.
            InvListenerUtil.removeComputers("InvSoftwareMeteringUsageSummary", "RESOURCE_ID",resourceIDs);
            InvListenerUtil.removeComputers("InvSoftwareMeteringUserUsageSummary", "RESOURCE_ID",resourceIDs);
            InvListenerUtil.removeComputers("InvSoftwareMeteringUsage", "RESOURCE_ID",resourceIDs);
            InvListenerUtil.removeComputers("InvSoftwareMeteringUsers", "RESOURCE_ID",resourceIDs);

            // The integration API reports its state as an int. Only the value 1 triggers deleting
            // the computers from the external service.
            if(DCApiFactoryProvider.getIntegrationAPI().isServiceNowEnabled()==1)
            {
                   ServiceNowInvDataHandler.getInstance().deleteComputersFromServiceNow(resourceIDs);
            }
            // The diff-list deletion event and the deletion marker are recorded last, after every
            // local table has been cleared.
            InvPostPopulationHandler.updateComputersDeletedEventToDiffList(resourceIDs);
            InvPostPopulationHandler.setDeletionofMC(resourceIDs);
        } catch (Exception exp) {
            // Logged at SEVERE. An exception from any step above leaves the later tables untouched
            // for this resource.
            logger.log(Level.SEVERE, "Exception while getting the list of computers deleted", exp);
        }
    }

    public void computerRenamed(JSONObject queueData){
          try{
                String sourceMethod = "computerRenamed";
                // Only "resource_Id" is read; unlike the managed and unmanaged handlers, no
                // "resource_props" object is required.
                Long resourceID = Long.parseLong(queueData.get("resource_Id").toString());
               	SyMLogger.info(summaryLogger, sourceClass, sourceMethod, "Updating hardware and software DB_UPDATED_TIME for the computerRenamed Event, Resource: {0}", resourceID);
                // A rename changes nothing in inventory here except the resource's software and
                // hardware DB-updated time.
                InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(new Long[]{resourceID});
               
            }
            catch (Exception e) {
                logger.log(Level.WARNING,"Exception Occurred in InvListenerHandler - computerRenamed : ", e);
            }
    }

    public void computerAgentMoved(JSONObject queueData){
          try{
                String sourceMethod = "computerAgentMoved";
                // Like computerRenamed, this needs only "resource_Id", and its only effect is the
                // timestamp update below.
                Long resourceID = Long.parseLong(queueData.get("resource_Id").toString());
               	SyMLogger.info(summaryLogger, sourceClass, sourceMethod, "Updating hardware and software DB_UPDATED_TIME for the computerAgentMoved Event, Resource: {0}", resourceID);
                InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(new Long[]{resourceID});
            }
            catch (Exception e) {
                logger.log(Level.WARNING,"Exception Occurred in InvListenerHandler - computerAgentMoved : ", e);
            }        
    }
    public void userModified(JSONObject queueData){
          try{
                // Two different IDs arrive. The login ID is used for role checks, summaries,
                // alerts and events, while the user ID is used for schedule ownership.
                Long technicianID = Long.parseLong(queueData.get("login_id").toString());
                Long userID = Long.parseLong(queueData.get("user_id").toString());
                // optBoolean yields false when the key is absent, so a payload without the flag is
                // treated as not previously managing all computers.
                boolean isPreviouslyManagingAllComputers = queueData.optBoolean("is_previously_managing_all_computers");
                // The customer ID comes from the current customer context, not from the payload.
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // In this handler "admin" means holding the "All_Managed_Computer" role. userAdded
                // uses a different check, isUserManagingAllComputers.
                boolean isAdmin = DCCoreUserHandler.isUserInRole(technicianID, "All_Managed_Computer");
                logger.log(Level.FINE, "Going to modify inventory details for user modified event for technician id : "+ technicianID);
                if(!isAdmin) {
                    // A technician who loses all-computer scope has their alert-type, e-mail and
                    // alert-mail rows deleted by login or tech ID. Their schedules then pass to a
                    // Common_Admin login chosen by getAdminLoginID, which is also given this
                    // technician's ID.
                    if(isPreviouslyManagingAllComputers) {
                        Criteria criteria = new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID"), technicianID, QueryConstants.EQUAL);
                        SyMUtil.getPersistenceLite().delete(criteria);
                        criteria = new Criteria(Column.getColumn("EMailAddrToCustTechRel", "LOGIN_ID"), technicianID, QueryConstants.EQUAL);
                        SyMUtil.getPersistenceLite().delete(criteria);
                        criteria = new Criteria(Column.getColumn("CustomerTechEmailDCAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL);
                        SyMUtil.getPersistenceLite().delete(criteria);
                        ArrayList allManagedUsers = InvDBUtil.getLoginIDsForAAARoleName("Common_Admin");
                        Long allManagedLoginID = InvListenerUtil.getAdminLoginID(allManagedUsers,technicianID);
                        // The chosen admin login is converted to its user ID, because schedules
                        // are transferred between user IDs and not login IDs.
                        InvListenerUtil.updateScheduleToUser(DMUserHandler.getUserID(allManagedLoginID), userID);
                    }
                    SyMLogger.info(summaryLogger, sourceClass, "userModified", "userModified - Generating Technician Summary. Technician ID: {0}", technicianID);
                    // This lambda is run through FairLockInvocationHandler.execute with
                    // SUMMARY_LOCK, so technician summary generation does not overlap other work
                    // holding that lock.
                    FairLockImpAPI fairLockImpAPI = (customer) -> {
                        // Boolean.parseBoolean returns true only for "true" in any letter case. A
                        // missing or other parameter value therefore selects the legacy
                        // generateTechnicianSummary path.
                        if(Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))){
                            boolean isInvReadRole = DCCoreUserHandler.isUserInRole(technicianID, "Inventory_Read");
                           // In the optimized flow, a non-MSP technician with inventory read gets
                           // one summary for the context customer. An MSP technician with read
                           // access gets one summary per customer their login belongs to, for
                           // example two runs for two customers. Without read access, generation
                           // is skipped with a log line.
                           if (!isMSP && isInvReadRole) {
                              InvSummaryGeneration.newInstance().generateTechnicianSummaryAndCounts(technicianID, customerID, -1L);
                              } else {
                               if (isInvReadRole){
                                       ArrayList<Long> customerList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(technicianID);
                                       for (Long custID : customerList) {
                                        InvSummaryGeneration.newInstance().generateTechnicianSummaryAndCounts(technicianID, custID, -1L);
                             }
                             } else {
                                     SyMLogger.info(summaryLogger, sourceClass, "userModified", "User doesn't have a inventory read access. Skipping summary generation... Technician ID: {0}", technicianID);
                           }
                        }
                        } else {
                     // The legacy flow generates the technician summary for the context customer
                     // without checking the Inventory_Read role.
                     InvSummaryGenerator.generateTechnicianSummary(technicianID, customerID);
                    }
                  return null;
                 };
                FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK,fairLockImpAPI);
                    // The cached set decides which events are queued. A technician not in the set
                    // gets events 4 and 2. A technician in the set is removed from it and gets
                    // only event 2, and the reduced set is written back under the same key and
                    // second argument 2.
                    HashSet<Long> technicianswithAllManagedComputers = (HashSet) ApiFactoryProvider.getCacheAccessAPI().getCache("technicianswithAllManagedComputers",2);
                    if(!technicianswithAllManagedComputers.contains(technicianID)) {
                    InvEventHandler.addInvTechnicianEvent(4, technicianID);
                    InvEventHandler.addInvTechnicianEvent(2, technicianID);
                } else {
                    technicianswithAllManagedComputers.remove(technicianID);
                    InvEventHandler.addInvTechnicianEvent(2, technicianID);
                    ApiFactoryProvider.getCacheAccessAPI().putCache("technicianswithAllManagedComputers", technicianswithAllManagedComputers,2);
                    logger.log(Level.INFO,Collections.singletonList(technicianswithAllManagedComputers).toString());
                }
                } else {
                // A technician now holding the all-computers role inherits schedules, alerts and
                // alert-mail details from an asset-admin login. Their own existing schedule is
                // removed only after those copies have been made.
                ArrayList allManagedUsers = InvListenerUtil.getAssetAdminUsers();
                Long allManagedLoginID = InvListenerUtil.getAdminLoginID(allManagedUsers,technicianID);
				InvListenerUtil.copyScheduleToUser(technicianID, allManagedLoginID);
                InvListenerUtil.copyAlertsToUser(technicianID, allManagedLoginID);
                InvListenerUtil.copyAlertsMailDetailsToUser(technicianID, allManagedLoginID);                
                InvListenerUtil.removeExistingSchedule(technicianID, userID);
                InvPostPopulationHandler.updateTechnicianWithAllManagedComputers(technicianID);
                SyMLogger.info(summaryLogger, sourceClass, "userModified", "User is modified to all computer scope, removing technician summary for Technician ID: {0}", technicianID);
                // A technician scoped to all computers does not get a per-technician summary, so
                // any existing one is removed.
                InvSummaryGeneration.newInstance().removeTechnicianSummary(technicianID);
            }       
            }
            catch(Exception e) {
                logger.log(Level.WARNING,"Exception Occurred in InvImpl - userModified : ", e);
            }    
    }

    public void userManagedComputerChanged(JSONObject queueData){
        try{
            String sourceMethod = "userManagedComputerChanged";
            // optBoolean defaults to false, so "ro_id" is read, and must be present, only when the
            // branch-office scope flag is true.
            boolean isROScopeChanged = queueData.optBoolean("is_ro_scope_changed");
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if(isROScopeChanged){
               Long roID = Long.parseLong(queueData.get("ro_id").toString());
                InvDBUtil.updateBranchOfficeModifiedDetails(roID);
            }
            // optJSONArray returns null when "login_ids" is absent or not an array, and then no
            // technician parameters are touched.
            JSONArray techIDs = queueData.optJSONArray("login_ids");
            if(techIDs != null){
                // Only technicians with inventory read scope are considered; the others never have
                // their summary flag reset.
                ArrayList technicianIDs = InvSummaryGeneration.newInstance().filterTechnicianWithInvReadScope(techIDs);
               	SyMLogger.info(summaryLogger, sourceClass, sourceMethod, "Going to modify COMPLETE_SUMMARY_UPTO_DATE for user managed computer changed event for technicians : {0}", technicianIDs.toString());
                for (Object techID : technicianIDs) {
                    // Non-MSP setups keep COMPLETE_SUMMARY_UPTODATE per technician. MSP setups
                    // keep it per customer and technician pair, so a technician in three customers
                    // gets three "false" entries.
                    if (!isMSP) {
                        InvDBUtil.updateInvTechnicianParameter((Long)techID, "COMPLETE_SUMMARY_UPTODATE", "false");
                    } else {
                       ArrayList<Long> customerIDs = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn((Long)techID);
                       for (Long customerID : customerIDs) {
                           InvDBUtil.addInvCustTechnicianParameter(customerID, (Long)techID, "COMPLETE_SUMMARY_UPTODATE", "false");
                       }
                    }
                }
            }            
        } catch(Exception e){
            logger.log(Level.WARNING,"Exception Occurred in InvImpl - userManagedComputerChanged : ", e);
        }
    }
    
    public void userAdded(JSONObject queueData){
        try{
            Long technicianID = Long.parseLong(queueData.get("login_id").toString());
            queueData.optBoolean("is_admin_user");
            queueData.optBoolean("is_previously_managing_all_computers");
            // Here admin status comes from isUserManagingAllComputers, not from the payload's
            // "is_admin_user" flag or a role name.
            boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
            boolean isInvReadRole = DMUserHandler.isUserInRole(technicianID,"Inventory_Read");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                        
            // An all-computers technician gets the schedule, alerts and alert-mail details of an
            // asset-admin login and no summary of their own. Under MSP, the summary is also marked
            // out of date for each of the technician's customers.
            if(isAdmin){
                logger.log(Level.FINE, "Going to add schedule and configure alerts for newly added all computers managed technician : "+ technicianID);
               	SyMLogger.info(summaryLogger, sourceClass, "userAdded", "User Added - User is in all managed computer role. Skipping Summary Generation.. Technician ID: {0}, customerID: {1}", new Object[]{technicianID, customerID});
                ArrayList allManagedUsers = InvListenerUtil.getAssetAdminUsers();
                Long allManagedLoginID = InvListenerUtil.getAdminLoginID(allManagedUsers,technicianID);
                InvListenerUtil.copyScheduleToUser(technicianID,allManagedLoginID);    
                InvListenerUtil.copyAlertsToUser(technicianID,allManagedLoginID);
                InvListenerUtil.copyAlertsMailDetailsToUser(technicianID, allManagedLoginID);
                if (CustomerInfoUtil.getInstance().isMSP()) {
                    ArrayList<Long> customerList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(technicianID);
                    for (Long custID : customerList) {
                        InvDBUtil.addInvCustTechnicianParameter(custID, technicianID, "COMPLETE_SUMMARY_UPTODATE", "false");
                    }
                }
            }
            // Non-admins under the optimized flow take one of three paths. MSP technicians with
            // read access get a summary per customer. Other technicians with read access get one
            // for the context customer. Technicians without read access are skipped. Admins and
            // the legacy flow both fall through to the final else.
            if (!isAdmin && Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
                if (CustomerInfoUtil.getInstance().isMSP() && isInvReadRole) {
                    SyMLogger.info(summaryLogger, sourceClass, "userAdded", "User Added - Generating Technician Summary for the Scoped TechnicianID: {0} ", new Object[]{technicianID});
                    FairLockImpAPI fairLockImpAPI = (customer) -> {
                        ArrayList<Long> customerList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(technicianID);
                        for (Long custID : customerList) {
                            InvSummaryGeneration.newInstance().generateTechnicianSummaryAndCounts(technicianID, custID, -1L);
                        }
                        return null;
                    };
                    FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
                } else {
                    if (isInvReadRole){
                    SyMLogger.info(summaryLogger, sourceClass, "userAdded", "User Added - Generating Technician Summary for the TechnicianID:{0}  CustomerID:{1}", new Object[]{technicianID, customerID});
                    FairLockImpAPI fairLockImpAPI = (customer) -> {
                        InvSummaryGeneration.newInstance().generateTechnicianSummaryAndCounts(technicianID, customerID, -1L);
                        return null;
                    };
                    FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK,fairLockImpAPI);
                } else{
                           SyMLogger.info(summaryLogger, sourceClass, "userAdded", "User Added - User is not in Inv_Read role. Skipping Summary Generation.. Technician ID: {0}, customerID: {1}", new Object[]{technicianID, customerID});
                }
                }
            } else {
                // Reached by admins and by non-admins on the legacy flow. For an admin, the
                // complete summary is generated only when InvCompleteSummary has no rows at all;
                // DataAccess.get with null criteria fetches the whole table. Otherwise the
                // technician summary is generated.
                FairLockImpAPI fairLockImpAPI = (customer) -> {
                    if(isAdmin) {
                        DataObject dataObject = DataAccess.get("InvCompleteSummary", (Criteria) null);
                        if(dataObject.isEmpty()) {
                            InvSummaryGenerator.generateCompleteSummaryAndCounts(customerID);
                        }
                    } else {
                        InvSummaryGenerator.generateTechnicianSummary(technicianID, customerID);
                    }
                    return null;
                };
                FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
            }
		} catch(SyMException e) {
            logger.log(Level.WARNING,"SyMException Occurred : ", e);
        }
        catch(Exception e) {
            logger.log(Level.WARNING,"Exception Occurred : ", e);
        }        
    }
    
    public void userDeleted(JSONObject queueData){
        try {
            Long userID = Long.parseLong(queueData.get("user_id").toString());
            Long technicianID = Long.parseLong(queueData.get("login_id").toString());
            boolean isAdminUser = queueData.optBoolean("is_admin_user");
            JSONObject userContactInfo = queueData.optJSONObject("user_contact_info");
            // Deletes disk-space alert sent-status rows matched on TECH_ID, using this
            // technician's login ID.
            InvDBUtil.delete("InvDiskSpaceAlertSentStatus", "TECH_ID", technicianID);
            // Before the branch, the deleted user's schedules are handed to a Common_Admin login,
            // chosen by getAdminLoginID with the deleted technician's ID, and converted to a user
            // ID.
            ArrayList allManagedUsers = InvDBUtil.getLoginIDsForAAARoleName("Common_Admin");
            Long allManagedLoginID = InvListenerUtil.getAdminLoginID(allManagedUsers,technicianID);
            InvListenerUtil.updateScheduleToUser(DMUserHandler.getUserID(allManagedLoginID),userID);
            // The admin flag comes from the payload. Admins keep the technician summary; only
            // their scheduling and, under the old alerts flow, their alerts and alert-mail details
            // are removed.
            if(isAdminUser){
               	SyMLogger.info(summaryLogger, sourceClass, "userDeleted", "Admin User is deleted, No need to remove technician summary.. Technician ID: {0}", technicianID);
                InvListenerUtil.removeScheduleToUser(technicianID);
                // Per-user alert rows are removed only when INV_NEW_ALERTS_FLOW is disabled;
                // otherwise they are left in place.
                if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")){
                    InvListenerUtil.removeAlertsToUser(technicianID);
                    InvListenerUtil.removeAlertsMailDetailsToUser(technicianID);
                }
               
            } else{
                // Non-admins also lose their existing schedule, get technician event 4 queued, and
                // have their technician summary removed.
                InvListenerUtil.removeExistingSchedule(technicianID, userID);
                InvListenerUtil.removeScheduleToUser(technicianID);
                if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")){
                    InvListenerUtil.removeAlertsToUser(technicianID);
                    InvListenerUtil.removeAlertsMailDetailsToUser(technicianID);
                }
                InvEventHandler.addInvTechnicianEvent(4, technicianID);
                SyMLogger.info(summaryLogger, sourceClass, "userDeleted", "User is deleted, Removing summary for the technician Technician ID: {0}", technicianID);
                InvSummaryGeneration.newInstance().removeTechnicianSummary(technicianID);
            }
            // Runs for both branches. optJSONObject gives null when "user_contact_info" is absent,
            // and that null is passed on as the contact info.
            InvListenerUtil.deleteInvEmailNotification(userID,userContactInfo);
            } catch(Exception e){
                logger.log(Level.WARNING,"Exception Occurred while deleting user  : ", e);
            }
    }
    
    
    public void adminUserDeleted(JSONObject queueData) {
        try {
            Long technicianID = Long.parseLong(queueData.get("login_id").toString());
            // The fallback user ID is computed from the login ID before optLong runs, so
            // getDCUserID is called even when "user_id" is present.
            Long userID = queueData.optLong("user_id", DMUserHandler.getDCUserID(technicianID));
            boolean isAdminUser = queueData.optBoolean("is_admin_user");
            JSONObject userContactInfo = queueData.optJSONObject("user_contact_info");
            // Schedule reassignment and alert cleanup happen only when the payload marks the user
            // as admin. E-mail notification cleanup below runs in every case.
            if (isAdminUser) {
                ArrayList allManagedUsers = InvDBUtil.getLoginIDsForAAARoleName("Common_Admin");
                Long allManagedLoginID = InvListenerUtil.getAdminLoginID(allManagedUsers, technicianID);
                InvListenerUtil.updateScheduleToUser(DMUserHandler.getUserID(allManagedLoginID), userID);
                InvListenerUtil.removeScheduleToUser(technicianID);
                 if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")){
                     InvListenerUtil.removeAlertsToUser(technicianID);
                     InvListenerUtil.removeAlertsMailDetailsToUser(technicianID);
                 }
            }
            InvListenerUtil.deleteInvEmailNotification(userID, userContactInfo);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception Occurred while deleting user  : ", e);
        }
    }

    public void customGroupAdded(JSONObject queueData){
        try{
            // "cg_Id", "customer_Id" and "resource_props" are all required; a missing key ends the
            // handler before exclusion handling starts.
            Long cgID = Long.parseLong(queueData.get("cg_Id").toString());
            Long customerId = Long.parseLong(queueData.get("customer_Id").toString());
            JSONObject resourceProperties = queueData.getJSONObject("resource_props");
            InvListenerUtil.initiatePSWExclusionHandling(cgID, customerId, resourceProperties);
        }catch(Exception e){
               logger.log(Level.WARNING,"Exception in InvListenerHandler::customGroupAdded ",e);
        } 
    }

    public void customGroupDeleted(JSONObject queueData){
        try{
            Long cgID = Long.parseLong(queueData.get("cg_Id").toString());
            Long customerId = Long.parseLong(queueData.get("customer_Id").toString());
            JSONObject resourceProperties = queueData.getJSONObject("resource_props");
            // Exclusion handling runs first, and then the group's filter XML is deleted, using the
            // same group, customer and properties.
            InvListenerUtil.initiatePSWExclusionHandling(cgID, customerId, resourceProperties);
            InvListenerUtil.deletePSWFiltersXML(cgID, customerId, resourceProperties);
            
            //Remove the block execution policy of the deleted cg
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
            Long policyID = BlockExecUtil.getPolicyID(cgID);
            // -1 means the group has no block-execution policy. Otherwise the policy is deleted in
            // the name of "loginName" from the properties, or the system user when that key is
            // absent.
            if(policyID != -1){
                String loginName=resourceProperties.optString("loginName",EventConstant.DC_SYSTEM_USER);
                BlockExecUtil.deletePolicy(policyID,loginName);
            }
            //update hardware and software DB_UPDATED_TIME for the group members
            JSONArray resourceIDs = resourceProperties.optJSONArray("GroupMemberLongList");
            // getJSONArray throws when "TechnicianLongList" is missing, while the member list is
            // read with optJSONArray.
            JSONArray technicianIDs = resourceProperties.getJSONArray("TechnicianLongList");
            // Timestamps are updated only when the group had members and at least one of its
            // technicians has inventory read scope.
            if(resourceIDs.length() > 0 && InvSummaryGeneration.newInstance().filterTechnicianWithInvReadScope(technicianIDs).size() > 0){
                SyMLogger.info(summaryLogger, sourceClass, "customGroupDeleted", "Updating hardware and software DB_UPDATED_TIME for the customGroupDeleted Event, Resources: {0}", resourceIDs.toString());
                InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(InvSummaryGeneration.newInstance().jsonArrayToLongArray(resourceIDs));
              
            }
            // Under the new alerts flow, scoped alerts configured for the group's targets are
            // deleted. The group name is read with get, which throws if "GroupName" is absent.
            if(InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")) {
                InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
                Logger AlertsLogger = Logger.getLogger("InvScopedAlertsLog");
                
                AlertsLogger.log(Level.INFO, "CustomGroupDeletionListener - Deleting Scoped Alerts for the Custom Group ID : {0}", cgID);
                List targetIDs = invScopedAlertsUtil.getTargetDetailsForCG(cgID);
                invScopedAlertsUtil.deleteConfigureAlertsForTarget(targetIDs,customerId,resourceProperties.get("GroupName").toString());
                
                AlertsLogger.log(Level.INFO, "CustomGroupDeletionListener - Deleted Scoped Alerts for the Target ID/s : {0}", targetIDs.toString());
            }
        }
        catch (DataAccessException e) {
            // DataAccessException is caught before the general Exception; both are logged at
            // SEVERE.
            logger.log(Level.SEVERE,
                    "DataAccessException occurred in the customGroupDeleted() method");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,
                    "Exception occurred in the customGroupDeleted() method");
        }
    	
    }

    public void customGroupModified(JSONObject queueData){
        try{
            Long cgID = Long.parseLong(queueData.get("cg_Id").toString());
            Long customerId = Long.parseLong(queueData.get("customer_Id").toString());
            JSONObject resourceProperties = queueData.getJSONObject("resource_props");
            // The group properties are built from the payload before any collection update, and
            // the same Properties object is reused for every collection below.
            Properties properties = new InvListenerUtil().fillCGProperties(resourceProperties);
            InvListenerUtil.initiatePSWExclusionHandling(cgID, customerId, resourceProperties);
            // The group's own collection is refreshed first. When one exists, its modified time,
            // collection metadata and target version are updated and the customer's master
            // metadata is regenerated. The customer comes from the group's stored CUSTOMER_ID, not
            // from "customer_Id" in the payload.
            Long collectionId = BlockExecUtil.getCollectionIDForCustomGroup(cgID);
            if (collectionId != -1) {
                HashMap groupProp = CustomGroupUtil.getResourceProperties(cgID);
                Long customerID = Long.parseLong(groupProp.get("CUSTOMER_ID").toString());
                CollectionUtil.updateCollectionModifiedTime(collectionId);
                TargetBasedConfigHandler.getInstance().updateCollectionMetaDataDuringCGModify(collectionId, customerID, properties);
                TargetBasedConfigHandler.getInstance().updateTargetVersion(collectionId, false, false);
                SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerID);
            }
            // The same four steps are then repeated for each login's collection tied to this
            // group. A login with no such collection (-1) is skipped.
            ArrayList<Long> loginIDs = SoMUserHandler.getUserListForCG(cgID);
            for (Long loginID : loginIDs) {
                collectionId = InvListenerUtil.getCollectionIDForCustomGroup(cgID, loginID);
                if (collectionId != -1) {
                    HashMap groupProp = CustomGroupUtil.getResourceProperties(cgID);
                    Long customerID = Long.parseLong(groupProp.get("CUSTOMER_ID").toString());
                    CollectionUtil.updateCollectionModifiedTime(collectionId);
                    TargetBasedConfigHandler.getInstance().updateCollectionMetaDataDuringCGModify(collectionId, customerID, properties);
                    TargetBasedConfigHandler.getInstance().updateTargetVersion(collectionId, false, false);
                    SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerID);
                }
            }
                       
            //update hardware and software DB_UPDATED_TIME of added and removed resources, only for static groups
            if (InvSummaryGeneration.newInstance().isUniqueStaticCG(cgID)) {
                JSONArray resourceIDs = new JSONArray();
                // Each list is added only when its flag is true and the list is present. putAll
                // appends, so added [11, 12] and removed [15] become [11, 12, 15], which is
                // updated in one call.
                if(resourceProperties.optBoolean("newResourceAdded",false) && resourceProperties.optJSONArray("newlyAddedResourcesLongList")!=null)
                {
                    resourceIDs.putAll(resourceProperties.optJSONArray("newlyAddedResourcesLongList"));
                }
                if(resourceProperties.optBoolean("resourcesRemoved",false) && resourceProperties.optJSONArray("removedResourcesLongList")!=null)
                {
                    resourceIDs.putAll(resourceProperties.optJSONArray("removedResourcesLongList"));
                }
                if(resourceIDs.length() > 0){
                    SyMLogger.info(summaryLogger, sourceClass, "customGroupModified", "Updating hardware and software DB_UPDATED_TIME for the customGroupModified Event, Resources: {0}", resourceIDs.toString());
                    InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(InvSummaryGeneration.newInstance().jsonArrayToLongArray(resourceIDs));
                }
            }
        } catch(DataAccessException e){
            // DataAccessException is caught before the general Exception; both are logged at
            // SEVERE with the exception attached.
            logger.log(Level.SEVERE,"DataAccessException in InvCustomGroupListenerImpl", e);
        } catch(Exception e){
               logger.log(Level.SEVERE,"SyMException in InvCustomGroupListenerImpl", e);
        } 
    }
    
    public void softwareNewlyAdded(JSONObject queueData){
        try{
            // "Content" must hold a JSON array. get throws when the key is absent, and the cast
            // fails for any other type; both end in the catch below.
            JSONArray softwareList = (JSONArray) queueData.get("Content");
            // Custom column values for the new software are populated into InvSWCustomFields,
            // keyed by SOFTWARE_ID.
            CustomColumnUtil.populateCustomColumnValue(softwareList, "InvSWCustomFields", "SOFTWARE_ID");
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while populating InvSWCustomFields : ",ex);
        }
    }
    
}
