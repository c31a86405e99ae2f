/*
 * Looks up file versions of downloadable features from DMSDownloadMeta joined to
 * DMSDownloadFeatures, and compares them with the version last recorded in a static crawler
 * parameter. checkIfFileDownloadRequired reads the meta version through
 * getVersionForDMSDownloadModule and the stored version through getVersionNameForFeature and
 * getStaticCrawlerParamForDMSFiles. updateVersionInServer writes the current meta version into the
 * same parameter, so a later check returns false until the meta version changes. The bulk lookup
 * returns a map of feature names to versions, filtered by a sync time.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchDownloadRequestHandlerUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Get the file version of the given feature from the DMS download meta.
     * @param featureName.
     * @return  file version of the feature given, if not returns 0.
     * */
    public static Long getVersionForDMSDownloadModule(String featureName) {
        // Stays 0 when no row matches or the query throws, which callers treat as "no version
        // known".
        Long latestVersionOfModule = 0L;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMSDownloadMeta"));
        selectQuery.addSelectColumn(new Column("DMSDownloadMeta", "FILE_VERSION"));

        selectQuery.addJoin(new Join("DMSDownloadMeta", "DMSDownloadFeatures", new String[]{"FEATURE_ID"},
                new String[]{"FEATURE_ID"}, Join.INNER_JOIN));

        Criteria selectCriteria = new Criteria(new Column("DMSDownloadFeatures", "FEATURE_NAME"), featureName, QueryConstants.EQUAL);
        selectQuery.setCriteria(selectCriteria);
        try {
            DMDataSetWrapper dmDataSetWrapper;
            dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            // If several rows match the feature name, the loop keeps overwriting, so the value
            // from the last row read is returned.
            while (dmDataSetWrapper.next()) {
                latestVersionOfModule = (Long) dmDataSetWrapper.getValue(1);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while retrieving file version for feature Id {0} from DMS Download Meta.", featureName);
            logger.log(Level.SEVERE, "Exception: ", e);
        }
        return latestVersionOfModule;
    }
    /**
     * Bulk fetch the file versions of the given features from the DMS download meta.
     * @param featureName -String Array ,dbSyncTime - sync time in milliseconds
     * @return  map of feature name to file version for the matching features.
     * */
    public static HashMap<String, Long> getVersionForDMSDownloadModules(String[] featureName, Long dbSyncTime) {
        Long latestVersionOfModule = 0L;
        String featureNameOfModule=null;
        // Milliseconds are converted to seconds, then one hour is subtracted before comparing with
        // FILE_VERSION. For example, 1,700,000,000,000 ms gives 1,700,000,000 s and then
        // 1,699,996,400. A null dbSyncTime throws when unboxed, before the try block runs.
        dbSyncTime=(dbSyncTime/1000)- 3600;//sync time -1hr
        HashMap<String,Long> dmsDownloadFeatureVersion=new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMSDownloadMeta"));
        selectQuery.addJoin(new Join("DMSDownloadMeta", "DMSDownloadFeatures", new String[]{"FEATURE_ID"},
                new String[]{"FEATURE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("DMSDownloadFeatures", "FEATURE_NAME"));
        selectQuery.addSelectColumn(new Column("DMSDownloadMeta", "FILE_VERSION"));
        Criteria selectCriteria = new Criteria(new Column("DMSDownloadFeatures", "FEATURE_NAME"), featureName, QueryConstants.IN);
        // Keeps only rows whose FILE_VERSION is strictly below the adjusted time, in addition to
        // the feature-name IN filter.
        selectCriteria.and(new Criteria(new Column("DMSDownloadMeta", "FILE_VERSION"),dbSyncTime,QueryConstants.LESS_THAN));
        selectQuery.setCriteria(selectCriteria);
        try {
            DMDataSetWrapper dmDataSetWrapper;
            dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while (dmDataSetWrapper.next()) {
                featureNameOfModule=(String) dmDataSetWrapper.getValue(1);
                latestVersionOfModule = (Long) dmDataSetWrapper.getValue(2);
                dmsDownloadFeatureVersion.put(featureNameOfModule,latestVersionOfModule);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while retrieving file version for feature Id {0}from DMS Download Meta.", featureName);
            logger.log(Level.SEVERE, "Exception: ", e);
        }
        return dmsDownloadFeatureVersion;
    }


    /** Check if file Download required for a feature
     * @return true if need
     * */
    public static boolean checkIfFileDownloadRequired(String featureName) {
        try {
            Long fileVersionDBSync = getVersionForDMSDownloadModule(featureName);
            if (fileVersionDBSync == null || fileVersionDBSync == 0L) {
                logger.log(Level.INFO, "File download initiated for feature {0} due to no file version in server.", new Object[]{featureName});
                return true;
            }
            String paramName = PatchDownloadRequestHandlerUtil.getVersionNameForFeature(featureName);
            // An absent parameter defaults to "0", so a feature never recorded always differs from
            // a non-zero meta version. A non-numeric stored value throws NumberFormatException,
            // which the catch below turns into a download.
            Long fileVersionInServer = Long.valueOf(getStaticCrawlerParamForDMSFiles(paramName, "0"));
            Long currTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Patch Download Request: For File:{0} File version in server {1}. File Version in dbsync-meta {2}. Current time of download request {3}.", new Object[]{featureName, fileVersionInServer, fileVersionDBSync, SyMUtil.getDate(currTime)});
            if (fileVersionInServer.equals(fileVersionDBSync)) {
                logger.log(Level.INFO, "File download request skipped for feature {0} due to no version modified in dbsync-meta.json", featureName);
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "File download check failed for module: {0}", new Object[]{featureName});
            logger.log(Level.SEVERE, "File Download required check failed", e);
        }
        logger.log(Level.INFO, "File download request initiated for feature {0} due to version change detected in dbsync-meta", featureName);
        return true;
    }

    /**
     * Must be called after a download so the stored version matches the meta. When no meta row
     * exists, the stored value becomes "0".
     */
    public static void updateVersionInServer(String featureName) {
        Long fileVersionDBSync = getVersionForDMSDownloadModule(featureName);
        DBCrawlerSyncUtil.updateStaticCrawlerParam(getVersionNameForFeature(featureName), fileVersionDBSync.toString());
    }

    private static String getStaticCrawlerParamForDMSFiles(final String paramName, final String defaultValue) {
        final String paramValue = DBCrawlerSyncUtil.getStaticCrawlerParam(paramName);
        return paramValue == null ? defaultValue : paramValue;
    }

    /**
     * Maps known feature names to their crawler parameter names. Any other name, including one in
     * a different letter case, gets "0" as the parameter name.
     */
    public static String getVersionNameForFeature(String featureName) {
        switch (featureName) {
            case "dbsync-stop":
                return "dbsync-stop-version";
            case "phantom-js":
                return "phantom-js-version";
            case "uems-chrome-package":
                return "uems-chrome-package-version";
            case "headless-chrome":
                return "headless-chrome-version";
            case "patch-mgmt-updates":
                return "patch-mgmt-updates-version";
            case "upload-patches":
                return "upload-patches-version";
            case "os-detection-gz":
                return "OS-detection-version";
            default:
                return "0";
        }
    }
}
