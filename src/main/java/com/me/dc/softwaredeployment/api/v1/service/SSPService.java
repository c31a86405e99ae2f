/*
 * Backs the self-service portal API: it checks roles and license before saving portal and
 * rebranding settings, and it publishes, modifies, deletes and disassociates software-package
 * collections for custom groups. A publish request is first filtered by getSWIsValidPackDetails
 * and then checked for archived packages and permission. It then either merges into the group's
 * existing collection through mergeNewPackWithExistPack and modifyPackageToGroup, or builds
 * Properties via getConfigProps (createCollectionDO, getTargetDOList, createSWPackageDO,
 * populatePublishConfigRow) for ConfigRequestHandler. The publish, modify, delete and
 * multiple-disassociate calls fill a JSONObject that their finally blocks write to
 * SecurityOneLineLogger. Most read methods delegate to SSPUtil and report failure as status -1.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.softwaredeployment.api.v1.util.SSPUtil;
import com.me.dc.softwaredeployment.core.SelfServicePortalUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.common.dataprovider.ResourceDataProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * Holds no instance state, only static loggers and constants, so each instance method works only
 * from its arguments and the database.
 */
public class SSPService {

    /**
     * Logger for portal settings, rebranding, the run-as-user flag, collection-row construction
     * and the shortcut icon.
     */
    private static Logger logger = Logger.getLogger("SWSettingsLogger");

    /**
     * Logger for building configuration Properties, target filters and ConfigData rows.
     */
    private static Logger conflogger = Logger.getLogger("ConfigLogger");
    /**
     * Logger for publish, modify, delete and disassociate flows, including their exception traces.
     */
    private static Logger swDistributionLogger = Logger.getLogger("SWDistributionLogger");

    /**
     * Publish-type codes passed to the SSPUtil custom-group lookups; getCustomGroupList picks USER
     * only for the text "user".
     */
    private static final int COMPUTER = 1;
    private static final int USER = 2;

    /**
     * Package type codes; modifyGroupDetails lists 1 to 4 as literals next to DEBIAN_PACKAGE.
     */
    public static final int MSI_PACKAGE = 1;
    public static final int EXE_PACKAGE = 2;
    public static final int MAC_PACKAGE = 3;
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;

    public static final int APPLY_ALWAYS = 2;
    /**
     * Key in the per-user parameter store that getRunAsUserDetails reads and setRunAsUserDetails
     * writes.
     */
    private static final String RUN_AS_USER_MESSAGE = "RUN_AS_USER_MESSAGE";

    /**
     * Modes for getSWIsValidPackDetails: create skips the collection check, modify and delete
     * require the request's collectionId to match the group's collection in the database.
     */
    public static final int CREATE_VALID = 0;
    public static final int MODIFY_VALID = 1;
    public static final int DELETE_VALID = 2;

    /**
     * Checks run in this order, and the first to fail throws UNAUTHORIZED with ACCESS_DENIED:
     * professional license with SD settings, missing admin or all-computers role, patch-only admin
     * with SD settings, PMP or VMP product with SD settings. For example, a PatchMgmt_Admin
     * holding All_Managed_Computer on a non-professional, non-PMP build passes if the request has
     * no SD-related settings. The map returned is whatever SSPUtil.updateSSPSettings returns.
     */
    public HashMap saveSSPDetails(Map settingsMap, long customerID, DCUser dcUser) throws DCAPIException {
        boolean isSWDeployAdmin = dcUser.isUserInRole("SWDeploy_Admin");
        boolean isPatchAdmin = dcUser.isUserInRole("PatchMgmt_Admin");
        boolean allComputersManagingUser = dcUser.isUserInRole("All_Managed_Computer");
        boolean requestHasSDRelatedSettings = SSPUtil.sspSettingsReqHasSDRelatedSettings(settingsMap);
        boolean isPMPOrVMPProduct = CustomerInfoUtil.isPMPOrPatchEdition() || CustomerInfoUtil.isVMPProduct();
        boolean isProfessionalLicense = LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition();
        // The license check comes before the role checks, so a professional install rejects SD
        // settings even from a full administrator.
        if (isProfessionalLicense && requestHasSDRelatedSettings) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "Self Service Portal Settings not applicable for professional license.", new String[0]);
        }
        // The caller needs at least one of the two admin roles and must also manage all computers;
        // scoped users are always refused.
        if (!(isSWDeployAdmin || isPatchAdmin) || !allComputersManagingUser) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "The user has no access to save Self Service Portal Settings.", new String[0]);
        }
        if ((isPatchAdmin && !isSWDeployAdmin) && requestHasSDRelatedSettings) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "The user has no access to save Software Deployment related settings in Self Service Portal Settings.", new String[0]);
        }
        if (isPMPOrVMPProduct && requestHasSDRelatedSettings) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "SD not applicable for PMP products.", new String[0]);
        }
        return SSPUtil.updateSSPSettings(settingsMap, customerID, dcUser.getName());
    }

    /**
     * Copies SSPUtil's page parameters into a new map; a failure is logged and rethrown as is.
     */
    public HashMap SSPSettings(Long customerId, DCUser dcUser) throws DCAPIException {
        HashMap returnMap = new HashMap();
        try {
            logger.log(Level.FINEST, "Entered into showSSPSettings action ");
            returnMap.putAll(SSPUtil.SSPPageParameters(customerId, dcUser));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while loading SSP Settings page :", ex);
            // Precise rethrow lets this compile under the DCAPIException clause, because the try
            // body can only throw DCAPIException or unchecked exceptions.
            throw ex;
        }
        return returnMap;
    }

    /**
     * Same pattern as SSPSettings, for the rebranding settings of one customer.
     */
    public Map getSSPRebrandSettings(Long customerId) throws DCAPIException {
        HashMap returnMap = new HashMap();
        try {
            logger.log(Level.FINEST, "Entered into getRebrandSettings");
            returnMap.putAll(SSPUtil.getSSPRebrandingSettings(customerId));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while loading SSP Rebrand Settings page :", ex);
            throw ex;
        }
        return returnMap;
    }

    /**
     * Always returns both keys. defaultSSPSettings is null only when the user has PatchMgmt_Read,
     * lacks SWDeploy_Read and the license is professional. For example, a patch-read-only user on
     * a professional license gets rebrand defaults and a null portal entry.
     */
    public Map getDefaultSSPAndSSPRebrandSettings(DCUser dcUser) throws DCAPIException {
        boolean isSWDeployRead = dcUser.isUserInRole("SWDeploy_Read");
        boolean isPatchRead = dcUser.isUserInRole("PatchMgmt_Read");
        boolean isProfessionalLicense = LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition();
        Map defaultSSPSettings = null;
        Map defaultRebrandSettings = SSPUtil.getDefaultSSPRebrandSettings();
        if (!isPatchRead || isSWDeployRead || !isProfessionalLicense) {
            defaultSSPSettings = SSPUtil.getSSPDefaultSettings();
        }
        logger.log(Level.FINEST, "Entered into getDefaultSSPAndSSPRebrandSettings");
        Map returnMap = new HashMap();
        returnMap.put("defaultSSPSettings", defaultSSPSettings);
        returnMap.put("defaultSSPRebrandSettings", defaultRebrandSettings);
        return returnMap;
    }

    /**
     * Uses the same role rule as saveSSPDetails but has no license or product check, because
     * rebranding is not split into SD and patch parts.
     */
    public Map saveSSPRebrandingSettings(Map settingsMap, long customerID, DCUser dcUser) throws DCAPIException {
        boolean isSWDeployAdmin = dcUser.isUserInRole("SWDeploy_Admin");
        boolean isPatchAdmin = dcUser.isUserInRole("PatchMgmt_Admin");
        boolean allComputersManagingUser = dcUser.isUserInRole("All_Managed_Computer");
        if (!(isSWDeployAdmin || isPatchAdmin) || !allComputersManagingUser) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "The user has no access to save Self Service Portal Rebranding Settings.", new String[0]);
        }
        return SSPUtil.saveSSPRebrandingSettings(settingsMap, customerID, dcUser);
    }

    /**
     * Flow: package validation in create mode, then archive check, permission, owner usage count,
     * then either a merge into the group's existing collection or creation of a new collection.
     * Only the steps inside try reach the one-line logger in finally. Validation failure before
     * the try returns a map keyed "StatusMsg:", colon included.
     */
    public HashMap publishPackageToGroup(Long customerId, Map publishDetails, Long userId, String userName, Long loginId) throws DCAPIException, SyMException {
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "SSP_Publish_Group";
        // Replaces publishDetails with the filtered map: duplicates merged, invalid packages
        // dropped, validCollection set.
        publishDetails = getSWIsValidPackDetails(publishDetails, CREATE_VALID);
        ArrayList validPackageDetails = (ArrayList) publishDetails.get("packageDetails");
        if (!(Boolean) publishDetails.get("validCollection")) {
            HashMap returnMap = new HashMap();
            returnMap.put("StatusMsg:", "Only Created packages can be published");
            oneLineLogData.put("REMARKS", "Only Created Packages can be published");
            return returnMap;
        }
        // Copies request details into the one-line log record before any work, so even failures
        // are logged with the request context.
        SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, publishDetails);
        try {
            // A non-empty status in the returned table means at least one requested package is
            // archived; that status is returned instead of publishing.
            Hashtable archivedTable = SWPackageUtil.getInstance().isPkgArchived((HashMap) publishDetails, "SSP", I18N.getMsg("dc.sd.sw.archived.ssp", new Object[0]), null);
            if (archivedTable.get("status") != null && !archivedTable.get("status").equals("")) {
                HashMap returnMap = new HashMap();
                returnMap.put("status", archivedTable.get("status"));
                return returnMap;
            }
            // Parsed through toString, so groupResourceId may arrive as a String or as a number
            // here, unlike the modify and delete paths, which cast to String.
            Long groupid = Long.parseLong(publishDetails.get("groupResourceId").toString());
            boolean hasPermission = SSPUtil.isUserModifyOrPublishGroup(loginId, userId, groupid);
            if (!hasPermission) {
                oneLineLogData.put("REMARKS", "Failed since the user has no access to publish packages.");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "The user has no access to publish packages.", new String[0]);
            }
            // A missing CustomGroupExtn row makes row.get throw, which ends in the generic
            // internal-error path below.
            Row row = DBUtil.getRowFromDB("CustomGroupExtn", "RESOURCE_ID",groupid);
            Long ownedBy= (Long) row.get("OWNED_BY");
            // Counts one use of a group owned by someone else; groups without an owner, or owned
            // by the caller, are not counted.
            if (ownedBy != null && !ownedBy.equals(userId)) {
                CustomGroupingHandler.incrementCGUsageInCount("CgUsageInSSPCount", 1L);
	    }
            // When cgSelected is 1 the group already has a published collection and the status map
            // carries its collectionId, so the new packages are merged into it instead of creating
            // a second collection.
            Map modifiedGroupStatusMap = customGroupPublished(customerId, groupid);
            Integer modifiedGroupCGSelected = Integer.parseInt(modifiedGroupStatusMap.get("cgSelected").toString());
            if (modifiedGroupCGSelected != null && modifiedGroupCGSelected.intValue() == 1) {
                return mergeNewPackWithExistPack(customerId, userId, userName, loginId, groupid, publishDetails, modifiedGroupStatusMap, oneLineLogData);
            }
            HashMap returnMap = new HashMap();
            Properties collProps = getConfigProps(customerId, publishDetails, userId, userName, false);
            // Request type 2 here against 4 in modifyPackageToGroup; the handler returns the id of
            // the created collection in collectionId.
            Properties cfgProps = new ConfigRequestHandler().handleRequest(2, collProps);
            Long collectionId = (Long) cfgProps.get("collectionId");
            String groupName = SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(groupid);
            oneLineLogData.put("GROUP_NAME", groupName);
            oneLineLogData.put("COLLECTION_ID", String.valueOf(collectionId));
            // A null collectionId means nothing was created, so the package-collection bookkeeping
            // and action log below are skipped.
            if (collectionId != null) {
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.new_group_added", new Object[]{groupName}));
            } else {
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.new_group_added_error", (Object[]) null));
                oneLineLogData.put("REMARKS", "Failed since no collection was created.");
                return returnMap;
            }
            swDistributionLogger.log(Level.INFO, " Packages successfully published for the Group (" + groupName + ") with the Collection Id:" + collectionId);
            ArrayList pkgArr = (ArrayList) publishDetails.get("packageDetails");
            // Records the collection with its package count, using the list validation left in
            // publishDetails.
            DataObject swpkgCollectionDO = new SWPublishPkgHandler().addOrUpdateSwPackageColln(collectionId, pkgArr.size());
            swDistributionLogger.log(Level.FINEST, "SWPackageCollection DataObject : " + swpkgCollectionDO);
            // FALSE marks this action-log entry as a new publish; modifyPackageToGroup passes
            // TRUE.
            SSPUtil.addActionLogViewerEntry(pkgArr, groupName, customerId, userName, Boolean.FALSE);
            oneLineLogData.put("REMARKS", "SUCCESS");
            return returnMap;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while publishPackage :", ex);
            oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
    }

    /**
     * Rebuilds an existing collection for a group with the given package list; the list replaces
     * the collection's contents rather than being added to them. Validation runs in modify mode,
     * so the request must carry collectionId and groupResourceId as Strings, and collectionId must
     * match the group's collection in the database. It is also the final step of
     * mergeNewPackWithExistPack.
     */
    public HashMap modifyPackageToGroup(Long customerId, Map publishDetails, Long userId, String userName, Long loginId) throws DCAPIException, SyMException {
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "SSP_Modify_Group";
        boolean hasPermission = true;
        publishDetails = getSWIsValidPackDetails(publishDetails, MODIFY_VALID);
        ArrayList validPackageDetails = (ArrayList) publishDetails.get("packageDetails");
        if (!(Boolean) publishDetails.get("validCollection")) {
            HashMap returnMap = new HashMap();
            returnMap.put("StatusMsg:", "Only Created packages can be published");
            oneLineLogData.put("REMARKS", "Only Created Packages can be published");
            return returnMap;
        }
        SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, publishDetails);
        try {
            Hashtable archivedTable = SWPackageUtil.getInstance().isPkgArchived((HashMap) publishDetails, "SSP", I18N.getMsg("dc.sd.sw.archived.ssp", new Object[0]), null);
            if (archivedTable.get("status") != null && !archivedTable.get("status").equals("")) {
                HashMap returnMap = new HashMap();
                returnMap.put("status", archivedTable.get("status"));
                return returnMap;
            }
            Long groupid = Long.parseLong((String) publishDetails.get("groupResourceId"));
            // The DC-SYSTEM-USER account skips the per-group permission check; every other name,
            // compared ignoring case, is checked.
            if (!userName.equalsIgnoreCase("DC-SYSTEM-USER")) {
                hasPermission = SSPUtil.isUserModifyOrPublishGroup(loginId, userId, groupid);
            }
            if (!hasPermission) {
                oneLineLogData.put("REMARKS", "Failed since the user has no access to modify published groups.");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "The user has no access to modify published groups.", new String[0]);
            }
	    Row row = DBUtil.getRowFromDB("CustomGroupExtn", "RESOURCE_ID",groupid);
	    Long ownedBy= (Long) row.get("OWNED_BY");
	    if (ownedBy != null && !ownedBy.equals(userId)) {
	       CustomGroupingHandler.incrementCGUsageInCount("CgUsageInSSPCount", 1L);
	    }
            HashMap returnMap = new HashMap();
            // isModify true makes getConfigProps add collectionId and a time stamp and look up
            // earlier ADDED_TIME values for this collection.
            Properties collProps = getConfigProps(customerId, publishDetails, userId, userName, true);
            Properties cfgProps = new ConfigRequestHandler().handleRequest(4, collProps);
            Long collectionId = (Long) cfgProps.get("collectionId");
            String groupName = SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(groupid);
            oneLineLogData.put("GROUP_NAME", groupName);
            // The success message is set without checking collectionId, unlike the create path.
            returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.new_group_added", new Object[]{groupName}));
            swDistributionLogger.log(Level.INFO, " Modified successfully for the group Name (" + groupName + ") with the Collection Id:" + collectionId);
            ArrayList pkgArr = (ArrayList) publishDetails.get("packageDetails");
            DataObject swpkgCollectionDO = new SWPublishPkgHandler().addOrUpdateSwPackageColln(collectionId, pkgArr.size());
            swDistributionLogger.log(Level.FINEST, "SWPackageCollection DataObject : " + swpkgCollectionDO);
            SSPUtil.addActionLogViewerEntry(pkgArr, groupName, customerId, userName, Boolean.TRUE);
            oneLineLogData.put("REMARKS", "SUCCESS");
            return returnMap;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while publishPackage :", ex);
            oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
    }

    /**
     * Builds the Properties handed to ConfigRequestHandler. Exceptions are logged and rethrown
     * unchecked, so incomplete Properties are never returned.
     */
    private static Properties getConfigProps(Long customerId, Map publishDetails, Long userId, String userName, boolean isModify) {
        Properties cfgProps = new Properties();
        DataObject collectionDO = null;
        try {
            // The group id is read with toString, but configType must already be an Integer, or
            // the cast throws and is wrapped below.
            Long groupid = Long.parseLong(publishDetails.get("groupResourceId").toString());
            int configType = (Integer) publishDetails.get("configType");
            collectionDO = createCollectionDO(customerId, groupid, configType);
            cfgProps.put("collectionDO", collectionDO);
            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(groupid);
            // Target filters restrict the configuration to the members of this custom group.
            ArrayList filteDoList = (ArrayList) getTargetDOList(groupid);
            cfgProps.put("filterDOList", filteDoList);
            String groupName = (String) cgProps.get("NAME");
            // GROUP_TYPE from the group, not the request's configType, becomes CONFIG_TYPE of each
            // ConfigData row, while the collection gets the request's configType; validation only
            // kept packages when the request type matched ResourceDataProvider's group type.
            Integer groupType = (Integer) cgProps.get("GROUP_TYPE");
            ArrayList pkgArr = (ArrayList) publishDetails.get("packageDetails");
            // -1 on create, so the lookup of earlier ADDED_TIME values in populatePublishConfigRow
            // runs against -1; on modify it is the request's collectionId, which must be a String
            // here.
            Long collectionId = -1L;
            if (isModify) {
                collectionId = Long.parseLong((String) publishDetails.get("collectionId"));
            }
            List configDoList = createSWPackageDO(pkgArr, groupType, groupName, collectionId);
            cfgProps.put("configDOList", configDoList);
            cfgProps.put("userID", userId);
            cfgProps.put("userName", userName);
            // Flags read by ConfigRequestHandler: target-based configuration, action 2, and no
            // target-data generation.
            cfgProps.put("isTargetBasedConfig", true);
            cfgProps.put("actionToPerform", 2);
            cfgProps.put("generateTargetData", "false");
            // Passed on only when the flag is exactly Boolean.TRUE; a String "true" is ignored.
            if (publishDetails.containsKey("isFromAutoPublish") && Boolean.TRUE.equals(publishDetails.get("isFromAutoPublish"))) {
                cfgProps.put("isFromAutoPublish", Boolean.TRUE);
            }
            if (isModify) {
                cfgProps.put("collectionId", collectionId);
                cfgProps.put("time", SyMUtil.getCurrentTime());
            }
        } catch (Exception ex) {
            conflogger.log(Level.WARNING, "Exception while getConfigProps :", ex);
            throw new RuntimeException(ex);
        }
        return cfgProps;
    }

    
    /**
     * Builds a one-element list holding an Object array of the filter DataObject and 1, the shape
     * ConfigRequestHandler takes as filterDOList. The filter targets this custom group only, with
     * no technician mapping to groups or remote offices.
     */
    private static List getTargetDOList(Long groupResoureId) throws Exception {
        List filterDOList = new ArrayList();
        Hashtable filters = new Hashtable();
        // Environment type, namespace and include values all come from setCustomGroupProps for the
        // same group.
        Properties cgProps = setCustomGroupProps(groupResoureId);
        filters.put("isTechMappedwithCG", false);
        filters.put("isTechMappedwithRO", false);
        Vector typeVec = getValLogicType(cgProps);
        // Filter key 100 holds the vector of filter components built from the include values.
        filters.put(100, typeVec);
        filters.put("Target_CustomGroup_Id", groupResoureId.toString());
        filters.put("isTargetBasedConfig", Boolean.TRUE);
        filters.put("ENVIRONMENT_TYPE", (Integer) cgProps.get("environmentType"));
        filters.put("DOMAIN_NETBIOS_NAME", (String) cgProps.get("environmentValue"));
        filters.put("TECH_SELECTED_CG", (String) cgProps.get("techSelectedCG"));
        DataObject filterDO = FilterHandler.getInstance().constructFilterDO(filters);
        Object[] filterObj = new Object[]{filterDO, 1};
        filterDOList.add(filterObj);
        conflogger.log(Level.FINEST, "Constructed Filter DO list.");
        return filterDOList;
    }

    
    /**
     * Turns include type and value lists into FilterComponent objects, each with its index in the
     * vector. Only the CustomGroup type yields components; any other type returns an empty vector.
     * Requires environmentType in the Properties; unboxing throws if setCustomGroupProps left it
     * out.
     */
    private static Vector getValLogicType(Properties cgProps) throws Exception {
        Vector typeVec = new Vector();
        String nameSpace = (String) cgProps.get("environmentValue");
        int environmentType = (Integer) cgProps.get("environmentType");
        String includeType = (String) cgProps.get("includeType");
        String includeValue = (String) cgProps.get("includeValue");
        String includeValueDN = (String) cgProps.get("includeValueDN");

        // An empty include value or type gives an empty vector, meaning no include filter.
        if (includeValue.equals("") || includeType.equals("")) {
            conflogger.log(Level.FINEST, "Target value is empty.");
            return typeVec;
        } else {
            // Without distinguished names, the comma-separated values themselves are reused as the
            // semicolon-separated DN list.
            if (includeValueDN.equals("")) {
                includeValueDN = includeValue.replaceAll(",", ";");
            }
            conflogger.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2}", new Object[]{includeType, includeValue, includeValueDN});
            // Values split on commas and DNs on semicolons, paired by index. With
            // setCustomGroupProps input, value "Sales" and DN "1234" give one component with index
            // 0. If DN entries run out, the previous value and DN pair stays in place for that
            // iteration.
            String[] valueST = includeValue.split(",");
            String[] dnValueST = includeValueDN.split(";");
            String includeValueNS = "VEMBU";
            FilterComponent fct = null;

            if (includeType.equalsIgnoreCase("CustomGroup")) {

                for (int i = 0; i < valueST.length; i++) {
                    if (!(dnValueST == null || dnValueST.length <= i) && !includeType.equalsIgnoreCase("Branch")) {
                        includeValue = valueST[i].trim();
                        includeValueDN = dnValueST[i];
                    }
                    // The namespace of each component is the group's domain name taken from
                    // environmentValue.
                    includeValueNS = nameSpace;
                    conflogger.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2} ; includeValueNS - {3} ", new Object[]{includeType, includeValue, includeValueDN, includeValueNS});
                    fct = FilterUtil.createFilterComponent(includeType, includeValue, includeValueDN, includeValueNS);
                    fct.setFilterIndex(typeVec.size());
                    typeVec.add(fct);
                }

            }
            conflogger.log(Level.FINEST, "Target type vector created :" + typeVec);
            return typeVec;
        }
    }

    
    /**
     * Builds an unsaved DataObject holding a Collection row and its companion rows: status,
     * version, schedule execution, active period, replication-window status, and a customer link
     * when customerID is not null. Each companion row copies the new Collection row's
     * COLLECTION_ID, which ties them together inside this DataObject. Only COLLECTION_TYPE depends
     * on configType.
     */
    private static DataObject createCollectionDO(Long customerID, Long custGrpid, int configType) throws SyMException {
        String description = "Publishing packages";
        logger.log(Level.FINEST, "Configuration Type found {0}", new Object[]{Integer.valueOf(1)});
        Hashtable cgTable = CustomGroupingHandler.getResourceProperties(custGrpid);

        // Name is "WP_" plus the group name, cut to 100 characters; a 120-character group name
        // keeps "WP_" and its first 97 characters.
        String collnName = "WP_" + cgTable.get("NAME").toString();
        if (collnName.length() > 100) {
            collnName = collnName.substring(0, 100);
        }
        long time = System.currentTimeMillis();

        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", collnName);
        collectionRow.set("CREATION_TIME", new Long(time));
        collectionRow.set("MODIFIED_TIME", new Long(time));
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.FALSE);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", Integer.valueOf(configType));
        collectionRow.set("PLATFORM_ID", Integer.valueOf(1));
        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.FALSE);
        collectionRow.set("APPLY_TYPE", Integer.valueOf(2));
        collectionRow.set("DB_UPDATED_TIME", new Long(time));
        logger.log(Level.FINEST, "Collection row constructed...");

        Row collectionStatus = new Row("CollectionStatus");
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", Integer.valueOf(2));
        collectionStatus.set("DB_UPDATED_TIME", new Long(time));
        logger.log(Level.FINEST, "CollectionStatus row constructed...");

        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // Version and target version are the creation time in whole seconds, cast to int.
        collnVersionData.set("VERSION", Integer.valueOf((int) (time / 1000L)));
        collnVersionData.set("TARGET_VERSION", Integer.valueOf((int) (time / 1000L)));
        logger.log(Level.INFO, "DBG:: CollectionVersion row constructed!");

        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        schExecutionRow.set("SCHEDULE_ENABLE", new Integer(1));
        schExecutionRow.set("EXECUTION_OPTION", new Integer(3));

        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));

        Row collnToCustomer = new Row("CollnToCustomerRel");
        // Without a customer id, no customer link row is filled or added to the DataObject.
        if (customerID != null) {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", new Long(customerID.longValue()));
            collnToCustomer.set("DB_UPDATED_TIME", new Long(time));
            logger.log(Level.FINEST, "CollnToCustomerRel row constructed...");
        }

        // Whether replication-window handling applies comes from ConfigUtil and is stored per
        // collection.
        boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(1901);
        Row collnRWStatusRow = new Row("CollectionRWStatus");
        collnRWStatusRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collnRWStatusRow.set("IS_REPWINDOW_ENABLED", Boolean.valueOf(isRWapplicable));
        try {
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
            return collectionDO;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            // DataAccessException from building the DataObject is wrapped as SyMException 1001.
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Creates one ConfigData and ConfigDataStatus pair per package inside one DataObject, then
     * lets populatePublishConfigRow attach one SWPublishPkgConfig row to each pair. For packages
     * 11 and 12 the ids become "11,12", then the list [11, 12], then two pairs. Any exception is
     * logged and swallowed, so the caller then gets null instead of a list.
     */
    public static List createSWPackageDO(ArrayList pkgArr, int configType, String groupName, Long collectionId) {

        List configDOList = null;
        DataObject configDO = null;

        try {
            String swPackStr = "";
            // Joins packageId values with commas, in list order; a missing packageId becomes the
            // text "null" and later fails to parse.
            for (int i = 0; i < pkgArr.size(); i++) {
                HashMap obj = (HashMap) pkgArr.get(i);
                if (i == 0) {
                    swPackStr += obj.get("packageId");
                } else {
                    swPackStr += "," + obj.get("packageId");
                }
            }

            if (swPackStr != null && !swPackStr.equals("")) {
                // The delimiter string ", " makes both comma and space separators, so padded ids
                // parse too.
                ArrayList packArray = convertAsLongList(swPackStr, ", ");
                for (int i = 0; i < packArray.size(); i++) {
                    // The first package creates the DataObject, and each later package adds the
                    // rows of a fresh pair to it.
                    if ( configDO != null ) {
                        DataObject configNewDo = createConfigDataDO(configType, groupName);
                        Row configrow = configNewDo.getRow("ConfigData");
                        Row configdataStatus = configNewDo.getRow("ConfigDataStatus");
                        configDO.addRow(configrow);
                        configDO.addRow(configdataStatus);
                    } else {
                        configDO = createConfigDataDO(configType, groupName);
                    }
                }
            } else {
                // An empty package list still yields one ConfigData pair.
                configDO = createConfigDataDO(configType, groupName);
            }
            configDO = populatePublishConfigRow(pkgArr, configDO, collectionId);
            configDOList = new ArrayList();
            // The list element is an Object array of the DataObject and 0, the shape expected
            // under configDOList.
            Object[] configObj = new Object[]{configDO, 0};
            configDOList.add(configObj);
        } catch (Exception e) {
            conflogger.log(Level.WARNING, "createSWPackageDO - Multiple package addition........." + e);
        }
        return configDOList;
    }

    /**
     * StringTokenizer treats each character of delim as a separator and skips empty tokens, so
     * "11, ,12" gives [11, 12]; a non-numeric token throws NumberFormatException.
     */
    public static ArrayList convertAsLongList(String str, String delim) {
        StringTokenizer stt = new StringTokenizer(str, delim);
        ArrayList list = new ArrayList();
        while (stt.hasMoreTokens()) {
            String temp = stt.nextToken();
            list.add(Long.valueOf(temp));
        }
        return list;
    }

    
    /**
     * Returns an unsaved DataObject with one ConfigData row and its status row, linked by the
     * ConfigData row's CONFIG_DATA_ID. The label follows the collection name rule, "WP_" plus the
     * group name cut to 100 characters. CONFIG_ID 452 and status 9 are fixed for every package
     * row.
     */
    public static DataObject createConfigDataDO(int configType, String groupName) throws SyMException {
        String description = "Publishing packages";
        String label = "WP_" + groupName;
        if (label.length() > 100) {
            label = label.substring(0, 100);
        }
        int status = 9;
        long time = System.currentTimeMillis();

        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", Integer.valueOf(452));
        configDataRow.set("LABEL", label);
        configDataRow.set("CREATION_TIME", Long.valueOf(time));
        configDataRow.set("MODIFIED_TIME", Long.valueOf(time));
        configDataRow.set("DB_UPDATED_TIME", Long.valueOf(time));
        configDataRow.set("DESCRIPTION", description);
        configDataRow.set("CONFIG_TYPE", Integer.valueOf(configType));

        Row configDataStatusRow = new Row("ConfigDataStatus");
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", Integer.valueOf(status));
        try {
            DataObject configDO = DataAccess.constructDataObject();
            configDO.addRow(configDataRow);
            configDO.addRow(configDataStatusRow);
            return configDO;
        } catch (DataAccessException ex) {
            conflogger.log(Level.WARNING, "Caught exception while constructing ConfigData instance.", ex);
            throw new SyMException(1001, ex);
        }
    }

    
    /**
     * Pairs the n-th ConfigData row with the n-th entry of pkgArr, so the DataObject must hold
     * exactly one ConfigData row per package, in the order the packages were added. For each pair
     * it adds an SWPublishPkgConfig row and, for run-as-user installs with an active credential, a
     * ConfigDataCredMapping row. Any failure is rethrown unchecked.
     */
    @SuppressWarnings("Convert2Diamond")
    private static DataObject populatePublishConfigRow(ArrayList pkgArr, DataObject configDo, Long collectionId) {
        try {
            int count = 0;
            Iterator configDataObj = configDo.getRows("ConfigData");
            Long time = System.currentTimeMillis();

            // Keep the original added time of packages already published in this collection
            HashMap<Long,Long> publishedPackages = new HashMap<>();
            // A failing lookup is only logged; every package then gets the current time as
            // ADDED_TIME.
            try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            Join joinRel = new Join("Collection", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join joinConfig = new Join("CfgDataToCollection", "SWPublishPkgConfig",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            query.addJoin(joinRel);
            query.addJoin(joinConfig);
            query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CfgDataToCollection","CONFIG_DATA_ID"));
            query.addSelectColumn(Column.getColumn("SWPublishPkgConfig","CONFIG_DATA_ID"));
            query.addSelectColumn(Column.getColumn("SWPublishPkgConfig","PUBLISH_PACKAGE_ID"));
            query.addSelectColumn(Column.getColumn("SWPublishPkgConfig","ADDED_TIME"));
            // Matches one collection; on a first publish the id passed is -1.
            Criteria crit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),
                    collectionId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get(query);
            Iterator iterator = dataObject.getRows("SWPublishPkgConfig");
            while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            Long dataId = (Long) row.get("PUBLISH_PACKAGE_ID");
                            Long dataValue = (Long) row.get("ADDED_TIME");
                            publishedPackages.put(dataId,dataValue);
            }
            } catch(Exception ex) {
              conflogger.log(Level.WARNING, "Exception while fetching the table from the DB",ex);
            }
            while (configDataObj.hasNext()) {
                // Starts from the time taken once before the loop, so all new packages in one call
                // share the same ADDED_TIME.
                Long currentTime = time;
                HashMap jsonObj = (HashMap) pkgArr.get(count);
                Row row = (Row) configDataObj.next();
                Integer installAs = 0;
                String installUsing = null;
                installUsing = (String) jsonObj.get("installUsing");
                // installUsing maps to PRIVILEGE_OPTION: "runAsUser" 1, "systemUser" 2, any other
                // non-empty text 3, null or empty 0.
                if (installUsing != null && !installUsing.equals("")) {
                    if (installUsing.equals("runAsUser")) {
                        installAs = 1;
                    } else if (installUsing.equals("systemUser")) {
                        installAs = 2;
                    } else {
                        installAs = 3;
                    }
                } else {
                    installAs = 0;
                }
                Long publishPkgId = Long.parseLong(jsonObj.get("packageId").toString());
                // Keeps the first-publish time: if package 11 was added at T0 and the group is
                // modified later, 11 keeps T0 while a newly added 12 gets the current time.
                if (publishedPackages.containsKey(publishPkgId)) {
                     currentTime = publishedPackages.get(publishPkgId);
                }
                Row swPublishConfigRow = new Row("SWPublishPkgConfig");
                swPublishConfigRow.set("CONFIG_DATA_ID", row.get("CONFIG_DATA_ID"));
                swPublishConfigRow.set("PUBLISH_PACKAGE_ID",publishPkgId);
                swPublishConfigRow.set("ADDED_TIME",currentTime);
                // packageApproval must be an Integer; getSWIsValidPackDetails stores it that way.
                swPublishConfigRow.set("IS_APPROVAL_REQUIRED", (Integer) jsonObj.get("packageApproval"));
                swPublishConfigRow.set("PRIVILEGE_OPTION", installAs);
                configDo.addRow(swPublishConfigRow);
                // For run-as-user installs the entry must carry credentialDetails, or the lookup
                // below throws.
                if (installAs == 1) {
                    HashMap jsonObj2 = (HashMap) jsonObj.get("credentialDetails");
                    Long credentialId = Long.parseLong(jsonObj2.get("credentialID").toString());
                    String credentialUUID = (String) jsonObj2.get("credentialUUID");
                    // A credential id of -1 or a UUID of "--" means none was chosen, so no mapping
                    // row is added; an inactive credential is skipped too.
                    if (credentialId != -1 && !credentialUUID.equals("--")) {
                        if (SingleConfigUtil.getInstance().isUsedCredentialActive(credentialId, credentialUUID, 0L)) {
                            Row configDataCredMappingRow = new Row("ConfigDataCredMapping");
                            configDataCredMappingRow.set("CONFIG_DATA_ID", row.get("CONFIG_DATA_ID"));
                            configDataCredMappingRow.set("CREDENTIAL_ID", credentialId);
                            configDataCredMappingRow.set("CREDENTIAL_UUID", credentialUUID);
                            configDo.addRow(configDataCredMappingRow);
                        }
                    }
                }
                count = count + 1;
            }
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Caught exception while populatePublishConfigRow .", ex);
            throw new RuntimeException(ex);
        }
        return configDo;
    }

   

    
    /**
     * Maps a custom group to the Properties used by getTargetDOList and getValLogicType: group
     * name as the include value, resource id as its DN, domain name as the namespace.
     * GROUP_CATEGORY 1 or 5 gives environment type 11, 2 gives 12, and any other category gives
     * 10. Failures are logged, and the Properties come back empty or partly filled.
     */
    public static Properties setCustomGroupProps(Long group_resource_id) {
        Properties props = new Properties();
        try {
            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(group_resource_id);
            Integer group_category = (Integer) cgProps.get("GROUP_CATEGORY");
            int environmentType = 10;

            if (group_category == 1 || group_category == 5) {
                environmentType = 11;
            } else if (group_category == 2) {
                environmentType = 12;
            }

            // Properties rejects null values, so a group without NAME or DOMAIN_NAME stops filling
            // here and reaches the catch with some keys missing.
            props.put("includeValue", cgProps.get("NAME"));
            props.put("environmentType", environmentType);
            props.put("includeValueDN", group_resource_id.toString());
            props.put("environmentValue", cgProps.get("DOMAIN_NAME"));
            props.put("includeType_i18n", "CustomGroup");
            props.put("includeType", "CustomGroup");
            props.put("techSelectedCG", "");
        } catch (Exception ex) {
            conflogger.log(Level.WARNING, "Caught exception while setValidationLogicForm .", ex);
        }
        return props;
    }

    /**
     * Deletes a published group's collection after delete-mode validation, which needs
     * collectionId to match the group's collection in the database. Event 602 records success and
     * 603 failure; groupName is still empty in the failure event if the error came before the
     * group lookup.
     */
    public HashMap deletePublishGroup(Long customerId, Map groupDetails, DCUser dcUser) throws DCAPIException, SyMException {
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "SSP_Delete_Group";
        groupDetails = getSWIsValidPackDetails(groupDetails, DELETE_VALID);
        if (!(Boolean) groupDetails.get("validCollection")) {
            HashMap returnMap = new HashMap();
            returnMap.put("StatusMsg:", "Only valid custom groups can be deleted");
            oneLineLogData.put("REMARKS", "Only valid custom groups can be deleted");
            return returnMap;
        }
        SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, groupDetails);
        String groupName = "";
        String userName = dcUser.getName();
        try {
            boolean hasPermission = true;
            Long groupResourceId = Long.parseLong((String) groupDetails.get("groupResourceId"));
            // DC-SYSTEM-USER skips the permission check, as in modifyPackageToGroup.
            if (!userName.equalsIgnoreCase("DC-SYSTEM-USER")) {
                hasPermission = SSPUtil.isUserModifyOrPublishGroup(dcUser.getLoginID(), dcUser.getUserID(), groupResourceId);
            }
            if (!hasPermission) {
                oneLineLogData.put("REMARKS", "Failed since the user has no access to delete published group.");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "The user has no access to delete published group.", new String[0]);
            }
            HashMap returnMap = new HashMap();
            Long collectionId = Long.parseLong((String) groupDetails.get("collectionId"));
            Hashtable resMap = CustomGroupingHandler.getResourceProperties(groupResourceId);
            groupName = (String) resMap.get("NAME");
            oneLineLogData.put("GROUP_NAME", groupName);
            swDistributionLogger.log(Level.INFO, "######### In Deleting Published Group ( " + groupName + " )############");
            swDistributionLogger.log(Level.INFO, "Deleting the Collection Id : " + collectionId + ", GroupId  : " + groupResourceId);
            // The whole collection is deleted, which removes every package published to the group.
            ConfigurationUtil.getInstance().deleteConfiguration(collectionId, userName);
            DCEventLogUtil.getInstance().addEvent(602, userName, null, "dc.sd.ssp.distributed_group_deleted", groupName, false, customerId);
            // status 0 marks success; errors are thrown, not returned as a status.
            returnMap.put("status", 0);
            returnMap.put("statusMsg", I18N.getMsg("dc.sd.ssp.distributed_group_deleted", new Object[]{groupName}));
            oneLineLogData.put("REMARKS", "SUCCESS");
            return returnMap;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while publishPackage :", ex);
            DCEventLogUtil.getInstance().addEvent(603, userName, null, "dc.sd.ssp.distributed_group_deleted_error", groupName, false, customerId);
            oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
    }

    /**
     * Lists custom groups for the publish picker. Users managing all computers get the unscoped
     * list, others only groups in their scope. Any failure, including a null publishTypeStr,
     * returns status -1 instead of throwing.
     */
    public HashMap getCustomGroupList(String searchValue, String publishTypeStr, DCUser dcUser) throws DCAPIException, SyMException {
        HashMap returnMap = new HashMap();
        try {
            int publishType = COMPUTER;
            if (publishTypeStr.equalsIgnoreCase("user")) {
                publishType = USER;
            }
            boolean isAllManagedCompUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
            if (isAllManagedCompUser) {
                returnMap.putAll(SSPUtil.getCustomGroupDetailsForAllComputerUser(searchValue, publishType));
            } else {
                returnMap.putAll(SSPUtil.getCustomGroupDetailsForScopedUser(searchValue, publishType, dcUser));
            }
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while publishPackage :", ex);
            returnMap.put("status", -1);
        }
        return returnMap;
    }

    /**
     * modifyPermission is true for an SWDeploy_Admin managing all computers, or for a scoped
     * SWDeploy_Admin whose scoped group list contains groupResourceID; it is false for everyone
     * else. Lookup failures throw INTERNAL_SERVER_ERROR.
     */
    public HashMap publishedGroupAccessCheck(Long groupResourceID, DCUser dcUser) throws DCAPIException {
        HashMap returnMap = new HashMap();
        Boolean access = false;
        Long loginId = dcUser.getLoginID();
        try {
            Boolean isSWDeployAdmin = DCCoreUserHandler.isUserInRole(loginId, "SWDeploy_Admin");
            boolean isAllManagedCompUser = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            if (isAllManagedCompUser && isSWDeployAdmin) {
                access = true;
            } else if (isSWDeployAdmin) {
                // Fetched with an empty search string and publish type 1, the value of COMPUTER.
                ArrayList cgList = SelfServicePortalUtil.getCustomGroupListForScopedUser("", 1, loginId, dcUser.getUserID());
                if (cgList.contains(groupResourceID)) {
                    access = true;
                }
            }
            returnMap.put("modifyPermission", access);
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception in publishedGroupAccessCheck :", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return returnMap;
    }

    /**
     * Removes a package from one group after a permission check that, unlike modify and delete,
     * has no DC-SYSTEM-USER bypass. A collection holding one package or none is refused with
     * NOT_ACCEPTABLE instead of being disassociated.
     */
    public HashMap disassociatePackageFromGroup(Map publishDetails, Long customerId, DCUser dcUser) throws Exception {
        try {
            Long groupResourceId = Long.parseLong(publishDetails.get("groupResourceId").toString());
            boolean hasPermission = SSPUtil.isUserModifyOrPublishGroup(dcUser.getLoginID(), dcUser.getUserID(), groupResourceId);
            if (!hasPermission) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "The user has no access to disassociate package from published groups.", new String[0]);
            }
            HashMap returnMap = new HashMap();
            Long collectionId = Long.parseLong(publishDetails.get("collectionId").toString());
            int pkgCount = new SWPublishPkgHandler().getPublishPkgCount(collectionId);
            if (pkgCount <= 1) {
                throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.DISASSOCIATE_PACKAGE, I18N.getMsg("dc.sd.ssp.not_todelete_allpkg_group", new Object[0]), new String[0]);
            } else {
                returnMap.putAll(SSPUtil.disassociatePkgFromGroup(publishDetails, customerId, dcUser));
                return returnMap;
            }
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while publishPackage :", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Delegates removal across several groups to SSPUtil. Any DCAPIException is logged with the
     * access-denied remark and rethrown; other exceptions return status -1 instead of propagating.
     * The finally block logs the record in every case.
     */
    public HashMap multipleDisassociatePackage(Map publishDetails, Long customerId, DCUser dcUser) throws Exception, DCAPIException {
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "SSP_Disassociate_Pkg";
        SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, publishDetails);
        HashMap returnMap = new HashMap();
        try {
            returnMap.putAll(SSPUtil.disassociatePkgFromMultipleGroups(publishDetails, customerId, dcUser));
            oneLineLogData.put("REMARKS", "SUCCESS");
        } catch (DCAPIException ex) {
            oneLineLogData.put("REMARKS", "Failed since the user has no access to disassociate package from published groups.");
            throw ex;
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while multipleDisassociatePackage :", ex);
            returnMap.put("status", -1);
            oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            return returnMap;
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return returnMap;
    }

    /**
     * Returns SSPUtil's group details for one collection, or status -1 when the lookup fails.
     */
    public HashMap publishedGroupDetails(Long collectionId) {
        HashMap returnMap = new HashMap();
        try {
            returnMap.putAll(SSPUtil.getCGDetailsUsingCollectionId(collectionId));
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while multipleDisassociatePackage :", ex);
            returnMap.put("status", -1);
        }
        return returnMap;
    }

    /**
     * Returns SSPUtil's portal message parameters, or status -1 on failure.
     */
    public HashMap sspMessageParams() {
        HashMap returnMap = new HashMap();
        try {
            returnMap.putAll(SSPUtil.sspMessageParams());
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while multipleDisassociatePackage :", ex);
            returnMap.put("status", -1);
        }
        return returnMap;
    }

    /**
     * Returns the packages already published to the group under addedPackages, with groupName and
     * the given collectionId. A failure sets status -1, which mergeNewPackWithExistPack treats as
     * an error.
     */
    public HashMap modifyGroupDetails(Long customerId, Long groupResourceId, Long collectionId) {
        HashMap returnMap = new HashMap();
        List availablePkgList = null;
        List addedPkgList = null;
        try {
            SWPackageUtil swUtil = SWPackageUtil.getInstance();
            PackageService sswService = new PackageService();
            ArrayList pkgTypeList = new ArrayList();
            pkgTypeList.add(1);
            pkgTypeList.add(2);
            pkgTypeList.add(3);
            pkgTypeList.add(4);
            pkgTypeList.add(DEBIAN_PACKAGE);
            // Only this lookup and the group-name lookup affect the result; the type list built
            // above is not passed anywhere.
            addedPkgList = new SWPublishPkgHandler().getSwAddedPackages(groupResourceId);
            returnMap.put("addedPackages", addedPkgList);
            Hashtable resourceDetails = CustomGroupingHandler.getResourceProperties(groupResourceId);
            returnMap.put("groupName", resourceDetails.get("NAME"));
            returnMap.put("collectionId", collectionId);
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while multipleDisassociatePackage :", ex);
            returnMap.put("status", -1);
        }
        return returnMap;
    }

    /**
     * Wraps SSPUtil's published-status lookup; publishPackageToGroup reads cgSelected and
     * collectionId from the result. A failure is thrown as EXPECTATION_FAILED with
     * SW_INTERNAL_ERROR rather than returned.
     */
    public HashMap customGroupPublished(Long customerId, Long groupResourceId) throws DCAPIException {
        HashMap returnHash = new HashMap();
        try {
            returnHash.putAll(SSPUtil.customGroupPublishedStaus(customerId, groupResourceId));
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while multipleDisassociatePackage :", ex);
            returnHash.put("status", -1);
            throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return returnHash;
    }

    /**
     * The message is shown until any non-empty value is stored under RUN_AS_USER_MESSAGE for the
     * user; the stored text itself is not inspected.
     */
    public Map getRunAsUserDetails(DCUser dcUser) throws Exception {
        Map notificationDetails = new HashMap();
        boolean show = true;
        long userid = dcUser.getUserID();
        String runAsUserValue = SyMUtil.getUserParameter(userid, RUN_AS_USER_MESSAGE);
        if (runAsUserValue != null && !runAsUserValue.isEmpty()) {
            show = false;
        }
        notificationDetails.put("isShowRunAsUserMessage", show);
        return notificationDetails;
    }

    /**
     * Stores "true" or "false" as the user's parameter; a SyMException is logged and reported as
     * status "failed" instead of thrown.
     */
    public Map setRunAsUserDetails(DCUser dcUser, boolean show) {
        Map returnMap = new HashMap();
        String status = "failed";
        try {
            SyMUtil.updateUserParameter(dcUser.getUserID(), RUN_AS_USER_MESSAGE, String.valueOf(show));
            status = "success";
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception while updating ShowRunAsUserMessage details in userparams table for user id = " + dcUser.getUserID() + ". ", ex);
        }
        returnMap.put("status", status);
        return returnMap;
    }

    /**
     * Works on the caller's map and returns it, setting validCollection and, if any package
     * survives, replacing packageDetails. Create mode needs no collection; modify and delete need
     * the request's collectionId to equal the group's collection in the database. Delete mode
     * skips package filtering. Each package is checked against its database row. Any exception
     * becomes CONFIG_INTERNAL_ERROR.
     */
    public static Map getSWIsValidPackDetails(Map publishDetails, int isCreateOrModifyOrDelete) throws DCAPIException {
        ArrayList packDetailsList = new ArrayList();
        try {
            Long collectionIdFromDB = null, collectionId = null;
            // Without collectionId in the request, isValidCollection stays false, so only create
            // mode can succeed.
            if (publishDetails.containsKey("collectionId")) {
                collectionIdFromDB = new SWPublishPkgHandler().getCollectionIdforCG(Long.parseLong(publishDetails.get("groupResourceId").toString()));
                collectionId = Long.parseLong(publishDetails.get("collectionId").toString());
            }
            boolean isValidCollection = collectionIdFromDB != null && collectionId != null && collectionIdFromDB.equals(collectionId);
            if ((isValidCollection && isCreateOrModifyOrDelete == MODIFY_VALID) || (isCreateOrModifyOrDelete == CREATE_VALID)) {
                ArrayList packDetails = (ArrayList) publishDetails.get("packageDetails");
                ArrayList packDetailsId = new ArrayList();
                ArrayList packDetailsFinal = new ArrayList();
                Long packIds; 
                for (int index = 0; index < packDetails.size(); index++) {
                    Map packMap = (HashMap) packDetails.get(index);
                    // The merged approval flag is 1 when any entry for the same package id has
                    // approval 1, and only outside MSP or SaaS; there it is always 0. Entries [{5,
                    // 0}, {5, 1}] outside MSP become one entry {5, 1}.
                    Integer isDuplicateApprove = 0;
                    packIds = Long.parseLong(packMap.get("packageId").toString());
                    if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
                        Long packIdsInner;
                        for (int innerIndex = 0; innerIndex < packDetails.size(); innerIndex++) {
                            Map packMapInner = (HashMap) packDetails.get(innerIndex);
                            packIdsInner = Long.parseLong(packMapInner.get("packageId").toString());
                            Integer isApprovedPackInner = (Integer) packMapInner.get("packageApproval");
                            if (packIds.equals(packIdsInner) && 1 == isApprovedPackInner) {
                                isDuplicateApprove = 1;
                                break;
                            }
                        }
                    }
                    // An id already seen is dropped; only the first map for each id is kept, with
                    // the merged approval and a Long packageId written into it.
                    if (packDetailsId.contains(packIds)) {
                    }
                    else {
                        packDetailsId.add(packIds);
                        packMap.put("packageId",packIds);
                        packMap.put("packageApproval", isDuplicateApprove);
                        packDetailsFinal.add(packMap);
                    }
                }
                packDetails = packDetailsFinal;
                packIds = null;
                Integer packConfigType = Integer.parseInt(publishDetails.get("configType").toString());
                Integer groupType = ResourceDataProvider.getGroupType(Long.parseLong(publishDetails.get("groupResourceId").toString()));
                // If the request's configType differs from the group's type, no package is kept,
                // and validCollection ends false.
                if (groupType != null && packConfigType != null && groupType.equals(packConfigType)) {
                    for (int index = 0; index < packDetails.size(); index++) {
                        Map packMap = (HashMap) packDetails.get(index);
                        packIds = Long.parseLong(packMap.get("packageId").toString());
                        Integer isApprovedPack = (Integer) packMap.get("packageApproval");
                        Row swPackRow = SWPackageUtil.getInstance().getPackageRow(packIds);
                        // Packages with no database row are dropped without error.
                        if (swPackRow != null) {
                            Long packIdFromDO = (Long) swPackRow.get("PACKAGE_ID");
                            Integer packPlatFormFromDO = (Integer) swPackRow.get("OS_PLATFORM");
                            boolean isAppxPack = new SWPublishPkgHandler().isAppxPkg(packIdFromDO);
                            boolean isSDPIntegrated = SolutionUtil.getInstance().getSDPIntegrationMode();
                            // Accepted when OS_PLATFORM is 1, the package is not Appx or
                            // configType is 2, and approval is 0 or (approval 1, not MSP or SaaS,
                            // SDP integration on); also accepted when OS_PLATFORM is 2 with
                            // configType 1 and approval 0. For example, an OS_PLATFORM 2 package
                            // under configType 2 is rejected.
                            boolean isValidPackage = (packPlatFormFromDO == 1) && (!isAppxPack || (isAppxPack && packConfigType == 2)) &&
                                    (isApprovedPack == 0 || (isApprovedPack == 1 && (!CustomerInfoUtil.getInstance().isMSPorSAS() && isSDPIntegrated) ) );
                            isValidPackage = isValidPackage || packPlatFormFromDO == 2 && packConfigType == 1 && isApprovedPack == 0;
                            if (isValidPackage) {
                                packMap.put("packageId", packIdFromDO);
                                packMap.put("packageApproval", isApprovedPack);
                                packDetailsList.add(packMap);
                            }
                        }
                    }
                }
                // packageDetails is replaced only when a package survives; otherwise the original
                // list stays and validCollection is false.
                if (!packDetailsList.isEmpty()) {
                    publishDetails.put("packageDetails", packDetailsList);
                    publishDetails.put("validCollection", true);
                } else {
                    publishDetails.put("validCollection", false);
                }
            }
            else if(isValidCollection && isCreateOrModifyOrDelete == DELETE_VALID) {
                publishDetails.put("validCollection",true);
            }
            else {
                publishDetails.put("validCollection",false);
            }
            return publishDetails;
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while getting package details :", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Merges new packages into the group's existing collection. An input package already published
     * only updates its approval flag; others are appended, and the combined list goes to
     * modifyPackageToGroup. Existing [11 approval 0] with input [11 approval 1, 12 approval 0]
     * sends [11 approval 1, 12 approval 0]. Only groupResourceId, configType, packageDetails and
     * collectionId are passed on, so flags such as isFromAutoPublish are not.
     */
    public HashMap mergeNewPackWithExistPack(Long customerId, Long userId, String userName, Long loginId, Long groupid, Map publishDetails,
            Map modifiedGroupStatusMap, JSONObject oneLineLogData) throws Exception {
        HashMap returnMap = new HashMap();
        try {
            Long collectionId = Long.parseLong(modifiedGroupStatusMap.get("collectionId").toString());
            HashMap publishedPkgs = modifyGroupDetails(customerId, groupid, collectionId);
            if (publishedPkgs.containsKey("status")) {
                throw new Exception("Failed to fetch the published packages of the group");
            }
            ArrayList addedPackagesList = (ArrayList) publishedPkgs.get("addedPackages");
            // A group with no published packages returns an empty map and publishes nothing.
            if (addedPackagesList == null || addedPackagesList.isEmpty()) {
                return returnMap;
            }
            List packageDetailsAppend = new ArrayList();
            packageDetailsAppend.addAll(addedPackagesList);
            ArrayList pkgArrModified = new ArrayList();
            ArrayList packageDetails = (ArrayList) publishDetails.get("packageDetails");
            boolean isApproveDiffer = false;
            for (int index = 0; index < packageDetails.size(); index++) {
                HashMap packFromInput = (HashMap) packageDetails.get(index);
                boolean isPublishedPackage = false;
                for (int innerIndex = 0; innerIndex < packageDetailsAppend.size(); innerIndex++) {
                    HashMap packFromDB = (HashMap) packageDetailsAppend.get(innerIndex);
                    // Ids and approvals are compared as strings, so a Long id from validation
                    // matches the same id in any numeric or string form.
                    if (packFromInput.get("packageId").toString().equals(String.valueOf(packFromDB.get("packageId").toString()))) {
                        isPublishedPackage = true;
                        if (!packFromInput.get("packageApproval").toString().equals(String.valueOf(packFromDB.get("packageApproval").toString()))) {
                            isApproveDiffer = true;
                            // The database copy is updated in place, so the merged list carries
                            // the new approval value.
                            packFromDB.put("packageApproval", packFromInput.get("packageApproval"));
                            packageDetailsAppend.set(innerIndex, packFromDB);
                        }
                        break;
                    }
                }
                if (!isPublishedPackage) {
                    pkgArrModified.add(packFromInput);
                }
            }

            // Nothing new and no approval change returns "already published" without touching the
            // collection.
            if (pkgArrModified.isEmpty() && !isApproveDiffer) {
                returnMap.put("StatusMsg:", " packages are already published");
                oneLineLogData.put("REMARKS", "Packages are already published");
                return returnMap;
            }
            packageDetailsAppend.addAll(pkgArrModified);
            Map groupMap = new HashMap();
            // The cast requires groupResourceId to be a String here, as modifyPackageToGroup also
            // expects.
            groupMap.put("groupResourceId", (String) publishDetails.get("groupResourceId"));
            groupMap.put("configType", (Integer) publishDetails.get("configType"));
            groupMap.put("packageDetails", packageDetailsAppend);
            groupMap.put("collectionId", String.valueOf(modifiedGroupStatusMap.get("collectionId")));
            // modifyPackageToGroup validates the merged list again in modify mode and writes its
            // own one-line log entry.
            return modifyPackageToGroup(customerId, groupMap, userId, userName, loginId);
        } catch (Exception ex) {
            swDistributionLogger.log(Level.WARNING, "Exception while merging new package with existing package details :", ex);
            throw ex;
        }

    }

    /**
     * Returns the customer's portal shortcut icon as the body of a 200 response. The stored path
     * is relative and is prefixed with the client data parent directory. The file is read fully
     * into memory in 4096-byte chunks, and the stream is closed in finally even if reading fails.
     * Any failure becomes INTERNAL_SERVER_ERROR carrying the exception message.
     */
    public Response getShortcutIcon(Long customerID) throws DCAPIException {
        try {
            String imagePath = new SSPUtil().getSSPIconPath(customerID);
            imagePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + imagePath;
            InputStream fileInputStream = ApiFactoryProvider.getFileAccessAPI().readFile(imagePath);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int temp;
            byte[] bytes = new byte[4096];
            try {
                while ((temp = fileInputStream.read(bytes, 0, bytes.length)) != -1) {
                    outputStream.write(bytes, 0, temp);
                }
            } finally {
                fileInputStream.close();
            }
            return Response.ok(outputStream.toByteArray()).build();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while reading the ssp shortcut icon", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, e.getMessage(), new String[0]);
        }
    }
}
