package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    public String getDefaultCheckSumType() {
        final String checkSumType = DBCrawlerSyncUtil.getCrawlerParam("DEFAULT_CHECKSUM_TYPE");
        // Falls back to SHA256 when the crawler parameter is null or empty.
        return (checkSumType == null || "".equals(checkSumType)) ? "SHA256" : checkSumType;
    }

    public String getCheckSumByType(final String filePath, final String checkSumType, final boolean isStaticFile) {
        // "--" is what callers receive when computing the digest throws. It must be read as "no
        // checksum", never as a hash value.
        String checkSum = "--";
        try {
            final boolean isFIPSEnabled = EMSFIPSUtils.isFIPSModeEnabled();
            if (isFIPSEnabled) {
                if (!ChecksumProvider.ChecksumType.SHA_256.getValue().equalsIgnoreCase(checkSumType)) {
                    logger.log(Level.INFO, "Given checksum type:: {0}, FIPS enabled, so hashing the file by SHA256 digest..", checkSumType);
                }
                // Under FIPS mode the requested type is ignored and SHA-256 is always returned, so
                // a caller asking for MD5 or SHA1 still gets a SHA-256 digest. The INFO line is
                // logged only when the request named another type.
                return ChecksumProvider.getInstance().GetSHA256CheckSum(filePath, isStaticFile);
            }
            if ("MD5".equalsIgnoreCase(checkSumType)) {
                checkSum = ChecksumProvider.getInstance().GetMD5HashFromFile(filePath, isStaticFile);
            } else if ("SHA1".equalsIgnoreCase(checkSumType)) {
                // The SHA1 path takes no static-file flag, so isStaticFile has no effect here.
                checkSum = ChecksumProvider.getInstance().getSHA1CheckSum(filePath);
            } else {
                // Any other type, including null or an unknown name, falls through to SHA-256.
                checkSum = ChecksumProvider.getInstance().GetSHA256CheckSum(filePath, isStaticFile);
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in getCheckSumByType", ex);
        }
        return checkSum;
    }

    /**
     * Treats the file as non-static.
     */
    public String getCheckSumByType(final String filePath, final String checkSumType) {
        return getCheckSumByType(filePath, checkSumType, false);
    }

    /**
     * Narrows patchIds to the entries in the given list that this agent has as InstallPatchStatus
     * rows with status 209 and whose UPDATED_TIME is compared against the collection's
     * modification time. On failure the input array comes back unchanged, so callers get the
     * unfiltered ids, not an empty result.
     */
    private Object[] getInstalledPatchIdsForNEWTask(final Long agentId, Object[] patchIds, final long taskId) {
        final Long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskId);
        final long time = TargetsUpdateUtilNew.getCollnModifiedTime(collectionId);
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
        final Criteria crit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), agentId, 0);
        final Criteria crit1 = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), 209, 0);
        final Criteria crit2 = new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"), time, 4);
        final Criteria crit3 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patchIds, 8);
        final Column col1 = Column.getColumn("InstallPatchStatus", "RESOURCE_ID");
        final Column col2 = Column.getColumn("InstallPatchStatus", "PATCH_ID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(col2);
        sq.setCriteria(crit.and(crit1).and(crit2).and(crit3));
        try {
            final DataObject patchdobj = SyMUtil.getPersistence().get(sq);
            patchIds = EPMPatchUtil.getInstance().getColumnValues(patchdobj, "InstallPatchStatus", "PATCH_ID");
            return patchIds;
        } catch (final Exception e) {
            PatchUtil.logger.log(Level.WARNING, "Exception in getting affected patch ids", e);
            return patchIds;
        }
    }

    /**
     * The default is {0, 6}. Only the exact, case-sensitive value "true" for
     * DISABLE_PARTIALLY_SUPERCEDED narrows it to {0}, and any exception keeps the default.
     * SupportedPatchTypesStr applies the same rule and must stay in step with this method.
     */
    public int[] SupportedPatchTypes() {
        int[] supported = {0, 6};
        try {
            final String fullySupercededAlone = this.getPatchDBParameter("DISABLE_PARTIALLY_SUPERCEDED");
            if (fullySupercededAlone != null && fullySupercededAlone.equals("true")) {
                supported = new int[]{0};
            }
        } catch (final Exception e) {
            e.printStackTrace();
            PatchUtil.logger.log(Level.INFO, "Exception occurred while getting supportedpatchtypes" + e.getMessage());
        }
        return supported;
    }

    /**
     * Same set and rule as SupportedPatchTypes, returned as a comma-separated string.
     */
    public String SupportedPatchTypesStr() {
        String supported = "0,6";
        try {
            final String fullySupercededAlone = this.getPatchDBParameter("DISABLE_PARTIALLY_SUPERCEDED");
            if (fullySupercededAlone != null && fullySupercededAlone.equals("true")) {
                supported = "0";
            }
        } catch (final Exception e) {
            PatchUtil.logger.log(Level.INFO, "Exception occurred while getting supportedpatchtypes", e);
        }
        return supported;
    }

    /**
     * Returns the distinct customer ids whose scopes have a ScopeAffPatchStatus row for the patch.
     * The set is empty when nothing matches, and query errors propagate to the caller.
     */
    public HashSet<Long> getCustForPatch(final Object patchId) throws Exception {
        final HashSet<Long> custSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
        query.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
        // All columns are selected so the joined CustomerScopeRel rows, read below, carry
        // CUSTOMER_ID.
        query.addSelectColumn(new Column((String) null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), patchId, 0));
        final DataObject custDO = SyMUtil.getPersistence().get(query);
        if (custDO != null && !custDO.isEmpty()) {
            final Iterator iter = custDO.getRows("CustomerScopeRel");
            while (iter.hasNext()) {
                final Row row = (Row) iter.next();
                final Long customerID = (Long) row.get("CUSTOMER_ID");
                custSet.add(customerID);
            }
        }
        return custSet;
    }

    public HashSet<Long> getCustForPackage(final Object packageId) throws Exception {
        final HashSet<Long> custSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
        // The package filter sits in the join criteria, and this query sets no WHERE criteria of
        // its own.
        Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("PatchToPackageRel", "PATCH_ID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("PatchToPackageRel", "PACKAGE_ID"), packageId, 0));
        query.addJoin(new Join("ScopeAffPatchStatus", "PatchToPackageRel", joinCriteria, 2));
        query.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
        query.addSelectColumn(new Column((String) null, "*"));
        final DataObject custDO = SyMUtil.getPersistence().get(query);
        if (custDO != null && !custDO.isEmpty()) {
            final Iterator iter = custDO.getRows("CustomerScopeRel");
            while (iter.hasNext()) {
                final Row row = (Row) iter.next();
                final Long customerID = (Long) row.get("CUSTOMER_ID");
                custSet.add(customerID);
            }
        }
        return custSet;
    }

    /**
     * If several rows match, each pass overwrites the same keys, so the last row wins. If none
     * match, the map comes back empty. Failures are printed or logged rather than thrown, so
     * callers may get an empty or partly filled map.
     */
    public HashMap getPatchDetailsFromPatchAndLanguageId(final Long patchId, final Long languageId) {
        final HashMap patchInfo = new HashMap();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
            selectQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHNAME"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATH"));
            selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION"));
            selectQuery.addJoin(new Join("PMPatchLocation", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("OSLanguage", "DESCRIPTION"));
            selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
            selectQuery.addJoin(new Join("PMPatchType", "Platform", new String[]{"PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("Platform", "PLATFORM_NAME"));
            selectQuery.addJoin(new Join("PMPatchLocation", "UploadPatchList", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("UploadPatchList", "HOWTOURL"));
            selectQuery.addJoin(new Join("PMPatchLocation", "PMPatchLocationExtn", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"));
            selectQuery.addJoin(new Join("Patch", "MSPatch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("MSPatch", "SQNUMBER"));
            Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), patchId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageId, 0));
            selectQuery.setCriteria(criteria);
            Connection conn = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                final DataSet ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
                while (ds != null && ds.next()) {
                    // Indexes 1 to 10 follow the order of the addSelectColumn calls above. Adding,
                    // removing or reordering a select column shifts every index after it.
                    patchInfo.put("patchId", ds.getValue(1));
                    patchInfo.put("bulletinId", ds.getValue(2));
                    patchInfo.put("patchName", ds.getValue(3));
                    patchInfo.put("path", ds.getValue(4));
                    patchInfo.put("description", ds.getValue(5));
                    patchInfo.put("language", ds.getValue(6));
                    patchInfo.put("platform", ds.getValue(7));
                    patchInfo.put("howtourl", ds.getValue(8));
                    // A missing ISVALREQUIRED counts as 0. A value of 0 becomes isChecksumRequired
                    // = true and any other value becomes false.
                    final int isValReq = (ds.getValue(9) == null) ? 0 : Integer.parseInt(ds.getValue(9).toString());
                    patchInfo.put("isChecksumRequired", isValReq == 0);
                    // expectedVersion is MSPatch.SQNUMBER, or "--" when that value is null.
                    patchInfo.put("expectedVersion", Optional.ofNullable(ds.getValue(10)).orElse("--"));
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (final Exception ex2) {
            PatchUtil.logger.log(Level.WARNING, "Exception while getting the patch upload info: ", ex2);
        }
        return patchInfo;
    }

    public void generateAgentProdutModuleJSON() {
        try {
            // The value is epoch seconds, for example 1234567890123 ms gives "1234567890".
            final Long startTime = new Long(System.currentTimeMillis() / 1000L);
            final String mdParamName = "AGENT_PRODUCT_MODULES";
            final String mdParamValue = startTime.toString();
            // The timestamp is stored before generateMetaData runs for that same parameter name.
            // The repository update and per-customer master metadata follow in that order.
            DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(mdParamName, mdParamValue);
            DCMetaDataUtil.getInstance().generateMetaData(true, new String[]{mdParamName}, "PATCH");
            DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("globalmetadata", (String) null, "global-meta-data.xml", DCMetaDataUtil.DS_PREGLOBAL_DATA);
            DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
        } catch (final Exception e) {
            PatchUtil.logger.log(Level.SEVERE, "Exception while moving the agent module json file from conf to client-data", e);
        }
    }

    /**
     * Selects only PATCH_ID and RESOURCE_ID for the resource, and query errors propagate to the
     * caller.
     */
    public DMDataSetWrapper getAffectedPatchStatusDO(final Long resourceId) throws Exception {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
        final Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceId, 0);
        query.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
        query.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
        query.setCriteria(criteria);
        return DMDataSetWrapper.executeQuery(query);
    }

    /**
     * Collects the distinct patch ids that have InstallPatchStatus 206 where the
     * AffectedPatchStatus row for the same patch and resource has status 202. On an exception the
     * list holds whatever was read before the failure, possibly nothing.
     */
    public List getFailedPatchesList(final Long[] resourceIds) {
        final String sourceClass = "getFailedPatchesList()";
        final List patchList = new ArrayList();
        String patchStr = "--";
        Connection conn = null;
        DataSet dataSet = null;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
            Criteria joinCrt = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), 0);
            joinCrt = joinCrt.and(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), 206, 0));
            joinCrt = joinCrt.and(new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0));
            joinCrt = joinCrt.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0));
            final Join join = new Join("InstallPatchStatus", "AffectedPatchStatus", joinCrt, 2);
            query.addJoin(join);
            final Column patchIdCol = Column.getColumn("InstallPatchStatus", "PATCH_ID");
            query.addSelectColumn(patchIdCol);
            final SortColumn col = new SortColumn("InstallPatchStatus", "PATCH_ID", false);
            query.addSortColumn(col);
            Criteria criteria = null;
            // A null resourceIds leaves the query without WHERE criteria, so every resource is
            // included.
            if (resourceIds != null) {
                criteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceIds, 8);
                query.setCriteria(criteria);
            }
            final List gbcolList = new ArrayList();
            gbcolList.add(patchIdCol);
            final GroupByClause gbc = new GroupByClause(gbcolList);
            query.setGroupByClause(gbc);
            final RelationalAPI relapi = RelationalAPI.getInstance();
            relapi.getSelectSQL(query);
            conn = relapi.getConnection();
            dataSet = relapi.executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    final Long patchid = (Long) dataSet.getValue(1);
                    // GROUP BY on PATCH_ID already yields one row per id. The contains check only
                    // guards the list, and it costs a linear scan per row.
                    if (!patchList.contains(patchid)) {
                        patchList.add(patchid);
                    }
                }
            }
        } catch (final Exception e) {
            SyMLogger.error(PatchUtil.logger, sourceClass, "getLinuxErrorPatchesStr", "Exception : ", (Throwable) e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (final Exception ee) {
                ee.printStackTrace();
            }
        }
        return patchList;
    }

    /**
     * The product code is uppercased and read as a static field of PatchConstants. A code with no
     * matching field, or any failure in the lookup, leaves the default 1.
     */
    public int getProductCodeConstant() {
        int productCodeConstant = 1;
        final String productCode = ProductUrlLoader.getInstance().getValue("productcode").toUpperCase();
        try {
            // PatchConstants holds a field named after each product code
            productCodeConstant = (Integer) PatchConstants.class.getField(productCode).get(PatchConstants.class);
        } catch (final Exception ex) {
        }
        return productCodeConstant;
    }

    /**
     * Only 0 to 3 map to message keys. Null and every other value give "--".
     */
    public String getRebootStatusText(final Integer rebootStatus) throws Exception {
        if (rebootStatus == null) {
            return "--";
        }
        if (rebootStatus == 0) {
            return I18N.getMsg("dc.patch.patchinfo.MayRequire", new Object[0]);
        }
        if (rebootStatus == 1) {
            return I18N.getMsg("dc.patch.patchinfo.NotRequired", new Object[0]);
        }
        if (rebootStatus == 2) {
            return I18N.getMsg("dc.patch.patchinfo.Required", new Object[0]);
        }
        if (rebootStatus == 3) {
            return I18N.getMsg("dc.patch.patchinfo.autoReboot", new Object[0]);
        }
        return "--";
    }

    /**
     * Elements are converted through toString, so {"12", 34L} gives {12L, 34L}. Surrounding
     * whitespace, a non-numeric value or a null element makes the conversion fail. The failure is
     * logged and rethrown, so the caller receives no partial result.
     */
    public static Long[] convertStringArrayToLongArray(final Object[] numbers) throws Exception {
        final String sourceMethod = "convertStringArrayToLongArray";
        try {
            final Long[] result = Arrays.stream(numbers).map(obj -> Long.parseLong(obj.toString())).toArray(Long[]::new);
            return result;
        } catch (final Exception e) {
            SyMLogger.error(PatchUtil.logger, "Utils", sourceMethod, "Exception while converting the list obtained from to be deleted Patch Scan Diff JSON. ", (Throwable) e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each matching row becomes one entry: the version taken from PARAM_NAME maps to the list
     * getMissingPatchesForTech returns for the comma-separated ids in PARAM_VALUE. For example,
     * "101,102" is passed as [101, 102]. One malformed id fails the whole call.
     */
    public HashMap<String, List<Long>> getMissingWinFeaturePacks(final Long techId, final List<Long> targetSystems, final String featurePack) throws Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchCrawlerParams"));
        selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PATCH_PARAM_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_VALUE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), featurePack + "_*", 2));
        final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        final Iterator itr = dataObject.getRows("PatchCrawlerParams");
        final HashMap<String, List<Long>> result = new HashMap<String, List<Long>>();
        while (itr.hasNext()) {
            final Row row = (Row) itr.next();
            final String paramName = (String) row.get("PARAM_NAME");
            final String paramValue = (String) row.get("PARAM_VALUE");
            // replace strips every occurrence of the prefix, not just a leading one. For example,
            // featurePack "FP" and name "FP_22H2" give the key "22H2".
            final String version = paramName.replace(featurePack + "_", "");
            final String[] patches = paramValue.split(",");
            // An empty or null target list is passed on as null.
            final List<Long> missingPatchList = this.getMissingPatchesForTech(convertStringArrayToLongArray(patches), techId, (targetSystems != null && !targetSystems.isEmpty()) ? targetSystems.toArray(new Long[0]) : null);
            result.put(version, missingPatchList);
        }
        return result;
    }

}
