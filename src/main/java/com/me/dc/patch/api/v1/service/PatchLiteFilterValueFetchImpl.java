/*
 * Builds the option lists for the patch module's lite filters. fetchValuesForFilter maps a filter
 * name to one builder, wraps the builder's list in a DCLiteFilter with a localized title, and for
 * most filters puts a header entry keyed -1, "-1" or "all" at the front. Some builders return
 * fixed lists of localized labels, and others read rows through SelectQuery objects from tables
 * such as Platform, Product, Family, UpdateDefinition, ResourceToMSSoftware and the credential
 * tables. The per-resource application filter uses getOSFilterValues, getResourceapplicationFilter
 * and getResourceFilter to build up to five groups, and the appType parameter chooses which of
 * them are returned. Most builders catch and log their own failures, and the dispatcher turns any
 * other exception, or a name that matches no case, into an empty DCLiteFilter that carries only
 * the requested name. The class keeps no state besides its logger, so calls need no particular
 * order.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterGroup;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCGeneralLiteFilterValueFetchImpl;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.patch.core.constants.PatchDashboardConstants;
import com.me.devicemanagement.framework.server.api.CommonUpdatesAPI;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

/**
 * Implements DCLiteFilterFetchValue and holds no fields besides the static logger, so one instance
 * can serve any number of calls.
 */
public class PatchLiteFilterValueFetchImpl implements DCLiteFilterFetchValue {
    /**
     * Shared by every builder, which logs failures here at SEVERE or WARNING and then returns
     * whatever it has collected.
     */
    private static Logger logger = Logger.getLogger(PatchLiteFilterValueFetchImpl.class.getName());

    /**
     * Maps filterName to one builder and wraps the values it returns. All steps run inside one
     * try, so a null filterName (a String switch throws NullPointerException), a non-numeric
     * resourceID, a bad parameter cast or any exception from a builder ends in the catch. The
     * method then returns new DCLiteFilter(filterName) with no values, just as it does for a name
     * that matches no case.
     */
    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser,MultivaluedMap paramMap) {
        // Created on every call, but only the domainBranchFilter case uses it, to read the domains
        // and branch offices mapped to dcUser.
        DCGeneralLiteFilterValueFetchImpl generalLiteFilterImpl = new DCGeneralLiteFilterValueFetchImpl();
        try {
            List<DCLiteFilterValue> values;
            List customerIDList = (List) paramMap.get("customerID");
            // Values in paramMap are lists, and only the first element counts. An absent or empty
            // list leaves customerID null without failing, and only biosCreatedByFilter reads it.
            // A first element that is not a Long throws ClassCastException, which ends in the
            // catch below.
            Long customerID =  customerIDList != null && customerIDList.size() > 0 ? (Long) customerIDList.get(0) : null;
            switch (filterName) {
                case "patchTypeFilter":
                    values = fetchPatchTypeFilterValues();
                    // Index 0 gets a header entry keyed -1 whose label repeats the filter's title.
                    // Inserting at 0 needs a mutable list, which each private builder provides by
                    // returning a new ArrayList.
                    values.add(0, new DCLiteFilterValue(-1, I18N.getMsg("dc.common.PATCH_TYPE", new Object[0])));
                    return new DCLiteFilter("patchType", filterName, I18N.getMsg("dc.common.PATCH_TYPE", new Object[0]), values);
                case "applicationFilter":
                    values = fetchApplicationFilterValues();
                    values.add(0, new DCLiteFilterValue(-1, I18N.getMsg("dc.common.APPLICATION", new Object[0])));
                    return new DCLiteFilter("application", filterName, I18N.getMsg("dc.common.APPLICATION", new Object[0]), values);
                case "familyFilter":
                    values = fetchFamilyFilterValues();
                    values.add(0, new DCLiteFilterValue(-1, I18N.getMsg("dc.common.FAMILY", new Object[0])));
                    return new DCLiteFilter("family", filterName, I18N.getMsg("dc.common.FAMILY", new Object[0]), values);
                case "platformFilter":
                    values = fetchPlatformFilterValues();
                    values.add(0, new DCLiteFilterValue(-1, I18N.getMsg("dc.common.filter.platform", new Object[0])));
                    return new DCLiteFilter("platform", filterName, I18N.getMsg("dc.common.filter.platform", new Object[0]), values);
                case "patchStatusFilter":
                    // No header is added here, because the builder's own first entry, keyed "all",
                    // already serves as the header.
                    values = getPatchStatusFilterValues();
                    return new DCLiteFilter("patchStatus", filterName, I18N.getMsg("dc.common.SHOW", new Object[0]), values);
                case "agentLiveStatusFilter":
                    values = getAgentLiveStatusFilterValues();
                    values.add(0, new DCLiteFilterValue(-1, I18N.getMsg("dc.som.allSoMComputers.liveStatus", new Object[0])));
                    return new DCLiteFilter("liveStatus", filterName, I18N.getMsg("dc.som.allSoMComputers.liveStatus", new Object[0]), values);
                case "remoteOfficeFilter":
                    // Added without a header entry; the offices are looked up for the current
                    // login rather than for dcUser.
                    values = getAllRemoteOffices();
                    return new DCLiteFilter("remoteOffice", filterName, I18N.getMsg("dc.common.REMOTE_OFFICE", new Object[0]), values);
                case "domainBranchFilter":
                    List<DCLiteFilterValue> domainFilterValue = generalLiteFilterImpl.fetchUserMappedDomainValues(dcUser);
                    List<DCLiteFilterValue> branchFilterValue = generalLiteFilterImpl.fetchUserMappedBranchOfficeValue(dcUser);
                    // Domains and branch offices stay in two separate groups under one filter that
                    // has only filterName set, and neither group gets a header entry.
                    DCLiteFilter dcLiteFilter = new DCLiteFilter(filterName);

                    DCLiteFilterGroup domainGroup = new DCLiteFilterGroup("domain");
                    DCLiteFilterGroup branchGroup = new DCLiteFilterGroup("branchOffice");
                    List<DCLiteFilterGroup> filterGroupList = new ArrayList<>();

                    domainGroup.setDisplayName(I18N.getMsg("dc.common.domain", new Object[0]));
                    domainGroup.setValues(domainFilterValue);

                    branchGroup.setDisplayName(I18N.getMsg("dc.common.REMOTE_OFFICE", new Object[0]));
                    branchGroup.setValues(branchFilterValue);

                    filterGroupList.add(domainGroup);
                    filterGroupList.add(branchGroup);

                    dcLiteFilter.setFilterGroups(filterGroupList);
                    return dcLiteFilter;
                case "legacyOsFilter":
                    // getLegacyOsFilterValues adds its own "-1" header, so none is prepended here.
                    values = getLegacyOsFilterValues();
                    return new DCLiteFilter("os", filterName, I18N.getMsg("dc.common.OPERATING_SYSTEM", new Object[0]), values);
                case "esuStatusFilter":
                    // The "-1" header comes from getEsuStatusFilterValues itself.
                    values = getEsuStatusFilterValues();
                    return new DCLiteFilter("esuStatus", filterName, I18N.getMsg("dc.patch.esu_activation_status", new Object[0]), values);
                case "approveStatusFilter":
                    values = getApproveStatusFilterValues();
                    // This header is keyed "all", in line with the string keys approved,
                    // notApproved and declined that the builder returns.
                    values.add(0, new DCLiteFilterValue("all", I18N.getMsg("dc.common.APPROVE_STATUS", new Object[0])));
                    return new DCLiteFilter("approveStatus", filterName, I18N.getMsg("dc.common.APPROVE_STATUS", new Object[0]), values);
                case "taskTypeFilter":
                    // The builder's "0" entry carries the TASK_TYPE title itself, so no header is
                    // prepended.
                    values = getTaskTypeFilterValues();
                    return new DCLiteFilter("taskType", filterName, I18N.getMsg("dc.patch.TASK_TYPE", new Object[0]), values);
                // Per-resource product filter. Without a resourceID parameter, resourceId stays
                // null, access stays false and platform becomes -1, so every group is built empty.
                // The group list is still chosen from appType.
                case "applictionsFilter":
                    String resourceId = null;
                    boolean loginUserAccessToResource = false;
                    if(paramMap.containsKey("resourceID")){
                        // The parameter list is cast to ArrayList and its first element to String.
                        // Long.valueOf below throws NumberFormatException for a non-numeric value,
                        // and that exception ends in the outer catch.
                        resourceId = (String) ((ArrayList) paramMap.get("resourceID")).get(0);
                        Long loginId = dcUser.getLoginID();
                        // isAdmin feeds the access check. When the user has no access to the
                        // resource, all five value lists below are left empty instead of being
                        // queried.
                        boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginId);
                        loginUserAccessToResource = PatchUtils.getInstance().isResourceAccessibleForUser(loginId, isAdmin, Long.valueOf(resourceId));
                        logger.log(Level.INFO,"Login user "+loginId+" has access to this resource : "+resourceId +" : "+loginUserAccessToResource);
                    }
                    String msApplicationName = "";
                    // Platform id 1 selects the Mic_Apps label key, 2 selects apple_apps, and any
                    // other value selects Linux_Apps, including -1 when no resource was given. The
                    // chosen text is used both as the group's key and as its display name.
                    int platform = resourceId != null ? PatchUtil.getInstance().getPlatFormIdForResource(Long.valueOf(resourceId)) : -1;
                    if(platform==1){
                        msApplicationName = I18N.getMsg("dc.patch.deviceinventory.Mic_Apps", new Object[0]);
                    }else if(platform==2){
                        msApplicationName = I18N.getMsg("dc.patch.deviceinventory.apple_apps", new Object[0]);
                    }else{
                        msApplicationName = I18N.getMsg("dc.patch.deviceinventory.Linux_Apps", new Object[0]);
                    }
                    dcLiteFilter = new DCLiteFilter(filterName);
                    DCLiteFilterGroup operatingSystem = new DCLiteFilterGroup("Operating System");
                    DCLiteFilterGroup msApplications = new DCLiteFilterGroup(msApplicationName);
                    DCLiteFilterGroup bios = new DCLiteFilterGroup("BIOS");
                    DCLiteFilterGroup driver = new DCLiteFilterGroup("DRIVER");
                    DCLiteFilterGroup thirdPartyApplications = new DCLiteFilterGroup("Third Party Applications");
                    // All five lists are built before appType is read, so an accessible request
                    // runs the OS lookup and four getResourceFilter queries even when only one
                    // group is returned.
                    List<DCLiteFilterValue> osFilterValues = loginUserAccessToResource ? getOSFilterValues(Long.valueOf(resourceId)) : new ArrayList<>();
                    // This call and the second pass of getOSFilterValues both query product type
                    // 0. They differ only in isOSFilter, which flips the PMWinOS comparison in
                    // getResourceFilter, so the two groups take opposite sides of that match.
                    List<DCLiteFilterValue> msFilterValues = loginUserAccessToResource ? getResourceapplicationFilter(Long.valueOf(resourceId),0) : new ArrayList<>();
                    List<DCLiteFilterValue> tpFilterValues = loginUserAccessToResource ? getResourceapplicationFilter(Long.valueOf(resourceId),1) : new ArrayList<>();       // Third Party
                    List<DCLiteFilterValue> biosFilterValues = loginUserAccessToResource ? getResourceapplicationFilter(Long.valueOf(resourceId), 9) : new ArrayList<>();       // BIOS
                    List<DCLiteFilterValue> driverFilterValues = loginUserAccessToResource ? getResourceapplicationFilter(Long.valueOf(resourceId), 8) : new ArrayList<>();     // Driver

                    operatingSystem.setDisplayName(I18N.getMsg("dc.common.OS_NAME", new Object[0]));
                    operatingSystem.setValues(osFilterValues);
                    // Every group uses the group name productId, the same name given to the filter
                    // below, so values from any group are reported under one name.
                    operatingSystem.setGroupName("productId");
                    msApplications.setDisplayName(msApplicationName);
                    msApplications.setValues(msFilterValues);
                    msApplications.setGroupName("productId");
                    thirdPartyApplications.setDisplayName(I18N.getMsg("dc.patch.patchViews.third_party_apps", new Object[0]));
                    thirdPartyApplications.setValues(tpFilterValues);
                    thirdPartyApplications.setGroupName("productId");
                    bios.setDisplayName(I18N.getMsg("dc.patch.apd.bios_applications", new Object[0]));
                    bios.setValues(biosFilterValues);
                    bios.setGroupName("productId");
                    driver.setDisplayName(I18N.getMsg("dc.patch.apd.driver_applications", new Object[0]));
                    driver.setValues(driverFilterValues);
                    driver.setGroupName("productId");

                    filterGroupList = new ArrayList<>();
                    // appType is read as the first String of its parameter list, and stays null
                    // when the parameter is absent.
                    String appType = paramMap.containsKey("appType") ? (String) ((ArrayList) paramMap.get("appType")).get(0) : null;

                    // A null or 0 appType returns all five groups in the order OS, vendor
                    // applications, third party, BIOS, driver. A value of 1 returns OS and vendor
                    // applications, 2 returns third party only, 3 driver only and 4 BIOS only. Any
                    // other number returns no groups, and a non-numeric value throws
                    // NumberFormatException into the outer catch. For example, appType "3" yields
                    // a single group whose values came from product type 8.
                    if(appType == null || Long.valueOf(appType) == 0) {
                        filterGroupList.add(operatingSystem);
                        filterGroupList.add(msApplications);
                        filterGroupList.add(thirdPartyApplications);
                        filterGroupList.add(bios);
                        filterGroupList.add(driver);
                    } else {
                        if(Long.valueOf(appType) == 1L) {
                            filterGroupList.add(operatingSystem);
                            filterGroupList.add(msApplications);
                        } else if(Long.valueOf(appType) == 2L) {
                            filterGroupList.add(thirdPartyApplications);
                         } else if(Long.valueOf(appType) == 3L) {
                            filterGroupList.add(driver);
                        } else if(Long.valueOf(appType) == 4L) {
                            filterGroupList.add(bios);
                        }
                    }

                    // The filter's name is set to productId so that it matches the group name
                    // given to each group above.
                    dcLiteFilter.setName("productId");
                    dcLiteFilter.setFilterGroups(filterGroupList);
                    return dcLiteFilter;

                case "severityFilter":
                    values = getSeverityFilterValues();
                    // The header key is the string "-1", matching the string forms that
                    // getSeverityFilterValues uses for its keys.
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("dc.common.SEVERITY", new Object[0])));
                    return new DCLiteFilter("severity", filterName, I18N.getMsg("dc.common.SEVERITY", new Object[0]), values);
                case "approveStatusResourceFilter":
                    boolean withDecline = false;
                    values = getApproveStatusFilterValuesForResource();
                    // When manual approval is off the builder returns nothing, so this header
                    // entry is the only option.
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("dc.common.APPROVE_STATUS", new Object[0])));
                    return new DCLiteFilter("approveStatus", filterName, I18N.getMsg("dc.common.APPROVE_STATUS", new Object[0]), values);
                case "deploymentStatusFilter":
                    values = getDeploymentFilterValues();
                    // The header key is the string "-1", while the builder's keys are the ints 206
                    // and 207.
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("dc.common.DEPLOY_STATUS", new Object[0])));
                    return new DCLiteFilter("depStatusId",filterName,I18N.getMsg("dc.common.DEPLOY_STATUS", new Object[0]),values);
                case "limitedPatchStatusFilter":
                    values = getLimitedPatchStatusFilterValues();
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("dc.common.PATCH_STATUS", new Object[0])));
                    return new DCLiteFilter("patchStatus",filterName,I18N.getMsg("dc.common.PATCH_STATUS", new Object[0]),values);
                case "biosCreatedByFilter":
                    // customerID comes from the request's customerID parameter and may be null at
                    // this point.
                    values = fetchBIOSCreatedByFilterValues(customerID);
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("dc.common.CREATED_BY", new Object[0])));
                    return new DCLiteFilter("createdBy",filterName,I18N.getMsg("dc.common.CREATED_BY", new Object[0]),values);
                case "biosVendorFilter" :
                    values = fetchBiosVendorList();
                    values.add(0,new DCLiteFilterValue("-1",I18N.getMsg("dc.common.VENDOR", new Object[0])));
                    return new DCLiteFilter("vendorList",filterName,I18N.getMsg("dc.common.VENDOR", new Object[0]),values);
                case "biosStatusFilter" :
                    values = fetchBIOSStatusList();
                    values.add(0,new DCLiteFilterValue("-1",I18N.getMsg("dc.patch.bios.BIOS_STATUS", new Object[0])));
                    return new DCLiteFilter("biosStatus",filterName,I18N.getMsg("dc.patch.bios.BIOS_STATUS", new Object[0]),values);
                case "uploadStatusFilter" :
                    values = fetchUploadStatusList();
                    values.add(0,new DCLiteFilterValue("-1", I18N.getMsg("dc.common.UPLOAD_STATUS", new Object[0])));
                    return new DCLiteFilter("uploadStatus",filterName,I18N.getMsg("dc.common.UPLOAD_STATUS", new Object[0]),values);
                case "scanStatusFilter" :
                    values = fetchScanStatusFilter();
                    // No header is prepended, and the group label is literal text rather than a
                    // message key. The builder's ALL_PATCHES entry, keyed -1, already serves as
                    // the first option.
                    return new DCLiteFilter("scanStatus",filterName,"Group display name is not required" ,values);
                case "languageFilter" :
                    values = fetchLanguagesInNetwork();
                    // The "-1" header goes in front of the builder's Multilingual entry, which is
                    // keyed 0.
                    values.add(0,new DCLiteFilterValue("-1",I18N.getMsg("desktopcentral.common.Languages", new Object[0])));
                    return new DCLiteFilter("language",filterName, I18N.getMsg("desktopcentral.common.Languages", new Object[0]),values);
                case "downloadStatusFilter" :
                    values = fetchDownloadStatusFilter();
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("dc.common.DOWNLOAD_STATUS", new Object[0])));
                    return new DCLiteFilter("downloadStatus", filterName, I18N.getMsg("dc.common.DOWNLOAD_STATUS", new Object[0]), values);
                case "depPkgDwnloadStatus" :
                    values = fetchDepPkgDownloadStatusFilter();
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("dc.common.DOWNLOAD_STATUS", new Object[0])));
                    // Same header layout as downloadStatusFilter; the values differ only in the
                    // success code that fetchDepPkgDownloadStatusFilter uses.
                    return new DCLiteFilter("depPkgDwnloadStatus" , filterName,  I18N.getMsg("dc.common.DOWNLOAD_STATUS", new Object[0]),values);
                case "supersedeStatusFilter" :
                    values = fetchSupersedeStatus();
                    values.add(0, new DCLiteFilterValue("-1", I18N.getMsg("desktopcentral.patch.storedPatches.SupersedeStatus", new Object[0])));
                    return new DCLiteFilter("supersededStatus", filterName, I18N.getMsg("desktopcentral.patch.storedPatches.SupersedeStatus", new Object[0]), values);
            }
        } catch (Exception ex) {
            // The full exception goes only to the log; the caller sees just the empty filter
            // returned below.
            logger.log(Level.SEVERE, "Exception while fetching values for Filter: " + filterName, ex);
        }
        // Reached only when no case matched or an exception was caught, since every case returns
        // directly.
        return new DCLiteFilter(filterName);
    }

    /**
     * Fixed two-entry list: key 1 is labeled superseded and key 0 not superseded. The caller puts
     * a "-1" header in front, so all three keys stay distinct.
     */
    private List<DCLiteFilterValue> fetchSupersedeStatus() {
        String methodName = "fetchSupersedeStatus";
        int SUPERSEDED = 1;
        int NOT_SUPERSEDED = 0;
        List<DCLiteFilterValue> supersedeStatusList = new ArrayList<>();
        try {
            supersedeStatusList.add(new DCLiteFilterValue(SUPERSEDED, I18N.getMsg("desktopcentral.patch.storedPatches.superseded", new Object[0])));
            supersedeStatusList.add(new DCLiteFilterValue(NOT_SUPERSEDED, I18N.getMsg("desktopcentral.patch.storedPatches.notsuperseded", new Object[0])));

        }catch (Exception e){
            logger.log(Level.SEVERE, "{0} :: Exception while fetching download status list : {1}",new Object[]{methodName,e});

        }
        return supersedeStatusList;
    }

    /**
     * Builds the deployment-package download status options. SUCCESS 222, FAILED 223 and
     * IN_PROGRESS 220 are always added, WINDOW_NOT_REACHED 246 only when a download window is
     * configured, and 224 with the YET_TO_DOWNLOAD label only on a closed network. It matches
     * fetchDownloadStatusFilter except for the SUCCESS code, which is 222 here and 221 there.
     */
    private List<DCLiteFilterValue> fetchDepPkgDownloadStatusFilter() {
        String methodName = "fetchDepPkgDownloadStatusFilter";
        int SUCCESS = 222;
        int FAILED = 223;
        int IN_PROGRESS = 220;
        int WINDOW_NOT_REACHED = 246;
        List<DCLiteFilterValue> downloadStatusList = new ArrayList<>();
        // The supplier logs and swallows any failure from the download settings API and answers
        // false. Such a failure therefore only drops the window entry and does not cut the list
        // short.
        BooleanSupplier isWindowConfigured = () -> {
            try {
                return PatchAPIFactoryProvider.getDownloadSettingsAPI().isWindowConfigured();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "{0} :: Exception while fetching download status list : {1}",new Object[]{methodName,e});
            }
            return false;
        };
        try {
            downloadStatusList.add(new DCLiteFilterValue(SUCCESS, I18N.getMsg("dc.common.SUCCESS", new Object[0])));
            downloadStatusList.add(new DCLiteFilterValue(FAILED, I18N.getMsg("dc.common.FAILED", new Object[0])));
            downloadStatusList.add(new DCLiteFilterValue(IN_PROGRESS, I18N.getMsg("dc.common.IN_PROGRESS", new Object[0])));
            // Entries are appended in a fixed order, so with both conditions true the keys are
            // 222, 223, 220, 246, 224. If DownloadManager throws after the window check, the
            // entries already added are still returned.
            if (isWindowConfigured.getAsBoolean()) {
                downloadStatusList.add(new DCLiteFilterValue(WINDOW_NOT_REACHED, I18N.getMsg("dc.patch.dloadwindow.Window_Not_Reached", new Object[0])));
            }
            if (DownloadManager.getInstance().isClosedNetwork()) {
                downloadStatusList.add(new DCLiteFilterValue(224, I18N.getMsg("dc.patch.apd.graph.YET_TO_DOWNLOAD", new Object[0])));
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "{0} :: Exception while fetching download status list : {1}",new Object[]{methodName,e});
        }
        return downloadStatusList;
    }

    /**
     * Same layout as fetchDepPkgDownloadStatusFilter, but with SUCCESS keyed 221. For example, on
     * a closed network with no window configured the keys are 221, 223, 220, 224.
     */
    private List<DCLiteFilterValue> fetchDownloadStatusFilter() {
        String methodName = "fetchDownloadStatusFilter";
        int SUCCESS = 221;
        int FAILED = 223;
        int IN_PROGRESS = 220;
        int WINDOW_NOT_REACHED = 246;
        List<DCLiteFilterValue> downloadStatusList = new ArrayList<>();
        BooleanSupplier isWindowConfigured = () -> {
            try {
                return PatchAPIFactoryProvider.getDownloadSettingsAPI().isWindowConfigured();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "{0} :: Exception while fetching download status list : {1}",new Object[]{methodName,e});
            }
            return false;
        };
        try {
            downloadStatusList.add(new DCLiteFilterValue(SUCCESS, I18N.getMsg("dc.common.SUCCESS", new Object[0])));
            downloadStatusList.add(new DCLiteFilterValue(FAILED, I18N.getMsg("dc.common.FAILED", new Object[0])));
            downloadStatusList.add(new DCLiteFilterValue(IN_PROGRESS, I18N.getMsg("dc.common.IN_PROGRESS", new Object[0])));
            if (isWindowConfigured.getAsBoolean()) {
                downloadStatusList.add(new DCLiteFilterValue(WINDOW_NOT_REACHED, I18N.getMsg("dc.patch.dloadwindow.Window_Not_Reached", new Object[0])));
            }
            if (DownloadManager.getInstance().isClosedNetwork()) {
                downloadStatusList.add(new DCLiteFilterValue(224, I18N.getMsg("dc.patch.apd.graph.YET_TO_DOWNLOAD", new Object[0])));
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "{0} :: Exception while fetching download status list : {1}",new Object[]{methodName,e});
        }
        return downloadStatusList;
    }

    /**
     * Three fixed options keyed -1, 1 and 2. Because the -1 entry is part of this list, the caller
     * adds no header for scanStatusFilter.
     */
    private List<DCLiteFilterValue> fetchScanStatusFilter() {
        String methodName = "fetchScanPatchesFilter";
        int ALL_PATCHES = -1;
        int MISSING_PATCHES_IN_NETWORK = 1;
        int UPLOAD_REQ_PATCHES = 2;
        List<DCLiteFilterValue> uploadReqPatchesList = new ArrayList<>();
        try {
            uploadReqPatchesList.add(new DCLiteFilterValue(ALL_PATCHES, I18N.getMsg("dc.patch.browserlayout.All_Patches", new Object[0])));
            uploadReqPatchesList.add(new DCLiteFilterValue(MISSING_PATCHES_IN_NETWORK, I18N.getMsg("dc.common.MISSING_PATCHES_IN_NETWORK", new Object[0])));
            uploadReqPatchesList.add(new DCLiteFilterValue(UPLOAD_REQ_PATCHES, I18N.getMsg("dc.patch.upload_pending_patches", new Object[0])));

        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "{0} :: Exception while fetching upload required patches list : {1}",new Object[]{methodName,e});

        }
        return uploadReqPatchesList;
    }

    /**
     * Two fixed options: SUCCESS keyed 221 and YET_TO_BE_UPLOADED keyed 1. The caller puts a "-1"
     * header in front of them.
     */
    private List<DCLiteFilterValue> fetchUploadStatusList() {
        String methodName = "fetchUploadStatusList";
        int SUCCESS = 221;
        int YET_TO_BE_UPLOADED = 1;

        List<DCLiteFilterValue> uploadStatusList = new ArrayList<>();
        try {

            uploadStatusList.add(new DCLiteFilterValue(SUCCESS, I18N.getMsg("dc.common.SUCCESS", new Object[0])));
            uploadStatusList.add(new DCLiteFilterValue(YET_TO_BE_UPLOADED, I18N.getMsg("dc.patch.patchviews.Not_yetuploaded", new Object[0])));

        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "{0} :: Exception while fetching upload Status list : {1}",new Object[]{methodName,e});

        }
        return uploadStatusList;
    }

    /**
     * Three options keyed by the PatchBIOSCredentialsConstant status constants, in the order
     * protected unmapped, protected mapped, not protected.
     */
    private List<DCLiteFilterValue> fetchBIOSStatusList()
    {
        String methodName = "fetchBIOSStatusList";

        List<DCLiteFilterValue> biosStatusList = new ArrayList<>();
        try {
            biosStatusList.add(new DCLiteFilterValue(PatchBIOSCredentialsConstant.BIOS_PROTECTED_UNMAPPED,I18N.getMsg("dc.patch.bios.bios_protected_unmapped_machine", new Object[0])));
            biosStatusList.add(new DCLiteFilterValue(PatchBIOSCredentialsConstant.BIOS_PROTECTED_MAPPED,I18N.getMsg("dc.patch.bios.bios_protected_mapped_machine", new Object[0])));
            biosStatusList.add(new DCLiteFilterValue(PatchBIOSCredentialsConstant.BIOS_NOT_PROTECTED,I18N.getMsg("dc.patch.bios.not_protected_status", new Object[0])));

        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "{0} :: Exception while fetching Bios Status list : {1}",new Object[]{methodName,e});

        }
        return biosStatusList;
    }

    /**
     * Vendor options keyed by the PatchBIOSCredentialsConstant DELL, HP and LENOVO constants, in
     * that order.
     */
    private List<DCLiteFilterValue> fetchBiosVendorList()
    {
        String methodName = "fetchBiosVendorList";
        List<DCLiteFilterValue> vendorList = new ArrayList<>();
        try {
            vendorList.add(new DCLiteFilterValue(PatchBIOSCredentialsConstant.DELL, I18N.getMsg("dc.patch.bios.dell", new Object[0])));
            vendorList.add(new DCLiteFilterValue(PatchBIOSCredentialsConstant.HP, I18N.getMsg("dc.patch.bios.hp", new Object[0])));
            vendorList.add(new DCLiteFilterValue(PatchBIOSCredentialsConstant.LENOVO, I18N.getMsg("dc.patch.bios.lenovo", new Object[0])));
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "{0} :: Exception while fetching created by user list : {1}",new Object[]{methodName,e});

        }
        return vendorList;
    }


    /**
     * Lists the users tied to one customer's BIOS credentials, keyed by USER_ID and labeled with
     * FIRST_NAME. The query starts at ResourceCredentialRel and inner-joins Credential,
     * UserCredentialMapping and AaaUser, so a credential with no mapped user adds nothing.
     * Grouping by user id and first name collapses a user linked to many credentials or resources
     * into one row. On failure the list collected so far is returned after logging.
     */
    private List<DCLiteFilterValue> fetchBIOSCreatedByFilterValues(Long customerID)
    {
        String methodName = "fetchBIOSCreatedByFilterValues";
        List<DCLiteFilterValue> usersList = new ArrayList<>();
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));

            // The customer check is folded into the Credential join criteria rather than set as a
            // query criteria. With an inner join the effect is the same: credentials of other
            // customers drop out.
            Criteria joinCriteria = new Criteria(new Column("ResourceCredentialRel", "CREDENTIAL_ID"), new Column("Credential", "CREDENTIAL_ID"), QueryConstants.EQUAL).and(new Criteria(new Column("Credential", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ResourceCredentialRel", "Credential",joinCriteria, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourceCredentialRel", "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("UserCredentialMapping", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));

            Column userIDCol = new Column("AaaUser", "USER_ID");
            Column userNameCol = new Column("AaaUser", "FIRST_NAME");


            selectQuery.addSelectColumns(Arrays.asList(userIDCol,userNameCol));
            selectQuery.setGroupByClause(new GroupByClause(Arrays.asList(userIDCol, userNameCol)));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // A null or empty DataObject leaves the list empty; users are read from the AaaUser
            // rows of the result.
            if(dataObject!=null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("AaaUser");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    Long userID = (Long) row.get("USER_ID");
                    String userName = (String) row.get("FIRST_NAME");
                    usersList.add(new DCLiteFilterValue(userID,userName));
                }
            }
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "{0} :: Exception while fetching created by user list : {1}",new Object[]{methodName,e});

        }
        return usersList;

    }

    /**
     * Returns every Platform row, ordered by PLATFORM_ID ascending, keyed by the Integer id and
     * labeled with PLATFORM_NAME as stored, without localization. A failure is logged at WARNING
     * and the rows read so far are returned.
     */
    private List<DCLiteFilterValue> fetchPlatformFilterValues() {
        List<DCLiteFilterValue> platforms = new ArrayList<>();
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Platform"));
            Column id = Column.getColumn("Platform", "PLATFORM_ID");
            selectQuery.addSelectColumn(id);
            selectQuery.addSelectColumn(Column.getColumn("Platform", "PLATFORM_NAME"));
            selectQuery.addSortColumn(new SortColumn(id, true));

            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rowItr = dataObject.getRows("Platform");
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                Integer platformId = (Integer) row.get("PLATFORM_ID");
                String platformName = (String) row.get("PLATFORM_NAME");

                platforms.add(new DCLiteFilterValue(platformId, platformName));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return platforms;
    }

    /**
     * Public builder of language options. The first entry is Multilingual keyed 0, followed by the
     * languages whose ids appear in LanguagesInNetwork, with each languageName treated as a
     * message key and localized. Unlike most builders, a failure discards everything and returns a
     * new empty list, so the caller then shows only its header.
     */
    public List<DCLiteFilterValue> fetchLanguagesInNetwork() {
        int MULTILINGUAL = 0;
        List<DCLiteFilterValue> languages = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LanguagesInNetwork"));
            Column NWLangColumns = Column.getColumn("LanguagesInNetwork", "*");
            selectQuery.addSelectColumn(NWLangColumns);

            DataObject langDO = DataAccess.get(selectQuery);
            // Collects the LANGUAGEID column into an array for getOSLanguagesList, whose elements
            // are then read as Hashtables with the keys languageId and languageName.
            Object[] langIds = EPMPatchUtil.getInstance().getColumnValues(langDO, "LanguagesInNetwork", "LANGUAGEID");

            List langList = EPMDataProvider.getInstance().getOSLanguagesList(langIds);
            languages.add(new DCLiteFilterValue(MULTILINGUAL, I18N.getMsg("dc.crawler.common.Multilingual", new Object[0])));
            for (int i = 0; i < langList.size(); i++) {
                Hashtable details = (Hashtable) langList.get(i);
                // The cast to Integer and the unboxing mean that a missing languageId throws,
                // which sends the method to its catch and an empty result.
                int langId = (Integer) details.get("languageId");
                String lang = (String) details.get("languageName");
                lang = I18N.getMsg(lang, new Object[0]);
                languages.add(new DCLiteFilterValue(langId, lang));

            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting languages list", e);
            return new ArrayList<>();
        }
        return languages;

    }

    /**
     * Returns families that have at least one product reaching DCSupportedApplications through
     * ProductDetails and Product. All joins are inner, so a family without such a product is left
     * out. The product criteria and the hidden criteria narrow the products further, and distinct
     * reduces a family with several products to one row.
     */
    private List<DCLiteFilterValue> fetchFamilyFilterValues() {
        List<DCLiteFilterValue> families = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Family"));
            selectQuery.addSelectColumn(Column.getColumn("Family", "FAMILYID"));
            selectQuery.addSelectColumn(Column.getColumn("Family", "NAME"));

            Join join0 = new Join("Family", "ProductDetails", new String[]{"FAMILYID"}, new String[]{"FAMILYID"}, Join.INNER_JOIN);
            Join join1 = new Join("ProductDetails", "Product", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN);
            Join join2 = new Join("Product", "DCSupportedApplications", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN);

            selectQuery.addJoin(join0);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);

            Criteria criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(null);
            criteria = criteria.and(EPMDataProvider.getInstance().getHiddenCriteria());
            selectQuery.setCriteria(criteria);
            selectQuery.setDistinct(true);


            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rowItr = dataObject.getRows("Family");
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                Integer famId = (Integer) row.get("FAMILYID");
                String famName = (String) row.get("NAME");

                families.add(new DCLiteFilterValue(famId, famName));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return families;
    }

    /**
     * Returns supported products that are not declined, keyed by the Integer PRODUCTID and labeled
     * with NAME. Product is inner-joined to ProductDetails and DCSupportedApplications, and
     * distinct keeps one row per product.
     */
    private List<DCLiteFilterValue> fetchApplicationFilterValues() {
        List<DCLiteFilterValue> applications = new ArrayList<DCLiteFilterValue>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Product"));
            selectQuery.addSelectColumn(Column.getColumn("Product", "PRODUCTID"));
            selectQuery.addSelectColumn(Column.getColumn("Product", "NAME"));

            Join join0 = new Join("Product", "ProductDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN);
            Join join2 = new Join("Product", "DCSupportedApplications", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN);

            selectQuery.addJoin(join0);
            selectQuery.addJoin(join2);

            // A derived table named DCDeclinedApplications wraps a query of declined product ids.
            // Product is left-joined to it, and comparing its PRODUCT_ID with null then keeps only
            // products that have no declined row.
            SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("DCDeclinedApplications"));
            selectQuery1.addSelectColumn(Column.getColumn("DCDeclinedApplications", "PRODUCT_ID"));

            Criteria derivedTableJoinCriteria = new Criteria(Column.getColumn("Product", "PRODUCTID"), Column.getColumn("DCDeclinedApplications", "PRODUCT_ID"), QueryConstants.EQUAL);
            DerivedTable derivedTable2 = new DerivedTable("DCDeclinedApplications", selectQuery1);
            Join join3 = new Join(Table.getTable("Product"), derivedTable2, derivedTableJoinCriteria, Join.LEFT_JOIN);
            selectQuery.addJoin(join3);

            Criteria criteria = new Criteria(Column.getColumn("DCDeclinedApplications", "PRODUCT_ID"), null, QueryConstants.EQUAL);
            // The declined check is passed to setPatchDBCriteriaForProduct, and the result is then
            // combined with the hidden criteria using and.
            criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(criteria);
            criteria = criteria.and(EPMDataProvider.getInstance().getHiddenCriteria());
            selectQuery.setCriteria(criteria);
            selectQuery.setDistinct(true);

            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rowItr = dataObject.getRows("Product");
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                Integer prdId = (Integer) row.get("PRODUCTID");
                String prdName = (String) row.get("NAME");

                applications.add(new DCLiteFilterValue(prdId, prdName));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return applications;
    }

    /**
     * Returns update definitions that have at least one UpdateDefToPlatform row, sorted by
     * UPDATEID ascending and labeled with UPDATENAME as stored. Only DataAccessException is caught
     * here; any other exception, such as a failed cast, reaches the catch in fetchValuesForFilter
     * and the caller gets an empty filter.
     */
    private List<DCLiteFilterValue> fetchPatchTypeFilterValues() {
        List<DCLiteFilterValue> patchTypes = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UpdateDefinition"));
            Column updateIdCol = Column.getColumn("UpdateDefinition", "UPDATEID");
            Column updateNameCol = Column.getColumn("UpdateDefinition", "UPDATENAME");

            Join join1 = new Join("UpdateDefinition", "UpdateDefToPlatform", new String[]{"UPDATEID"}, new String[]{"UPDATEID"}, Join.INNER_JOIN);

            selectQuery.addJoin(join1);

            selectQuery.addSelectColumn(updateIdCol);
            selectQuery.addSelectColumn(updateNameCol);

            selectQuery.addSortColumn(new SortColumn(updateIdCol, true));

            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rowItr = dataObject.getRows("UpdateDefinition");
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                Integer updateId = (Integer) row.get("UPDATEID");
                String updateName = (String) row.get("UPDATENAME");

                patchTypes.add(new DCLiteFilterValue(updateId, updateName));
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return patchTypes;
    }

    /**
     * Four fixed string-keyed options: all, installed, missing and new. The "all" entry doubles as
     * the header, so the caller prepends none.
     */
    private List<DCLiteFilterValue> getPatchStatusFilterValues() {
        List<DCLiteFilterValue> patchStatuses = new ArrayList<>();
        try {
            patchStatuses.add(new DCLiteFilterValue("all", I18N.getMsg("dc.patch.browserlayout.All_Patches", new Object[0])));
            patchStatuses.add(new DCLiteFilterValue("installed", I18N.getMsg("dc.common.INSTALLED_PATCHES", new Object[0])));
            patchStatuses.add(new DCLiteFilterValue("missing", I18N.getMsg("dc.common.MISSING_PATCHES", new Object[0])));
            patchStatuses.add(new DCLiteFilterValue("new", I18N.getMsg("dc.patch.homepage.New_Patches", new Object[0])));
         } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return patchStatuses;
    }
    /**
     * Two options keyed 1 and 2 with the literal labels Up and Down rather than message keys. The
     * caller prepends a -1 header.
     */
    private List<DCLiteFilterValue> getAgentLiveStatusFilterValues() {
        List<DCLiteFilterValue> agentLiveStatusList = new ArrayList<>();
        agentLiveStatusList.add(new DCLiteFilterValue(1, "Up"));
        agentLiveStatusList.add(new DCLiteFilterValue(2, "Down"));
        return agentLiveStatusList;
    }

    /**
     * Public builder of branch office options for the login id from getAuthUtilAccessAPI, not for
     * any DCUser given to fetchValuesForFilter. Users mapped to a custom group get their offices
     * from getBranchOfficesWithDSForCGTech, and all others from getBranchOfficesWithDSForTech.
     * Each element is read as a Hashtable, keyed by REMOTE_OFF_ID and labeled with
     * REMOTE_OFF_NAME, and a null list gives an empty result.
     */
    public List<DCLiteFilterValue> getAllRemoteOffices() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            List remoteOffices;
            if(DCCoreUserHandler.isUserMappedWithCustomGroup(loginId)) {
                remoteOffices = DCCoreUserHandler.getBranchOfficesWithDSForCGTech(loginId);
            } else {
                remoteOffices = DCCoreUserHandler.getBranchOfficesWithDSForTech(loginId);
            }
            if(remoteOffices != null){
                for (Object o : remoteOffices) {
                    Hashtable remoteOffice = (Hashtable) o;
                    filterValues.add(new DCLiteFilterValue(remoteOffice.get("REMOTE_OFF_ID"), remoteOffice.get("REMOTE_OFF_NAME")));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * Builds options from the JSON object stored under legacy_os_displayname in CommonUpdatesAPI.
     * A "-1" header with the OPERATING_SYSTEM label comes first, then one entry per key, keyed by
     * the key upper-cased and labeled with its value; for example the pair "abc": "Label" becomes
     * key "ABC". If the stored value cannot be parsed, the exception fires before the header is
     * added and the list stays empty.
     */
    private List<DCLiteFilterValue> getLegacyOsFilterValues() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try {
            CommonUpdatesAPI commonUpdatesAPI = ApiFactoryProvider.getCommonUpdatesAPI();
            JSONObject json = new JSONObject(commonUpdatesAPI.getValue("legacy_os_displayname"));
            Iterator<String> keys = json.keys();
            filterValues.add(new DCLiteFilterValue("-1", I18N.getMsg("dc.common.OPERATING_SYSTEM", new Object[0])));
            while(keys.hasNext()) {
                String key = keys.next();
                Object value =  json.get(key);
                // Locale.ROOT keeps the upper-casing the same whatever the server's default locale
                // is.
                filterValues.add(new DCLiteFilterValue(key.toUpperCase(Locale.ROOT), value));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * Approval options keyed approved, notApproved and declined. notApproved is included only when
     * PATCH_APPROVAL is enabled for the current customer or no customer id is available. For
     * example, with a customer id and approval off, the list is approved, declined. A failure in
     * either lookup happens before any add and leaves the list empty.
     */
    private List<DCLiteFilterValue> getApproveStatusFilterValues() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try {
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");


            filterValues.add(new DCLiteFilterValue("approved", I18N.getMsg("dc.common.APPROVED", new Object[0])));
            if(isManualApprovedEnabled || custId == null) {
                filterValues.add(new DCLiteFilterValue("notApproved", I18N.getMsg("desktopcentral.patch.not_approved", new Object[0])));
            }
            filterValues.add(new DCLiteFilterValue("declined", I18N.getMsg("dc.common.DECLINED", new Object[0])));


        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * Four fixed options: "-1" as the header, then na, active and notActive. The caller adds no
     * header of its own.
     */
    private List<DCLiteFilterValue> getEsuStatusFilterValues() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try {
            filterValues.add(new DCLiteFilterValue("-1", I18N.getMsg("dc.patch.esu_activation_status", new Object[0])));
            filterValues.add(new DCLiteFilterValue("na", I18N.getMsg("dc.common.NOT_APPLICABLE", new Object[0])));
            filterValues.add(new DCLiteFilterValue("active", I18N.getMsg("dc.common.ACTIVATED", new Object[0])));
            filterValues.add(new DCLiteFilterValue("notActive", I18N.getMsg("dc.common.NOT_ACTIVATED", new Object[0])));
        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * String keys "0", "1" and "2". Entry "0" carries the TASK_TYPE title, so it also serves as
     * the header.
     */
    private List<DCLiteFilterValue> getTaskTypeFilterValues() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try {
            filterValues.add(new DCLiteFilterValue("0", I18N.getMsg("dc.patch.TASK_TYPE", new Object[0])));
            filterValues.add(new DCLiteFilterValue("1", I18N.getMsg("dc.pmp.common.MANUAL_DEPLOYMENT", new Object[0])));

            filterValues.add(new DCLiteFilterValue("2", I18N.getMsg("dc.patch.common.APD", new Object[0])));
        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * Public: returns the products of type appType installed on one resource, sorted by name,
     * using getResourceFilter with isOSFilter false. A null PRODUCTID becomes key -1. Query
     * exceptions are not caught here, so in fetchValuesForFilter they reach the outer catch and
     * the whole filter comes back empty.
     */
    public List<DCLiteFilterValue> getResourceapplicationFilter(Long resourceId, int appType) throws Exception {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();

        DataObject productDO = getResourceFilter(resourceId,appType,false);
        Iterator rowItr = productDO.getRows("Product");
        while (rowItr.hasNext()) {
            Row row = (Row) rowItr.next();
            Integer osProductId = (Integer) row.get("PRODUCTID");
            filterValues.add(new DCLiteFilterValue(osProductId != null ? osProductId : -1, (String) row.get("NAME")));
        }

        return filterValues;
    }

    /**
     * Builds the OS group for one resource in two passes. First, if the resource's ManagedComputer
     * MANAGED_STATUS is 61, its OS_NAME from PatchMgmtOSInfo is added, keyed by the product id
     * that EPMPatchUtil finds for that name, or -1 if none. Then the type 0 products from
     * getResourceFilter with isOSFilter true are appended, skipping ids already added. A null
     * resourceId gives an empty list, and a failure keeps the entries added before it.
     */
    private List<DCLiteFilterValue> getOSFilterValues(Long resourceId) {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        ArrayList<Integer> prodIds = new ArrayList<>();
        try {
            if(resourceId != null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                selectQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"));

                DataObject resourceDO = SyMUtil.getPersistence().get(selectQuery);
                // PatchMgmtOSInfo is left-joined, so the table may be missing from the result;
                // containsTable guards the getFirstValue call against that.
                if (resourceDO != null && !resourceDO.isEmpty() && resourceDO.containsTable("PatchMgmtOSInfo")) {
                    String osName = (String) resourceDO.getFirstValue("PatchMgmtOSInfo", "OS_NAME");
                    EPMPatchUtil epmPatchUtil = EPMPatchUtil.getInstance();
                    if (osName != null && !osName.isEmpty()) {
                        Integer osProductId = epmPatchUtil.getProductId(osName);
                        // The id is recorded even when it is null, so a later row with a null
                        // PRODUCTID is skipped as well.
                        prodIds.add(osProductId);
                        filterValues.add(new DCLiteFilterValue(osProductId != null ? osProductId : -1, osName));
                    }
                }

                DataObject resToOSDO = getResourceFilter(resourceId, 0, true);
                Iterator rowItr = resToOSDO.getRows("Product");
                while (rowItr.hasNext()) {
                    Row row = (Row) rowItr.next();
                    Integer osProductId = (Integer) row.get("PRODUCTID");
                    String osName = (String) row.get("NAME");
                    // Skipping ids already in prodIds keeps the OS found in the first pass from
                    // appearing twice. For example, if the first pass added product 12, a
                    // ResourceToMSSoftware row for product 12 is dropped.
                    if (!prodIds.contains(osProductId)) {
                        filterValues.add(new DCLiteFilterValue(osProductId != null ? osProductId : -1, osName));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * Keys are the string forms of the PatchDashboardConstants severity values, matching the string "-1"
     * placeholder the caller adds.
     */
    private List<DCLiteFilterValue> getSeverityFilterValues() {
        List<DCLiteFilterValue> severityFilters = new ArrayList<>();
        try {
            severityFilters.add(new DCLiteFilterValue(PatchDashboardConstants.CRITICAL.toString(), I18N.getMsg("dc.common.CRITICAL", new Object[0])));
            severityFilters.add(new DCLiteFilterValue(PatchDashboardConstants.IMPORTANT.toString(), I18N.getMsg("dc.common.IMPORTANT", new Object[0])));
            severityFilters.add(new DCLiteFilterValue(PatchDashboardConstants.MODERATE.toString(), I18N.getMsg("dc.common.MODERATE", new Object[0])));
            severityFilters.add(new DCLiteFilterValue(PatchDashboardConstants.LOW.toString(), I18N.getMsg("dc.common.LOW", new Object[0])));
            // UNSPECIFIED is labeled with the report's unrated message rather than a severity
            // name.
            severityFilters.add(new DCLiteFilterValue(PatchDashboardConstants.UNSPECIFIED.toString(), I18N.getMsg("dc.rep.patchreport.unrated", new Object[0])));
        } catch(Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return severityFilters;
    }

    /**
     * Two fixed options keyed by the ints 206 and 207, labeled failed and reboot pending. The
     * caller puts a string "-1" header in front of them.
     */
    private List<DCLiteFilterValue> getDeploymentFilterValues() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try {
            filterValues.add(new DCLiteFilterValue(206, I18N.getMsg("dc.common.status.failed", new Object[0])));
            filterValues.add(new DCLiteFilterValue(207, I18N.getMsg("dc.common.REBOOT_PENDING", new Object[0])));
        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * Keys are "Available" and "Missing", labeled with the INSTALLED and MISSING messages.
     */
    private List<DCLiteFilterValue> getLimitedPatchStatusFilterValues() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try {
            filterValues.add(new DCLiteFilterValue("Available", I18N.getMsg("dc.common.INSTALLED", new Object[0])));
            filterValues.add(new DCLiteFilterValue("Missing", I18N.getMsg("dc.common.MISSING", new Object[0])));

        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

    /**
     * Queries ResourceToMSSoftware for one resource, inner-joined to Product and ProductDetails
     * and left-joined to PMWinOS. It keeps products whose ProductDetails TYPE equals appType and
     * sorts them by Product NAME ascending. Only PRODUCTID and NAME are selected, and callers read
     * the Product rows of the returned DataObject. Exceptions propagate to the caller.
     */
    private DataObject getResourceFilter(Long resourceId, int appType, boolean isOSFilter) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));

        Join productJoin = new Join("ResourceToMSSoftware", "Product", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN);
        Join productDetailsJoin = new Join("ResourceToMSSoftware", "ProductDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN);
        Join pmWinOSJoin = new Join("ResourceToMSSoftware", "PMWinOS", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.LEFT_JOIN);

        selectQuery.addJoin(productJoin);
        selectQuery.addJoin(productDetailsJoin);
        selectQuery.addJoin(pmWinOSJoin);

        Criteria resourceCrit = new Criteria(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        Criteria prodTypeCrit = new Criteria(Column.getColumn("ProductDetails", "TYPE"), appType, QueryConstants.EQUAL);
        // The comparison of PMWinOS.PRODUCTID with null uses comparator code 1 when isOSFilter is
        // true and 0 otherwise. Because PMWinOS is left-joined, the two settings pick opposite
        // sides of the PMWinOS match for the same resource and type.
        Criteria pmWinOScrit = new Criteria(Column.getColumn("PMWinOS", "PRODUCTID"), null, isOSFilter ? 1 : 0);

        Column prodIdColumns = Column.getColumn("Product", "PRODUCTID");
        Column prodNameColumns = Column.getColumn("Product", "NAME");

        selectQuery.addSelectColumn(prodIdColumns);
        selectQuery.addSelectColumn(prodNameColumns);
        selectQuery.addSortColumn(new SortColumn("Product", "NAME", true));
        selectQuery.setCriteria(resourceCrit.and(prodTypeCrit).and(pmWinOScrit));

        DataObject resToOSDO = SyMUtil.getPersistence().get(selectQuery);
        return resToOSDO;
    }

    /**
     * Approval options for a resource view, keyed by the ints 0 and 1 rather than the string keys
     * of getApproveStatusFilterValues. Both entries appear only when PATCH_APPROVAL is enabled for
     * the current customer; otherwise the list is empty and the caller's "-1" header is the only
     * option.
     */
    private List<DCLiteFilterValue> getApproveStatusFilterValuesForResource() {
        List<DCLiteFilterValue> filterValues = new ArrayList<>();
        try{

            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if (isManualApprovedEnabled){
                filterValues.add(new DCLiteFilterValue(0, I18N.getMsg("dc.common.APPROVED", new Object[0])));
                filterValues.add(new DCLiteFilterValue(1,I18N.getMsg("desktopcentral.patch.not_approved", new Object[0])));
            }
        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return filterValues;
    }

}
