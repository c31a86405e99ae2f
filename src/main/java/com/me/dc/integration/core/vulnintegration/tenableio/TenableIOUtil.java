/*
 * Keeps a local database copy of vulnerability-scanner data and links it to the managed computers
 * and patches of this server. Scanner JSON arrives through TenableIOAPIUtil exports and is written
 * by the add/update methods into asset, vulnerability and asset-to-vulnerability rows. Sync
 * watermarks live in integration parameters read and written through SolutionUtil.
 * compareAndMapAssets must run before compareAndMapPlugins to fill TenableIOAsset.RESOURCE_ID,
 * because plugin matching only considers vulnerabilities on assets that already carry a resource
 * id. Cleanup, count, CSV and lookup methods then read the same tables, and all of them share the
 * static logger.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationConstants;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.reports.api.v1.service.QueryReportsService;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class TenableIOUtil {

    /**
     * Static so that the static count methods can log too; every method writes to this same named
     * logger.
     */
    private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");
    /**
     * Passed as the source-class argument of every SyMLogger.error call in this class.
     */
    private final String className = TenableIOUtil.class.getName();

    /**
     * Per-instance API helper that carries out every remote export, import and status poll.
     * getInstance builds a new TenableIOUtil on each call, so callers never share this helper.
     */
    private TenableIOAPIUtil tenableIOAPIUtil = new TenableIOAPIUtil();

    /**
     * Not a singleton: each call returns a fresh object, so no instance state lasts between
     * callers.
     */
    public static TenableIOUtil getInstance() {
        return new TenableIOUtil();
    }

    /**
     * Reads the credentials row and decrypts both keys with the crypto API, passing the same
     * second argument, 9, that saveTenableIoCredentials encrypts with; both sides must change
     * together. With no row the returned Properties is empty, so callers must check for missing
     * keys. Errors are logged and rethrown.
     */
    public Properties getTenableIOCredentials() throws DataAccessException {
        Properties tenableIOProps = new Properties();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOCredentials"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOCredentials", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // getRow returns the first row of the table; saveTenableIoCredentials updates an
                // existing row instead of adding another, so at most one row is expected.
                Row row = (Row) dataObject.getRow("TenableIOCredentials");
                tenableIOProps.put("apiKey",ApiFactoryProvider.getCryptoAPI().decrypt((String) row.get("APIKEY"),9));
                tenableIOProps.put("secretKey", ApiFactoryProvider.getCryptoAPI().decrypt((String) row.get("SECRETKEY"),9));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getting tenableIO Settings Page :", e);
            throw e;
        }
        return tenableIOProps;
    }

    /**
     * Builds a display table for one vulnerability key. The keys filled depend on the
     * integratedProductId parameter, and PATCHID is added from the patch relation table as a
     * comma-joined string. Nothing is thrown: any failure is logged and the table built so far is
     * returned. Hashtable rejects null values, so a null in any column copied without a fallback
     * ends the fill at that put and PATCHID is then missing.
     */
    public Hashtable getTenableIOVulnerability(Long pluginId) {
        Hashtable tenableIOProps = new Hashtable();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "*"));
            Criteria crit = new Criteria(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"), pluginId,
                    QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            // Read before the query runs; a missing or non-numeric parameter throws
            // NumberFormatException, which the catch turns into an empty result.
            int prodId = Integer
                    .parseInt(SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = (Row) dataObject.getRow("TenableIOVulnerabilities");
                // Products 1 and 2 get the raw column names. Product 3 and products 4 and 5 get
                // renamed keys instead. Any other id fills only PATCHID.
                if (prodId == 1 || prodId == 2) {
                    tenableIOProps.put("PLUGINID", row.get("PLUGINID"));
                    tenableIOProps.put("NAME", row.get("NAME"));
                    tenableIOProps.put("CPE",row.get("CPE"));
                    tenableIOProps.put("SEVERITY",row.get("SEVERITY"));
                    tenableIOProps.put("CVE",row.get("CVE"));
                    // Hashtable.put throws on a null value, so a missing VPRSCORE is replaced with
                    // "--" rather than stored as null.
                    if(row.get("VPRSCORE") == null){
                       tenableIOProps.put("VPRSCORE","--"); 
                    }
                    else{
                       tenableIOProps.put("VPRSCORE", row.get("VPRSCORE")); 
                    }
                    tenableIOProps.put("CVSS3BASESCORE",row.get("CVSS3BASESCORE"));
                    tenableIOProps.put("CVSS3TEMPORALSCORE",row.get("CVSS3TEMPORALSCORE"));
                    tenableIOProps.put("CVSSBASESCORE",row.get("CVSSBASESCORE"));
                    tenableIOProps.put("CVSSTEMPORALSCORE",row.get("CVSSTEMPORALSCORE"));
                    tenableIOProps.put("DESCRIPTION",row.get("DESCRIPTION"));
                    tenableIOProps.put("EXPLOITAVAILABLE",row.get("EXPLOITAVAILABLE"));
                    tenableIOProps.put("EXPLOITINFORMATION",row.get("EXPLOITINFORMATION"));
                    tenableIOProps.put("FAMILY",row.get("FAMILY"));
                    tenableIOProps.put("OUTPUT",row.get("OUTPUT"));
                    tenableIOProps.put("RISKFACTOR",row.get("RISKFACTOR"));
                    tenableIOProps.put("SOLUTION",row.get("SOLUTION"));
                    tenableIOProps.put("SYNOPSIS",row.get("SYNOPSIS"));
                    tenableIOProps.put("MSKB", row.get("MSKB"));
                    tenableIOProps.put("REFERENCEURL", row.get("REFERENCEURL"));
                    tenableIOProps.put("MODIFIEDTIME", row.get("MODIFIEDTIME"));
                    tenableIOProps.put("PUBLISHEDTIME", row.get("PUBLISHEDTIME"));
                } else if (prodId == 3) {
                    // For product 3, NAME is filled from the CVE column, not from the NAME column.
                    tenableIOProps.put("NAME", row.get("CVE"));
                    tenableIOProps.put("CPE", row.get("CPE"));
                    tenableIOProps.put("SEVERITY", row.get("SEVERITY"));                  
                    tenableIOProps.put("CVE", row.get("CVE"));
                    if (row.get("VPRSCORE") == null) {
                        tenableIOProps.put("ImpactScore", "--");
                    } else {
                        tenableIOProps.put("ImpactScore", row.get("VPRSCORE"));
                    }                                     
                    tenableIOProps.put("BaseScore", row.get("CVSSBASESCORE"));
                    tenableIOProps.put("ExploitabilityScore", row.get("CVSSTEMPORALSCORE"));                  
                    tenableIOProps.put("DESCRIPTION", row.get("DESCRIPTION"));
                    tenableIOProps.put("ExploitStatus", row.get("EXPLOITINFORMATION"));
                    tenableIOProps.put("FAMILY", row.get("FAMILY"));
                    tenableIOProps.put("ExprtRating", row.get("RISKFACTOR"));
                    tenableIOProps.put("SOLUTION", row.get("SOLUTION"));
                    tenableIOProps.put("MSKB", row.get("MSKB"));
                    tenableIOProps.put("REFERENCEURL", row.get("REFERENCEURL"));
                    tenableIOProps.put("MODIFIEDTIME", row.get("MODIFIEDTIME"));
                    tenableIOProps.put("PUBLISHEDTIME", row.get("PUBLISHEDTIME"));
                }
                else if(prodId == 4 || prodId == 5){
                    tenableIOProps.put("NAME", row.get("NAME"));
                    // For products 4 and 5, the FAMILY column is exposed under the VulnerabilityId
                    // key.
                    tenableIOProps.put("VulnerabilityId", row.get("FAMILY"));
                    tenableIOProps.put("SEVERITY", row.get("SEVERITY"));                  
                    tenableIOProps.put("CVE", row.get("CVE"));
                    if(row.get("VPRSCORE") == null){
                       tenableIOProps.put("RiskScore","--"); 
                    }
                    else{
                       tenableIOProps.put("RiskScore", row.get("VPRSCORE")); 
                    }                                    
                    tenableIOProps.put("CVSSBASESCORE", row.get("CVSSBASESCORE"));
                    tenableIOProps.put("CVSS3BASESCORE", row.get("CVSS3BASESCORE"));                   
                    tenableIOProps.put("DESCRIPTION", row.get("DESCRIPTION"));                  
                    tenableIOProps.put("ExploitStatus", row.get("EXPLOITINFORMATION"));                  
                    tenableIOProps.put("MSKB", row.get("MSKB"));                   
                    tenableIOProps.put("MODIFIEDTIME", row.get("MODIFIEDTIME"));
                    tenableIOProps.put("PUBLISHEDTIME", row.get("PUBLISHEDTIME"));
                }

            }

            // Collects every patch mapped to this vulnerability. Example: relation rows with FIXID
            // 101 and 205 give "101,205"; with no rows, PATCHID is the empty string.
            SelectQuery selectQuery2 = new SelectQueryImpl(
                    Table.getTable("TenableIOVulnToPatchRel"));
            selectQuery2.addSelectColumn(Column.getColumn("TenableIOVulnToPatchRel", "*"));
            Criteria crit2 = new Criteria(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"),
                    pluginId, QueryConstants.EQUAL);
            selectQuery2.setCriteria(crit2);
            DataObject dataObject2 = SyMUtil.getPersistence().get(selectQuery2);
            String patchids = "";
            if (dataObject2 != null && !dataObject2.isEmpty()) {
                Iterator iterator = dataObject2.getRows("TenableIOVulnToPatchRel");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    patchids += row.get("FIXID") + ",";
                }
                // Drops the trailing comma left by the loop: "101,205," becomes "101,205".
                if (!patchids.equals("")) {
                    patchids = patchids.substring(0, patchids.lastIndexOf(","));
                }
            }
            tenableIOProps.put("PATCHID", patchids);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getTenableIOVulnerability method :", e);
        }
        return tenableIOProps;
    }
    /**
     * Keeps a single credentials row, updating it when present and adding it otherwise. Failures
     * are logged and rethrown.
     */
    public void saveTenableIoCredentials(String apiKey, String secretKey) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(
                    Table.getTable("TenableIOCredentials"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOCredentials", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            JSONObject jsonObject = new JSONObject();
            // Only the part of the login name before the first "@" goes into the audit remark;
            // "user@domain" gives "user", and a login without "@" is kept whole.
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = (Row) dataObject.getRow("TenableIOCredentials");
                // Encrypted with the same argument 9 that getTenableIOCredentials decrypts with.
                row.set("APIKEY", ApiFactoryProvider.getCryptoAPI().encrypt(apiKey,9));
                row.set("SECRETKEY", ApiFactoryProvider.getCryptoAPI().encrypt(secretKey,9));
                dataObject.updateRow(row);
                jsonObject.put("REMARK",
                        "VulnIntegration Settings update by " + String.valueOf(loginName).split("@")[0]);
            } else {
                Row row = new Row("TenableIOCredentials");
                row.set("APIKEY", ApiFactoryProvider.getCryptoAPI().encrypt(apiKey,9));
                row.set("SECRETKEY", ApiFactoryProvider.getCryptoAPI().encrypt(secretKey,9));
                dataObject.addRow(row);
                jsonObject.put("REMARK",
                        "VulnIntegration Settings enabled by " + String.valueOf(loginName).split("@")[0]);
            }
            // A single persistence update writes either the changed row or the new row; the audit
            // line below is logged only after this write succeeds.
            SyMUtil.getPersistence().update(dataObject);
            SecurityOneLineLogger.log("DC_Integration", "DC_Integration_Products", jsonObject, Level.INFO);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while saveTenableIoCredentials :", e);
            throw e;
        }
    }

    /**
     * Deletes every row of the credentials table, because the delete query has no criteria.
     */
    public void deleteTenableIoCredentials() throws Exception {
        try {
            SyMLogger.debug(logger, "TenableIOUtil", "deleteTableEntries", "Delete Table:TenableIOCredentials");
            DeleteQuery query1 = new DeleteQueryImpl("TenableIOCredentials");
            SyMUtil.getPersistence().delete(query1);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while deleteTenableIoCredentials :", e);
            throw e;
        }
    }

    public void deleteTenableIoAssets() throws Exception {
        try {
            SyMLogger.debug(logger, "TenableIOUtil", "deleteTableEntries", "Delete Table:TenableIOAsset");
            // Relation rows are deleted before the asset rows they reference; both deletes remove
            // every row, not just some.
            DeleteQuery query1 = new DeleteQueryImpl("TenableIOVulnToAssetsRel");
            SyMUtil.getPersistence().delete(query1);
            DeleteQuery query = new DeleteQueryImpl("TenableIOAsset");
            SyMUtil.getPersistence().delete(query);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while deleteTenableIoAssets :", e);
            throw e;
        }
    }

    public void deleteTenableIoVulnerabilities() throws Exception {
        try {
            SyMLogger.debug(logger, "TenableIOUtil", "deleteTableEntries",
                    "Delete Table:TenableIOVulnerabilities");
            // Removes every vulnerability row but leaves TenableIOVulnToPatchRel alone;
            // deleteTenableIOVulnToPatchRel clears that table separately.
            DeleteQuery query = new DeleteQueryImpl("TenableIOVulnerabilities");
            SyMUtil.getPersistence().delete(query);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while deleteTenableIoVulnerabilities :", e);
            throw e;
        }
    }

    public void deleteTenableIOVulnToPatchRel() throws Exception {
        try {
            SyMLogger.debug(logger, "TenableIOUtil", "deleteTableEntries",
                    "Delete Table:TenableIOVulnToPatchRel");
            DeleteQuery query = new DeleteQueryImpl("TenableIOVulnToPatchRel");
            SyMUtil.getPersistence().delete(query);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while deleteTenableIOVulnToPatchRel :", e);
            throw e;
        }
    }

    public void removeFixedPlugins() throws Exception {
        try {
            SyMLogger.debug(logger, "TenableIOUtil", "deleteTableEntries",
                    "Delete Table:TenableIOVulnToAssetsRel");
            // Deletes only relation rows whose STATUS is exactly "FIXED". performCleanup reads
            // getFixedPlugins first, because once these rows are gone that list can no longer be
            // built.
            DeleteQuery query = new DeleteQueryImpl("TenableIOVulnToAssetsRel");
            Criteria deleteCrit = new Criteria(new Column("TenableIOVulnToAssetsRel", "STATUS"), "FIXED",
                    QueryConstants.EQUAL);
            query.setCriteria(deleteCrit);
            SyMUtil.getPersistence().delete(query);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while removeFixedPlugins :", e);
            throw e;
        }
    }

    public void removePluginsPatchrel(ArrayList<Long> pluginIds) throws Exception {
        try {
            SyMLogger.debug(logger, "TenableIOUtil", "deleteTableEntries",
                    "Delete Table:TenableIOVulnToPatchRel");
            DeleteQuery query = new DeleteQueryImpl("TenableIOVulnToPatchRel");
            // Deletes the patch mappings of the given vulnerability keys; the list is turned into
            // an IN criteria unchanged.
            Criteria deleteCrit = new Criteria(new Column("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"),
                    pluginIds.toArray(), QueryConstants.IN);
            query.setCriteria(deleteCrit);
            SyMUtil.getPersistence().delete(query);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while removePluginsPatchrel :", e);
            throw e;
        }
    }

    public void removeOldPlugins() throws Exception {
        try {
            SyMLogger.debug(logger, "TenableIOUtil", "deleteTableEntries",
                    "Delete Table:TenableIOVulnerabilities");
            DeleteQuery query = new DeleteQueryImpl("TenableIOVulnerabilities");
            // Deletes vulnerabilities that no asset relation references. The NOT_IN values are
            // loaded into memory by getPluginsFromAssetsRel before the delete runs. In
            // performCleanup this follows removeFixedPlugins, so a vulnerability whose only
            // relations were FIXED is dropped here.
            Criteria deleteCrit = new Criteria(new Column("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"),
                    getPluginsFromAssetsRel(), QueryConstants.NOT_IN);
            query.setCriteria(deleteCrit);
            SyMUtil.getPersistence().delete(query);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while removeOldPlugins :", e);
            throw e;
        }
    }

    /**
     * Distinct vulnerability ids still referenced by any asset. On a checked database error, an
     * unchecked exception is thrown instead of returning a partial list.
     */
    public Object[] getPluginsFromAssetsRel() {
        String sourceMethod = "getPluginsFromAssetsRel";
        ArrayList pluginList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("TenableIOVulnToAssetsRel"));
            query.addSelectColumn(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"));
            // Distinct, so a vulnerability seen on many assets appears once in the NOT_IN list
            // built by removeOldPlugins.
            query.setDistinct(true);
            Connection conn = null;
            DataSet dataSet = null;
            RelationalAPI relapiadd = RelationalAPI.getInstance();
            try {
                conn = relapiadd.getConnection();
                dataSet = relapiadd.executeQuery(query, conn);
                while (dataSet != null && dataSet.next()) {
                    pluginList.add(dataSet.getValue("TENABLEIO_VULN_ID"));
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while getting pluginids", ex);
                // Rethrows so the outer catch can turn a SQLException or
                // QueryConstructionException into a RuntimeException, as the doc above describes.
                throw ex;
            } finally {
                // The dataset and the connection are closed in separate try blocks, so a failure
                // closing the dataset still lets the connection close.
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                } catch (SQLException ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            SyMLogger.error(logger, className, sourceMethod, "DataAccessException : ", e);
            throw new RuntimeException(e);
        }

        return pluginList.toArray();
    }

    /**
     * Distinct vulnerability ids that have at least one FIXED relation row. On a checked database
     * error, the ids read before the failure are returned instead of throwing.
     */
    public Object[] getFixedPlugins() {
        String sourceMethod = "getFixedPlugins";
        ArrayList pluginList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("TenableIOVulnToAssetsRel"));
            query.addSelectColumn(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"));
            Criteria crit = new Criteria(new Column("TenableIOVulnToAssetsRel", "STATUS"), "FIXED",
                    QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.setDistinct(true);
            Connection conn = null;
            DataSet dataSet = null;
            RelationalAPI relapiadd = RelationalAPI.getInstance();
            try {
                conn = relapiadd.getConnection();
                dataSet = relapiadd.executeQuery(query, conn);
                while (dataSet != null && dataSet.next()) {
                    pluginList.add(dataSet.getValue("TENABLEIO_VULN_ID"));
                }
            } catch (Exception ex) {
                // Same structure as getPluginsFromAssetsRel, but the outer catch below only logs,
                // so the caller gets the ids read up to the failure.
                SyMLogger.error(logger, className, sourceMethod, "Exception while getting pluginids", ex);
                throw ex;
            } finally {
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                } catch (SQLException ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            SyMLogger.error(logger, className, sourceMethod, "DataAccessException : ", e);
        }

        return pluginList.toArray();
    }

    /**
     * Cleanup order matters. The fixed list is read before removeFixedPlugins deletes those rows.
     * Orphaned vulnerabilities are removed next. Fixed vulnerabilities that no longer affect any
     * visible resource then lose their patch mappings. Finally, mappings to patches missing from
     * the Patch table are reset. Any exception is logged and not rethrown, and the steps after the
     * failing one are skipped.
     */
    public void performCleanup() throws Exception {
        try {
            Object[] fixedPlugins = getFixedPlugins();
            removeFixedPlugins();
            removeOldPlugins();
            // Uses the list captured before removeFixedPlugins; calling getFixedPlugins at this
            // point would return nothing, since those rows are already deleted.
            updatePluginStatus(fixedPlugins);
            // Reset vulnerabilities whose mapped patches no longer exist
            ArrayList<Long> tpVulnList = getInvalidPatchesMappedTPVulns();
            if (!tpVulnList.isEmpty()) {
                removeInvalidPatches(tpVulnList);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while performCleanup :", e);
        }
    }

    /**
     * For each fixed vulnerability, checks one at a time whether getResourceForPlugins still finds
     * an affected managed resource. Those with none get ISPATCHAVAILABLE reset to 0 and their
     * patch mappings removed. Example: fixed ids 10 and 11, where 10 still affects two resources
     * and 11 affects none, reset only 11.
     */
    public void updatePluginStatus(Object[] fixedPlugins) throws Exception{
        ArrayList<Long> finalPluginIds = new ArrayList();
        for (int i = 0; i < fixedPlugins.length; i++) {
            Long[] pluginIds = new Long[1];
            // Each element must be a Long; unboxing an Object of another type into long throws
            // ClassCastException.
            pluginIds[0] = (long) fixedPlugins[i];
            // getResourceForPlugins filters by the current login's resource scope and returns an
            // empty list on its own errors, so both cases count here as "no resources left".
            if (getResourceForPlugins(pluginIds).size() == 0) {
                finalPluginIds.add(pluginIds[0]);
            }
        }
        // With no candidates, no update or delete is issued.
        if (finalPluginIds.size() > 0) {
            UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOVulnerabilities");
            updateQuery.setUpdateColumn("ISPATCHAVAILABLE", 0);
            Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"), finalPluginIds.toArray(), QueryConstants.IN);
            updateQuery.setCriteria(criteria);
            SyMUtil.getPersistence().update(updateQuery);
            removePluginsPatchrel(finalPluginIds);
        }
    }

    public ArrayList<Long> getInvalidPatchesMappedTPVulns() {
        ArrayList<Long> tpVulnsList = new ArrayList();
        try {
            SelectQuery tpVulnQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnToPatchRel"));
            tpVulnQuery.addSelectColumn(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"));
            tpVulnQuery.addSelectColumn(Column.getColumn("TenableIOVulnToPatchRel", "PATCHID"));
            // A left join from relation FIXID to Patch.PATCHID, combined with a null Patch.PATCHID
            // criteria below, selects relation rows whose patch no longer exists in the Patch
            // table.
            tpVulnQuery.addJoin(new Join("TenableIOVulnToPatchRel", "Patch", new String[]{"FIXID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            tpVulnQuery.setCriteria(new Criteria(Column.getColumn("Patch", "PATCHID"), null, QueryConstants.EQUAL));
            tpVulnQuery.setDistinct(true);
            DataObject vulnDO = DataAccess.get(tpVulnQuery);
            if (vulnDO != null && !vulnDO.isEmpty()) {
                Iterator iterator = vulnDO.getRows("TenableIOVulnToPatchRel");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // TENABLEIO_VULN_ID must come back as a Long for this cast; the list may hold
                    // repeats when one vulnerability has several missing patches, because distinct
                    // applies to the vulnerability key and PATCHID pair.
                    long vulnid = (long) row.get("TENABLEIO_VULN_ID");
                    tpVulnsList.add(vulnid);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting Invalid patches mapped TP Vulns list", e);
        }
        return tpVulnsList;
    }

    /**
     * Removes the patch mappings of the given vulnerabilities and resets their ISPATCHAVAILABLE to
     * 0. The delete and the update are separate calls, so a failure in the update leaves the
     * mappings deleted but the flag unchanged; errors are only logged.
     */
    public void removeInvalidPatches(ArrayList<Long> tpvulnsList) {
        try {
            DeleteQuery delQuery = new DeleteQueryImpl("TenableIOVulnToPatchRel");
            delQuery.setCriteria(new Criteria(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"), tpvulnsList.toArray(), QueryConstants.IN));
            DataAccess.delete(delQuery);
            UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOVulnerabilities");
            updateQuery.setUpdateColumn("ISPATCHAVAILABLE", 0);
            Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"), tpvulnsList.toArray(), QueryConstants.IN);
            updateQuery.setCriteria(criteria);
            SyMUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting Invalid patches mapped TP Vulns list", e);
        }
    }

    /**
     * Runs an asset export from the stored watermark in seconds, where 0 on the first run means a
     * full export. On later runs it also asks the API helper to remove assets deleted or
     * terminated since the watermark. The export start time is captured before the export begins,
     * so assets changed while it runs fall inside the next window. Errors are logged and rethrown.
     */
    public Boolean performTenableIOAssetSynchronization(String apiKey, String secretKey) throws Exception {
        Boolean result = false;
        long lastAssetExportTime = 0;
        try {
            Proxy proxy = VulnIntegrationUtil.getInstance().getProxyDetails("https://cloud.tenable.com");
            String lastsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("tenableIOLastAssetExportTime");
            // A missing or empty parameter keeps lastAssetExportTime at 0, which also skips the
            // deleted and terminated pass below.
            if (lastsynctime != null && !lastsynctime.isEmpty()) {
                lastAssetExportTime = Long.parseLong(lastsynctime);
            }
            long assetExportStartTime = System.currentTimeMillis() / 1000L;
            result = tenableIOAPIUtil.exportTenableAssets(apiKey, secretKey, lastAssetExportTime, proxy);
            // On an incremental run, result is overwritten by each removal call, so the method
            // returns the outcome of the terminated_at pass, not of the export.
            if(lastAssetExportTime>0){
                result=tenableIOAPIUtil.removeDeletedTenableAssets(apiKey, secretKey, lastAssetExportTime,"deleted_at", proxy);
                result=tenableIOAPIUtil.removeDeletedTenableAssets(apiKey, secretKey, lastAssetExportTime,"terminated_at", proxy);
            }
            // The asset watermark is stored in seconds and taken before the export starts. It is
            // written only when nothing above threw.
            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOLastAssetExportTime", String.valueOf(assetExportStartTime));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while performTenableIOAssetSynchronization :", e);
            throw e;
        }
        return result;
    }

    /**
     * Runs a vulnerability export from the stored watermark. When the stored
     * SupportedFamiliesCount differs from the length of the current supported-families constant,
     * the watermark is replaced by the literal 38551308 so the export reaches further back, and
     * the new count is saved. This method reads but never writes tenableIOLastVulnExportTime. On
     * success it records threatScannerLastSuccessfulSyncTime in milliseconds, unlike the
     * seconds-based asset watermark. Errors are logged and rethrown.
     */
    public Boolean performTenableIOVulnsSynchronization(String apiKey, String secretKey) throws Exception {
        Boolean result = false;
        long lastVulnExportTime = 0;
        try {
           String lastVulnSyncTime=SolutionUtil.getInstance().getIntegrationParamsValue("tenableIOLastVulnExportTime");
            String supportedFamiliesCount=SolutionUtil.getInstance().getIntegrationParamsValue("SupportedFamiliesCount");
            // When the stored watermark already equals the literal, only the count is refreshed;
            // the export then starts from that literal.
            if(lastVulnSyncTime!=null && lastVulnSyncTime.equals(String.valueOf(38551308))){
                SolutionUtil.getInstance().updateIntegrationParameter("SupportedFamiliesCount", String.valueOf(VulnIntegrationConstants.TENABLEIO_SUPPORTED_FAMILIES.length));
            }else if(supportedFamiliesCount!=null && !supportedFamiliesCount.isEmpty() && Integer.parseInt(supportedFamiliesCount)!= VulnIntegrationConstants.TENABLEIO_SUPPORTED_FAMILIES.length){
                lastVulnSyncTime=String.valueOf(38551308);
                SolutionUtil.getInstance().updateIntegrationParameter("SupportedFamiliesCount", String.valueOf(VulnIntegrationConstants.TENABLEIO_SUPPORTED_FAMILIES.length));
            }
            if (lastVulnSyncTime != null && !lastVulnSyncTime.isEmpty()) {
                lastVulnExportTime = Long.parseLong(lastVulnSyncTime);
            }else{
                SolutionUtil.getInstance().updateIntegrationParameter("SupportedFamiliesCount", String.valueOf(VulnIntegrationConstants.TENABLEIO_SUPPORTED_FAMILIES.length));
            }
            Proxy proxy = VulnIntegrationUtil.getInstance().getProxyDetails("https://cloud.tenable.com");
            result = tenableIOAPIUtil.exportTenableVulns(apiKey, secretKey, lastVulnExportTime, proxy);
            SolutionUtil.getInstance().updateIntegrationParameter("threatScannerLastSuccessfulSyncTime",Long.toString(System.currentTimeMillis()));

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while performTenableIOVulnsSynchronization :", e);
            throw e;
        }
        return result;
    }

    /**
     * Inserts every element as a new asset row within one WritableDataObject and one
     * DataAccess.add. A bad element stops the loop before anything is written, and the exception
     * is rethrown. No existing-row lookup is done, so this suits an empty asset table.
     */
    public void addAssetData(JSONArray assetjsonarray) throws Exception {
        try {
            DataObject dataObject = new WritableDataObject();
            for (int j = 0; j < assetjsonarray.length(); j++) {
                org.json.JSONObject jsonOBJ = assetjsonarray.getJSONObject(j);
                dataObject.addRow(setAssetRows(jsonOBJ, null));
            }
            DataAccess.add(dataObject);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while addAssetData :", e);
            throw e;
        }
    }

    /**
     * Upserts assets. It loads the existing rows whose ASSET_ID is among the batch "id" values in
     * one IN query, then updates matches in place and adds the rest, and writes everything with
     * one update call. The lookup key is "id"; setAssetRows gives new rows the "uuid" value
     * instead when both are present.
     */
    public void updateAssetData(JSONArray assetjsonarray)  throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
            ArrayList<String> assetList = new ArrayList();
            for (int j = 0; j < assetjsonarray.length(); j++) {
                org.json.JSONObject jsonOBJ = assetjsonarray.getJSONObject(j);
                String currentAssetId = jsonOBJ.get("id").toString();
                assetList.add(currentAssetId);
            }
            selectQuery.setCriteria(
                    new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetList.toArray(), QueryConstants.IN));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            for (int j = 0; j < assetjsonarray.length(); j++) {
                org.json.JSONObject jsonOBJ = assetjsonarray.getJSONObject(j);
                String currentAssetId = jsonOBJ.get("id").toString();
                Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), currentAssetId,
                        QueryConstants.EQUAL);
                // Matching happens in memory against the rows already loaded, so each element
                // costs no extra query.
                Row assetRow = dataObject.getRow("TenableIOAsset", crit);
                if (assetRow != null) {
                    dataObject.updateRow(setAssetRows(jsonOBJ, assetRow));
                } else {
                    dataObject.addRow(setAssetRows(jsonOBJ, assetRow));
                }
            }

            // All updates and additions in the batch are written together; errors are logged and
            // rethrown.
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while updateAssetData :", e);
            throw e;
        }
    }

    /**
     * Deletes asset rows by their "id" values in one IN delete. Relation rows are left untouched.
     * Unlike addAssetData and updateAssetData, errors are logged and swallowed.
     */
    public void removeAssetData(JSONArray assetjsonarray) throws Exception {
        try {
            ArrayList<String> assetIds = new ArrayList();
            for (int j = 0; j < assetjsonarray.length(); j++) {

                org.json.JSONObject jsonOBJ = assetjsonarray.getJSONObject(j);
                assetIds.add(jsonOBJ.get("id").toString());
            }
            Criteria deletecrit = new Criteria(new Column("TenableIOAsset", "ASSET_ID"), assetIds.toArray(),
                    QueryConstants.IN);
            DataAccess.delete("TenableIOAsset", deletecrit);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while removeAssetData :", e);
        }
    }

    /**
     * Fills an asset row from one JSON object and returns it, creating a new row when row is null.
     * Two field shapes are handled: objects with "operating_systems" use the plural list fields,
     * and the others use singular fields. That second shape includes the "asset" objects inside
     * vulnerability records passed by addVulnData and updateVulnData. Array-valued strings are
     * flattened by convertJsonArrayToString and trimmed to 250 characters.
     */
    private Row setAssetRows(org.json.JSONObject assetjson, Row row) throws Exception {
        try {

            // ASSET_ID is set only on new rows: from "id", then overwritten by "uuid" when both
            // are present. Updates keep the stored key.
            if (row == null) {
                row = new Row("TenableIOAsset");
                if(assetjson.has("id")){
                    row.set("ASSET_ID", assetjson.get("id"));     
                }
                if(assetjson.has("uuid")){
                    row.set("ASSET_ID", assetjson.get("uuid"));     
                }
            }
            
            // A missing created_at stores 0 rather than leaving the column null.
            if(assetjson.has("created_at")){
                row.set("CREATED_TIME", VulnIntegrationUtil.convertDateTimeToUnix(assetjson.get("created_at").toString()));
            }else{
                row.set("CREATED_TIME", 0L);
            }
            
            // The IP_ADDRESS column receives the bios_uuid value. mapAssetsByHostname joins
            // ManagedComputer.UUID against this column when BIOS mapping is on, and
            // getUnmappedAssetCSV leaves it out for product 1.
            row.set("IP_ADDRESS",VulnIntegrationUtil.getInstance().getTrimmedStringValue(convertJsonArrayToString(assetjson.optString("bios_uuid","")),250));
            // Plural fields are JSON arrays; optString gives their text, for example ["h1","h2"],
            // which is flattened to h1,h2.
            if (assetjson.has("operating_systems")) {
                row.set("OS_NAME",
                        VulnIntegrationUtil.getInstance().getTrimmedStringValue(convertJsonArrayToString(assetjson.optString("operating_systems","")),250));
                // Host names are stored in upper case. mapAssetsByHostname compares HOST_NAME
                // directly with ManagedComputer.FULL_NAME, so the case stored here affects that
                // join.
                row.set("HOST_NAME",
                        VulnIntegrationUtil.getInstance().getTrimmedStringValue(
                                convertJsonArrayToString(assetjson.optString("hostnames","")).toUpperCase(),250));
                row.set("FQDN",
                        VulnIntegrationUtil.getInstance().getTrimmedStringValue(convertJsonArrayToString(assetjson.optString("fqdns","")),250));
                row.set("MAC_ADDRESS", VulnIntegrationUtil.getInstance()
                        .getTrimmedStringValue(convertJsonArrayToString(assetjson.optString("mac_addresses","")),250));
                row.set("LAST_SCAN_TIME", VulnIntegrationUtil.convertDateTimeToUnix(assetjson.optString("last_scan_time","")));    
            } else {
                row.set("OS_NAME",
                        VulnIntegrationUtil.getInstance().getTrimmedStringValue(convertJsonArrayToString(assetjson.optString("operating_system","")),250));
                row.set("HOST_NAME",
                        VulnIntegrationUtil.getInstance().getTrimmedStringValue(
                                convertJsonArrayToString(assetjson.optString("hostname","")).toUpperCase(),250));
                // In the singular shape, FQDN and MAC_ADDRESS are set only when present, so
                // updating an existing row keeps its earlier values when a field is absent.
                // LAST_SCAN_TIME falls back to 0 instead.
                if(assetjson.has("fqdn")){
                    row.set("FQDN",
                            VulnIntegrationUtil.getInstance().getTrimmedStringValue(convertJsonArrayToString(assetjson.get("fqdn").toString()),250));
                }
                if(assetjson.has("mac_address")){
                    row.set("MAC_ADDRESS", VulnIntegrationUtil.getInstance()
                            .getTrimmedStringValue(convertJsonArrayToString(assetjson.get("mac_address").toString()),250));  
                }
                if(assetjson.has("last_seen")){
                   row.set("LAST_SCAN_TIME", VulnIntegrationUtil.convertDateTimeToUnix(assetjson.get("last_seen").toString()));     
                }
                else{
                    row.set("LAST_SCAN_TIME", 0L);   
                }
                
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while setAssetRows :", e);
            throw e;
        }
        return row;
    }

    /**
     * Bulk-inserts a batch of vulnerability records together with any assets they reference that
     * are not yet stored, then hands the list of vulnerability-asset pairs to
     * VulnIntegrationUtil.mapAssetVulnData. vulnsPKMap and assetsPKMap belong to the caller and
     * are changed in place, so they carry across batches. A value of 0 marks a row added in this
     * run whose generated key is not yet known. Vulnerabilities are never looked up in the
     * database, so a plugin id absent from vulnsPKMap is always inserted.
     */
    public HashMap<String, HashMap> addVulnData(JSONArray vulnjsonarray, HashMap<Long, Long> vulnsPKMap,
            HashMap<String, Long> assetsPKMap) throws Exception {
        HashMap<String, HashMap> mappingDetails = new HashMap();
        try {
            DataObject vulnDO = new WritableDataObject();
            ArrayList<HashMap<String, Object>> vulnToAssetList = new ArrayList();
            SelectQuery assetSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            assetSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
            assetSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
            ArrayList<String> assetsList = new ArrayList();
            // A copy, so that the dedupe marks made in the first pass do not leak into the
            // caller's map; it is discarded afterwards.
            HashMap<String, Long> tempassetsMap = new HashMap<>(assetsPKMap);
            for (int j = 0; j < vulnjsonarray.length(); j++) {
                org.json.JSONObject jsonOBJ = vulnjsonarray.getJSONObject(j);
                String currentAsset = VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) jsonOBJ.get("asset"), "uuid").toString();
                if (!tempassetsMap.containsKey(currentAsset)) {
                    assetsList.add(currentAsset);
                    tempassetsMap.put(currentAsset, 0L);
                }
            }
            tempassetsMap = new HashMap();
            assetSelectQuery.setCriteria(new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetsList.toArray(), QueryConstants.IN));
            DataObject dataObjectAsset = SyMUtil.getPersistence().get(assetSelectQuery);
            // Second pass: each record yields one pair entry (pluginId, asset uuid, lastSeen,
            // state), and each new plugin id or asset uuid is added only once, thanks to the map
            // checks.
            for (int j = 0; j < vulnjsonarray.length(); j++) {
                org.json.JSONObject jsonOBJ = vulnjsonarray.getJSONObject(j);
                Long currentPlugin = Long.parseLong(VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) jsonOBJ.get("plugin"), "id").toString());
                HashMap<String, Object> vulnToAssetMap = new HashMap();
                if (!vulnsPKMap.containsKey(currentPlugin)) {
                    vulnDO.addRow(setVulnRows(jsonOBJ, null));
                    vulnsPKMap.put(currentPlugin, 0L);
                }
                vulnToAssetMap.put("pluginId", currentPlugin);
                String currentAsset = VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) jsonOBJ.get("asset"), "uuid").toString();
                // Existing assets give their real key; unknown uuids are added from the embedded
                // "asset" object and marked 0 until written.
                if (!assetsPKMap.containsKey(currentAsset)) {
                    Criteria c1 = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), currentAsset, QueryConstants.EQUAL);
                    Row assetRow = (Row) dataObjectAsset.getRow("TenableIOAsset", c1);
                    if (assetRow != null) {
                        assetsPKMap.put(currentAsset, Long.parseLong(assetRow.get("TENABLEIO_ASSET_ID").toString()));
                    } else {
                        dataObjectAsset.addRow(setAssetRows((org.json.JSONObject) jsonOBJ.get("asset"), null));
                        assetsPKMap.put(currentAsset, 0L);
                    }
                }
                vulnToAssetMap.put("assetId", currentAsset);
                // last_found is stored as a Unix time through convertDateTimeToUnix; a record
                // without last_found throws here and aborts the whole batch.
                vulnToAssetMap.put("lastSeen", VulnIntegrationUtil
                        .convertDateTimeToUnix(jsonOBJ.get("last_found").toString()));
                vulnToAssetMap.put("state", jsonOBJ.get("state"));
                vulnToAssetList.add(vulnToAssetMap);
            }

            // Insert vulnerabilities and write the new asset rows before mapping, so that the data
            // objects handed to mapAssetVulnData reflect stored rows rather than the unsaved ones.
            vulnDO = DataAccess.add(vulnDO);
            dataObjectAsset = DataAccess.update(dataObjectAsset);
            DataObject presentVulnToAssetDO = new WritableDataObject();
            mappingDetails = VulnIntegrationUtil.getInstance().mapAssetVulnData(vulnToAssetList, vulnDO, dataObjectAsset, presentVulnToAssetDO, vulnsPKMap, assetsPKMap);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while addVulnData :", e);
            throw e;
        }
        return mappingDetails;
    }

    /**
     * Applies an incremental batch of vulnerability records. Stored vulnerabilities are updated
     * and missing ones added; in the second case the isnewVulnDetected parameter is set. Non-FIXED
     * pairs are collected and flushed through updateVulntoassetRel; FIXED pairs with known keys
     * are flushed through updateFixedVulntoAssetRel. Both use OR-chained criteria split into
     * chunks of critLimit pairs. The returned map is the result of the last open-pair flush, and
     * is empty when none ran.
     */
    public HashMap<String, HashMap> updateVulnData(JSONArray vulnjsonarray, HashMap<Long, Long> vulnsPKMap,
            HashMap<String, Long> assetsPKMap) throws Exception {
        HashMap<String, HashMap> mappingDetails = new HashMap();
        try {
            // Caps how many pair criteria are OR-chained into one statement before a flush.
            int critLimit = 1000;
            if (!CustomerInfoUtil.isSAS() && DCApiFactoryProvider.getIntegrationAPI().isOldMSSQL())  {//old MSSQL use lower count criteria
                critLimit = 450;
            }
            boolean isnewVulnDetected = Boolean.parseBoolean(SolutionUtil.getInstance().getIntegrationParamsValue("isnewVulnDetected").toString());
            SelectQuery vulnSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
            vulnSelectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"));
            vulnSelectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"));

            SelectQuery assetSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            assetSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
            assetSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
            ArrayList<String> assetsList = new ArrayList();
            ArrayList<Long> vulnsList = new ArrayList();
            Criteria fixedVulnAssetCrit = null;
            Criteria openVulnAssetCrit = null;
            ArrayList<HashMap<String, Object>> vulnToAssetList = new ArrayList();
            // Copies used only to dedupe the keys sent in the two IN lookups below; the caller's
            // maps stay untouched until the second pass.
            HashMap<Long, Long> tempVulnsMap = new HashMap<>(vulnsPKMap);
            HashMap<String, Long> tempassetsMap = new HashMap<>(assetsPKMap);
            for (int j = 0; j < vulnjsonarray.length(); j++) {
                org.json.JSONObject jsonOBJ = vulnjsonarray.getJSONObject(j);
                Long currentPlugin = Long.parseLong(VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) jsonOBJ.get("plugin"), "id").toString());
                String currentAsset = VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) jsonOBJ.get("asset"), "uuid").toString();
                if (!tempVulnsMap.containsKey(currentPlugin)) {
                    vulnsList.add(currentPlugin);
                    tempVulnsMap.put(currentPlugin, 0L);
                }
                if (!tempassetsMap.containsKey(currentAsset)) {
                    assetsList.add(currentAsset);
                    tempassetsMap.put(currentAsset, 0L);
                }
            }
            tempassetsMap = new HashMap();
            tempVulnsMap = new HashMap();
            vulnSelectQuery.setCriteria(
                    new Criteria(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"), vulnsList.toArray(), QueryConstants.IN));
            DataObject vulnDO = SyMUtil.getPersistence().get(vulnSelectQuery);
            assetSelectQuery.setCriteria(
                    new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetsList.toArray(), QueryConstants.IN));
            DataObject dataObjectAsset = SyMUtil.getPersistence().get(assetSelectQuery);
            int vulnToassetOpenCritCount = 0;
            int fixedVulnAssetCritCount = 0;
            for (int j = 0; j < vulnjsonarray.length(); j++) {

                HashMap<String, Object> vulnToAssetMap = new HashMap();
                org.json.JSONObject jsonOBJ = vulnjsonarray.getJSONObject(j);
                Long currentplugin = Long.parseLong(VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) jsonOBJ.get("plugin"), "id").toString());
                // Looked up by PLUGINID among the rows loaded above. A hit is updated and its real
                // key recorded; a miss is added with key 0 and raises isnewVulnDetected.
                if (!vulnsPKMap.containsKey(currentplugin)) {
                    Criteria crit = new Criteria(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"), currentplugin, QueryConstants.EQUAL);
                    Row vulnRow = vulnDO.getRow("TenableIOVulnerabilities", crit);

                    if (vulnRow != null) {
                        vulnDO.updateRow(setVulnRows(jsonOBJ, vulnRow));
                        vulnsPKMap.put(currentplugin, Long.parseLong(vulnRow.get("TENABLEIO_VULN_ID").toString()));
                    } else {
                        isnewVulnDetected = true;
                        vulnsPKMap.put(currentplugin, 0L);
                        vulnDO.addRow(setVulnRows(jsonOBJ, null));
                    }
                }
                vulnToAssetMap.put("pluginId", currentplugin);
                String currentAsset = VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) jsonOBJ.get("asset"), "uuid").toString();
                if (!assetsPKMap.containsKey(currentAsset)) {
                    Criteria c1 = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), currentAsset, QueryConstants.EQUAL);
                    Row assetRow = (Row) dataObjectAsset.getRow("TenableIOAsset", c1);
                    if (assetRow != null) {
                        assetsPKMap.put(currentAsset, Long.parseLong(assetRow.get("TENABLEIO_ASSET_ID").toString()));
                    } else {
                        dataObjectAsset.addRow(setAssetRows((org.json.JSONObject) jsonOBJ.get("asset"), null));
                        assetsPKMap.put(currentAsset, 0L);
                    }
                }
                vulnToAssetMap.put("assetId", currentAsset);
                vulnToAssetMap.put("lastSeen", VulnIntegrationUtil
                        .convertDateTimeToUnix(jsonOBJ.get("last_found").toString()));
                String status = jsonOBJ.get("state").toString();
                vulnToAssetMap.put("state", status);
                // Both criteria are built before the key check; when a key is still 0 they go
                // unused.
                Criteria c1 = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), assetsPKMap.get(currentAsset), QueryConstants.EQUAL);
                Criteria c2 = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), vulnsPKMap.get(currentplugin), QueryConstants.EQUAL);
                // FIXED records are kept out of the pair list, so they never reach
                // updateVulntoassetRel.
                if (!status.equalsIgnoreCase("FIXED")) {
                    vulnToAssetList.add(vulnToAssetMap);
                }
                // Only pairs whose asset and vulnerability both already have stored keys get a
                // criteria; pairs that involve rows added in this batch carry key 0 and are
                // covered only through the pair list.
                if ((assetsPKMap.get(currentAsset) != 0L) && (vulnsPKMap.get(currentplugin) != 0L)) {
                    if (status.equalsIgnoreCase("FIXED")) {
                        fixedVulnAssetCritCount++;
                        if (fixedVulnAssetCrit == null) {
                            fixedVulnAssetCrit = c1.and(c2);
                        } else {
                            fixedVulnAssetCrit = (fixedVulnAssetCrit).or(c1.and(c2));
                        }
                        // Flushes FIXED pairs every critLimit pairs and restarts the chain.
                        // Example: with critLimit 1000, 2300 known FIXED pairs flush at 1000 and
                        // 2000, and the last 300 flush after the loop.
                        if (fixedVulnAssetCritCount == critLimit) {
                            fixedVulnAssetCritCount = 0;
                            VulnIntegrationUtil.getInstance().updateFixedVulntoAssetRel(fixedVulnAssetCrit);
                            fixedVulnAssetCrit = null;
                        }
                    } else {
                        vulnToassetOpenCritCount++;
                        if (openVulnAssetCrit == null) {
                            openVulnAssetCrit = c1.and(c2);
                        } else {
                            openVulnAssetCrit = openVulnAssetCrit.or(c1.and(c2));
                        }
                        // Every critLimit open pairs with known keys, the vulnerability and asset
                        // objects are written first so that new rows get keys. The pair list and
                        // criteria are then flushed. Open records with a 0 key still sit in the
                        // list but do not advance this counter.
                        if ((vulnToassetOpenCritCount % critLimit) == 0) {
                            vulnDO = SyMUtil.getPersistence().update(vulnDO);
                            dataObjectAsset = SyMUtil.getPersistence().update(dataObjectAsset);
                            mappingDetails = VulnIntegrationUtil.getInstance().updateVulntoassetRel(vulnToAssetList, vulnDO, dataObjectAsset, vulnsPKMap, assetsPKMap, openVulnAssetCrit);
                            openVulnAssetCrit = null;
                            // The maps returned by the helper replace the local references, so
                            // later records see the real keys assigned during the flush.
                            vulnsPKMap = mappingDetails.get("vulnPKMap");
                            assetsPKMap = mappingDetails.get("assetPKMap");
                            SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected", String.valueOf(isnewVulnDetected));
                            vulnToAssetList = new ArrayList();
                        }
                    }
                }
            }

            // Final flush of open pairs not yet written. The vulnerability and asset data objects
            // are written here together with the relations, and isnewVulnDetected is saved.
            if (vulnToAssetList.size() > 0) {
                vulnDO = SyMUtil.getPersistence().update(vulnDO);
                dataObjectAsset = SyMUtil.getPersistence().update(dataObjectAsset);
                mappingDetails = VulnIntegrationUtil.getInstance().updateVulntoassetRel(vulnToAssetList, vulnDO, dataObjectAsset, vulnsPKMap, assetsPKMap, openVulnAssetCrit);
                SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected", String.valueOf(isnewVulnDetected));
            }
            if (fixedVulnAssetCrit != null) {
                VulnIntegrationUtil.getInstance().updateFixedVulntoAssetRel(fixedVulnAssetCrit);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while updateVulnData :", e);
            throw e;
        }
        return mappingDetails;
    }

    /**
     * Fills a vulnerability row from one record's "plugin" object, creating the row and its
     * PLUGINID only when row is null. Text fields are trimmed to fixed widths: 250 for name,
     * synopsis and exploit ease, 1020 for the solution, 2040 for the longer fields. Empty score
     * strings become 0.0f. A VPRSCORE that is missing or empty is left unset, which
     * getTenableIOVulnerability shows as "--".
     */
    private Row setVulnRows(org.json.JSONObject vulnjson, Row row) throws Exception {
        try {
            if (row == null) {
                row = new Row("TenableIOVulnerabilities");
                row.set("PLUGINID", Long.parseLong(VulnIntegrationUtil
                        .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "id").toString()));
            }
            row.set("NAME", VulnIntegrationUtil.getInstance()
                    .getTrimmedStringValue(VulnIntegrationUtil
                            .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "name"),250));
            row.set("DESCRIPTION", VulnIntegrationUtil.getInstance()
                    .getTrimmedStringValue(VulnIntegrationUtil
                            .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "description"),2040));
            row.set("SYNOPSIS", VulnIntegrationUtil.getInstance()
                    .getTrimmedStringValue(VulnIntegrationUtil
                            .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "synopsis"),250));
            row.set("SEVERITY", vulnjson.optString("severity",""));
            row.set("RISKFACTOR", VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "risk_factor"));
            row.set("SOLUTION", VulnIntegrationUtil.getInstance()
                    .getTrimmedStringValue(VulnIntegrationUtil
                            .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "solution"),1020));
            // Boolean.parseBoolean is true only for "true" in any case, so any other non-empty
            // text counts as not available.
            String exploit_available = VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "exploit_available");
            Boolean isExploitAvailable = false;
            if (!exploit_available.equals("")) {
                isExploitAvailable = Boolean.parseBoolean(exploit_available);
            }
            if (isExploitAvailable) {
                row.set("EXPLOITAVAILABLE", "Available");
            } else {
                row.set("EXPLOITAVAILABLE", "Not Available");
            }
            row.set("EXPLOITINFORMATION", VulnIntegrationUtil.getInstance()
                    .getTrimmedStringValue(VulnIntegrationUtil
                            .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "exploitability_ease"),250));
            row.set("FAMILY", VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "family"));
            if(vulnjson.getJSONObject("plugin").has("vpr")){
                String vprscore=VulnIntegrationUtil.getInnerJsonValue((org.json.JSONObject) vulnjson.getJSONObject("plugin").get("vpr"), "score");
                if(!vprscore.equals("")){
                    row.set("VPRSCORE", Float.parseFloat(vprscore));
                }
            } 
            // The plugin output comes from the top-level record, not from the "plugin" object, and
            // is stored as "" when absent.
            if (vulnjson.has("output")) {
                row.set("OUTPUT", VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("output").toString(), 2040));
            } else {
                row.set("OUTPUT", "");
            }
            String cvss_base_score = VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "cvss_base_score");

            if (!cvss_base_score.equals("")) {
                row.set("CVSSBASESCORE", Float.parseFloat(cvss_base_score));
            } else {
                row.set("CVSSBASESCORE", 0.0f);
            }
            String cvss_temporal_score = VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "cvss_temporal_score");
            if (!cvss_temporal_score.equals("")) {
                row.set("CVSSTEMPORALSCORE", Float.parseFloat(cvss_temporal_score));
            } else {
                row.set("CVSSTEMPORALSCORE", 0.0f);
            }
            String cvss3_base_score = VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "cvss3_base_score");
            if (!cvss3_base_score.equals("")) {
                row.set("CVSS3BASESCORE", Float.parseFloat(cvss3_base_score));
            } else {
                row.set("CVSS3BASESCORE", 0.0f);
            }
            String cvss3_temporal_score = VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "cvss3_temporal_score");
            if (!cvss3_temporal_score.equals("")) {
                row.set("CVSS3TEMPORALSCORE", Float.parseFloat(cvss3_temporal_score));
            } else {
                row.set("CVSS3TEMPORALSCORE", 0.0f);
            }
            // Removes the CPE scheme prefixes so that entries read vendor:product..., the form
            // getTPProductCrit splits on ":". Example: ["cpe:/a:v1:p1","cpe:/o:v2:p2"] becomes
            // v1:p1,v2:p2.
            String cpe = VulnIntegrationUtil.getInstance()
                    .getTrimmedStringValue(convertJsonArrayToString(VulnIntegrationUtil
                            .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "cpe"))
                            .replace("cpe:/a:", "").replace("cpe:/o:", "").replace("x-cpe:/a:", ""),
                            2040);
            row.set("CPE", cpe);
            String cve = convertJsonArrayToString(VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "cve"));
            // Cuts an over-long CVE list to 2040 characters, then back to the last comma, so the
            // stored text ends at a whole id.
            if (cve.length() > 2040) {
                cve = cve.substring(0, 2040);
                cve = cve.substring(0, cve.lastIndexOf(","));
                row.set("CVE", cve);
            } else {
                row.set("CVE", cve);
            }
            row.set("REFERENCEURL", VulnIntegrationUtil.getInstance()
                    .getTrimmedStringValue(convertJsonArrayToString(VulnIntegrationUtil
                            .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "see_also")), 2040));
            // Stores the KB numbers that compareMSCve matches against MSPatch.SQNUMBER.
            row.set("MSKB", getMSKBs((org.json.JSONObject) vulnjson.get("plugin")));
            row.set("PUBLISHEDTIME", VulnIntegrationUtil.convertDateTimeToUnix(VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "publication_date")));
            row.set("MODIFIEDTIME", VulnIntegrationUtil.convertDateTimeToUnix(VulnIntegrationUtil
                    .getInnerJsonValue((org.json.JSONObject) vulnjson.get("plugin"), "modification_date")));

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while setVulnRows :", e);
            throw e;
        }
        return row;
    }

    /**
     * Joins the ids of "xrefs" entries whose type is mskb, ignoring case, into one comma-separated
     * string. Past 2040 characters it is cut and then trimmed back to the last comma. Example:
     * entries MSKB 5001, CVE x and mskb 5002 give "5001,5002". Errors are swallowed and the text
     * built so far is returned.
     */
    public String getMSKBs(org.json.JSONObject pluginjson) {
        String mskbs = "";

        try {
            if (pluginjson.has("xrefs")) {
                JSONArray xrefs = (JSONArray) pluginjson.get("xrefs");
                for (int i = 0; i < xrefs.length(); i++) {
                    org.json.JSONObject value = (org.json.JSONObject) xrefs.get(i);
                    if (value.get("type").toString().toLowerCase(Locale.ROOT).equals("mskb")) {
                        mskbs += value.get("id").toString()+",";
                    }
                }
                if(!mskbs.equals("")){
                  if (mskbs.length() > 2040) {
                      mskbs = mskbs.substring(0, 2040);
                    }
                // Removes the trailing comma, or, after truncation, the partial id that follows
                // the last comma.
                mskbs = mskbs.substring(0, mskbs.lastIndexOf(","));
                }
            }
        } catch (Exception e) {}
        return mskbs;
    }

       /**
        * Finds candidate vulnerabilities, works out matching patches for each with mapPatchFix,
        * and writes all matches in one updatePluginFix call. It always returns an empty string.
        * When mapping fails partway, the matches collected so far are still saved before the
        * original exception is rethrown. getUnMappedPlugins runs outside the try, so its failures
        * propagate without that save.
        */
       public String compareAndMapPlugins() throws Exception {
        String status = "";
        List<Hashtable> pluginDetailList = getUnMappedPlugins();
        List<Hashtable> pluginPatchList = new ArrayList();
        boolean isMappingCalled = false;
        try {
            if (!pluginDetailList.isEmpty()) {
                for (Hashtable pluginDetails : pluginDetailList) {
                    Hashtable pluginObj = mapPatchFix(pluginDetails);
                    // Vulnerabilities with no matching patch produce an empty table and are
                    // skipped, keeping ISPATCHAVAILABLE at 0 so later runs retry them.
                    if (!pluginObj.isEmpty()) {
                        pluginPatchList.add(pluginObj);
                    }
                }
            }
            if (!pluginPatchList.isEmpty()) {
                isMappingCalled = true;
                updatePluginFix(pluginPatchList);
            }
        } catch (Exception e) {
            // isMappingCalled stops a second write when the failure came from updatePluginFix
            // itself.
            try {
                if (!isMappingCalled) {
                    if (!pluginPatchList.isEmpty()) {
                        updatePluginFix(pluginPatchList);
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
            throw e;

        }
        return status;
    }

    /**
     * Lists vulnerabilities still without patches (ISPATCHAVAILABLE 0) that have a non-empty CVE
     * and appear on at least one asset already linked to a resource. For product 2 the list is
     * further limited to the supported families. Rows are fetched in pages of 5000 ordered by key.
     * Errors are logged and rethrown.
     */
    private List<Hashtable> getUnMappedPlugins() throws DataAccessException {
        List<Hashtable> pluginDetailsList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(
                    Table.getTable("TenableIOVulnerabilities"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "CVE"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "CPE"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "FAMILY"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "MSKB"));
            selectQuery.addJoin(new Join("TenableIOVulnerabilities", "TenableIOVulnToAssetsRel",
                    new String[]{"TENABLEIO_VULN_ID"}, new String[]{"TENABLEIO_VULN_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TenableIOVulnToAssetsRel", "TenableIOAsset",
                    new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
            Criteria crit1 = new Criteria(Column.getColumn("TenableIOVulnerabilities", "ISPATCHAVAILABLE"), 0,
                    QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null,
                    QueryConstants.NOT_EQUAL);
            Criteria crit4=new Criteria(Column.getColumn("TenableIOVulnerabilities", "CVE"),"",QueryConstants.NOT_EQUAL);
            selectQuery.addSortColumn(new SortColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID", true));
            Criteria crit = crit1.and(crit2);
            crit=crit.and(crit4);
            
            // A missing or non-numeric integratedProductId throws here, and the whole lookup
            // fails.
            if(Integer.parseInt(SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId"))==2){
                Criteria crit3=new Criteria(Column.getColumn("TenableIOVulnerabilities", "FAMILY"),VulnIntegrationConstants.TENABLEIO_SUPPORTED_FAMILIES,QueryConstants.IN);
                crit= crit.and(crit3);
           }
            
            selectQuery.setCriteria(crit);
            // Distinct, since the joins produce one row per affected asset.
            selectQuery.setDistinct(true);
            // Fetch the rows page by page
            boolean isDataAvailable = true;
            // Range takes a 1-based start and a count. Example: 12000 matches are read at starts
            // 1, 5001 and 10001 (5000, 5000 and 2000 rows); the empty page at 15001 ends the loop.
            // The sort keeps pages from overlapping.
            int rangeIndex = 1;
            int limit = 5000;
            while (isDataAvailable) {
                isDataAvailable = false;
                selectQuery.setRange(new Range(rangeIndex, limit));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    isDataAvailable = true;
                    Iterator iterator = dataObject.getRows("TenableIOVulnerabilities");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Hashtable tenableIOProps = new Hashtable();
                        tenableIOProps.put("TENABLEIO_VULN_ID", row.get("TENABLEIO_VULN_ID"));
                        tenableIOProps.put("PLUGINID", row.get("PLUGINID"));
                        tenableIOProps.put("CPE", row.get("CPE"));
                        tenableIOProps.put("CVE", row.get("CVE"));
                        tenableIOProps.put("FAMILY", row.get("FAMILY"));
                        tenableIOProps.put("MSKB", row.get("MSKB"));
                        pluginDetailsList.add(tenableIOProps);
                    }
                }
                rangeIndex = rangeIndex + limit;
            }
            try {
                // Logs the final SQL once after paging; a construction failure is only logged.
                logger.log(Level.INFO, "Query for Fetching UnMapped Plugins -->  " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            } catch (QueryConstructionException exp) {
                logger.log(Level.SEVERE, "Error occurred while constructing get UnMapped Plugins Query - " + exp.getMessage());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getUnMappedPlugins :", e);
            throw e;
        }
        return pluginDetailsList;
    }
    /**
     * Picks the matching strategy for one vulnerability from its CPE and family. When the CPE has
     * the vendor prefix tested here, patches are matched by CVE or KB; if none match and the CPE
     * has neither product prefix named below, product matching runs as type 2. Otherwise, families
     * found in linux_Family use CVE-only matching (type 3) and everything else uses product and
     * vendor matching (type 1). The result is empty when nothing matched.
     */
    private Hashtable mapPatchFix(Hashtable pluginDetails) throws Exception {
        Hashtable pluginPatchlist = new Hashtable();
        ArrayList<String> patchFix = new ArrayList();
        try {
            String cpe = pluginDetails.get("CPE").toString();
            if (cpe.toLowerCase(Locale.ROOT).contains("microsoft:")) {
                patchFix = compareMSCve(pluginDetails);
                // getTPProductCrit can return null; compareTPProduct then returns an empty list
                // rather than failing.
                if (patchFix.isEmpty() && !cpe.toLowerCase(Locale.ROOT).contains("microsoft:windows") && !cpe.toLowerCase(Locale.ROOT).contains("microsoft:ie")) {
                    HashMap<String, Object> TPCrit = getTPProductCrit(pluginDetails, 0);
                    patchFix = compareTPProduct(TPCrit, Long.parseLong(pluginDetails.get("TENABLEIO_VULN_ID").toString()), 2);
                }
            } else {
                HashMap<String, Object> TPCrit = new HashMap<>();
                if (pluginDetails.containsKey("FAMILY") && VulnIntegrationConstants.linux_Family.get(pluginDetails.get("FAMILY")) != null) {
                   TPCrit = getTPProductCrit(pluginDetails, 3);
                   patchFix = compareTPProduct(TPCrit, Long.parseLong(pluginDetails.get("TENABLEIO_VULN_ID").toString()), 3);
                } else {
                  TPCrit = getTPProductCrit(pluginDetails, 0);
                  patchFix = compareTPProduct(TPCrit, Long.parseLong(pluginDetails.get("TENABLEIO_VULN_ID").toString()), 1);
                }
            }
            // The returned table holds the vulnerability key, the plugin id as a string, and the
            // patch id list read by updatePluginFix.
            if (!patchFix.isEmpty()) {
                pluginPatchlist.put("tenableIOVulnId", Long.parseLong(pluginDetails.get("TENABLEIO_VULN_ID").toString()));
                pluginPatchlist.put("pluginId", pluginDetails.get("PLUGINID").toString());
                pluginPatchlist.put("patchId", patchFix);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while mapPatchFix :", e);
            throw e;
        }
        return pluginPatchlist;
    }

    /**
     * Adds one relation row for each vulnerability and patch pair, then sets ISPATCHAVAILABLE to 1
     * for every listed vulnerability. The rows are inserted before the flag update, so a failure
     * in the update leaves the rows stored with the flag still 0. Errors are logged and rethrown.
     */
    public boolean updatePluginFix(List<Hashtable> pluginPatchList) throws DataAccessException {
        boolean result = false;
        try {
            DataObject dataObject = new WritableDataObject();
            ArrayList pluginIds = new ArrayList();
            for (Hashtable pluginPatchObj : pluginPatchList) {
                for (String fixId : (ArrayList<String>) pluginPatchObj.get("patchId")) {
                    Row pluginFixRow = new Row("TenableIOVulnToPatchRel");
                    pluginFixRow.set("TENABLEIO_VULN_ID", pluginPatchObj.get("tenableIOVulnId"));
                    pluginFixRow.set("PLUGINID", pluginPatchObj.get("pluginId"));
                    // PATCHID and FIXID both start as the matched patch. updateTenableIOVulnPatch
                    // later moves only FIXID, so PATCHID keeps the patch first matched.
                    pluginFixRow.set("PATCHID", fixId);
                    pluginFixRow.set("FIXID", fixId);
                    dataObject.addRow(pluginFixRow);
                }
                pluginIds.add(Long.parseLong(pluginPatchObj.get("tenableIOVulnId").toString()));
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOVulnerabilities");
            updateQuery.setUpdateColumn("ISPATCHAVAILABLE", 1);
            Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"), pluginIds.toArray(), QueryConstants.IN);
            updateQuery.setCriteria(criteria);
            SyMUtil.getPersistence().update(dataObject);
            SyMUtil.getPersistence().update(updateQuery);
            result = true;

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while updatePluginFix :", e);
            throw e;
        }
        return result;
    }

    /**
     * Matches one vulnerability against patches by its CVE list and KB list. Only patches with
     * SUPERCEDEDBY "NA" count, and only when an AffectedPatchStatus row exists for a resource
     * whose asset reports this vulnerability. Returns the distinct FIXIDs, or an empty list when
     * both lists are empty.
     */
    private ArrayList<String> compareMSCve(Hashtable plugindetails) throws QueryConstructionException, DataAccessException {
        ArrayList<String> plugins = new ArrayList();
        try {
            String cve = "";
            if (plugindetails.containsKey("CVE") && plugindetails.get("CVE") != null) {
                cve = (String) plugindetails.get("CVE");
            }
            String mskbs = "";
            if (plugindetails.containsKey("MSKB") && plugindetails.get("MSKB") != null) {
                mskbs = (String) plugindetails.get("MSKB");
            }
            if (mskbs.equals("") && cve.equals("")) {
                return plugins;
            } else {
                // The join chain ends at TenableIOVulnToAssetsRel, so the vulnerability key
                // criteria below ties a candidate patch to this vulnerability's own assets.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MSPatch"));
                selectQuery.addJoin(
                        new Join("MSPatch", "VulToPatchRel", new String[]{"PATCHID"}, new String[]{"FIXID"}, Join.INNER_JOIN));
                selectQuery.addJoin(
                        new Join("MSPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                selectQuery.addJoin(
                        new Join("VulToPatchRel", "VulToCVERel", new String[]{"VULNERABILITYID"}, new String[]{"VULNERABILITYID"}, Join.INNER_JOIN));
                selectQuery.addJoin(
                        new Join("VulToCVERel", "CVEDetails", new String[]{"CVERELID"}, new String[]{"CVERELID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("VulToPatchRel", "AffectedPatchStatus",
                        new String[]{"FIXID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("AffectedPatchStatus", "TenableIOAsset",
                        new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel",
                        new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("VulToPatchRel", "FIXID"));
                selectQuery.addSelectColumn(Column.getColumn("VulToPatchRel", "PATCHID"));
                selectQuery.addSelectColumn(Column.getColumn("VulToPatchRel", "VULNERABILITYID"));

                Criteria cvecrit = new Criteria(Column.getColumn("CVEDetails", "CVEID"), cve.split(","), QueryConstants.IN);
                Criteria mskbcrit = new Criteria(Column.getColumn("MSPatch", "SQNUMBER"), mskbs.split(","), QueryConstants.IN);
                Criteria crit = null;
                // With both lists present, either a CVE or a KB match qualifies; with one, only
                // that one is used. Both criteria are built anyway, and the unused one is dropped.
                if (!cve.equals("") && !mskbs.equals("")) {
                    crit = cvecrit.or(mskbcrit);
                } else {
                    if (mskbs.equals("")) {
                        crit = cvecrit;
                    } else {
                        crit = mskbcrit;
                    }
                }
                crit = crit.and(new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), "NA", QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), Long.valueOf(Long.parseLong(plugindetails.get("TENABLEIO_VULN_ID").toString())), QueryConstants.EQUAL));
                selectQuery.setCriteria(crit);
                selectQuery.setDistinct(true);
                RelationalAPI.getInstance().getSelectSQL(selectQuery);
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("VulToPatchRel");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String temp = row.get("FIXID").toString();
                        // The join yields a row per CVE and resource, so repeats of the same FIXID
                        // are filtered here.
                        if (!plugins.contains(temp)) {
                            plugins.add(row.get("FIXID").toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while compareMSCve :", e);
            throw e;
        }
        return plugins;
    }

    /**
     * Finds patches for one vulnerability from criteria built by getTPProductCrit. Types 1 and 2
     * require PLATFORM_ID 1 and match by product or patch name. They then prefer patches whose CVE
     * is in the vulnerability's list, then, for type 1 only, patches whose vendor name contains a
     * CPE vendor. Type 3 requires PLATFORM_ID 3 and matches by CVE only. In every case the patch
     * must be unsuperseded and affect a resource of this vulnerability's assets.
     */
    private ArrayList<String> compareTPProduct(HashMap<String, Object> TPProductCrit, Long pluginID, int criteriaType) throws Exception {
        ArrayList<String> plugins = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Connection conn = null;
        DataSet dataSet = null;
        String sourceMethod = "compareTPProduct";
        try {
            // A null criteria map means getTPProductCrit found no usable CPE, so nothing can
            // match.
            if (TPProductCrit == null) {
                return plugins;
            }
            selectQuery.addJoin(new Join("Patch", "PatchApplicableDetails",
                        new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            Criteria prodctcrit = null;
            Criteria patchcrit = null;
            Criteria subcrit = null;
            Criteria cvecrit = null;
            Join join7 = null;
            Criteria crit = (Criteria) TPProductCrit.get("baseCriteria");
            if (TPProductCrit.containsKey("CVECriteria")) {
                cvecrit = (Criteria) TPProductCrit.get("CVECriteria");
            }
            if (criteriaType != 3) {
                prodctcrit = (Criteria) TPProductCrit.get("productCriteria");
                patchcrit = (Criteria) TPProductCrit.get("patchCriteria");
                crit = crit.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), 1, QueryConstants.EQUAL));
                selectQuery
                        .addJoin(new Join("PatchApplicableDetails", "Product",
                                new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
                join7 = new Join("Patch", "Vendor",
                                        new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN);
            } else {
                // Type 3 matches by CVE only, so with no CVEs it returns an empty list without
                // querying.
                if (cvecrit == null) {
                    return plugins;
                }
                crit = crit.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), 3, QueryConstants.EQUAL));
            }
            selectQuery
                    .addJoin(new Join("Patch", "PMPatchType",
                            new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PatchApplicableDetails", "AffectedPatchStatus",
                        new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "TenableIOAsset",
                        new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel",
                        new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
                if (join7 != null) {
                    selectQuery.addJoin(join7);
                }
                    // Left joins keep patches that have no CVE data, which matters for name and
                    // vendor matching in types 1 and 2.
                    selectQuery.addJoin(new Join("Patch", "VulToPatchRel",
                            new String[]{"PATCHID"}, new String[]{"FIXID"}, Join.LEFT_JOIN));
                    selectQuery.addJoin(new Join("VulToPatchRel", "VulToCVERel",
                            new String[]{"VULNERABILITYID"}, new String[]{"VULNERABILITYID"}, Join.LEFT_JOIN));
                    selectQuery.addJoin(new Join("VulToCVERel", "CVEDetails",
                            new String[]{"CVERELID"}, new String[]{"CVERELID"}, Join.LEFT_JOIN));

                // Grouping by PATCHID, and for types 1 and 2 also by CVEID and vendor NAME, gives
                // one row per distinct patch, CVE and vendor combination.
                List grpByList = new ArrayList();
                Column patchCol = new Column("Patch", "PATCHID");
                selectQuery.addSelectColumn(patchCol);
                grpByList.add(patchCol);
                switch (criteriaType) {
                    case 1:
                    case 2:
                        // Types 1 and 2 accept a product-name match or a patch-name match.
                        subcrit = prodctcrit.or(patchcrit);
                        Column CVECol = new Column("CVEDetails", "CVEID");
                        grpByList.add(CVECol);
                        selectQuery.addSelectColumn(CVECol);
                        Column vendorCol = new Column("Vendor", "NAME");
                        grpByList.add(vendorCol);
                        selectQuery.addSelectColumn(vendorCol);
                        break;
                    case 3:
                        if (cvecrit != null) {
                            subcrit = cvecrit;
                        }
                        break;
                    default:
                        break;
                }
                if (subcrit != null) {
                    crit = crit.and(subcrit);
                }
                crit = crit.and(new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), "NA", QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), pluginID, QueryConstants.EQUAL));
                selectQuery.setCriteria(crit);
                GroupByClause grpBy = new GroupByClause(grpByList);
                selectQuery.setGroupByClause(grpBy);
                // Types 1 and 2 read raw rows over their own connection, because the selection
                // depends on CVEID and NAME across rows; type 3 just lists PATCHID through
                // persistence.
                if (criteriaType == 1 || criteriaType == 2) {
                    ArrayList<String> cvePatchList = new ArrayList<String>();
                    ArrayList<String> vendorPatchList = new ArrayList<String>();
                    ArrayList<String> patchList = new ArrayList<String>();
                    boolean isCVEPatchAvailable = false;
                    boolean isVendorPatchAvailable = false;
                    List<String> cveList = new ArrayList<>();
                    ArrayList<String> vendorList = new ArrayList<>();
                    if (TPProductCrit.containsKey("CVEList")) {
                        String[] cveArray = (String[]) TPProductCrit.get("CVEList");
                        cveList = Arrays.asList(cveArray);
                    }
                    if (TPProductCrit.containsKey("vendorList")) {
                        vendorList = (ArrayList<String>) TPProductCrit.get("vendorList");
                    }
                    RelationalAPI relapi = RelationalAPI.getInstance();
                    conn = relapi.getConnection();
                    dataSet = relapi.executeQuery(selectQuery, conn);
                    logger.log(Level.INFO, "Query for Compare TP Product -->  " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
                    while (dataSet.next()) {
                        String patchId = dataSet.getValue("PATCHID").toString();
                        boolean isNewPatch = false;
                        if (!patchList.contains(patchId)) {
                            isNewPatch = true;
                            patchList.add(patchId);
                        }
                        // Any row of a patch whose CVEID is in the vulnerability's list makes it a
                        // CVE match. Once one CVE match is seen, later patches are no longer
                        // checked for vendor matches.
                        if ((dataSet.getValue("CVEID") != null) && (cveList.contains(dataSet.getValue("CVEID").toString()))) {
                            isCVEPatchAvailable = true;
                            if (!cvePatchList.contains(patchId)) {
                                cvePatchList.add(patchId);
                            }
                        } else if ((isNewPatch) && (criteriaType == 1)) {
                            // Vendor matching for type 1 looks only at the first row of each
                            // patch, ignoring case. Example: vendor list ["vendorx"] and NAME
                            // "VendorX Inc" match.
                            if ((!isCVEPatchAvailable) && (dataSet.getValue("NAME") != null)) {
                                String vendorName = dataSet.getValue("NAME").toString();
                                for (int j = 0; j < vendorList.size(); j++) {
                                    if (vendorName.toLowerCase(Locale.ROOT).contains(vendorList.get(j).toLowerCase(Locale.ROOT))) {
                                        isVendorPatchAvailable = true;
                                        vendorPatchList.add(patchId);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Precedence: CVE matches, then vendor matches, then all patches, but the last
                    // only when the vulnerability has no CVEs or the type is 1. So a type 2 call
                    // with CVEs and no CVE hit returns nothing. Example: CVE list [A]; rows (p1,
                    // CVE B, matching vendor) then (p2, CVE A) give [p2].
                    if (isCVEPatchAvailable) {
                        plugins = cvePatchList;
                    } else if (isVendorPatchAvailable) {
                        plugins = vendorPatchList;
                    } else if ((cveList.isEmpty()) || (criteriaType == 1)) {
                        plugins = patchList;
                    }
                } else {
                    DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        Iterator iterator = dataObject.getRows("Patch");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            plugins.add(row.get("PATCHID").toString());
                        }
                    }
                }
        } catch (Exception e) {
            logger.log(Level.WARNING, RelationalAPI.getInstance().getSelectSQL(selectQuery));
            logger.log(Level.WARNING, "Exception occurred in compareTPProduct :", e);
            throw e;
        } finally {
            // Only types 1 and 2 open a connection and dataset, so only they close them.
            if (criteriaType == 1 || criteriaType == 2) {
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                } catch (SQLException ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while mapAssetResource", ex);
                }
                try {
                    if (conn != null) {
                    conn.close();
                    }
                } catch (Exception ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
                }
            }
        }
        return plugins;
    }

    /**
     * Lists assets with no RESOURCE_ID for FQDN and MAC matching, in pages of 5000 ordered by key,
     * using the same paging scheme as getUnMappedPlugins. Errors are logged and rethrown.
     */
    private List<Hashtable> getUnMappedAssets() throws DataAccessException {
        List<Hashtable> assetDetailsList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "HOST_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "MAC_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "FQDN"));
            selectQuery.addSortColumn(new SortColumn("TenableIOAsset", "TENABLEIO_ASSET_ID", true));
            Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null,
                    QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            boolean isDataAvailable = true;
            int rangeIndex = 1;
            int limit = 5000;
            while (isDataAvailable) {
                isDataAvailable = false;
                selectQuery.setRange(new Range(rangeIndex, limit));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    isDataAvailable = true;
                    Iterator iterator = dataObject.getRows("TenableIOAsset");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Hashtable tenableIOProps = new Hashtable();
                        tenableIOProps.put("TENABLEIO_ASSET_ID", row.get("TENABLEIO_ASSET_ID"));
                        tenableIOProps.put("HOST_NAME", row.get("HOST_NAME"));
                        tenableIOProps.put("MAC_ADDRESS", row.get("MAC_ADDRESS"));
                        tenableIOProps.put("FQDN", row.get("FQDN"));
                        assetDetailsList.add(tenableIOProps);
                    }
                }
                rangeIndex = rangeIndex + limit;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getUnMappedAssets :", e);
            throw e;
        }
        return assetDetailsList;
    }

  /**
   * Counts assets linked to an existing managed computer row. On any error it logs and returns 0.
   */
  public static Integer getManagedTenableAssetsCount() {
        Integer assetCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(
                    Table.getTable("TenableIOAsset"));
            selectQuery.addJoin(new Join("TenableIOAsset", "ManagedComputer",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Column selectColumn = Column.getColumn("TenableIOAsset", "ASSET_ID");
            Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null,
                    QueryConstants.NOT_EQUAL);
            selectQuery.setCriteria(crit);
            selectColumn = selectColumn.count();
            selectQuery.addSelectColumn(selectColumn);
            assetCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getManagedTenableAssetsCount :", e);
        }
        return assetCount;
    }

    /**
     * Counts every stored asset row; on error it returns 0.
     */
    public static Integer getTenableAssetsCount() {
        Integer assetCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            Column selectColumn = Column.getColumn("TenableIOAsset", "ASSET_ID");
            selectColumn = selectColumn.count();
            selectQuery.addSelectColumn(selectColumn);
            assetCount = (Integer) DBUtil.getRecordCount(selectQuery);      
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getTenableAssetsCount :", e);
        }
        return assetCount;
    }
    /**
     * A left join with a null ManagedComputer key counts assets without a matching managed
     * computer row, including assets whose RESOURCE_ID is null.
     */
    public static Integer getUnManagedTenableAssetCount() {
        Integer assetCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(
                    Table.getTable("TenableIOAsset"));
            selectQuery.addJoin(new Join("TenableIOAsset", "ManagedComputer",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            Column selectColumn = Column.getColumn("TenableIOAsset", "ASSET_ID");
            selectColumn = selectColumn.count();
            selectQuery.addSelectColumn(selectColumn);
            Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null,
                    QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            assetCount = (Integer) DBUtil.getRecordCount(selectQuery);            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getUnManagedTenableAssetCount :", e);
        }
        return assetCount;
    }

    /**
     * Links scanner assets to managed computers. A join-based pass by host name or BIOS UUID runs
     * first. FQDN and MAC lookups follow for the assets still unlinked, saved every 5000 matches
     * and once more at the end. Finally RESOURCE_ID is cleared for assets whose computer is no
     * longer at status 61. Returns whether any link was written.
     */
    public boolean compareAndMapAssets() throws Exception {
        List<Hashtable> assetResourceList = new ArrayList();
        List<Long> assetId = new ArrayList();
        
        try {
            // Runs first so that getUnMappedAssets, which filters on a null RESOURCE_ID, sees
            // fewer rows for the slower per-asset lookups.
            boolean isAnyAssetMapped=mapAssetsByHostname();
            List<Hashtable> assetDetailList = getUnMappedAssets();
            if (!assetDetailList.isEmpty()) {
                for (Hashtable assetDetails : assetDetailList) {
                    Hashtable assetObj = mapAssetResource(assetDetails);
                    if (!assetObj.isEmpty()) {
                        assetResourceList.add(assetObj);
                        assetId.add(Long.parseLong(assetObj.get("asset_id").toString()));
                        if (assetId.size() == 5000) {
                            updateAssetResource(assetResourceList, assetId);
                            assetId = new ArrayList();
                            assetResourceList = new ArrayList();
                            isAnyAssetMapped = true;
                        }
                    }
                }
            }
            if (!assetResourceList.isEmpty()) {
                updateAssetResource(assetResourceList, assetId);
                isAnyAssetMapped=true;
            }
            removeUnmanagedAssetsResourceID();
            return isAnyAssetMapped;
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Links unmapped assets to status-61 managed computers by one join, in pages of 5000. When
     * integratedProductId is 1 and ISBIOSMAPPINGENABLED is "true", the join is
     * ManagedComputer.UUID to the asset's IP_ADDRESS column, which holds the BIOS UUID. Otherwise
     * it is FULL_NAME to HOST_NAME. Returns whether any page produced a link; errors are logged
     * and rethrown.
     */
    public boolean mapAssetsByHostname() throws Exception {
        boolean isAnyAssetMapped = false;
        Connection conn = null;
        DataSet dataSet = null;
        String sourceMethod = "mapAssetsByHostname";
        try {
            SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            subSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
            subSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "HOST_NAME"));
            subSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "IP_ADDRESS"));
            Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null,QueryConstants.EQUAL);    
            int integratedProductId=Integer.parseInt(SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId"));
            String isBiosMappingEnabled=SolutionUtil.getInstance().getIntegrationParamsValue("ISBIOSMAPPINGENABLED");
            // In BIOS mode, empty and "--" values are excluded so these placeholders do not join.
            if(integratedProductId==1&&isBiosMappingEnabled!=null&&isBiosMappingEnabled.equals("true")){
               crit=crit.and(new Criteria(Column.getColumn("TenableIOAsset", "IP_ADDRESS"), "", QueryConstants.NOT_EQUAL));
               crit=crit.and(new Criteria(Column.getColumn("TenableIOAsset", "IP_ADDRESS"), "--",QueryConstants.NOT_EQUAL));
            }
            subSelectQuery.setCriteria(crit);
            int rangeIndex = 1;
            int limit = 5000;
            boolean isDataAvailable = true;
            // rangeIndex stays at 1. Each page's assets get a RESOURCE_ID before the next query,
            // so they leave the derived table and the same window returns the next unmapped set.
            // The loop ends on an empty page.
            while (isDataAvailable) {
                isDataAvailable = false;
                List<Hashtable> assetResourceList = new ArrayList();
                List<Long> assetIdList = new ArrayList();
                String tenableTableAliasName = "TENABLEIOASSET";
                DerivedTable tenableAssetTable = new DerivedTable(tenableTableAliasName, subSelectQuery);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", "managedcomputer_resource_id"));
                selectQuery.addSelectColumn(Column.getColumn(tenableTableAliasName,"TENABLEIO_ASSET_ID", "tenableio_asset_id"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61,QueryConstants.EQUAL));
                if(integratedProductId == 1 && isBiosMappingEnabled!=null&&isBiosMappingEnabled.equals("true")){
                     // The derived table is rebuilt on each pass, and the RESOURCE_ID criteria
                     // inside it is evaluated when each page is queried.
                     selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), tenableAssetTable, new String[]{"UUID"}, new String[]{"IP_ADDRESS"}, Join.INNER_JOIN));
                }else{
                    selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), tenableAssetTable, new String[]{"FULL_NAME"}, new String[]{"HOST_NAME"}, Join.INNER_JOIN));
                }
                selectQuery.addSortColumn(new SortColumn(tenableTableAliasName,"TENABLEIO_ASSET_ID", true));
                selectQuery.setRange(new Range(rangeIndex, limit));
                RelationalAPI relapi = RelationalAPI.getInstance();
                conn = relapi.getConnection();
                dataSet = relapi.executeQuery(selectQuery, conn);
                while (dataSet != null && dataSet.next()) {
                    isDataAvailable = true;
                    Hashtable assetResourceMap = new Hashtable();
                    long assetId = Long.parseLong(dataSet.getValue("tenableio_asset_id").toString());
                    assetResourceMap.put("asset_id", assetId);
                    assetResourceMap.put("resourceid", dataSet.getValue("managedcomputer_resource_id"));
                    assetResourceList.add(assetResourceMap);
                    assetIdList.add(assetId);
                }
                // If one asset joins several computers, each pair goes into the list and
                // updateAssetResource keeps the last one.
                if (assetIdList.size() > 0) {
                    isAnyAssetMapped = true;
                    updateAssetResource(assetResourceList, assetIdList);
                }
                conn.close();
                dataSet.close();
            }
            
              
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while mapAssetResource :", e);
            throw e;
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while mapAssetResource", ex);
            }
            try {
                conn.close();
            } catch (Exception ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
            }
        }
        return isAnyAssetMapped;
    }
    
  /**
   * Looks for a status-61 managed computer for one asset. It matches any of the asset's
   * comma-separated FQDNs, or, when integratedProductId is not 3, any MAC address as a substring
   * of ResourceMACIP.MAC_ADDRESS. Example: FQDN "f1,f2" and MAC "m1,m2" give (FQDN IN f1,f2 OR MAC
   * contains m1 OR MAC contains m2) AND status 61. Returns an empty table when neither value is
   * usable or nothing matches.
   */
  private Hashtable mapAssetResource(Hashtable assetDetails) throws QueryConstructionException, DataAccessException {
        String resourceid = "";
        Hashtable assetResourceMap = new Hashtable();
        try {
            boolean isValidCritExists = false;
            Long asset_id = (Long) assetDetails.get("TENABLEIO_ASSET_ID");
            String fqdn = (String) assetDetails.get("FQDN");
            String macaddress = (String) assetDetails.get("MAC_ADDRESS");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            Criteria crit = null;
            // "--" and "" both mean no value; the checks call equals, so FQDN and MAC_ADDRESS must
            // not be null.
            if (!fqdn.equals("--") && !fqdn.equals("")) {
                isValidCritExists = true;
                crit = new Criteria(Column.getColumn("ManagedComputer", "FQDN_NAME"), fqdn.split(","), QueryConstants.IN, false);
            }
            if (Integer.parseInt(SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId"))!=3) {
                if (!macaddress.equalsIgnoreCase("") && !macaddress.equals("--")) {
                    isValidCritExists = true;
                    selectQuery.addJoin(new Join("ManagedComputer", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    for (String macadd : macaddress.split(",")) {
                        if (crit != null) {
                            crit = crit.or(new Criteria(Column.getColumn("ResourceMACIP", "MAC_ADDRESS"), macadd, QueryConstants.CONTAINS, false));
                        } else {
                            crit = new Criteria(Column.getColumn("ResourceMACIP", "MAC_ADDRESS"), macadd, QueryConstants.CONTAINS, false);
                        }
                    }
                }
            }
            // With no FQDN or MAC criteria there is nothing to search on, so no query is run.
            if (!isValidCritExists) {
                return assetResourceMap;
            }
            crit = crit.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            selectQuery.setCriteria(crit);
            selectQuery.setDistinct(true);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ManagedComputer");
                // When several computers match, the last row read wins.
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    resourceid = row.get("RESOURCE_ID").toString();
                }
            }

            if (!resourceid.equals("")) {

                assetResourceMap.put("asset_id", asset_id);
                assetResourceMap.put("resourceid", resourceid);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while mapAssetResource :", e);
            throw e;
        }
        return assetResourceMap;
    }
  
    /**
     * Sends managed computers added since the last export to the remote service as asset import
     * jobs. It pages 2000 computers at a time until a page is empty. Each page is posted and its
     * status polled until COMPLETE or any status other than PROCESSING. The watermark, in
     * milliseconds, is saved after all pages. Errors are logged without updating it. Returns
     * whether any page was sent.
     */
    public boolean exportResourceToTenableIO(String apiKey, String secretKey) {
        boolean status = true;
        boolean isExportDataAvailable = false;
        try {
            Long lastDCExportTime = 0L;
            String lastsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("tenableIODCResourceExportTime");
            Proxy proxy = VulnIntegrationUtil.getInstance().getProxyDetails("https://cloud.tenable.com");
            if (lastsynctime != null && !lastsynctime.equals("")) {
                lastDCExportTime = Long.parseLong(lastsynctime);
            }
            int startIndex = 1;
            int limit = 2000;
            while (status) {
                Hashtable resourcesData = getDCManagedResource(lastDCExportTime,startIndex,limit);
                List<Hashtable> resourceList = (List<Hashtable>) resourcesData.get("assets");
                if (!resourceList.isEmpty()) {
                    // The Hashtable from getDCManagedResource becomes the request body, with
                    // "assets" and "source" as its top-level keys.
                    String importId = tenableIOAPIUtil.createImportId(apiKey, secretKey, "assets",new org.json.JSONObject(resourcesData).toString(),proxy);
                    boolean iscomplete = false;
                    while (!iscomplete) {
                        org.json.JSONObject exportjson = tenableIOAPIUtil.getAssetsExportStatus(apiKey, secretKey, importId, "import", proxy);
                        String exportstatus = exportjson.optString("status","");
                        if (exportstatus.equals("COMPLETE")) {
                            iscomplete = true;
                            logger.log(Level.INFO, "Resource details from DC uploaded to TenableIO successfully");
                        } else if (exportstatus.equals("PROCESSING")) {
                            // still processing, poll again
                        } else {
                            // Any status other than COMPLETE or PROCESSING, including a missing
                            // one read as "", ends polling; the page still counts as sent.
                            iscomplete = true;
                        }
                
                    }
                     isExportDataAvailable=true;
                }
                startIndex = startIndex + limit;
                // The loop ends only when a page comes back empty, which costs one extra query
                // after the last full page.
                if (resourceList.isEmpty()) {
                    status = false;
                }
                
            }
            long lastDCResourceExportTime = System.currentTimeMillis();
            SolutionUtil.getInstance().updateIntegrationParameter("tenableIODCResourceExportTime", Long.toString(lastDCResourceExportTime));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in exportResourceToTenableIO:", e);
        }

        return isExportDataAvailable;
    }
   
    /**
     * Reads one page of status-61 managed computers, added after addedTime when it is positive,
     * ordered by FULL_NAME. Each becomes a Hashtable of array-valued fields for the import body.
     * Inner joins to ResourceMACIP and PatchMgmtOSInfo mean computers without those rows are left
     * out. Errors are logged and rethrown.
     */
    public Hashtable getDCManagedResource(long addedTime,int startindex,int limit) throws QueryConstructionException, DataAccessException {
        Hashtable result = new Hashtable();
        List<Hashtable> resourceList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourceMACIP", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", "MANAGEDCOMPUTER_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FQDN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "MAC_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "RESOURCE_ID", "RESOURCEMACIP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID", "PATCHMGMTOSINFO_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID","RESOURCE_RESOURCE_ID"));
            Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61,QueryConstants.EQUAL);
            if (addedTime > 0) {
                crit = crit.and(new Criteria(Column.getColumn("ManagedComputer", "ADDED_TIME"), addedTime,QueryConstants.GREATER_THAN));
            }
            selectQuery.setCriteria(crit);
            selectQuery.addSortColumn(new SortColumn("ManagedComputer", "FULL_NAME", true));
            selectQuery.setRange(new Range(startindex, limit));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Hashtable resourceObject = new Hashtable();
                    Row resoureRow = (Row) iterator.next();
                    // Each resource's rows in the other joined tables are found inside the same
                    // data object by RESOURCE_ID, so no extra query runs per computer.
                    Long resource_id = (Long) resoureRow.get("RESOURCE_ID");
                    resourceObject.put("netbios_name", resoureRow.get("DOMAIN_NETBIOS_NAME").toString());
                    Criteria rowCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resource_id,QueryConstants.EQUAL);
                    Row row = (Row) dataObject.getRow("ManagedComputer", rowCrit);
                    // Host name, FQDN and OS are wrapped in one-element arrays so that they
                    // serialize as JSON arrays.
                    resourceObject.put("hostname", new String[]{row.get("FULL_NAME").toString()});
                    resourceObject.put("fqdn",new String[]{ row.get("FQDN_NAME").toString()});
                    rowCrit = new Criteria(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), resource_id,QueryConstants.EQUAL);
                    row = (Row) dataObject.getRow("PatchMgmtOSInfo", rowCrit);
                    resourceObject.put("operating_system", new String[]{row.get("OS_NAME").toString()});
                    rowCrit = new Criteria(Column.getColumn("ResourceMACIP", "RESOURCE_ID"), resource_id,QueryConstants.EQUAL);
                    row = (Row) dataObject.getRow("ResourceMACIP", rowCrit);
                    // Comma-separated IP and MAC lists become arrays; empty or null values are
                    // left out, since Hashtable cannot hold null. Example: "ip1,ip2" becomes
                    // ["ip1","ip2"].
                    if (row.get("IP_ADDRESS") != null && !row.get("IP_ADDRESS").equals("")) {
                        String ipaddress = row.get("IP_ADDRESS").toString();
                        resourceObject.put("ipv4", ipaddress.split(","));
                    }
                    if (row.get("MAC_ADDRESS") != null && !row.get("MAC_ADDRESS").equals("")) {
                        String macaddress = row.get("MAC_ADDRESS").toString();
                        resourceObject.put("mac_address", macaddress.split(","));
                    }
                    resourceList.add(resourceObject);
                }
            }
            result.put("assets", resourceList);
            result.put("source", "ManageEngine");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getDCManagedResource :", e);
            throw e;
        }
        return result;
    }

   
    /**
     * Loads the listed asset rows in one IN query, sets each RESOURCE_ID from the matching map
     * entry, and saves all of them with one update. Entries whose asset row is missing are
     * skipped; for duplicate asset ids the later entry wins. Errors are logged and rethrown.
     */
    private boolean updateAssetResource(List<Hashtable> assetResourceObj, List<Long> assetId)
            throws DataAccessException {
        boolean result = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
            Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"), assetId.toArray(), QueryConstants.IN);
            selectQuery.setCriteria(crit);
            DataObject assetDO = SyMUtil.getPersistence().get(selectQuery);

            for (Hashtable assetRResourceRow : assetResourceObj) {
                Criteria criteria = new Criteria(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"), assetRResourceRow.get("asset_id"), QueryConstants.EQUAL);
                Row assetRow = (Row) assetDO.getRow("TenableIOAsset", criteria);
                if (assetRow != null) {
                    assetRow.set("RESOURCE_ID", assetRResourceRow.get("resourceid"));
                    assetDO.updateRow(assetRow);
                }
            }
            SyMUtil.getPersistence().update(assetDO);
            result = true;

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while updateAssetResource :", e);
            throw e;
        }
        return result;
    }
 
 
    /**
     * Builds the SQL for assets without a RESOURCE_ID and passes it as a string to
     * QueryReportsService to produce CSV for the given user and customer. IP_ADDRESS is left out
     * for product 1 and MAC_ADDRESS for product 3. Returns null on any error.
     */
    public ByteArrayOutputStream getUnmappedAssetCSV(DCUser dcuser, Long customerid) {
       ByteArrayOutputStream result = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "OS_NAME"));
            int integratedProductId = Integer.parseInt(SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId"));
            if(integratedProductId!=1){
                selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "IP_ADDRESS"));
            }
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "HOST_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "FQDN"));
            if(integratedProductId != 3){
                selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "MAC_ADDRESS"));
            }
            Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null,
                    QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
                Map queryReport = new HashMap();
                queryReport.put("query", RelationalAPI.getInstance().getSelectSQL(selectQuery));
                queryReport.put("reportName","tenableio unmanaged asset reports");
                result = new QueryReportsService().getCSVQueryResult(queryReport, dcuser, customerid);
            }
         catch (Exception e) {
            logger.log(Level.WARNING, "Execption in download Unmanagedassets csv",e);
        }
        return result;
    }
    
 /**
  * Returns the distinct resource ids, as strings, of status-61 computers linked to assets that
  * report any of the given vulnerabilities. The computer must also have an AffectedPatchStatus row
  * for a patch mapped to those vulnerabilities. Users outside the All_Managed_Computer role see
  * only resources in their UserResourceMapping. Errors give the list built so far.
  */
 public ArrayList getResourceForPlugins(Long[] pluginIds) throws QueryConstructionException, DataAccessException {
         String sourceMethod = "getResourceForPlugins";
         ArrayList resList = new ArrayList();
         try {
         Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
         boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");

         SelectQuery query = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
         query.addJoin(new Join("TenableIOAsset", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
         query.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel", new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
         query.addJoin(new Join("TenableIOVulnToAssetsRel", "TenableIOVulnToPatchRel", new String[]{"TENABLEIO_VULN_ID"}, new String[]{"TENABLEIO_VULN_ID"}, Join.INNER_JOIN));

         // The join to AffectedPatchStatus needs both the same resource and the patch equal to the
         // mapped FIXID, so only affected-patch rows relevant to these vulnerabilities count.
         Criteria joinCrit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
         joinCrit = joinCrit.and(new Criteria(Column.getColumn("TenableIOVulnToPatchRel", "FIXID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));

         query.addJoin(new Join("TenableIOAsset", "AffectedPatchStatus", joinCrit,Join.INNER_JOIN));

         Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), pluginIds, QueryConstants.IN);
         criteria = criteria.and(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
         // A null login id skips the user scope join entirely.
         if (!isAdmin && (loginID != null)) {
              Join join = new Join("TenableIOAsset", "UserResourceMapping",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
              query.addJoin(join);
              criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
          }
            query.setCriteria(criteria);
            query.setDistinct(true);
            query.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
            query.addSelectColumn(Column.getColumn("TenableIOAsset", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
            Persistence persistence  = SyMUtil.getPersistence();
            String testQuery = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.INFO, "Affected resources for vulnerabilities query: "+testQuery);
            DataObject dataObject = persistence.get(query);
            if(!dataObject.isEmpty()) {
                  Iterator it = dataObject.getRows("TenableIOAsset");
                    while(it.hasNext())
                    {   
                         Row resRow = (Row)it.next();
                         Long resID = (Long)resRow.get("RESOURCE_ID");
                         // The same resource can appear once per asset; the string check keeps
                         // each resource id once.
                         if(resID != null && !resList.contains(resID.toString())){
                              resList.add(resID.toString());
                         }
                     }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, className, sourceMethod,"Exception while Fetching the affected resources for the plugins: "+pluginIds, e);
        }
        return resList;
    }
 
  /**
   * Returns the distinct FIXIDs mapped to the given vulnerabilities that have AffectedPatchStatus
   * rows on the given resources, with the same user scoping as getResourceForPlugins. Resource
   * entries are parsed from their toString form; a non-numeric entry is caught by the outer catch
   * and yields an empty list.
   */
  public ArrayList getFixesForPlugins(Long[] pluginIds,ArrayList resourceList) throws SQLException, QueryConstructionException {
      String sourceMethod = "getResourceForPlugins";
      ArrayList patchList = new ArrayList();
        try {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TenableIOVulnToPatchRel"));
        query.addJoin(new Join("TenableIOVulnToPatchRel", "Patch", new String[]{"FIXID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        query.addJoin(new Join("TenableIOVulnToPatchRel", "AffectedPatchStatus", new String[]{"FIXID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AffectedPatchStatus", "TenableIOAsset", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"), pluginIds, QueryConstants.IN);
        long[] resids = resourceList.stream().mapToLong(value -> Long.parseLong(value.toString())).toArray();
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        if (!isAdmin) {
          query.addJoin(new Join("TenableIOAsset", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
          Criteria cri = new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resids, QueryConstants.IN);
          cri = cri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
          criteria = criteria.and(cri);
        }
        // This resource filter applies to every user; for scoped users it is added on top of the
        // mapping check above.
        criteria = criteria.and(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"),resids, QueryConstants.IN);
        query.setCriteria(criteria);
        query.setDistinct(true);
        query.addSelectColumn(Column.getColumn("TenableIOVulnToPatchRel", "FIXID"));
        Connection conn = null;
        DataSet dataSet = null;
        RelationalAPI relapiadd = RelationalAPI.getInstance();
            try {
                conn = relapiadd.getConnection();
                dataSet = relapiadd.executeQuery(query, conn);
                while (dataSet != null && dataSet.next()) {
                    patchList.add(dataSet.getValue("FIXID"));
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while updating prodvulcount in summary", ex);
                throw ex;
            } finally {
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                } catch (SQLException ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
                }
            }
         } catch (Exception ee) {
            SyMLogger.error(logger, className, sourceMethod,"Exception while Fetching the affected resources for the plugins: "+pluginIds, ee);
        }
        return patchList;
    }
  
    /**
     * Points every relation row whose FIXID equals fixid at latestPatchId, leaving PATCHID
     * unchanged, so the patch first matched stays on record. Errors propagate to the caller.
     */
    public void updateTenableIOVulnPatch(String fixid, String latestPatchId) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOVulnToPatchRel");
        updateQuery.setUpdateColumn("FIXID", latestPatchId);
        Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnToPatchRel", "FIXID"), fixid, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * Returns patchId and treeId pairs for mapped patches that are superseded (ISSUPERCEDED 1 or
     * SUPERCEDEDBY not "NA"), joined to SupersedeInfo by FIXID. Errors give the list built so far.
     */
    public List<Hashtable> getSupersedePatchDetails() {
       String sourceMethod = "getResourceForPlugins";
       List<Hashtable> patchList = new ArrayList();
        try {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TenableIOVulnToPatchRel"));
        query.addJoin(new Join("TenableIOVulnToPatchRel", "Patch", new String[]{"FIXID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        query.addJoin(new Join("TenableIOVulnToPatchRel", "SupersedeInfo", new String[]{"FIXID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 1, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), "NA", QueryConstants.NOT_EQUAL));
        // The vulnerability key is selected but not returned, so distinct can still yield the same
        // patch and tree pair once per vulnerability.
        query.addSelectColumn(new Column("TenableIOVulnToPatchRel","TENABLEIO_VULN_ID"));
        query.addSelectColumn(new Column("TenableIOVulnToPatchRel","FIXID"));
        query.addSelectColumn(new Column("SupersedeInfo","TREEID"));
        query.setCriteria(criteria);
        query.setDistinct(true);
        Connection conn = null;
        DataSet dataSet = null;
        RelationalAPI relapiadd = RelationalAPI.getInstance();
            try {
                conn = relapiadd.getConnection();
                dataSet = relapiadd.executeQuery(query, conn);
                while (dataSet != null && dataSet.next()) {
                    Hashtable patchObject = new Hashtable();
                    patchObject.put("patchId",dataSet.getValue("FIXID"));
                    patchObject.put("treeId",dataSet.getValue("TREEID"));
                    patchList.add(patchObject);
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while getSupersedePatchDetails", ex);
                throw ex;
            } finally {
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                } catch (SQLException ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
                }
            }
         } catch (Exception ee) {
            SyMLogger.error(logger, className, sourceMethod,"Exception while Fetching the superseded patches for plugins: ", ee);
        }
        return patchList;
    }

      /**
       * Returns plugin ids reported on status-61 computers for which the count of affected-patch
       * rows equals the count of status-201 rows from getPluginInstalledStatusQuery. The latest of
       * those status updates must also be older than the relation's UPDATEDTIME. Unlike the other
       * lookups here, errors propagate.
       */
      public ArrayList<BigInteger> getUnresolvedPlugins() throws QueryConstructionException, SQLException {
        String sourceMethod = "getUnresolvedPlugins";
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "TenableIOAsset", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel", new String[] { "TENABLEIO_ASSET_ID" }, new String[] { "TENABLEIO_ASSET_ID" }, Join.INNER_JOIN));
            // Left joins keep relation rows without a patch mapping; their PATCH_ID count is 0.
            query.addJoin(new Join("TenableIOVulnToAssetsRel","TenableIOVulnToPatchRel", new String[] { "TENABLEIO_VULN_ID" }, new String[] { "TENABLEIO_VULN_ID" }, Join.LEFT_JOIN));
            Criteria pluginCrit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"),Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            pluginCrit = pluginCrit.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),Column.getColumn("TenableIOVulnToPatchRel", "FIXID"), QueryConstants.EQUAL));
            query.addJoin(new Join("TenableIOAsset", "AffectedPatchStatus", pluginCrit, Join.LEFT_JOIN));
            SelectQuery pluginInstalledStatusQuery = getPluginInstalledStatusQuery();
            DerivedTable pluginInstalledTable = new DerivedTable("PLUGIN_INSTALLED_STATUS", pluginInstalledStatusQuery);
            Criteria joinCrit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"),Column.getColumn("PLUGIN_INSTALLED_STATUS", "RESOURCE_ID"), QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"),Column.getColumn("PLUGIN_INSTALLED_STATUS", "TENABLEIO_VULN_ID"), QueryConstants.EQUAL));
            Column installeCountCol = new Column("PLUGIN_INSTALLED_STATUS", "INSTALLED_COUNT");
            installeCountCol.setColumnAlias("INSTALLEDCOUNT");
            Column  lastInstTimeCol = new Column("PLUGIN_INSTALLED_STATUS", "LAST_INSTALLED_TIME");
            lastInstTimeCol.setColumnAlias("LASTINSTALLEDTIME");
            // Joined per resource and vulnerability key, matching the grouping of the derived
            // query.
            query.addJoin(new Join(Table.getTable("TenableIOAsset"), pluginInstalledTable, joinCrit, Join.LEFT_JOIN));
            query.addSelectColumn(new Column("TenableIOVulnToAssetsRel","PLUGINID", "PLUGINID"));
            query.addSelectColumn(installeCountCol);
            query.addSelectColumn(lastInstTimeCol);
            query.addSelectColumn(new Column("TenableIOVulnToAssetsRel", "UPDATEDTIME","UPDATEDTIME"));
            // COUNT of PATCH_ID counts only joined AffectedPatchStatus rows; it is compared with
            // the derived INSTALLED_COUNT in the outer filter.
            Column pluginCount = new Column("AffectedPatchStatus","PATCH_ID").count();
            pluginCount.setColumnAlias("PLUGIN_COUNT");
            query.addSelectColumn(pluginCount);
            query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            List list = new ArrayList();
            list.add(new Column("TenableIOVulnToAssetsRel", "UPDATEDTIME","UPDATEDTIME"));
            list.add(new Column("TenableIOVulnToAssetsRel","PLUGINID"));
            list.add(installeCountCol);
            list.add(lastInstTimeCol);
            GroupByClause groupBy = new GroupByClause(list);
            query.setGroupByClause(groupBy);
            query.setDistinct(true);
            DerivedTable dt = new DerivedTable("FINAL_TABLE", query);
            SelectQuery finalquery = new SelectQueryImpl(dt);
            Column plulginCol = new Column("FINAL_TABLE", "PLUGINID");
            plulginCol.setColumnAlias("PLUGINID");
            finalquery.addSelectColumn(plulginCol);
            // Keeps groups where every affected-patch row is counted in the status-201 total and
            // that status was last updated before the relation's UPDATEDTIME. Example: 3 rows, 3
            // at status 201, last update earlier than UPDATEDTIME, so the plugin id is kept.
            Criteria finalCrit = new Criteria(new Column("FINAL_TABLE","PLUGIN_COUNT","PLUGIN_COUNT"),new Column("FINAL_TABLE","INSTALLEDCOUNT","INSTALLEDCOUNT"), QueryConstants.EQUAL);
            finalCrit=finalCrit.and(new Criteria(new Column("FINAL_TABLE","LASTINSTALLEDTIME","LASTINSTALLEDTIME"), new Column("FINAL_TABLE","UPDATEDTIME","UPDATEDTIME"), QueryConstants.LESS_THAN));
            finalquery.setCriteria(finalCrit);
            List grpList = new ArrayList();
            grpList.add(plulginCol);
            GroupByClause outerGroupBy = new GroupByClause(grpList);
            finalquery.setGroupByClause(outerGroupBy);
            RelationalAPI.getInstance().getSelectSQL(finalquery);
             Connection conn = null;
        DataSet dataSet = null;
        RelationalAPI relapiadd = RelationalAPI.getInstance();
        ArrayList<BigInteger> unresolvedVulnList;
            try {
                conn = relapiadd.getConnection();
                dataSet = relapiadd.executeQuery(finalquery, conn);
                unresolvedVulnList = new ArrayList<BigInteger>();
                while (dataSet != null && dataSet.next()) {
                    // PLUGINID must come back as a Long for this cast; it is then widened to
                    // BigInteger.
                    BigInteger pluginId=BigInteger.valueOf((long)dataSet.getValue("PLUGINID"));
                    unresolvedVulnList.add(pluginId);
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while getUnresolvedPlugins", ex);
                throw ex;
            } finally {
                try {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                } catch (SQLException ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
                }
            }
        return unresolvedVulnList;
    }

    /**
     * Builds, but does not run, the derived query used by getUnresolvedPlugins. It counts
     * AffectedPatchStatus rows with STATUS_ID 201 and takes their latest UPDATED_TIME, for each
     * resource and vulnerability key. Only patches mapped to a vulnerability the same resource's
     * asset reports are included.
     */
    public SelectQuery getPluginInstalledStatusQuery(){
        SelectQuery query = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
        query.addJoin(new Join("AffectedPatchStatus", "TenableIOAsset", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel", new String[] { "TENABLEIO_ASSET_ID" }, new String[] { "TENABLEIO_ASSET_ID" }, Join.INNER_JOIN));
        Criteria pluginCrit = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"),Column.getColumn("TenableIOVulnToPatchRel","TENABLEIO_VULN_ID"), QueryConstants.EQUAL);
        pluginCrit = pluginCrit.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),Column.getColumn("TenableIOVulnToPatchRel", "FIXID"), QueryConstants.EQUAL));
        query.addJoin(new Join("TenableIOVulnToAssetsRel", "TenableIOVulnToPatchRel",pluginCrit, Join.INNER_JOIN));
        Criteria statusCrit=new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"),201,QueryConstants.EQUAL);
        query.setCriteria(statusCrit);
        query.addSelectColumn(new Column("AffectedPatchStatus","RESOURCE_ID"));
        query.addSelectColumn(new Column("TenableIOVulnToAssetsRel","TENABLEIO_VULN_ID"));
        Column installedPatchCount = new Column("AffectedPatchStatus", "PATCH_ID").count();
        installedPatchCount.setColumnAlias("INSTALLED_COUNT");
        Column updatedTime = new Column("AffectedPatchStatus", "UPDATED_TIME").maximum();
        updatedTime.setColumnAlias("LAST_INSTALLED_TIME");
        query.addSelectColumn(installedPatchCount);
        query.addSelectColumn(updatedTime);
        List list = new ArrayList();
        list.add(new Column("AffectedPatchStatus","RESOURCE_ID"));
        list.add(new Column("TenableIOVulnToAssetsRel","TENABLEIO_VULN_ID"));
        GroupByClause groupBy = new GroupByClause(list);
        query.setGroupByClause(groupBy);
        return query;
    }
    
    /**
     * Flattens the text of a JSON array by removing brackets and double quotes. Example: ["a","b"]
     * gives a,b, and "[]" gives "". A null input makes equals throw, and the empty-catch returns
     * "".
     */
    private String convertJsonArrayToString(String arrayobject) {
        String result = "";
        try {
            if (!arrayobject.equals("[]")) {
                result = arrayobject.replace("[", "").replace("]", "").replace("\"", "");
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Builds the criteria that compareTPProduct uses. The result holds a base criteria for
     * unsuperseded patches, the CVE criteria (null when there are no CVEs), and the CVE array. For
     * types other than 3 it also holds product and patch-name criteria and a vendor list. Returns
     * null when the CPE is missing, empty, lacks ":" or contains no usable entry.
     */
    private HashMap<String, Object> getTPProductCrit(Hashtable plugindetails, int criteriaType) throws QueryConstructionException,DataAccessException {
        HashMap<String, Object> TPCrit = new HashMap<>();
        try {
            String cpe = "";
            if (criteriaType != 3) {
                if (!plugindetails.containsKey("CPE") || (plugindetails.get("CPE") == null)) {
                    return null;
                } else {
                    cpe = (String) plugindetails.get("CPE");
                    if (cpe.equals("") || (!cpe.contains(":"))) {
                        return null;
                    }
                }
            }
            String cve = "";
            if (plugindetails.containsKey("CVE") && plugindetails.get("CVE") != null) {
                cve = (String) plugindetails.get("CVE");
            }
            Criteria crit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            Criteria cvecrit = null;
            ArrayList<String> vendorList = new ArrayList<>();
            if (!cve.equals("")) {
                String[] cveArray = cve.split(",");
                cvecrit = new Criteria(Column.getColumn("CVEDetails", "CVEID"), cveArray, QueryConstants.IN);
                TPCrit.put("CVEList", cveArray);
            }
            TPCrit.put("baseCriteria", crit);
            // The key is always put, so containsKey is true in compareTPProduct and the null check
            // there decides.
            TPCrit.put("CVECriteria", cvecrit);
            Criteria prodctcrit = null;
            Criteria patchcrit = null;
            if (criteriaType == 3) {
                return TPCrit;
            }
            String[] products = cpe.split(",");
            boolean isValidCPEExist = false;
            for (String product : products) {
                // Only entries already stripped to vendor:product form are used; entries still
                // containing "cpe:" are skipped. Example: "vendor_x:media_player:1.0" gives vendor
                // "vendor x" and product "media player".
                if (product.contains(":") && !product.contains("cpe:")) {
                    String name = product.split(":")[1].replace("_", " ");
                    String vendor = product.split(":")[0].replace("_", " ");
                    if (!name.isEmpty()) {
                        isValidCPEExist = true;
                        if (prodctcrit == null) {
                            prodctcrit = new Criteria(Column.getColumn("Product", "NAME"), name, QueryConstants.CONTAINS, false);
                            patchcrit = new Criteria(Column.getColumn("Patch", "PATCHNAME"), name, QueryConstants.CONTAINS, false);
                        } else {
                            prodctcrit = prodctcrit.or(new Criteria(Column.getColumn("Product", "NAME"), name, QueryConstants.CONTAINS, false));
                            patchcrit = patchcrit.or(new Criteria(Column.getColumn("Patch", "PATCHNAME"), name, QueryConstants.CONTAINS, false));
                        }
                    }
                    if (!vendor.isEmpty()) {
                        vendorList.add(vendor);
                    }
                }
            }
            if (isValidCPEExist) {
                TPCrit.put("productCriteria", prodctcrit);
                TPCrit.put("patchCriteria", patchcrit);
                TPCrit.put("vendorList", vendorList);
            } else {
                return null;
            }

        } catch (Exception e) {
            throw e;
        }

        return TPCrit;
    }

  /**
   * Clears RESOURCE_ID on assets whose managed computer is no longer at status 61, so they count
   * as unmapped again. Assets whose resource has no ManagedComputer row are untouched because of
   * the inner join. Errors are only logged.
   */
  private void removeUnmanagedAssetsResourceID() {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOAsset");
            updateQuery.addJoin(new Join("TenableIOAsset", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.NOT_EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("RESOURCE_ID", null);
            SyMUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while removeUnmanagedAssets:", e);
        }
    }

    /**
     * Counts vulnerabilities with ISPATCHAVAILABLE 1 regardless of asset linkage; returns 0 on
     * error.
     */
    public static Integer getMappedVulnsCount() {
        Integer vulnsCount = 0;
        try {
            SelectQuery tenableIOVulQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
            Column selectColumn = Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID");
            selectColumn = selectColumn.count();
            tenableIOVulQuery.addSelectColumn(selectColumn);
            tenableIOVulQuery.setCriteria(new Criteria(Column.getColumn("TenableIOVulnerabilities", "ISPATCHAVAILABLE"), 1, QueryConstants.EQUAL));
           vulnsCount = (Integer) DBUtil.getRecordCount(tenableIOVulQuery);     
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getMappedVulnsCount:", e);
        }
        return vulnsCount;
    }

    /**
     * Counts distinct vulnerabilities with ISPATCHAVAILABLE 0 on at least one asset linked to a
     * resource, using the same base filter as getUnMappedPlugins without its CVE and family
     * checks. Returns 0 on error.
     */
    public static Integer getUnMappedVulnsCount() {
        Integer vulnsCount = 0;
        try {
            SelectQuery tenableIOVulQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
            Column selectColumn = Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID");
            selectColumn = (selectColumn.distinct()).count();
            tenableIOVulQuery.addSelectColumn(selectColumn);
            tenableIOVulQuery.addJoin(new Join("TenableIOVulnerabilities", "TenableIOVulnToAssetsRel", new String[]{"TENABLEIO_VULN_ID"}, new String[]{"TENABLEIO_VULN_ID"}, Join.INNER_JOIN));
            tenableIOVulQuery.addJoin(new Join("TenableIOVulnToAssetsRel", "TenableIOAsset", new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
            Criteria c1 = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null,QueryConstants.NOT_EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("TenableIOVulnerabilities", "ISPATCHAVAILABLE"), 0, QueryConstants.EQUAL);
            tenableIOVulQuery.setCriteria(c1.and(c2));
            vulnsCount = (Integer) DBUtil.getRecordCount(tenableIOVulQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getMappedVulnsCount:", e);
        }
        return vulnsCount;
    }
    
    /**
     * Returns the distinct FIXIDs of mapped patches with AffectedPatchStatus rows on the given
     * resources. Users outside the All_Managed_Computer role are limited to their mapped
     * resources. Errors give the list built so far.
     */
    public ArrayList getFixesForResources(ArrayList tpResourceList) {
         String sourceMethod = "getFixesForResources";
         ArrayList patchList = new ArrayList();
        try {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
        selectQuery.addJoin(new Join("TenableIOAsset", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
       selectQuery.addJoin(new Join("AffectedPatchStatus", "TenableIOVulnToPatchRel", new String[]{"PATCH_ID"}, new String[]{"FIXID"}, Join.INNER_JOIN));
       selectQuery.addJoin(new Join("TenableIOVulnToPatchRel", "Patch", new String[]{"FIXID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
       long[] resids = tpResourceList.stream().mapToLong(value -> Long.parseLong(value.toString())).toArray();
       Criteria criteria = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"),resids, QueryConstants.IN);
       Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
       boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
       if(!isAdmin){
            selectQuery.addJoin(new Join("TenableIOAsset", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"),resids, QueryConstants.IN);
            cri = cri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            criteria = criteria.and(cri);
       }
       selectQuery.setCriteria(criteria);
       selectQuery.setDistinct(true);
       selectQuery.addSelectColumn(Column.getColumn("TenableIOVulnToPatchRel", "FIXID"));
       Connection conn = null;
        DataSet dataSet = null;
        RelationalAPI relapiadd = RelationalAPI.getInstance();
        try {
            conn = relapiadd.getConnection();
            dataSet = relapiadd.executeQuery(selectQuery, conn);
            while (dataSet != null && dataSet.next()) {
                patchList.add(dataSet.getValue("FIXID"));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, sourceMethod, "Exception while updating prodvulcount in summary", ex);
            throw ex;
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
            }
            try {
                conn.close();
            } catch (Exception ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
            }
        }
        } catch (Exception e) {
            SyMLogger.error(logger, className, sourceMethod,"Exception while Fetching the fixes for the resources: "+tpResourceList, e);
        }
        return patchList;
    }
    
     /**
      * Returns the distinct vulnerability keys whose relation FIXID is among the given patch ids,
      * with no user scoping. Ids are parsed from their toString form, and a non-numeric one yields
      * an empty list.
      */
     public ArrayList getPluginsForPatches(ArrayList tpPatchIds) {
         String sourceMethod = "getPluginsForPatches";
         ArrayList pluginList = new ArrayList();
        try {
       long[] patchIds = tpPatchIds.stream().mapToLong(value -> Long.parseLong(value.toString())).toArray(); 
       SelectQuery query = new SelectQueryImpl(Table.getTable("TenableIOVulnToPatchRel"));
       Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnToPatchRel", "FIXID"),patchIds, QueryConstants.IN);
       query.setCriteria(criteria);
       query.setDistinct(true);
       query.addSelectColumn(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"));
       Connection conn = null;
        DataSet dataSet = null;
        RelationalAPI relapiadd = RelationalAPI.getInstance();
        try {
            conn = relapiadd.getConnection();
            dataSet = relapiadd.executeQuery(query, conn);
            while (dataSet != null && dataSet.next()) {
                pluginList.add(dataSet.getValue("TENABLEIO_VULN_ID"));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, sourceMethod, "Exception while updating prodvulcount in summary", ex);
            throw ex;
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
            }
            try {
                conn.close();
            } catch (Exception ex) {
                SyMLogger.error(logger, className, sourceMethod, "Exception while closing connection", ex);
            }
        }
        } catch (Exception ee) {
            SyMLogger.error(logger, className, sourceMethod,"Exception while Fetching the plugins for patches : "+tpPatchIds, ee);
        }
        return pluginList;
    }
     
     /**
      * Finds vulnerabilities whose stored CVE text contains any of the given CVE strings. It
      * resets their ISPATCHAVAILABLE to 0 and deletes their patch relations. Both the success path
      * and the catch return true, so the result does not report failure.
      */
     public boolean removeMismatchedPatchedToVulns(ArrayList<String> cves) {
        String sourceMethod = "removeMismatchedPatchedToVulns";
        try {
            SelectQuery tenableIOVulnIDs = new SelectQueryImpl(new Table("TenableIOVulnerabilities")); 
            
            Criteria currCVECri = null;
            Criteria cveCri = null;
            // Builds an OR chain of LIKE "*cve*" patterns, one per input, matched against the
            // comma-joined CVE column. Example: ["A","B"] gives CVE LIKE *A* OR CVE LIKE *B*.
            for (String cve : cves) {
                currCVECri = new Criteria(Column.getColumn("TenableIOVulnerabilities", "CVE"), "*" + cve + "*", QueryConstants.LIKE);
                if(cveCri != null) {
                    currCVECri =(Criteria)cveCri.or(currCVECri);
                }   
                cveCri = currCVECri;
            }
            
            tenableIOVulnIDs.setCriteria(cveCri);
            tenableIOVulnIDs.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"));
            tenableIOVulnIDs.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "CVE"));
            tenableIOVulnIDs.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "ISPATCHAVAILABLE"));
            
            DataObject dob = DataAccess.get(tenableIOVulnIDs);
            Iterator itr = dob.getRows("TenableIOVulnerabilities");
            ArrayList<Long> vulnIDs = new ArrayList<>();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                long vulnID = (long) row.get("TENABLEIO_VULN_ID");
                vulnIDs.add(vulnID);
                row.set("ISPATCHAVAILABLE", 0);
                dob.updateRow(row);
            }
            DataAccess.update(dob);
            
            Long[] vulnIDArr = vulnIDs.toArray(new Long[0]);
            // The delete runs only when at least one vulnerability matched; the flag reset above
            // is already saved by then.
            if(vulnIDArr != null && vulnIDArr.length >0) {
                DeleteQuery deleteVulnToPatchRel = new DeleteQueryImpl("TenableIOVulnToPatchRel");
                Criteria vulnIDCri = new Criteria(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"), vulnIDArr, QueryConstants.IN);
                deleteVulnToPatchRel.setCriteria(vulnIDCri);
                DataAccess.delete(deleteVulnToPatchRel);
            }
            return true;
        } catch (Exception e) {
            SyMLogger.error(logger, className, sourceMethod,"Exception while Fetching the fixes for the resources: ", e);
            return true;
        }
    }

}
