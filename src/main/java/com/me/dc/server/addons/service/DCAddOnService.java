/*
 * Runs the add-on setup for server start and stop. synchronousStart first registers listeners
 * according to the SAS, MSP and product checks. It then runs a series of upgrade steps, each
 * guarded by a persisted SyM parameter that is rewritten or deleted once the step finishes, so a
 * later start skips it. The private helpers read the customer ids from CustomerInfo, delete stale
 * master-repository rows and regenerate master or customer meta data for chosen customers.
 * synchronousStop removes the listeners and security modules that start registers.
 */
package com.me.dc.server.addons.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.component.AppControlComponentUpgrade;
import com.adventnet.sym.server.component.BitlockerComponentUpgrade;
import com.adventnet.sym.server.component.BrowserSecurityComponentUpgrade;
import com.adventnet.sym.server.component.DeviceControlComponentUpgrade;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MeAgentServerConstants;
import com.me.dc.server.addons.SecurityAddOnFreeEditionHandler;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.customer.listener.SecurityAddonCustomerListener;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.license.listener.RAPAddonLicenseListener;
import com.me.dc.server.addons.license.listener.SecurityAddonLicenseListener;
import com.me.dc.server.addons.listener.AddOnsSoMListener;
import com.me.dc.server.addons.listener.SecurityAddonCGListener;
import com.me.dc.server.addons.listener.handler.FreeAddOnListenerHandler;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnConstants;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.addons.service.AddOnService;
import com.me.devicemanagement.framework.server.components.ComponentUpgrade;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.simple.JSONObject;

/**
 * Create and destroy only delegate to AddOnService and asynchronousStart does nothing, so all
 * add-on behaviour lives in synchronousStart and synchronousStop.
 */
public class DCAddOnService extends AddOnService {

    @Override
    public void synchronousCreate(DataObject dataObject) throws Exception {
        super.synchronousCreate(dataObject);
    }

    public void asynchronousStart() throws Exception {
    }

    /**
     * The superclass start runs before any listener or parameter work. Each one-time step below
     * checks its marker parameter, does its work and then changes the marker, so a step that
     * throws before its marker is updated runs again on the next start.
     */
    @Override
    public void synchronousStart() throws Exception {
        String sourceMethod = "DCAddOnServiceSynchronous";
        JSONObject securityOnelineLoggerObj = new JSONObject();
        super.synchronousStart();
        // The returned instance is discarded, so this line only has the effect that getInstance
        // has on first use.
        SecurityAddOnFlags.getInstance();
        // The condition reduces to "not SAS, or not MSP", so only a deployment that is both SAS
        // and MSP skips the SoM listener.
        if (!CustomerInfoUtil.isSAS() || (CustomerInfoUtil.isSAS() && !CustomerInfoUtil.getInstance().isMSP())) {
            SoMHandler.getInstance().addSoMListener(new AddOnsSoMListener());
        }
        // Everything in this block is limited to non-SAS deployments; the component-upgrade
        // registration at the end of the method covers SAS instead.
        if (!CustomerInfoUtil.isSAS()) {
            LicenseListenerHandler.getInstance().addLicenseListener(new SecurityAddonLicenseListener());
            new FreeAddOnListenerHandler().addFreeAddOnListener(new SecurityAddOnFreeEditionHandler());
            CustomGroupUtil.addCustomGroupListener(new SecurityAddonCGListener());
            if (CustomerInfoUtil.getInstance().isMSP()) {
                CustomerHandler.getInstance().addCustomerListener(new SecurityAddonCustomerListener());
            }
            new DCMetaDataUtil();
            SecurityAddonHandler addonHandler = new SecurityAddonHandler();
            SecurityAddonHandlerUtil addOnHandlerUtil = new SecurityAddonHandlerUtil();
            SecurityAddonHandlerUtil securityAddOnHAndlerUtil = new SecurityAddonHandlerUtil();

            Logger.getLogger("SecurityAddonLogger").log(Level.INFO, "Inside Start");

            // The UI-page parameter is defaulted to "No" only when it is unset or empty, so a
            // stored value survives restarts. managedPreference is forced to "All" on every MSP
            // start, but the preference step further down can still change it to "Limit" later in
            // this same method.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                String syMParm = SyMUtil.getSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE");
                if (syMParm == null || syMParm.equals("")) {
                    SyMUtil.updateSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE", "No");
                }
                SyMUtil.updateSyMParameter("managedPreference", "All");

                String checkUndeployInSMSP = SyMUtil.getSyMParameter("BROWSER_SECURITY_ENABLED_IN_MSP");
                DCMetaDataUtil dataUtil = DCMetaDataUtil.getInstance();

                // After the clean-up, BROWSER_SECURITY_ENABLED_IN_MSP becomes "updated", which no
                // longer matches "true", so this runs once. Setting
                // SECURITY_ADDON_META_ENTRY_DELETED to "Yes-MSP" also makes it non-null, so the
                // later deletion step, which runs only on null, is skipped.
                if (checkUndeployInSMSP != null && checkUndeployInSMSP.equalsIgnoreCase("true")) {
                    AddOnHandler addOnHandler = AddOnHandler.getInstance();
                    List<Long> customerIDS = getCustomerList();
                    // The meta data is deleted for every customer, but the add-on meta is
                    // generated only for the first id in the list. Both markers below are updated
                    // even when there are no customers.
                    if (customerIDS != null && !customerIDS.isEmpty()) {
                        dataUtil.deleteMasterMetaDataParam("addon-status-change", customerIDS);
                        dataUtil.deleteMasterRepositoryData("AddOnStatusChange", customerIDS);
                        addOnHandler.generateAddonsMeta(customerIDS.get(0));
                        new SMPAddonUtil().updatedDSMetaDataFiles(customerIDS);
                    }
                    SyMUtil.updateSyMParameter("SECURITY_ADDON_META_ENTRY_DELETED", "Yes-MSP");
                    SyMUtil.updateSyMParameter("BROWSER_SECURITY_ENABLED_IN_MSP", "updated");
                }
            }

            // This runs for every non-SAS start, before the product checks, whatever the product
            // is.
            SecurityAddonListenerHandler.getInstance().registerSecurityModules();

            // The product name must not be null here, because contains is called on it directly.
            String productName = SyMUtil.getProductProperty("productname");

            // The outer test also accepts RAP and OSD products, but the inner work needs the first
            // or last product-name substring. Patch editions take the else-if branch instead, so a
            // RAP or OSD product that matches neither does nothing here.
            if (productName.contains("Endpoint Central") || productName.contains("Patch Manager Plus") || CustomerInfoUtil.getInstance().isRAP() || CustomerInfoUtil.isOSDProduct() || productName.contains("Summary Server")) {
                if (productName.contains("Endpoint Central") || productName.contains("Summary Server")) {
                    // The flag is set to "No" only after the handler loop. An exception from the
                    // scheduler change or the date formatting leaves it at "Yes", so the block is
                    // retried on the next start.
                    String initPPMFlag = SyMUtil.getSyMParameter("POST_PPM_SECURITY_MODULE_INITIALIZATION_NEEDED");
                    if (initPPMFlag != null && initPPMFlag.equals("Yes")) {
                        // The weekly scheduler is enabled exactly when the "Security" add-on is
                        // not disabled.
                        boolean isSecurityAddonDisabled = securityAddOnHAndlerUtil.isAddonDisabled("Security");
                        if (!isSecurityAddonDisabled) {
                            addonHandler.changeWeeklySchedulerState(Boolean.TRUE);
                        } else {
                            addonHandler.changeWeeklySchedulerState(Boolean.FALSE);
                        }
                        if (EMSServiceUtil.isSecurityEnabled()) {
                            DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
                            // An expiry of "never" (any case) is stored as it is. Any other date
                            // is parsed by formatDate with a single-space argument, and the string
                            // form of getTime() on the result is stored.
                            if (dcLicenseHandler.getProductExpiryDate().equalsIgnoreCase("never")) {
                                SyMUtil.updateSyMParameter("SECURITY_ADDON_LICENSE_EXPIRY_DATE", dcLicenseHandler.getProductExpiryDate());
                            } else {
                                SyMUtil.updateSyMParameter("SECURITY_ADDON_LICENSE_EXPIRY_DATE", "" + SecurityLicenseFacade.getSecurityLicenseImpl().formatDate(dcLicenseHandler.getProductExpiryDate(), " ").getTime());
                            }
                        }
                        // The status is unboxed with an int cast, so each map must hold an Integer
                        // under ADDONSTATUS_DURING_SERVER_STARTUP. One JSONObject is shared by all
                        // customers of a handler, and customer_id is overwritten on each pass.
                        List<HashMap<String, Object>> handlerClassMapList = SecurityAddonListenerHandler.getHandlerClassMapList();
                        List<Long> customerList = getCustomerList();
                        for (HashMap<String, Object> handlerClassMap : handlerClassMapList) {
                            org.json.JSONObject jsonObject = new org.json.JSONObject();
                            int status = (int) handlerClassMap.get("ADDONSTATUS_DURING_SERVER_STARTUP");
                            AddOnsApplicationHandler addOnsApplicationHandler = (AddOnsApplicationHandler) handlerClassMap.get("ADDON_HANDLER_INSTANCE");
                            jsonObject.put("status", status);
                            for (Long customerId : customerList) {
                                jsonObject.put("customer_id", customerId);
                                // Pre-handling and then post-handling run for each customer. Any
                                // exception triggers both reverts with the same status and JSON,
                                // even if only the post step failed, and the loop then moves on to
                                // the next customer. An exception thrown by a revert call itself
                                // is not caught here.
                                try {
                                    addOnsApplicationHandler.addOnPreHandlingForCustomer(status, jsonObject);
                                    addOnsApplicationHandler.addOnPostHandlingForCustomer(status, jsonObject);
                                } catch (Exception exp) {
                                    addOnsApplicationHandler.addOnPreHandlingRevert(status, jsonObject);
                                    addOnsApplicationHandler.addOnPostHandlingRevert(status, jsonObject);
                                    Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, "Error occurred during Pre/Post handling Revert :: Exception is :: " + exp.getMessage());
                                }

                            }

                        }
                        SyMUtil.updateSyMParameter("POST_PPM_SECURITY_MODULE_INITIALIZATION_NEEDED", "No");
                    }

                    // This collects the customers whose client data directory lacks the add-on
                    // meta file. For example, with customers 1, 2 and 3 and the file missing only
                    // for 2, the list is [2].
                    String isAddonExistInMasterMeta = SyMUtil.getSyMParameter("IS_ADDON_STATUS_FILE_EXIST");
                    if (isAddonExistInMasterMeta != null && isAddonExistInMasterMeta.equals("true")) {
                        List<Long> customerList = getCustomerList();
                        String addOnJSONFile = AddOnConstants.meta_FILE;
                        List<Long> removeCustomerEntryList = new ArrayList<Long>(); //customers whose addon meta file is missing

                        for (Long customerId : customerList) {
                            String fileName = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + addOnJSONFile;
                            File fName = new File(fileName);
                            if (!fName.exists()) {
                                removeCustomerEntryList.add(customerId);
                            }
                        }

                        // The helper returns true when the delete succeeds or the list is empty,
                        // so the flag becomes "false" and this block never runs again.
                        // Regeneration happens only in that case; a failed delete leaves the flag
                        // "true" so the step retries on the next start. For the list [2], the rows
                        // for customer 2 are deleted and its master meta is rebuilt.
                        boolean value = !removeAddonEntryFromMasterMeta(removeCustomerEntryList);
                        SyMUtil.updateSyMParameter("IS_ADDON_STATUS_FILE_EXIST", String.valueOf(value));

                        if (!value) {
                            regenerateMasterMetaData(removeCustomerEntryList);
                        }
                    }

                    // Only an absent parameter triggers this step, so "Yes" or the MSP value
                    // "Yes-MSP" both skip it.
                    String deletedMetaEntry = SyMUtil.getSyMParameter("SECURITY_ADDON_META_ENTRY_DELETED");
                    if (deletedMetaEntry == null) {

                        List<Long> customerIDS = getCustomerList();
                        if (customerIDS != null) {
                            DCMetaDataUtil.getInstance().deleteMasterMetaDataParam("addon-status-change", customerIDS);
                            DCMetaDataUtil.getInstance().deleteMasterRepositoryData("AddOnStatusChange", customerIDS);
                        }
                        regenerateCustomerMetaData(customerIDS);
                        SyMUtil.updateSyMParameter("SECURITY_ADDON_META_ENTRY_DELETED", "Yes");
                    }
                    Logger.getLogger("SecurityAddonLogger").log(Level.INFO, "Deleted Addon-Status entry in Master-meta.xml");
                    // The managed preference is decided once, while the parameter is "Yes" in any
                    // case. It is then set to "updated_Preference" whatever branch ran, including
                    // when the try block below failed.
                    String securityAddonEnabledAlready = SyMUtil.getSyMParameter("SECURITY_ADDON_ENABLED_ALREADY");
                    if (securityAddonEnabledAlready != null && securityAddonEnabledAlready.equalsIgnoreCase("Yes")) {
                        String securityFreeEditionValueStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
                        boolean securityFreeEditionValue = ( securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true"));
                        boolean isSecurityFreeEdition = SecurityAddOnFlags.getInstance().isSecurityFreeEdition();
                        // The free edition is limited only when both the feature flag and the
                        // stored "true" marker agree. In that case managed resources are copied
                        // and the resource meta is regenerated.
                        if (isSecurityFreeEdition && securityFreeEditionValue) {
                            SyMUtil.updateSyMParameter("managedPreference", "Limit");//No I18N
                            addonHandler.copySMRToSME();
                            addonHandler.generateAddonsResourceMeta();
                        } else {
                            try {
                                if (SecurityAddOnFlags.getInstance().isSecurityRegisteredEdition()) {
                                    // The preference is "All" when the computer licence count plus
                                    // the server endpoint count (0 if null) equals the add-on
                                    // computer count, and "Limit" otherwise. For example, 100 + 20
                                    // against 120 gives "All", but against 110 gives "Limit". A
                                    // count that is not a number throws, is logged below and
                                    // leaves the preference unchanged.
                                    int secAddonCompCount = Integer.parseInt(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged());
                                    int dcLicenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
                                    Object dcServerLicenseCountObj = SecurityLicenseFacade.getSecurityLicenseImpl().getServersEndpointCount();
                                    int dcServerLicenseCount = dcServerLicenseCountObj == null ? 0 : Integer.parseInt(dcServerLicenseCountObj.toString());
                                    if (dcLicenseCount+dcServerLicenseCount == secAddonCompCount) {
                                        SyMUtil.updateSyMParameter("managedPreference", "All"); //No I18N
                                    } else {
                                        SyMUtil.updateSyMParameter("managedPreference", "Limit"); //No I18N
                                    }
                                } else {
                                    SyMUtil.updateSyMParameter("managedPreference", "All");
                                }
                                // The log records whatever managedPreference now holds, after
                                // either branch above has written it.
                                final String oneLineMethodName = "Addon Info";
                                securityOnelineLoggerObj.put("managedPreference", SyMUtil.getSyMParameter("managedPreference"));
                                SecurityOneLineLogger.log("SECURITY_ADDON", oneLineMethodName, securityOnelineLoggerObj, Level.INFO);
                            } catch (Exception ex) {
                                Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, "DCAddOnService : Exception while setting managed preference " + ex);
                            }
                        }
                        SyMUtil.updateSyMParameter("SECURITY_ADDON_ENABLED_ALREADY", "updated_Preference");//No i18N
                    }
                    // The preference is read after the step above may have changed it. All managed
                    // computers become security-managed resources only under "All", and the
                    // parameter is deleted either way.
                    String linuxHandlingReq = SyMUtil.getSyMParameter("SECURITY_ADDON_LINUX_HANDLING_REQUIRED");
                    if (linuxHandlingReq != null && linuxHandlingReq.equalsIgnoreCase("true")) {
                        Logger.getLogger("SecurityAddonLogger").log(Level.INFO, "linuxHandling for Security Addon");

                        String preference = SyMUtil.getSyMParameter("managedPreference");
                        if (preference != null && preference.equalsIgnoreCase("All")) {
                            addonHandler.addMultipleSecurityManagedResources(addonHandler.getManagedComputerIdList());
                        }
                        SyMUtil.deleteSyMParameter("SECURITY_ADDON_LINUX_HANDLING_REQUIRED");
                    }
                    String customerMetaHandleKey = SyMUtil.getSyMParameter("GEN_ADDON_CX_META");
                    // This regenerates the customer meta data for all customers whenever the
                    // parameter is "true" in any case, then deletes the parameter so the step does
                    // not repeat.
                    if (customerMetaHandleKey != null && customerMetaHandleKey.equalsIgnoreCase("true")) {
                        List<Long> customerList = getCustomerList();
                        regenerateCustomerMetaData(customerList);
                        SyMUtil.deleteSyMParameter("GEN_ADDON_CX_META");
                    }
                } else if (CustomerInfoUtil.isPMPOrPatchEdition()) {
                    // This is reached only for patch editions whose product name matched neither
                    // of the inner substrings.
                    LicenseListenerHandler.getInstance().addLicenseListener(new RAPAddonLicenseListener());
                }
            } else {
                String addOnsPopulated = SyMUtil.getSyMParameter("ADDON_STATUS_POPULATED");
                String isPointProductStatusUpdated = SyMUtil.getSyMParameter("POINT_PRODUCT_STATUS_UPDATED");
                // The step runs unless both markers are exactly "Yes", and both are set to "Yes"
                // afterwards. If none of the five product checks match, name stays null and
                // initialize only resets the "Security" add-on status.
                if (addOnsPopulated == null || !addOnsPopulated.equals("Yes") || isPointProductStatusUpdated == null || !isPointProductStatusUpdated.equals("Yes")) {
                    String name = null;

                    if (CustomerInfoUtil.isVMPProduct()) {
                        name = "Vulnerability";
                    } else if (CustomerInfoUtil.isACPProduct()) {
                        name = "ApplicationControl";
                    } else if (CustomerInfoUtil.isBSPProduct()) {
                        name = "BrowserSecurity";
                    } else if (CustomerInfoUtil.isDCPProduct()) {
                        name = "DeviceControl";
                    } else if (CustomerInfoUtil.isDLPProduct()) {
                        name = "EndpointDLP";
                    }
                    initialize(name);
                    SyMUtil.updateSyMParameter("ADDON_STATUS_POPULATED", "Yes");
                    SyMUtil.updateSyMParameter("POINT_PRODUCT_STATUS_UPDATED", "Yes");
                    SyMUtil.updateSyMParameter("ENABLE_ADDON_TRIAL", "Yes");
                    SyMUtil.updateSyMParameter("SECURITY_ADDON_ENABLED_ONCE", "True");

                    AddOnHandler addOnHandler = AddOnHandler.getInstance();
                    List<Long> customerList = getCustomerList();
                    Iterator iterator = customerList.iterator();
                    // A single if, not a loop, so the add-on meta is generated only for the first
                    // customer, while the DS meta files below are updated for the whole list.
                    if (iterator.hasNext()) {
                        Long customerId = (Long) iterator.next();
                        addOnHandler.generateAddonsMeta(customerId);
                    }
                    boolean dsMetaUpdateStatus = new SMPAddonUtil().updatedDSMetaDataFiles(customerList);
                    Logger.getLogger("SecurityAddonLogger").log(Level.INFO, "Status of meta data generation:" + dsMetaUpdateStatus);
                }
                String scheduler_param = SyMUtil.getSyMParameter("PointProductSchedulerDisable");
                if (scheduler_param != null && scheduler_param.equalsIgnoreCase("yes")) {
                    // The query has no criteria and getRow takes one row, so the step needs at
                    // least one MeApplicationAgentStatus row, and only that row's agent id is
                    // used.
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgentStatus"));
                    selectQuery.addSelectColumn(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("MeApplicationAgentStatus", "ME_APPLICATION_AGENT_STATUS_ID"));
                    DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
                    Row row = dataObject.getRow("MeApplicationAgentStatus");
                    Long appId = row.getLong("APPLICATION_AGENT_ID");
                    
                    JSONArray meApplicationStatusArray = new JSONArray();
                    // A single status entry with fixed tenant and status values is sent for that
                    // agent.
                    org.json.JSONObject obj = new org.json.JSONObject();
                    obj.put("APPLICATION_AGENT_ID", appId);
                    obj.put("TENANT_REF_ID", 1L);
                    obj.put("STATUS", 1);
                    meApplicationStatusArray.put(obj);
                    addOnHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);

                    List<Long> customerIdList = null;
                    customerIdList = CustomerInfoUtil.getInstance().getCustomerIdList();
                    DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();

                    List<Long> updatedCustomerList = new ArrayList<>();
                    // Each customer id is first turned into a tenant id, and the file is checked
                    // under that tenant's directory. Only customers that have the file get the
                    // "me-fw-agent" meta entry and regenerated customer meta.
                    if (customerIdList != null && customerIdList.size() > 0) {
                        for (Object customerID : customerIdList) {
                            long customerId = Long.parseLong(customerID + "");
                            Long meTenantId = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerId);
                            if (ApiFactory.getFileAccessAPI().isFileExists(MeAgentServerConstants.getFullClientDataDirByTargetId(meTenantId) + File.separator + MeAgentServerConstants.meFwAgentMetaFile)) {
                                updatedCustomerList.add(customerId);
                            }
                        }
                        metadataUtil.addOrUpdateCustomerMeta("me-fw-agent", updatedCustomerList);
                        metadataUtil.generateCustomerMetaData(updatedCustomerList);
                    }
                    // The parameter is deleted only after all of the above completes, so a failure
                    // leaves it set for a retry on the next start.
                    SyMUtil.deleteSyMParameter("PointProductSchedulerDisable");

                }
            }
        }

        // This runs on every start of a SAS deployment that is also DC, outside the non-SAS block.
        // It registers four upgrade handlers keyed by component name.
        if (CustomerInfoUtil.isSAS() && CustomerInfoUtil.isDC()) {
            ComponentUpgrade.getInstance().setMultiVersionSupportComponents("AppCtrl Agent", new AppControlComponentUpgrade());
            ComponentUpgrade.getInstance().setMultiVersionSupportComponents("Bitlocker Agent", new BitlockerComponentUpgrade());
            ComponentUpgrade.getInstance().setMultiVersionSupportComponents("Device Control Agent", new DeviceControlComponentUpgrade());
            ComponentUpgrade.getInstance().setMultiVersionSupportComponents("Browser Security Plus Agent", new BrowserSecurityComponentUpgrade());
        }

    }

    /**
     * Returns the CUSTOMER_ID values of all CustomerInfo rows. An empty table or any exception
     * yields an empty list rather than an error, so callers simply skip their per-customer work.
     */
    @Deprecated
    private List<Long> getCustomerList() {

        List<Long> customerList = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator addonStatusRowIterator = dataObject.getRows("CustomerInfo");
                customerList = (List<Long>) DBUtil.getColumnValuesAsList(addonStatusRowIterator, "CUSTOMER_ID");
            }
        } catch (Exception exp) {
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, "Error occurred during getCustomerList :: Exception is :: " + exp.getMessage());
        }
        return customerList;
    }

    /**
     * Removal passes new listener instances, not the ones registered in start, so whether they are
     * actually removed depends on how each handler matches listeners.
     */
    @Override
    public void synchronousStop() throws Exception {
        super.synchronousStop();
        SoMHandler.getInstance().removeSoMListener(new AddOnsSoMListener());

        LicenseListenerHandler.getInstance().removeLicenseListener(new SecurityAddonLicenseListener());
        new FreeAddOnListenerHandler().removeFreeAddOnListener(new SecurityAddOnFreeEditionHandler());
        SecurityAddonListenerHandler.getInstance().deregisterSecurityModules();
        CustomGroupUtil.removeCustomGroupListener(new SecurityAddonCGListener());

    }

    @Override
    public void synchronousDestroy() throws Exception {
        super.synchronousDestroy();
    }

    /**
     * When a point-product name is given, updateAllAddonRows is applied to add-ons whose agent
     * name matches it. Then every "Security" add-on row whose ADDON_STATUS is 1 or 2 is set to 0.
     * Any exception is only logged, so start carries on and still sets its markers.
     */
    private void initialize(final String pointProductAddonName) {
        try {
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            securityAddonHandlerUtil.getAddonsDO(Boolean.TRUE, null);
            Criteria pointProductAddonCriteria = null;
            UpdateQuery addonsUpdateQuery = new UpdateQueryImpl("AddOns");
            if (pointProductAddonName != null) {
                pointProductAddonCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), pointProductAddonName, QueryConstants.EQUAL);
                Criteria includeSecurityAddon = pointProductAddonCriteria.and(new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", QueryConstants.NOT_EQUAL));
                addonsUpdateQuery.setCriteria(includeSecurityAddon);
                new SecurityAddonLicenseListener().updateAllAddonRows(1, Boolean.FALSE, pointProductAddonCriteria);
            }

            UpdateQuery addonsTableUpdateQuery = new UpdateQueryImpl("AddOns");
            Criteria addonNameCriteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", QueryConstants.EQUAL);
            Criteria criteria = addonNameCriteria.and(new Criteria(Column.getColumn("AddOns", "ADDON_STATUS"), new Object[]{1, 2}, QueryConstants.IN));
            addonsTableUpdateQuery.setCriteria(criteria);
            addonsTableUpdateQuery.setUpdateColumn("ADDON_STATUS", 0);
            DataAccess.update(addonsTableUpdateQuery);

        } catch (Exception exp) {
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, "Exception occurred during initialize in DCAddonService. Exception is " + exp.getMessage());
        }
    }

    /**
     * Deletes the MasterRepository rows whose repository is "Addons-Status", whose customer is in
     * the list and whose file name is the add-on meta file. It returns true when the list is empty
     * or the delete succeeds, and false on exception, which the caller inverts into the stored
     * flag.
     */
    private boolean removeAddonEntryFromMasterMeta(List removedCustomerList) {
        String methodName = "removeAddonEntryFromMasterMeta";
        boolean value = false;
        Criteria criteria = null;
        Logger.getLogger("SecurityAddonLogger").log(Level.INFO, methodName + "invoked");
        try {
            if (removedCustomerList.isEmpty()) {
                return true;
            }
            criteria = new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), "Addons-Status", QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("MasterRepository", "CUSTOMER_ID"), removedCustomerList.toArray(), QueryConstants.IN);
            criteria = criteria.and(Column.getColumn("MasterRepository", "REPOSITORY_FILE_NAME"), AddOnConstants.meta_FILE, 0);
            SyMUtil.getPersistence().delete(criteria);
            value = true;

        } catch (Exception e) {
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, methodName + "Exception" + e);
            value = false;
        }

        return value;
    }

    /**
     * Ids are parsed from their string form, so any numeric element works. The try block wraps the
     * whole loop, so one failing customer stops generation for the rest of the list.
     */
    private void regenerateMasterMetaData(List customerIdList) {
        String sourceMethod = "regenerateMasterMetaData";
        Logger.getLogger("SecurityAddonLogger").log(Level.INFO, sourceMethod + ":: invoked");
        try {
            if (customerIdList != null && customerIdList.size() > 0) {
                for (Object customerID : customerIdList) {
                    long customerId = Long.parseLong(customerID + "");
                    DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
                }
            }

        } catch (Exception e) {
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, sourceMethod + "::  *** Exception while regenerating master-meta-data.xml *** ", e);
        }
    }

    /**
     * Keeps only the customers whose client data directory, looked up with the customer id itself
     * as target id, has the agent meta file. It then updates the "me-fw-agent" entry and generates
     * customer meta for that filtered list. An exception anywhere aborts the rest of the list and
     * is only logged.
     */
    private void regenerateCustomerMetaData(List customerIdList) {
        String sourceMethod = "regenerateCustomerMetaData";
        List<Long> updatedCustomerList = new ArrayList<>();
        try {
            DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
            if (customerIdList != null && customerIdList.size() > 0) {
                for (Object customerID : customerIdList) {
                    long customerId = Long.parseLong(customerID + "");
                    if (ApiFactory.getFileAccessAPI().isFileExists(MeAgentServerConstants.getFullClientDataDirByTargetId(customerId) + File.separator + MeAgentServerConstants.meFwAgentMetaFile)) {
                        updatedCustomerList.add(customerId);
                        Logger.getLogger("SecurityAddonLogger").log(Level.INFO, sourceMethod + ":: metadataUtil.ME_FW_AGENT_STATUS_CHANGE");
                    }
                }
                metadataUtil.addOrUpdateCustomerMeta("me-fw-agent", updatedCustomerList);
                metadataUtil.generateCustomerMetaData(updatedCustomerList);
            }

        } catch (Exception e) {
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, sourceMethod + "::  *** Exception while regenerating customer-meta-data.xml *** ", e);
        }
    }
}
