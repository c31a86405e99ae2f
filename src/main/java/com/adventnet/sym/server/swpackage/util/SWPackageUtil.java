/*
 * Collects the helper logic of software deployment. It counts and looks up packages, template
 * (patch-based) packages and self-service portal settings through the persistence layer, fills
 * servlet request attributes for the settings pages, builds the package list queries, and shapes
 * one-line security log entries. Most methods run one lookup, catch and log their own exceptions,
 * and fall back to a default such as null, 0, -1, an empty string or an empty collection, so
 * callers must check those defaults. The only shared state is the lazily created instance returned
 * by getInstance and its logger. Several methods build on each other: getPackageName and
 * getPackageType read through getPackageRow, and getUpgradeTemplatePkgList chains
 * getCreatedTemplatePkg, isHasLatest and getLatestPkgCreationStatus. getPackageNames expects the
 * columns that getPackagesListQuery selects.
 */
package com.adventnet.sym.server.swpackage.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMConstants;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.SoftwareCRSSyncTask;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.dc.softwaredeployment.api.v1.util.SoftwareSettingsUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

/**
 * Apart from its logger the class holds no per-instance state, so the instance from getInstance
 * and a new one behave alike. The default constructor is still public.
 */
public class SWPackageUtil {
    /**
     * Instance logger on the SWDeploymentLogger channel. Nearly every method logs its own failures
     * here rather than throwing them.
     */
    Logger logger = Logger.getLogger("SWDeploymentLogger");
    /**
     * Instance kept by getInstance. addOrUpdateSWPacakgeDetails also reads it directly as util.
     */
    private static SWPackageUtil util;
    /**
     * Request parameter read by getRequestAttributes. When it parses as true, the customer id
     * stays -1.
     */
    public static final String IS_ALL_CUSTMR_PKG = "isAllCustomerPkg";
    /**
     * Zero value matched against PMPatchType.STATUS and Patch.ISSUPERCEDED in the template queries
     * of this class.
     */
    public static final int ISSUPERSEDED = 0;
    /**
     * SHOW_IN_TEMPLATE and SHOW_IN_MANUAL are always used together as the accepted values of
     * PackageExtn.SHOW_IN_TEMPLATE_MANUAL.
     */
    public static final int SHOW_IN_TEMPLATE = 2;
    public static final int SHOW_IN_MANUAL = 0;
    /**
     * ONLY_FOR_SD and COMMON_FOR_SD_PATCH are the two Patch.PackageStatus values the template
     * queries accept.
     */
    public static final int ONLY_FOR_SD = 2;
    public static final int COMMON_FOR_SD_PATCH = 3;
    /**
     * Platform codes compared with the OS_PLATFORM and PLATFORM_ID columns. getPlatformInStr names
     * only MAC and LINUX, and setPatchDBCriteriaForSD uses WINDOWS, MAC and LINUX.
     */
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;
    public static final int UBUNTU = 4;
    public static final int DEBIAN = 8;
    public static final int REDHAT = 32;
    public static final int USER = 2;

    /**
     * Creates the shared instance on the first call and hands back the same object on later calls.
     */
    public static SWPackageUtil getInstance() {
        if (util == null) {
            util = new SWPackageUtil();
        }
        return util;
    }

    /**
     * Writes one event log entry through DCEventLogUtil. Only params[0] is passed as the remark
     * arguments; further elements are ignored. properties must hold LOGIN_NAME as a String and
     * CUSTOMER_ID as a Long, as getRequestAttributes builds them. A cast error or any other
     * failure is logged and swallowed.
     */
    public void addSWEventEntry(String key, Object[] params, int eventConstant, Properties properties) {
        try {
            Object remarksArgs = null;
            if (params != null) {
                remarksArgs = params[0];
            }

            DCEventLogUtil.getInstance().addEvent(eventConstant, (String) properties.get("LOGIN_NAME"), null, key,
                    remarksArgs, false, (Long) properties.get("CUSTOMER_ID"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while adding entry for " + key, e);
        }
    }

    /**
     * Same entry with no remark arguments.
     */
    public void addSWEventEntry(String key, int eventConstant, Properties properties) {
        addSWEventEntry(key, null, eventConstant, properties);
    }

    /**
     * Publishes package counts as the pkg installation property. Automated packages are those with
     * a SWPackageToPatchRel row and manual is the remainder. HTTP packages are those passing the
     * HTTP_URL_OPTION criterion against 1, and every other package counts as network share.
     */
    public void updatePackageTracker() {
        try {
            int totalPackages = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", (Criteria) null);
            int automatedPackages = DBUtil.getRecordCount("SWPackageToPatchRel", "PACKAGE_ID", (Criteria) null);
            int manualPackages = totalPackages - automatedPackages;
            Criteria httpCriteria = new Criteria(Column.getColumn("SWPackage", "HTTP_URL_OPTION"), Integer.valueOf(1), 0);
            int httpPackages = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", httpCriteria);
            int nwSharePackages = totalPackages - httpPackages;
            // With 10 packages, 4 of them linked to patches and 3 on HTTP, the value is
            // tp-10|mp-6|ap-4|nws-7|http-3.
            String pkgCount = "tp-" + totalPackages + "|mp-" + manualPackages + "|ap-" + automatedPackages + "|nws-"
                    + nwSharePackages + "|http-" + httpPackages;
            logger.log(Level.INFO, "Package count ::  pkg = {0}", pkgCount);
            METrackParamManager.updateInstallationProperty("pkg", pkgCount);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating package tracker", e);
        }
    }

    /**
     * Gathers USER_ID, LOCALE, CUSTOMER_ID and LOGIN_NAME into one Properties object for helpers
     * such as addSWEventEntry. If a step throws, the error is logged and the partly filled object
     * is returned.
     */
    public Properties getRequestAttributes(HttpServletRequest request) {
        Properties requestAttributes = new Properties();
        try {
            Object userID;
            try {
                // When the logged-in user lookup throws, the session's USER_ID attribute is used
                // instead.
                userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
            } catch (Exception e) {
                HttpSession session = request.getSession();
                userID = session.getAttribute("USER_ID");
            }
            Locale locale = request.getLocale();

            // -1 stands for all customers and is kept when isAllCustomerPkg is true. A missing
            // parameter parses as false, so the customer id is then read from the request.
            Long customerID = -1L;
            Boolean isAllCusPkg = Boolean.parseBoolean(request.getParameter(IS_ALL_CUSTMR_PKG));
            if (!isAllCusPkg) {
                customerID = MSPWebClientUtil.getCustomerID(request);
            }
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

            requestAttributes.put("USER_ID", userID);
            requestAttributes.put("LOCALE", locale);
            // Properties is a Hashtable and rejects null values. This check leaves CUSTOMER_ID out
            // when it is null, so LOGIN_NAME is still stored.
            if (customerID != null) {
                requestAttributes.put("CUSTOMER_ID", customerID);
            }
            requestAttributes.put("LOGIN_NAME", loginName);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating package tracker", e);
        }
        return requestAttributes;
    }

    public String getContextPath() {
        return "swrepository";
    }

    public String getSWUploadDirRelative(String packageName) {
        return getSWUploadDirRelative(-1L, packageName);
    }

    /**
     * Builds the path relative to the repository root. For customer 5 and package pkg the parts 5,
     * swuploads and pkg are joined with File.separator. For -1 there is no customer folder, so
     * only swuploads and pkg are joined.
     */
    public String getSWUploadDirRelative(long customerID, String packageName) {
        String custIDPath = customerID != -1 ? customerID + File.separator : "";
        String swuploadPath = custIDPath + "swuploads" + File.separator + packageName;
        return swuploadPath;
    }

    /**
     * Reads swrepository.loc from the web server settings and turns forward slashes into
     * backslashes. If the settings cannot be read, or the property is missing (the null replace
     * throws and is caught), it returns an empty string.
     */
    public String getSWRepositoryBaseDir() {
        String baseDir = "";
        try {
            Properties webServerProps = WebServerUtil.getWebServerSettings();
            baseDir = webServerProps.getProperty("swrepository.loc").replace("/", "\\");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting webserver properties.. ", e);
        }
        return baseDir;
    }

    /**
     * Removes the swuploads folder at the root of oldLocation and the swuploads folder under each
     * customer id folder, then hides the SWD_REPO_CHANGED message. The message is hidden only if
     * every earlier step ran without an exception.
     */
    public void deleteOldHTTPStore(String oldLocation, String newLocation) {
        try {
            // Backslashes are doubled only in the log text; the path used below is unchanged.
            logger.log(Level.INFO, "Deleting old HTTPStore Location in {0}", oldLocation.replace("\\", "\\\\"));
            File commonSWUploadDir = new File(oldLocation, "swuploads");
            if (commonSWUploadDir.exists()) {
                rmdir(commonSWUploadDir);
            }
            Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            for (Long customerID : customerIDs) {
                String swuploadDir = customerID + File.separator + "swuploads";
                File custSWUploadDir = new File(oldLocation, swuploadDir);
                if (custSWUploadDir.exists()) {
                    rmdir(custSWUploadDir);
                }
            }
            MessageProvider.getInstance().hideMessage("SWD_REPO_CHANGED");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting old HTTPStore :: ", e);
        }
    }

    /**
     * Deletes the folder tree by starting cmd /C rmdir /S /Q on the quoted canonical path. start()
     * does not wait for the process and its output is not read, so the folder may still exist when
     * this method returns.
     */
    private void rmdir(File folder) {
        try {
            String folderPath = folder.getCanonicalPath();
            ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/C", "rmdir", "/S", "/Q", '"' + folderPath + '"');
            logger.log(Level.INFO, "COMMAND: {0}", processBuilder.command());
            processBuilder.redirectErrorStream(true);
            processBuilder.start();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Exception while deleting folder :: " + folder, e);
        }
    }

    /**
     * True only when the current login id is a super admin login id by DCCoreUserHandler. Lookup
     * errors go to the caller.
     */
    public boolean isSuperAdmin() throws Exception {
        boolean isSuperAdmin = false;
        Long currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (DCCoreUserHandler.isSuperAdminLoginID(currentlyLoggedInUserLoginId)) {
            isSuperAdmin = true;
        }
        return isSuperAdmin;
    }

    /**
     * Fills the request for the sync view in this order: download status, admin role flag, then
     * the update-in-progress flag. All three share one try block, so a failure while reading
     * download status skips the other two.
     */
    public void setSDSyncParameters(HttpServletRequest request) {
        try {
            setLastDownloadStat(request);
            request.setAttribute("isSuperAdmin", SYMClientUtil.isUserInAdminRole(request));
            setUpdateInprogress(request);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while setting SD Sync Parameters :: ", e);
        }
    }

    /**
     * Sets IS_ENTERPRISE_EDITION to false when a license version exists and the license fails the
     * enterprise test. It never sets true, so the attribute is simply absent otherwise, and any
     * lookup failure is logged.
     */
    public void setEnterpriseEditionParameters(HttpServletRequest request) {
        try {
            String licenseVersion = DCLicenseHandler.getInstance().getLicenseVersion();
            String licenseType = DCLicenseHandler.getInstance().getLicenseType();
            String productType = DCLicenseHandler.getInstance().getProductType();
            if (licenseVersion != null) {
                // The test gives false in four cases: the product is Standard or TOOLSADDON; the
                // product is none of Enterprise, UEM, Patch or Tools_Professional while the
                // license type is not T; or the license type is F. Product UEM with license type F
                // sets false, while product UEM with any type other than F sets nothing.
                if ((productType.equalsIgnoreCase("Standard"))
                        || (productType.equalsIgnoreCase("TOOLSADDON"))
                        || ((!productType.equalsIgnoreCase("Enterprise"))
                                && (!productType.equalsIgnoreCase("UEM"))
                                && (!productType.equalsIgnoreCase("Patch"))
                                && (!productType.equalsIgnoreCase("Tools_Professional"))
                                && (!licenseType.equalsIgnoreCase("T")))
                        || (licenseType.equalsIgnoreCase("F"))) {
                    request.setAttribute("IS_ENTERPRISE_EDITION", "false");
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while setting SD Enterprise edition Parameters :: ", e);
        }
    }

    /**
     * Copies crawler status, update times, closed-network and database-update flags, and two
     * PatchReportDetails values into request attributes.
     */
    private void setLastDownloadStat(HttpServletRequest request) throws Exception {

        String crawlerStat = DBCrawlerSyncUtil.getCrawlerParam("packageUpdateStat");

        String crawlerMsg = "";

        // With no packageUpdateStat stored, a localized message and the noupdate marker replace
        // the stored status message.
        if (crawlerStat == null) {
            crawlerMsg = I18N.getMsg("dc.sd.settings.package_db_not_updated", new Object[0]);
            crawlerStat = "noupdate";
        } else {
            crawlerMsg = DBCrawlerSyncUtil.getCrawlerParam("packageStatMsg");
        }

        request.setAttribute("packageUpdateStat", crawlerStat);
        request.setAttribute("packageStatMsg", crawlerMsg);

        String lastUpdateTime = DBCrawlerSyncUtil.getCrawlerParam("PACK_LAST_UPDATE_TIME");
        String lastUpdateTimeFormat = I18N.getMsg("dc.common.UNKNOWN", new Object[0]);

        // The time is stored as text and formatted with Utils.getEventTime. When it is null or
        // empty, the localized UNKNOWN label stays.
        if ((lastUpdateTime != null) && (!lastUpdateTime.equals(""))) {
            Long time = Long.parseLong(lastUpdateTime);
            lastUpdateTimeFormat = Utils.getEventTime(time);
        }

        request.setAttribute("lastUpdateTime", lastUpdateTimeFormat);

        boolean is_closed_network = DownloadManager.getInstance().isClosedNetwork();
        request.setAttribute("isClosedNetwork", is_closed_network);

        String dbUpdated = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
        String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");

        request.setAttribute("DB_UPDATE", dbUpdated);
        request.setAttribute("dbupdate_inprogress", dbupdate_inprogress);

        // Reads the two named PatchReportDetails parameters. LATEST_DB_UPDATED_TIME is parsed as a
        // Long and formatted as an event time, and LAST_UPDATE_STATUS is looked up as an I18N key.
        Criteria reportcri = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), new String[]{"LATEST_DB_UPDATED_TIME", "LAST_UPDATE_STATUS"}, 8);
        DataObject reportDetailsDO = SyMUtil.getPersistence().get("PatchReportDetails", reportcri);
        Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
        while (iterator.hasNext()) {
            Row reportRow = (Row) iterator.next();
            String paramName = (String) reportRow.get("PARAM_NAME");
            String paramValue = (String) reportRow.get("PARAM_VALUE");
            if (paramName.equals("LATEST_DB_UPDATED_TIME")) {
                request.setAttribute("LATEST_DB_UPDATED_TIME", Utils.getEventTime(Long.valueOf(paramValue)));
            } else if (paramName.equals("LAST_UPDATE_STATUS")) {
                request.setAttribute("LAST_UPDATE_STATUS", I18N.getMsg(paramValue, new Object[0]));
            }
        }

    }

    private void setProxyStatus(HttpServletRequest request) {
        String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");

        request.setAttribute("proxyDefined", proxyDefined);
    }

    /**
     * Sets updateInprogress only while SoftwareCRSSyncTask reports a running update; otherwise the
     * attribute stays unset.
     */
    private void setUpdateInprogress(HttpServletRequest request) {

        if (SoftwareCRSSyncTask.isUpdateRunning()) {
            request.setAttribute("updateInprogress", "true");
        }

    }

    /**
     * Joins the elements' string forms with commas inside brackets. Each element is followed by a
     * comma and the text after the last comma is cut, so [1,2] builds 1,2, and returns [1,2]. An
     * empty array has no comma and returns [].
     */
    public String convertJSONArrayToString(JSONArray array) throws JSONException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            builder.append(array.get(i));
            builder.append(",");
        }

        if (builder.indexOf(",") != -1) {
            return "[" + builder.substring(0, builder.lastIndexOf(",")) + "]";
        }

        return "[]";
    }

    /**
     * Schedules AsynDotNetDownloadTask by class name on asynchThreadPool. Only a non-MSP setup
     * passes its customer id in the task properties, and schedulerTime holds the current
     * milliseconds. Failures are only printed.
     */
    public void executeAsAsyncTask() {
        try {
            String taskClassName = "com.adventnet.sym.server.swpackage.task.AsynDotNetDownloadTask";
            Properties taskProps = new Properties();
            Boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            if (!isMsp) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                taskProps.put("customerID", customerId);

            }
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when SWPackageCollection has at least one row. A counting failure also gives false.
     */
    public Boolean checkSSPisUsed() {
        Boolean isSSPUsed = false;
        int count = 0;
        try {
            count = Integer.valueOf(DBUtil.getRecordCount("SWPackageCollection", "COLLECTION_ID", null));
            if (count != 0) {
                isSSPUsed = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in checkSSPisUsed....", e);
        }
        return isSSPUsed;
    }

    /**
     * Sets allAgentOptionsDisabled when the desktop shortcut, the start menu shortcut and the
     * agent tray menu are all off for the request's customer. Each flag starts as true and is
     * replaced only when its settings row or agent properties exist, so missing settings never set
     * the attribute.
     */
    public void checkSSPAgentOptionsParameters(HttpServletRequest request) {
        try {
            Long customerId = MSPWebClientUtil.getCustomerID(request);
            Row row = new SWPublishPkgHandler().getSelfServicePortalSettingsRow(customerId);
            Properties props = AgentSettingsUtil.getAgentSettings(customerId);
            Boolean enable_desktop_shortcut = true;
            Boolean enable_startmenu_shortcut = true;
            Boolean agent_tray_menu = true;
            if (props != null) {
                agent_tray_menu = (Boolean) props.get("SHOW_SSP_MENU");
            }
            if (row != null) {
                enable_desktop_shortcut = (Boolean) row.get("ENABLE_DESKTOP_SHORTCUT");
                enable_startmenu_shortcut = (Boolean) row.get("ENABLE_STARTMENU_SHORTCUT");
            }
            if ((!enable_startmenu_shortcut) && (!enable_desktop_shortcut) && (!agent_tray_menu)) {
                request.setAttribute("allAgentOptionsDisabled", "true");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking SSPAgent Options Parameters :: ", e);
        }
    }

    /**
     * Fetches the SWPackage row by id, also filtered by the PACKAGE_STATE criterion against 2, and
     * returns what getRow yields for the result. A DataAccessException is logged and null is
     * returned. getPackageName, getPackageType and isSWPackageAccessible all read packages through
     * this same filter.
     */
    public Row getPackageRow(Long packageId) throws DataAccessException {
        Row pkgRow = null;
        try {
            Criteria crit = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, 0)
                    .and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(2), 1));
            DataObject resultDO = SyMUtil.getPersistence().get("SWPackage", crit);
            pkgRow = resultDO.getRow("SWPackage");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "--> Exception while getting packageRow", ex);
        }
        return pkgRow;
    }

    /**
     * Name of the package as filtered by getPackageRow. Null when no row is returned.
     */
    public String getPackageName(Long packageId) throws DataAccessException {
        String packageName = null;
        try {
            Row pkgRow = getPackageRow(packageId);
            if (pkgRow != null) {
                packageName = (String) pkgRow.get("PACKAGE_NAME");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "--> Exception while getting packageName", ex);
        }
        return packageName;
    }

    /**
     * Customer of the package from SWPkgToCustomerRel. Returns -1, the same value
     * getRequestAttributes uses for all customers, when there is no relation row or the read
     * fails. With several relation rows, only the first is read.
     */
    public Long getCustomerIdOfPackage(Long packageId) throws DataAccessException {
        Long customerId = -1L;
        try {
            Criteria crit = new Criteria(new Column("SWPkgToCustomerRel", "PACKAGE_ID"), packageId, 0);
            DataObject resultDO = SyMUtil.getPersistence().get("SWPkgToCustomerRel", crit);
            if (!resultDO.isEmpty()) {
                Row pkgCustRow = resultDO.getRow("SWPkgToCustomerRel");
                customerId = (Long) pkgCustRow.get("CUSTOMER_ID");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "--> Exception while getting packageName", ex);
        }

        return customerId;

    }

    /**
     * SDP_REQUEST_TEMPLATE from the customer's SWSSPSettings row. Empty string when there is no
     * row or the read fails.
     */
    public String getSDPRequestTemplate(Long customerID) throws DataAccessException {
        String reqTemplate = "";
        try {
            Row pkgRow = getSWSSPSettingsRow(customerID);
            if (pkgRow != null) {
                reqTemplate = (String) pkgRow.get("SDP_REQUEST_TEMPLATE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "--> Exception while getting SDPRequestTemplate", ex);
        }
        return reqTemplate;
    }

    /**
     * The customer's SWSSPSettings row, or null when the read fails. getSDPRequestTemplate and
     * getPollTimeInterval both read through it.
     */
    public Row getSWSSPSettingsRow(Long customerId) {
        Row row = null;
        try {
            String tableName = "SWSSPSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row = resultDO.getRow(tableName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting SWSSPSettings Row ", ex);
        }
        return row;

    }

    /**
     * SDP_PING_INTERVAL_MINS as text. Defaults to 1 when there is no settings row; a null column
     * value ends in the catch and also gives 1.
     */
    public String getPollTimeInterval(Long customerId) {
        String timeInterval = "1";
        try {

            Row row = getSWSSPSettingsRow(customerId);
            logger.log(Level.FINE, "SWSSPSettings Row  for the customer id : " + row);
            if (row != null) {
                Integer time = (Integer) row.get("SDP_PING_INTERVAL_MINS");
                timeInterval = time.toString();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception got while getting SWSSPSettings Row ", e);
        }
        return timeInterval;
    }

    /**
     * Copies thirteen SWPackage columns into Properties. Unlike getPackageRow it applies no state
     * filter. An unknown id gives an empty Properties object.
     */
    public Properties getSWPacakgeProperty(Long packageId) {
        Properties packProperty = new Properties();
        try {
            Criteria criteria = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, 0);
            DataObject packageDO = SyMUtil.getPersistence().get("SWPackage", criteria);
            if (!packageDO.isEmpty()) {
                Row packRow = packageDO.getRow("SWPackage");
                packProperty.put("PACKAGE_TYPE", packRow.get("PACKAGE_TYPE"));
                packProperty.put("PACKAGE_NAME", packRow.get("PACKAGE_NAME"));
                packProperty.put("OS_PLATFORM", packRow.get("OS_PLATFORM"));
                packProperty.put("ARCHITECTURE", packRow.get("ARCHITECTURE"));
                packProperty.put("TIMEOUTVALUE", packRow.get("TIMEOUTVALUE"));
                packProperty.put("ROOT_PATH", packRow.get("ROOT_PATH"));
                packProperty.put("PACKAGE_PATH", packRow.get("PACKAGE_PATH"));
                packProperty.put("PACKAGE_DESC", packRow.get("PACKAGE_DESC"));
                packProperty.put("PACKAGE_LANGUAGE", packRow.get("PACKAGE_LANGUAGE"));
                packProperty.put("PACKAGE_VERSION", packRow.get("PACKAGE_VERSION"));
                packProperty.put("HTTP_URL_OPTION", packRow.get("HTTP_URL_OPTION"));
                packProperty.put("PACKAGE_MANUFACTURER", packRow.get("PACKAGE_MANUFACTURER"));
                packProperty.put("IS_FOR_ALL_CUSTOMERS", packRow.get("IS_FOR_ALL_CUSTOMERS"));
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception got while getting SWpackage properties ", ex);
        }
        return packProperty;
    }

    /**
     * True when at least one SWPublishPkgConfig row passes the IS_APPROVAL_REQUIRED criterion
     * against 1. A counting failure gives false.
     */
    public Boolean checkIsSSPPkgPublishedWithApproval() {
        Boolean isSSPAppUsed = false;
        int count = 0;
        try {
            Criteria approvalReqCri = new Criteria(Column.getColumn("SWPublishPkgConfig", "IS_APPROVAL_REQUIRED"), Integer.valueOf(1), 0);
            count = DBUtil.getRecordCount("SWPublishPkgConfig", "PUBLISH_PACKAGE_ID", approvalReqCri);
            if (count != 0) {
                isSSPAppUsed = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in checkIsSSPPkgPublishedWithApproval....", e);
        }
        return isSSPAppUsed;
    }

    /**
     * Deletes every SSPSettings row. The null criteria fetches the whole table, deleteRows marks
     * the rows, and DataAccess.update writes the deletion. An empty table skips the write.
     */
    public void clearSSPSettings() {
        try {
            Criteria crit = null; //No I18N
            DataObject sspDo = SyMUtil.getPersistence().get("SSPSettings", crit); //No I18N
            if (!sspDo.isEmpty()) {
                sspDo.deleteRows("SSPSettings", crit); //No I18N
                DataAccess.update(sspDo);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception got while clearing SSP Settings table ", ex);
        }
    }

    /**
     * Same fetch, delete and write sequence as clearSSPSettings, applied to SWSSPSettings.
     */
    public void clearSWSSPSettings() {
        try {
            Criteria crit = null; //No I18N
            DataObject sspDo = SyMUtil.getPersistence().get("SWSSPSettings", crit); //No I18N
            if (!sspDo.isEmpty()) {
                sspDo.deleteRows("SWSSPSettings", crit); //No I18N
                DataAccess.update(sspDo);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception got while clearing SSP Settings table ", ex);
        }
    }

    /**
     * Creates a repository package from a predefined template patch and records the outcome. File
     * lists for install types 0 and 1 come from getFileList, are attached to the template package,
     * and the package is marked for all customers before SWPackageHandler adds it. Then creation
     * status, event log, package tracker and one-line log data are updated. The one-line log is
     * written from finally on success and failure alike.
     */
    public void addOrUpdateSWPacakgeDetails(Long patchid, Long userId, String storeFilePath, Long customerId) throws Exception {
        SWTemplateCreationUtil swTemplateCreationHandler = new SWTemplateCreationUtil();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Package_Add"; //No I18N
        boolean isDownloadCompleted = false;
        try {
            oneLineLogData.put("PATCH_ID", patchid.toString()); //No I18N
            DataObject preDefinedPackage = SWTemplateCreationUtil.getPreDefinedPackageDO(patchid);
            // In MSP mode -1 becomes null before the file lists are built, so the file id lookups
            // get no customer id.
            if (CustomerInfoUtil.getInstance().isMSP() && customerId != null && customerId == -1) {
                customerId = null;
            }
            ArrayList<UploadedFile> fileList = this.getFileList(patchid, 0, storeFilePath, customerId);
            ArrayList<UploadedFile> depFileList = this.getFileList(patchid, 1, storeFilePath, customerId);
            com.adventnet.sym.server.swpackage.Package automatedPackage = SWTemplateCreationUtil.getAutomatedPackage(preDefinedPackage);
            automatedPackage.getArguments().setUploadList(fileList);
            automatedPackage.getArguments().setUploadDebList(depFileList);
            automatedPackage.setIsAllCustomerPkg(Boolean.TRUE); //Making the all TEMPLATE packages as common packages available for all customers.
            logger.log(Level.FINE, "Automated package :: Install Type :: " + automatedPackage.toString());

            logger.log(Level.INFO, "Adding package to repository..");
            DataObject packageDO = new SWPackageHandler().addPackageToRepository(automatedPackage, userId.longValue(), patchid.longValue());
            // Set right after the repository add returns. The catch block uses it to pick one of
            // the two failure statuses.
            isDownloadCompleted = true;
            Row swPackageRow = packageDO.getRow("SWPackage");
            long swPackageID = (Long) swPackageRow.get("PACKAGE_ID");
            SWTemplateCreationUtil.updateCreationStatus(patchid, 0, 0, "Success");
            String packageName = swPackageRow.get("PACKAGE_NAME").toString();
            DataObject dataObject = SyMUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
            Row userRow = dataObject.getRow("AaaLogin");
            String loginName = (String) userRow.get("NAME");
            String platform = swPackageRow.get("OS_PLATFORM").toString();
            // OS_PLATFORM is parsed as an int and named by getPlatformInStr. The remark is that
            // name and the package name joined by @@@, for example Mac@@@MyPkg.
            String remarksArgs = util.getPlatformInStr(Integer.parseInt(platform)) + "@@@" + packageName;
            DCEventLogUtil.getInstance().addEvent(602, loginName, null, "dc.sd.swpackage.new_package_added_from_templates", remarksArgs, true, null);
            getInstance().updatePackageTracker();
            oneLineLogData.put("PACKAGE_ID", String.valueOf(swPackageID)); //No I18N
            oneLineLogData.put("PACKAGE_NAME", packageName); //No I18N
            oneLineLogData.put("PLATFORM", util.getPlatformInStr(Integer.parseInt(platform))); //No I18N
            oneLineLogData.put("IS_TEMPLATE_PKG", "true"); //No I18N

            // File details from both lists are merged into one PACKAGE_FILES value of (id,name)
            // entries.
            ArrayList<String> packageFiles = new ArrayList<String>();
            packageFiles = getInstance().getUploadedFileDetail(fileList, customerId);
            packageFiles.addAll(getInstance().getUploadedFileDetail(depFileList, customerId));
            oneLineLogData.put("PACKAGE_FILES", packageFiles.toString()); //No I18N

            oneLineLogData.put("REMARKS", "SUCCESS"); //No I18N
            logger.log(Level.INFO, "+++++++++++++++++++++++++++++ Package added ++++++++++++++++++++++++++++++++++++++");
        } catch (Exception ex) {
            try {
                // Once the package add has returned, the status becomes 0, 2 with the text
                // Download success, Creation failed. Before that point it becomes 2, 2 with
                // Failed.
                if (isDownloadCompleted) {
                    SWTemplateCreationUtil.updateCreationStatus(patchid, 0, 2, "Download success, Creation failed");
                } else {
                    SWTemplateCreationUtil.updateCreationStatus(patchid, 2, 2, "Failed");
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while updating collection status to failed", e);
            }
            logger.log(Level.WARNING, "Caught an Exception while Add or Update SW Package Details " + ex.getMessage());
            ex.printStackTrace();
            oneLineLogData.put("REMARKS", "Failed due to : "+ ex.getMessage()); //No I18N
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO); //No I18N
        }

    }

    /**
     * Builds one UploadedFile per location row of the template patch. installType 0 reads
     * PMPatchLocation rows and takes the checksum from the matching PMPatchLocationExtn row when
     * that table is in the result. installType 1 reads DeploymentFileDetails rows and their own
     * CHECKSUM. Each entry refers to the file at storeFilePath, registered through
     * SWTemplateCreationUtil.getFileId. Errors are logged and the entries gathered so far are
     * returned.
     */
    private ArrayList<UploadedFile> getFileList(long packageID, int installType, String storeFilePath, Long customerId) {
        String checkSum = null;
        ArrayList<UploadedFile> uploadedList = new ArrayList<UploadedFile>();
        // Without a path, the default is storedir plus packageID-patchName, where
        // getDownloadPatchName is tried with 0 and then 1. For id 1234 with name setup.exe, the
        // file part is 1234-setup.exe.
        if (storeFilePath == null) {
            storeFilePath = com.adventnet.sym.server.util.SyMUtil.getSyMParameter("storedir"); //No I18N
            String patchName = "";
            patchName = EPMPatchUtil.getInstance().getDownloadPatchName(packageID, new Integer(0));
            if (patchName == null) {
                patchName = EPMPatchUtil.getInstance().getDownloadPatchName(packageID, new Integer(1));
            }
            String fileName = packageID + "-" + patchName; //No I18N
            storeFilePath = storeFilePath + File.separator + fileName; //No I18N
        }
        try {
            DataObject location_DO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(packageID)}, installType);
            if (!location_DO.isEmpty()) {
                Iterator locationsIter = null;
                Row appLocationExtnRow = null;
                if (installType == 0) {
                    locationsIter = location_DO.getRows("PMPatchLocation"); //No I18N
                } else if (installType == 1) {
                    locationsIter = location_DO.getRows("DeploymentFileDetails"); //No I18N
                }
                // The do-while reads the first row before any hasNext check, so the isEmpty check
                // above is what guards the first next call.
                do {
                    Row appLocationRow = (Row) locationsIter.next();
                    if (installType == 0) {
                        Long appLocationID = (Long) appLocationRow.get("PMLOCATIONID");
                        String appName = appLocationRow.get("PATCHNAME").toString();

                        if (location_DO.containsTable("PMPatchLocationExtn")) {
                            Criteria cri = new Criteria(Column.getColumn("PMPatchLocationExtn", "PMLOCATIONID"),
                                    appLocationID, 0);
                            Iterator locationsExtnIter = location_DO.getRows("PMPatchLocationExtn", cri);
                            appLocationExtnRow = (Row) locationsExtnIter.next();
                            checkSum = appLocationExtnRow.get("CHECKSUM").toString();
                        }

                    } else {
                        String fileName = appLocationRow.get("FILE_NAME").toString();
                        checkSum = appLocationRow.get("CHECKSUM").toString();
                        long filesize = ((Long) appLocationRow.get("FILE_SIZE")).longValue();
                    }
                    FileAccess dcfileAccess = new FileAccess();
                    String fileName = ApiFactory.getFileAccessAPI().getFileName(storeFilePath);
                    Long fileId = SWTemplateCreationUtil.getFileId(fileName, storeFilePath, storeFilePath, customerId);
                    UploadedFile uploadedFile = new UploadedFile(fileId, checkSum);
                    uploadedList.add(uploadedFile);
                    logger.log(Level.INFO, "\t-----------------------------------------------------------------");
                } while (locationsIter.hasNext());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in downloading packages for packageID :: " + packageID, e);
        }
        return uploadedList;
    }

    /**
     * packageid is a comma-separated list of patch ids such as 11,12. Returns true as soon as one
     * PMPatchType row has platform 3, the LINUX value. The fetch runs outside the try, so database
     * errors reach the caller.
     */
    public boolean isIncludeLinuxPackage(String packageid) throws Exception {
        DataObject dObj = SyMUtil.getPersistence().get("PMPatchType", new Criteria(Column.getColumn("PMPatchType", "PATCHID"), packageid.split(","), 8));
        try {
            Iterator iter = dObj.getRows("PMPatchType");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                int platform = (Integer) row.get("PLATFORM_ID");
                if (platform == 3) {
                    return true;
                }

            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Check isIncludeLinuxPackage :", ex.getMessage());
        }
        return false;
    }

    /**
     * PACKAGE_NAME of the template with this patch id. Empty string when the row cannot be read.
     * Fetch errors go to the caller.
     */
    public String getTemplatePkgName(Long patchid) throws Exception {
        String packageName = "";
        DataObject dObj = SyMUtil.getPersistence().get("PackageExtn", new Criteria(Column.getColumn("PackageExtn", "PATCHID"), patchid, 0));
        try {
            Row row = dObj.getRow("PackageExtn");
            packageName = (String) row.get("PACKAGE_NAME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Check getTemplatePkgName :", ex);
            ex.printStackTrace();
        }

        return packageName;
    }

    /**
     * Platform of a template, read by joining PackageExtn to PMPatchType on PATCHID. 0 when no
     * joined row can be read; query errors go to the caller.
     */
    public int getTemplatePkgPlatform(Long patchid) throws Exception {
        int platform = 0;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
        selectQuery.addJoin(new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));

        Criteria criteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), patchid, 0);
        selectQuery.addSelectColumn(new Column("PackageExtn", "PATCHID"));
        selectQuery.addSelectColumn(new Column("PMPatchType", "PATCHID"));
        selectQuery.addSelectColumn(new Column("PMPatchType", "PLATFORM_ID"));

        selectQuery.setCriteria(criteria);

        DataObject dObj = SyMUtil.getPersistence().get(selectQuery);

        try {
            Row row = dObj.getRow("PMPatchType");
            platform = (Integer) row.get("PLATFORM_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getTemplatePkgPlatform :", ex.getMessage());
        }
        return platform;
    }

    /**
     * Package created from the patch, read from SWPackageToPatchRel. Null when there is no mapping
     * or the read fails; only the first mapping row is used.
     */
    public Long getPackageIDFromPatchID(Long patchid) throws Exception {
        Long pkgId = null;
        try {
            Criteria cri = new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), patchid, 0); // NO I18N
            DataObject patchDO = SyMUtil.getPersistence().get("SWPackageToPatchRel", cri); // NO I18N
            if (!patchDO.isEmpty()) {
                Row patchRow = patchDO.getRow("SWPackageToPatchRel");
                pkgId = (Long) patchRow.get("PACKAGE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in isHasLatest....", ex);
        }
        return pkgId;
    }

    /**
     * Reverse lookup of getPackageIDFromPatchID. Null when the package has no patch mapping.
     */
    public Long getPatchIDFromPackageID(Long packageId) throws Exception {
        Long patchId = null;
        try {
            Criteria cri = new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), packageId, 0); // NO I18N
            DataObject patchDO = SyMUtil.getPersistence().get("SWPackageToPatchRel", cri); // NO I18N
            if (!patchDO.isEmpty()) {
                Row patchRow = patchDO.getRow("SWPackageToPatchRel");
                patchId = (Long) patchRow.get("PATCHID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in getting patchid from PackageId::{0}-->{1}", new Object[]{packageId, ex});
        }
        return patchId;
    }

    /**
     * True when the DC user has at least one package created from a template whose OS_PLATFORM is
     * LINUX. False also on failure.
     */
    public Boolean checkLinuxTemplateisused(Long userId) {
        Boolean iscreated = false;
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
            query.addJoin(new Join("SWPackage", "SWPackageToDCUserRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("SWPackageToDCUserRel", "DC_USER_ID"), userId, 0);
            Criteria templateCri = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE, 0);
            Criteria platformCri = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), Integer.valueOf(LINUX), 0);
            criteria = criteria.and(templateCri.and(platformCri));
            query.setCriteria(criteria);
            count = Integer.valueOf(DBUtil.getRecordCount(query, "SWPackage", "PACKAGE_ID"));
            if (count != 0) {
                iscreated = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in checkLinuxTemplateisused....", e);
        }
        return iscreated;
    }

    /**
     * Returns a count, not a flag: the number of packages linked to the DC user through
     * SWPackageToDCUserRel, 0 on failure.
     */
    public int checkPkgCreatedByUserID(Long userID) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
            query.addJoin(new Join("SWPackage", "SWPackageToDCUserRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("SWPackageToDCUserRel", "DC_USER_ID"), userID, 0);
            query.setCriteria(criteria);
            count = Integer.valueOf(DBUtil.getRecordCount(query, "SWPackage", "PACKAGE_ID"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in checkLinuxTemplateisused....", e);
        }
        return count;
    }

    /**
     * SW_EMAIL_ADDR and ENABLED_STATUS from the first EMailAddr row of module
     * LatestSWTemplateNotifyTask. An empty Properties object means there is no row or the read
     * failed.
     */
    public Properties isEmailNotificationEnabled() throws Exception {
        Properties prob = new Properties();
        try {
            Criteria cri = new Criteria(Column.getColumn("EMailAddr", "MODULE"), "LatestSWTemplateNotifyTask", 0); // NO I18N
            DataObject mailDO = SyMUtil.getPersistence().get("EMailAddr", cri); // NO I18N
            if (!mailDO.isEmpty()) {
                prob.put("SW_EMAIL_ADDR", mailDO.getFirstValue("EMailAddr", "EMAIL_ADDR").toString()); // NO I18N
                prob.put("ENABLED_STATUS", mailDO.getFirstValue("EMailAddr", "SEND_MAIL").toString()); // NO I18N
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in isEmailNotificationEnabled....", ex);
        }
        return prob;
    }

    /**
     * Counts templates from getTemplateUpdateQuery whose SUPPORTEDTIME passes the criterion
     * against the start of the day seven days back. 0 on failure.
     */
    public int getLastWeekTemplateCount() throws Exception {
        int templateCount = 0;
        try {
            SelectQuery selectQuery = getTemplateUpdateQuery();
            Calendar cal = Calendar.getInstance();
            int noOfDays = -7;
            Date today = new Date();
            cal.setTime(today);
            cal.add(Calendar.DATE, noOfDays);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // The calendar zeroes hour, minute and second but not milliseconds. Dividing and
            // multiplying by 1000 drops them, so 1234567 ms becomes 1234000.
            long filter = (cal.getTime().getTime() / 1000L) * 1000L;
            Criteria startDateCri = new Criteria(Column.getColumn("PatchDetails", "SUPPORTEDTIME"), new Long(filter), 4);
            Criteria selQryCri = selectQuery.getCriteria();
            selQryCri = selQryCri.and(startDateCri);
            // Select columns are removed before counting, so DBUtil.getRecordCount does the
            // counting on PackageExtn.PATCHID.
            List selectCols = selectQuery.getSelectColumns();
            int colSize = selectCols.size();
            for (int s = 0; s < colSize; s++) {
                selectQuery.removeSelectColumn((Column) selectCols.get(s));
            }
            selectQuery.setCriteria(selQryCri);
            templateCount = DBUtil.getRecordCount(selectQuery, "PackageExtn", "PATCHID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in getLastWeekTemplateCount....", ex);
        }
        return templateCount;
    }

    /**
     * Lists newer patch ids for templates that already have a package but whose newer patch has no
     * created package yet. For each Patch row of getCreatedTemplatePkg, isHasLatest gives the
     * newer patch or 0, and getLatestPkgCreationStatus gives 1 once its package exists. Only
     * nonzero ids with status 0 are added; a failure ends the loop and returns the ids found so
     * far.
     */
    public ArrayList getUpgradeTemplatePkgList() {
        ArrayList lastestPatchList = new ArrayList();
        try {
            DataObject createdTemplateDO = getCreatedTemplatePkg();
            if (!createdTemplateDO.isEmpty()) {
                Iterator itr = createdTemplateDO.getRows("Patch");
                while (itr.hasNext()) {
                    Row patchRow = (Row) itr.next();
                    Long patchid = (Long) patchRow.get("PATCHID");
                    Long latestPatch = isHasLatest(patchid);
                    int latestPatchcreationStatus = getLatestPkgCreationStatus(latestPatch);
                    if ((latestPatch != 0) && (latestPatchcreationStatus == 0)) {
                        lastestPatchList.add(latestPatch);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in getUpgradeTemplatePkgList....", ex);
        }
        return lastestPatchList;
    }

    /**
     * Counts distinct SupersededByLatestPatch.PATCHID values that have a package and whose
     * SUPERSEDEDPATCHID template passes the same visibility, status and package status filters.
     * The creation summary must also be missing (a null status through the outer join) or pass the
     * CREATION_STATUS criterion against 0. Errors go to the caller.
     */
    public int getUpgradeTemplateCount() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SupersededByLatestPatch"));
        Join pkgExtnJoin = new Join("SupersededByLatestPatch", "PackageExtn", new String[]{"SUPERSEDEDPATCHID"}, new String[]{"PATCHID"}, 2);
        Join swPkgJoin = new Join("SupersededByLatestPatch", "SWPackageToPatchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
        Join patchJoin = new Join("PackageExtn", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
        Join pmpatchJoin = new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
        Join creationSummaryJoin = new Join("PackageExtn", "SWPatchPkgCreationSummary", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
        Criteria finalCrit = new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"), new Integer[]{SHOW_IN_MANUAL, SHOW_IN_TEMPLATE}, 8);
        finalCrit = finalCrit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(ISSUPERSEDED), 0));
        finalCrit = finalCrit.and(new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{ONLY_FOR_SD, COMMON_FOR_SD_PATCH}, 8));
        finalCrit = finalCrit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(ISSUPERSEDED), 0));

        Criteria pkgCreationSummaryCri = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), Integer.valueOf(0), 1);
        pkgCreationSummaryCri = pkgCreationSummaryCri.or(new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), null, 0));
        finalCrit = finalCrit.and(pkgCreationSummaryCri);

        selectQuery.addJoin(pkgExtnJoin);
        selectQuery.addJoin(swPkgJoin);
        selectQuery.addJoin(patchJoin);
        selectQuery.addJoin(pmpatchJoin);
        selectQuery.addJoin(creationSummaryJoin);
        selectQuery.setCriteria(finalCrit);
        selectQuery.addSelectColumn(Column.getColumn("SupersededByLatestPatch", "PATCHID").distinct().count());
        return DBUtil.getRecordCount(selectQuery);
    }

    /**
     * Returns 1 when the patch has a creation summary with CREATION_STATUS 0 and also a mapped
     * package, otherwise 0. No summary row or a failure also gives 0.
     */
    public int getLatestPkgCreationStatus(Long latestPatchid) throws Exception {
        int created = 0;
        try {
            Long packageId = getPackageIDFromPatchID(latestPatchid);
            Criteria pkgCreationCri = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"), latestPatchid, 0);
            DataObject creationStatusDO = SyMUtil.getPersistence().get("SWPatchPkgCreationSummary", pkgCreationCri);
            if (!creationStatusDO.isEmpty()) {
                Integer creationStatus = (Integer) creationStatusDO.getFirstValue("SWPatchPkgCreationSummary", "CREATION_STATUS");
                if (creationStatus != null && creationStatus == 0 && packageId != null) {
                    created = 1;
                } else {
                    created = 0;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in getLatestPkgCreationStatus....", ex);
            ex.printStackTrace();
        }
        return created;
    }

    /**
     * Reads SUPERSEDEDPATCHID from the patch's SupersededByLatestPatch row. It keeps that id only
     * if the patch passes the template filters of getTemplateUpdateQuery, without the flavor
     * filter, and otherwise returns 0. 0 also means no row or a failure.
     */
    public Long isHasLatest(Long patchid) throws Exception {
        Long latestPatchid = 0L;
        try {
            Criteria cri = new Criteria(Column.getColumn("SupersededByLatestPatch", "PATCHID"), patchid, 0); // NO I18N
            DataObject latestPatchDO = SyMUtil.getPersistence().get("SupersededByLatestPatch", cri); // NO I18N
            if (!latestPatchDO.isEmpty()) {
                Row patchRow = latestPatchDO.getRow("SupersededByLatestPatch");
                latestPatchid = (Long) patchRow.get("SUPERSEDEDPATCHID");
                SelectQuery selectQuery = new SelectQueryImpl(new Table("Patch"));
                Join join1 = new Join("Patch", "PackageExtn", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                Join join2 = new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                Criteria criteria = new Criteria(Column.getColumn("PMPatchType", "PATCHID"), latestPatchid, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"), new Integer[]{SHOW_IN_MANUAL, SHOW_IN_TEMPLATE}, 8));
                criteria = criteria.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(ISSUPERSEDED), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{ONLY_FOR_SD, COMMON_FOR_SD_PATCH}, 8));
                criteria = criteria.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(ISSUPERSEDED), 0));
                selectQuery.addJoin(join1);
                selectQuery.addJoin(join2);
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                DataObject patchExtnDO = SyMUtil.getPersistence().get(selectQuery);
                if (patchExtnDO.isEmpty()) {
                    latestPatchid = 0L;
                }

            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in isHasLatest....", ex);
        }
        return latestPatchid;
    }

    /**
     * Every column of packages created from templates, joined to their patches and limited to the
     * two SD package status values. Null when the query fails.
     */
    public DataObject getCreatedTemplatePkg() throws Exception {
        DataObject patchDO = null;
        try {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            Join swPkgToPatchRel = new Join("SWPackage", "SWPackageToPatchRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1);
            Join pkgToPatchRel = new Join("SWPackageToPatchRel", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            selQuery.addJoin(swPkgToPatchRel);
            selQuery.addJoin(pkgToPatchRel);
            selQuery.addSelectColumn(new Column(null, "*"));
            Criteria createdFromTemplate = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE, 0);
            Criteria sdCriteria = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Long[]{Long.valueOf(ONLY_FOR_SD), Long.valueOf(COMMON_FOR_SD_PATCH)}, 8);
            createdFromTemplate = createdFromTemplate.and(sdCriteria);
            selQuery.setCriteria(createdFromTemplate);
            patchDO = SyMUtil.getPersistence().get(selQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in getCreatedTemplatePkg....", ex);
        }
        return patchDO;
    }

    /**
     * Base template query: PackageExtn joined through PMPatchType, PatchDetails and Patch to
     * PatchToFlavor. It keeps visible, non-superseded templates of an SD package status within the
     * allowed flavors. getLastWeekTemplateCount adds a time criterion to it.
     */
    public SelectQuery getTemplateUpdateQuery() {
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
        Join pmPatchTypeJoin = new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
        Join patchDetailsJoin = new Join("PMPatchType", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
        Join patchJoin = new Join("PatchDetails", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
        Join patchFlavorJoin = new Join("Patch", "PatchToFlavor", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
        selQuery.addJoin(pmPatchTypeJoin);
        selQuery.addJoin(patchDetailsJoin);
        selQuery.addJoin(patchJoin);
        selQuery.addJoin(patchFlavorJoin);
        selQuery.addSelectColumn(new Column("PackageExtn", "*"));
        selQuery.addSelectColumn(new Column("PMPatchType", "*"));
        selQuery.addSelectColumn(new Column("PatchDetails", "*"));
        selQuery.addSelectColumn(new Column("Patch", "*"));
        selQuery.addSelectColumn(new Column("PatchToFlavor", "*"));
        Criteria packageExtnCri = new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"), new Integer[]{SHOW_IN_MANUAL, SHOW_IN_TEMPLATE}, 8);
        Criteria statusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(ISSUPERSEDED), 0);
        Criteria sbidCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(ISSUPERSEDED), 0);
        Criteria pkgStatusCri = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{ONLY_FOR_SD, COMMON_FOR_SD_PATCH}, 8);
        List flavorList = new ArrayList();
        flavorList.add(Integer.valueOf(1));
        flavorList.add(Integer.valueOf(2));
        flavorList.add(Integer.valueOf(4));
        flavorList.add(Integer.valueOf(8));
        // Flavor 32 joins the list only when the setup is neither MSP nor SAS.
        if (!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()) {
            flavorList.add(Integer.valueOf(32));
        }
        Criteria flavorCri = new Criteria(Column.getColumn("PatchToFlavor", "FLAVORID"), flavorList.toArray(), 8);

        packageExtnCri = packageExtnCri.and(statusCri.and(sbidCri.and(pkgStatusCri.and(flavorCri))));

        selQuery.setCriteria(packageExtnCri);
        return selQuery;
    }

    /**
     * Adds the patch database platform settings to existingCrit and always appends the SD package
     * status filter. A null existingCrit is replaced by the first criterion built. Windows, Mac
     * and Linux each get a block when at least one of their OS or third-party update flags is off.
     * On an exception the criteria built so far are returned.
     */
    public Criteria setPatchDBCriteriaForSD(Criteria existingCrit) {
        try {
            if (!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_OS_UPDATES")
                    || !PatchDBHandler.getPatchDBSettings("ENABLE_WIN_TP_UPDATES")) {
                Criteria pfCrit = new Criteria(
                        Column.getColumn("PMPatchType", "PLATFORM_ID"),
                        Integer.valueOf(WINDOWS), 1);

                // With only OS updates off, pfCrit is ORed with TYPE under operator 8 over
                // TP_UPDATE_ARRAY. With only third-party updates off, the same array is used under
                // operator 9. With both off, the second ternary resets TypeCrit to null, so pfCrit
                // alone is added.
                Criteria TypeCrit = null;
                if (!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_OS_UPDATES")) {
                    TypeCrit = new Criteria(
                            Column.getColumn("PMPatchType", "TYPE"),
                            EPMConstants.TP_UPDATE_ARRAY, 8);
                }
                if (!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_TP_UPDATES")) {
                    TypeCrit = (TypeCrit == null) ? new Criteria(
                            Column.getColumn("PMPatchType", "TYPE"),
                            EPMConstants.TP_UPDATE_ARRAY, 9) : null;
                }
                // A TYPE criterion is first ORed with the platform criterion, and the pair is then
                // ANDed onto existingCrit.
                if (TypeCrit != null) {
                    Criteria newCrit = pfCrit.or(TypeCrit);
                    existingCrit = (existingCrit == null) ? newCrit : existingCrit.and(newCrit);
                } else {
                    existingCrit = (existingCrit == null) ? pfCrit : existingCrit.and(pfCrit);
                }
            }
            if (!PatchDBHandler.getPatchDBSettings("ENABLE_MAC_OS_UPDATES")
                    || !PatchDBHandler.getPatchDBSettings("ENABLE_MAC_TP_UPDATES")) {
                Criteria pfCrit = new Criteria(
                        Column.getColumn("PMPatchType", "PLATFORM_ID"),
                        Integer.valueOf(MAC), 1);

                // Same rules as the Windows block, using PLATFORM_ID MAC and the Mac flags.
                Criteria TypeCrit = null;
                if (!PatchDBHandler.getPatchDBSettings("ENABLE_MAC_OS_UPDATES")) {
                    TypeCrit = new Criteria(
                            Column.getColumn("PMPatchType", "TYPE"),
                            EPMConstants.TP_UPDATE_ARRAY, 8);
                }
                if (!PatchDBHandler.getPatchDBSettings("ENABLE_MAC_TP_UPDATES")) {
                    TypeCrit = (TypeCrit == null) ? new Criteria(
                            Column.getColumn("PMPatchType", "TYPE"),
                            EPMConstants.TP_UPDATE_ARRAY, 9) : null;
                }
                if (TypeCrit != null) {
                    Criteria newCrit = pfCrit.or(TypeCrit);
                    existingCrit = (existingCrit == null) ? newCrit : existingCrit.and(newCrit);
                } else {
                    existingCrit = (existingCrit == null) ? pfCrit : existingCrit.and(pfCrit);
                }
            }
            if (!PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_OS_UPDATES")
                    || !PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_TP_UPDATES")) {
                Criteria pfCrit = new Criteria(
                        Column.getColumn("PMPatchType", "PLATFORM_ID"),
                        Integer.valueOf(LINUX), 1);

                // Same rules again, using PLATFORM_ID LINUX and the Linux flags.
                Criteria TypeCrit = null;
                if (!PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_OS_UPDATES")) {
                    TypeCrit = new Criteria(
                            Column.getColumn("PMPatchType", "TYPE"),
                            EPMConstants.TP_UPDATE_ARRAY, 8);
                }
                if (!PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_TP_UPDATES")) {
                    TypeCrit = (TypeCrit == null) ? new Criteria(
                            Column.getColumn("PMPatchType", "TYPE"),
                            EPMConstants.TP_UPDATE_ARRAY, 9) : null;
                }
                if (TypeCrit != null) {
                    Criteria newCrit = pfCrit.or(TypeCrit);
                    existingCrit = (existingCrit == null) ? newCrit : existingCrit.and(newCrit);
                } else {
                    existingCrit = (existingCrit == null) ? pfCrit : existingCrit.and(pfCrit);
                }
            }
            // Added whatever the settings; the two SD statuses are given here as Long values.
            Criteria sdCriteria = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Long[]{Long.valueOf(ONLY_FOR_SD), Long.valueOf(COMMON_FOR_SD_PATCH)}, 8);
            existingCrit = (existingCrit == null) ? sdCriteria : existingCrit.and(sdCriteria);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return existingCrit;
    }

    /**
     * Fetches template packages with their patch, vendor, platform and flavor data whose
     * SUPPORTEDTIME passes the criterion against lastpatchsupportedtime. Results are sorted by
     * platform id, then package name. The argument must parse as a Long; a parse or query failure
     * is logged and null is returned.
     */
    public DataObject getLatestSWTemplateData(String lastpatchsupportedtime) {
        String sourceMethod = "getLatestDBData";
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PackageExtn"));
            query.addJoin(new Join("PackageExtn", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
            query.addJoin(new Join("Patch", "Vendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, 2));
            query.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
            query.addJoin(new Join("PatchDetails", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
            query.addJoin(new Join("PMPatchType", "Platform", new String[]{"PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, 2));
            query.addJoin(new Join("PMPatchType", "PatchToFlavor", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
            query.addSelectColumn(Column.getColumn("PackageExtn", "*"));
            query.addSelectColumn(Column.getColumn("Patch", "*"));
            query.addSelectColumn(Column.getColumn("PMPatchType", "*"));
            query.addSelectColumn(Column.getColumn("Platform", "*"));
            query.addSelectColumn(Column.getColumn("Vendor", "*"));
            query.addSelectColumn(Column.getColumn("PatchToFlavor", "*"));
            // Status 0 and package statuses 2 and 3 below are the same values as ISSUPERSEDED,
            // ONLY_FOR_SD and COMMON_FOR_SD_PATCH.
            Criteria criteria = new Criteria(Column.getColumn("PatchDetails", "SUPPORTEDTIME"), Long.valueOf(lastpatchsupportedtime), 5);
            Criteria statusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(0), 0);
            Criteria pkgStatus = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{Integer.valueOf(2), Integer.valueOf(3)}, 8);
            criteria = criteria.and(statusCri.and(pkgStatus));

            List flavorList = new ArrayList();
            flavorList.add(Integer.valueOf(1));
            flavorList.add(Integer.valueOf(2));
            flavorList.add(Integer.valueOf(4));
            flavorList.add(Integer.valueOf(8));
            if (!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()) {
                flavorList.add(Integer.valueOf(32));
            }
            Criteria flavorCri = new Criteria(Column.getColumn("PatchToFlavor", "FLAVORID"), flavorList.toArray(), 8);

            query.setCriteria(criteria.and(flavorCri));
            query.addSortColumn(new SortColumn(Column.getColumn("PMPatchType", "PLATFORM_ID"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("PackageExtn", "PACKAGE_NAME"), true));
            dataObject = SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while creating latestDB data Object....", ex);
            ex.printStackTrace();
        }
        return dataObject;
    }

    /**
     * SOFTWARE_NAME of the Software row, or an empty string when the row cannot be read. The fetch
     * itself may throw to the caller.
     */
    public String getTemplateSWName(Long softwareId) throws Exception {
        String softwareName = "";
        DataObject dObj = SyMUtil.getPersistence().get("Software", new Criteria(Column.getColumn("Software", "SOFTWARE_ID"), softwareId, 0));
        try {
            Row row = dObj.getRow("Software");
            softwareName = (String) row.get("SOFTWARE_NAME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Check getTemplateSWName :", ex.getMessage());
            ex.printStackTrace();
        }
        return softwareName;
    }

    /**
     * PLATFORM_ID of the Software row, or 0 when the row cannot be read. Fetch errors go to the
     * caller.
     */
    public int getPlatformUsingSoftwareId(Long softwareId) throws Exception {
        int platform = 0;
        DataObject dObj = SyMUtil.getPersistence().get("Software", new Criteria(Column.getColumn("Software", "SOFTWARE_ID"), softwareId, 0));
        try {
            Row row = dObj.getRow("Software");
            platform = (Integer) row.get("PLATFORM_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Check getPlatformUsingSoftwareId :", ex.getMessage());
            ex.printStackTrace();
        }
        return platform;
    }

    /**
     * Only MAC and LINUX get their own names. Every other id, including 0 and UBUNTU, gives
     * Windows.
     */
    public String getPlatformInStr(int platformid) {
        String platformStr = "Windows";
        if (platformid == MAC) {
            platformStr = "Mac";
        } else if (platformid == LINUX) {
            platformStr = "Linux";
        }

        return platformStr;
    }

    /**
     * Reads the patch's PLATFORM_ID through the EPM persistence. Returns 1, the WINDOWS value,
     * when the patch is unknown or the read fails.
     */
    public int getPlatformType(Long patchId) {
        int platformType = 1;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
            Column col2 = Column.getColumn("PMPatchType", "PATCHID");
            Column col3 = Column.getColumn("PMPatchType", "PLATFORM_ID");

            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            Criteria patchIdCrit = new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patchId, 0);
            selectQuery.setCriteria(patchIdCrit);
            DataObject platFormDO = ApiFactory.getEPMPersistence().get(selectQuery);
            if (!platFormDO.isEmpty()) {
                Row platFormRow = platFormDO.getRow("PMPatchType");
                platformType = (Integer) platFormRow.get("PLATFORM_ID");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return platformType;
    }

    /**
     * True when the PackageExtn lookup by PACKAGE_NAME finds a row, and false only when it finds
     * none. A failed lookup leaves true.
     */
    public boolean isValidPkgName(String packageName) throws Exception {
        boolean isvalid = true;
        try {
            Criteria pkgNameCri = new Criteria(Column.getColumn("PackageExtn", "PACKAGE_NAME"), packageName, 0);
            DataObject pkgDo = SyMUtil.getPersistence().get("PackageExtn", pkgNameCri);
            if (pkgDo.isEmpty()) {
                isvalid = false;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking isValidPkgName ....", ex);
            ex.printStackTrace();
        }
        return isvalid;
    }

    /**
     * Checks whether the given collection has pre/post configurations.
     */
    public boolean isPrePostCollection(long collectionId) throws Exception {
        // A failed lookup is logged and leaves false.
        boolean isPrePostColln = Boolean.FALSE;
        try {
            Criteria collnCri = new Criteria(Column.getColumn("SWPkgPrePostCollnRel", "COLLECTION_ID"), Long.valueOf(collectionId), 0);
            DataObject pkgDo = SyMUtil.getPersistence().get("SWPkgPrePostCollnRel", collnCri);
            if (!pkgDo.isEmpty()) {
                isPrePostColln = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking isPrePostCollection ....", ex);
            ex.printStackTrace();
        }
        return isPrePostColln;
    }

    /**
     * Fills the download source fields of sourceURLRow from template data and returns the same row
     * object. install_type 0 reads the patch's PMPatchLocation rows for LANGUAGEID 0 or 1, outer
     * joined to PMPatchLocationExtn on PMLOCATIONID plus the ISVALREQUIRED criterion against 1.
     * install_type 2 reads the DeploymentFileDetails row of the named file. Other types leave the
     * URL fields unchanged.
     */
    public Row updateSourceDownloadType(Row sourceURLRow, long patchId, Integer install_type, String filename) throws Exception {
        DataObject dObj = null;

        try {
            if (install_type == 0) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
                Criteria pmlocIdCrit = new Criteria(
                        Column.getColumn("PMPatchLocation", "PMLOCATIONID"),
                        Column.getColumn("PMPatchLocationExtn", "PMLOCATIONID"),
                        0);

                Criteria isValRequiredCriteria = new Criteria(
                        Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"),
                        Integer.valueOf(1), 0);

                selectQuery.addJoin(new Join("PMPatchLocation",
                        "PMPatchLocationExtn", pmlocIdCrit.and(isValRequiredCriteria), 1));
                Criteria cri = new Criteria(
                        Column.getColumn("PMPatchLocation", "PATCHID"),
                        Long.valueOf(patchId), 0);
                Criteria langCri = new Criteria(
                        Column.getColumn("PMPatchLocation", "LANGUAGEID"),
                        new Integer[] { Integer.valueOf(0), Integer.valueOf(1) },
                        8);

                selectQuery.setCriteria(cri.and(langCri));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                dObj = SyMUtil.getPersistence().get(selectQuery);

                Iterator itr = dObj.getRows("PMPatchLocation");
                // Each row overwrites EXTERNAL_DOWNLOAD_URL, so with several locations the last
                // row read wins.
                while (itr.hasNext()) {
                    Row urlRow = (Row) itr.next();
                    sourceURLRow.set("EXTERNAL_DOWNLOAD_URL", (String) urlRow.get("PATH"));

                    // ISCHECKSUMVALREQUIRED comes from the matching extension row when that table
                    // is in the result, and is 0 otherwise.
                    if (dObj.containsTable("PMPatchLocationExtn")) {
                        long locationId = (Long) urlRow.get("PMLOCATIONID");
                        Criteria locationCri = new Criteria(Column.getColumn("PMPatchLocationExtn",
                                "PMLOCATIONID"), Long.valueOf(locationId), 0);
                        sourceURLRow.set("ISCHECKSUMVALREQUIRED",
                                Integer.valueOf(((Integer) dObj.getValue("PMPatchLocationExtn",
                                        "ISVALREQUIRED", locationCri)).intValue()));
                    } else {
                        sourceURLRow.set("ISCHECKSUMVALREQUIRED", 0);
                    }
                }
            } else if (install_type == 2) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
                selectQuery.addJoin(new Join("PackageExtn", "PatchToDepFiles", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
                selectQuery.addJoin(new Join("PatchToDepFiles", "DeploymentFileDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
                Criteria patchCri = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), Long.valueOf(patchId), 0);
                Criteria fileNameCri = new Criteria(Column.getColumn("DeploymentFileDetails", "FILE_NAME"), filename, 0);
                selectQuery.setCriteria(patchCri.and(fileNameCri));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                dObj = SyMUtil.getPersistence().get(selectQuery);
                Iterator itr = dObj.getRows("DeploymentFileDetails");
                while (itr.hasNext()) {
                    Row urlRow = (Row) itr.next();
                    sourceURLRow.set("EXTERNAL_DOWNLOAD_URL", (String) urlRow.get("DOWNLOAD_URL"));
                    // Deployment files always get checksum validation set to 1.
                    sourceURLRow.set("ISCHECKSUMVALREQUIRED", 1);
                }
            }

            // In SAS with direct download on, DOWNLOAD_TYPE becomes 2 for any install type. A
            // failure anywhere is logged and the row is returned as changed so far.
            if ((CustomerInfoUtil.isSAS) && (PatchUtil.getInstance().isDSDirectDownloadEnabled())) {
                sourceURLRow.set("DOWNLOAD_TYPE", 2);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting download information getDownloadURLDetails ....", ex);
            ex.printStackTrace();
        }
        return sourceURLRow;

    }

    /**
     * Stores per-package download results that a branch office reports. Each JSON entry either
     * updates the office's existing BOSWPkgDownloadStatus row for that package or adds a new row.
     * New rows and updates are then written in one user transaction. On failure the transaction is
     * rolled back and the exception is rethrown.
     */
    public void processDSSWPkgDownloadJSON(Long remoteOfficeID, JSONArray jsonArray) throws Exception {
        String sourceMethod = "processDSSWPkgDownloadJSON";
        try {
            DataObject sdDownloadDO = SyMUtil.getPersistence().constructDataObject();
            DataObject existingDO = SyMUtil.getPersistence().get("BOSWPkgDownloadStatus", new Criteria(Column.getColumn("BOSWPkgDownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0)); //No I18N
            for (int i = 0; i < jsonArray.length(); i++) {
                // packageid, errorCode, downloadTime, status and filename are read through
                // toString, so numbers or numeric strings both parse. A missing or bad field fails
                // the whole batch.
                org.json.JSONObject pkgJson = (org.json.JSONObject) jsonArray.get(i);
                long packageId = Long.parseLong(pkgJson.get("packageid").toString());
                Integer errorCode = Integer.parseInt(pkgJson.get("errorCode").toString());
                long downloadTime = Long.parseLong(pkgJson.get("downloadTime").toString());
                int status = Integer.parseInt(pkgJson.get("status").toString());
                String fileName = pkgJson.get("filename").toString();
                String remarks = "desktopcentral.server.patchmgmt.patch_download_success";
                // Codes 12002, 12007 and 12029 get the 503 remark key and 404 gets the
                // contact-support key. Every other code keeps the success key.
                if ((errorCode == 12002) || (errorCode == 12007) || (errorCode == 12029)) {
                    remarks = "dc.patch.download.503_error_code";
                } else if (errorCode == 404) {
                    remarks = "dc.patch.download.Download_Failed_contact_support";
                }

                if ((errorCode == 12002) || (errorCode == 12007) || (errorCode == 12029)) {
                    remarks = "dc.patch.download.503_error_code";
                }
                // 0 and 200 are stored as -1. Other codes are logged and converted with
                // PatchUtil.getErrorCodefromerrorMsg; for example, 12029 keeps its 503 remark and
                // is stored in converted form.
                if (errorCode == 0 || errorCode == 200) {
                    errorCode = -1;
                } else {
                    logger.log(Level.INFO, "DS Download Error - PackageId: " + packageId + ", fileName: " + fileName + " Error code from DS: " + errorCode);
                    errorCode = PatchUtil.getErrorCodefromerrorMsg(errorCode.toString());
                }
                Criteria criteria = new Criteria(Column.getColumn("BOSWPkgDownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0); //No I18N
                criteria = criteria.and(Column.getColumn("BOSWPkgDownloadStatus", "PACKAGE_ID"), Long.valueOf(packageId),
                        0);
                Row existingRow = existingDO.getRow("BOSWPkgDownloadStatus", criteria); //No I18N
                if (existingRow != null) {
                    existingRow.set("FILENAME", fileName); //No I18N
                    existingRow.set("STATUS", status); //No I18N
                    existingRow.set("DOWNLOAD_TIME", downloadTime); //No I18N
                    existingRow.set("ERROR_CODE", errorCode); //No I18N
                    existingRow.set("REMARKS", remarks); //No I18N
                    existingDO.updateRow(existingRow);
                } else {
                    Row downloadDataRow = new Row("BOSWPkgDownloadStatus"); //No I18N
                    downloadDataRow.set("BRANCH_OFFICE_ID", remoteOfficeID); //No I18N
                    downloadDataRow.set("PACKAGE_ID", packageId); //No I18N
                    downloadDataRow.set("FILENAME", fileName); //No I18N
                    downloadDataRow.set("STATUS", status); //No I18N
                    downloadDataRow.set("DOWNLOAD_TIME", downloadTime); //No I18N
                    downloadDataRow.set("ERROR_CODE", errorCode); //No I18N
                    downloadDataRow.set("REMARKS", remarks); //No I18N
                    sdDownloadDO.addRow(downloadDataRow);
                }
            }
            // The add of new rows and the update of existing rows share one transaction, so either
            // both are committed or both are rolled back.
            SyMUtil.getUserTransaction().begin();
            SyMUtil.getPersistence().add(sdDownloadDO);
            SyMUtil.getPersistence().update(existingDO);
            SyMUtil.getUserTransaction().commit();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while processing the DS download JSON object : " + e);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception ee) {
                SyMLogger.error(Logger.getLogger("PatchQueueLogger"), "SWPackageUtil", sourceMethod, "Exception while rolling back, while processing DS Download JSON. ", ee);
            }
            throw e;
        }
    }

    /**
     * Fills PackageToSoftwareRel for packages created from patches. Each SWPackageToPatchRel row
     * whose patch has a PatchToSoftwareRel row becomes one row with the package, the software and
     * the current milliseconds. Failures are logged, not thrown.
     */
    public void populatePackagetoSoftwarerel() {
        try {
            logger.log(Level.INFO, "Into populating PackagetoSoftwarerel table");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));
            Join pkgSwRel = new Join("SWPackage", "SWPackageToPatchRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2);
            Join patchSWRel = new Join("SWPackageToPatchRel", "PatchToSoftwareRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            selectQuery.addJoin(pkgSwRel);
            selectQuery.addJoin(patchSWRel);
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchToSoftwareRel", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchToSoftwareRel", "SOFTWARE_ID"));
            DataObject dObj = DataAccess.get(selectQuery);
            DataObject updateDO = DataAccess.constructDataObject();
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("SWPackageToPatchRel");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long pkgID = (Long) row.get("PACKAGE_ID");
                    Long patchID = (Long) row.get("PATCHID");
                    Criteria patchIDCriteria = new Criteria(Column.getColumn("PatchToSoftwareRel", "PATCHID"), patchID, 0);
                    Row patchSwRow = dObj.getRow("PatchToSoftwareRel", patchIDCriteria);
                    Long softwareID = null;
                    if (patchSwRow != null) {
                        softwareID = (Long) patchSwRow.get("SOFTWARE_ID");
                    }
                    if (softwareID != null) {
                        Row updateRow = new Row("PackageToSoftwareRel");
                        updateRow.set("PACKAGE_ID", pkgID);
                        updateRow.set("SOFTWARE_ID", softwareID);
                        updateRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
                        updateDO.addRow(updateRow);
                    }
                    DBHandlerFactoryProvider.getDBHandler().update(updateDO);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception thrown while populating populatePackagetoSoftwarerel", e);
        }
    }

    /**
     * Adds one SWPackageToSoftwareName row per PackageToSoftwareRel row, naming the software with
     * getTemplateSWName, which is empty when the Software row is missing. All rows go to the
     * database in one add call after the loop. Failures are logged, not thrown.
     */
    public void populateSoftwareToPackageName() throws Exception {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            Long softwareId = 0L;
            Long package_id = 0L;
            DataObject pkgDO = persistence.get("PackageToSoftwareRel", (Criteria) null); //No I18N
            if (!pkgDO.isEmpty()) {
                Iterator iter = pkgDO.getRows("PackageToSoftwareRel"); //No I18N
                DataObject swPkgNameDo = persistence.constructDataObject();
                while (iter.hasNext()) {
                    Row autoUpdateRow = (Row) iter.next();
                    softwareId = (Long) autoUpdateRow.get("SOFTWARE_ID");
                    package_id = (Long) autoUpdateRow.get("PACKAGE_ID");
                    Row swPkgNameRow = new Row("SWPackageToSoftwareName");
                    swPkgNameRow.set("PACKAGE_ID", package_id);
                    swPkgNameRow.set("SOFTWARE_NAME", getInstance().getTemplateSWName(softwareId));
                    swPkgNameRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    swPkgNameDo.addRow(swPkgNameRow);
                }
                persistence.add(swPkgNameDo);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception thrown while populating Software to Package name - populateSoftwareToPackageName", e);
        }
    }

    /**
     * DC_USER_ID from the package's first SWPackageToDCUserRel row. 0 when the read fails.
     */
    public Long getPackageCreatedDCUser(Long packageId) {
        Long dcUserId = 0L;
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("SWPackageToDCUserRel", new Criteria(Column.getColumn("SWPackageToDCUserRel", "PACKAGE_ID"), packageId, 0));
            dcUserId = (Long) dataObject.getFirstValue("SWPackageToDCUserRel", "DC_USER_ID");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while running getPackageCreatedUser", ex);
        }
        return dcUserId;

    }

    /**
     * DC user ids mapped to the customer in LoginUserCustomerMapping, in row order. Empty list on
     * failure.
     */
    public ArrayList getDCUserIdsForCustomer(Long customerId) {
        ArrayList userList = new ArrayList();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("LoginUserCustomerMapping", new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, 0));
            Iterator itr = dataObject.getRows("LoginUserCustomerMapping");
            while (itr.hasNext()) {
                Row userRow = (Row) itr.next();
                userList.add((Long) userRow.get("DC_USER_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while running getPackageCreatedUser", ex);
        }
        return userList;

    }

    /**
     * Checks each comma-separated package id and returns false at the first one the user may not
     * use. Template packages always pass. Packages not shared with all customers must pass
     * MSPAuthorizationUtil.isAccessible. Shared ones pass only when their creator is a DC user
     * mapped to the customer. A DataAccessException gives false; ids must parse as Long, because
     * parse errors are not caught here.
     */
    public boolean isSWPackageAccessible(String packageIds, Long customerId, Long dc_user_id) {
        try {
            Long packageId = 0L;
            Row packageRow = null;
            String[] pkgIdsArr = packageIds.split(",");
            for (int i = 0; i < pkgIdsArr.length; i++) {
                packageId = Long.valueOf(pkgIdsArr[i]);
                packageRow = getPackageRow(packageId);
                if (!(Boolean) packageRow.get("IS_CREATED_FROM_TEMPLATE")) {
                    if (!(Boolean) packageRow.get("IS_FOR_ALL_CUSTOMERS")) {
                        if (!MSPAuthorizationUtil.getInstance().isAccessible(packageId, customerId, dc_user_id, 101)) {
                            return Boolean.FALSE;
                        }
                    } else {
                        ArrayList dcUsrList = getDCUserIdsForCustomer(customerId);
                        if (!dcUsrList.contains(getPackageCreatedDCUser(packageId))) {
                            return Boolean.FALSE;
                        }
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error occurred while authorizing Packages(s) " + packageIds + " for customer " + customerId + " with logged in user " + dc_user_id, e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Removes repeated ids while keeping first-seen order, so 3, 1, 3 becomes 3, 1. A null input
     * is caught as an exception and null is returned.
     */
    public String[] getValidatedPackageIds(String[] packageIds) {
        String[] uniquePkgArr = null;
        List<String> uniquepkgList = new ArrayList<String>();
        try {
            for (int i = 0; i < packageIds.length; i++) {
                if (!uniquepkgList.contains(packageIds[i])) {
                    uniquepkgList.add(packageIds[i]);
                }
            }
            uniquePkgArr = new String[uniquepkgList.size()];
            for (int i = 0; i < uniquepkgList.size(); i++) {
                uniquePkgArr[i] = uniquepkgList.get(i);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while running getValidatedPackageIds", ex);
        }

        return uniquePkgArr;
    }

    /**
     * Removes from the given list the collections that have pre/post
     * configurations and returns the remaining list.
     */
    public ArrayList isPrePostCollection(ArrayList<Long> collectionId) throws Exception {
        // The given list itself is changed: collections with pre/post configurations are removed
        // from it, and the same object is returned.
        ArrayList<Long> arr = new ArrayList<Long>();
        try {
            // Lists over 25000 ids are queried in slices of 25000. For 60000 ids, noOfBatches is
            // (60000 + 24999) / 25000 = 3. The slices run 0 to 25000, 25000 to 50000 and 50000 to
            // 60000, the last end capped at the list size.
            if (collectionId.size() > 25000) {
                int noOfBatches = (collectionId.size() + 25000 - 1) / 25000;
                int processedamount = 0;
                int toBeProcessedAmount = 25000;
                for (int i = 0; i < noOfBatches; i++) {
                    if (toBeProcessedAmount > collectionId.size()) {
                        toBeProcessedAmount = collectionId.size();
                    }
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPkgPrePostCollnRel"));
                    Criteria collnCri = new Criteria(Column.getColumn("SWPkgPrePostCollnRel", "COLLECTION_ID"), collectionId.subList(processedamount, toBeProcessedAmount).toArray(), 8);
                    selectQuery.setCriteria(collnCri);
                    selectQuery.addSelectColumn(new Column("SWPkgPrePostCollnRel", "COLLECTION_ID"));
                    DataObject pkgDo = DataAccess.get(selectQuery);
                    if (!pkgDo.isEmpty()) {
                        Iterator it = pkgDo.getRows("SWPkgPrePostCollnRel");
                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            arr.add((Long) row.get("COLLECTION_ID"));
                        }
                    }
                    processedamount = toBeProcessedAmount;
                    toBeProcessedAmount += 25000;
                }
            } else {
                SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPkgPrePostCollnRel"));
                Criteria collnCri = new Criteria(Column.getColumn("SWPkgPrePostCollnRel", "COLLECTION_ID"), collectionId.toArray(), 8);
                selectQuery.setCriteria(collnCri);
                selectQuery.addSelectColumn(new Column("SWPkgPrePostCollnRel", "COLLECTION_ID"));
                DataObject pkgDo = DataAccess.get(selectQuery);
                if (!pkgDo.isEmpty()) {
                    Iterator it = pkgDo.getRows("SWPkgPrePostCollnRel");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        arr.add((Long) row.get("COLLECTION_ID"));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking isPrePostCollection ....", ex);
            ex.printStackTrace();
        }
        // This also runs after a caught failure, so only the ids found before the failure are
        // removed.
        collectionId.removeAll(arr);
        return collectionId;
    }

    /**
     * Turns rows of a package list query into maps for the UI, skipping repeated PACKAGE_ID values
     * that the joins produce. The customer filter is skipped on this thread only while the query
     * executes; it is reset after executing and again in finally. Rows need PACKAGE_ID,
     * PACKAGE_NAME, PACKAGE_TYPE, PACKAGE_MODE, USER_ID and FIRST_NAME. Failures are logged and
     * the maps built so far are returned.
     */
    public List getPackageNames(Query query, int publishType, DCUser dcUser) {
        List packageDetailsList = new ArrayList();
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");

        DataSet dataSet = null;

        // try-with-resources closes the connection when the block ends, on success or failure.
        try (Connection connection = RelationalAPI.getInstance().getConnection();) {
            Set<Long> addedPkgIds = new HashSet<>();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            while (dataSet.next()) {
                HashMap pkgMap = new HashMap();
                Long packId = (Long) dataSet.getValue("PACKAGE_ID");

                if (addedPkgIds.contains(packId)) {
                    continue;
                }
                addedPkgIds.add(packId);
                pkgMap.put("packageName", String.valueOf(dataSet.getValue("PACKAGE_NAME")));
                pkgMap.put("packageId", String.valueOf(packId));
                int packType = (Integer) dataSet.getValue("PACKAGE_TYPE");
                pkgMap.put("packageType", getPackageTypeStringValue(packType));
                pkgMap.put("packageMode", getPackageModeStringValue((Integer) dataSet.getValue("PACKAGE_MODE")));
                Long userId = (Long) dataSet.getValue("USER_ID");
                // A package whose creator USER_ID equals the current DC user is labelled as
                // created by you; every other package is created by others.
                String userCreationType = dcUser.getUserID().equals(userId) ? I18N.getMsg("dc.sd.packages.create_by_you", new Object[0]) : I18N.getMsg("dc.sd.packages.create_by_others", new Object[0]);
                String userCreationCategory = dcUser.getUserID().equals(userId) ? "createdByYou" : "createdByOthers";
                pkgMap.put("userCreationCategory", userCreationCategory);
                pkgMap.put("packageCreatedBy", dataSet.getValue("FIRST_NAME"));
                pkgMap.put("createdUserId", userId);
                pkgMap.put("userCreationType", userCreationType);
                boolean isAppx = new SWPublishPkgHandler().isAppxPkg(packId);
                pkgMap.put("isAppxPackage", isAppx);
                // With publishType 2, every package except type 3 is kept, appx included. With any
                // other publishType, appx packages are dropped and the rest are kept.
                if (((isAppx && publishType == 2) || (!isAppx)) && !((packType == 3) && (publishType == 2))) {
                    packageDetailsList.add(pkgMap);
                }
            }
            logger.log(Level.FINEST, "Package name and path fetched...");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while fetching package details", e);
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Exception occurred while closing the datasetse", e);
                }
            }
        }
        return packageDetailsList;

    }

    /**
     * 0 maps to install_only, 1 to uninstall_only, and every other value to install_uninstall.
     * getPackageModeIntegerValue is the case-insensitive reverse and maps unknown names to 2.
     */
    public String getPackageModeStringValue(Integer pkgMode) {
        String pkgModeStr = "install_uninstall";
        if (pkgMode.intValue() == 0) {
            pkgModeStr = "install_only";
        } else if (pkgMode.intValue() == 1) {
            pkgModeStr = "uninstall_only";
        }
        return pkgModeStr;
    }

    public int getPackageModeIntegerValue(String pkgMode) {
        int pkgModeInt = 2;
        if (pkgMode.equalsIgnoreCase("install_only")) {
            pkgModeInt = 0;
        } else if (pkgMode.equalsIgnoreCase("uninstall_only")) {
            pkgModeInt = 1;
        }
        return pkgModeInt;
    }

    /**
     * 1 is msi, 2 exe, 3 mac, and 4 or 8 linux. Any other type falls back to install_uninstall,
     * the same fallback text as the mode mapping.
     */
    public String getPackageTypeStringValue(Integer pkgType) {
        String pkgTypeStr = "install_uninstall";
        if (pkgType.intValue() == 1) {
            pkgTypeStr = "msi";
        } else if (pkgType.intValue() == 2) {
            pkgTypeStr = "exe";
        } else if (pkgType.intValue() == 3) {
            pkgTypeStr = "mac";
        } else if ((pkgType.intValue() == 4) || (pkgType.intValue() == 8)) {
            pkgTypeStr = "linux";
        }
        return pkgTypeStr;
    }

    /**
     * Builds a sorted, paged union of package id, name and type for one customer. The first half
     * takes packages related to the customer through SWPkgToCustomerRel. The second half takes
     * template packages and shared packages whose creating user is mapped to the same customer.
     * The type list, exCriteria and exJoin apply to both halves, and the range applies to the
     * combined result.
     */
    public static UnionQuery getPackNamesQuery(Long customerId, List packageType, Criteria exCriteria, Join exJoin, Integer startIndex, Integer limit, String packageFilter) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));
        Join customerRelJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 1); //No I18N
        Criteria customerCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, 0); //No I18N
        Criteria typeCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"), packageType.toArray(), 8); //No I18N
        selectQuery.addJoin(customerRelJoin);
        selectQuery.setCriteria(typeCriteria.and(customerCriteria).and(exCriteria));
        selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_TYPE")); //No I18N
        SelectQuery subSelectQuery = new SelectQueryImpl(new Table("SWPackage"));
        Join userRelJoin = new Join("SWPackage", "SWPackageToDCUserRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 2); //No I18N
        Join userCustomerRelJoin = new Join("SWPackageToDCUserRel", "LoginUserCustomerMapping", new String[] { "DC_USER_ID" }, new String[] { "DC_USER_ID" }, 1); //No I18N
        subSelectQuery.addJoin(userRelJoin);
        subSelectQuery.addJoin(userCustomerRelJoin);
        Criteria templateCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE, 0); //No I18N
        Criteria allCustomerCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.TRUE, 0); //No I18N
        Criteria subCustomerCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, 0); //No I18N
        // exCriteria applies to template and shared packages alike.
        subSelectQuery.setCriteria(typeCriteria.and(templateCriteria.or(allCustomerCriteria.and(subCustomerCriteria))).and(exCriteria));
        subSelectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID")); //No I18N
        subSelectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME")); //No I18N
        subSelectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_TYPE")); //No I18N
        if (exJoin != null) {
            selectQuery.addJoin(exJoin);
            subSelectQuery.addJoin(exJoin);
        }
        UnionQuery unionQuery = new UnionQueryImpl(selectQuery, subSelectQuery, false);
        unionQuery.addSortColumn(new SortColumn("SWPackage", "PACKAGE_NAME", true)); //No I18N
        unionQuery.setRange(new Range(startIndex, limit));
        return unionQuery;
    }

    /**
     * Builds the paged package list for the packages view: every SWPackage column plus the
     * creator's USER_ID and FIRST_NAME. It is limited to the given types and the PACKAGE_STATE
     * criterion against 0, with optional name search, license, operation and creator filters.
     * Results are ordered by name, own packages first when no creator filter is chosen. Any
     * failure is rethrown as SyMException 1001.
     */
    public Query getPackagesListQuery(Long customerId, List packageType, Integer startIndex, Integer limit, String searchPackage, int licenseFilter, int operationType, String userCreationType, DCUser dcUser) throws SyMException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));
            selectQuery.addSelectColumn(new Column("SWPackage", "*"));
            Join sWPkgToCustomerRelJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1);
            Join sWPkgLicDetailsJoin = new Join("SWPackage", "SWPkgLicenseDetails", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1);
            Join sWPkgInstallJoin = new Join("SWPackage", "SWPackageInstall", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1);
            selectQuery.addJoin(sWPkgToCustomerRelJoin);
            selectQuery.addJoin(sWPkgLicDetailsJoin);
            selectQuery.addJoin(sWPkgInstallJoin);
            Criteria criteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"), packageType.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(0), 0));
            Join userRelJoin = new Join("SWPackage", "SWPackageToDCUserRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2);
            Join userCustomerRelJoin = new Join("SWPackageToDCUserRel", "LoginUserCustomerMapping", new String[]{"DC_USER_ID"}, new String[]{"DC_USER_ID"}, 1);
            Join userTableJoin = new Join("SWPackageToDCUserRel", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 1);
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            selectQuery.addJoin(userRelJoin);
            selectQuery.addJoin(userCustomerRelJoin);
            selectQuery.addJoin(userTableJoin);
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // In MSP mode a package is visible in three cases. It is a template; it passes the
            // customer relation criteria for this customer; or it is shared with all customers and
            // its creator belongs to this customer.
            if (isMSP) {
                Criteria customerRelNullCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), null, 1);
                Criteria packageCustomerRelCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, 0);
                Criteria templatePackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE, 0);
                Criteria sharingPackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.TRUE, 0);
                Criteria userCustomerRelCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(templatePackageCriteria.or((customerRelNullCriteria.and(packageCustomerRelCriteria))).or(sharingPackageCriteria.and(userCustomerRelCriteria)));
            }
            // searchPackage must not be null; an empty string means no search.
            if (!(searchPackage.equals(""))) {
                Criteria searchFilter = new Criteria(new Column("SWPackage", "PACKAGE_NAME"), searchPackage, 12, false);
                criteria = criteria.and(searchFilter);
            }
            // licenseFilter 0 means no license filter.
            if (licenseFilter != 0) {
                Criteria pkgLicCri = new Criteria(new Column("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"), Integer.valueOf(licenseFilter), 0);
                criteria = criteria.and(pkgLicCri);
            }
            // operationType -1 means no operation filter.
            if (operationType != -1) {
                Criteria operationCrit = new Criteria(new Column("SWPackage", "PACKAGE_MODE"), Integer.valueOf(operationType), 0); //Based on filter User either sees the packages which are either Install or Uninstall and also the packages which are both Install and Uninstall.
                operationCrit = operationCrit.or(new Criteria(new Column("SWPackage", "PACKAGE_MODE"), Integer.valueOf(2), 0));
                criteria = criteria.and(operationCrit);
            }
            // self keeps the current user's packages and others keeps the rest. Any other value
            // adds PKG_GROUP, 1 for own packages and 2 otherwise, and sorts on it before the name,
            // so own packages come first.
            if (userCreationType.equalsIgnoreCase("self")) {
                criteria = criteria.and(new Criteria(Column.getColumn("SWPackageToDCUserRel", "DC_USER_ID"), dcUser.getUserID(), 0));
            } else if (userCreationType.equalsIgnoreCase("others")) {
                criteria = criteria.and(new Criteria(Column.getColumn("SWPackageToDCUserRel", "DC_USER_ID"), dcUser.getUserID(), 1));
            } else {
                CaseExpression selectCaseForPkgGroup = new CaseExpression("PKG_GROUP");
                Criteria dcUserIdCriteria = new Criteria(Column.getColumn("SWPackageToDCUserRel", "DC_USER_ID"), dcUser.getUserID(), 0);
                selectCaseForPkgGroup.addWhen(dcUserIdCriteria, "1");
                selectCaseForPkgGroup.elseVal("2");
                selectQuery.addSelectColumn(selectCaseForPkgGroup);
                selectQuery.addSortColumn(new SortColumn(selectCaseForPkgGroup, true));
            }
            selectQuery.addSortColumn(new SortColumn("SWPackage", "PACKAGE_NAME", true));
            selectQuery.setCriteria(criteria);
            selectQuery.setRange(new Range(startIndex, limit));
            // Distinct drops duplicate rows that the outer joins can produce; getPackageNames also
            // skips repeated ids.
            selectQuery.setDistinct(true);
            return selectQuery;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught while getting getPackagesListQuery.", ex);
            throw new SyMException(1001, ex);
        }

    }

    /**
     * PACKAGE_TYPE read through getPackageRow, so the same state filter applies. Null when no row
     * is returned.
     */
    public Integer getPackageType(Long packageId) {
        Integer packageType = null;
        try {
            Row pkgRow = getPackageRow(packageId);
            if (pkgRow != null) {
                packageType = (Integer) pkgRow.get("PACKAGE_TYPE");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "--> Exception while getting packageType", ex);
        }
        return packageType;
    }

    /**
     * The template patch's PackageExtn row, or null on a data access error.
     */
    public Row getTemplatePackageRow(Long patchid) throws DataAccessException {
        Row pkgRow = null;
        try {
            Criteria crit = new Criteria(new Column("PackageExtn", "PATCHID"), patchid, 0);
            DataObject resultDO = SyMUtil.getPersistence().get("PackageExtn", crit);
            pkgRow = resultDO.getRow("PackageExtn");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "--> Exception while getting packageRow", ex);
        }
        return pkgRow;
    }

    /**
     * True only when the user's CANCEL_TEMPLATE_PKG_CREATION parameter equals true, ignoring case.
     * A missing parameter counts as false.
     */
    public boolean getPkgCreationCancelStatus(Long userId) throws SyMException {
        boolean cancelStatus = false;
        String pkgCreationCancelStatus = SyMUtil.getUserParameter(userId, "CANCEL_TEMPLATE_PKG_CREATION");
        if (pkgCreationCancelStatus != null && pkgCreationCancelStatus.equalsIgnoreCase("true")) {
            cancelStatus = true;
        }
        return cancelStatus;
    }

    /**
     * Reads the first ProxyConfiguration row into proxyHost, proxyPort, proxyUser, proxyScript,
     * proxyScriptEna and proxyPass. Each column is read with toString, so a null column ends in
     * the catch. The catch logs at INFO and returns the Properties, which is still empty at that
     * point. proxyScript stays empty unless PROXYSCRIPT_ENABLED is 1.
     */
    public Properties getProxyConfiguration() {
        Properties prop = new Properties();
        try {
            DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("ProxyConfiguration", (Criteria) null);
            if (!dobj.isEmpty()) {
                Row proxyRow = dobj.getFirstRow("ProxyConfiguration");
                if (proxyRow != null) {
                    String proxyHost = null;
                    String proxyPort = null;
                    String proxyUser = null;
                    String proxyPass = null;
                    Integer proxyScriptEna = 0;
                    String proxyScript = "";

                    proxyHost = proxyRow.get("HTTPPROXYHOST").toString();
                    proxyPort = proxyRow.get("HTTPPROXYPORT").toString();
                    proxyUser = proxyRow.get("HTTPPROXYUSER").toString();
                    proxyPass = proxyRow.get("HTTPPROXYPASSWORD").toString();
                    proxyScriptEna = Integer.parseInt(proxyRow.get("PROXYSCRIPT_ENABLED").toString());

                    if (proxyScriptEna == 1) {
                        proxyScript = proxyRow.get("PROXYSCRIPT").toString();
                    }
                    prop.put("proxyHost", proxyHost);
                    prop.put("proxyPort", proxyPort);
                    prop.put("proxyUser", proxyUser);
                    prop.put("proxyScript", proxyScript);
                    prop.put("proxyScriptEna", proxyScriptEna);
                    if (proxyPass != null) {
                        prop.put("proxyPass", proxyPass);
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ProxyConfig : ", ex);
        }
        return prop;
    }

    /**
     * Reports whether a template package is being created. status is yes when a
     * SWPatchPkgCreationSummary row has CREATION_STATUS 1, along with the first such row's patchId
     * and package name. Otherwise status is no, plus the package name of pkgCreatingPatchId when
     * that parameter is set. Read errors are logged.
     */
    public Properties getCurrentInProgressPkg() throws Exception {
        Properties pkgProps = new Properties();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPatchPkgCreationSummary"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Join join = new Join("SWPatchPkgCreationSummary", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), Integer.valueOf(1), 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("PMPatchType", "PLATFORM_ID"), true));
            DataObject statusDO = SyMUtil.getCachedPersistence().get("SWPatchPkgCreationSummary", criteria);
            if (statusDO.isEmpty()) {
                pkgProps.put("status", "no");
                if (SyMUtil.getSyMParameter("pkgCreatingPatchId") != null) {
                    Long patchId = Long.valueOf(SyMUtil.getSyMParameter("pkgCreatingPatchId"));
                    pkgProps.put("packageName", this.getPackageNameUsingPatchId(patchId));
                }
            } else {
                pkgProps.put("status", "yes");
                Long patchid = (Long) statusDO.getFirstValue("SWPatchPkgCreationSummary", "PATCHID");
                pkgProps.put("patchId", patchid);
                pkgProps.put("packageName", this.getPackageNameUsingPatchId(patchid));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in adding request params while setDeployAnimationReqParams Template package creation ", e);
        }
        return pkgProps;
    }

    /**
     * PACKAGE_NAME of the template with this patch id. Errors go to the caller;
     * getCurrentInProgressPkg catches them.
     */
    public String getPackageNameUsingPatchId(Long patchId) throws Exception {
        Criteria pkgIDCrit = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), patchId, 0);
        DataObject preDefDO = SyMUtil.getPersistence().get("PackageExtn", pkgIDCrit);
        String name = (String) preDefDO.getRow("PackageExtn").get("PACKAGE_NAME");
        return name;
    }

    /**
     * Adds action-specific fields from the input map to a one-line security log entry. In MSP mode
     * CUSTOMER_ID is logged as the id, or All when it is null, 0 or -1. Each branch expects its
     * action's keys and calls toString on them, so a missing key throws to the caller. Paths are
     * masked with maskNetworkPathForLogs, and passwords are never copied, only whether one was
     * given.
     */
    public void setSDOneLineLoggerProps(String loggerAction, JSONObject oneLineData, Map inputMap) {
        if (CustomerInfoUtil.getInstance().isMSP()) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerId != null && customerId != 0 && customerId != -1) {
                oneLineData.put("CUSTOMER_ID", customerId.toString()); //No I18N
            } else {
                oneLineData.put("CUSTOMER_ID", "All"); //No I18N
            }
        }
        if (loggerAction.equalsIgnoreCase("Package_Add") || loggerAction.equalsIgnoreCase("Package_Modify")) { //No I18N

            // Package_Add with patchIds logs only the patch ids and the two origin flags, then
            // returns.
            if (loggerAction.equalsIgnoreCase("Package_Add") && inputMap.get("patchIds") != null) {
                oneLineData.put("PATCH_IDS", inputMap.get("patchIds").toString()); //No I18N
                oneLineData.put("IS_FROM_AUTOUPDATE", inputMap.get("isFromAutoUpdate").toString()); //No I18N
                oneLineData.put("IS_FROM_TEMPLATES", inputMap.get("isFromTemplates").toString()); //No I18N
                return;
            }
            oneLineData.put("PACKAGE_NAME", inputMap.get("name").toString()); //No I18N
            String packageType = inputMap.get("type").toString();
            oneLineData.put("PACKAGE_TYPE", packageType); //No I18N
            // The platform is mac only for type mac; every other type, linux included, is logged
            // as windows.
            String platform = "windows";
            if ((inputMap.get("type").toString()).equalsIgnoreCase("mac")) {
                platform = "mac";
            }
            oneLineData.put("PLATFORM", platform); //No I18N
            // The source is httpUpload unless sourceType is networkShare. Uploaded files and the
            // mac uninstall script are logged only for HTTP uploads.
            String sourceType = "httpUpload";
            if (inputMap.get("sourceType") != null
                    && (inputMap.get("sourceType").toString()).equalsIgnoreCase("networkShare")) {
                sourceType = "networkShare";
            }
            oneLineData.put("SOURCE_TYPE", sourceType); //No I18N
            if (sourceType.equalsIgnoreCase("httpUpload")) { //No I18N
                if (inputMap.containsKey("uploadedFile")) {
                    oneLineData.put("PACKAGE_FILES", this.getUploadedFileDetail(((List) inputMap.get("uploadedFile")))); //No I18N
                }
                if (platform.equalsIgnoreCase("mac")) {
                    Map macProperties = (Map) inputMap.get("macProperties");
                    if (macProperties != null && macProperties.containsKey("uninstallScriptFile")) { //No I18N
                        List scriptFile = new ArrayList();
                        scriptFile.add(macProperties.get("uninstallScriptFile"));
                        oneLineData.put("MAC_UNINSTALL_SCRIPT", this.getUploadedFileDetail(scriptFile)); //No I18N
                    }
                }
            }
            oneLineData.put("IS_ALL_CUST_PKG", inputMap.get("isAllCustomerPkg").toString()); //No I18N

            // Save As requests are logged as clones together with their source package id.
            String isSaveAs = (String) inputMap.get("saveAs");
            if (isSaveAs != null && isSaveAs.equalsIgnoreCase("true")) {
                oneLineData.put("IS_PACKAGE_CLONE", "true"); //No I18N
                oneLineData.put("SOURCE_PACKAGE_ID", inputMap.get("sourcePackageId").toString()); //No I18N
            }
            oneLineData.put("LICENSE_TYPE", inputMap.get("licenseType").toString()); //No I18N
            if (inputMap.get("preInstallConfigs") != null && !((ArrayList) inputMap.get("preInstallConfigs")).isEmpty()) { //No I18N
                oneLineData.put("PRE_INSTALL_CONFIGS", this.getPrePostActivityList(((ArrayList) inputMap.get("preInstallConfigs")))); //No I18N
            }
            if (inputMap.get("postInstallConfigs") != null && !((ArrayList) inputMap.get("postInstallConfigs")).isEmpty()) { //No I18N
                oneLineData.put("POST_INSTALL_CONFIGS", this.getPrePostActivityList(((ArrayList) inputMap.get("postInstallConfigs")))); //No I18N
            }
            if (inputMap.get("preUninstallConfigs") != null && !((ArrayList) inputMap.get("preUninstallConfigs")).isEmpty()) { //No I18N
                oneLineData.put("PRE_UNINSTALL_CONFIGS", this.getPrePostActivityList(((ArrayList) inputMap.get("preUninstallConfigs")))); //No I18N
            }
            if (inputMap.get("postUninstallConfigs") != null && !((ArrayList) inputMap.get("postUninstallConfigs")).isEmpty()) { //No I18N
                oneLineData.put("POST_UNINSTALL_CONFIGS", this.getPrePostActivityList(((ArrayList) inputMap.get("postUninstallConfigs")))); //No I18N
            }

        } else if (loggerAction.equalsIgnoreCase("Package_Delete")) { //No I18N
            oneLineData.put("PACKAGE_IDS", inputMap.get("packageIds").toString()); //No I18N
        } else if (loggerAction.equalsIgnoreCase("SSP_Rebrand_save") || loggerAction.equalsIgnoreCase("SSP_Settings_save")) { //No I18N
            // SSP settings log every input entry as text, except shortcutIconFile, which is logged
            // as file details.
            Iterator it = inputMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String mapKey = (String) entry.getKey();
                if (mapKey.equalsIgnoreCase("shortcutIconFile")) {
                    List shortcutFile = new ArrayList();
                    shortcutFile.add(entry.getValue());
                    oneLineData.put(mapKey, this.getUploadedFileDetail(shortcutFile));
                } else {
                    oneLineData.put(mapKey, entry.getValue().toString());
                }
            }
        } else if (loggerAction.equalsIgnoreCase("Enable_AutoUpdate") || loggerAction.equalsIgnoreCase("Disable_AutoUpdate")) { //No I18N
            ArrayList softwareIDs = (ArrayList) inputMap.get("softwareIds");
            oneLineData.put("SOFTWARE_IDS", softwareIDs); //No I18N
        } else if (loggerAction.equalsIgnoreCase("SSP_Publish_Group") || loggerAction.equalsIgnoreCase("SSP_Modify_Group")) { //No I18N
            ArrayList packagesWithApproval = new ArrayList();
            ArrayList packagesWithoutApproval = new ArrayList();
            ArrayList packageDetails = (ArrayList) inputMap.get("packageDetails");
            // Packages are split by packageApproval 1. Those with credentials get a suffix, so
            // package 42 with credential 7 is logged as 42(CredId: 7).
            for (int index = 0; index < packageDetails.size(); index++) {
                HashMap pack = (HashMap) packageDetails.get(index);
                HashMap cred = (HashMap) pack.get("credentialDetails");
                int approval = (Integer) pack.get("packageApproval");
                if (cred != null) {
                    if (approval == 1) {
                        packagesWithApproval.add(pack.get("packageId").toString() + "(CredId: " + cred.get("credentialID") + ")");
                    } else {
                        packagesWithoutApproval.add(pack.get("packageId").toString() + "(CredId: " + cred.get("credentialID") + ")");
                    }
                } else if (approval == 1) {
                    packagesWithApproval.add(pack.get("packageId").toString());
                } else {
                    packagesWithoutApproval.add(pack.get("packageId").toString());
                }
            }

            oneLineData.put("GROUP_RESOURCE_ID", inputMap.get("groupResourceId").toString()); //No I18N
            oneLineData.put("PACKAGES_WITH_APPROVAL", packagesWithApproval.toString()); //No I18N
            oneLineData.put("PACKAGES_WITHOUT_APPROVAL", packagesWithoutApproval.toString()); //No I18N
            int configType = (Integer) inputMap.get("configType");
            String publishType = "Computer";
            // configType 2 is logged as a User publish; any other value as Computer.
            if (configType == 2) {
                publishType = "User";
            }
            oneLineData.put("PUBLISH_TYPE", publishType); //No I18N
            if (inputMap.get("collectionId") != null) {
                oneLineData.put("COLLECTION_ID", inputMap.get("collectionId").toString()); //No I18N
            }
            if (inputMap.containsKey("isFromAutoPublish") && Boolean.TRUE.equals(inputMap.get("isFromAutoPublish"))) {
                oneLineData.put("IS_FROM_AUTO_PUBLISH", "true"); //No I18N
            }
        } else if (loggerAction.equalsIgnoreCase("SSP_Delete_Group")) { //No I18N
            oneLineData.put("COLLECTION_ID", inputMap.get("collectionId").toString()); //No I18N
            oneLineData.put("GROUP_RESOURCE_ID", inputMap.get("groupResourceId").toString()); //No I18N
        } else if (loggerAction.equalsIgnoreCase("SSP_Disassociate_Pkg")) { //No I18N
            oneLineData.put("COLLECTION_IDS", inputMap.get("collectionIds").toString()); //No I18N
            oneLineData.put("PACKAGE_ID", inputMap.get("packageId").toString()); //No I18N
        } else if (loggerAction.equalsIgnoreCase("Network_Share_Save")) { //No I18N
            oneLineData.put("SHARE_PATH", SoftwareSettingsUtil.maskNetworkPathForLogs(inputMap.get("sharePath").toString())); //No I18N
            String shareType = "createShare"; //No I18N
            // createShare 1 is logged as existingShare; any other value as createShare.
            if (Integer.parseInt(inputMap.get("createShare").toString()) == 1) {
                shareType = "existingShare"; //No I18N
            }
            oneLineData.put("SHARE_TYPE", shareType); //No I18N
            String isCredentialsGiven = "false"; //No I18N
            // isCredential is cast to String before parsing, so it must arrive as text. The user
            // name is logged, and the password only as IS_PASSWORD_GIVEN.
            if (Integer.parseInt((String) inputMap.get("isCredential")) == 1) {
                isCredentialsGiven = "true"; //No I18N
            }
            oneLineData.put("IS_CREDENTIAL_GIVEN", isCredentialsGiven); //No I18N
            if (isCredentialsGiven.equalsIgnoreCase("true")) { //No I18N
                oneLineData.put("USERNAME", inputMap.get("userName").toString()); //No I18N
                if (inputMap.containsKey("password")) {
                    oneLineData.put("IS_PASSWORD_GIVEN", "true"); //No I18N
                }
            }
        } else if (loggerAction.equalsIgnoreCase("HTTP_Repo_Save")) { //No I18N
            oneLineData.put("LOCATION", SoftwareSettingsUtil.maskNetworkPathForLogs(inputMap.get("location").toString())); //No I18N
        } else if (loggerAction.equalsIgnoreCase("License_Type_Modify")) { //No I18N
            oneLineData.put("PACKAGE_IDS", inputMap.get("packageIds").toString()); //No I18N
            oneLineData.put("LICENSE_TYPE", inputMap.get("licenseType").toString()); //No I18N
        } else if (loggerAction.equalsIgnoreCase("AutoUpdate_Policy_Add") || loggerAction.equalsIgnoreCase("AutoUpdate_Policy_Modify")) { //No I18N
            Iterator it = inputMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String mapKey = (String) entry.getKey();
                oneLineData.put(mapKey, entry.getValue().toString());
            }
        } else if (loggerAction.equalsIgnoreCase("AutoUpdate_Policy_Delete") || loggerAction.equalsIgnoreCase("Change_Default_AutoUpdate_Policy")) { //No I18N
            oneLineData.put("POLICY_ID", inputMap.get("policyId").toString()); //No I18N
        } else if (loggerAction.equalsIgnoreCase("Save_Package_Cleanup_Settings")) { //No I18N
            Iterator it = inputMap.keySet().iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // Every cleanup setting is logged as text except emailAddress.
                if (!obj.toString().equalsIgnoreCase("emailAddress")) {
                    oneLineData.put(obj.toString(), inputMap.get(obj).toString());
                }
            }
        } else if (loggerAction.equalsIgnoreCase("Restore_Archived_Packages")) { //No I18N
            oneLineData.put("ARCHIVED_PACKAGE_IDS", inputMap.get("archivedPackageIds").toString()); //No I18N
        }
    }

    /**
     * Formats file maps as one string: each map's fileID and fileName in parentheses, joined by
     * semicolons, for example [(11,a.exe);(12,b.msi)]. Null or an empty list gives [].
     */
    public String getUploadedFileDetail(List filesList) {
        if (filesList == null) {
            return "[]";
        }
        StringBuilder oneLineFileDetail = new StringBuilder();
        String delimeter = ";"; //No I18N
        oneLineFileDetail.append("[");
        for (int index = 0; index < filesList.size(); index++) {
            Map file = (Map) filesList.get(index);
            String fileDetail = "(" + file.get("fileID").toString() + "," + file.get("fileName").toString() + ")";
            oneLineFileDetail.append(fileDetail);
            if (index != filesList.size() - 1) {
                oneLineFileDetail.append(delimeter);
            }
        }
        oneLineFileDetail.append("]");
        return oneLineFileDetail.toString();
    }

    /**
     * Looks up each uploaded file's name through FileAccess for the SWDeploy module and the
     * customer. Returns (id,name) strings in list order; an APIException from a lookup goes to the
     * caller.
     */
    public ArrayList<String> getUploadedFileDetail(ArrayList<UploadedFile> uploadedList, Long customerId) throws APIException {
        UploadedFile uploadFile = null;
        FileAccess dcFileAccess = new FileAccess();
        ArrayList<String> fileDetails = new ArrayList<String>();
        for (int index = 0; index < uploadedList.size(); index++) {
            Map fileObj = new HashMap();
            uploadFile = uploadedList.get(index);
            Long fileId = uploadFile.getFileID();
            String fileName = null;
            fileName = dcFileAccess.getFileName(fileId, customerId, "SWDeploy");
            fileObj.put("fileID", fileId); //No I18N
            fileObj.put("fileName", fileName); //No I18N
            fileDetails.add("(" + fileId.toString() + "," + fileName + ")"); //No I18N
        }
        return fileDetails;
    }

    /**
     * Names the pre/post activities as a list string. ACTION_CONFIG entries are named by the
     * actionType of their first detail and others by configName, so a plain config X and an action
     * config of type Y give [X, Y].
     */
    public String getPrePostActivityList(ArrayList activities) {
        ArrayList<String> activityNames = new ArrayList<String>();
        for (int index = 0; index < activities.size(); index++) {
            LinkedHashMap configDetail = (LinkedHashMap) activities.get(index);
            String configName = configDetail.get("configName").toString();
            if (configName.equalsIgnoreCase("ACTION_CONFIG")) { //No I18N
                Map details = (HashMap) ((ArrayList) configDetail.get("details")).get(0);
                activityNames.add(details.get("actionType").toString());
            } else {
                activityNames.add(configName);
            }
        }
        return activityNames.toString();
    }

    /**
     * Recomputes the checksums of created packages unless Package-SHA256 already reads updated as
     * SHA256, ignoring case. Errors are logged.
     */
    public void packageCheckSumUpdate() {
        try {
            String isCheckSumUpdatedForCreatedPkgs = SyMUtil.getSyMParameterFromDB("Package-SHA256");
            if (isCheckSumUpdatedForCreatedPkgs == null || !isCheckSumUpdatedForCreatedPkgs.equalsIgnoreCase("updated as SHA256")) {
                PackageUtil.updateChecksumValuesForCreatedPkg();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in packageCheckSumUpdate():", e);
        }
    }

    /**
     * Finds software ids with auto update enabled whose PackageToSoftwareRel count passes the
     * grouping criterion against noOfRecentAutoUpdatePkgsCount. PackageUtil.excludeLatestPkgs then
     * picks the older packages of that software. The result is an empty list when no software
     * qualifies. Errors are logged and rethrown, and the data set and connection are closed in
     * finally.
     */
    public ArrayList getOlderAutoUpdateEnabledPackagesForCleanup(Integer noOfRecentAutoUpdatePkgsCount, Boolean isExcludeLatest) throws Exception {
        ArrayList olderPkgsList = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        ArrayList<Long> softwareIdList = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageToSoftwareRel"));
            selectQuery.addSelectColumn(Column.getColumn("PackageToSoftwareRel", "SOFTWARE_ID"));
            Join pkgToSoftwareId = new Join("PackageToSoftwareRel", "AutoUpdateEnabledSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2);
            selectQuery.addJoin(pkgToSoftwareId);
            GroupByColumn gbc = new GroupByColumn(new Column("PackageToSoftwareRel", "SOFTWARE_ID"), true);
            List<GroupByColumn> groupByList = new ArrayList<GroupByColumn>();
            groupByList.add(gbc);
            GroupByClause gbcl = new GroupByClause(groupByList, new Criteria(Column.getColumn("PackageToSoftwareRel", "SOFTWARE_ID").count(), noOfRecentAutoUpdatePkgsCount, 5));
            selectQuery.setGroupByClause(gbcl);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Long softwareId = (Long) ds.getValue("SOFTWARE_ID");
                softwareIdList.add(softwareId);
            }
            if (softwareIdList != null && !softwareIdList.isEmpty()) {
                olderPkgsList = PackageUtil.excludeLatestPkgs(softwareIdList, noOfRecentAutoUpdatePkgsCount, isExcludeLatest);
                logger.log(Level.INFO, "Older Auto-Update Enabled Package List:{0}", new Object[]{olderPkgsList});
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting older autopupdate enabled packages:", e);
            throw e;
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                conn.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing connection:", e);
            }
        }
        return olderPkgsList;
    }

    /**
     * Returns a table whose status is persistOrDeploy when the request names an archived package
     * that was not restored; an empty table means the caller may go ahead. SSP requests take ids
     * from packageDetails. SW-CONFIG requests take ids from every config's details, but only when
     * the first config is a Windows, Mac or Linux installer.
     */
    public Hashtable isPkgArchived(HashMap pkgsMap, String associatedConfig, String persistOrDeploy, DCUser dcUser) throws Exception {
        boolean isArchived = false;
        ArrayList pkgList = new ArrayList();
        Hashtable archivedTable = new Hashtable();
        try {
            if (associatedConfig.equals("SSP")) { //No I18N
                ArrayList pkgDetailsList = (ArrayList) pkgsMap.get("packageDetails");
                if (pkgDetailsList != null && !pkgDetailsList.isEmpty()) {

                    for (int iter = 0; iter < pkgDetailsList.size(); iter++) {
                        HashMap pkgDetailsMap = (HashMap) pkgDetailsList.get(iter);
                        if (pkgDetailsMap.get("packageId") != null) { //No I18N
                            pkgList.add(pkgDetailsMap.get("packageId")); //No I18N
                        }
                    }
                }
            } else if (associatedConfig.equals("SW-CONFIG")) { //No I18N
                ArrayList configDetails = (ArrayList) pkgsMap.get("configDetails");
                HashMap configDetailsMap = (HashMap) configDetails.get(0);
                String isSoftCfg = (String) configDetailsMap.get("configName");
                if (isSoftCfg != null && (isSoftCfg.equals("WINDOWS_INSTALLER") //No I18N
                        || isSoftCfg.equals("MAC_INSTALLER") || isSoftCfg.equals("LINUX_INSTALLER"))) { //No I18N
                    for (int iter = 0; iter < configDetails.size(); iter++) {
                        HashMap details = (HashMap) configDetails.get(iter);
                        ArrayList pkgDetailsList = (ArrayList) details.get("details");
                        for (int innerIter = 0; innerIter < pkgDetailsList.size(); innerIter++) {
                            HashMap pkgDetails = (HashMap) pkgDetailsList.get(innerIter);
                            if (pkgDetails.get("packageId") != null) {
                                pkgList.add(pkgDetails.get("packageId")); //No I18N
                            }
                        }
                    }
                }
            }
            if (pkgList != null && !pkgList.isEmpty()) {
                String tableName = "SWPackage"; //NO I18N
                SelectQuery archivedQuery = new SelectQueryImpl(new Table(tableName));
                // Here, rows passing the PACKAGE_STATE criterion against 1 count as archived. One
                // row is enough to decide, so the range fetches only the highest matching id.
                Criteria archivedPkgCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), pkgList.toArray(), 8);
                archivedPkgCri = archivedPkgCri.and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(1), 0));
                archivedQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
                archivedQuery.addSortColumn(new SortColumn(Column.getColumn("SWPackage", "PACKAGE_ID"), false));
                archivedQuery.setCriteria(archivedPkgCri);
                archivedQuery.setRange(new Range(0, 1));
                DataObject swArchivePkgDO = DataAccess.get(archivedQuery);
                if (swArchivePkgDO != null && !swArchivePkgDO.isEmpty()) {
                    isArchived = true;
                }
                if (isArchived) {
                    boolean status = false;
                    // Only non-SSP requests with a collectionId try a restore through
                    // SWPackageHandler. A successful restore leaves the table empty.
                    if (!associatedConfig.equals("SSP") && pkgsMap.get("collectionId") != null) { //No I18N
                        Long collId = Long.parseLong(String.valueOf(pkgsMap.get("collectionId"))); //No I18N
                        status = new SWPackageHandler().restoreArchivedPackagesFromTrashCfg(collId, dcUser);
                    }
                    if (!status) {
                        archivedTable.put("status", persistOrDeploy);
                    }
                }
            }
            return archivedTable;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in isArchivedPkg():", e);
            throw e;
        }
    }

    /**
     * Builds package name, software name, creation time and a license label for each listed
     * package, for cleanup notifications. License type 1 gets the commercial label and any other
     * value the non-commercial one. Errors are logged and the maps built so far are returned.
     */
    public ArrayList getCleanupPkgDetailsForNotification(ArrayList pkgsList) {
        ArrayList cleanupPkgsList = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "APPLICATION_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "CREATION_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToSoftwareName", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToSoftwareName", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"));
            Join pkgToLicenseJoin = new Join("SWPackage", "SWPkgLicenseDetails", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1);
            Join pkgToSoftwareJoin = new Join("SWPackage", "SWPackageToSoftwareName", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1);
            selectQuery.addJoin(pkgToLicenseJoin);
            selectQuery.addJoin(pkgToSoftwareJoin);
            Criteria pkgIDCrit = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), pkgsList.toArray(), 8);
            selectQuery.setCriteria(pkgIDCrit);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                String pkgName = (String) ds.getValue("PACKAGE_NAME");
                String softwareName = (String) ds.getValue("SOFTWARE_NAME");
                Long createdTime = (Long) ds.getValue("CREATION_TIME");
                Integer licType = (Integer) ds.getValue("PACKAGE_LICENSE_TYPE");
                String licenseType = I18N.getMsg("dc.common.NON_HYPHEN_COMMERCIAL", new Object[0]);
                if (licType == 1) {
                    licenseType = I18N.getMsg("dc.inv.sw.COMMERCIAL", new Object[0]);
                }
                HashMap cleanupPkgsMap = new HashMap();
                cleanupPkgsMap.put("packageName", pkgName);
                cleanupPkgsMap.put("softwareName", softwareName);
                cleanupPkgsMap.put("createdTime", createdTime);
                cleanupPkgsMap.put("licenseType", licenseType);
                cleanupPkgsList.add(cleanupPkgsMap);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCleanupPkgDetailsForNotification:", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                conn.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing connection:", e);
            }
        }
        return cleanupPkgsList;
    }

    /**
     * Chooses which older packages may be archived under the cleanup settings. A package qualifies
     * when neither its configuration nor its template lookup marks isExclude. Each of its
     * configuration, template and group associations must also be empty or allowed by the matching
     * setting. The result holds PKGS, CONFIG, UDT and SSP, or is empty when nothing qualifies;
     * errors are logged and rethrown.
     */
    public HashMap getPackagesListForArchive(ArrayList olderPkgsList, HashMap cleanupDetails) throws Exception {
        ArrayList<Long> removalPkgsList = new ArrayList<Long>();
        Boolean delOlderPkgFromConfigSetting = false;
        Boolean delOlderPkgFromUDTSetting = false;
        Boolean delOlderPkgFromSSPSetting = false;
        HashMap configResultMap = new HashMap();
        HashMap pkgResultMap = new HashMap();
        HashMap sspResultMap = new HashMap();
        HashMap udtResultMap = new HashMap();
        HashMap resultMap = new HashMap();
        try {
            SelectQuery configQuery = null;
            SelectQuery trashQuery = null;
            SelectQuery sspQuery = null;
            SelectQuery udtQuery = null;
            SWPackageHandler swPackageHandler = new SWPackageHandler();
            delOlderPkgFromConfigSetting = (Boolean) cleanupDetails.get("delExpiredPkgFromConfig");
            delOlderPkgFromUDTSetting = (Boolean) cleanupDetails.get("delExpiredPkgFromUDT");
            delOlderPkgFromSSPSetting = (Boolean) cleanupDetails.get("delExpiredPkgFromCG");
            for (int iter = 0; iter < olderPkgsList.size(); iter++) {
                HashMap configResultTemp = new HashMap();
                HashMap pkgResultTemp = new HashMap();
                HashMap udtResultTemp = new HashMap();
                HashMap sspResultTemp = new HashMap();
                Long swPackageId = (Long) olderPkgsList.get(iter);
                configQuery = swPackageHandler.getAssociatedConfigDefinedDO(swPackageId);
                Criteria configCri = configQuery.getCriteria();
                // Only collections whose SHOW_IN_VIEW is true count as configuration associations.
                configCri = configCri.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, 0));
                configQuery.setCriteria(configCri);
                configResultTemp = swPackageHandler.getAssociatedConfigTrashSSPUDTDetailsForPkg(configQuery, "CONFIG");
                // The template lookup runs only when the configuration lookup did not exclude the
                // package, and the group lookup only when neither did. A skipped lookup leaves an
                // empty map.
                if (!configResultTemp.containsKey("isExclude")) {
                    udtQuery = swPackageHandler.getAssociatedTemplateDO(swPackageId, true);
                    udtQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
                    udtQuery.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
                    udtResultTemp = swPackageHandler.getAssociatedConfigTrashSSPUDTDetailsForPkg(udtQuery, "UDT");
                }
                if (!configResultTemp.containsKey("isExclude") && !udtResultTemp.containsKey("isExclude")) {
                    sspQuery = swPackageHandler.getAssociatedGroupDO(swPackageId);
                    sspResultTemp = swPackageHandler.getAssociatedConfigTrashSSPUDTDetailsForPkg(sspQuery, "SSP");
                }
                // A package in one configuration with no template or group qualifies only when
                // delExpiredPkgFromConfig is true.
                if (!configResultTemp.containsKey("isExclude") && !udtResultTemp.containsKey("isExclude") && (configResultTemp.isEmpty() || delOlderPkgFromConfigSetting) && (udtResultTemp.isEmpty() || delOlderPkgFromUDTSetting) && (sspResultTemp.isEmpty() || delOlderPkgFromSSPSetting)) {
                    removalPkgsList.add(swPackageId);
                    // Collection details of each qualifying package are merged into the running
                    // map of each association type.
                    configResultMap = swPackageHandler.getCollectionDetailsForPkgs(configResultTemp, configResultMap);
                    udtResultMap = swPackageHandler.getCollectionDetailsForPkgs(udtResultTemp, udtResultMap);
                    sspResultMap = swPackageHandler.getCollectionDetailsForPkgs(sspResultTemp, sspResultMap);
                } else {
                    logger.log(Level.INFO, "skip the packageId due to configuration is not yet completed :{0}", new Object[]{swPackageId});
                }
            }
            if (removalPkgsList.size() > 0) {
                resultMap.put("PKGS", removalPkgsList);
                resultMap.put("CONFIG", configResultMap);
                resultMap.put("UDT", udtResultMap);
                resultMap.put("SSP", sspResultMap);
            }
            logger.log(Level.INFO, "Older or Expired Packages For Deletion::{0}", new Object[]{resultMap});
            return resultMap;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPkgsListForRemoval:", e);
            throw e;
        }
    }

}
