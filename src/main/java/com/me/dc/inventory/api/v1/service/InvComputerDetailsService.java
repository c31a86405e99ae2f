/*
 * Serves per-computer inventory API requests: it builds summary tables for one resource, starts,
 * tracks and stops inventory scans, and lists filter values such as service names, group names,
 * computers and certificate issuers. Most summary readers first call isComputerScanned and, for a
 * resource with no InvComputer row, return the smaller table from getCommonComputerProps instead.
 * The general, OS, hardware and warranty readers share the computerInfoFromDB cache, which
 * getComputerInfo fills on first use. Network scans go to InvScanTaskExecutor as a clients table.
 * Domain, IP-range and OU scans are saved as a collection with target filters and an audit entry
 * and then deployed. Failures are logged and either returned as status strings or rethrown as
 * DCAPIException.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.AgentUpgradeManager;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.dcapi.ApiDataCollector;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.filter.PersistFilter;
import com.adventnet.sym.server.inventory.InvCertificateUtils;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvFileScanUtil;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvScanTaskExecutor;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.InvWarrantyScanUtil;
import com.adventnet.sym.server.inventory.SDPInvDataPopulator;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.usb.USBDataUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.inventory.InvApiViewController;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.util.CoreDBUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.solaris.server.SolarisServerUtil;
import com.me.dc.som.core.Computer;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

public class InvComputerDetailsService {

    /**
     * Fully qualified class name, passed as the source class to each SyMLogger call in this class
     * so log lines can be traced back here.
     */
    private static String sourceClass =  InvComputerDetailsService.class.getName();
    /**
     * Named by a fixed string rather than the class, and protected, so a subclass logs to the same
     * logger.
     */
    protected Logger logger = Logger.getLogger("InvComputerDetailsService");
    /**
     * Per-instance cache of computer details keyed by names such as GENERAL_Resource__NAME, filled
     * by getComputerInfo. It starts null and is loaded only once. A later call with a different
     * resource ID does not reload it, so readers on the same instance see the data of the first
     * resource loaded.
     */
    private Hashtable computerInfoFromDB = null;

    /**
     * To fetch the warranty counts (in compliance, expired, unidentified)
     * @return warranty counts
     */
    public Hashtable fetchWarantyStatus(Long loginID, Long customerID, DCUser dcUser) {
        // Returns a table with up to three counts, inCompliance, expired and unIdentified. Each
        // count comes from InvWarrantyScanUtil for the customer, with null as the second argument
        // and the login ID plus an admin flag to scope it.
        String sourceMethod = "fetchWarantyStatus";
        Hashtable warrantyCount = new Hashtable();
        try {
            InvWarrantyScanUtil invWarrantyScanUtil = new InvWarrantyScanUtil();
            // A user counts as admin if it is an admin user or holds the All_Managed_Computer
            // role. The same flag is passed to each of the three count queries, so all three use
            // the same scope.
            boolean isAdmin = dcUser.isAdminUser() || dcUser.isUserInRole("All_Managed_Computer");
            int unidentified = invWarrantyScanUtil.checkForUnidentifiedWarranty(customerID, null, loginID, isAdmin);
            warrantyCount.put("inCompliance", invWarrantyScanUtil.checkForInComplianceWarranty(customerID, null, loginID, isAdmin));
            warrantyCount.put("expired", invWarrantyScanUtil.checkForExpiredWarranty(customerID, null, loginID, isAdmin));
            warrantyCount.put("unIdentified", unidentified);
            return warrantyCount;
        } catch (Exception ex) {
            // Failures are only logged. The table is returned with whatever counts were stored
            // before the failure, possibly none, so a caller sees missing keys rather than an
            // error.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating warranty counts ", ex);
            return warrantyCount;
        }
    }

    /**
     * To fetch the general computer summary
     * @return general computer details
     * @throws DCAPIException 
     */
    public Hashtable getGeneralComputerInfo(Long resourceID) throws DCAPIException {
        // A resource with no InvComputer row gets only the basic properties, wrapped under
        // generalSummary. The returned table is therefore shaped differently from the flat table
        // built below.
        if (!isComputerScanned(resourceID)) {
            return getCommonComputerProps(resourceID);
        }
        Hashtable computerInfo = new Hashtable();
        try {
            InvReportsUtil invReportsUtil = new InvReportsUtil();
            // Loads the shared cache before any GENERAL_* key is read. Every computerInfoFromDB
            // lookup in this method depends on this call having run first.
            getComputerInfo(resourceID);
            Hashtable scanStatus = invReportsUtil.getScanStatusInfo(resourceID);
            // A resource with no scan-status record gives null here. Using an empty table lets the
            // time lookups below pass null to Utils.getEventTime, and isScanned becomes No,
            // instead of failing on a null table.
            if (scanStatus == null) {
                scanStatus = new Hashtable();
            }
            // The OS type is stored as operatingSystemID and also picks the type-2 branch further
            // down, which adds one more key.
            int osType = CoreDBUtil.getOperatingSystemType(resourceID);
            computerInfo.put("resourceID", computerInfoFromDB.get("GENERAL_Resource__RESOURCE_ID"));
            // deviceId is added only when SyMUtil finds a managed device ID for the resource.
            // Otherwise the key is absent from the result.
            Long deviceID = SyMUtil.getManagedDeviceID(resourceID);
            if (deviceID != null) {
                computerInfo.put("deviceId", deviceID);
            }
            computerInfo.put("resourceType", computerInfoFromDB.get("GENERAL_Resource__RESOURCE_TYPE"));
            computerInfo.put("resourceName", computerInfoFromDB.get("GENERAL_Resource__NAME"));
            computerInfo.put("customerID", computerInfoFromDB.get("GENERAL_Resource__CUSTOMER_ID"));
            computerInfo.put("domainName", computerInfoFromDB.get("GENERAL_Resource__DOMAIN_NETBIOS_NAME"));
            // getOrDefault gives -- only when the key is absent from the cache. Hashtable cannot
            // hold null values, so a present key always has a real value.
            computerInfo.put("ipAddress", computerInfoFromDB.getOrDefault("GENERAL_ResourceMACIP__IP_ADDRESS_ALL", "--"));
            computerInfo.put("macAddress", computerInfoFromDB.getOrDefault("GENERAL_ResourceMACIP__MAC_ADDRESS_ALL", "--"));
            computerInfo.put("primaryOwnerName", computerInfoFromDB.get("GENERAL_InvComputer__PRIMARY_OWNER_NAME"));
            computerInfo.put("licenseStatus", computerInfoFromDB.getOrDefault("GENERAL_InvOSLicenseStatus__LICENSE_STATUS", "--"));
            computerInfo.put("osLanguage", computerInfoFromDB.getOrDefault("GENERAL_InvOSLanguage__DESCRIPTION", "--"));
            computerInfo.put("lastScanInitiatedTime", Utils.getEventTime((Long) scanStatus.get("PROCESS_START_TIME")));
            computerInfo.put("lastSuccessfulScanTime", Utils.getEventTime((Long) scanStatus.get("LAST_SUCCESSFUL_SCAN")));
            computerInfo.put("lastBootTime", Utils.getEventTime(SoMUtil.getInstance().getLastBootUpTime(resourceID)));
            computerInfo.put("lastLoggedUser", InvUtil.getLastLogonUserForComputer(resourceID));
            computerInfo.put("currentLoggedUser", invReportsUtil.getUserName(resourceID));
            computerInfo.put("operatingSystemID", osType);
            // isScanned is Yes only when the last successful scan time is positive. A missing
            // value counts as zero, so a resource with an InvComputer row can still report No
            // here.
            Long lastSuccessfulScan = (Long) scanStatus.get("LAST_SUCCESSFUL_SCAN");
            if (lastSuccessfulScan == null) {
                lastSuccessfulScan = 0L;
            }
            computerInfo.put("isScanned", lastSuccessfulScan > 0L ? "Yes" : "No");
            // Three Yes/No flags come from separate lookups: InvDBUtil's OS-type check, its VM
            // check and the ModernAppDetails status test in showModernManagementInfo.
            computerInfo.put("isServerOS", InvDBUtil.checkOSType(resourceID) ? "Yes" : "No");
            computerInfo.put("isVMEnabled", InvDBUtil.checkVMEnabled(resourceID) ? "Yes" : "No");
            computerInfo.put("showModernManagementInfo", showModernManagementInfo(resourceID) ? "Yes" : "No");
            // Proxy status starts at Yes. It becomes No when neither the proxy_defined parameter
            // nor the proxy configuration shows a proxy, or when one does but DownloadManager's
            // proxy type is 3. Example: proxy_defined false with a non-empty configuration and
            // proxy type 1 stays Yes.
            Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
            String proxyDefined = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("proxy_defined");
            String proxyDefinedStatus = "Yes";
            // && binds tighter than ||, so the test reads as (parameter present and not false,
            // ignoring case) or (proxy configuration not empty).
            if (proxyDefined != null && !proxyDefined.equalsIgnoreCase("false") || !proxyProps.isEmpty()) {
                // The returned instance is discarded. Only the static proxyType field is read
                // after the call.
                DownloadManager.getInstance();
                if (DownloadManager.proxyType == 3) {
                    proxyDefinedStatus = "No";
                }
            } else {
                proxyDefinedStatus = "No";
            }
            DownloadManager.getInstance();
            // isClosedNetwork is Yes exactly when the proxy type is 3, whatever the proxy
            // parameter or configuration say.
            computerInfo.put("isClosedNetwork", DownloadManager.proxyType == 3 ? "Yes" : "No");
            computerInfo.put("isWarrantyExpired", getWarrantyExpiryStatus(resourceID));
            computerInfo.put("isProxyDefined", proxyDefinedStatus);
            // This reads the manufacturer from a separate getComputerDetailHash call, not from the
            // cache. Only the exact name hp, ignoring case, gives Yes, so Hewlett-Packard gives No
            // here even though getManufacturerShortName maps it to HP. A missing MANUFACTURER_NAME
            // key throws NullPointerException, which the catch below turns into an internal error.
            computerInfo.put("isHPMachine", invReportsUtil.getComputerDetailHash(resourceID).get("MANUFACTURER_NAME").toString().equalsIgnoreCase("hp") ? "Yes" : "No");
            computerInfo.put("metroAppScanStatus", InvDBUtil.getMetroAppScanStatus(resourceID));
            // Only OS type 2 adds the MAC_SIP_ENABLED value from the cache. For other types the
            // key is left out of the result.
            boolean macos = osType == 2;
            if (macos) {
                computerInfo.put("macSystemIntegrityProtection", computerInfoFromDB.get("GENERAL_InvComputerExtn__MAC_SIP_ENABLED"));
            }
            // lastSyncTime falls back to -- when the resource's customer has no LiveStatusSettings
            // row.
            Long synctime = getLiveStatusSyncTime(resourceID);
            computerInfo.put("lastSyncTime", synctime == null ? "--" : Utils.getEventTime(synctime));
            return computerInfo;
        } catch (Exception e) {
            // Any exception from the cache load or the helpers is logged and rethrown as an
            // internal-server-error DCAPIException. No partly built table is returned.
            SyMLogger.error(logger, sourceClass, "getGeneralComputerInfo", "Exception occurred while getting General Computer Summary for the resource " + resourceID, e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
        }
    }
    
    
    /**
     * Finds the LiveStatusSettings row for the customer that owns the resource, by joining on
     * CUSTOMER_ID and filtering Resource by ID. Returns that row's LAST_SYNC_TIME, or null when
     * the query yields no rows, for example for an unknown resource or a customer without
     * settings.
     */
    private Long getLiveStatusSyncTime(Long resourceId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LiveStatusSettings"));
        selectQuery.addJoin(new Join("LiveStatusSettings", "Resource", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
        // Selecting all columns loads full LiveStatusSettings rows into the DataObject, so getRow
        // below can read LAST_SYNC_TIME.
        selectQuery.addSelectColumn(new Column((String)null, "*"));
        DataObject dataObject = DataAccess.get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("LiveStatusSettings");
            return (Long)row.get("LAST_SYNC_TIME");
        }
        return null;
    }

    /**
     * True only when the first ModernAppDetails row has MANAGED_STATUS 2, 5 or 6. No row gives false.
     */
    private boolean showModernManagementInfo(Long resourceID) throws DataAccessException {
        SoMUtil soMUtil = SoMUtil.getInstance();
        DataObject dataObject = soMUtil.getModernAppDO(resourceID);
        if (!(dataObject.isEmpty())) {
            Integer[] statusArray = {2, 5, 6};
            Row row = dataObject.getFirstRow("ModernAppDetails");
            Integer managedStatus = (Integer) row.get("MANAGED_STATUS");
            // List.contains compares with equals, so a null MANAGED_STATUS gives false rather than
            // an unboxing error. Example: status 5 gives true and status 3 gives false.
            return Arrays.asList(statusArray).contains(managedStatus);
        }
        return false;
    }
    
    /**
     * Returns Yes when the stored warranty expiry, compared with System.currentTimeMillis as epoch
     * milliseconds, has passed, and No when it is still ahead. Returns Not Available when there is
     * no InvComputerExtn row. Example: expiry 5,000 with the clock at 9,000 gives Yes.
     */
    private String getWarrantyExpiryStatus(Long resourceID) throws DataAccessException {
        String status = "Not Available";
        DataObject dataObject = DataAccess.get("InvComputerExtn", new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), resourceID, 0));
        if (!dataObject.isEmpty()) {
            Row computerExtnRow = dataObject.getRow("InvComputerExtn");
            Long expiryDate = (Long) computerExtnRow.get("WARRANTY_EXPIRY_DATE");
            // Zero or negative expiry values count as unknown and keep Not Available.
            if (expiryDate > 0) {
                status = expiryDate > System.currentTimeMillis() ? "No" : "Yes";
            }
        }
        return status;
    }


    /**
     * Fills computerInfoFromDB through InvReportsUtil.getComputerInfo only while the field is
     * still null. The field is set to a new empty table before the load runs. If the load throws,
     * the field stays non-null, so later calls skip loading and readers find missing keys.
     */
    private void getComputerInfo(Long resourceID) throws SyMException {
        if (computerInfoFromDB == null) {
            computerInfoFromDB = new Hashtable();
            InvReportsUtil tempInvReportsUtil = new InvReportsUtil();
            tempInvReportsUtil.getComputerInfo(resourceID, computerInfoFromDB);
        }
    }

    /**
     * To fetch the asset summary
     * @return asset summary details
     * @throws DCAPIException 
     */
    public Hashtable getAssetInfo(Long resourceID) throws DCAPIException {
        // detailHash is filled in place by three InvReportsUtil calls: software info, hardware
        // count and missing-patch info. Its keys are then copied under API names. A key a helper
        // did not set gives null, and Hashtable.put rejects null values with NullPointerException,
        // which the SyMException catch here does not cover.
        Hashtable assetInfo = new Hashtable();
        Hashtable detailHash = new Hashtable();
        try {
            // The unscanned check sits inside the try, but getCommonComputerProps throws
            // DCAPIException, which passes through because only SyMException is caught.
            if (!isComputerScanned(resourceID)) {
                return getCommonComputerProps(resourceID);
            }
            InvReportsUtil invReportsUtil = new InvReportsUtil();
            invReportsUtil.getSoftwareInfo(resourceID, detailHash);
            invReportsUtil.getHardwareCount(resourceID, detailHash);
            invReportsUtil.getMissingPatchInfo(resourceID, detailHash);
            assetInfo.put("totalHardwaresCount", detailHash.get("HARDWARE_COUNT"));
            assetInfo.put("totalSoftwaresCount", detailHash.get("TOTAL_SW_COUNT"));
            assetInfo.put("windowsStoreAppsCount", detailHash.get("METRO_APPS_COUNT"));
            assetInfo.put("desktopAppsCount", detailHash.get("DESKTOP_APPS_COUNT"));
            assetInfo.put("commercialSoftwaresCount", detailHash.get("COMM_SW_COUNT"));
            assetInfo.put("noncommercialSoftwaresCount", detailHash.get("NONCOMM_SW_COUNT"));
            assetInfo.put("prohibitedSoftwaresCount", detailHash.get("PROHIBITEDSW_COUNT"));
            assetInfo.put("missingPatchesCount", detailHash.get("MISSING_PATCH_COUNT"));
            return assetInfo;
        } catch (SyMException e) {
            // SyMException from the InvReportsUtil helpers becomes an internal-error
            // DCAPIException carrying a message key. Unchecked exceptions pass through unchanged.
            SyMLogger.error(logger, sourceClass, "getAssetInfo", "Exception occurred while getting General Asset Summary Information for the resource " + resourceID, e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * To fetch the OS summary
     * @return OS summary details
     * @throws DCAPIException 
     */
    public Hashtable getOSSummary(Long resourceID) throws DCAPIException {
        // Each OS field comes from the shared cache with -- as the default for a missing key. A
        // key that is present keeps whatever text the cache holds.
        Hashtable osSummary = new Hashtable();
        try {
            if (!isComputerScanned(resourceID)) {
                return getCommonComputerProps(resourceID);
            }
            // The cache load must come before the lookups below. If this instance already loaded
            // another resource, that data is used.
            getComputerInfo(resourceID);
            osSummary.put("operatingSystem", computerInfoFromDB.getOrDefault("GENERAL_Computer__OS_NAME", "--"));
            osSummary.put("osVersion", computerInfoFromDB.getOrDefault("GENERAL_Computer__OS_VERSION", "--"));
            osSummary.put("registeredTO", computerInfoFromDB.getOrDefault("GENERAL_InvComputerOSRel__REGISTERED_USER", "--"));
            osSummary.put("productID", computerInfoFromDB.getOrDefault("GENERAL_InvSWInstalledCDKey__PRODUCT_ID", "--"));
            osSummary.put("licenseType", computerInfoFromDB.getOrDefault("GENERAL_InvComputerOSRel__LICENSE_TYPE", "--"));
            osSummary.put("installedSystemDrive", computerInfoFromDB.getOrDefault("GENERAL_InvComputerOSRel__SYSTEM_DRIVE", "--"));
            osSummary.put("osCDKey", computerInfoFromDB.getOrDefault("GENERAL_InvSWInstalledCDKey__CD_KEY", "--"));
            osSummary.put("osServicePack", computerInfoFromDB.getOrDefault("GENERAL_Computer__SERVICE_PACK", "--"));
            osSummary.put("osBuildNumber", computerInfoFromDB.getOrDefault("GENERAL_InvComputerOSRel__BUILD_NUMBER", "--"));
            return osSummary;
        } catch (SyMException e) {
            // Only a SyMException from the cache load is converted here; it becomes an
            // internal-error DCAPIException.
            SyMLogger.error(logger, sourceClass, "getOSSummary", "Exception occurred while getting General OS Information for the resource " + resourceID, e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * To fetch the hardware summary details
     * @return hardware summary details
     * @throws DCAPIException 
     */
    public Hashtable getHardwareSummary(Long resourceID) throws DCAPIException {
        // Unlike the OS summary, most hardware fields use plain get with no default. A key missing
        // from the cache therefore makes Hashtable.put throw NullPointerException, outside the
        // SyMException catch.
        Hashtable hardwareSummary = new Hashtable();
        List processorList;
        try {
            if (!isComputerScanned(resourceID)) {
                return getCommonComputerProps(resourceID);
            }
            getComputerInfo(resourceID);
            hardwareSummary.put("computerManufacturer", computerInfoFromDB.get("GENERAL_InvManufacturer__MANUFACTURER_NAME"));
            // The manufacturer name is used twice: raw for computerManufacturer, and mapped by
            // getManufacturerShortName for manufacturerShortName. Example: Dell Inc. gives Dell,
            // and an unlisted maker gives others.
            hardwareSummary.put("manufacturerShortName", this.getManufacturerShortName(computerInfoFromDB.get("GENERAL_InvManufacturer__MANUFACTURER_NAME").toString()));
            hardwareSummary.put("computerModel", computerInfoFromDB.get("GENERAL_InvComputer__MODEL"));
            hardwareSummary.put("computerType", computerInfoFromDB.get("GENERAL_ComputerType__DISPLAY_LABEL"));
            hardwareSummary.put("ramMemory", computerInfoFromDB.get("GENERAL_InvComputer__TOTAL_RAM_MEMORY"));
            hardwareSummary.put("productNumber", computerInfoFromDB.get("GENERAL_InvComputerExtn__PRODUCT_NUMBER"));
            hardwareSummary.put("shippingDate", computerInfoFromDB.get("GENERAL_InvComputerExtn__SHIPPING_DATE"));
            hardwareSummary.put("warrantyExpiryDate", computerInfoFromDB.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE"));
            hardwareSummary.put("serviceTag", computerInfoFromDB.get("GENERAL_InvComputer__SERVICETAG"));
            // The epoch dates, computer age and days to expiry are read already worked out from
            // the cache under GENERAL_EPOCH_*, GENERAL_COMPUTER_AGE and GENERAL_DAYS_TO_EXPIRY.
            // Nothing is calculated here.
            hardwareSummary.put("epochShippingDate", computerInfoFromDB.get("GENERAL_EPOCH_SHIPPING_DATE"));
            hardwareSummary.put("epochWarrantyExpiryDate", computerInfoFromDB.get("GENERAL_EPOCH_WARRANTY_EXPIRY_DATE"));
            hardwareSummary.put("computerAge", computerInfoFromDB.get("GENERAL_COMPUTER_AGE"));
            hardwareSummary.put("daysToWarrantyExpiry", computerInfoFromDB.get("GENERAL_DAYS_TO_EXPIRY"));
            // assetTag is left out when the cached value is - or --. Any other value, including an
            // empty string, is copied. Example: ABC123 is added, -- is not.
            if (!(computerInfoFromDB.get("GENERAL_InvComputer__ASSET_TAG").equals("-") || computerInfoFromDB.get("GENERAL_InvComputer__ASSET_TAG").equals("--"))) {
                hardwareSummary.put("assetTag", computerInfoFromDB.get("GENERAL_InvComputer__ASSET_TAG"));
            }
            // processorArchitecture is added only when the cached name is not --.
            if (!computerInfoFromDB.get("GENERAL_ProcessorArchType__PROCESSOR_ARCH_NAME").equals("--")) {
                hardwareSummary.put("processorArchitecture", computerInfoFromDB.get("GENERAL_ProcessorArchType__PROCESSOR_ARCH_NAME"));
            }
            InvReportsUtil invRptUtl = new InvReportsUtil();
            processorList = invRptUtl.getProcessorInfo(resourceID);
            // Processor HW_NAME values are appended one after another with no separator. Two
            // processors named X and Y give XY, and an empty processor list gives an empty string.
            StringBuilder processorName = new StringBuilder();
            for (int index = 0; index < processorList.size(); ++index) {
                Hashtable processorInfo = (Hashtable) processorList.get(index);
                processorName.append(processorInfo.get("HW_NAME"));
            }
            hardwareSummary.put("processorNames", processorName.toString());
            return hardwareSummary;
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, "getHardwareSummary", "Exception occurred while getting General Hardware Information for the resource " + resourceID, e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    
    /**
     * Maps a raw manufacturer name to one of Dell, HP, Toshiba, Lenovo, Apple or others. The
     * branches are tested in that order. Dell, Toshiba, Lenovo and Apple match a substring
     * ignoring case; null falls through to others. Example: LENOVO ThinkCentre gives Lenovo.
     */
    private String getManufacturerShortName(String manufacturerName) {
        if (manufacturerName != null && manufacturerName.toLowerCase().contains("dell")) {
            manufacturerName = "Dell";
        } else if (manufacturerName != null && "HP".equalsIgnoreCase(manufacturerName) || "Hewlett-Packard".equalsIgnoreCase(manufacturerName)) {
            manufacturerName = "HP";
        } else if (manufacturerName != null && manufacturerName.toLowerCase().contains("toshiba")) {
            manufacturerName = "Toshiba";
        } else if (manufacturerName != null && manufacturerName.toLowerCase().contains("lenovo")) {
            manufacturerName = "Lenovo";
        } else if (manufacturerName != null && manufacturerName.toLowerCase().contains("apple")) {
            manufacturerName = "Apple";
        }else{
            manufacturerName = "others";
        }
        return manufacturerName;
    }

    /**
     * To fetch the disk usage summary
     * @return disk usage summary details
     * @throws DCAPIException 
     */
    public Hashtable getDiskSummary(Long resourceID) throws DCAPIException {
        // Copies five values from InvReportsUtil.getDiskInfo: total, free and used size, plus used
        // and free percentages. The values are passed through without any conversion.
        Hashtable diskUsageSummary = new Hashtable();
        try {
            if (!isComputerScanned(resourceID)) {
                return getCommonComputerProps(resourceID);
            }
            InvReportsUtil invReportsUtil = new InvReportsUtil();
            // A key getDiskInfo did not set gives null, which Hashtable.put rejects with
            // NullPointerException. That exception is outside the SyMException catch.
            Hashtable diskHash = invReportsUtil.getDiskInfo(resourceID);
            diskUsageSummary.put("diskSize", diskHash.get("totalSize"));
            diskUsageSummary.put("diskFreeSize", diskHash.get("freeSpace"));
            diskUsageSummary.put("diskUsedSize", diskHash.get("usedSpace"));
            diskUsageSummary.put("diskUsedPercentage", diskHash.get("percentUsed"));
            diskUsageSummary.put("diskFreePercentage", diskHash.get("percentFree"));
            return diskUsageSummary;
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, "getDiskSummary", "Exception occurred while getting Disk Usage Information for the resource " + resourceID, e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    
    
    /**
     * Writes the product number into the InvComputerExtn row for the computer. It sets
     * PRODUCT_NUMBER_UPDATE_TYPE to 1 and stamps DB_UPDATED_TIME with the current time. Any
     * exception becomes an internal-error DCAPIException; otherwise the status is success.
     */
    public Hashtable updateProductNumber(Long resourceID, String productNumber) throws DCAPIException {
        Hashtable status = new Hashtable();
        try {
            Hashtable criteriaMap = new Hashtable();
            Hashtable valueMap = new Hashtable();
            criteriaMap.put("COMPUTER_ID", resourceID);
            valueMap.put("PRODUCT_NUMBER", productNumber);
            valueMap.put("PRODUCT_NUMBER_UPDATE_TYPE", 1);
            valueMap.put("DB_UPDATED_TIME", System.currentTimeMillis());
            boolean updated = InvDBUtil.updateDBEntry("InvComputerExtn", valueMap, criteriaMap);
            // When updateDBEntry returns false, the number is written through
            // InvWarrantyScanUtil.updateProductNumber instead, with the same table, number and
            // resource.
            if (!updated) {
                InvWarrantyScanUtil invWarrantyScanUtil = new InvWarrantyScanUtil();
                invWarrantyScanUtil.updateProductNumber("InvComputerExtn", productNumber, resourceID);
            }
            status.put("status", "success");
            return status;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "updateProductNumber", "Exception occurred while updating product number for the resource " + resourceID, e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Runs a warranty lookup for one computer and reports either formatted dates or a status. The
     * status is one of Proxy Not Configured, Closed Network, Not Supported or Error During Scan.
     * Exceptions are logged and the table built so far, often empty, is returned.
     */
    public Hashtable initiateWarrantyScan(Long resourceID) {
        Hashtable warrantyInfo = new Hashtable();
        SyMLogger.info(this.logger, sourceClass, "initiateWarrantyScan", "Inventory Management : Going to fetch warranty details for res id :" + resourceID);
        try {
            Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
            String proxyDefined = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("proxy_defined");
            // Only the parameter value true, ignoring case, counts as configured here.
            // getGeneralComputerInfo also accepts a non-empty proxy configuration, so the two can
            // report different proxy states for the same settings.
            if (proxyDefined != null && proxyDefined.equalsIgnoreCase("true")) {
                DownloadManager.getInstance();
                int proxyType = DownloadManager.proxyType;
                // Proxy type 3 ends the call with Closed Network, matching the isClosedNetwork
                // flag in the general summary.
                if (proxyType != 3) {
                    // getWarrantyDO supplies the InvComputer row. Its SERVICETAG, the whole
                    // DataObject and the proxy properties go to the static startWarrantyScan with
                    // false as the last argument. A missing InvComputer row or service tag throws
                    // NullPointerException, which the outer catch logs.
                    DataObject dataObject = InvSWUtils.getInstance().getWarrantyDO(resourceID);
                    Row computerRow = dataObject.getRow("InvComputer");
                    InvWarrantyScanUtil invWarrantyScanUtil = new InvWarrantyScanUtil();
                    Hashtable table = InvWarrantyScanUtil.startWarrantyScan(resourceID, computerRow.get("SERVICETAG").toString(), dataObject, proxyProps, false);
                    // An empty scan result gives Not Supported. A result with an error key gives
                    // Error During Scan. Otherwise the dates are read.
                    if (!table.isEmpty()) {
                        if (table.get("error") != null) {
                            warrantyInfo.put("status", "Error During Scan");
                        } else {
                            // Both dates start as -- and are replaced only when the scan returned
                            // a non-null Long. Values are formatted with Utils.getDate as
                            // MM/dd/yyyy. Example: no shippingDate in the result leaves
                            // shippingDate as --.
                            warrantyInfo.put("expiryDate", "--");
                            warrantyInfo.put("shippingDate", "--");
                            Object obj = table.get("expiryDate");
                            Long expDate = (Long) obj;
                            obj = table.get("shippingDate");
                            Long shipDate = (Long) obj;
                            if (expDate != null && !expDate.equals("--")) {
                                warrantyInfo.put("expiryDate", Utils.getDate(expDate, "MM/dd/yyyy"));
                            }

                            if (shipDate != null && !shipDate.equals("--")) {
                                warrantyInfo.put("shippingDate", Utils.getDate(shipDate, "MM/dd/yyyy"));
                            }
                        }
                    } else {
                        warrantyInfo.put("status", "Not Supported");
                    }
                } else {
                    warrantyInfo.put("status", "Closed Network");
                }
            } else {
                warrantyInfo.put("status", "Proxy Not Configured");
            }
        } catch (Exception exp) {
            // The exception is only logged. The caller gets whatever keys were set before it, with
            // no status key.
            SyMLogger.error(this.logger, sourceClass, "initiateWarrantyScan", "Inventory Management : Exception while fetching warranty details", exp);
        }
        return warrantyInfo;
    }
    
    /**
     * Sets the technician parameter named by alertType to false for this technician and always
     * reports success. Nothing here checks whether the update took effect.
     */
    public Hashtable updateAlertMessageStatus(Long technicianID, String alertType) {
        Hashtable status = new Hashtable();
        InvDBUtil.updateInvTechnicianParameter(technicianID, alertType, "false");
        status.put("status", "success");
        return status;
    }

    /**
     * Splits the computers of one audit by their SCAN_STATUS into success and failure lists of
     * resource IDs. The lists are returned as JSON array strings inside the status entry.
     */
    public Hashtable getAuditScanSummaryDetails(Long auditId, Long customerId, Long technicianId) {

        Hashtable hashtable = new Hashtable();

        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
            Join resJoin = new Join("InvAuditToComputerRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            query.addJoin(resJoin);

            ArrayList columnList = new ArrayList();
            columnList.add(new Column("InvAuditToComputerRel", "RESOURCE_ID"));
            columnList.add(new Column("InvAuditToComputerRel", "AUDIT_ID"));
            columnList.add(new Column("InvAuditToComputerRel", "SCAN_STATUS"));
            columnList.add(new Column("Resource", "RESOURCE_ID"));
            columnList.add(new Column("Resource", "CUSTOMER_ID"));
            query.addSelectColumns(columnList);
            // Without a customer ID, the audit is matched across all customers. With one, only
            // computers of that customer are included.
            Criteria auditIdCrit = new Criteria(new Column("InvAuditToComputerRel", "AUDIT_ID"), auditId, 0);
            if (customerId != null) {
                auditIdCrit = auditIdCrit.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            query.setCriteria(auditIdCrit);
            DataObject DO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
            Long resID;
            int scanstatus;
            Row row;
            if (DO != null && !DO.isEmpty()) {
                Iterator auditSummary = DO.getRows("InvAuditToComputerRel");
                JSONArray successArray = new JSONArray();
                JSONArray failureArray = new JSONArray();
                while (auditSummary.hasNext()) {
                    row = (Row) auditSummary.next();
                    resID = (Long) row.get("RESOURCE_ID");
                    scanstatus = (Integer) row.get("SCAN_STATUS");
                    // Status 2 goes to the success list and 0 to the failure list. Any other
                    // value, such as 1, is left out of both. Example: rows (11,2), (12,0), (13,1)
                    // give SUCCESS_SCAN [11] and FAILURE_SCAN [12].
                    if (scanstatus == 2) {
                        successArray.put(resID);
                    } else if (scanstatus == 0) {
                        failureArray.put(resID);
                    }
                }
                // status holds a HashMap of two JSON strings. An audit with no matching rows gets
                // a message string instead, so the type of status differs between the found and
                // not-found cases.
                Map responseJSON = new HashMap();
                responseJSON.put("SUCCESS_SCAN", successArray.toString());
                responseJSON.put("FAILURE_SCAN", failureArray.toString());
                hashtable.put("status", responseJSON);
            } else {
                hashtable.put("status", "Given audit id not found in database to get the scan summary. Please check the given auditID");
            }

        } catch (Exception e) {
            // Any failure, including a null SCAN_STATUS during unboxing, replaces the result with
            // status failure.
            SyMLogger.error(logger, sourceClass, "getAuditScanSummary", "Inventory Management :Excaption while getting scan summary for given audit ID", e);
            hashtable.put("status", "failure");
        }

        return hashtable;
    }
    
    /**
     * Starts an inventory scan for the user. Network scans, the default, go to InvScanTaskExecutor
     * directly. Domain, IP-range and OU scans are saved as a collection and deployed. The result
     * carries status, statusMessage and, when an audit ID was produced, jobID, and each call
     * writes one security log line.
     */
    public Hashtable scanSystems(Map postData, DCUser dcUser, Long customerID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        Hashtable clientsHash = null;
        Long auditID = null;
        Long technicianID = dcUser.getLoginID();
        String status = "success";
        String statusMessage = "Successfully initiated inventory scan for the given machines";
        
        // scanType is read as a comma-separated string and only its first part is used. Example:
        // domainScan,x gives domainScan; a missing or empty value gives networkScan.
        List scanTypeList = getStringValuesFromRequest(postData, "scanType");
        String scanType = scanTypeList.size() == 0 ? "networkScan" : scanTypeList.get(0).toString();
        
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        // Payload validation runs before any scan type branch and may throw BAD_REQUEST for a
        // wrongly shaped body. Index 0 holds the resource IDs and index 1 the domains.
        Object[] payloads = this.validateScanPayloads(postData);
        List clientsList = (ArrayList) payloads[0];
        List domainsList = (ArrayList) payloads[1];
        
        
        if (scanType.equalsIgnoreCase("networkScan")) {
            InvUtil invUtil = new InvUtil();
            // The scope check runs before any scan work, so computers outside the user's scope end
            // the request with USER_AUTH_FAILED before anything is queued.
            boolean isComputersManaged = invUtil.checkIfResourceManaged(clientsList, technicianID);
            if (!isComputersManaged) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under the scope of the User", new String[0]);
            }
            logData.put("Resource_IDs", clientsList);
            logData.put("Count", clientsList.size());
            // Everything in this try, including the limit DCAPIExceptions thrown below, is caught
            // by the catch at its end. It is reported as a failure status rather than thrown to
            // the caller.
            try {
                if (clientsList.size() > 0) {
                    // The client limit applies only when timeout-based blocking is enabled for
                    // scan kind 1. A maximum of -1 turns the size checks off.
                    if (DCApiFactoryProvider.getScanUtilAPI().isTimeoutBlockEnabled(1)) {
                        this.logger.log(Level.INFO, "Timeout based blocking is enabled");
                        int maxClients = DCApiFactoryProvider.getScanUtilAPI().getMaxClientsForScan(1);
                        if (maxClients != -1) {
                            int timeOut = DCApiFactoryProvider.getScanUtilAPI().getClientTimeout(1);
                            // Two checks use the same error. The first compares this request alone
                            // with the maximum; the second asks isMaxClientsReached with this
                            // request's size. Only when both pass is the count recorded through
                            // addCacheEntry with the client timeout.
                            if (clientsList.size() > maxClients) {
                                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SCAN_CLIENTS_LIMIT_EXCEEDED, "dc.common.scan.clients.limit.exceeded", new String[]{maxClients + "", timeOut + ""});
                            }

                            if (DCApiFactoryProvider.getScanUtilAPI().isMaxClientsReached(1, clientsList.size())) {
                                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SCAN_CLIENTS_LIMIT_EXCEEDED, "dc.common.scan.clients.limit.exceeded", new String[]{maxClients + "", timeOut + ""});
                            }

                            DCApiFactoryProvider.getScanUtilAPI().addCacheEntry(1, clientsList.size(), timeOut);
                        }
                    }
                    // getScanStatus maps each requested resource to an integer. Resources whose
                    // value is 1 are passed to updateFullScanStatus, and the whole map is sent as
                    // CLIENTS.
                    HashMap resourceMap = InvDBUtil.getScanStatus((ArrayList) clientsList);
                    ArrayList resIDS = new ArrayList();
                    Set keys = resourceMap.keySet();
                    Iterator keyIte = keys.iterator();
                    if (keyIte != null) {
                        while (keyIte.hasNext()) {
                            Long resourceid = (Long) keyIte.next();
                            int scanStatus = (Integer) resourceMap.get(resourceid);
                            if (scanStatus == 1) {
                                resIDS.add(resourceid);
                            }
                        }
                    }

                    InvDBUtil.updateFullScanStatus(resIDS);
                    clientsHash = new Hashtable();
                    clientsHash.put("CLIENTS", resourceMap);
                    // DOMAINS is built with toUpperCase so it matches the key name the
                    // single-resource scan methods use.
                    clientsHash.put("domains".toUpperCase(), domainsList);
                    // The CUSTOMER_ID stored in the table comes from CustomerInfoUtil, while
                    // executeTaskNow receives the customerID argument. The two can differ.
                    clientsHash.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
                    clientsHash.put("TECHNICIAN_ID", technicianID);
                    // The inventory scan flag is set to FALSE before the task runs.
                    // stopInventoryScan sets it to TRUE.
                    RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
                    auditID = InvScanTaskExecutor.executeTaskNow(clientsHash, customerID, technicianID);
                } else {
                    // Scan-all is refused only when RESTRICT_SCAN_ALL is set to something other
                    // than false, ignoring case. Example: unset or false allows scan-all, and true
                    // refuses it with a failure status.
                    String restrictScanAll = InvDBUtil.getInvParameter("RESTRICT_SCAN_ALL");
                    if (restrictScanAll != null && (restrictScanAll == null || !restrictScanAll.equalsIgnoreCase("false"))) {
                        this.logger.log(Level.INFO, "Inventory Management : Scan All Option is Restricted !!!");
                        status = "failure";
                        statusMessage = "Scan All Option is Restricted!!";
                    } else {
                        logData.put("Resource_IDs", "Using Scan All option scan initiated for all machine");
                        RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
                        this.logger.log(Level.INFO, "Inventory Management : going to initiate scan for clients " + clientsList + " under domains " + domainsList);

                        InvDBUtil.updateInvTechnicianParameter(technicianID, "SCAN_INITIATED", "true");
                        // clientsHash is still null on this path. A null clients table is what
                        // marks the request as scan-all to executeTaskNow.
                        auditID = InvScanTaskExecutor.executeTaskNow(clientsHash, customerID, technicianID);
                        this.logger.log(Level.INFO, "Inventory Management : Inventory Data Fetching for" + clientsList + " successfully initiated!!!");
                    }
                }
            } catch (Exception e) {
                // Any failure on the network path, including the client-limit exceptions, gives
                // the same failure message. jobID is then left out unless an audit ID was already
                // set.
                SyMLogger.error(this.logger, sourceClass, "scanSystems", "Exception while initiating inventory scan", e);
                status = "failure";
                statusMessage = "Unable to initiate inventory scan for the given machines";
            }
        } else {
            try {
                // The collection and its config rows are saved before the targets are built. A
                // failure later leaves that collection saved but not deployed.
                DataObject collectionDO = this.createCollectionDO(dcUser.getLoginID());
                org.json.JSONObject allTargets = new org.json.JSONObject();
                // domainScan reads domains as a comma-separated string. ipRangeScan and ouScan
                // read it as a list of maps. An unknown scan type, or a missing domains key,
                // leaves allTargets as an empty object.
                if (scanType.equalsIgnoreCase("domainScan")) {
                    domainsList = getStringValuesFromRequest(postData, "domains");
                    allTargets = this.getTargetDOList(domainsList);
                } else if (scanType.equalsIgnoreCase("ipRangeScan")) {
                    if(postData.containsKey("domains")){
                        ArrayList targetArray = (ArrayList) postData.get("domains");
                        allTargets = this.getTargetDOListForIPRange(targetArray);
                    }
                } else if (scanType.equalsIgnoreCase("ouScan")) {
                    if(postData.containsKey("domains")){
                        ArrayList targetArray = (ArrayList) postData.get("domains");
                        allTargets = this.getTargetDOListForOU(targetArray);
                    }
                }

                // PersistFilter turns the target JSON into target rows for platform 1 and the
                // Computer type. They are saved against the new collection before the audit entry
                // and the deployment.
                List targetList = PersistFilter.getInstance().getNewTargetDOList(allTargets, 1L, "Computer");
                Long collectionID = (Long) collectionDO.getRow("Collection").get("COLLECTION_ID");
                ConfigHandler.getInstance().saveFilterData(collectionID, targetList);
                // The audit entry is linked to the collection's ConfigData row and its ID becomes
                // jobID. Deployment runs last, under the user's name.
                auditID = this.populateAuditData(collectionDO.getRow("ConfigData"), technicianID);
                ConfigHandler.getInstance().deployCollection(collectionID, dcUser.getName());
            } catch (Exception e) {
                SyMLogger.error(this.logger, sourceClass, "scanSystems", "Exception while initiating inventory scan", e);
                status = "failure";
                statusMessage = "Unable to initiate inventory scan for the given machines";
            }
        }
        hashtable.put("status", status);
        if (auditID != null) {
            hashtable.put("jobID", auditID);
        }

        // A success with no audit ID is reported as a scan already initiated. This can only come
        // from the network path, because the collection path always sets an audit ID or fails.
        if (auditID == null && status.equalsIgnoreCase("success")) {
            statusMessage = "Scan already initiated for the given resource";
        }
        hashtable.put("statusMessage", statusMessage);
        logData.put("status", status);
        logData.put("statusMessage", statusMessage);
        // The security log gets the customer, the resource IDs or scan-all note, the count for
        // network scans, and the final status and message.
        SecurityOneLineLogger.log("Inventory", "Initiate_Inventory_Scan", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Returns the resource ID list and the domain list, choosing between two body shapes. The
     * older shape uses comma-separated resourceIDs and domains strings. The newer shape uses
     * resourceIDsArray and domainsArray lists. Integration mode decides which shape is accepted.
     */
    private Object[] validateScanPayloads(Map postData) throws DCAPIException {
        Object[] payloads = new Object[2]; //resourceIDsArray , domainArray
        boolean scanAll = postData.size() == 0; //for scan All no required payloads specified 
        boolean otherScanType = postData.containsKey("scanType"); //domainScan, ipRangeScan, ouScan
        boolean oldStructure = postData.containsKey("resourceIDs") || postData.containsKey("domains");
        boolean newStructure = postData.containsKey("resourceIDsArray") || postData.containsKey("domainsArray");
        
        boolean isIntegrated = SolutionUtil.getInstance().isAEIntegrationMode() || SolutionUtil.getInstance().isIntegrationMode() || SolutionUtil.getInstance().isSDPODIntegrationMode();


        // An empty body means scan-all. Two empty lists are returned and no shape rules apply.
        if (scanAll) {
            payloads[0] = new ArrayList();
            payloads[1] = new ArrayList();
            return payloads;
        }
        // The older shape, or any body with scanType, is read from comma strings only in
        // integration mode. Example: {resourceIDs: "5,6"} in integration mode gives ["5","6"] as
        // strings.
        if (((oldStructure && !newStructure) || otherScanType) && isIntegrated) { //comma separated old structure is accepted only in integration mode
            payloads[0] = Optional.ofNullable(getStringValuesFromRequest(postData, "resourceIDs")).orElseGet(ArrayList::new);
            payloads[1] = Optional.ofNullable(getStringValuesFromRequest(postData, "domains")).orElseGet(ArrayList::new);
        } else {
            // Outside that case, a body must use only the newer keys unless it has scanType.
            // Example: {resourceIDs: "5"} outside integration mode throws. {scanType:
            // "domainScan"} passes with empty lists, and {resourceIDsArray: [5]} passes with [5].
            if ((oldStructure || !newStructure) && !otherScanType) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "Payload structure is incorrect", new String[0]);
            }
            payloads[0] = Optional.ofNullable((ArrayList) postData.get("resourceIDsArray")).orElseGet(ArrayList::new);
            payloads[1] = Optional.ofNullable((ArrayList) postData.get("domainsArray")).orElseGet(ArrayList::new);
        }
        return payloads;
    }

    /**
     * Saves a new InvAuditEntry with the start time set, end time 0, zero computers, type 2 and
     * completion false. It links the entry to the scan's ConfigData row and the technician, and
     * returns the audit ID used as jobID. Both rows are added in one DataObject.
     */
    Long populateAuditData(Row configDataRow, Long technicianID) throws DataAccessException {
        Row auditEntryRow = new Row("InvAuditEntry");
        auditEntryRow.set("AUDIT_START_TIME", System.currentTimeMillis());
        auditEntryRow.set("AUDIT_END_TIME", 0L);
        auditEntryRow.set("AUDIT_COMPUTER_COUNT", 0);
        auditEntryRow.set("AUDIT_TYPE", 2);
        auditEntryRow.set("AUDIT_COMPLETION_STATUS", Boolean.FALSE);
        Row row = new Row("InvScanCollectionToAuditRel");
        // The audit ID is read from the new row before it is saved and used both for the link row
        // and as the return value. The link therefore depends on the row already holding its ID at
        // this point.
        row.set("AUDIT_ID", auditEntryRow.get("AUDIT_ID"));
        row.set("TECH_ID", technicianID);
        row.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        DataObject addDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
        addDO.addRow(auditEntryRow);
        addDO.addRow(row);
        com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(addDO);
        return (Long) auditEntryRow.get("AUDIT_ID");
    }

    /**
     * Row properties shared by every target row: included, main target, and a target type passed
     * as a string code by each component builder.
     */
    org.json.JSONObject constructTargetRowProps(String targetType) throws JSONException {
        org.json.JSONObject rowProps = new org.json.JSONObject();
        rowProps.put("isExclude", false);
        rowProps.put("targetType", targetType);
        rowProps.put("isMainTarget", true);
        return rowProps;
    }

    /**
     * Builds one target entry. order is incremented before storing, so callers pass the count of
     * existing entries and the first entry gets order 1. Example: two entries already present
     * gives order 3.
     */
    org.json.JSONObject constructTargetRowValueProps(String enteredValue, String domain, String targetDisplayText, String idValue, int order) throws JSONException {
        org.json.JSONObject rowValue = new org.json.JSONObject();
        rowValue.put("excludeChild", "false");
        rowValue.put("enteredValue", enteredValue);
        rowValue.put("targetDisplayText", targetDisplayText);
        rowValue.put("idValue", idValue);
        rowValue.put("domain", domain);
        rowValue.put("isTargetValid", "true");
        ++order;
        rowValue.put("order", order);
        return rowValue;
    }

    /**
     * Appends one domain entry to the rowValues of the given row object, creating the array on
     * first use. Type code 4 is set only once. The domain fills all four value fields. Repeated
     * domains are appended again, not merged.
     */
    org.json.JSONObject constructDomainTargetComponent(String domain, org.json.JSONObject singleTargetRowObject) throws JSONException {
        JSONArray rowValues = singleTargetRowObject.has("rowValues") ? (JSONArray) singleTargetRowObject.get("rowValues") : new JSONArray();
        rowValues.put(this.constructTargetRowValueProps(domain, domain, domain, domain, rowValues.length()));
        if (!singleTargetRowObject.has("rowProperties")) {
            singleTargetRowObject.put("rowProperties", this.constructTargetRowProps("4"));
        }

        singleTargetRowObject.put("rowValues", rowValues);
        return singleTargetRowObject;
    }

    /**
     * Same append pattern as the domain builder, with type code 11. The IP range text fills all
     * four value fields.
     */
    org.json.JSONObject constructIPRangeTargetComponent(String ipRange, org.json.JSONObject singleTargetRowObject) throws JSONException {
        JSONArray rowValues = singleTargetRowObject.has("rowValues") ? (JSONArray) singleTargetRowObject.get("rowValues") : new JSONArray();
        rowValues.put(this.constructTargetRowValueProps(ipRange, ipRange, ipRange, ipRange, rowValues.length()));
        if (!singleTargetRowObject.has("rowProperties")) {
            singleTargetRowObject.put("rowProperties", this.constructTargetRowProps("11"));
        }

        singleTargetRowObject.put("rowValues", rowValues);
        return singleTargetRowObject;
    }

    /**
     * Same append pattern with type code 6. The entered value is domain\OU, while the display text
     * and ID come from the OU name and the given ID. Example: domain CORP and OU Sales give
     * CORP\Sales.
     */
    org.json.JSONObject constructOUTargetComponent(String ouName, String domain, String idValue, org.json.JSONObject singleTargetRowObject) throws JSONException {
        JSONArray rowValues = singleTargetRowObject.has("rowValues") ? (JSONArray) singleTargetRowObject.get("rowValues") : new JSONArray();
        rowValues.put(this.constructTargetRowValueProps(domain + "\\" + ouName, domain, ouName, idValue, rowValues.length()));
        if (!singleTargetRowObject.has("rowProperties")) {
            singleTargetRowObject.put("rowProperties", this.constructTargetRowProps("6"));
        }

        singleTargetRowObject.put("rowValues", rowValues);
        return singleTargetRowObject;
    }


    /**
     * Wraps all domains into one target row nested as allTargets, then singleTargetComponent, then
     * singleTargetRow. Example: [CORP, LAB] gives two entries with order 1 and 2. An empty list
     * gives an empty singleTargetRow object.
     */
    org.json.JSONObject getTargetDOList(List domainList) throws Exception {
        JSONArray allTargetArray = new JSONArray();
        JSONArray singleTargetComponentArray = new JSONArray();
        org.json.JSONObject singleTargetComponent = new org.json.JSONObject();
        org.json.JSONObject domainTarget = new org.json.JSONObject();

        for (int i = 0; i < domainList.size(); ++i) {
            String domain = domainList.get(i).toString();
            domainTarget = this.constructDomainTargetComponent(domain, domainTarget);
        }

        org.json.JSONObject domainTargetObject = new org.json.JSONObject();
        domainTargetObject.put("singleTargetRow", domainTarget);
        singleTargetComponentArray.put(domainTargetObject);
        singleTargetComponent.put("singleTargetComponent", singleTargetComponentArray);
        allTargetArray.put(singleTargetComponent);
        org.json.JSONObject allTargets = new org.json.JSONObject();
        allTargets.put("allTargets", allTargetArray);
        return allTargets;
    }

    /**
     * Builds two target rows in one component, one holding every domain and one holding every IP
     * range. The row order is domains first, then ranges.
     */
    org.json.JSONObject getTargetDOListForIPRange(ArrayList targetArray) throws Exception {
        JSONArray allTargetArray = new JSONArray();
        JSONArray singleTargetComponentArray = new JSONArray();
        org.json.JSONObject singleTargetComponent = new org.json.JSONObject();
        org.json.JSONObject domainTarget = new org.json.JSONObject();
        org.json.JSONObject ipRangeTarget = new org.json.JSONObject();

        for (int i = 0; i < targetArray.size(); ++i) {
            // Each element is a LinkedHashMap, as produced by JSON parsing of the body. A missing
            // domain or ipRange key throws NullPointerException, and scanSystems reports that as a
            // failure.
            LinkedHashMap jsonObject = (LinkedHashMap) targetArray.get(i);
            String domain = jsonObject.get("domain").toString();
            String ipRange = jsonObject.get("ipRange").toString();
            domainTarget = this.constructDomainTargetComponent(domain, domainTarget);
            // One ipRange value may hold several ranges separated by commas. Each becomes its own
            // entry. Example: A,B gives two range entries for that domain's element.
            String[] ipRanges = ipRange.split(",");

            for (String ip : ipRanges) {
                ipRangeTarget = this.constructIPRangeTargetComponent(ip, ipRangeTarget);
            }
        }

        org.json.JSONObject domainTargetObject = new org.json.JSONObject();
        org.json.JSONObject ipRangeTargetObject = new org.json.JSONObject();
        domainTargetObject.put("singleTargetRow", domainTarget);
        ipRangeTargetObject.put("singleTargetRow", ipRangeTarget);
        singleTargetComponentArray.put(domainTargetObject);
        singleTargetComponentArray.put(ipRangeTargetObject);
        singleTargetComponent.put("singleTargetComponent", singleTargetComponentArray);
        allTargetArray.put(singleTargetComponent);
        org.json.JSONObject allTargets = new org.json.JSONObject();
        allTargets.put("allTargets", allTargetArray);
        return allTargets;
    }

    /**
     * Same two-row layout as the IP-range builder, with an OU row in place of the range row. Each
     * OU entry records the domain it came with.
     */
    org.json.JSONObject getTargetDOListForOU(ArrayList targetArray) throws Exception {
        JSONArray allTargetArray = new JSONArray();
        JSONArray singleTargetComponentArray = new JSONArray();
        org.json.JSONObject singleTargetComponent = new org.json.JSONObject();
        org.json.JSONObject domainTarget = new org.json.JSONObject();
        org.json.JSONObject ouTarget = new org.json.JSONObject();

        for (int i = 0; i < targetArray.size(); ++i) {
            LinkedHashMap jsonObject = (LinkedHashMap) targetArray.get(i);
            String domain = jsonObject.get("domain").toString();
            String ouName = jsonObject.get("ouName").toString();
            domainTarget = this.constructDomainTargetComponent(domain, domainTarget);
            String[] ouNames = ouName.split(",");

            for (String ou : ouNames) {
                // The OU name is passed as both display text and ID value, and the entered value
                // joins it with its domain.
                ouTarget = this.constructOUTargetComponent(ou, domain, ou, ouTarget);
            }
        }

        org.json.JSONObject domainTargetObject = new org.json.JSONObject();
        org.json.JSONObject ouTargetObject = new org.json.JSONObject();
        domainTargetObject.put("singleTargetRow", domainTarget);
        ouTargetObject.put("singleTargetRow", ouTarget);
        singleTargetComponentArray.put(domainTargetObject);
        singleTargetComponentArray.put(ouTargetObject);
        singleTargetComponent.put("singleTargetComponent", singleTargetComponentArray);
        allTargetArray.put(singleTargetComponent);
        org.json.JSONObject allTargets = new org.json.JSONObject();
        allTargets.put("allTargets", allTargetArray);
        return allTargets;
    }

    /**
     * Builds and saves the collection that a domain, IP-range or OU scan is deployed through. The
     * collection rows share the COLLECTION_ID read from the new Collection row, and the config
     * rows share the CONFIG_DATA_ID from the new ConfigData row. The saved DataObject is returned
     * so scanSystems can read both IDs.
     */
    DataObject createCollectionDO(Long technicianID) throws SyMException {
        String description = "Schedule inventory scan.";
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        this.logger.log(Level.FINEST, "Configuration Type found {0}", 1);
        long time = System.currentTimeMillis();
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", "Inv_Scan");
        collectionRow.set("CREATION_TIME", time);
        collectionRow.set("MODIFIED_TIME", time);
        collectionRow.set("IS_SINGLE_CONFIG", true);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", 1);
        collectionRow.set("PLATFORM_ID", 1);
        collectionRow.set("IS_CONFIG_COLLECTION", false);
        // Retry settings handed to CollectionUtil to build a CollectionRetry row, with every retry
        // kind switched off.
        Properties collectionRetryProps = new Properties();
        collectionRetryProps.put("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionRetryProps.put("IS_CONFIG_COLLECTION", true);
        collectionRetryProps.put("APPLY_ALWAYS", 0);
        collectionRetryProps.put("ENABLE_RETRY", false);
        collectionRetryProps.put("NO_OF_RETRIES", 1);
        collectionRetryProps.put("ENABLE_REFRESH_MIN_RETRY", false);
        collectionRetryProps.put("REFRESH_MIN_RETRY", 0);
        collectionRetryProps.put("ENABLE_LOGON_STARTUP_MIN_RETRY", false);
        collectionRetryProps.put("LOGON_STARTUP_MIN_RETRY", 1);
        this.logger.log(Level.FINEST, "Collection row constructed...");
        Row collectionStatus = new Row("CollectionStatus");
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", 2);
        this.logger.log(Level.FINEST, "CollectionStatus row constructed...");
        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // Version and target version are the creation time in whole seconds, cut to int. Example:
        // 5,000,999 ms gives 5000.
        collnVersionData.set("VERSION", (int) (time / 1000L));
        collnVersionData.set("TARGET_VERSION", (int) (time / 1000L));
        this.logger.log(Level.INFO, "DBG:: CollectionVersion row constructed!");
        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        schExecutionRow.set("SCHEDULE_ENABLE", 1);
        schExecutionRow.set("EXECUTION_OPTION", 3);
        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        Row collnToCustomer = new Row("CollnToCustomerRel");
        // The customer link row is filled and, further down, added only when CustomerInfoUtil
        // returns a customer ID.
        if (customerID != null) {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", customerID);
            this.logger.log(Level.FINEST, "CollnToCustomerRel row constructed...");
        }

        // The replication-window flag for the collection comes from ConfigUtil for config 1901.
        // The value is copied into CollectionRWStatus as it is.
        boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(1901);
        Row collnRWStatusRow = new Row("CollectionRWStatus");
        collnRWStatusRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collnRWStatusRow.set("IS_REPWINDOW_ENABLED", isRWapplicable);

        try {
            Row configDataRow = new Row("ConfigData");
            configDataRow.set("CONFIG_ID", 1900);
            // The label joins the technician ID and the current milliseconds, so repeated scans by
            // one technician get distinct labels. Example: technician 7 gives InvScanScheduler_7_
            // followed by the time.
            configDataRow.set("LABEL", "InvScanScheduler_" + technicianID + "_" + System.currentTimeMillis());
            configDataRow.set("CREATION_TIME", time);
            configDataRow.set("MODIFIED_TIME", time);
            configDataRow.set("DESCRIPTION", description);
            configDataRow.set("CONFIG_TYPE", 1);
            this.logger.log(Level.FINEST, "ConfigData Row constructed for Inv Scan...");
            Row configDataStatusRow = new Row("ConfigDataStatus");
            configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
            configDataStatusRow.set("CONFIG_STATUS", new Integer(9));
            this.logger.log(Level.FINEST, "ConfigDataStatus Row constructed for Inv Scan...");
            Row cfgDataToCollection = new Row("CfgDataToCollection");
            cfgDataToCollection.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
            cfgDataToCollection.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            cfgDataToCollection.set("ORDER_OF_EXECUTION", 0);
            Row configScanRow = new Row("ScheduledScanConfig");
            configScanRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
            configScanRow.set("SCHEDULED_SCAN_TYPE", 2);
            DataObject collectionDO = DataAccess.constructDataObject();
            collectionDO.addRow(collectionRow);
            collectionDO.addRow(collectionStatus);
            collectionDO.addRow(collnVersionData);
            collectionDO.addRow(schExecutionRow);
            collectionDO.addRow(activePeriodRow);
            collectionDO.addRow(collnRWStatusRow);
            if (customerID != null) {
                collectionDO.addRow(collnToCustomer);
            }

            if (collectionRetryProps != null) {
                // CollectionUtil may return null, in which case no retry row is saved.
                Row collectionRetry = CollectionUtil.constructCollectionRetryRow((Row) null, collectionRetryProps);
                if (collectionRetry != null) {
                    collectionDO.addRow(collectionRetry);
                }
            }

            collectionDO.addRow(configDataRow);
            collectionDO.addRow(configDataStatusRow);
            collectionDO.addRow(cfgDataToCollection);
            collectionDO.addRow(configScanRow);
            // All rows are saved in one add call, so the collection, status, version, schedule,
            // customer link, config data and scan config are written together.
            com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(collectionDO);
            return collectionDO;
        } catch (DataAccessException ex) {
            // A save failure is logged and rethrown as SyMException with code 1001 and the
            // original as cause.
            this.logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Queues an inventory scan for one resource unless a task for it is already listed. Returns
     * success with jobID, a not-found message, an already-initiated message or failure. In
     * integration mode it also writes an access log entry through SDPInvDataPopulator.
     */
    public Hashtable initiateInventoryScan(Long resourceID, Long customerID, Long technicianID, HttpServletRequest servletRequest) {
        Hashtable hashtable = new Hashtable();
        Long auditID = null;
        String errorMessage = "";
        int logAction = 0;

        try {
            // A resource that already has a task in InvScanTaskExecutor's list is not queued
            // again.
            if (InvScanTaskExecutor.getTaskFromList(resourceID) == null) {
                DataObject dataObject = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0));
                Row resourceRow = dataObject.getRow("Resource");
                if (resourceRow != null) {
                    ArrayList domainsList = new ArrayList();
                    Hashtable clientsHash = new Hashtable();
                    // The resource's NetBIOS domain is the only domain in the request. A null
                    // domain value throws NullPointerException, which neither catch below handles.
                    domainsList.add(resourceRow.get("DOMAIN_NETBIOS_NAME").toString());
                    HashMap resourceMap = new HashMap();
                    // The scan type from getScanType is stored both as the resource's value in
                    // CLIENTS and as SCAN_TYPE.
                    int scanType = this.getScanType(resourceID);
                    resourceMap.put(resourceID, scanType);
                    clientsHash.put("CLIENTS", resourceMap);
                    clientsHash.put("DOMAINS", domainsList);
                    clientsHash.put("SCAN_TYPE", scanType);
                    RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
                    auditID = InvScanTaskExecutor.executeTaskNow(clientsHash, customerID, technicianID);
                    hashtable.put("status", "success");
                    hashtable.put("jobID", auditID);
                } else {
                    // logAction records the outcome for the access log: 10 for an unknown
                    // resource, 2 for an already listed task, 0 otherwise.
                    logAction = 10;
                    errorMessage = "Given resource not found in database to initiate scan. Please check the given resourceID";
                    hashtable.put("status", errorMessage);
                }
            } else {
                logAction = 2;
                errorMessage = "Scan already initiated for the given resource";
                hashtable.put("status", errorMessage);
            }
        } catch (DataAccessException e) {
            errorMessage = e.getMessage();
            SyMLogger.error(this.logger, sourceClass, "initiateInventoryScan", "Inventory Management : Exception while initiating inventory scan for the given resource.", e);
            hashtable.put("status", "failure");
        } catch (SyMException e) {
            errorMessage = e.getMessage();
            SyMLogger.error(this.logger, sourceClass, "initiateInventoryScan", "Inventory Management : Exception while initiating inventory scan for the given resource.", e);
            hashtable.put("status", "failure");
        }

        // logAction here is only ever 0, 2 or 10. So in either integration mode the log call
        // always runs and the scan type argument is always computed. auditID becomes the string
        // null when no task was started.
        if ((SolutionUtil.getInstance().isIntegrationMode() || SolutionUtil.getInstance().isAEIntegrationMode()) && logAction != 1) {
            try {
                org.json.JSONObject scanErrorDetails = new org.json.JSONObject();
                scanErrorDetails.put("SCAN_ERROR", errorMessage);
                scanErrorDetails.put("RESOURCE_ID", resourceID);
                SDPInvDataPopulator.getInstance().setSdpAccessLog(logAction, null, String.valueOf(auditID), String.valueOf(logAction != 5 ? this.getScanType(resourceID) : null), scanErrorDetails.toString());
            } catch (Exception exp) {
                Logger.getLogger("SDPIntegrationLogger").log(Level.WARNING, "Exception while SDPLogger updation : ", exp);
            }
        }

        return hashtable;
    }

    /**
     * Variant of initiateInventoryScan without access logging. Any listed task for the resource is
     * removed first. A caller-given scan type takes priority over the one getScanType works out.
     */
    public Hashtable initiateInventoryScanforSDP(Long resourceID, Long scanType, Long customerID, Long technicianID) {
        Hashtable hashtable = new Hashtable();
        Long auditID = null;

        try {
            // Removing the listed task before the check lets a new scan be queued even when one
            // was already listed.
            InvScanTaskExecutor.removeFromTaskList(resourceID);
            if (InvScanTaskExecutor.getTaskFromList(resourceID) == null) {
                DataObject dataObject = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0));
                Row resourceRow = dataObject.getRow("Resource");
                if (resourceRow != null) {
                    ArrayList domainsList = new ArrayList();
                    Hashtable clientsHash = new Hashtable();
                    domainsList.add(resourceRow.get("DOMAIN_NETBIOS_NAME").toString());
                    HashMap resourceMap = new HashMap();
                    // Starts at 1 and is replaced either by the given scan type, cut to int, or by
                    // getScanType.
                    int scanTypefromDB = 1;
                    if (scanType != null) {
                        scanTypefromDB = scanType.intValue();
                    } else {
                        scanTypefromDB = this.getScanType(resourceID);
                    }

                    resourceMap.put(resourceID, scanTypefromDB);
                    clientsHash.put("CLIENTS", resourceMap);
                    clientsHash.put("DOMAINS", domainsList);
                    clientsHash.put("SCAN_TYPE", scanTypefromDB);
                    RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
                    auditID = InvScanTaskExecutor.executeTaskNow(clientsHash, customerID, technicianID);
                    hashtable.put("status", "success");
                    hashtable.put("jobID", auditID);
                } else {
                    hashtable.put("status", "Given resource not found in database to initiate scan. Please check the given resourceID");
                }
            } else {
                hashtable.put("status", "Scan already initiated for the given resource.");
            }
        } catch (DataAccessException e) {
            SyMLogger.error(this.logger, sourceClass, "initiateInventoryScan", "Inventory Management : Exception while initiating inventory scan for the given resource.", e);
            hashtable.put("status", "failure");
        } catch (SyMException e) {
            SyMLogger.error(this.logger, sourceClass, "initiateInventoryScan", "Inventory Management : Exception while initiating inventory scan for the given resource.", e);
            hashtable.put("status", "failure");
        }

        return hashtable;
    }

    /**
     * Returns 1 when the last scan failed or when there is no InvComputerScan row, and 0 when the
     * last scan succeeded. A null IS_LAST_SCAN_FAILED throws during unboxing.
     */
    private int getScanType(Long resourceID) throws DataAccessException {
        int scanType = 1;
        DataObject dataObject = DataAccess.get("InvComputerScan", new Criteria(Column.getColumn("InvComputerScan", "COMPUTER_ID"), resourceID, 0));
        if (!dataObject.isEmpty()) {
            Row computerScanRow = dataObject.getRow("InvComputerScan");
            boolean isLastScanFailed = (Boolean) computerScanRow.get("IS_LAST_SCAN_FAILED");
            scanType = isLastScanFailed ? 1 : 0;
        }

        return scanType;
    }

    /**
     * Maps InvClientScanStatus.SCAN_STATUS to status text: 0 is failure with the stored REMARKS, 1
     * is inprogress, 2 is success. Any other value or no row gives an empty table. Example: status
     * 0 with remarks R gives failure and failureMessage R.
     */
    public Hashtable getInventoryScanStatus(Long resourceID) {
        Hashtable hashtable = new Hashtable();

        try {
            DataObject dataObject = DataAccess.get("InvClientScanStatus", new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), resourceID, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("InvClientScanStatus");
                int scanStatus = (Integer) row.get("SCAN_STATUS");
                switch (scanStatus) {
                    case 0:
                        hashtable.put("status", "failure");
                        hashtable.put("failureMessage", row.get("REMARKS"));
                        break;
                    case 1:
                        hashtable.put("status", "inprogress");
                        break;
                    case 2:
                        hashtable.put("status", "success");
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(this.logger, sourceClass, "getInventoryScanStatus", "Inventory Management : Exception while getting inventory scan status for the given resource.", e);
            hashtable.put("status", "failure");
        }

        return hashtable;
    }

    /**
     * Returns Yes only for SCAN_STATUS 1, No otherwise, and failure when the lookup throws.
     */
    public Hashtable scanInProgress(Long resourceID) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("status", "No");

        try {
            DataObject dataObject = DataAccess.get("InvClientScanStatus", new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), resourceID, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("InvClientScanStatus");
                if ((Integer) row.get("SCAN_STATUS") == 1) {
                    hashtable.put("status", "Yes");
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(this.logger, sourceClass, "scanInProgress", "Inventory Management : Exception while getting inventory scan status for the given resource.", e);
            hashtable.put("status", "failure");
        }

        return hashtable;
    }

    /**
     * Reports Yes or No from AgentUpgradeManager's in-progress check for the resource.
     */
    public Hashtable agentUpgradeInProgress(Long resourceID) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("status", "No");
        if (AgentUpgradeManager.getInstance().isUpgradeInProgress(resourceID)) {
            hashtable.put("status", "Yes");
        }

        return hashtable;
    }

    /**
     * For a scanned computer, reports whether a file-scan summary exists, the last file-scan time
     * and the logical drives list, all from InvFileScanUtil. Only DataAccessException is turned
     * into a DCAPIException.
     */
    public Hashtable getFileSummaryDetails(Long resourceID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        try {
            if (!isComputerScanned(resourceID)) {
                return getCommonComputerProps(resourceID);
            }
            InvFileScanUtil invFileScanUtil = new InvFileScanUtil();
            hashtable.put("isFileSummaryAvailable", invFileScanUtil.isFileScanSummaryPresentForComputer(resourceID) ? "Yes" : "No");
            hashtable.put("lastSuccessFullScanTime", InvFileScanUtil.getLastFileScanTime(resourceID));
            hashtable.put("logicalDrives", InvFileScanUtil.getLogicalDrivesList(resourceID));
            return hashtable;
        } catch (DataAccessException e) {
            SyMLogger.error(this.logger, sourceClass, "getFileSummaryDetails", "Inventory Management : Exception while getting file scan summary for the given resource.", e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Maps each InvGroups NAME to its COMPONENT_ID for the computer. A repeated name keeps the
     * last row's ID. Any failure, including a null name or ID rejected by Hashtable, becomes an
     * internal-error DCAPIException.
     */
    public Hashtable getAvailableGroups(Long resourceID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();

        try {
            if (!isComputerScanned(resourceID)) {
                return getCommonComputerProps(resourceID);
            }
            DataObject dataObject = DataAccess.get("InvGroups", new Criteria(Column.getColumn("InvGroups", "COMPUTER_ID"), resourceID, 0));
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("InvGroups");
                while (iterator.hasNext()) {
                    Row groupRow = iterator.next();
                    hashtable.put(groupRow.get("NAME"), groupRow.get("COMPONENT_ID"));
                }
            }
            return hashtable;
        } catch (Exception e) {
            SyMLogger.error(this.logger, sourceClass, "getAvailableGroups", "Inventory Management : Exception while getting groups available for the given resource.", e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    public Hashtable getUsbAuditDataAvailability(Long resourceID) {
        Hashtable hashtable = new Hashtable();
        // Reports false when USBDataUtil.getEventsDO returns true, ignoring case, and true for any
        // other string.
        hashtable.put("isDataAvailableForResource", USBDataUtil.getInstance().getEventsDO(resourceID).equalsIgnoreCase("true") ? "false" : "true");
        return hashtable;
    }

    /**
     * Lists each certificate store configured for the resource's customer with its ID, translated
     * name and a scanCompleted flag. Failures are logged and the table built so far is returned.
     */
    public Hashtable getCertificateStoreScanStatus(Long resourceID) {
        Hashtable hashtable = new Hashtable();
        try {
            InvCertificateUtils invCertificateUtils = new InvCertificateUtils();
            // Stays 0 when the resource has no scan-status row, so no store counts as scanned
            // after a setting change.
            long lastSuccessfulScan = 0L;
            HashMap<Integer, String> storeMap = invCertificateUtils.getCertificateStoreMap();
            DataObject dataObject = (DataObject) com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("InvClientScanStatus", new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), resourceID, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("InvClientScanStatus");
                lastSuccessfulScan = (Long) row.get("LAST_SUCCESSFUL_SCAN");
            }
            Long customerID = InvDBUtil.getCustomerIDFromResource(resourceID);
            dataObject = invCertificateUtils.getCustomerStoreSettingDO(customerID, true);
            Iterator settingRows = dataObject.getRows("InvCertStoreSetting");
            List<Hashtable> storeScanStatus = new ArrayList();
            while (settingRows.hasNext()) {
                Hashtable storeDetail = new Hashtable();
                Row settingRow = (Row) settingRows.next();
                Long lastSettingTime = (Long) settingRow.get("LAST_UPDATED_TIME");
                Integer storeID = (Integer) settingRow.get("STORE_ID");
                storeDetail.put("storeID", storeID);
                String storeI18NKey = storeMap.get(storeID);
                // The store name comes from the store ID's message key in getCertificateStoreMap,
                // translated through I18N.
                storeDetail.put("storeName", I18N.getMsg(storeI18NKey, new Object[0]));
                // A store counts as scanned when its setting was last changed before the last
                // successful scan. Example: setting at 100 and scan at 150 gives true, while
                // setting at 200 gives false.
                storeDetail.put("scanCompleted", Boolean.valueOf(lastSettingTime < lastSuccessfulScan) );
                storeScanStatus.add(storeDetail);
            }
            hashtable.put("scannedStores", storeScanStatus);
            hashtable.put("resourceID", resourceID);
        } catch (Exception e) {
            SyMLogger.error(this.logger, sourceClass, "getCertificateStoreScanStatus", "Inventory Management : Exception while getting certificate store status for the given resource.", e);
        }
        return hashtable;
    }

    /**
     * Returns false only when the computer has no InvComputer row. If the lookup throws, the error
     * is logged and true is returned, so callers go on to build the full summary.
     */
    public boolean isComputerScanned(Long resourceID) {
        try {
            DataObject dataObject = DataAccess.get("InvComputer", new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, 0));
            if (dataObject.isEmpty()) {
                return Boolean.FALSE;
            }
        } catch (DataAccessException e) {
            SyMLogger.error(this.logger, sourceClass, "isComputerScanned", "Inventory Management : Exception while checking computer scan status.", e);
        }
        return Boolean.TRUE;
    }

    /**
     * Builds the fallback for an unscanned computer: resourceID, resourceName and domainName from
     * the Resource row, and isScanned No. It is wrapped under generalSummary. With no Resource
     * row, only isScanned is set.
     */
    public Hashtable getCommonComputerProps(Long resourceID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        Hashtable hashtable1 = new Hashtable();
        try {
            DataObject dataObject = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0));
            if (!dataObject.isEmpty()) {
                Row resourceRow = dataObject.getRow("Resource");
                hashtable1.put("resourceID", resourceID);
                hashtable1.put("resourceName", resourceRow.get("NAME"));
                hashtable1.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME"));
            }
            hashtable1.put("isScanned", "No");
        } catch (DataAccessException e) {
            SyMLogger.error(this.logger, sourceClass, "getCommonComputerProps", "Inventory Management : Exception while constructing common computer properties.", e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        hashtable.put("generalSummary", hashtable1);
        return hashtable;
    }
    
    /**
     * Combines the five summaries under their own keys. Each summary method checks the scan state
     * again, and the three cache-based ones share computerInfoFromDB.
     */
    public Hashtable getComputerSummary(Long resourceID) throws DCAPIException {
        if (!isComputerScanned(resourceID)) {
            return getCommonComputerProps(resourceID);
        }
        Hashtable computerSummary = new Hashtable();
        computerSummary.put("generalSummary", this.getGeneralComputerInfo(resourceID));
        computerSummary.put("assetSummary", this.getAssetInfo(resourceID));
        computerSummary.put("osSummary", this.getOSSummary(resourceID));
        computerSummary.put("hardwareSummary", this.getHardwareSummary(resourceID));
        computerSummary.put("diskUsageSummary", this.getDiskSummary(resourceID));
        return computerSummary;
    }
       
    /**
     * Translates a device ID into the computer ID it is managed as, within the user's scope. A
     * device with no mapping ends with NOT_FOUND. computerDetails is returned as an empty table.
     */
    public Hashtable getModernDeviceDetails(Long deviceId, Long customerID, DCUser dcUser) throws DCAPIException {
        Hashtable modernDeviceDetails = new Hashtable();
        try {
            boolean isAdmin = dcUser.isAdminUser() || dcUser.isUserInRole("All_Managed_Computer");
            HashMap<Long, Long> deviceComputerMap = SyMUtil.getDCManagedMDMDevice(Collections.singletonList(deviceId), customerID, dcUser.getLoginID(), isAdmin);
            if (!deviceComputerMap.containsKey(deviceId)) {
                logger.log(Level.WARNING, "The device with device Id -> {0} and CustomerId -> {1} is Unmanaged in DC", new Object[] { deviceId, customerID });
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found ", new String[0]);
            } else {
                modernDeviceDetails.put("computerID", deviceComputerMap.get(deviceId));
                modernDeviceDetails.put("computerDetails", new Hashtable<>());
                logger.log(Level.INFO, "Inventory Management : fetching of DC Computer Id from MDM device Id -> {0} ", new Object[] { deviceId });
            }
            return modernDeviceDetails;
        } catch (DCAPIException exception) {
            // DCAPIException from the mapping check is passed through as it is. Anything else
            // becomes an internal-server-error DCAPIException.
            throw exception;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "modernResource", "Exception while taking taking DC Id for corresponding MDM deviceId", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    } 
    
    /**
     * Older scan entry point that reads comma-separated resourceIDs and domains. It skips the
     * scope check and payload validation done in the other overload. Limit errors are thrown to
     * the caller. Other failures become a failure status, and the result never carries a jobID.
     */
    public Hashtable scanSystems(Map postData, Long technicianID, Long customerID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        Hashtable clientsHash = null;
        // resourceIDs are parsed as Long here. A value that is not a number throws
        // NumberFormatException, which the catch below reports as a failure.
        List clientsList = this.getValuesFromRequest(postData, "resourceIDs");
        List domainsList = this.getStringValuesFromRequest(postData, "domains");
        String status = "success";
        String statusMessage = "Successfully initiated inventory scan for the given machines";
        try {
            SolarisServerUtil solarisUtil = new SolarisServerUtil();
            if (clientsList.size() > 0) {
                if (DCApiFactoryProvider.getScanUtilAPI().isTimeoutBlockEnabled(1)) {
                    logger.log(Level.INFO, "Timeout based blocking is enabled");
                    int maxClients = DCApiFactoryProvider.getScanUtilAPI().getMaxClientsForScan(1);
                    if (maxClients != -1) {
                        int timeOut = DCApiFactoryProvider.getScanUtilAPI().getClientTimeout(1);
                        if (clientsList.size() > maxClients) {
                            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SCAN_CLIENTS_LIMIT_EXCEEDED, "dc.common.scan.clients.limit.exceeded", new String[]{maxClients + "", timeOut + ""});
                        }
                        if (!DCApiFactoryProvider.getScanUtilAPI().isMaxClientsReached(1, clientsList.size())) {
                            DCApiFactoryProvider.getScanUtilAPI().addCacheEntry(1, clientsList.size(), timeOut);
                        } else {
                            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SCAN_CLIENTS_LIMIT_EXCEEDED, "dc.common.scan.clients.limit.exceeded", new String[]{maxClients + "", timeOut + ""});
                        }
                    }
                }
                HashMap resourceMap = InvDBUtil.getScanStatus((ArrayList) clientsList);
                ArrayList resIDS = new ArrayList();
                Set keys = resourceMap.keySet();
                Iterator keyIte = keys.iterator();
                if (keyIte != null) {
                    while (keyIte.hasNext()) {
                        // The key is parsed through its string form, so the Long used for the map
                        // lookup and the Solaris check is a new value equal to the key.
                        Long resourceid = Long.parseLong(keyIte.next().toString());
                        int scanStatus = (Integer) resourceMap.get(resourceid);
                        // Solaris resources are left out of updateFullScanStatus but stay in the
                        // CLIENTS map sent to the executor.
                        if (scanStatus == 1 && !solarisUtil.isSolarisResource(resourceid)) {
                            resIDS.add(resourceid);
                        }
                    }
                }
                InvDBUtil.updateFullScanStatus(resIDS);
                clientsHash = new Hashtable();
                clientsHash.put("CLIENTS", resourceMap);
                clientsHash.put("domains".toUpperCase(), domainsList);
                clientsHash.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
                clientsHash.put("TECHNICIAN_ID", technicianID);                    
            }
            // With an empty resource list, clientsHash stays null and the scan-all path runs, with
            // no RESTRICT_SCAN_ALL lookup on this path.
            RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
            logger.log(Level.INFO, "Inventory Management : going to initiate scan for clients " + clientsList + " under domains " + domainsList);
            InvDBUtil.updateInvTechnicianParameter(technicianID, "SCAN_INITIATED", "true");
            InvScanTaskExecutor.executeTaskNow(clientsHash, customerID, technicianID);
            logger.log(Level.INFO, "Inventory Management : Inventory Data Fetching for" + clientsList + " successfully initiated!!!");
        } catch (IOException e) {
            // An IOException is logged at INFO only, and the status stays success.
            logger.log(Level.INFO, "Inventory Management : Exception in scanSystems for " + clientsList);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "scanSystems", "Exception while initiating inventory scan", e);
            // Client-limit DCAPIExceptions are rethrown to the caller. Other exceptions set the
            // failure status.
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            status = "failure";
            statusMessage = "Unable to initiate inventory scan for the given machines";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMessage);
        return hashtable;
    }
     
     
    /**
     * Sets the inventory scan flag to TRUE, marks every in-progress scan of the customer as
     * failed, then clears the on-demand inventory scan group action. Any exception stops the
     * remaining steps and reports failure.
     */
    public Hashtable stopInventoryScan(Long customerID) {
        Hashtable hashtable = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully stopped ongoing inventory scan.";
        try {
            RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.TRUE);
            updateScanStatusToFail(customerID);
            GroupEventNotifier.getInstance().clearAction(GroupEventNotifierConstants.INV_SCAN_ONDEMAND);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "stopInventoryScan", "Exception while initiating inventory scan", (Throwable)e);
            status = "failure";
            statusMessage = "Unable to stop ongoing inventory scan for the given machines";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMessage);
        return hashtable;
    }
    
    public void updateScanStatusToFail(Long customerID) {
        String sourceMethod = "updateScanStatusToFail";
        try {
            // Selects InvClientScanStatus rows with SCAN_STATUS 1 for resources of the customer,
            // 500 at a time.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
            selectQuery.addJoin(new Join("InvClientScanStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), Integer.valueOf(1), 0));
            selectQuery.setCriteria(criteria);
            // Each pass runs the same query. Rows updated in the previous pass no longer have
            // status 1, so the next pass picks up the following rows without moving the range
            // start.
            selectQuery.setRange(new Range(0, 500));
            DataObject dobj;
            // Marks in-progress scans as failed in batches of 500 until none are left
            do {
                dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
                if (!dobj.isEmpty()) {
                    List resourceIds = new ArrayList();
                    Iterator rowIterator = dobj.getRows("InvClientScanStatus");
                    while (rowIterator.hasNext()) {
                        Row row = (Row) rowIterator.next();
                        // Each row gets status 0 with the interrupted-scan message key as its
                        // remark. The audit failure count is updated per resource, before the
                        // batch update is saved.
                        row.set("SCAN_STATUS", new Integer(0));
                        row.set("REMARKS", "dc.wc.inv.common.SCAN_FAILED_INTERRUPTED");
                        dobj.updateRow(row);
                        resourceIds.add(row.get("RESOURCE_ID"));
                        InvPostPopulationHandler.updateAuditCountforFailure(Long.parseLong(row.get("RESOURCE_ID").toString()));
                    }
                    com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(dobj);
                    // After each batch is saved, WANHandler clears pending operations of kind 2
                    // for that batch's resources.
                    WANHandler.getInstance().clearResourceOperations(2, resourceIds);
                }
            } while (dobj.size("InvClientScanStatus") == 500);
        } catch (DataAccessException ex) {
            SyMLogger.error(this.logger, sourceClass, sourceMethod,
                    "Caught exception while retrieving Inventory population status : ", ex);
        } catch (Exception ex) {
             SyMLogger.error(this.logger, sourceClass, sourceMethod,
                    "Caught exception while retrieving Inventory population status : ", ex);
        }
    }
     
    /**
     * Reports true when any of the given computers, or of all the technician's managed computers
     * when none are given, is a WAN resource. This is checked only when NIO is enabled; otherwise
     * the answer is false.
     */
    public Hashtable hasWanComputers(Map postData, Long technicianID, Long customerID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        List clientsList = (ArrayList) postData.get("resourceIDs");
        String containsWanResource = "false";
        try {
            if (clientsList != null && clientsList.size() > 0) {
                InvUtil invUtil = new InvUtil();
                // The scope check applies only to an explicit list. Computers outside the
                // technician's scope give USER_AUTH_FAILED, which the catch rethrows.
                boolean isComputersManaged = invUtil.checkIfResourceManaged(clientsList, technicianID);
                if (!isComputersManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under Scope of the User", new String[0]);
                }
            }
            if (AgentRequestHandler.getInstance().isNIOEnabled()) {
                if(clientsList == null || clientsList.size()==0){
                    // An empty or missing list is replaced by every managed computer ID of the
                    // technician for the customer.
                    clientsList = SoMUtil.getInstance().getManagedComputerResourceIDsByTech(technicianID,customerID);
                }
                // Each ID is parsed to Long through its string form, so both numbers and numeric
                // strings from the body work.
                containsWanResource = WANHandler.getInstance()
                        .containsWANResource((List) clientsList.stream().map(s
                                        -> Long.parseLong(s.toString()))
                                .collect(Collectors.toList())) ? "true" : "false";
            }
        } catch (Exception e) {
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            // Other failures are only logged, and the status keeps false.
            SyMLogger.error(logger, sourceClass, "hasWanComputers", "Exception while getting wan status for the given computers.", e);
        }
        hashtable.put("status", containsWanResource);
        return hashtable;
    }
    
    /**
     * Summarises getScanResult for the given computers. The status is inProgress while any is in
     * progress, completed otherwise, and the four counts are returned as strings. Example: counts
     * 3 success, 1 in progress give status inProgress.
     */
    public Hashtable getScanStatus(Map postData, Long technicianID, Long customerID) {
        Hashtable hashtable = new Hashtable();
        List clientsList = (ArrayList) postData.get("resourceIDs");
        try {
            Hashtable scanInfoHash = InvDBUtil.getScanResult(clientsList, customerID, technicianID);
            int inProgCount = (Integer) scanInfoHash.get("INPROGRESS_COUNT");
            if (inProgCount > 0) {
                hashtable.put("status", "inProgress");
            } else {
                hashtable.put("status", "completed");
            }
            hashtable.put("SUCCESS_COUNT", ((Integer) scanInfoHash.get("SUCCESS_COUNT")).toString());
            hashtable.put("FAILURE_COUNT", ((Integer) scanInfoHash.get("FAILURE_COUNT")).toString());
            hashtable.put("NOTDONE_COUNT", ((Integer) scanInfoHash.get("NOTDONE_COUNT")).toString());
            hashtable.put("INPROGRESS_COUNT", ((Integer) scanInfoHash.get("INPROGRESS_COUNT")).toString());
        } catch (Exception e) {
            // A failure, including a missing count in getScanResult's table, leaves whatever keys
            // were already set, possibly none.
            SyMLogger.error(logger, sourceClass, "getScanStatus", "Exception while getting scan status for the given computers.", e);
        }
        return hashtable;
    }
    
    /**
     * Splits a comma-separated parameter into Long values. Example: 1,2,3 gives [1, 2, 3]. A
     * missing key or empty string gives an empty list. Spaces are not trimmed, so 1, 2 throws
     * NumberFormatException.
     */
    private List getValuesFromRequest(Map postData, String paramName) {
        List valueList = new ArrayList();
        if (postData.containsKey(paramName)) {
            String postedValues = postData.get(paramName).toString();
            if (postedValues != null && !postedValues.equals("")) {
                String[] values = postedValues.split(",");
                for (int i = 0; i < values.length; i++) {
                    Long resID = new Long(values[i]);
                    valueList.add(resID);
                }
            }
        }
        return valueList;
    }
    
    /**
     * Same split as getValuesFromRequest, keeping strings. Parts are not trimmed, and String.split
     * drops trailing empty parts. Example: a, b, gives [a, " b"].
     */
    private List getStringValuesFromRequest(Map postData, String paramName) {
        List valueList = new ArrayList();
        if (postData.containsKey(paramName)) {
            String postedValues = postData.get(paramName).toString();
            if (postedValues != null && !postedValues.equals("")) {
                String[] values = postedValues.split(",");
                for (int i = 0; i < values.length; i++) {
                    valueList.add(values[i]);
                }
            }
        }
        return valueList;
    }
    /**
     * Returns distinct service display names, sorted, as filter values, scoped by customer and by
     * the technician's customer and computer mappings. A null offset means no paging, and a null
     * limit means 30. Failures are logged and give the list built so far.
     */
    public List getAllServices(Long customerID, String searchString, Integer offset, Integer limit, Long techID) {
        List serviceList = new ArrayList();
        try {
            searchString = (searchString == null) ? "" : searchString;
            offset = (offset == null) ? -1 : offset;
            limit = (limit == null) ? 30 : limit;
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("InvServices"));
            // The display name column is distinct and aliased Display_Name below, so the result
            // rows are read by that alias.
            Column displayColumn = (new Column("InvServices", "DISPLAY_NAME")).distinct();
            SortColumn sortCol = new SortColumn(displayColumn, true);
            Join join = new Join("InvServices", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2);
            query.addJoin(join);
            query.addSortColumn(sortCol);
            Criteria criteria1 = null;
            if (customerID != null) {
                criteria1 = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            } else {
                // Without a customer ID, the services of all customers from CustomerInfoUtil are
                // included, using comparator 8 with that collection.
                criteria1 = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomers(), 8);
            }
            // An empty or shorter-than-three-character search uses comparator 10 on the name, and
            // a longer one uses comparator 12. Example: ab uses 10, and abc uses 12.
            if ("".equals(searchString)) {
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvServices", "DISPLAY_NAME"), searchString, 10, false));
            } else if (searchString != null && searchString.length() < 3) {
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvServices", "DISPLAY_NAME"), searchString, 10, false));
            } else {
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvServices", "DISPLAY_NAME"), searchString, 12, false));
            }
            if (offset != -1) {
                query.setRange(new Range(offset, limit));
            }
            
            // For a non-admin technician of an MSP setup, the query is limited to customers mapped
            // to that technician.
            if (CustomerInfoUtil.getInstance().isMSP() && !DMUserHandler.isUserInAdminRole(techID)) {
                Join techJoin = new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2);
                query.addJoin(techJoin);
                criteria1 = criteria1.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), techID, 0));
            }
            
            // A technician who does not manage all computers only sees services on computers
            // mapped to them in UserResourceMapping.
            if(!DMUserHandler.isUserManagingAllComputers(techID)) {
                Join techJoin = new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                query.addJoin(techJoin);
                criteria1 = criteria1.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0));
            }
  
            query.setCriteria(criteria1);
            displayColumn.setColumnAlias("Display_Name");
            query.addSelectColumn(displayColumn);
            DataSet ds = null;
            // The connection is closed by try-with-resources. The result sets are closed in their
            // own finally blocks, with close errors only logged.
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                ds = RelationalAPI.getInstance().executeQuery(query, c);
                // When the short search returns at least one row, the query is run again. The
                // rerun uses the customer and user scope conditions plus comparator 12 on the
                // name, and its rows are the ones returned.
                if (ds.next() && searchString.length() < 3) {
                    // The rebuilt conditions keep the joins and the range already on the query, so
                    // the LoginUserCustomerMapping and UserResourceMapping conditions still refer
                    // to joined tables.
                    if (customerID != null) {
                        criteria1 = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
                    } else {
                        criteria1 = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomers(), 8);
                    }
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("InvServices", "DISPLAY_NAME"), searchString, 12, false));
                    if (CustomerInfoUtil.getInstance().isMSP() && !DMUserHandler.isUserInAdminRole(techID)) {
                        criteria1 = criteria1.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), techID, 0));
                    }
                    if (!DMUserHandler.isUserManagingAllComputers(techID)) {
                        criteria1 = criteria1.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0));
                    }
                    query.setCriteria(criteria1);
                    DataSet dataSet = null;
                    try {
                        dataSet = RelationalAPI.getInstance().executeQuery(query, c);
                        while (dataSet.next()) {
                            String dispName = (String) dataSet.getValue("Display_Name");
                            serviceList.add(new DCLiteFilterValue(dispName, dispName));
                        }
                    } finally {
                        try {
                            if (dataSet != null) {
                                dataSet.close();
                            }
                        } catch (Exception e1) {
                            this.logger.log(Level.WARNING, "Exception while closing data set : {0} : ", e1);
                        }
                    }
                } else {
                    // The first row was already reached by ds.next in the test above, so a
                    // do-while reads it before moving on.
                    do {
                        String dispName = (String) ds.getValue("Display_Name");
                        serviceList.add(new DCLiteFilterValue(dispName, dispName));
                    } while (ds.next());
                }
            } finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                } catch (Exception e1) {
                    this.logger.log(Level.WARNING, "Exception while closing data set : {0} : ", e1);
                }
            }
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "DataAccessException while getting service name list", ex);
        }
        return serviceList;
    }
    
    /**
     * Returns distinct, sorted group names from managed computers (status 61) as filter values,
     * scoped by customer and the technician's mappings. A null offset means no paging, and a null
     * limit means 30. Any failure becomes an internal-error DCAPIException.
     */
    public List getAllGroups(Long customerID, String filterChar, Integer offset, Integer limit, Long techID) throws DCAPIException {

        List groupList = new ArrayList();
        filterChar = (filterChar == null) ? "" : filterChar;
        offset = (offset == null) ? -1 : offset;
        limit = (limit == null) ? 30 : limit;
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("InvGroups"));
        SortColumn sortCol = new SortColumn("InvGroups", "NAME", true);
        query.addSortColumn(sortCol);
        query.addSelectColumn(Column.getColumn("InvGroups", "NAME"));
        query.setDistinct(true);
        Join join = new Join("InvGroups", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2);
        query.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        Join resJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        query.addJoin(resJoin);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        } else {
            // Without a customer ID, groups from all customers listed by CustomerInfoUtil are
            // included, using comparator 8.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomers(), 8));
        }
            if (CustomerInfoUtil.getInstance().isMSP() && !DMUserHandler.isUserInAdminRole(techID)) {
                Join techJoin = new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2);
                query.addJoin(techJoin);
                criteria = criteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), techID, 0));
            }
        if (!DMUserHandler.isUserManagingAllComputers(techID)) {
            Join techJoin = new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            query.addJoin(techJoin);
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0));
        }
            // The scope conditions are kept before any name filter is added, so the rerun below
            // can replace the name condition instead of adding a second one.
            Criteria scopeCriteria = criteria;
            // An empty filter adds no name condition. Its range of 30 is replaced by the caller's
            // range just below when an offset is given.
            if ("".equals(filterChar)) {
                if (offset != -1) {
                    query.setRange(new Range(offset, 30));
                    query.setDistinct(true);
                }
            } else if (filterChar.length() < 3) {
                // Shorter filters use comparator 10 and filters of three or more characters use
                // comparator 12. An empty filter is also shorter than three, so it also triggers
                // the rerun below when any row exists.
                criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "NAME"), filterChar, 10, false));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "NAME"), filterChar, 12, false));
            }
            if (offset != -1) {
                query.setRange(new Range(offset, limit));
                query.setDistinct(true);
            }

        query.setCriteria(criteria);
        RelationalAPI relApi = RelationalAPI.getInstance();
        DataSet ds = null;
        try (Connection conn = relApi.getConnection()) {
            ds = relApi.executeQuery(query, conn);
            // When the short filter matches anything, the query is run again. The rerun keeps the
            // managed-status, customer and user scope conditions plus comparator 12 on the name,
            // and its result replaces the first.
            if (filterChar.length() < 3 && ds.next()) {
                criteria = scopeCriteria.and(new Criteria(Column.getColumn("InvGroups", "NAME"), filterChar, 12, false));
                query.setCriteria(criteria);
                DataSet dataSet = null;
                try {
                    dataSet = relApi.executeQuery(query, conn);
                    while (dataSet.next()) {
                        // Only the group name is selected, so it is read by column index 1.
                        String groupName = (String) dataSet.getValue(1);
                        groupList.add(new DCLiteFilterValue(groupName, groupName));
                    }
                } finally {
                    try {
                        if (dataSet != null) {
                            dataSet.close();
                        }
                    } catch (Exception e1) {
                        this.logger.log(Level.WARNING, "Exception while closing data set : {0} : ", e1);
                    }
                }
            } else {
                while (ds.next()) {
                    String groupName = (String) ds.getValue(1);
                    groupList.add(new DCLiteFilterValue(groupName, groupName));
                }
            }
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception while getting group info.", ex);
            throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e1) {
                this.logger.log(Level.WARNING, "Exception while closing data set : {0} : ", e1);
            }
        }
        return groupList;
    }
    
    /**
     * Returns certificate issuers from managed computers (status 61) as filter values, sorted and
     * without repeats, scoped by customer and the technician's mappings. A null offset means no
     * paging, and a null limit means 30. DataAccessException becomes an internal-error
     * DCAPIException.
     */
    public List getAllCertificates(Long customerID, String filterChar, Integer offset, Integer limit, Long techID) throws DCAPIException {

        List certificateList = new ArrayList();
        try {
            filterChar = (filterChar == null) ? "" : filterChar;
            offset = (offset == null) ? -1 : offset;
            limit = (limit == null) ? 30 : limit;
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("InvCertificates"));
            query.addJoin(new Join("InvCertificates", "InvCertToComputerRel", new String[]{"CERTIFICATE_ID"}, new String[]{"CERTIFICATE_ID"}, 2));
            SortColumn sortCol = new SortColumn("InvCertificates", "ISSUED_BY", true);
            query.addSortColumn(sortCol);
            query.addSelectColumn(Column.getColumn("InvCertificates", "ISSUED_BY"));
            query.addSelectColumn(Column.getColumn("InvCertificates", "CERTIFICATE_ID"));
            query.addJoin(new Join("InvCertToComputerRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            if (customerID != null) {
                // The customer filter applies to InvCertificates.CUSTOMER_ID, not to the Resource
                // table used by the other list methods.
                criteria = criteria.and(new Criteria(Column.getColumn("InvCertificates", "CUSTOMER_ID"), customerID, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("InvCertificates", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomers(), 8));
            }
            if (CustomerInfoUtil.getInstance().isMSP() && !DMUserHandler.isUserInAdminRole(techID)) {
                Join techJoin = new Join("InvCertificates", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2);
                query.addJoin(techJoin);
                criteria = criteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), techID, 0));
            }
            
            if (!DMUserHandler.isUserManagingAllComputers(techID)) {
                Join techJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                query.addJoin(techJoin);
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0));
            }
            if (offset != -1) {
                // With paging, an empty filter always pages by 30 and a non-empty one uses the
                // caller's limit.
                query.setRange(new Range(offset, filterChar.isEmpty() ? 30 : limit));
                query.setDistinct(true);
            }
            if (!filterChar.isEmpty()) {
                // A non-empty filter matches the issuer with comparator 12, whatever its length.
                criteria = criteria.and(new Criteria(Column.getColumn("InvCertificates", "ISSUED_BY"), filterChar, 12, false));
            }
            query.setCriteria(criteria);
            DataObject dataObject = (DataObject) com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);

            // Rows are sorted by issuer in memory and repeats are dropped in that order. Example:
            // A, B, A gives A, B. The range applies before repeats are dropped, so a page can hold
            // fewer issuers than its limit.
            if (!dataObject.isEmpty() && dataObject.containsTable("InvCertificates")) {
                SortColumn sortColumn = new SortColumn(Column.getColumn("InvCertificates", "ISSUED_BY"), true);
                dataObject.sortRows("InvCertificates", new SortColumn[]{sortColumn});
                Iterator iterator = dataObject.getRows("InvCertificates");
                List certList = new ArrayList();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String certIssuer = (String) row.get("ISSUED_BY");
                    if (!certList.contains(certIssuer)) {
                        certList.add(certIssuer);
                        certificateList.add(new DCLiteFilterValue(certIssuer, certIssuer));
                    }
                }
                this.logger.log(Level.FINE, "certList : {0}", new Object[]{certificateList});
            }
        } catch (DataAccessException ex) {
            this.logger.log(Level.SEVERE, "Exception while getting certificate info.", ex);
            throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return certificateList;
    }

    /**
     * Gathers modern-management details for the device linked to the computer, through the modern
     * management util API. This needs the UEM edition and a linked device. Missing either ends
     * with PRECONDITION_FAILED, and any other failure becomes an internal-server-error
     * DCAPIException.
     */
    public Map getModernManagementDetails(Long resourceID, Long customerID) throws DCAPIException {
        Map modernManagementDetails =null;
        try{
        Long deviceID = SyMUtil.getManagedDeviceID(resourceID);
        boolean isUEMEdition = InvUtil.isUEMEdition();
        modernManagementDetails = new HashMap();
        if (deviceID != null && isUEMEdition) {
            // showModernMgmtInfo is the string true when the device is not unmanaged. isUnmanaged
            // below holds the raw value from the same check.
            modernManagementDetails.put("showModernMgmtInfo", !DCApiFactoryProvider.getModernManagementUtilAPI().isUnmanaged(deviceID) ? "true" : "false");
            modernManagementDetails.put("deviceID", deviceID);

            int platform = DCApiFactoryProvider.getModernManagementUtilAPI().getPlatform(deviceID);
            String deviceName = (String) DCApiFactoryProvider.getModernManagementUtilAPI().getDeviceName(deviceID);
            HashMap locationErrorMap = (HashMap) DCApiFactoryProvider.getModernManagementUtilAPI().getLocationErrorMap(deviceID);
            HashMap geoLocMap = (HashMap) DCApiFactoryProvider.getModernManagementUtilAPI().getRecentDeviceLocationDetails(deviceID, customerID);
            boolean isLocationTrackingEnable = DCApiFactoryProvider.getModernManagementUtilAPI().isLocationTrackingEnabled(customerID);
            boolean isResourceIncluded = DCApiFactoryProvider.getModernManagementUtilAPI().isResourceIncluded(customerID);
            boolean isIOSNativeAppRegistered = DCApiFactoryProvider.getModernManagementUtilAPI().isIOSNativeAgentInstalled(deviceID);

            modernManagementDetails.put("locationErrorMap", locationErrorMap);
            // A missing location map is replaced by an empty one, so isCloud can always be added
            // before it is stored.
            geoLocMap = (geoLocMap == null) ? new HashMap() : geoLocMap;
            modernManagementDetails.put("geoRenderProps", DCApiFactoryProvider.getModernManagementUtilAPI().getDeviceGeoTrackingErrorRenderingProperties(deviceID, customerID));
            geoLocMap.put("isCloud", CustomerInfoUtil.isSAS);
            modernManagementDetails.put("geoLocMap", geoLocMap);
            modernManagementDetails.put("isLocationTrackingEnable", isLocationTrackingEnable);
            modernManagementDetails.put("trackingStatus", DCApiFactoryProvider.getModernManagementUtilAPI().getLocationTrackingStatus(customerID));
            modernManagementDetails.put("resourceCriteria", isResourceIncluded);
            modernManagementDetails.put("isLocationTrackingDeviceEnable", DCApiFactoryProvider.getModernManagementUtilAPI().isLocationTrackingEnabledforDevice(deviceID));
            modernManagementDetails.put("hasLocationTrackingEnabledAgent", DCApiFactoryProvider.getModernManagementUtilAPI().hasLocationSupportCompatibleAgent(deviceID));
            modernManagementDetails.put("isAppBasedEnrollmentForWindowsPhone", DCApiFactoryProvider.getModernManagementUtilAPI().getSyMParameter("IsAppBasedEnrollmentForWindowsPhone"));
            modernManagementDetails.put("isAgentVersionNotNull", DCApiFactoryProvider.getModernManagementUtilAPI().isAgentVersionNotNull(deviceID));
            modernManagementDetails.put("isIOSNativeAgentEnable", DCApiFactoryProvider.getModernManagementUtilAPI().isIOSNativeAgentEnable(customerID));
            modernManagementDetails.put("deviceName", deviceName);
            modernManagementDetails.put("isWindows10OrAbove", DCApiFactoryProvider.getModernManagementUtilAPI().isOsVersionGreaterThanForResource(deviceID, 10.0f));
            modernManagementDetails.put("isIOS10x3AndAbove", DCApiFactoryProvider.getModernManagementUtilAPI().isOsVersionGreaterThanForResource(deviceID, 10.3f));
            modernManagementDetails.put("isSupervised", DCApiFactoryProvider.getModernManagementUtilAPI().isSupervisedDevice(deviceID));
            // Platform 1 adds lostModeCmptSupervised, and platform 3 adds isWindows81Above further
            // down. Other platforms leave both keys out.
            if (platform == 1) {
                modernManagementDetails.put("lostModeCmptSupervised", DCApiFactoryProvider.getModernManagementUtilAPI().isSupervisedAnd9_3Above(deviceID));
            }

            modernManagementDetails.put("isIOSNativeInstalled", DCApiFactoryProvider.getModernManagementUtilAPI().isIOSNativeInstalled(deviceID));
            modernManagementDetails.put("isIOSNativeAppRegistered", isIOSNativeAppRegistered);
            modernManagementDetails.put("batteryStatus", DCApiFactoryProvider.getModernManagementUtilAPI().getBatteryStatus(deviceID));
            modernManagementDetails.put("isUnmanaged", DCApiFactoryProvider.getModernManagementUtilAPI().isUnmanaged(deviceID));
            modernManagementDetails.put("platformType", platform);
            modernManagementDetails.put("agentType", DCApiFactoryProvider.getModernManagementUtilAPI().getAgentType(deviceID));
            modernManagementDetails.put("deviceID", deviceID);
            modernManagementDetails.put("deviceName", deviceName);
           
            modernManagementDetails.put("adminEnrollmentTemplateType", DCApiFactoryProvider.getModernManagementUtilAPI().getEnrollmentTemplateTypeForErid(deviceID));
            modernManagementDetails.put("isWin10Redstone4Above", DCApiFactoryProvider.getModernManagementUtilAPI().isWin10Redstone4OrAboveOSVersion(deviceID));
            if (platform == 3) {
                modernManagementDetails.put("isWindows81Above", DCApiFactoryProvider.getModernManagementUtilAPI().isWindows81OrAboveDevice(deviceID));
            }
             boolean windowspolling = false;
             // windowsPoll is true when the notification service type for 3 and this customer is
             // 2.
             if (DCApiFactoryProvider.getModernManagementUtilAPI().getNotificationServiceType(3, customerID) == 2) {
                windowspolling=true;
             }
             modernManagementDetails.put("windowsPoll", windowspolling);
             
            // The external storage capacity is rounded to the nearest whole number, as a long.
            modernManagementDetails.put("externalTotalSize", Math.round((double) DCApiFactoryProvider.getModernManagementUtilAPI().externalCapacity(deviceID)));
            modernManagementDetails.put("isActivationLockEnabled", DCApiFactoryProvider.getModernManagementUtilAPI().isActivationLockEnabled(deviceID));
            modernManagementDetails.put("passcodePresent", DCApiFactoryProvider.getModernManagementUtilAPI().isPasscodePresent(deviceID));

        } else {
            // The license is checked before the device, so a non-UEM edition reports
            // INCOMPATIBLE_LICENSE even when no device is linked.
            if (!isUEMEdition) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INCOMPATIBLE_LICENSE, "dc.rest.api_incompatible_license", new String[0]);
            }
            if (deviceID == null) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE,"dc.patch.util.no_resource_found", new String[0]);
            }
        }
        }catch(Exception ex){
            // DCAPIExceptions keep their status and code. Every other exception is reported with
            // the no-resource message key.
            if (ex instanceof DCAPIException) {
                throw (DCAPIException) ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.patch.util.no_resource_found", new String[0]);
            }
         return modernManagementDetails;

    }

    /**
     * Lists managed computers (status 61) of the customer that have an InvComputer row, sorted by
     * name, as tables of computerName, computerID and domainName. The list is scoped by the user's
     * computer mapping. A null offset means no paging, and a null limit means 30.
     */
    public List<Hashtable> getComputersList(String computerName, DCUser dcUser, Long customerID, Integer offset, Integer limit) {
        if (computerName == null) {
            computerName = "";
        }
        offset = (offset == null) ? -1 : offset;
        limit = (limit == null) ? 30 : limit;
        List computerList = new ArrayList();
        String sourceMethod = "getComputersList";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            query.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            query.addSortColumn(new SortColumn("Resource", "NAME", true));
            // An empty or short name uses comparator 10 and a name of three or more characters
            // uses comparator 12. Unlike the service and group lists, there is no rerun.
            if ("".equals(computerName)) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), computerName, 10, false));
            } else if (computerName.length() < 3) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), computerName, 10, false));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), computerName, 12, false));
            }
            if (offset != -1) {
                query.setRange(new Range(offset, limit));
            }
            // Users who do not manage all computers only see computers mapped to them in
            // UserResourceMapping.
            if (!DMUserHandler.isUserManagingAllComputers(dcUser.getLoginID())) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), dcUser.getLoginID(), 0));
            }
            query.setCriteria(criteria);
            DataObject dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                Iterator iterator = dobj.getRows("Resource");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Hashtable swHash = new Hashtable();
                    swHash.put("computerName", row.get("NAME"));
                    swHash.put("computerID", row.get("RESOURCE_ID"));
                    swHash.put("domainName", row.get("DOMAIN_NETBIOS_NAME"));
                    computerList.add(swHash);
                }
            }
        } catch (DataAccessException ex) {
            // Any failure is logged and gives the list built so far, which may be empty but is
            // never null.
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting computers list for given criteria. Returning null...", ex);
            return computerList;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting computers list for given criteria. Returning null...", ex);
            return computerList;
        }
        return computerList;
    }

    /**
     * Runs the stored InvSWDetails view query with installed-software criteria from parameterList
     * and the login's access scope. It returns every row as a Map, or null when the view is not
     * configured. The resource ID appears only in log messages, so the rows are chosen by
     * parameterList and the login. Any failure becomes an internal-error DCAPIException.
     */
    public List getSoftwareDetails(Long loginID, Long resourceID, HashMap parameterList) throws DCAPIException {
        Connection connection = null;
        try {
            List<Map> swList;
            Criteria criteria = new Criteria(Column.getColumn("CustomViewConfiguration", "CVNAME"), "InvSWDetails", 0);
            DataObject dataObject = DataAccess.get("CustomViewConfiguration", criteria);
            if (!dataObject.isEmpty()) {
                connection = RelationalAPI.getInstance().getConnection();
                // The query ID is read from column index 3 of the first CustomViewConfiguration
                // row for InvSWDetails.
                long queryID = (Long) dataObject.getFirstValue("CustomViewConfiguration", 3);
                ApiDataCollector apiDataCollector = new ApiDataCollector();
                SelectQuery dumSql = apiDataCollector.getSelectQueryForSelectQueryRetrieval(queryID);
                DataObject dataObj = DataAccess.get(dumSql);
                SelectQuery[] sq = QueryUtil.getSelectQueryFromDO(dataObj);
                SelectQuery selectQuery = sq[0];
                InvApiViewController viewController = new InvApiViewController();
                // The stored query is adjusted in order: software summary changes, then
                // installed-software criteria from parameterList, then setRBCACriteria for the
                // login. Setting the range to null then returns all matching rows.
                selectQuery = viewController.updateSoftwareDetailsSummary(selectQuery, new HashMap());
                selectQuery = viewController.setInstalledSwCriInSelectQuery(selectQuery, parameterList);
                selectQuery = apiDataCollector.setRBCACriteria(selectQuery, loginID);
                selectQuery.setRange(null);
                SyMLogger.info(logger, sourceClass, "getSoftwareDetails", "Inventory Management : Going to fetch software details for res id :" + resourceID);
                SyMLogger.debug(logger, sourceClass, "getSoftwareDetails", RelationalAPI.getInstance().getSelectSQL(selectQuery));
                DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                JSONArray jsonArray = APIUtil.getInstance().constructJSONFromDS(dataSet);
                dataSet.close();
                swList = new ArrayList();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each JSON row is turned back into a Map with Jackson. A new ObjectMapper
                        // is created for each row.
                        Map softwareMap = new ObjectMapper().readValue(jsonArray.get(i).toString(), Map.class);
                        swList.add(softwareMap);
                    }
                }
            } else {
                swList = null;
            }
            return swList;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSoftwareDetails", "Exception occurred while getting Software Information for the resource " + resourceID, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        } finally {
            // The connection is closed in every case. A failure while closing is logged and also
            // thrown as an internal-error DCAPIException.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, "getSoftwareDetails", "Exception occurred while getting Software Information for the resource " + resourceID, ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
            }
        }
    }

    /**
     * Returns a resource ID the login may manage. When no ID is given, it is looked up from domain
     * and computer name through SoMComputerUtil. A null or 0 result gives RESOURCE_NOT_AVAILABLE,
     * and a computer outside the login's scope gives RESOURCE_NOT_IN_SCOPE.
     */
    public long validateResource(Long resourceID, String computerName, String domainName, Long loginID) throws DCAPIException {
        logger.log(Level.INFO, "Validating Resource for the Res ID : {0}, Comp Name : {1}, Domain Name : {2}, Login ID :{3}", new Object[]{resourceID, computerName, domainName, loginID});
        try {
            if (resourceID == null) {
                Computer computerObj = new Computer(domainName, computerName, null, null, null);
                resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Inventory Management : Exception while getting Resource ID for the given resource details", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        // A lookup that finds nothing can return null or 0, and both are treated as not found.
        if (resourceID == null || resourceID == 0L) {
            logger.log(Level.SEVERE, "Inventory Management : Resource not found for the given details");
            throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.patch.util.no_resource_found", new String[0]);
        }
        List<Long> resourceIDList = new ArrayList();
        resourceIDList.add(resourceID);
        InvUtil invUtil = new InvUtil();
        boolean isComputersManaged = invUtil.checkIfResourceManaged(resourceIDList, loginID);
        if (!isComputersManaged) {
            logger.log(Level.SEVERE, "Inventory Management : Computer ID {0} is not managed by Tech ID {1}", new Object[]{resourceID, loginID});
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "dc.patch.util.resource_not_managed", new String[0]);
        }
        return resourceID;
    }

    /**
     * Same combined summary as the one-argument overload, after validateResource has resolved and
     * scope-checked the computer.
     */
    public Hashtable getComputerSummary(Long resourceID, String computerName, String domainName, Long loginID) throws DCAPIException {
        logger.log(Level.INFO, "Inventory Management : Inside getComputerSummary");
        Hashtable computerSummary = new Hashtable();
        resourceID = validateResource(resourceID, computerName, domainName, loginID);
        if (!isComputerScanned(resourceID)) {
            return getCommonComputerProps(resourceID);
        }
        computerSummary.put("generalSummary", this.getGeneralComputerInfo(resourceID));
        computerSummary.put("assetSummary", this.getAssetInfo(resourceID));
        computerSummary.put("osSummary", this.getOSSummary(resourceID));
        computerSummary.put("hardwareSummary", this.getHardwareSummary(resourceID));
        computerSummary.put("diskUsageSummary", this.getDiskSummary(resourceID));
        logger.log(Level.INFO, "Inventory Management : COmputer Summary generated successfully");
        return computerSummary;
    }

    /**
     * Returns the warranty and shipping dates with their epoch forms, the computer age and the
     * days to expiry, all read from the shared cache after validation. An unscanned computer gets
     * the basic properties instead.
     */
    public Hashtable getWarrantyDetails(Long resourceID, String computerName, String domainName, Long loginID) throws DCAPIException {
        logger.log(Level.INFO, "Inventory Management : Inside getWarrantyInfo");
        Hashtable warrantyInfo = new Hashtable();
        resourceID = validateResource(resourceID, computerName, domainName, loginID);
        if (!isComputerScanned(resourceID)) {
            return getCommonComputerProps(resourceID);
        }
        try {
            getComputerInfo(resourceID);
            warrantyInfo.put("shippingDate", computerInfoFromDB.get("GENERAL_InvComputerExtn__SHIPPING_DATE"));
            warrantyInfo.put("epochShippingDate", computerInfoFromDB.get("GENERAL_EPOCH_SHIPPING_DATE"));
            warrantyInfo.put("warrantyExpiryDate", computerInfoFromDB.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE"));
            warrantyInfo.put("epochWarrantyExpiryDate", computerInfoFromDB.get("GENERAL_EPOCH_WARRANTY_EXPIRY_DATE"));
            warrantyInfo.put("computerAge", computerInfoFromDB.get("GENERAL_COMPUTER_AGE"));
            warrantyInfo.put("daysToWarrantyExpiry", computerInfoFromDB.get("GENERAL_DAYS_TO_EXPIRY"));
            logger.log(Level.INFO, "Inventory Management : Warranty Info generated successfully");
            return warrantyInfo;
        } catch (SyMException e) {
            logger.log(Level.SEVERE, "Inventory Management : Exception while getting Warranty Info for the given resource details", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }
}
