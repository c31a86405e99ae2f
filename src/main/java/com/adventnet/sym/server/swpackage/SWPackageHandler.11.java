package com.adventnet.sym.server.swpackage;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.swpackage.SWPublishTRAction;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class SWPackageHandler implements SDConstants {

    private static Logger out = Logger.getLogger("SWDeploymentLogger");

    public HashMap restorePackagesFromArchivedState(ArrayList archivePkgList, DCUser dcUser) throws DCAPIException {
        HashMap resultMap = new HashMap();
        String pkgNames = "";
        org.json.simple.JSONObject oneLineLogData = new org.json.simple.JSONObject();
        String loggerAction = "Restore_Archived_Packages";
        HashMap inputMap = new HashMap();
        inputMap.put("archivedPackageIds", archivePkgList);
        try {

            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, inputMap);
            String dcUserName = dcUser.getName();
            SelectQuery restorePkgsFromArchivedStateQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_NAME"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_STATE"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PKG_STATE_MODIFIED_TIME"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "DB_UPDATED_TIME"));
            Criteria cri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), archivePkgList.toArray(), QueryConstants.IN);
            // Only rows in state 1 are picked, and line 78 moves them to state 0. Unknown ids and
            // rows in other states are silently left out.
            cri = cri.and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(1), QueryConstants.EQUAL));
            restorePkgsFromArchivedStateQuery.setCriteria(cri);
            DataObject swArchivePkgDO = DataAccess.get(restorePkgsFromArchivedStateQuery);
            if (swArchivePkgDO != null && !swArchivePkgDO.isEmpty()) {

                Iterator itr = swArchivePkgDO.getRows("SWPackage");
                while (itr.hasNext()) {
                    Row swArchivePkgRow = (Row) itr.next();
                    String pkgName = (String) swArchivePkgRow.get("PACKAGE_NAME");
                    swArchivePkgRow.set("PACKAGE_STATE", Integer.valueOf(0));
                    swArchivePkgRow.set("PKG_STATE_MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
                    swArchivePkgRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                    swArchivePkgDO.updateRow(swArchivePkgRow);
                    pkgNames = pkgNames + "," + pkgName;
                }
                // All changed rows are written in a single update after the loop, not one at a
                // time.
                DBHandlerFactoryProvider.getDBHandler().update(swArchivePkgDO);
                // At least one row was appended, so pkgNames starts with a comma. ",a,b" becomes
                // "a,b".
                pkgNames = pkgNames.substring(1);
                out.log(Level.INFO, "Successfully Restored the packages from Archived Stage {0}", new Object[]{archivePkgList});
                resultMap.put("status", "success");
                if (!pkgNames.equalsIgnoreCase("")) {
                    String message = pkgNames;
                    DCEventLogUtil.getInstance().addEvent(602, dcUserName, null, "dc.sd.packageleanup.restored.packages", message, true);
                }

            } else {
                // No matching rows is reported in the status text, not as an exception.
                resultMap.put("status", "Package is not in Archive state or PackageId doesn't exist");
            }
            oneLineLogData.put("REMARKS", "Success");
        } catch (Exception e) {
            out.log(Level.WARNING, "Got exception in restorePackagesFromArchivedState::", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            resultMap.put("status", "Failed");
            // Any failure surfaces as BAD_REQUEST with an internal-error code. resultMap is not
            // returned in that case.
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        } finally {
            // The one-line security log is written on success, on no match and on failure alike.
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return resultMap;
    }

    /**
     * Returns one of two shapes, and callers must tell them apart. If any row is excluded, the
     * result is a map holding only "isExclude" -> true. Otherwise it maps each COLLECTION_ID to a
     * CONFIG_DATA_ID. A null type, SSP or TRASH skips the exclusion check entirely.
     */
    public HashMap getAssociatedConfigTrashSSPUDTDetailsForPkg(SelectQuery query, String cfgUdtTrashSsp) throws Exception {

        Connection conn = null;
        DataSet ds = null;
        Boolean isExcludePkg = false;
        HashMap collCfgDataIdMap = new HashMap();
        HashMap isExcludeMap = new HashMap();
        ArrayList<Integer> configStatusList = new ArrayList(Arrays.asList(1, 9, 4, 6, 75));
        try {

            // Sets the thread-local flag to skip customer filtering before the query runs.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            if (cfgUdtTrashSsp != null && !cfgUdtTrashSsp.equalsIgnoreCase("SSP") && !cfgUdtTrashSsp.equalsIgnoreCase("TRASH")) {
                query.addJoin(new Join("Collection", "CollectionApplyType", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("CollectionApplyType", "COLLECTION_ID"));
                query.addSelectColumn(Column.getColumn("CollectionApplyType", "APPLY_AT_STARTUP_LOGON"));
                query.addSelectColumn(Column.getColumn("CollectionApplyType", "APPLY_AT_REFRESH"));
                query.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
                query.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
            }
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            Long collectionId;
            Long configDataId;
            while (ds.next()) {
                collectionId = (Long) ds.getValue("COLLECTION_ID");
                configDataId = (Long) ds.getValue("CONFIG_DATA_ID");
                // A collection with several config rows keeps only the last CONFIG_DATA_ID read.
                collCfgDataIdMap.put(collectionId, configDataId); //collection association details(Trash, SSP) keep information on collectionId and configDataId
                if (cfgUdtTrashSsp != null && !cfgUdtTrashSsp.equalsIgnoreCase("SSP") && !cfgUdtTrashSsp.equalsIgnoreCase("TRASH")) {
                    // The apply-type join is a left join, so these flags can be null; null counts
                    // as 0.
                    Integer startupOrLogOn = ((Integer) ds.getValue("APPLY_AT_STARTUP_LOGON") == null) ? 0 : (Integer) ds.getValue("APPLY_AT_STARTUP_LOGON");
                    Integer applyAtReferesh = (ds.getValue("APPLY_AT_REFRESH") == null) ? 0 : (Integer) ds.getValue("APPLY_AT_REFRESH");
                    Integer collectionStatus = (Integer) ds.getValue("STATUS");
                    Long pkgId = (Long) ds.getValue("PACKAGE_ID");
                    Long collId = (Long) ds.getValue("COLLECTION_ID");
                    // The row is excluded if it applies at startup/logon or refresh, or if its
                    // status is outside configStatusList. A null STATUS is never in the list, so
                    // it also excludes.
                    if (startupOrLogOn == 1 || applyAtReferesh == 1 || !configStatusList.contains(collectionStatus)) {
                        isExcludePkg = true;
                        HashMap excludeDetails = new HashMap();
                        excludeDetails.put("collectionId", collId);
                        excludeDetails.put("startupOrLogOn", startupOrLogOn);
                        excludeDetails.put("applyAtReferesh", applyAtReferesh);
                        excludeDetails.put("collectionStatus", collectionStatus);
                        excludeDetails.put("PackageId", pkgId);
                        out.log(Level.INFO, "Configuration is not yet completed So Skipped the Configuration::{0}", new Object[]{excludeDetails});
                        isExcludeMap.put("isExclude", isExcludePkg);
                    }
                }

            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Got exception in getAssociatedConfigTrashSSPUDTDetailsForPkg::", e);
            throw e;
        } finally {
            // If getting the connection or running the query failed, ds or conn is still null. The
            // resulting exception is only logged here, so the original exception still propagates.
            try {
                ds.close();
                conn.close();
            } catch (Exception e) {
                out.log(Level.WARNING, "Exception while closing connection:", e);
            }
        }

        if (isExcludePkg) {
            return isExcludeMap;
        } else {
            return collCfgDataIdMap;  //return collection details with configDataId
        }
    }

    /**
     * Merges resultTempMap into cfgTrashSspUdtMap, mutating and returning that same map. For
     * example, {5:10} merged into {5:[7]} gives {5:[7,10]}.
     */
    public HashMap getCollectionDetailsForPkgs(HashMap<Long, Long> resultTempMap, HashMap cfgTrashSspUdtMap) throws Exception {
        try {
            for (Long collectionId : resultTempMap.keySet()) {
                Long configDataId = resultTempMap.get(collectionId);
                if (cfgTrashSspUdtMap.containsKey(collectionId)) {
                    ArrayList configDataIdList = (ArrayList) cfgTrashSspUdtMap.get(collectionId);
                    configDataIdList.add(configDataId);
                    cfgTrashSspUdtMap.put(collectionId, configDataIdList);
                } else {
                    ArrayList configDataIdList = new ArrayList();
                    configDataIdList.add(configDataId);
                    cfgTrashSspUdtMap.put(collectionId, configDataIdList);
                }
            }
            return cfgTrashSspUdtMap; //return collections details and configDataId for Trash, SSP
        } catch (Exception e) {
            out.log(Level.WARNING, "Got exception in getCollectionDetailsForPkgs::", e);
            throw e;
        }
    }

    /**
     * Inserts the row if the name is absent, otherwise updates it. The cache is written only after
     * the DB update succeeds. Errors are logged and not rethrown.
     */
    public void addOrUpdateSdParams(String paramName, String paramValue) {
        try {

            Criteria criteria = new Criteria(Column.getColumn("SdParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject SDPARAMSDO = DataAccess.get("SdParams", criteria);
            Row systemParamRow = SDPARAMSDO.getRow("SdParams");
            if (systemParamRow == null) {
                systemParamRow = new Row("SdParams");
                systemParamRow.set("PARAM_NAME", paramName);
                systemParamRow.set("PARAM_VALUE", paramValue);
                SDPARAMSDO.addRow(systemParamRow);
                out.log(Level.INFO, "Parameter added in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            } else {
                systemParamRow.set("PARAM_VALUE", paramValue);
                SDPARAMSDO.updateRow(systemParamRow);
                out.log(Level.INFO, "Parameter updated in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            }
            SyMUtil.getPersistence().update(SDPARAMSDO);
            addOrUpdateSDParamsCache(paramName, paramValue);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while updating Parameter: {0} in DB... {1}", new Object[]{paramName, ex});
        }
    }

    /**
     * Falls back to the DB when the cached value is missing, blank or the literal "null". Whatever
     * the DB returns, null included, is then written back to the cache.
     */
    public String getFromSDParams(String paramKey) {
        String paramValue = CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").get(paramKey);
        // Because of this check, a stored blank value is read from the DB on every call.
        if (paramValue == null || paramValue.equals("null") || paramValue.trim().length() <= 0) {
            paramValue = getSdParameterFromDB(paramKey);
            addOrUpdateSDParamsCache(paramKey, paramValue);
        }
        return paramValue;
    }

    /**
     * Returns null both when no row exists and when the lookup throws.
     */
    public String getSdParameterFromDB(String paramKey) {
        try {
            DataObject sdParamsDO = DataAccess.get("SdParams", new Criteria(Column.getColumn("SdParams", "PARAM_NAME"), paramKey, QueryConstants.EQUAL));
            Row sdParamRow = sdParamsDO.getRow("SdParams");
            if (sdParamRow == null) {
                return null;
            }
            return (String) sdParamRow.get("PARAM_VALUE");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while retrieving Parameter: {0} in DB... {1}", new Object[]{paramKey, ex});
        }
        return null;
    }

    public void deleteSdParam(String paramKey) {
        try {
            // The cache entry is removed before the DB delete, so it is gone even if the delete
            // fails.
            deleteSdParamFromCache(paramKey);
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), paramKey, QueryConstants.EQUAL, false);
            com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while deleting Parameter: {0} in DB... {1}", new Object[]{paramKey, ex});
        }
    }

    private void addOrUpdateSDParamsCache(String paramKey, String paramValue) {
        try {
            CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").put(paramKey, paramValue);
        } catch (Exception e) {
            // If the put fails, the key is removed so that a stale cached value does not linger.
            CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").removeCache(paramKey);
        }
    }

    private void deleteSdParamFromCache(String paramKey) {
        CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").removeCache(paramKey);
    }

    /**
     * Only users in the SWDeploy_Write role get past the check. Others get false and nothing
     * changes.
     */
    public boolean restoreArchivedPackagesFromTrashCfg(Long CollnId, DCUser dcUser) throws Exception {
        ArrayList PkgIdsListFromTrash = new ArrayList();
        HashMap resultMap = new HashMap();
        boolean status = false;

        try {
            Boolean sdWriteUser = DMUserHandler.isUserInRole(dcUser.getLoginID(), "SWDeploy_Write");
            if (sdWriteUser) {
                String tableName = "Collection";
                SelectQuery query = new SelectQueryImpl(new Table(tableName));
                query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ConfigData", "SWPackageConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("SWPackageConfig", "SWPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
                // Restricts to collection state 3 with the given id, joined down to packages that
                // are in state 1.
                Criteria collStateCri = new Criteria(new Column("Collection", "COLLECTION_STATE"), 3, QueryConstants.EQUAL);
                Criteria collIdCrit = new Criteria(new Column("Collection", "COLLECTION_ID"), CollnId, QueryConstants.EQUAL);
                Criteria archivedCrit = new Criteria(new Column("SWPackage", "PACKAGE_STATE"), 1, QueryConstants.EQUAL);
                collIdCrit = collIdCrit.and(collStateCri).and(archivedCrit);
                query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
                query.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
                query.setCriteria(collIdCrit);
                DataObject pkgDoFromTrash = DataAccess.get(query);
                if (pkgDoFromTrash != null && !pkgDoFromTrash.isEmpty()) {
                    Iterator iterator = pkgDoFromTrash.getRows("SWPackage");
                    while (iterator.hasNext()) {
                        Row packageRow = (Row) iterator.next();
                        PkgIdsListFromTrash.add(packageRow.get("PACKAGE_ID"));
                    }
                }
                if (PkgIdsListFromTrash != null && !PkgIdsListFromTrash.isEmpty()) {
                    resultMap = restorePackagesFromArchivedState(PkgIdsListFromTrash, dcUser);
                }
                // If no packages matched, resultMap stays empty and its status reads as "null", so
                // the method returns false.
                if (String.valueOf(resultMap.get("status")).equalsIgnoreCase("success")) {
                    out.log(Level.INFO, "Packages are restored from Trash Configuration:: CollectionId-->{0}::PackageIds-->{1}", new Object[]{CollnId, PkgIdsListFromTrash});
                    status = true;
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Caught exception in restoreArchivedPackagesFromTrashCfg");
            throw e;
        }
        return status;
    }

    public HashMap removeArchivedPackagesFromTrash(ArrayList deletePkgsList, DCUser dcUser) throws Exception {
        String pkgNames = "";
        HashMap statusMap = new HashMap();
        ArrayList retainPkgsList = new ArrayList();
        try {
            SelectQuery trashQuery = null;
            HashMap trashResultTemp;
            HashMap trashResultMap = new HashMap();
            HashMap olderPkgsMap = new HashMap();
            for (int iter = 0; iter < deletePkgsList.size(); iter++) {
                trashResultTemp = new HashMap();
                Long swPackageId = (Long) deletePkgsList.get(iter);
                boolean isUserCandelete = isUserHavingPermission(dcUser.getUserID(), swPackageId);
                // DC-SYSTEM-USER deletes regardless of permission. Other users without permission
                // have their packages kept and only logged.
                if (!dcUser.getName().equals("DC-SYSTEM-USER") && !isUserCandelete) {
                    retainPkgsList.add(swPackageId);
                }
                else {
                    String pkgName = SWPackageUtil.getInstance().getPackageName(swPackageId);
                    pkgNames = pkgNames + "," + pkgName;
                    trashQuery = getAssociatedTrashDO(swPackageId, true);
                    trashQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
                    // With "TRASH" the exclusion check is skipped, so this always returns the
                    // collection map.
                    trashResultTemp = getAssociatedConfigTrashSSPUDTDetailsForPkg(trashQuery, "TRASH");
                    trashResultMap = getCollectionDetailsForPkgs(trashResultTemp, trashResultMap);
                }
            }
            // pkgNames stays empty when every package was retained or the input list was empty.
            pkgNames = pkgNames.equals("") ? "" : pkgNames.substring(1);
            olderPkgsMap.put("TRASH", trashResultMap);
            // Runs even when trashResultMap is empty.
            boolean removedStatus = CollectionUtil.disassociatePackagesFromConfigUDTSSPTrash(olderPkgsMap, dcUser);
            if (removedStatus) {
                out.log(Level.INFO, "archived packages disassociated from trash:: CollectionMap-->{0}::PackageIds-->{1}", new Object[]{olderPkgsMap, deletePkgsList});
            }
            if (retainPkgsList != null && !retainPkgsList.isEmpty()) {
                out.log(Level.INFO, "Retain archived packages user who don't have permission to delete :: RetainPkgsList-->{0}::UserId-->{1}", new Object[]{retainPkgsList, dcUser.getUserID()});
            }
            statusMap.put("pkgNames", pkgNames);
            statusMap.put("status", removedStatus);

        } catch (Exception e) {
            out.log(Level.WARNING, "Caught exception in removeArchivedPackagesFromTrash:: ", e);
            throw e;
        }
        return statusMap;
    }

    public static String maskNetworkPathForLogs(String networkPath) {
        // Drops one trailing backslash so that \\srv\share\ still yields share as the last
        // segment. A null path throws NullPointerException here.
        networkPath = networkPath.endsWith("\\") ? networkPath.substring(0, (networkPath).length() - 1) : networkPath;
        // Matches a UNC path: group 2 is the server name and group 5 is the text after the last
        // backslash, or null when there is none. For example, \\srv\share\dir gives srv and dir.
        Pattern sharePathPattern = Pattern.compile("^\\\\\\\\(([^\\\\\\n]+))(([^\\n]*\\\\([^\\n]*)$)|$)");
        Matcher matcher = sharePathPattern.matcher(networkPath);
        if (matcher.find()) {
            String serverName = matcher.group(2);
            String lastDir = (matcher.group(5) == null) ? "" : matcher.group(5); //No i18n
            // Hides everything between the server and the last segment. \\srv\share\dir becomes
            // \\srv*****dir, and \\srv becomes \\srv*****. A path not starting with two
            // backslashes is returned unchanged.
            return "\\\\" + serverName + "*****" + lastDir; //No i18n
        }
        return networkPath;
    }

    public static boolean checkPackageScope(HttpServletRequest request) {
        // Parsed outside the try, so a missing or non-numeric customGroupId throws to the caller
        // instead of returning false.
        Long cgId = Long.parseLong(request.getParameter("customGroupId"));

        try {
            DerivedTable table = SWPublishTRAction.scopedCG(SYMClientUtil.getLoginId(request), CustomerInfoUtil.getInstance().getCustomerId());
            SelectQuery query = (SelectQuery) table.getSubQuery();
            // Narrows the user's scoped custom groups to the requested one. Only existence
            // matters, so the range fetches a single row.
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, QueryConstants.EQUAL)));
            query.addSortColumn(new SortColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"), true));
            query.setRange(new Range(0, 1));
            DataObject resultDO = DataAccess.get(query);
            if (resultDO.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Caught exception in checking scope for published packages:: ", e);
            return false;
        }

    }
}
