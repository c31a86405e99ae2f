/*
 * Collects software-deployment usage counts from the database into one Properties object for the
 * tracker interface. getTrackerProperties resets the swdTrackerProperties field and then runs a
 * fixed series of populate steps. Most steps count rows through DBUtil, the persistence layer,
 * RelationalAPI query objects or raw SQL, pack the counts into a JSONObject and store it under a
 * section key of their own. Private helpers build the shared join queries (getQuery and the
 * publish-query helpers) and reduce result rows to single numbers such as a maximum, a sum or a
 * count of small groups.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements MEDCTracker by computing every count on demand, so each call to getTrackerProperties
 * reflects the current database rows. The result lives in an instance field, so two calls running
 * at once on one instance would write into the same Properties object.
 */
public class MEDCTrackerSWDImpl implements MEDCTracker {

    /**
     * Holds the metrics of the latest run. Keys are section names such as PKG_Type_Details, and
     * most values are JSON text. When the field is non-empty it is replaced rather than cleared,
     * so a Properties returned by an earlier run keeps its old contents.
     */
    private Properties       swdTrackerProperties = new Properties();
    /**
     * Shared by every SyMLogger call in this class, with sourceClass as the class label in each
     * log line.
     */
    private Logger           logger               = Logger.getLogger("METrackLog");
    private String           sourceClass          = "MEDCTrackerSWDImpl";
    /**
     * Compared with SWPackage.OS_PLATFORM in the clone and publish queries. WINDOWS selects
     * platform 1 and MAC selects platform 2.
     */
    public static final int  WINDOWS              = 1;
    public static final int  MAC                  = 2;

    /**
     * Used as the return value of getTrackerProperties, so callers receive the live field object
     * and not a copy.
     */
    private Properties getSWDTrackerProperties() {
        return swdTrackerProperties;
    }

    /**
     * Each populate step catches and logs its own exceptions. A failing query therefore only
     * leaves that step's key missing or partly filled, and the remaining steps still run.
     */
    @Override
    public Properties getTrackerProperties() {
        SyMLogger.info(logger, sourceClass, "getProperties", "Software Deployment implementation starts...");
        // A non-empty field means an earlier run filled it. A fresh object keeps stale keys out,
        // for example a key whose step now fails, and it leaves the previously returned object
        // untouched.
        if (!swdTrackerProperties.isEmpty()) {
            swdTrackerProperties = new Properties();
        }
        // The steps run in this fixed order, from PKG_Type_Details first to the SSP section last.
        // No step reads a key written by another step.
        populatePackageTypeDeails();
        populatePackagePropDetails();
        populateWindowsConfigDetails();
        populateMacConfigDetails();
        populateLinuxConfigDetails();
        populateDeploymentActivity();
        populateWindowsPublisherDetails();
        populateMacPublisherDetails();
        populatePkgCloneForTemplatePkg();
        populateAutoUpdatePolicyDetails();
        // This key holds the plain string true or false, not JSON like the sections around it.
        swdTrackerProperties.setProperty("SWTemplateNotifyEnabled", getSWTemplateNotifyEnableStatus());
        populatePkgAutoUpdate();
        populatePackageCleanupSettingsDetails();
        populateSSPSettingsData();
        // Logs the whole property set, so this single summary line contains every section's JSON.
        SyMLogger.info(logger, sourceClass, "MEDCTrackerSWDImpl:getTrackerProperties", "Software Deployment Summary : "
                + swdTrackerProperties);
        SyMLogger.info(logger, sourceClass, "getProperties", "Software Deployment implementation ends...");
        return getSWDTrackerProperties();
    }

    /**
     * Describes the package repository from the first SWPackageRepository row.
     * IS_SWREPOSITORY_CREATE chooses New or Existing, and IS_SWREPOSITORY_LOCKED adds the
     * WithCredential suffix. For example, create true with locked false gives New. An empty table
     * or a DataAccessException leaves the result as NA.
     */
    private String nwShareDetails() {
        String nwShareDetails = "NA";
        try {
            Criteria criteria = null;
            Boolean isNwShareConfigured = false;
            Boolean isLocalShare = false;
            Boolean isCredentialUsed = false;
            DataObject nwShareDO = DataAccess.get("SWPackageRepository", criteria);
            if (!nwShareDO.isEmpty()) {
                isNwShareConfigured = true;
                // Only the first row is read, so further rows in the table do not change the
                // result.
                Row row = nwShareDO.getFirstRow("SWPackageRepository");
                isLocalShare = (Boolean) row.get("IS_SWREPOSITORY_CREATE");
                isCredentialUsed = (Boolean) row.get("IS_SWREPOSITORY_LOCKED");
                if (isLocalShare) {
                    if (isCredentialUsed) {
                        nwShareDetails = "NewWithCredential";
                    } else {
                        nwShareDetails = "New";
                    }
                } else {
                    if (isCredentialUsed) {
                        nwShareDetails = "ExistingWithCredential";
                    } else {
                        nwShareDetails = "Existing";
                    }
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, "isNWShareConfigured", "DataAccessException : ", e);
        }
        return nwShareDetails;
    }

    /**
     * Reports where the HTTP repository lives by inspecting the base directory from SWPackageUtil.
     * A path without DCSWHttpRepository gives NA. A path starting with // gives NetworkShare, and
     * any other matching path gives LocalShare. For example, //host/share/DCSWHttpRepository
     * yields NetworkShare. Any exception, such as a null path failing contains, is logged and NA
     * is returned.
     */
    private String httpRepositoryDetails() {
        String repositoryDetails = "NA";
        try {
            Boolean isHttpRepConfigured = false;
            String repositoryLoc = SWPackageUtil.getInstance().getSWRepositoryBaseDir();
            String storeName = "DCSWHttpRepository";
            if (repositoryLoc.contains(storeName)) {
                isHttpRepConfigured = true;
                if(repositoryLoc.startsWith("//")){
                    repositoryDetails = "NetworkShare";
                }else{
                    repositoryDetails = "LocalShare";
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "isHttpRepositoryConfigured", "Exception : ", e);
        }
        return repositoryDetails;
    }

    /**
     * Counts SWPackage rows by PACKAGE_TYPE combined with the template flag, plus manual packages
     * by HTTP_URL_OPTION, and stores the result as JSON text under PKG_Type_Details. The two
     * repository descriptions and the page-origin counters are added to the same object before it
     * is serialized.
     */
    private void populatePackageTypeDeails() {
        try {
            JSONObject mainObj = new JSONObject();
            // The type codes 1, 2, 3, 4, 8 and 32 are matched as stored values. Each count pairs
            // one type criterion with either the template or the manual criterion.
            Criteria msiCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria exeCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"),
                    Integer.valueOf(2), QueryConstants.EQUAL);
            Criteria macCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"),
                    Integer.valueOf(3), QueryConstants.EQUAL);
            Criteria ubuntuCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"),
                    Integer.valueOf(4), QueryConstants.EQUAL);
            Criteria debianCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"),
                    Integer.valueOf(8), QueryConstants.EQUAL);
            Criteria redhatCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"),
                    Integer.valueOf(32), QueryConstants.EQUAL);
            // IS_CREATED_FROM_TEMPLATE false marks manual packages. Types 4, 8 and 32 are counted
            // only with the template criterion, so no manual counts exist for them.
            Criteria manualPackageCrit = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"),
                    Boolean.FALSE, QueryConstants.EQUAL);
            Criteria templatePackageCrit = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"),
                    Boolean.TRUE, QueryConstants.EQUAL);
            // HTTP_URL_OPTION 1 and 0 split manual packages into the HTTP_Manual_PKG and
            // NW_Manual_PKG counts. Rows with any other option value fall into neither count.
            Criteria httpCriteria = new Criteria(Column.getColumn("SWPackage", "HTTP_URL_OPTION"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria nwCriteria = new Criteria(Column.getColumn("SWPackage", "HTTP_URL_OPTION"),
                    Integer.valueOf(0), QueryConstants.EQUAL);
            // This three-argument DBUtil.getRecordCount form counts one table under a criteria.
            // The overload that takes a SelectQuery is used elsewhere where joins are needed.
            int msiTemplateCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", msiCriteria
                    .and(templatePackageCrit));
            int exeTemplateCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", exeCriteria
                    .and(templatePackageCrit));
            int macTemplateCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", macCriteria
                    .and(templatePackageCrit));
            int ubuntuTemplateCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", ubuntuCriteria
                    .and(templatePackageCrit));
            int debianTemplateCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", debianCriteria
                    .and(templatePackageCrit));
            int redhatTemplateCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", redhatCriteria
                    .and(templatePackageCrit));
            int msiManualCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", msiCriteria
                    .and(manualPackageCrit));
            int exeManualCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", exeCriteria
                    .and(manualPackageCrit));
            int macManualCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", macCriteria
                    .and(manualPackageCrit));
            int httpManualPackages = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", httpCriteria
                    .and(manualPackageCrit));
            int nwManualPackages = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", nwCriteria
                    .and(manualPackageCrit));
            // Counts are written as decimal strings, so the JSON carries "5" rather than the
            // number 5.
            mainObj.put("HTTP_Manual_PKG", String.valueOf(httpManualPackages));
            mainObj.put("NW_Manual_PKG", String.valueOf(nwManualPackages));
            mainObj.put("MSI_Template_PKG_Count", String.valueOf(msiTemplateCount));
            mainObj.put("EXE_Template_PKG_Count", String.valueOf(exeTemplateCount));
            mainObj.put("Mac_Template_PKG_Count", String.valueOf(macTemplateCount));
            mainObj.put("Ubuntu_Template_PKG_Count", String.valueOf(ubuntuTemplateCount));
            mainObj.put("Debian_Template_PKG_Count", String.valueOf(debianTemplateCount));
            mainObj.put("Redhat_Template_PKG_Count", String.valueOf(redhatTemplateCount));
            mainObj.put("MSI_Manual_PKG_Count", String.valueOf(msiManualCount));
            mainObj.put("EXE_Manual_PKG_Count", String.valueOf(exeManualCount));
            mainObj.put("Mac_Manual_PKG_Count", String.valueOf(macManualCount));
            mainObj.put("Nw_Share_Detail", nwShareDetails());
            mainObj.put("Http_Repository_Details", httpRepositoryDetails());
            // populatePackageCreatedFromDetails adds to and returns this same object. If it fails,
            // the object still holds all the counts above and is stored.
            mainObj = populatePackageCreatedFromDetails(mainObj);
            swdTrackerProperties.setProperty("PKG_Type_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populatePackageTypeDeails", "Exception : ", e);
        }
    }

    /**
     * Counts four package settings for Windows_PKG_Prop_Details. These are settings rows with
     * DISABLE_ADDREMOVE_UNINST true, manual packages with ARCHITECTURE 2, packages with
     * TIMEOUTVALUE above 7200000, and settings rows with INSTALL_EXIT_CODE above 0. Only the
     * architecture count is limited to manual packages.
     */
    private void populatePackagePropDetails() {
        try {
            JSONObject mainObj = new JSONObject();
            Criteria manualPackageCrit = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"),
                    Boolean.FALSE, QueryConstants.EQUAL);
            Criteria disableUninstallOptionCriteria = new Criteria(Column.getColumn("SWPackageSettings",
                   "DISABLE_ADDREMOVE_UNINST"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria x64Criteria = new Criteria(Column.getColumn("SWPackage", "ARCHITECTURE"), Integer.valueOf(2),
                    QueryConstants.EQUAL);
            // The comparison is strictly greater, so a TIMEOUTVALUE of exactly 7200000 is not
            // counted.
            Criteria timelimitCriteria = new Criteria(Column.getColumn("SWPackage", "TIMEOUTVALUE"),
                    Long.valueOf(7200000L), QueryConstants.GREATER_THAN);
            // Only positive INSTALL_EXIT_CODE values are counted; zero and negative values are
            // left out.
            Criteria exitCodeConfiguredCriteria = new Criteria(Column.getColumn("SWPackageSettings", "INSTALL_EXIT_CODE"),
                    Integer.valueOf(0), QueryConstants.GREATER_THAN);
            int disableUninstallOptionCount = DBUtil.getRecordCount("SWPackageSettings", "PACKAGE_ID",
                    disableUninstallOptionCriteria);
            int x64Count = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", x64Criteria.and(manualPackageCrit));
            int timieLimitChangedCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", timelimitCriteria);
            int exitCodeConfiguredCount = DBUtil.getRecordCount("SWPackageSettings", "PACKAGE_ID",
                    exitCodeConfiguredCriteria);
            // This value is the count of SWPackageSettings rows whose DISABLE_ADDREMOVE_UNINST is
            // true.
            mainObj.put("MSI_Enabled_AddRemove_Program", String.valueOf(disableUninstallOptionCount));
            mainObj.put("PKG_Arch64_Count", String.valueOf(x64Count));
            mainObj.put("PKG_TimeLimt_Changed_Count", String.valueOf(timieLimitChangedCount));
            mainObj.put("EXE_Configured_Exitcode_Count", String.valueOf(exitCodeConfiguredCount));
            swdTrackerProperties.setProperty("Windows_PKG_Prop_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populatePackagePropDetails", "Exception : ", e);
        }
    }

    /**
     * Builds Windows_Config_Details from SWPackageConfig. It holds per-operation counts for
     * package types 1 and 2, collection figures for config id 124 from the two ConfigData helpers
     * and METrackerUtil, and privilege breakdowns for config types 1 and 2 from
     * getConfigCountForGivenDetails.
     */
    private void populateWindowsConfigDetails() {
        try {
            JSONObject mainObj = new JSONObject();
            Criteria msiCriteria = new Criteria(Column.getColumn("SWPackageConfig", "PACKAGE_TYPE"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria exeCriteria = new Criteria(Column.getColumn("SWPackageConfig", "PACKAGE_TYPE"),
                    Integer.valueOf(2), QueryConstants.EQUAL);
            // OPERATION codes are compared as stored values. Type 1 is counted for operations 1, 2
            // and 4, and type 2 is counted for operations 1 and 5.
            Criteria installCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria removeCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(4), QueryConstants.EQUAL);
            Criteria AdvertiesCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(2), QueryConstants.EQUAL);
            Criteria uninstallCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(5), QueryConstants.EQUAL);
            int msiInstallCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID",
                    msiCriteria.and(installCri));
            int msiRemoveCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID", msiCriteria
                    .and(removeCri));
            int msiAdvertiesCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID", msiCriteria
                    .and(AdvertiesCri));
            int exeInstallCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID", exeCriteria
                    .and(installCri));
            int exeUninstallCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID", exeCriteria
                    .and(uninstallCri));
            // These counts are JSON numbers, while the TotalConfig entries below are strings, so
            // readers of this section see mixed value types.
            mainObj.put("124_MSIInstall", msiInstallCount);
            mainObj.put("124_MSIAdvertise", msiAdvertiesCount);
            mainObj.put("124_MSIRemove", msiRemoveCount);
            mainObj.put("124_EXEInstall", exeInstallCount);
            mainObj.put("124_EXEUninstall", exeUninstallCount);
            // Both helpers take config id 124. MultiplePKG counts collections that hold the config
            // at a position above 0, and MaxPKG is one more than its highest ORDER_OF_EXECUTION.
            mainObj.put("124_MultiplePKG", getNoOfMultipleConfigCount(124));
            mainObj.put("124_MaxPKG", getMaximumConfigCount(124));
            mainObj.put("124_1_TotalConfig", String.valueOf(METrackerUtil.getConfigCount(124, 1)));
            // The arguments are package types {1, 2}, the CONFIG_TYPE, the PRIVILEGE_OPTION and an
            // optional EXECUTE_SILENT_OPTION filter. This call uses config type 1 with privilege 2
            // and no silent filter.
            mainObj.put("124_1_SystemUser", getConfigCountForGivenDetails(new Object[] {1, 2},  1, 2, null));
            mainObj.put("124_1_RunAs", getConfigCountForGivenDetails(new Object[] {1, 2},  1, 1, null));
            // Passing true adds EXECUTE_SILENT_OPTION = 1 to criteria that are otherwise identical
            // to 124_1_SystemUser, so this count can never exceed that one.
            mainObj.put("124_1_Allow_User_Intract", getConfigCountForGivenDetails(new Object[] {1, 2},  1, 2, true));
            mainObj.put("124_2_TotalConfig", String.valueOf(METrackerUtil.getConfigCount(124, 2)));
            // Config type 2 rows are split by PRIVILEGE_OPTION 2, 1 and 3 into the SystemUser,
            // Runas and TargetUser counts.
            mainObj.put("124_2_SystemUser", getConfigCountForGivenDetails(new Object[] {1, 2},  2, 2, null));
            mainObj.put("124_2_Runas", getConfigCountForGivenDetails(new Object[] {1, 2},  2, 1, null));
            mainObj.put("124_2_TargetUser", getConfigCountForGivenDetails(new Object[] {1, 2}, 2, 3,null));
            swdTrackerProperties.setProperty("Windows_Config_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateWindowsConfigDetails", "Exception : ", e);
        }
    }

    /**
     * Follows the Windows scheme for package type 3 and config id 451. It reports only install
     * (operation 1) and uninstall (operation 5) counts under Mac_Config_Details.
     */
    private void populateMacConfigDetails() {
        try {
            JSONObject mainObj = new JSONObject();
            Criteria macCriteria = new Criteria(Column.getColumn("SWPackageConfig", "PACKAGE_TYPE"),
                    Integer.valueOf(3), QueryConstants.EQUAL);
            Criteria installCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria uninstallCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(5), QueryConstants.EQUAL);
            int macInstallCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID", macCriteria
                    .and(installCri));
            int macUninstallCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID", macCriteria
                    .and(uninstallCri));
            mainObj.put("451_Install", macInstallCount);
            mainObj.put("451_Uninstall", macUninstallCount);
            mainObj.put("451_MultiplePKG", getNoOfMultipleConfigCount(451));
            mainObj.put("451_MaxPKG", getMaximumConfigCount(451));
            mainObj.put("451_1_TotalConfig", String.valueOf(METrackerUtil.getConfigCount(451, 1)));
            swdTrackerProperties.setProperty("Mac_Config_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateMacConfigDetails", "Exception : ", e);
        }
    }

    /**
     * Counts install and uninstall configurations for package types 4 and 8, plus type 32 when the
     * server is neither MSP nor SAS. It then adds the config id 803 collection figures under
     * Linux_Config_Details.
     */
    private void populateLinuxConfigDetails() {
        try {
            JSONObject mainObj = new JSONObject();
            ArrayList flavorList = new ArrayList();
            flavorList.add(Integer.valueOf(4));
            flavorList.add(Integer.valueOf(8));
            // Type 32 joins the IN list only in this setup. On MSP or SAS servers, the install and
            // uninstall counts cover types 4 and 8 alone.
            if (!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()) {
                flavorList.add(Integer.valueOf(32));
            }
            // The IN criterion receives the list as an Object array and matches any of its two or
            // three values.
            Criteria linuxCriteria = new Criteria(Column.getColumn("SWPackageConfig", "PACKAGE_TYPE"),
            flavorList.toArray(), QueryConstants.IN);
            Criteria installCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria uninstallCri = new Criteria(Column.getColumn("SWPackageConfig", "OPERATION"),
                    Integer.valueOf(5), QueryConstants.EQUAL);
            int linuxInstallCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID",
                    linuxCriteria.and(installCri));
            int linuxUninstallCount = DBUtil.getRecordCount("SWPackageConfig", "CONFIG_DATA_ID",
                    linuxCriteria.and(uninstallCri));
            mainObj.put("803_Install", linuxInstallCount);
            mainObj.put("803_Uninstall", linuxUninstallCount);
            mainObj.put("803_MultiplePKG", getNoOfMultipleConfigCount(803));
            // Config id 803 drives both collection helpers and METrackerUtil here, as 124 and 451
            // do in the sections above.
            mainObj.put("803_MaxPKG", getMaximumConfigCount(803));
            mainObj.put("803_1_TotalConfig", String.valueOf(METrackerUtil.getConfigCount(803, 1)));
            swdTrackerProperties.setProperty("Linux_Config_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateLinuxConfigDetails", "Exception : ", e);
        }
    }

    /**
     * Stores one JSON section for each SWPkgPrePostConfigRel deployment type from 1 to 4. The
     * prefix passed to getDAProperty keeps key names distinct, for example Win_3_PKG for type 3.
     * The value is never null because getDAProperty creates its object before running any query.
     */
    private void populateDeploymentActivity() {
        swdTrackerProperties.setProperty("Windows_Pre_Install_DA", getDAProperty(1, "Win_1_").toString());
        swdTrackerProperties.setProperty("Windows_Post_Install_DA", getDAProperty(2, "Win_2_").toString());
        swdTrackerProperties.setProperty("Windows_Pre_UnInstall_DA", getDAProperty(3, "Win_3_").toString());
        swdTrackerProperties.setProperty("Windows_Post_UnInstall_DA", getDAProperty(4, "Win_4_").toString());
    }

    /**
     * Counts the pre/post activities of one DEPLOYMENT_TYPE: packages that use any activity, the
     * manual packages among them, and activities per CONFIG_ID. For types 1 and 3 it also counts
     * the filter classes and action settings reached through config 501. Every key is appendStr
     * plus a suffix. A failing query stops the sequence, but the object keeps the keys already
     * written.
     */
    private JSONObject getDAProperty(int installationType, String appendStr) {
        JSONObject mainObj = null;
        try {
            mainObj = new JSONObject();
            // The first two queries are grouped by SWPackage.PACKAGE_ID, so a package with several
            // activities forms a single group.
            Column groupByColForpacakge = Column.getColumn("SWPackage", "PACKAGE_ID");
            SelectQuery query = getQuery(installationType, null, null, null, groupByColForpacakge, null);
            int totalCount = DBUtil.getRecordCount(query, "SWPackage", "PACKAGE_ID");
            mainObj.put(appendStr + "PKG", totalCount);
            // Passing false restricts the rows to packages with IS_CREATED_FROM_TEMPLATE false,
            // which gives the ManualPKG count.
            query = getQuery(installationType, null, null, null, groupByColForpacakge, false);
            int configuredManualPkgs = DBUtil.getRecordCount(query, "SWPackage", "PACKAGE_ID");
            mainObj.put(appendStr + "ManualPKG", configuredManualPkgs);
            Column groupByColForFilterClass = Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID");
            // Config ids 104, 105, 114, 110, 123, 130 and 121 are each counted for manual packages
            // without grouping. Each count is stored under appendStr plus the id, for example
            // Win_1_104.
            query = getQuery(installationType, 104, null, null, null, false);
            int pathCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
            mainObj.put(appendStr + "104", pathCriteriaCount);
            query = getQuery(installationType, 105, null, null, null, false);
            int envCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
            mainObj.put(appendStr + "105", envCriteriaCount);
            query = getQuery(installationType, 114, null, null, null, false);
            int shortcutCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
            mainObj.put(appendStr + "114", shortcutCriteriaCount);
            query = getQuery(installationType, 110, null, null, null, false);
            int regCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
            mainObj.put(appendStr + "110", regCriteriaCount);
            query = getQuery(installationType, 123, null, null, null, false);
            int servicesCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
            mainObj.put(appendStr + "123", servicesCriteriaCount);
            query = getQuery(installationType, 130, null, null, null, false);
            int fileCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
            mainObj.put(appendStr + "130", fileCriteriaCount);
            query = getQuery(installationType, 121, null, null, null, false);
            int scriptCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
            mainObj.put(appendStr + "121", scriptCriteriaCount);
            // The action and filter counts run only for deployment types 1 and 3. For types 2 and
            // 4 the object ends after the per-config counts.
            if (installationType == 1
                    || installationType == 3) {
                // filterClassId filters FilterComponentExpr.FILTER_CLASS_ID. That table is present
                // only because config 501 adds the left-join chain, and these rows are grouped by
                // filter class.
                query = getQuery(installationType, 501, 23, null, groupByColForFilterClass, false);
                int swCriteriaCount = DBUtil.getRecordCount(query, "FilterComponentExpr", "FILTER_EXPRESSION_ID");
                // Filter class 23 is stored under suffix 107, so a stored suffix does not have to
                // equal the class id.
                mainObj.put(appendStr + "107", swCriteriaCount);
                query = getQuery(installationType, 501, 40, null, groupByColForFilterClass, false);
                int registerExistCriteria = DBUtil
                        .getRecordCount(query, "FilterComponentExpr", "FILTER_EXPRESSION_ID");
                mainObj.put(appendStr + "40", registerExistCriteria);
                query = getQuery(installationType, 501, 41, null, groupByColForFilterClass, false);
                int registerValueCriteria = DBUtil.getRecordCount(query, "FilterComponentExpr",
                        "FILTER_EXPRESSION_ID");
                mainObj.put(appendStr + "41", registerValueCriteria);
                query = getQuery(installationType, 501, 42, null, groupByColForFilterClass, false);
                int ffExistsCriteria = DBUtil.getRecordCount(query, "FilterComponentExpr", "FILTER_EXPRESSION_ID");
                mainObj.put(appendStr + "110", ffExistsCriteria);
                query = getQuery(installationType, 501, 43, null, groupByColForFilterClass, false);
                int spaceCheckCount = DBUtil.getRecordCount(query, "FilterComponentExpr", "FILTER_EXPRESSION_ID");
                mainObj.put(appendStr + "112", spaceCheckCount);
                // ActionConfig.ACTION_TYPE 1 and 2 are counted separately among config 501
                // activities, as ActionConfig_1 and ActionConfig_2.
                Criteria uninstall = new Criteria(Column.getColumn("ActionConfig", "ACTION_TYPE"),
                        Integer.valueOf(1), QueryConstants.EQUAL);
                query = getQuery(installationType, 501, null, uninstall, null, false);
                int uninstallCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
                mainObj.put(appendStr + "ActionConfig_1", uninstallCount);

                Criteria process = new Criteria(Column.getColumn("ActionConfig", "ACTION_TYPE"),
                        Integer.valueOf(2), QueryConstants.EQUAL);
                query = getQuery(installationType, 501, null, process, null, false);
                int processCriteriaCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
                mainObj.put(appendStr + "ActionConfig_2", processCriteriaCount);

                // DEPLOYMENT_ACTION 1 gives ActionConfig_Skip and 0 gives ActionConfig_Proceed,
                // both limited to config 501.
                Criteria custom = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "DEPLOYMENT_ACTION"),
                        Integer.valueOf(1), QueryConstants.EQUAL);
                query = getQuery(installationType, 501, null, custom, null, false);
                int skippedCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
                mainObj.put(appendStr + "ActionConfig_Skip", skippedCount);

                custom = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "DEPLOYMENT_ACTION"),
                        Integer.valueOf(0), QueryConstants.EQUAL);
                query = getQuery(installationType, 501, null, custom, null, false);
                int proceedCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
                mainObj.put(appendStr + "ActionConfig_Proceed", proceedCount);

                Criteria proceed = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "DEPLOYMENT_ACTION"),
                        Integer.valueOf(0), QueryConstants.EQUAL);
                // With no config id, this counts DEPLOYMENT_ACTION 0 activities across every
                // config. Subtracting the config 501 share leaves the proceed count of the other
                // configs. For example, 12 in total minus 5 for config 501 gives Config_Proceed 7.
                query = getQuery(installationType, null, null, proceed, null, false);
                int totalproceedCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
                // At this point custom still holds DEPLOYMENT_ACTION 0, so this query matches the
                // one behind ActionConfig_Proceed.
                query = getQuery(installationType, 501, null, custom, null, false);
                int actionProceedCount = DBUtil.getRecordCount(query, "SWPkgPrePostConfigRel", "CONFIG_DATA_ID");
                int configProceedCount = totalproceedCount - actionProceedCount;
                mainObj.put(appendStr + "Config_Proceed", configProceedCount);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getDAProperty", "Exception : ", ex);
        }

        return mainObj;
    }

    /**
     * Builds a query rooted at SWPkgPrePostConfigRel, with inner joins to SWPackage and
     * ConfigData, so only activities whose package and config rows exist take part. Each non-null
     * argument adds one AND condition in a fixed order, and a null argument adds nothing. Only
     * configId 501 adds the ActionConfig and filter joins, so filterClassId, and any criteria on
     * those tables, need configId 501.
     */
    private SelectQuery getQuery(Integer deploymentType, Integer configId, Integer filterClassId, Criteria criteria,
            Column groupByCol, Boolean templatePkg) throws QueryConstructionException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SWPkgPrePostConfigRel"));
        query
                .addJoin(new Join("SWPkgPrePostConfigRel", "SWPackage", new String[] { "PACKAGE_ID" },
                        new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("SWPkgPrePostConfigRel", "ConfigData", new String[] { "CONFIG_DATA_ID" },
                new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        // The null check guards the auto-unboxing in configId == 501. A null Integer would
        // otherwise throw a NullPointerException.
        if (configId != null && configId == 501) {
            // Left joins keep a 501 activity even when it has no action, filter or expression
            // rows. The columns from those tables are then null and fail any equality criteria
            // placed on them.
            query.addJoin(new Join("ConfigData", "ActionConfig", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ActionConfig", "ActionConfigToFilterRel", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ActionConfig", "UninstallSoftwareAction", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ActionConfig", "KillProcessAction", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ActionConfigToFilterRel", "Filter", new String[] { "FILTER_ID" },
                    new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Filter", "FilterExpression", new String[] { "FILTER_ID" },
                    new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" },
                    new String[] { "FILTER_EXPRESSION_ID" }, Join.LEFT_JOIN));
        }
        Criteria mainCri = null;
        if (deploymentType != null) {
            mainCri = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "DEPLOYMENT_TYPE"), deploymentType,
                    QueryConstants.EQUAL);
        }
        if (configId != null) {
            if (mainCri == null) {
                mainCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL);
            } else {
                mainCri = mainCri
                        .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL));
            }
        }
        if (filterClassId != null) {
            if (mainCri == null) {
                mainCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), filterClassId,
                        QueryConstants.EQUAL);
            } else {
                mainCri = mainCri.and(new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),
                        filterClassId, QueryConstants.EQUAL));
            }
        }
        if (templatePkg != null) {
            if (mainCri == null) {
                mainCri = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), templatePkg,
                        QueryConstants.EQUAL);
            } else {
                mainCri = mainCri.and(new Criteria(Column
                        .getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), templatePkg, QueryConstants.EQUAL));
            }
        }
        if (criteria != null) {
            if (mainCri == null) {
                mainCri = criteria;
            } else {
                mainCri = mainCri.and(criteria);
            }
        }
        // When no argument contributed a condition, setCriteria is skipped and the query stays
        // unfiltered.
        if (mainCri != null) {
            query.setCriteria(mainCri);
        }
        // The single grouping column is wrapped in a list because GroupByClause is built from a
        // list.
        if (groupByCol != null) {
            List list = new ArrayList();
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            query.setGroupByClause(groupBy);
        }
        return query;
    }

    /**
     * Counts SWPackageConfig rows joined to ConfigData whose PACKAGE_TYPE is in pkgType and whose
     * CONFIG_TYPE and PRIVILEGE_OPTION equal the given values. A non-null allowUserToIntract adds
     * EXECUTE_SILENT_OPTION 1 for true or 0 for false. Any exception is logged and 0 is returned,
     * which looks the same as a real zero.
     */
    private int getConfigCountForGivenDetails(Object[] pkgType, Integer configType, Integer privilegeType, Boolean allowUserToIntract) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageConfig"));
            query.addJoin(new Join("SWPackageConfig", "ConfigData", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
            Criteria configTypeCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_TYPE"), configType,
                    QueryConstants.EQUAL);
            Criteria pkgTypeCri = new Criteria(Column.getColumn("SWPackageConfig", "PACKAGE_TYPE"), pkgType,
                    QueryConstants.IN);
            Criteria privilegeTypeCri = new Criteria(Column.getColumn("SWPackageConfig", "PRIVILEGE_OPTION"),
                    privilegeType, QueryConstants.EQUAL);
            Criteria cri = pkgTypeCri.and(configTypeCri).and(privilegeTypeCri);
            if (allowUserToIntract != null) {
                cri = cri.and(new Criteria(Column.getColumn("SWPackageConfig", "EXECUTE_SILENT_OPTION"),
                        allowUserToIntract ? 1 : 0, QueryConstants.EQUAL));
            }
            query.setCriteria(cri);
            return DBUtil.getRecordCount(query, "SWPackageConfig", "CONFIG_DATA_ID");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getConfigCountForGivenDetails", "Exception : ", ex);
            return 0;
        }
    }

    /**
     * Reads the single CfgDataToCollection row for the config id that comes first when sorted by
     * ORDER_OF_EXECUTION with the flag false, and returns that position plus one. For example, a
     * position of 3 returns 4. No matching row, or an error, returns 0.
     */
    private int getMaximumConfigCount(int configId) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL));
            // Range(0, 1) starts at offset 0 and keeps one row of the sorted result, so only a
            // single row is fetched.
            query.setRange(new Range(0, 1));
            query.addSortColumn(new SortColumn(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION"), false));
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            DataObject resultDobj = SyMUtil.getPersistence().get(query);
            if (resultDobj != null && !resultDobj.isEmpty()) {
                Row firstRow = resultDobj.getFirstRow("CfgDataToCollection");
                // The +1 turns a position into a count when positions start at 0. Unboxing
                // requires a non-null ORDER_OF_EXECUTION; a null value throws, and the catch
                // returns 0.
                int orderOfExecution = (Integer) firstRow.get("ORDER_OF_EXECUTION");
                count = orderOfExecution + 1;
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getMaximumConfigCount", "Exception : ", ex);
        }
        return count;
    }

    /**
     * Counts collections whose link for this config id has ORDER_OF_EXECUTION above 0. A
     * collection that holds it only at position 0 is not counted. Exceptions are logged and give
     * 0.
     */
    private int getNoOfMultipleConfigCount(int configId) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
            Criteria configCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId,
                    QueryConstants.EQUAL);
            query.setCriteria(configCri.and(new Criteria(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION"),
                    0, QueryConstants.GREATER_THAN)));
            count = DBUtil.getRecordCount(query, "Collection", "COLLECTION_ID");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getMultipleConfigCount", "Exception : ", ex);
        }
        return count;
    }

    /**
     * Counts publish collections by custom group, using left joins from SWPackageCollection
     * through FilterToCollection and FilterToCustomGroupRel to CustomGroup. getRecordActualCount
     * counts tableName.columnName under crit. Callers pass a GROUP_CATEGORY criterion, so rows
     * without a group fail it and drop out. Errors give 0.
     */
    private int getSWPublishCGDetailsQuery(Criteria crit, String tableName, String columnName) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageCollection"));
            query.addJoin(new Join("SWPackageCollection", "FilterToCollection", new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[] { "FILTER_ID" },
                    new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            if (crit != null) {
                query.setCriteria(crit);
            }
            count = DBUtil.getRecordActualCount(query, tableName, columnName);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getMultipleConfigCount", "Exception : ", e);
        }
        return count;
    }

    /**
     * Counts publish collections whose linked SWPublishPkgConfig points to a package on the given
     * OS_PLATFORM, narrowed further by crit. The platform condition is attached only together with
     * a non-null crit, and every caller here passes one. Errors are logged and give 0.
     */
    private int getSWPublishPkgDetailsQuery(Criteria crit, String tableName, String columnName, int platform) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageCollection"));
            query.addJoin(new Join("SWPackageCollection", "Collection", new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "SWPublishPkgConfig", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
            // SWPublishPkgConfig.PUBLISH_PACKAGE_ID is matched to SWPackage.PACKAGE_ID, which is
            // how the platform of each published item is found.
            query.addJoin(new Join("SWPublishPkgConfig", "SWPackage", new String[] { "PUBLISH_PACKAGE_ID" },
                    new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
            Criteria platformCri = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), platform,
                    QueryConstants.EQUAL);
            if (crit != null) {
                query.setCriteria(crit.and(platformCri));
            }
            count = DBUtil.getRecordActualCount(query, tableName, columnName);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getMultipleConfigCount", "Exception : ", e);
        }
        return count;
    }

    /**
     * Counts SWPublishPkgConfig rows whose published package has the given OS_PLATFORM. The
     * criterion on the left-joined SWPackage drops entries whose package row is missing, because
     * null never equals the platform.
     */
    private int getTotalPublishedCount(int platform) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPublishPkgConfig"));
            query.addJoin(new Join("SWPublishPkgConfig", "SWPackage", new String[] { "PUBLISH_PACKAGE_ID" },
                    new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
            Criteria platformCri = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), platform,
                    QueryConstants.EQUAL);
            query.setCriteria(platformCri);
            count = DBUtil.getRecordCount(query, "SWPublishPkgConfig", "PUBLISH_PACKAGE_ID");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getMultipleConfigCount", "Exception : ", e);
        }
        return count;
    }

    /**
     * Gathers Windows publishing metrics into Publish_Pkg_Details. It combines publish counts by
     * collection type and custom group category from the helpers, four raw-SQL aggregates run
     * through getMaxCountDetails, approval counts, and two automation flags from SWSSPSettings for
     * the default customer. Every value is written as a string.
     */
    private void populateWindowsPublisherDetails() {
        try {
            JSONObject mainObj = new JSONObject();
            // COLLECTION_TYPE 1 and 2 feed WinCompPublishPkg and WinUserPublishPkg. GROUP_CATEGORY
            // 1, 2 and 5 feed the custom group counts.
            Criteria compCri = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria userCri = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            Criteria staticCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 1, QueryConstants.EQUAL);
            Criteria dynamicCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 2, QueryConstants.EQUAL);
            Criteria staticUniqueCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 5, QueryConstants.EQUAL);
            Criteria approvalReqCri = new Criteria(
                    Column.getColumn("SWPublishPkgConfig", "IS_APPROVAL_REQUIRED"), 1, QueryConstants.EQUAL);
            // The inner query counts published packages per collection linked to a category-10
            // custom group, and the outer max keeps the largest. For example, collections holding
            // 2, 5 and 3 give 5. Table names are lower case in these raw SQL strings.
            String maxCountPackagesinAllCompGroup = "select max(x.counts) from "
                    + "(select count(fc.publish_package_id) as counts " + "from swpackagecollection a"
                    + " left join cfgdatatocollection f on a.collection_id = f.collection_id"
                    + " left join swpublishpkgconfig fc on f.config_data_id = fc.config_data_id"
                    + " left join filtertocollection fcol on f.collection_id = fcol.collection_id"
                    + " left join filtertocustomgrouprel cg on fcol.filter_id = cg.filter_id"
                    + " left join customgroup c on cg.group_resource_id = c.resource_id"
                    + " where c.group_category= 10 group by a.collection_id)x";

            // Counts collections with at most two published packages, including collections with
            // none, since count gives 0 for them. count(x.groups) skips collections whose
            // max(cg.group_resource_id) is null, that is, those linked to no custom group.
            String groupsCountWithMaxTwoPkgs = "select count(x.groups) from (" + "select count(fc.publish_package_id) as counts,"
                    + "max(cg.group_resource_id) as groups from swpackagecollection a"
                    + " left join cfgdatatocollection f on a.collection_id = f.collection_id"
                    + " left join swpublishpkgconfig fc on f.config_data_id = fc.config_data_id"
                    + " left join filtertocollection fcol on f.collection_id = fcol.collection_id"
                    + " left join filtertocustomgrouprel cg on fcol.filter_id = cg.filter_id"
                    + " left join customgroup c on cg.group_resource_id = c.resource_id" + " group by a.collection_id)x"
                    + " where x.counts<=2";
                   
            // Applies the same pattern to group members, counting collections whose joined custom
            // groups have at most two member rows. The inner join to CustomGroupMemberRel drops
            // collections whose groups have no member rows.
            String groupsCountWithMaxTwoMembers = "select count(x.groups)"
                    + " from (select Count(r.MEMBER_RESOURCE_ID) as resources,max(fc.group_resource_id) as groups from"
                    + " SWPackageCollection a"
                    + " LEFT JOIN FilterToCollection f on a.collection_id = f.collection_id"
                    + " LEFT JOIN FilterToCustomGroupRel fc on f.filter_id = fc.filter_id "
					+ " LEFT JOIN CustomGroup c  on fc.group_resource_id = c.resource_id"
                    + " INNER JOIN CustomGroupMemberRel r on c.resource_id= r.group_resource_id group by a.collection_id)x"
                    + " where x.resources <= 2";

			// Counts resourcetodotnetinfo rows whose major_version compares below '4.0'. The left
			// join to agentcontact adds no filtering condition.
			String resourceCountWithDotNetLessThan4 = "select count(a.resource_id) from  resourcetodotnetinfo a "
					+ "left join agentcontact b on a.resource_id = b.resource_id where a.major_version < '4.0' ";

            Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            String is_AutomationEnabled_For_FreeSWStr = "N";
            // getValueFromDB returns an Object that is cast to Integer. Only a value equal to 1
            // produces Y; null or any other value leaves N.
            Integer is_AutomationEnabled_For_FreeSW = (Integer) DBUtil.getValueFromDB("SWSSPSettings", "CUSTOMER_ID",
                    customerId, "AUTOMATE_FREE_SW");
            Integer is_AutomationEnabled_For_CommSW = (Integer) DBUtil.getValueFromDB("SWSSPSettings", "CUSTOMER_ID",
                    customerId, "AUTOMATE_COMMERCIAL_SW");
            String is_AutomationEnabled_For_CommSWStr = "N";
            if (is_AutomationEnabled_For_FreeSW != null && is_AutomationEnabled_For_FreeSW.equals(1)) {
                is_AutomationEnabled_For_FreeSWStr = "Y";
            }
            if (is_AutomationEnabled_For_CommSW != null && is_AutomationEnabled_For_CommSW.equals(1)) {
                is_AutomationEnabled_For_CommSWStr = "Y";
            }

            int compPublishPkgCount = getSWPublishPkgDetailsQuery(compCri, "Collection", "COLLECTION_TYPE", WINDOWS);
            int userPublishPkgCount = getSWPublishPkgDetailsQuery(userCri, "Collection", "COLLECTION_TYPE", WINDOWS);
            int totalPublishedGroupsCount = getTotalPublishedCount(WINDOWS);
            int publishedStaticCGTypeCount = getSWPublishCGDetailsQuery(staticCri, "CustomGroup", "GROUP_CATEGORY");
            int publishedStaticUniqueCGTypeCount = getSWPublishCGDetailsQuery(staticUniqueCri, "CustomGroup",
                    "GROUP_CATEGORY");
            int publisheddynamicCGTypeCount = getSWPublishCGDetailsQuery(dynamicCri, "CustomGroup", "GROUP_CATEGORY");

            int maxPackagesInAllCompGroup = getMaxCountDetails(maxCountPackagesinAllCompGroup);
            int groupsCountWithMaxTwoPackages = getMaxCountDetails(groupsCountWithMaxTwoPkgs);
            int groupsCountWithMaxTwoResources = getMaxCountDetails(groupsCountWithMaxTwoMembers);
			// Category 5 groups are added into the static total, so StaticCGCountPublishPkg covers
			// categories 1 and 5 together, and no separate key exists for 5.
			publishedStaticCGTypeCount += publishedStaticUniqueCGTypeCount;
			int resourceCountWithDotNetVersionLessThan4 = getMaxCountDetails(resourceCountWithDotNetLessThan4);
			
			int publishedpkgwithApprovalCount = DBUtil.getRecordCount("SWPublishPkgConfig", "PUBLISH_PACKAGE_ID",
                    approvalReqCri);
            // A null criteria makes this count every SWPkgResourceReqMap row.
            int publishedpkgRequestedForApprovalCount = DBUtil.getRecordCount("SWPkgResourceReqMap",
                    "RESOURCE_REQUEST_ID", null);
            mainObj.put("WinCompPublishPkg", String.valueOf(compPublishPkgCount));
            mainObj.put("WinUserPublishPkg", String.valueOf(userPublishPkgCount));
            mainObj.put("TotalPkgPublishedCount", String.valueOf(totalPublishedGroupsCount));
            mainObj.put("StaticCGCountPublishPkg", String.valueOf(publishedStaticCGTypeCount));
            mainObj.put("DynamicCGCountPublishPkg", String.valueOf(publisheddynamicCGTypeCount));
            mainObj.put("GroupCountWithMIN2PublishPkg", String.valueOf(groupsCountWithMaxTwoPackages));
            mainObj.put("GroupCountWithMIN2Members", String.valueOf(groupsCountWithMaxTwoResources));
            mainObj.put("AllCompUserCountPublishPkg", String.valueOf(maxPackagesInAllCompGroup));
			mainObj.put("ResCountWithDotNetLessThan4", String.valueOf(resourceCountWithDotNetVersionLessThan4));
			mainObj.put("PkgPublishedWithApproval", String.valueOf(publishedpkgwithApprovalCount));
			mainObj.put("PkgRequestedForApproval", String.valueOf(publishedpkgRequestedForApprovalCount));
			mainObj.put("AutomationSettingForFree", String.valueOf(is_AutomationEnabled_For_FreeSWStr));
			mainObj.put("AutomationSettingForCommercial", String.valueOf(is_AutomationEnabled_For_CommSWStr));
			swdTrackerProperties.setProperty("Publish_Pkg_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getMultipleConfigCount", "Exception : ", e);
        }
    }

    /**
     * Computes the Mac publishing section with query objects instead of raw SQL. It finds the
     * largest per-collection package count for category-10 groups, the number of collections with
     * at most two Mac packages, and publish counts by collection type and overall. Results are
     * stored as strings under Mac_Publish_Pkg_Details.
     */
    private void populateMacPublisherDetails() {
        try {
            JSONObject mainObj = new JSONObject();
            Criteria compCri = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria userCri = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SWPackageCollection"));
            Join join1 = new Join("SWPackageCollection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN);
            Join join2 = new Join("CfgDataToCollection", "SWPublishPkgConfig", new String[] { "CONFIG_DATA_ID" },
                    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN);
            // join3 is an inner join, so only collection links whose published package exists in
            // SWPackage remain. The platform criterion then keeps packages with OS_PLATFORM 2.
            Join join3 = new Join("SWPublishPkgConfig", "SWPackage", new String[] { "PUBLISH_PACKAGE_ID" },
                    new String[] { "PACKAGE_ID" }, Join.INNER_JOIN);
            Join join4 = new Join("CfgDataToCollection", "FilterToCollection", new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN);
            Join join5 = new Join("FilterToCollection", "FilterToCustomGroupRel", new String[] { "FILTER_ID" },
                    new String[] { "FILTER_ID" }, Join.LEFT_JOIN);
            Join join6 = new Join("FilterToCustomGroupRel", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            sq.addJoin(join1);
            sq.addJoin(join2);
            sq.addJoin(join3);
            sq.addJoin(join4);
            sq.addJoin(join5);
            sq.addJoin(join6);
            Criteria custGroupCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
                    Integer.valueOf(10), QueryConstants.EQUAL);
            Criteria platFormCri = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), MAC,
                    QueryConstants.EQUAL);
            sq.setCriteria(custGroupCri.and(platFormCri));
            // Counts published packages per collection for category 10 groups.
            // getMaxCountDetailsUsingSelectQuery keeps the largest of these counts.
            sq.addSelectColumn(Column.getColumn("SWPublishPkgConfig", "PUBLISH_PACKAGE_ID").count());
            List list = new ArrayList();
            Column groupByCol = Column.getColumn("SWPackageCollection", "COLLECTION_ID");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            sq.setGroupByClause(groupBy);
            int maxMacPackagesInAllCompGroup = getMaxCountDetailsUsingSelectQuery(sq);
            // sq2 reuses the same Join objects and grouping clause but filters on platform only,
            // so it covers collections in every group category.
            SelectQuery sq2 = new SelectQueryImpl(Table.getTable("SWPackageCollection"));
            sq2.addJoin(join1);
            sq2.addJoin(join2);
            sq2.addJoin(join3);
            sq2.addJoin(join4);
            sq2.addJoin(join5);
            sq2.addJoin(join6);
            sq2.setCriteria(platFormCri);
            sq2.addSelectColumn(Column.getColumn("SWPublishPkgConfig", "PUBLISH_PACKAGE_ID").count());
            sq2.setGroupByClause(groupBy);
            // Each grouped row's package count is compared with 2. For example, collections with
            // 1, 4 and 2 Mac packages give 2.
            int groupsCountWithMaxTwoPackages = getGroupCountWithMaxTwoPkg(sq2);
            int macCompPublishPkgCount = getSWPublishPkgDetailsQuery(compCri, "Collection", "COLLECTION_TYPE", MAC);
            int macUserPublishPkgCount = getSWPublishPkgDetailsQuery(userCri, "Collection", "COLLECTION_TYPE", MAC);
            int totalMacPublishedGroupsCount = getTotalPublishedCount(MAC);
            mainObj.put("MacCompPublishPkg", String.valueOf(macCompPublishPkgCount));
            mainObj.put("MacUserPublishPkg", String.valueOf(macUserPublishPkgCount));
            mainObj.put("MacTotalPkgPublishedCount", String.valueOf(totalMacPublishedGroupsCount));
            mainObj.put("MacAllCompUserCountPublishPkg", String.valueOf(maxMacPackagesInAllCompGroup));
            mainObj.put("MacGroupCountWithMIN2PublishPkg", String.valueOf(groupsCountWithMaxTwoPackages));
            swdTrackerProperties.setProperty("Mac_Publish_Pkg_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateMacPublisherDetails", "Exception : ", e);

        }

    }

    /**
     * Runs raw SQL on a connection from RelationalAPI and returns the first column of the last row
     * read. It returns 0 when there are no rows or the query fails. The SQL strings passed in are
     * aggregates yielding one row, and JDBC getInt reads an SQL NULL, such as max over no rows, as
     * 0.
     */
    private int getMaxCountDetails(String sql) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        int maxCount = 0;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                maxCount = rs.getInt(1);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getMultipleConfigCount", "Exception : ", e);
        } finally {
            // Closing happens in finally. An exception from a close call leaves through the throws
            // clause, and the calling populate step's catch logs it.
            if ((conn != null) && (!conn.isClosed())) {
                conn.close();
                stmt.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        return maxCount;
    }

    /**
     * Executes a query object on its own connection and reduces the first column of its rows to
     * one number. It is used with the grouped per-collection count query, so the result is the
     * count of the biggest collection. Close failures are logged, not thrown.
     */
    private int getMaxCountDetailsUsingSelectQuery(SelectQuery query) throws Exception {
        int maxCount = 0;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            // Keeps the largest first-column value over all rows. No rows or an error
            // gives 0.
            while (ds.next()) {
                // A null value here throws on unboxing. The catch below then returns the largest
                // value seen before that row.
                maxCount = Math.max(maxCount, (Integer) ds.getValue(1));
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getMultipleConfigCount", "Exception : ", e);
        } finally {
            // The connection is closed before the DataSet. Each close has its own try, so a
            // failure in one still lets the other run.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, "getMaxCountDetailsUsingSelectQuery", "Exception : ", ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, "getGroupCountWithMaxTwoPkg", "Exception : ", ex);
                }
            }
        }
        return maxCount;
    }

    /**
     * Counts rows of a grouped query whose first column is 2 or less, skipping null values. For
     * example, group counts 1, 3, 2 and null give 2. Errors while running are logged, and the
     * count reached so far is returned.
     */
    private int getGroupCountWithMaxTwoPkg(SelectQuery query) throws Exception {
        int groupCountwith2pkgs = 0;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                Object value = ds.getValue(1);
                if ((value != null) && ((Integer) value <= 2)) {
                    groupCountwith2pkgs++;
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getGroupCountWithMaxTwoPkg", "Exception : ", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, "getGroupCountWithMaxTwoPkg", "Exception : ", ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, "getGroupCountWithMaxTwoPkg", "Exception : ", ex);
                }
            }
        }
        return groupCountwith2pkgs;
    }

    /**
     * Counts AutoUpdateEnabledSW rows for PLATFORM_ID 1 and 2 and, within each platform, the rows
     * with CURRENT_STATUS 1. The four JSON numbers are stored under SWAutoUpdateEnabled.
     */
    private void populatePkgAutoUpdate() {
        try {
            JSONObject mainObj = new JSONObject();
            Criteria statusCrit = new Criteria(
                    Column.getColumn("AutoUpdateEnabledSW", "CURRENT_STATUS"), 1, QueryConstants.EQUAL);
            Criteria winCri = new Criteria(Column.getColumn("AutoUpdateEnabledSW", "PLATFORM_ID"), 1, QueryConstants.EQUAL);
            Criteria macCri = new Criteria(Column.getColumn("AutoUpdateEnabledSW", "PLATFORM_ID"), 2, QueryConstants.EQUAL);
            int AutoUpdateEnabledSWCount = DBUtil.getRecordCount("AutoUpdateEnabledSW", "SOFTWARE_ID", winCri);
            int AutoUpdateEnabledSWFailedCount = DBUtil.getRecordCount("AutoUpdateEnabledSW", "CURRENT_STATUS",
                    statusCrit.and(winCri));
            int MacAutoUpdateEnabledSWCount = DBUtil.getRecordCount("AutoUpdateEnabledSW", "SOFTWARE_ID", macCri);
            int MacAutoUpdateEnabledSWFailedCount = DBUtil.getRecordCount("AutoUpdateEnabledSW", "CURRENT_STATUS",
                    statusCrit.and(macCri));
            mainObj.put("Auto_Update_Enabled_SW_Count", AutoUpdateEnabledSWCount);
            mainObj.put("Auto_Update_FailedSw_Count", AutoUpdateEnabledSWFailedCount);
            mainObj.put("Mac_Auto_Update_Enabled_SW_Count", MacAutoUpdateEnabledSWCount);
            mainObj.put("Mac_Auto_Update_FailedSw_Count", MacAutoUpdateEnabledSWFailedCount);
            swdTrackerProperties.setProperty("SWAutoUpdateEnabled", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populatePkgAutoUpdate", "Exception : ", e);
        }
    }

    /**
     * Sums PackageCloneCount.CLONE_COUNT over packages split by platform and template flag,
     * storing four totals under Clone_Pkg_Details. The inner join limits the sums to packages that
     * have a clone-count row.
     */
    private void populatePkgCloneForTemplatePkg() {
        try {
            JSONObject mainObj = new JSONObject();
            Criteria winCriteria = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), WINDOWS,
                    QueryConstants.EQUAL);
            Criteria macCriteria = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), MAC, QueryConstants.EQUAL);
            Criteria isFromTemplatecri = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"),
                    Boolean.TRUE, QueryConstants.EQUAL);
            Criteria isFromManualcri = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"),
                    Boolean.FALSE, QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            Join pkgToCloneCount = new Join("SWPackage", "PackageCloneCount", new String[] { "PACKAGE_ID" },
                    new String[] { "PACKAGE_ID" }, Join.INNER_JOIN);
            // One SelectQuery is shared by the four calls, and each call replaces its criteria.
            // The calls must therefore run one after another on this object.
            selectQuery.addJoin(pkgToCloneCount);
            long winCloneTemplatePkgCount = getTotalClonedPkgCount(selectQuery, isFromTemplatecri
                    .and(winCriteria));
            long winCloneManualPkgCount = getTotalClonedPkgCount(selectQuery, isFromManualcri.and(winCriteria));
            long macCloneTemplatePkgCount = getTotalClonedPkgCount(selectQuery, isFromTemplatecri
                    .and(macCriteria));
            long macCloneManualPkgCount = getTotalClonedPkgCount(selectQuery, isFromManualcri.and(macCriteria));
            mainObj.put("Win_Clone_Template_Pkg", winCloneTemplatePkgCount);
            mainObj.put("Win_Clone_Manual_Pkg", winCloneManualPkgCount);
            mainObj.put("Mac_Clone_Template_Pkg", macCloneTemplatePkgCount);
            mainObj.put("Mac_Clone_Manual_Pkg", macCloneManualPkgCount);
            swdTrackerProperties.setProperty("Clone_Pkg_Details", mainObj.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateLinuxConfigDetails", "Exception : ", e);
        }
    }

    /**
     * Sets the given criteria on the passed query, fetches the matching PackageCloneCount rows and
     * adds up CLONE_COUNT as a long. For example, rows holding 3 and 4 give 7. No rows give 0, and
     * an exception is logged and returns the partial sum. The passed query object is modified.
     */
    private long getTotalClonedPkgCount(SelectQuery selectQuery, Criteria cri) {
        long totalCount = 0;
        selectQuery.setCriteria(cri);
        selectQuery.addSelectColumn(Column.getColumn("PackageCloneCount", "*"));
        selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
        DataObject packageObj = null;
        try {
            packageObj = SyMUtil.getPersistence().get(selectQuery);
            Iterator itr = packageObj.getRows("PackageCloneCount");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                totalCount += (Long) row.get("CLONE_COUNT");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getTotalClonedPkgCount", "Exception : ", ex);
        }
        return totalCount;
    }

    /**
     * Reads four counters from SdParams by PARAM_NAME in one query and adds them to mainObj as
     * strings. A parameter with no row stays 0, and PARAM_VALUE is read through getInt, so each
     * value must be numeric. It returns the object it was given, also when the query fails.
     */
    private JSONObject populatePackageCreatedFromDetails(JSONObject mainObj) {
        try {
            Column paramColumn = new Column("SdParams", "PARAM_NAME");
            Column valueColumn = new Column("SdParams", "PARAM_VALUE");
            SelectQuery winTemplCountQry = new SelectQueryImpl(Table.getTable("SdParams"));
            winTemplCountQry.addSelectColumn(valueColumn);
            winTemplCountQry.addSelectColumn(paramColumn);
            Criteria winTemplCri = new Criteria(paramColumn, "FROM_TEMPLATE_PAGE_WINDOWS", QueryConstants.EQUAL);
            Criteria macTemplCri = new Criteria(paramColumn, "FROM_TEMPLATE_PAGE_MAC", QueryConstants.EQUAL);
            Criteria winManualCri = new Criteria(paramColumn, "FROM_MANUAL_PKG_PAGE_WINDOWS",
                    QueryConstants.EQUAL);
            Criteria macManualCri = new Criteria(paramColumn, "FROM_MANUAL_PKG_PAGE_MAC", QueryConstants.EQUAL);
            // OR-ing the four names fetches every counter in a single query, and the loop below
            // routes each row by its name.
            Criteria FinalCriteria = winManualCri.or(macManualCri).or(winTemplCri).or(macTemplCri);
            winTemplCountQry.setCriteria(FinalCriteria);
            DataObject dobj = SyMUtil.getPersistence().get(winTemplCountQry);
            Iterator countIter = dobj.getRows("SdParams");
            int winTemplCount = 0;
            int macTemplCount = 0;
            int winManualCount = 0;
            int macManualCount = 0;
            // If a name occurs in more than one row, the last row read decides that counter.
            while (countIter.hasNext()) {
                Row ParamRow = (Row) countIter.next();
                String paramName = (String) ParamRow.getString("PARAM_NAME");
                int paramValue = (Integer) ParamRow.getInt("PARAM_VALUE");
                if (paramName.equals("FROM_TEMPLATE_PAGE_WINDOWS")) {
                    winTemplCount = paramValue;
                } else if (paramName.equals("FROM_TEMPLATE_PAGE_MAC")) {
                    macTemplCount = paramValue;
                } else if (paramName.equals("FROM_MANUAL_PKG_PAGE_WINDOWS")) {
                    winManualCount = paramValue;
                } else if (paramName.equals("FROM_MANUAL_PKG_PAGE_MAC")) {
                    macManualCount = paramValue;
                }
            }
            mainObj.put("WinPkgCreatedFromTempPage", String.valueOf(winTemplCount));
            mainObj.put("MacPkgCreatedFromTempPage", String.valueOf(macTemplCount));
            mainObj.put("WinPkgCreatedFromManualPage", String.valueOf(winManualCount));
            mainObj.put("MacPkgCreatedFromManualPage", String.valueOf(macManualCount));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populatePackageCreatedFromDetails", "Exception : ", e);
        }
        return mainObj;
    }
    
    /**
     * Returns the text true when at least one EMailAddr row has MODULE LatestSWTemplateNotifyTask.
     * It returns false otherwise, including when the lookup fails.
     */
    private String getSWTemplateNotifyEnableStatus(){
            String enabledStatus = "false";
        try {
            Criteria cri = new Criteria(Column.getColumn("EMailAddr", "MODULE"), "LatestSWTemplateNotifyTask", QueryConstants.EQUAL);
            DataObject mailDO = SyMUtil.getPersistence().get("EMailAddr", cri);
            if(!mailDO.isEmpty()){
                enabledStatus = "true";
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSWTemplateNotifyEnableStatus", "Exception : ", e);
        } 
        return enabledStatus;     
    }

    /**
     * Builds Package_Cleanup_Details from the number of SWPackageCleanupSettings rows with
     * ENABLE_CLEANUP_FOR_AUTOUPDATE true, then the archived-template and restored package counts
     * added by two helpers.
     */
    private void populatePackageCleanupSettingsDetails() {
      try {
          JSONObject mainObj = new JSONObject();
          Criteria enableCleanupForAutoUpd = new Criteria(Column.getColumn("SWPackageCleanupSettings", "ENABLE_CLEANUP_FOR_AUTOUPDATE"), Boolean.TRUE, QueryConstants.EQUAL);
          int enableCleanupForAutoUpdCount = DBUtil.getRecordCount("SWPackageCleanupSettings", "ENABLE_CLEANUP_FOR_AUTOUPDATE",
                  enableCleanupForAutoUpd);
          mainObj.put("enableCleanupForAutoUpdCount", String.valueOf(enableCleanupForAutoUpdCount));
          // Both helpers add their key to this object and return it. A failure inside one leaves
          // its key out, but the section is still stored.
          mainObj = populateArchivedTemplatePackageCount(mainObj);
          mainObj = populateRestoredPackageCount(mainObj);
          swdTrackerProperties.setProperty("Package_Cleanup_Details", mainObj.toString());
      } catch (Exception e) {
          SyMLogger.error(logger, sourceClass, "populatePackageCleanupSettingsDetails", "Exception : ", e);
      }
  }
    
    /**
     * Counts manual packages (IS_CREATED_FROM_TEMPLATE false) with PACKAGE_STATE 1 and adds the
     * result as archivedManualPackageCount. It returns the same object, without that key if the
     * count fails.
     */
    private JSONObject populateArchivedManualPackageCount(JSONObject mainObj){
        try {
            Criteria isFromTemplate = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"),
                    Boolean.FALSE, QueryConstants.EQUAL);
            isFromTemplate = isFromTemplate.and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),
                    Integer.valueOf(1), QueryConstants.EQUAL));
            int archivedManualPackageCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", isFromTemplate);
            mainObj.put("archivedManualPackageCount", String.valueOf(archivedManualPackageCount));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateArchivedManualPackageCount", "Exception : ", e);        }
        return mainObj;
    }
    
    /**
     * Counts template packages (IS_CREATED_FROM_TEMPLATE true) with PACKAGE_STATE 1 and stores the
     * result as archivedTemplatePackageCount on the given object.
     */
    private JSONObject populateArchivedTemplatePackageCount(JSONObject mainObj){
        try {
            Criteria isFromTemplate = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"),
                    Boolean.TRUE, QueryConstants.EQUAL);
            isFromTemplate = isFromTemplate.and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),
                    Integer.valueOf(1), QueryConstants.EQUAL));
            int archivedTemplatePackageCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", isFromTemplate);
            mainObj.put("archivedTemplatePackageCount", String.valueOf(archivedTemplatePackageCount));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateArchivedTemplatePackageCount", "Exception : ", e);
        }
        return mainObj;
    }
    
    /**
     * Counts packages whose PACKAGE_STATE is 0 and whose PKG_STATE_MODIFIED_TIME differs from 0,
     * and stores the result as RestoredPackageCount.
     */
    private JSONObject populateRestoredPackageCount(JSONObject mainObj){
        try {
            Criteria restoreCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),
                    Integer.valueOf(0), QueryConstants.EQUAL);
            restoreCri = restoreCri.and(new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"),
                    Integer.valueOf(0), QueryConstants.NOT_EQUAL));
            int RestoredPackageCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", restoreCri);
            mainObj.put("RestoredPackageCount", String.valueOf(RestoredPackageCount));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateRestoredPackageCount", "Exception : ", e);
        }
        return mainObj;
    }
    /**
     * Reads every AutoUpdatePolicy row and counts the policies that have each boolean flag set,
     * plus the total. For example, three policies with notification on in two give
     * Notification_Enabled_Policy_Count 2 and Total_Policy_Count 3.
     */
    private void populateAutoUpdatePolicyDetails(){
        try {
            JSONObject mainObj = new JSONObject();
            long totalPolicyCount = 0L;
            long configEnabledPolicyCount = 0L;
            long configUDTEnabledPolicyCount = 0L;
            long publishEnabledPolicyCount = 0L;
            long prepostRetainEnabledPolicyCount = 0L;
            long modifiedColumnRetainedPolicyCount = 0L;
            long notificationEnabledPolicyCount = 0L;
            DataObject autoUpdatePolicyDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", (Criteria)null);
            Iterator itr = autoUpdatePolicyDO.getRows("AutoUpdatePolicy");
            while (itr.hasNext()) {
                Row policyRow = (Row) itr.next();
                // Each flag is unboxed from Boolean. A null column value throws, and the catch
                // then leaves this section unset.
                boolean updateEnabledForConfiguration = (Boolean)policyRow.get("ENABLE_AUTOUPDATE_IN_CONFIGURATIONS");
                boolean updateEnabledForUDT = (Boolean)policyRow.get("ENABLE_AUTOUPDATE_IN_UDT");
                boolean updateEnabledForSSP = (Boolean)policyRow.get("ENABLE_AUTOUPDATE_IN_SSP_GROUPS");
                boolean retainPrePostActivity = (Boolean)policyRow.get("ENABLE_PREPOST_RETAIN");
                boolean retainPackageDescription = (Boolean)policyRow.get("ENABLE_PKG_DESCRIPTION_RETAIN");
                boolean enableNotification = (Boolean)policyRow.get("ENABLE_NOTIFICATION");
                if(updateEnabledForConfiguration) { configEnabledPolicyCount++; }
                if(updateEnabledForUDT) { configUDTEnabledPolicyCount++; }
                if(updateEnabledForSSP) { publishEnabledPolicyCount++; }
                if(retainPrePostActivity) { prepostRetainEnabledPolicyCount++; }
                if(retainPackageDescription) { modifiedColumnRetainedPolicyCount++; }
                if(enableNotification) { notificationEnabledPolicyCount++; }
                totalPolicyCount++;
            }
            mainObj.put("Total_Policy_Count", totalPolicyCount);
            mainObj.put("Configuration_Enabled_Policy_Count", configEnabledPolicyCount);
            mainObj.put("Configuration_UDT_Enabled_Policy_Count", configUDTEnabledPolicyCount);
            mainObj.put("SSP_Publish_Enabled_Policy_Count", publishEnabledPolicyCount);
            mainObj.put("Prepost_Retain_Enabled_Policy_Count", prepostRetainEnabledPolicyCount);
            mainObj.put("Pkg_Description_Retain_Enabled_Policy_Count", modifiedColumnRetainedPolicyCount);
            mainObj.put("Notification_Enabled_Policy_Count", notificationEnabledPolicyCount);
            // Stored with put as a JSONObject rather than a String, so Properties.getProperty
            // returns null for this key and readers must use get. The summary log still prints it
            // through toString.
            swdTrackerProperties.put("AutoUpdate_Policy_Details",mainObj);
        } catch(Exception e) {
            SyMLogger.error(logger, sourceClass, "populateAutoUpdatePolicyDetails", "Exception : ", e);
        }
    }

    /**
     * Measures self-service portal customization into SSP_settings. It counts rebrand rows that
     * differ from fixed default strings, where each rebrand row was saved from, and rows saved by
     * users holding the Common_Write role. It also counts SSPFieldOrderSettings rows per field for
     * field groups 1 and 3, and reads a customer count for group 2. One connection serves the
     * RelationalAPI queries.
     */
    private void populateSSPSettingsData() {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet rebrandExtnRes = null, filterModifiedRes = null, sspRebrandSavedByAdminRes = null;
        // Try-with-resources closes the connection when the block ends, before the finally block
        // closes the DataSets.
        try (Connection connection = relationalAPI.getConnection()){
            JSONObject mainObj = new JSONObject();
            DataObject sspRebrandDO = SyMUtil.getPersistence().get("SSPRebrandSettings", (Criteria) null);
            // Every counter is seeded with 0, so the getLong calls in the loop always find a key
            // and an empty table reports zeros.
            mainObj.put("portalName", 0L);
            mainObj.put("PH_FontColor", 0L);
            mainObj.put("PH_BackgroundColor", 0L);
            mainObj.put("PT_HeaderBackgroundColor", 0L);
            mainObj.put("PT_RowBackgroundColor", 0L);
            mainObj.put("savedFromSDPage", 0L);
            mainObj.put("savedFromPatchPage", 0L);
            mainObj.put("savedFromAdminPage", 0L);
            mainObj.put("savedByAdminUser", 0L);
            Iterator sspRebrandIterator = sspRebrandDO.getRows("SSPRebrandSettings");
            while (sspRebrandIterator.hasNext()) {
                Row sspRebrandRow = (Row) sspRebrandIterator.next();
                // Adds 1 when the portal name differs from Self Service Portal. Objects.equals
                // treats a null name as different, so a null name counts as changed.
                mainObj.put("portalName", mainObj.getLong("portalName") + (Objects.equals(sspRebrandRow.getString("PORTAL_NAME"),"Self Service Portal") ? 0 : 1));
                // The color checks follow the same rule against exact strings, spacing included.
                // For example, rgb(0,0,0) written without spaces counts as changed.
                mainObj.put("PH_FontColor", mainObj.getLong("PH_FontColor") + (Objects.equals(sspRebrandRow.getString("PORTAL_HEADER_FONT_COLOR"), "rgb(0, 0, 0)") ? 0 : 1));
                mainObj.put("PH_BackgroundColor", mainObj.getLong("PH_BackgroundColor") + (Objects.equals(sspRebrandRow.getString("PORTAL_HEADER_BACK_COLOR"), "rgb(242, 245, 248)") ? 0 : 1));
                mainObj.put("PT_HeaderBackgroundColor", mainObj.getLong("PT_HeaderBackgroundColor") + (Objects.equals(sspRebrandRow.getString("PORTAL_TABLE_HEADER_COLOR"), "rgb(114, 134, 147)") ? 0 : 1));
                mainObj.put("PT_RowBackgroundColor", mainObj.getLong("PT_RowBackgroundColor") + (Objects.equals(sspRebrandRow.getString("PORTAL_TABLE_ROW_COLOR"), "rgb(248, 248, 248)") ? 0 : 1));
                // MODIFIED_SOURCE_PAGE values 1, 2 and 3 feed savedFromSDPage, savedFromAdminPage
                // and savedFromPatchPage. Other values feed none of them.
                mainObj.put("savedFromSDPage", mainObj.getLong("savedFromSDPage") + (sspRebrandRow.getInt("MODIFIED_SOURCE_PAGE") == 1 ? 1 : 0));
                mainObj.put("savedFromAdminPage", mainObj.getLong("savedFromAdminPage") + (sspRebrandRow.getInt("MODIFIED_SOURCE_PAGE") == 2 ? 1 : 0));
                mainObj.put("savedFromPatchPage", mainObj.getLong("savedFromPatchPage") + (sspRebrandRow.getInt("MODIFIED_SOURCE_PAGE") == 3 ? 1 : 0));
            }
            // Follows the modifying user through AaaLogin, AaaAccount and AaaAuthorizedRole to
            // AaaRole, keeping rows whose role NAME is Common_Write. Each returned row adds 1 to
            // savedByAdminUser.
            SelectQuery sspRebrandExtnQuerySavedByAdmin = new SelectQueryImpl(new Table("SSPRebrandSettings"));
            sspRebrandExtnQuerySavedByAdmin.addJoin(new Join("SSPRebrandSettings", "AaaUser", new String[]{"MODIFIED_USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sspRebrandExtnQuerySavedByAdmin.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sspRebrandExtnQuerySavedByAdmin.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            sspRebrandExtnQuerySavedByAdmin.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            sspRebrandExtnQuerySavedByAdmin.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
            sspRebrandExtnQuerySavedByAdmin.setCriteria(new Criteria(new Column("AaaRole", "NAME"), "Common_Write", QueryConstants.EQUAL));
            sspRebrandExtnQuerySavedByAdmin.addSelectColumn(new Column("AaaRole", "NAME"));
            sspRebrandSavedByAdminRes = relationalAPI.executeQuery(sspRebrandExtnQuerySavedByAdmin, connection);
            while (sspRebrandSavedByAdminRes.next()) {
                mainObj.put("savedByAdminUser", mainObj.getLong("savedByAdminUser") + 1);
            }
            // All SSPFieldOrderSettings rows are loaded once. The loops below filter this
            // in-memory DataObject per field instead of querying again.
            DataObject sspFieldOrderDO = SyMUtil.getPersistence().get("SSPFieldOrderSettings", (Criteria) null);
            DataObject sspFieldsAppsColumnDO = SyMUtil.getPersistence().get("SSPFields", new Criteria(new Column("SSPFields", "FIELD_GROUP"), Integer.valueOf(1), QueryConstants.EQUAL));
            Iterator sspFieldsAppsColumnIterator = sspFieldsAppsColumnDO.getRows("SSPFields");
            while (sspFieldsAppsColumnIterator.hasNext()) {
                Row sspFieldsRow = (Row) sspFieldsAppsColumnIterator.next();
                String fieldName = sspFieldsRow.getString("FIELD_NAME");
                Long fieldID = sspFieldsRow.getLong("SSP_FIELD_ID");
                DataObject specificFieldOrderDO=sspFieldOrderDO.getDataObject("SSPFieldOrderSettings", new Criteria(new Column("SSPFieldOrderSettings", "FIELD_ID"), fieldID, QueryConstants.EQUAL));
                // A size of -1 is stored as 0, so the per-field value is never negative.
                int total = (specificFieldOrderDO.size("SSPFieldOrderSettings")!=-1) ? specificFieldOrderDO.size("SSPFieldOrderSettings") : 0;
                // The key is ACS_ plus the camel-cased English label of FIELD_NAME. For example, a
                // label Install Status gives ACS_installStatus.
                mainObj.put("ACS_" + getFieldName(fieldName), total);
            }
            // For field group 2, this groups SSPFieldOrderSettings rows by CUSTOMER_ID and selects
            // COUNT of DISTINCT CUSTOMER_ID under the alias CUSTOMER_COUNT.
            SelectQuery filterModifiedCountQuery = new SelectQueryImpl(new Table("SSPFieldOrderSettings"));
            filterModifiedCountQuery.addJoin(new Join("SSPFieldOrderSettings", "SSPFields", new String[]{"FIELD_ID"}, new String[]{"SSP_FIELD_ID"}, Join.INNER_JOIN));
            filterModifiedCountQuery.setCriteria(new Criteria(new Column("SSPFields", "FIELD_GROUP"), Integer.valueOf(2), QueryConstants.EQUAL));
            List<GroupByColumn> groupByColumn = new ArrayList<>();
            groupByColumn.add(new GroupByColumn(new Column("SSPFieldOrderSettings", "CUSTOMER_ID"), false));
            GroupByClause filterModifiedCountGroup = new GroupByClause(groupByColumn);
            filterModifiedCountQuery.setGroupByClause(filterModifiedCountGroup);
            Column customerSelectColumn = new Column("SSPFieldOrderSettings", "CUSTOMER_ID");
            Column customerSelectColumnDistinct = Column.createFunction("DISTINCT", new Object[]{customerSelectColumn});
            // Type -5 is java.sql.Types.BIGINT, which matches the getAsLong read below.
            customerSelectColumnDistinct.setType(-5);
            customerSelectColumnDistinct = customerSelectColumnDistinct.count();
            customerSelectColumnDistinct.setColumnAlias("CUSTOMER_COUNT");
            filterModifiedCountQuery.addSelectColumn(customerSelectColumnDistinct);
            filterModifiedRes = relationalAPI.executeQuery(filterModifiedCountQuery, connection);
            Long customerCount = 0L;
            // Only the first result row is read. With no rows, appsFiltersSetting stays 0.
            if (filterModifiedRes.next()) {
                customerCount = filterModifiedRes.getAsLong("CUSTOMER_COUNT");
            }
            mainObj.put("appsFiltersSetting", customerCount);
            DataObject sspFieldsActionsDO = SyMUtil.getPersistence().get("SSPFields", new Criteria(new Column("SSPFields", "FIELD_GROUP"), Integer.valueOf(3), QueryConstants.EQUAL));
            Iterator sspFieldsAppsActionsIterator = sspFieldsActionsDO.getRows("SSPFields");
            while (sspFieldsAppsActionsIterator.hasNext()) {
                Row sspFieldsRow = (Row) sspFieldsAppsActionsIterator.next();
                String fieldName = sspFieldsRow.getString("FIELD_NAME");
                Long fieldID = sspFieldsRow.getLong("SSP_FIELD_ID");
                DataObject specificFieldOrderDO=sspFieldOrderDO.getDataObject("SSPFieldOrderSettings", new Criteria(new Column("SSPFieldOrderSettings", "FIELD_ID"), fieldID, QueryConstants.EQUAL));
                int total = (specificFieldOrderDO.size("SSPFieldOrderSettings")!=-1) ? specificFieldOrderDO.size("SSPFieldOrderSettings") : 0;
                // Group 3 fields use the AAS_ prefix. If two fields map to the same converted
                // name, the later one replaces the earlier value.
                mainObj.put("AAS_" + getFieldName(fieldName), total);
            }
            // Like the auto-update section, this is stored as a JSONObject through put, so
            // getProperty returns null for it.
            swdTrackerProperties.put("SSP_settings", mainObj);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "populateSSPSettingsData", "Exception : ", e);
        } finally {
            try {
                if (rebrandExtnRes != null) rebrandExtnRes.close();
                // Each DataSet is closed only if its query ran. All closes share one try, so a
                // failure closing one skips those after it and is logged.
                if(filterModifiedRes!=null) filterModifiedRes.close();
                if(sspRebrandSavedByAdminRes!=null) sspRebrandSavedByAdminRes.close();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "populateSSPSettingsData", "Exception while closing datasets", e);
            }
        }
    }
    
    /**
     * Looks up the i18n key in the en_US locale, capitalizes the first letter of each word and
     * lowercases the rest, joins the words, then lowercases the first character. For example,
     * Software Name becomes softwareName and APP VERSION becomes appVersion. An empty message, or
     * one starting with a space, yields an empty word whose substring(0, 1) throws. That exception
     * ends populateSSPSettingsData through its catch.
     */
    private String getFieldName(String i18nKey) throws Exception {
        Locale enLocale = new Locale("en", "US");
        String msg = I18NUtil.getMsgFromLocale(enLocale, i18nKey);
        StringBuffer buffer = new StringBuffer();
        // Splitting on " +" treats a run of spaces as one separator, so double spaces inside the
        // text create no empty words, and split drops trailing empty strings.
        for (String word : msg.split(" +")) {
            buffer.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
        }
        String convertedString = buffer.toString();
        convertedString = Character.toLowerCase(convertedString.charAt(0)) + convertedString.substring(1);
        return convertedString;
    }
}
