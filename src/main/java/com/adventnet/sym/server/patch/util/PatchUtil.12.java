package com.adventnet.sym.server.patch.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    public List<Long> getMSPCustomersMappedToTechnician(Long userID) throws SQLException, QueryConstructionException {

        List<Long> custIDs = new ArrayList<Long>();
        // The customer filter is switched off so that mappings from every customer are visible.
        // Line 88 switches it back on after the query.
        CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(true));
        SelectQuery query = new SelectQueryImpl(new Table("LoginUserCustomerMapping"));
        query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] { "DC_USER_ID" },
                new String[] { "USER_ID" }, 2));
        query.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"));

        // A null userID adds no criteria, so mappings for all users are returned, and a customer
        // mapped to several users can appear more than once.
        if (userID != null) {
            Criteria techIDCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
            query.setCriteria(techIDCriteria);
        }

        // Query failures are only logged, so callers get an empty or partial list rather than an
        // exception.
        try {
            String queryString = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.INFO, queryString);
            DataObject dataObject = DataAccess.get(query);

            if ((dataObject != null) && !(dataObject.isEmpty())) {
                Iterator<Row> iterator = dataObject.getRows("LoginUserCustomerMapping");
                while (iterator.hasNext()) {
                    custIDs.add((Long) iterator.next().get("CUSTOMER_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while getting customers mapped ot technician..", e);
        }
        CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(false));
        logger.log(Level.INFO, "This is the list of technicians: " + custIDs.toString());
        return custIDs;
    }

    /**
     * This collects the distinct CUSTOMER_ID values for the given resources. On failure, whatever
     * was read so far is returned.
     */
    public ArrayList getCustomerIDListForResources(Long[] resourceIDs) {
        ArrayList customerList = new ArrayList();

        Connection conn = null;
        DataSet ds = null;

        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDs, 8);

            Column column = new Column("Resource", "CUSTOMER_ID");
            column = column.distinct();

            selectQuery.addSelectColumn(column);
            selectQuery.setCriteria(criteria);

            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            while (ds.next()) {
                customerList.add((Long) ds.getValue(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection and the dataset are closed whether or not the query succeeded.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return customerList;
    }

    public DataObject getManagedComputerDOForTech(Long techID, Long customerID, Boolean isMSP) {

        // This empty object is what the caller gets if anything below throws, including a null
        // isMSP failing on unboxing.
        DataObject dataObject = new WritableDataObject();

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addSelectColumn(new Column(null, "*"));

            Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

            Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer[] {
                    Integer.valueOf(2), Integer.valueOf(1) }, 8);
            Criteria linuxCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(3),
                    0);

            Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"),
                    ConfigConstants.LINUX_AMD, 8);

            linuxCrit = linuxCrit
                    .and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), PatchConstants.LINUX_FLAVORS,
                            8)).and(archCrit);
            // Platforms 1 and 2 are taken as they are. Platform 3 is only kept when both its OS
            // flavor and its processor architecture also match.
            platformCrit = platformCrit.or(linuxCrit);

            Join compJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, 1);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" },
                    new String[] { "OSFAMILY_ID" }, 1);
            selectQuery.addJoin(compJoin);
            selectQuery.addJoin(osFamilyJoin);

            Criteria extraCriteria = null;
            if (isMSP) {
                Join resourceJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                        new String[] { "RESOURCE_ID" }, 2);
                selectQuery.addJoin(resourceJoin);
                if (customerID != null) {
                    Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID,
                            0);
                    extraCriteria = custCriteria;
                }
            }

            // The UserResourceMapping join and the LOGIN_ID filter are only added for a technician
            // who does not manage all computers.
            if (!DCCoreUserHandler.isUserManagingAllComputers(techID)) {
                Join urmJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" },
                        new String[] { "RESOURCE_ID" }, 2);
                Criteria techCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID,
                        0);
                selectQuery.addJoin(urmJoin);
                extraCriteria = techCrit;
            }

            if (extraCriteria != null) {
                scopeCriteria = scopeCriteria.and(extraCriteria);
            }

            // Scope, the optional customer or technician filter and the platform filter are ANDed
            // together.
            scopeCriteria = scopeCriteria.and(platformCrit);
            selectQuery.setCriteria(scopeCriteria);

            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    public Integer getManagedConputerCountForTech(Long techID, Long custID, Boolean isMSP) {
        Integer count = 0;
        try {
            DataObject managedDO = this.getManagedComputerDOForTech(techID, custID, isMSP);

            if ((managedDO != null) && !(managedDO.isEmpty())) {
                // The size is read only when it is not -1, so an empty result, a failed query or a
                // -1 size all give 0.
                if (managedDO.size("ManagedComputer") != -1) {
                    count = managedDO.size("ManagedComputer");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public String getDeletePatchesXMLPath(int platformID, int flavorID) {
        String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
        String deletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "windows"
                + File.separator;
        // 3 maps to the linux folder, 2 to mac, and any other value to windows. The path ends with
        // a separator so callers can append a folder name directly, e.g.
        // <clientdata>/patch-resources/linux/.
        if (platformID == 3) {
            deletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "linux"
                    + File.separator;
        } else if (platformID == 2) {
            deletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "mac"
                    + File.separator;
        }
        return deletedPatchXMLFile;
    }

    public boolean deletedPatchesXMLGenerator(int platformId, int flavorID) {
        try {
            CustomerInfoUtil.getInstance().getCustomerId();
            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            Criteria platformCri = EPMCriteriaProvider.getInstance().getPlatformCri(platformId);
            DataObject dobj = EPMDataProvider.getInstance().getDeletedPatchesDO(platformCri);
            String platformFolder = this.getDeletePatchesXMLPath(platformId, flavorID);
            String deletedPatchXMLFolder = platformFolder + "deleted-patches";
            String deletedPatchXMLFile = deletedPatchXMLFolder + File.separator + "deleted-patches.xml";
            DCMetaDataUtil.getInstance().generateXML(dobj, deletedPatchXMLFile);

            // The Linux dependency XML is written into the same deleted-patches folder before
            // zipping, so it ends up inside the archive.
            if (platformId == 3) {
                DataObject linuxDepDO = EPMDataProvider.getInstance().getDepDeletedPatchesDO(null);
                String depDeletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator
                        + "linux" + File.separator + "deleted-patches" + File.separator + "deleted-dep-packages.xml";
                DCMetaDataUtil.getInstance().generateXML(linuxDepDO, depDeletedPatchXMLFile);
            }

            // The whole folder is zipped next to itself as deleted-patches.zip.
            Boolean status = new ScanXmlGenerator().archiveCompleteDirToZip(deletedPatchXMLFolder, deletedPatchXMLFolder
                    + ".zip");
            if (status) {
                if (platformId == 1) {
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("windows-deleted-patches",
                            "client-data" + File.separator + "patch-resources" + File.separator + "windows",
                            "deleted-patches.zip", 300);
                } else if (platformId == 2) {
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("mac-deleted-patches",
                            "client-data" + File.separator + "patch-resources" + File.separator + "mac",
                            "deleted-patches.zip", 300);
                } else {
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("linux-deleted-patches",
                            "client-data" + File.separator + "patch-resources" + File.separator + "linux",
                            "deleted-patches.zip", 300);
                }
                // Master metadata is regenerated only after the repository entry has been added or
                // updated.
                DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
            } else {
                logger.log(Level.INFO, "DELETED-PATCHES.ZIP creation failed");
            }
            // True is returned even when the zip could not be created; false is returned only when
            // an exception is thrown.
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception : ", e);
        }
        return false;
    }

    public void removeSupersededPatches() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("CustomerPatchStatus");
            deleteQuery.addJoin(new Join("CustomerPatchStatus", "Patch", new String[] { "PATCH_ID" },
                    new String[] { "PATCHID" }, 2));
            deleteQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
                    2));
            Calendar cal = Calendar.getInstance();
            Criteria supersedeCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 1, 0);
            Criteria approvedPatchCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
                    211, 0);
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                // The cutoff is now minus (getSupersededMonths() + 2) months when the extension is
                // supported, else now minus two months. For example, 4 extra months gives a cutoff
                // six months back, and Calendar.add rolls the year, so in February it lands in
                // August of the prior year.
                cal.add(Calendar.MONTH, -(PatchDBHandler.getSupersededMonths() + 2));
            } else {
                cal.add(Calendar.MONTH, -2);
            }
            Criteria twoMonthOldCri = new Criteria(Column.getColumn("PatchDetails", "UPDATED"), cal.getTimeInMillis(),
                    6);
            Criteria declinePatchExcludeCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212,
                    1);

            // All four criteria must hold for a row to be deleted: the patch is superseded, its
            // UPDATED value passes the date check, and both status conditions are met.
            deleteQuery.setCriteria(supersedeCri.and(twoMonthOldCri).and(declinePatchExcludeCrit).and(approvedPatchCri));
            DataAccess.delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while removing superseded patches from CustomerPatchStatus table ",
                    e);
        }
    }

    /**
     * A blank or missing cached value is looked up again through getCrawlerParam and written back
     * to the cache. If that lookup is also blank, the next call repeats it.
     */
    public static String getCrawlerParameter(String paramKey) {

        HashMap<String, String> crawlerParamsHash = getCrawlerParametersFromCache();
        String paramValue = crawlerParamsHash.get(paramKey);
        if (paramValue == null || paramValue.trim().length() <= 0) {
            paramValue = getCrawlerParam(paramKey);
            crawlerParamsHash.put(paramKey, paramValue);
            updateCrawlerParamsCache(crawlerParamsHash);
        }
        return paramValue;
    }

    /**
     * This never returns null: an empty map is returned when nothing is cached under
     * CRAWLER_PARAMS_CACHE.
     */
    public static HashMap<String, String> getCrawlerParametersFromCache() {
        HashMap<String, String> crawlerParamsHash = new HashMap<String, String>();
        HashMap<String, String> cacheObject = (HashMap<String, String>) CacheAccess.getMapImpl().OrgCache.key(
                "CRAWLER_PARAMS_CACHE").get();
        if(cacheObject != null){
            crawlerParamsHash = cacheObject;
        }
        return crawlerParamsHash;
    }

    // Adds the entry to the cache; if the update fails, the entry is removed again
    private static void addOrUpdateCrawlerParamsCache(String paramKey, String paramValue) {

        HashMap<String, String> crawlerParamsHash = new HashMap<String, String>();
        try {
            HashMap<String, String> cacheObject = (HashMap<String, String>) CacheAccess.getMapImpl().OrgCache.key(
                    "CRAWLER_PARAMS_CACHE").get();
            if (cacheObject != null) {
                crawlerParamsHash = cacheObject;
            }
            crawlerParamsHash.put(paramKey, paramValue);

            updateCrawlerParamsCache(crawlerParamsHash);
        } catch (Exception ex) {
            crawlerParamsHash.remove(paramKey);
            updateCrawlerParamsCache(crawlerParamsHash);
        }
    }

    /**
     * The whole map is stored under the single CRAWLER_PARAMS_CACHE key, replacing whatever was
     * stored there.
     */
    private static void updateCrawlerParamsCache(HashMap<String, String> crawlerParamsHash) {
        CacheAccess.getMapImpl().OrgCache.key("CRAWLER_PARAMS_CACHE").set(crawlerParamsHash);
    }

    public void updatePatchScanComplete(long resId) {
        // The group event is raised only when the GENFW cache is enabled for patch scans;
        // otherwise this call does nothing.
        if (PatchAPIFactoryProvider.getPatchDBSyncApi().isGENFWCacheEnabledForPatchScan()) {
            GroupEventNotifier.getInstance().actionCompleted(Long.valueOf(resId),
                    GroupEventNotifierConstants.PATCH_SCAN_ONDEMAND);
        }
    }

    public static void generateCustomerMetaPostDBSync() {
        try {
            DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
            // The global metadata entry is registered first so that the master metadata generated
            // next includes it.
            dcmetautil.addOrUpdateMasterRepositoryForAllCustomers("globalmetadata",null,"global-meta-data.xml",DCMetaDataUtil.DS_PREGLOBAL_DATA);
            dcmetautil.generateMasterMetaDataForAllCustomers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void generatePatchesCountPostDBSync(String lastpatchsupportedtime) {
        this.updateNewPatchesCount(lastpatchsupportedtime);
        this.updateSeverityWiseNewPatchesCount(lastpatchsupportedtime);
        this.updateTypeWiseNewPatchesCount(lastpatchsupportedtime);
    }

    public void generateAppsCountPostDBSync(String lastappsupportedtime) {
        this.updateNewAppsCount(lastappsupportedtime);
        this.updatePlatformWiseNewAppsCount(lastappsupportedtime);
    }

    public void generateServerAppsXMLPostDBSync() throws Exception {
        ArrayList loginIDs = DCCoreUserHandler.getLoginIDsForAAARoleName("ServerApps_Epr");
        if (loginIDs == null || loginIDs.isEmpty()) { // If ServerApps_Epr role scan is used this will be avoided.
            try {
                EPMPatchUtil.getInstance().addOrUpdateServerApplications();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When logins hold the ServerApps_Epr role, the enterprise XML is written from an
            // empty data object instead of updating server applications.
            this.generateServerApplnXmlForEnterprise();
        }
    }

    public void generateServerApplnXmlForEnterprise() {
        String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data"
                + File.separator + "patch-resources" + File.separator + "server-applications.xml";
        DataObject dataObject = new WritableDataObject();
        try {
            DCMetaDataUtil.getInstance().generateXML(dataObject, filePath, "server-applications");
        } catch (SyMException e) {
            logger.log(Level.INFO, null, e);
        }
    }

    /**
     * This returns null, not an empty array, when the table has no rows or the read fails.
     */
    public Integer[] getServerApplicationsList() {
        Integer[] appList = null;
        try {
            ArrayList appsList = new ArrayList();
            DataObject dataObject = DataAccess.get("DCServerApplications", (Criteria) null);
            Iterator iterator = dataObject.getRows("DCServerApplications");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if (row != null) {
                    appsList.add((Integer) row.get("PRODUCT_ID"));
                }
            }
            if (appsList != null && appsList.size() > 0) {
                appList = (Integer[]) appsList.toArray(new Integer[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appList;
    }

    /**
     * Description : renders remarks, with URL to read KB article when one is
     * configured
     * 
     * @param tableContext
     * @param columnProperties
     * @param data
     * @param isError
     */
    public static void renderRemarksWithHowToURL(TransformerContext tableContext, HashMap columnProperties, Object data,
            boolean isError) throws Exception {
        try {
            // A null, empty or "--" value is rendered as "--" and nothing else is set.
            if (data == null || data.equals("") || data.equals("--")) {
                columnProperties.put("VALUE", "--");
                return;
            }

            String trimmedVal = (String) columnProperties.get("TRIMMED_VALUE");
            String val = (String) columnProperties.get("VALUE");
            // Only one field is styled: the trimmed value if it is non-empty, otherwise the full
            // value.
            if (isError) {
                if (trimmedVal != null && !trimmedVal.equalsIgnoreCase("")) {
                    trimmedVal = "<span class=\"bodytextred\" >" + trimmedVal + "</span>";
                } else if (val != null) {
                    val = "<span class=\"bodytextred\" >" + val + "</span>";
                }
            } else {
                if (trimmedVal != null && !trimmedVal.equalsIgnoreCase("")) {
                    trimmedVal = "<span class=\"bodytext\" >" + trimmedVal + "</span>";
                } else if (val != null) {
                    val = "<span class=\"bodytext\" >" + val + "</span>";
                }
            }
            String kbURL = (String) tableContext.getAssociatedPropertyValue("UploadPatchList.HOWTOURL");
            // The KB link is left out while the row shows the download-in-progress message, and
            // whenever the URL is null, empty or "--".
            if (!data.equals(I18N.getMsg("dc.patch.apd.patch_download_inprogress", new Object[0])) && kbURL != null
                    && !kbURL.equals("") && !kbURL.equals("--")) {
                HttpServletRequest srvRequest = tableContext.getViewContext().getRequest();
                Locale locale = srvRequest.getLocale();
                Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(srvRequest);
                String i18n = I18NUtil.getString("dc.common.READ_KB", locale, userID);
                String kbStr = null;
                if (kbURL != null && !kbURL.equals("") && !kbURL.equals("--")) {
                    kbStr = "&nbsp;" + "<a href=\"" + kbURL
                            + "\" style=\"color: rgb(0, 0, 204);\" target=\"_blank\" >" + i18n + "</a>";
                    kbStr = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbStr);

                }
                // The link is appended to the same field that received the styling span.
                if (kbStr != null) {
                    if (trimmedVal != null && !trimmedVal.equalsIgnoreCase("")) {
                        trimmedVal += kbStr;
                    } else if (val != null) {
                        val += kbStr;
                    }
                }
            }
            // TRIMMED_VALUE is always written, as an empty string when there is no trimmed text.
            if(trimmedVal!= null && !trimmedVal.equalsIgnoreCase("")){
                columnProperties.put("TRIMMED_VALUE", trimmedVal);
            }else{
                columnProperties.put("TRIMMED_VALUE", "");
            }
            // VALUE is only overwritten when the column already had one.
            if (val != null) {
                columnProperties.put("VALUE", val);
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception while rendering remarks with How TO URL :", ex);
            ex.printStackTrace();
        }
    }
}
