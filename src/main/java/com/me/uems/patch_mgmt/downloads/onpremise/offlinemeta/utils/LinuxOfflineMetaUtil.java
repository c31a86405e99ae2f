/*
 * Keeps local copies of Linux package-manager metadata files, one set per flavor found among
 * managed computers, and publishes them through generated per-flavor XML files and the global meta
 * data. The OfflineMetaParams table, mirrored in the org cache, holds run parameters and statuses.
 * The LocalOfflineMeta table records every file kept on disk, while OfflineMetaDataDetails lists
 * the files each flavor should have. A download run calls getSyncFlavors, then
 * initializeOfflineMetaDownload, then fetches each flavor's files, then
 * completeOfflineMetaDownload; the middle steps read the instance list filled by the first.
 * Cleanup methods remove folders, rows and files for flavors that are no longer present or whose
 * files are no longer listed.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils;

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
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.server.xml.SecureXml2DoConverterImpl;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.uems.patch_mgmt.redhat_settings.constants.RedhatSettingsConstant;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchDownloadService;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseCoreUtil;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseSettingsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinuxOfflineMetaUtil
{
    private static final Logger logger = Logger.getLogger( "OfflineMetaDownloadLogger" );
    /**
     * Root folder for all flavor folders, ending in a separator. It is the base of each
     * OfflineMetaDetails destination and the directory a repomd.xml path must stay inside before
     * it is parsed. completeOfflineMetaDownload also copies this folder to the updatedb folder.
     */
    private final String LINUX_PATCH_RES = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "patch-resources" + File.separator + "linux" + File.separator;
    /**
     * Source and destination of the extra copy made after flavor 32's XML is regenerated in
     * downloadOfflineMeta.
     */
    private final String REDHAT_OFFLINE_META_XML_PATH = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "patch-resources" + File.separator + "redhat-offline-meta.xml";
    private final String UPDATE_DB_REDHAT_OFFLINE_XML = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "updatedb" + File.separator + "linux" + File.separator + "redhat" + File.separator + "redhat-offline-meta.xml";
    /**
     * Filled by downloadOfflineMeta and deleteNotSupportedOM through getSyncFlavors.
     * initializeOfflineMetaDownload and completeOfflineMetaDownload iterate it without taking it
     * as an argument, so it must be assigned before either is called on this instance.
     */
    ArrayList<SyncFlavor> downloadRequiredFlavors;
    /**
     * Static, so it outlives the fresh instance each getInstance call returns.
     * initializeOfflineMetaDownload sets it to 220, processOfflineMetaDownload sets it to 223 on
     * the first failed file, and completeOfflineMetaDownload reads it to choose the final stored
     * status. If no run ever initialized it, it stays 222 and neither final branch applies.
     */
    private static int offlineMetaDownloadStatus = 222;
    /**
     * Both are set for each edition by processRedhatOfflineMetaDownload just before the edition's
     * files are processed. downloadOfflineMetaFile reads them only for flavor 32, so flavor 32
     * files must reach it through that method.
     */
    private RedhatPatchDownloadService redhatPatchDownloadService;
    private String currentRedhatEdition;

    /**
     * Returns a new object on every call, so instance fields such as downloadRequiredFlavors are
     * never shared between callers; only offlineMetaDownloadStatus is.
     */
    public static LinuxOfflineMetaUtil getInstance()
    {
        return new LinuxOfflineMetaUtil();
    }

    /**
     * Inserts or updates the OfflineMetaParams row whose PARAM_NAME matches, then stores the same
     * value in the org cache so getOfflineMetaParam returns it without a query. Any exception is
     * only logged. Because the cache write comes after the database update, a failed update leaves
     * the cached value unchanged.
     */
    public void setOfflineMetaParam(String paramName, String paramValue)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("OfflineMetaParams", "PARAM_NAME"), paramName, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("OfflineMetaParams", criteria);
            Row r;
            if (!dataObject.isEmpty()) {
                r = dataObject.getFirstRow("OfflineMetaParams");
                r.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(r);
            }
            else {
                r = new Row("OfflineMetaParams");
                r.set("PARAM_NAME", paramName);
                r.set("PARAM_VALUE", paramValue);
                dataObject.addRow(r);
            }
            SyMUtil.getPersistence().update(dataObject);
            CacheAccess.getStringImpl().OrgCache.key(paramName).set(paramValue);
            logger.log(Level.INFO, "OfflineMetaParams:Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setOfflineMetaParam", e);
        }
    }

    /**
     * Read-through lookup: the cache answers first, and on a miss the table row is read and
     * cached. A missing row returns defaultValue without caching it, so the default is never
     * stored. Any exception returns null, not defaultValue, so callers that parse the result get
     * null in that case.
     */
    public String getOfflineMetaParam(String paramName, String defaultValue)
    {
        try {
            String paramValue = CacheAccess.getStringImpl().OrgCache.key(paramName).get();
            if (paramValue != null) {
                return paramValue;
            }
            final Column col = Column.getColumn("OfflineMetaParams", "PARAM_NAME");
            final Criteria criteria = new Criteria(col, paramName, 0);
            final DataObject DO = DataAccess.get("OfflineMetaParams", criteria);
            if (DO.isEmpty()) {
                return defaultValue;
            }
            final Row sfrow = DO.getFirstRow("OfflineMetaParams");
            paramValue = (String)sfrow.get("PARAM_VALUE");
            CacheAccess.getStringImpl().OrgCache.key(paramName).set(paramValue);
            return paramValue;
        }
        catch (final Exception ex) {
            LinuxOfflineMetaUtil.logger.log(Level.WARNING, "Caught exception while retrieving Patch DB Parameter:" + paramName + " from DB", ex);
            return null;
        }
    }

    /**
     * Parses the stored comma list of flavor IDs. When the parameter is missing or empty, it is
     * rebuilt from managed computers by fetchLinuxFlavourId and saved first. For example, "16,128"
     * gives [16, 128]. Empty pieces are skipped, so an empty rebuilt string gives an empty list.
     * On an exception, such as a non-numeric piece, the IDs parsed so far are returned.
     */
    public ArrayList<Integer> getFlavorsInNetwork()
    {
        ArrayList<Integer> flavorsInNetworkList = new ArrayList<Integer>();
        try {
            String flavorsInNetwork = getOfflineMetaParam("FLAVORS_IN_NETWORK", null);
            if ( (flavorsInNetwork == null) || (flavorsInNetwork.isEmpty()) )
            {
                flavorsInNetwork = fetchLinuxFlavourId();
                setOfflineMetaParam("FLAVORS_IN_NETWORK", flavorsInNetwork);
                logger.log(Level.INFO, "LinuxPackageManagerConstants.FLAVORS_IN_NETWORK is null or Empty, fetching LinuxPackageManagerConstants.FLAVORS_IN_NETWORK from resources and updated. FLAVORS_IN_NETWORK : {0}", new Object[]{flavorsInNetwork});
            }
            String [] flavorsInNetworkArr = flavorsInNetwork.split(",");
            for(String flavor : flavorsInNetworkArr)
            {
                if( !flavor.isEmpty() ) {
                    flavorsInNetworkList.add(Integer.parseInt(flavor));
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getFlavorsInNetwork", e);
        }
        return flavorsInNetworkList;
    }

    /**
     * Runs on computer events. Only events whose OS_PLATFORM is 3 count; their OS family IDs are
     * mapped to flavor IDs. If any of those flavors is missing from the stored FLAVORS_IN_NETWORK
     * list, the list is rebuilt from all managed computers. When the rebuilt list differs from the
     * stored one, it is saved, IS_LINUX_PLATFORM_EXIST is set to true and a download task is
     * started. On any exception, both parameters are cleared so the next read recomputes them.
     */
    public void checkAndInitiateOfflineMetaDownload(SoMEvent[] somEventArr)
    {
        try{
            int len = somEventArr.length;
            boolean linuxAgentNotExist = true;
            ArrayList<Long> osFamilyIDs = new ArrayList<Long>();
            for(int i=0;i<len;i++){
                Object platform = somEventArr[i].resourceProperties.get("OS_PLATFORM");
                // An event with platform 3 must also carry OSFAMILY_ID; a missing or unparsable
                // value throws and leads to the parameter cleanup in the catch block.
                if(platform != null && Integer.parseInt(platform.toString()) == 3){
                    linuxAgentNotExist = false;
                    Object osfamilyId = somEventArr[i].resourceProperties.get("OSFAMILY_ID");
                    osFamilyIDs.add(Long.parseLong(osfamilyId.toString()));
                }
            }
            if(linuxAgentNotExist){
                logger.log(Level.INFO, "Linux Agent doesnt exist");
                return;
            }

            String flavorsInNetworkINDB = getOfflineMetaParam("FLAVORS_IN_NETWORK", "");
            ArrayList<Long> flavorIDs = getFlavorIdForOSFamilyID(osFamilyIDs);

            logger.log(Level.INFO, "flavors in agent : {0}", new Object[]{flavorIDs});

            boolean newFlavorExist = false;
            // The default "" splits into a list holding one empty string, so with nothing stored
            // every agent flavor counts as new. For example, stored "4,16" with agent flavors [16,
            // 128] finds 128 missing and sets newFlavorExist.
            List<String> flavorsInNetworkArr = Arrays.asList(flavorsInNetworkINDB.split(","));

            for(Long flavorID : flavorIDs)
            {
                if(!flavorsInNetworkArr.contains(flavorID.toString()))
                {
                    newFlavorExist = true;
                    break;
                }
            }
            if(newFlavorExist)
            {
                // Rebuilt from every managed computer, not only from the computers in these
                // events, so the comparison below is against the whole network.
                String flavorsInNetwork = fetchLinuxFlavourId();
                if(!CustomerInfoUtil.getInstance().isMSP())
                {
                    // Matches only when flavor 128 is the sole flavor in the network, since the
                    // rebuilt string must be exactly "128".
                    if(flavorsInNetwork.equals("128") && !SuseCoreUtil.isProductKeysExist(CustomerInfoUtil.getInstance().getCustomerId()))
                    {
                        MessageProvider.getInstance().unhideMessage("SUSE_PATCH_SCAN_MSG");

                    }
                }
                logger.log(Level.INFO, "New Flavor exist {0} , {1}", new Object[]{flavorsInNetworkINDB, flavorsInNetwork});
                // Both strings come from fetchLinuxFlavourId, which sorts ascending, so the same
                // set of flavors yields the same string. If the set is unchanged, no task is
                // started even though a new flavor was reported.
                if(!flavorsInNetwork.equalsIgnoreCase(flavorsInNetworkINDB)){
                    setOfflineMetaParam("FLAVORS_IN_NETWORK", flavorsInNetwork);
                    setOfflineMetaParam("IS_LINUX_PLATFORM_EXIST", String.valueOf(true));
                    logger.log(Level.INFO, "New Flavors updated : {0}", new Object[]{flavorsInNetwork});
                    // A null username is sent as "--", which the status view later shows as an
                    // automatic sync.
                    invokeLinuxOfflineMetaTask(null);
                }
            }
        }
        catch (Exception e) {
            try {
                // The cached copies are removed together with the rows; otherwise
                // getOfflineMetaParam would keep returning the old values from the cache.
                DataAccess.delete("OfflineMetaParams", new Criteria(Column.getColumn("OfflineMetaParams", "PARAM_NAME"), new String[]{"FLAVORS_IN_NETWORK", "IS_LINUX_PLATFORM_EXIST"}, 8));
                CacheAccess.getStringImpl().OrgCache.key("FLAVORS_IN_NETWORK").remove();
                CacheAccess.getStringImpl().OrgCache.key("IS_LINUX_PLATFORM_EXIST").remove();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception when DataAccess.delete() :", ex);
            }
            logger.log(Level.INFO, "Exception in checkAndInitiateOfflineMetaDownload", e);
        }
    }

    /**
     * Returns one flavor ID for each OSFamily row whose ID is in the input, sorted ascending.
     * Family IDs with no row are dropped, and families that share a flavor give repeated IDs. The
     * caller only tests membership, so repeats do not matter there.
     */
    public ArrayList<Long> getFlavorIdForOSFamilyID(ArrayList<Long> osFamilyIDs) throws Exception
    {
        ArrayList<Long> flavorIDs = new ArrayList<Long>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSFamily"));
        selectQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFAMILY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("OSFamily", "OSFAMILY_ID"), osFamilyIDs.toArray(), 8));
        selectQuery.addSortColumn(new SortColumn("OSFamily", "OSFLAVOR_ID", true));
        DataObject DO = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = DO.getRows("OSFamily");
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            flavorIDs.add(Long.parseLong(row.get("OSFLAVOR_ID").toString()));
        }
        return flavorIDs;
    }

    /**
     * Holds one flavor's fixed options and its state for the current run. isAuthTokenBased routes
     * the URL through appendAuthToken. isRepoMDBased makes each downloaded file go through
     * downloadRepomdMeta and turns '/' in names into the local separator. The allowed and
     * not-allowed sets filter repomd data types, with null meaning no restriction.
     * offlineMetaModified triggers regeneration of the flavor's XML.
     */
    class SyncFlavor {
        int flavorID;
        String flavorName;
        boolean isAuthTokenBased;
        boolean isRepoMDBased;
        HashSet<String> allowedMetaTypes;
        HashSet<String> notAllowedMetaTypes;
        boolean offlineMetaModified;
        int flavorDownloadStatus;
        /**
         * Starts at 0 and is set to 222 by downloadOfflineMetaFile when, in a closed network, any
         * of the flavor's files already exists locally; downloadOfflineMeta reads it only in a
         * closed network.
         */
        int atleastOneMetaDloadSuccess;
        String remarkArgs;

        public SyncFlavor(int flavorID, boolean isAuthTokenBased, boolean isRepoMDBased, String[] allowedMetaTypes, String[] notAllowedMetaTypes) {
            this.flavorID = flavorID;
            this.isAuthTokenBased = isAuthTokenBased;
            this.isRepoMDBased = isRepoMDBased;
            this.allowedMetaTypes = allowedMetaTypes == null ? null : new HashSet<String>(Arrays.asList(allowedMetaTypes));
            this.notAllowedMetaTypes = notAllowedMetaTypes == null ? null : new HashSet<String>(Arrays.asList(notAllowedMetaTypes));
            flavorName = PatchConstants.FLAVOR_NAMES.get(flavorID);
        }

        /**
         * Saves the status and remark under the keys flavorName_STATUS and flavorName_REMARK_ARGS,
         * which getOfflineMetaDownloadStatus reads back. For 223 the remark is the path of the
         * failing file, stored by processOfflineMetaDownload and reduced here to its domain; every
         * other status resets the remark to "--". The in-memory status is set too, so later checks
         * in the same run see it.
         */
        public void setOfflineMetaDownloadStatus(int status){

            if( status == 223 )
            {
                remarkArgs = new DownloadUtil().getDomainFromDownloadPath(remarkArgs);
            }
            else
            {
                this.remarkArgs = "--";
            }

            flavorDownloadStatus = status;
            setOfflineMetaParam(flavorName + "_STATUS", String.valueOf(status));
            setOfflineMetaParam(flavorName + "_REMARK_ARGS", remarkArgs);
        }

        /**
         * Builds one OfflineMetaDetails per OfflineMetaDataDetails row of this flavor. For repo-md
         * flavors the local file name is the meta name with '/' turned into the platform
         * separator; for example, "a/repodata/repomd.xml" becomes "a\repodata\repomd.xml" on
         * Windows. Each constructor call also queries LocalOfflineMeta. On an exception, the
         * entries built so far are returned.
         */
        public List<OfflineMetaDetails> getOfflineMetaDetails() {
            List<OfflineMetaDetails> offlineMetaList = new ArrayList<OfflineMetaDetails>();

            try
            {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OfflineMetaDataDetails"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("OfflineMetaDataDetails", "FLAVORID"), this.flavorID, 0));
                selectQuery.addSelectColumn(Column.getColumn("OfflineMetaDataDetails", "*"));
                DataObject metaDetailsDO = SyMUtil.getPersistence().get(selectQuery);
                Iterator iterate = metaDetailsDO.getRows("OfflineMetaDataDetails");
                while (iterate.hasNext()) {
                    Row metaRow = (Row) iterate.next();
                    String metaName = metaRow.getString("NAME");

                    OfflineMetaDetails offlineMetaDetails = new OfflineMetaDetails(
                            metaName,
                            Integer.parseInt(metaRow.get("FLAVORID").toString()),
                            Integer.parseInt(metaRow.get("PRODUCTID").toString()),
                            metaRow.getString("FILEPATH"),
                            String.valueOf(metaRow.get("CHECKSUM")),
                            String.valueOf(metaRow.get("CHECKSUM_TYPE")),
                            isRepoMDBased? metaName.replaceAll("/", Matcher.quoteReplacement(File.separator)) : metaName);
                    offlineMetaList.add(offlineMetaDetails);
                }

            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getOfflineMetaDetails", e);
            }

            return offlineMetaList;
        }

        /**
         * Relative, slash-separated location stored in the PATH column. For a flavor named x it
         * gives "client-data/patch-resources/linux/x/offline-meta". Cleanup code joins it to the
         * client-data parent directory to find files on disk.
         */
        public String getOfflineWebPath() {
            return "client-data/patch-resources/linux/" + this.flavorName +"/offline-meta";
        }

        /**
         * Once set, the flag stays set for the rest of the run; downloadOfflineMeta and
         * completeOfflineMetaDownload use it to decide whether XML and global meta data are
         * regenerated.
         */
        public void offlineMetaModified() {
            this.offlineMetaModified = true;
        }
    }

    /**
     * Describes one file to fetch. Its fields change during a run: GPG data can replace checksum
     * and checksumType, a successful download replaces lastModifiedTime, and downloadRepomdMeta
     * rewrites the path, name and destination when a mirror list points to a repomd.xml.
     */
    class OfflineMetaDetails {
        String metaName;
        int flavorID;
        int productID;
        String filePath;
        String checksum;
        String checksumType;
        long lastModifiedTime;
        String destinationFilePath;
        String metaFileName;

        public OfflineMetaDetails(String metaName,
                                  int flavorID,
                                  int productID,
                                  String filePath,
                                  String checksum,
                                  String checksumType,
                                  String metaFileName)
        {
            this.metaName = metaName;
            this.flavorID = flavorID;
            this.productID = productID;
            this.filePath = filePath;
            this.checksum = checksum;
            this.checksumType = checksumType;
            // Milliseconds from LocalOfflineMeta, or 0 when the file has no row, in which case the
            // formatted epoch is sent as If-Modified-Since if a local file exists.
            this.lastModifiedTime = getOfflineMetaModifiedTime(metaName);
            this.metaFileName = metaFileName;
            // Computed once here. For example, flavor folder x and file name "Packages.gz" give
            // LINUX_PATCH_RES + "x/offline-meta/Packages.gz", with platform separators.
            this.destinationFilePath = getOfflineDirFilepath() + File.separator + metaFileName;
        }

        public String getOfflineDirFilepath() {
            return LINUX_PATCH_RES + PatchConstants.FLAVOR_NAMES.get(this.flavorID) + File.separator +"offline-meta";
        }

    }

    /**
     * Runs one full download. getSyncFlavors must run before initializeOfflineMetaDownload,
     * because that method marks every listed flavor 224. Flavor 32 is processed by edition only
     * when some customer has a valid certificate, and is otherwise marked 222 directly. Each
     * flavor then gets its final status, and a flavor with changed files gets its XML regenerated.
     * completeOfflineMetaDownload runs once after all flavors.
     */
    public void downloadOfflineMeta(Properties taskProps) throws Exception {
        logger.log(Level.INFO, "************************* Linux offline meta download started *************************");

        downloadRequiredFlavors = getSyncFlavors();
        initializeOfflineMetaDownload(taskProps);

        Map<String, List<Long>> applicableRedhatEditions = RedHatPatchUtil.getInstance().getCustomersWithValidCertificates();

        for (SyncFlavor syncFlavor : downloadRequiredFlavors) {
            logger.log(Level.INFO, "************************* Download Started for Flavor - {0} *************************", new Object[]{syncFlavor.flavorName});
            // Marks the flavor 220 before any file is fetched; this also resets the remark to
            // "--".
            syncFlavor.setOfflineMetaDownloadStatus(220);
            List<OfflineMetaDetails> offlineMetaList = syncFlavor.getOfflineMetaDetails();
            if (syncFlavor.flavorID == 32) {
                if (!applicableRedhatEditions.isEmpty()) {
                    processRedhatOfflineMetaDownload(offlineMetaList, syncFlavor,
                            applicableRedhatEditions);
                } else {
                    syncFlavor.setOfflineMetaDownloadStatus(222);
                }
            } else {
                processOfflineMetaDownload(offlineMetaList, syncFlavor);
            }

            if (DownloadManager.getInstance().isClosedNetwork()) {
                // In a closed network nothing is downloaded, so the result depends only on local
                // files. For example, two files with one present on disk gives 222, and none
                // present gives 223.
                syncFlavor.setOfflineMetaDownloadStatus(syncFlavor.atleastOneMetaDloadSuccess == 222 ? 222 : 223);
            } else {
                // Online, flavorDownloadStatus is still 220 unless processOfflineMetaDownload
                // recorded a failed file and set it to 223; 220 is stored as 222.
                syncFlavor.setOfflineMetaDownloadStatus(syncFlavor.flavorDownloadStatus != 223 ? 222 : 223);
            }
            if (syncFlavor.offlineMetaModified) {
                genernateLinuxOfflineMeta(syncFlavor.flavorID, false);
                if (syncFlavor.flavorID == 32) {
                    RedHatPatchUtil.getInstance().copyToInternetServerUpdateDBFolder(REDHAT_OFFLINE_META_XML_PATH, UPDATE_DB_REDHAT_OFFLINE_XML, true);
                }
            }
            logger.log(Level.INFO, "************************* Download ended for Flavor - {0} *************************", new Object[]{syncFlavor.flavorName});
        }
        completeOfflineMetaDownload();
        logger.log(Level.INFO, "************************* Linux offline meta download ended *************************");
    }

    /**
     * Fetches each file of a flavor. Online, LinuxMetaGPGVerificationUtil decides whether
     * verification is needed and supplies checksums, which replace a file's own values when a
     * match is found. Each file is then downloaded; repo-md flavors also fetch the data files
     * listed by a repomd.xml that returned 0 or 10010. The first failed file marks the flavor 223
     * and keeps its path as the remark; later failures leave that remark unchanged.
     */
    private void processOfflineMetaDownload(List<OfflineMetaDetails> offlineMetaList, SyncFlavor syncFlavor) {
        DownloadStatus downloadStatus;
        boolean verificationRequired = false;
        List<MetaDetails> metaChecksumDetails = null;
        // In a closed network metaChecksumDetails stays null, but verificationRequired also stays
        // false, so the stream below is never reached.
        if(!DownloadManager.getInstance().isClosedNetwork()) {
            LinuxMetaGPGVerificationUtil verificationUtil = new LinuxMetaGPGVerificationUtil();
            verificationRequired = verificationUtil.isVerificationRequiredForFlavor(syncFlavor.flavorID);
            verificationUtil.updateOfflineMetaReleaseDetails(syncFlavor, offlineMetaList);
            metaChecksumDetails = verificationUtil.getMetaChecksumDetails(syncFlavor.flavorID);
        }
        for (OfflineMetaDetails offlineMetaDetails : offlineMetaList) {

            if( verificationRequired )
            {
                String repoName = LinuxMetaGPGVerificationUtil.extractRepoName(offlineMetaDetails.filePath);
                // Picks the first checksum record with the same repo name whose path is part of
                // this file's URL. If none matches, the checksum from OfflineMetaDataDetails is
                // kept.
                Optional<MetaDetails> metaChecksumDetail = metaChecksumDetails.stream()
                        .filter(detail -> detail.getRepoName().equals(repoName))
                        .filter(detail -> offlineMetaDetails.filePath.contains(detail.getFilePath()))
                        .findFirst();

                if( metaChecksumDetail.isPresent() )
                {
                    MetaDetails metaDetail = metaChecksumDetail.get();
                    offlineMetaDetails.checksum = metaDetail.getChecksum();
                    offlineMetaDetails.checksumType = metaDetail.getChecksumType();
                }
            }
            downloadStatus = downloadOfflineMetaFile(offlineMetaDetails, syncFlavor, verificationRequired);
            // 10010 is included so that the data files listed in an unchanged repomd.xml are still
            // checked; downloadRepomdMeta saves the repomd row itself only when the status is 0.
            if( syncFlavor.isRepoMDBased && (downloadStatus != null) && (downloadStatus.getStatus()==0 || downloadStatus.getStatus()==10010) ) {
                downloadRepomdMeta(offlineMetaDetails, syncFlavor, downloadStatus.getStatus() );
            }

            // isDownloadFailed counts 0, 10010, 10004 and 404 as not failed, so only other codes
            // or a null status mark the flavor.
            if( isDownloadFailed(downloadStatus) && syncFlavor.flavorDownloadStatus != 223 ) {
                syncFlavor.flavorDownloadStatus = 223;
                syncFlavor.remarkArgs = offlineMetaDetails.filePath;
                offlineMetaDownloadStatus = 223;
            }
        }
    }

    /**
     * Splits flavor 32's files by edition: each edition gets the files whose URL contains its
     * name. The files of COMMON_OFFLINE_META_PRODUCTS are added only to the first edition
     * processed, so they are fetched once. For example, with editions A and B, the common files go
     * with A's batch. After a flavor failure, the remaining editions are skipped.
     */
    private void processRedhatOfflineMetaDownload(List<OfflineMetaDetails> offlineMetaList, SyncFlavor syncFlavor,
            Map<String, List<Long>> applicableRedhatEditions) {
        // An AtomicBoolean is used because the lambda cannot reassign a local variable; it only
        // marks whether the common files were already added.
        AtomicBoolean commonRedhatOfflineMetaDownloadCompleted = new AtomicBoolean(false);
        applicableRedhatEditions.forEach((edition, customerList) ->
        {
            if( syncFlavor.flavorDownloadStatus == 223 )
            {
                return;
            }
            List<OfflineMetaDetails> offlineMetaDetailsByEdition = offlineMetaList
                    .stream().filter(metaDetail -> metaDetail.filePath.contains(edition))
                    .collect(Collectors.toList());
            if (!commonRedhatOfflineMetaDownloadCompleted.get()) {
                List<OfflineMetaDetails> commonOfflineMetaDetails = offlineMetaList
                        .stream()
                        .filter(metaDetail -> RedhatSettingsConstant.COMMON_OFFLINE_META_PRODUCTS
                                .contains(metaDetail.productID))
                        .collect(Collectors.toList());
                offlineMetaDetailsByEdition.addAll(commonOfflineMetaDetails);
                commonRedhatOfflineMetaDownloadCompleted.set(true);
            }
            // The edition's first listed customer is used to build the download service; the list
            // must not be empty.
            Long customerId = customerList.get(0);
            redhatPatchDownloadService = new RedhatPatchDownloadService(customerId);
            currentRedhatEdition = edition;
            processOfflineMetaDownload(offlineMetaDetailsByEdition, syncFlavor);
        });
    }

    /**
     * True when there is no status, or when the status is neither 0 nor 10010 and a file exists at
     * the destination. Any earlier copy was renamed away before the download, so a file found here
     * came from this failed attempt.
     */
    private static boolean partiallyDownloaded(DownloadStatus dloadStatus, String destFilePath) {
        return (dloadStatus == null) || ( (dloadStatus.getStatus()!=0 && dloadStatus.getStatus()!=10010) && ApiFactoryProvider.getFileAccessAPI().isFileExists(destFilePath));
    }

    /**
     * Returns the status of one file. Before downloading, an existing local copy is renamed with a
     * "renamed_" prefix. That copy is restored on 10010, on other failures, on a checksum mismatch
     * or when required checksum data is missing, and it is deleted after a validated download.
     * Success saves the file's row and marks the flavor modified. A failure updates
     * DOWNLOADED_TIME and also marks the flavor modified. The initial 10004 is returned when no
     * download happens.
     */
    public DownloadStatus downloadOfflineMetaFile(OfflineMetaDetails offlineMetaDetails, SyncFlavor syncFlavor, boolean isGPGVerificationRequired) {
        DownloadStatus dloadStatus = new DownloadStatus();
        dloadStatus.setStatus(10004);
        dloadStatus.setErrMsgKey("");
        dloadStatus.setErrMsgArgs(0);

        try {
            String metaName = offlineMetaDetails.metaName;
            String sourceFile = offlineMetaDetails.filePath;
            String destFilePath = offlineMetaDetails.destinationFilePath;
            String lastModifiedTime = getLastModifiedTimeAsString(offlineMetaDetails.lastModifiedTime);
            String checksum = offlineMetaDetails.checksum;
            String checksumType = offlineMetaDetails.checksumType;
            File destFile = new File(destFilePath);
            // The prefix is placed before metaFileName, which for repo-md flavors includes
            // sub-folders. For example, ".../offline-meta/Packages.gz" becomes
            // ".../offline-meta/renamed_Packages.gz".
            String renamedPath = destFilePath.replace(offlineMetaDetails.metaFileName, "renamed_" + offlineMetaDetails.metaFileName);
            File renamedFile = new File(renamedPath);

            boolean isDestFileExist = ApiFactoryProvider.getFileAccessAPI().isFileExists(destFilePath);
            // A closed network never downloads. An existing file is reported as 0 with the current
            // time as its last-modified time, so the success branch below records it again. A
            // missing file keeps 10004.
            if(DownloadManager.getInstance().isClosedNetwork()) {

                if( isDestFileExist ) {
                    dloadStatus.setStatus(0);
                    dloadStatus.setLastModifiedTime(getLastModifiedTimeAsString(System.currentTimeMillis()));
                    syncFlavor.atleastOneMetaDloadSuccess = 222;
                }
                else {
                    logger.log(Level.INFO, "{0} - Does not exists", new Object[]{metaName});
                    dloadStatus.setStatus(10004);
                }

            }
            else {
                if( isDestFileExist ) {
                    // keep the existing file aside; its last-modified time is sent as If-Modified-Since
                    destFile.renameTo(renamedFile);
                    logger.log(Level.INFO, "Setting last modified :: {0} :: {1}", new Object[]{metaName, lastModifiedTime});

                } else {
                    logger.log(Level.INFO, "{0} - Does not exists", new Object[]{metaName});
                    // With no local file, "0" is sent as If-Modified-Since instead of a formatted
                    // date.
                    lastModifiedTime = "0";
                }

                if(syncFlavor.isAuthTokenBased) { // download url needs an auth token (SUSE)
                    String updateSourceFile= appendAuthToken(offlineMetaDetails, sourceFile);
                    // appendAuthToken returns the URL unchanged when no token is available. The
                    // old copy is then put back and 10004 is returned, which isDownloadFailed does
                    // not count as a failure.
                    if(updateSourceFile.equalsIgnoreCase(sourceFile)) {
                        logger.log(Level.INFO, sourceFile + " token not found, hence skipping offline sync");
                        if( isDestFileExist ) {
                            renamedFile.renameTo(destFile);
                        }
                        return dloadStatus;
                    }
                    sourceFile = updateSourceFile;
                }

                Properties headers = new Properties();
                headers.setProperty("If-Modified-Since", lastModifiedTime);
                // The customer ID here comes from CustomerInfoUtil, not from the edition's
                // customer list. With satellite subscription enabled, a status 0 is built without
                // downloading anything.
                if(syncFlavor.flavorID == 32) {
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    if (RedHatPatchUtil.getInstance().isRHSatelliteSubscriptionEnabled(customerId)) {
                        dloadStatus = new DownloadStatus(0, I18N.getMsg("dc.patch.redhat.satellite_subscription_supported"));
                    } else {
                        dloadStatus = redhatPatchDownloadService.downloadFile(currentRedhatEdition, sourceFile, destFilePath, headers);
                    }
                } else {
                    dloadStatus = new DownloadUtil().downloadFile(sourceFile, destFilePath, headers);
                }
                logger.log(Level.INFO, offlineMetaDetails.filePath + "  -  " + dloadStatus.getStatus());
                // The partial file is deleted here; restoring the older copy happens in the status
                // branches below.
                if( partiallyDownloaded(dloadStatus, destFilePath) )
                {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(destFilePath);
                    logger.log(Level.INFO, destFilePath + " has failed to download and deleted the partial download");
                }
            }


            if(dloadStatus != null) {
                int status = dloadStatus.getStatus();
                String errorKey = dloadStatus.getErrorMessageKey();
                Object errorArgs = dloadStatus.getErrorMessageArgs();
                // The checksum is validated only when one is known, that is, not null, "" or "--".
                // A mismatch removes the new file and puts back the old copy.
                if (status == 0) {
                    if ( (destFilePath != null && checksum != null) && (!"".equals(checksum) & !"--".equals(checksum)) ) {
                        boolean isFileCreated = ChecksumProvider.getInstance().ValidateFileCheckSum(destFilePath, offlineMetaDetails.checksum, offlineMetaDetails.checksumType);
                        if( !isFileCreated ) {
                            logger.log(Level.WARNING, "Checksum validation failed for the file: " + metaName);
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                            if (renamedFile.exists()) {
                                renamedFile.renameTo(destFile);
                            }
                        }
                        else {
                            if (renamedFile.exists()) {
                                renamedFile.delete();
                            }
                        }
                    } else {
                        // With no checksum and GPG verification required, the file is rejected and
                        // the old copy restored, while the returned status stays 0. Otherwise a
                        // checksum of the default type is computed from the file itself. The data
                        // files of downloadRepomdMeta pass "--" and no verification, so they
                        // always take that path.
                        if(isGPGVerificationRequired) {
                            logger.log(Level.WARNING, "Checksum data not found for the meta file: " + metaName);
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                            if (renamedFile.exists()) {
                                renamedFile.renameTo(destFile);
                            }
                            return dloadStatus;
                        }
                        checksumType = PatchUtil.getInstance().getDefaultCheckSumType();
                        checksum = PatchUtil.getInstance().getCheckSumByType(destFilePath, checksumType);
                    }


                    logger.log(Level.INFO, "DOWNLOAD STATUS OF META : " + metaName + " = DLOAD_SUCCESS");

                    // addOrUpdateOfflineMetaDetails casts these values back, so FLAVORID and
                    // PRODUCTID must be Integer objects and both times must be Long objects, as
                    // autoboxing gives here.
                    Properties metaDetailspro = new Properties();
                    metaDetailspro.put("NAME", metaName);
                    metaDetailspro.put("FLAVORID", offlineMetaDetails.flavorID);
                    metaDetailspro.put("PRODUCTID", offlineMetaDetails.productID);
                    metaDetailspro.put("CHECKSUM", checksum);
                    metaDetailspro.put("CHECKSUM_TYPE", checksumType);
                    metaDetailspro.put("PATH", syncFlavor.getOfflineWebPath());

                    // Stored in milliseconds from the response's date string;
                    // genernateLinuxOfflineMeta turns it into seconds only when writing XML.
                    // downloadRepomdMeta reuses this updated value for the repomd row.
                    offlineMetaDetails.lastModifiedTime = getLastModifiedTimeAsMilliSec(dloadStatus.getLastModifiedTime());
                    metaDetailspro.put("LAST_MODIFIED_TIME", offlineMetaDetails.lastModifiedTime);
                    // Seconds, unlike LAST_MODIFIED_TIME, which is kept in milliseconds.
                    metaDetailspro.put("DOWNLOADED_TIME", System.currentTimeMillis() / 1000L);
                    addOrUpdateOfflineMetaDetails(metaDetailspro);
                    syncFlavor.offlineMetaModified();

                } else if (status == 10010) {
                    // Not modified: the renamed copy becomes the current file again and no row
                    // changes.
                    renamedFile.renameTo(destFile);
                    logger.log(Level.INFO, "DOWNLOAD STATUS OF META : " + metaName + " = NOT_MODIFIED");
                } else {
                    // Any other status puts the old copy back only if one existed. The flavor is
                    // still marked modified and DOWNLOADED_TIME updated, so the regenerated XML
                    // records the attempt. The error message is checked only to add a log line.
                    if( isDestFileExist ) {
                        renamedFile.renameTo(destFile);
                    }
                    syncFlavor.offlineMetaModified();
                    updateDownloadTimeInOfflineMeta(metaName);
                    String errorMsg = I18N.getMsg(errorKey, new Object[]{errorArgs});
                    if (errorMsg.contains("SocketTimeoutException") || errorMsg.contains("Premature EOF encountered")) {
                        logger.log(Level.INFO, metaName + " is failed to Downloaded SocketTimeoutException/Premature EOF encountered");
                    }
                    logger.log(Level.INFO, "DOWNLOAD STATUS OF META : " + metaName + " = DLOAD_FAILED");
                }
            } else {
                syncFlavor.offlineMetaModified();
                updateDownloadTimeInOfflineMeta(metaName);
                logger.log(Level.INFO, "DOWNLOAD STATUS OF META : " + metaName + " = DLOAD_FAILED");
                logger.log(Level.INFO, metaName + " is failed to Downloaded as download status is null");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in downloadOfflineMetaFile", e);
        }
        // After an exception, the status already assigned is returned, which may still be the
        // initial 10004.
        return dloadStatus;
    }

    /**
     * Formats milliseconds as an English HTTP-style date in GMT, for example "Thu, 01 Jan 1970
     * ..." style text for 0. Only whole seconds are kept, so 1500 ms formats as one second and
     * reads back as 1000 through getLastModifiedTimeAsMilliSec.
     */
    public String getLastModifiedTimeAsString(long lastModifiedTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(lastModifiedTime));
    }

    /**
     * Inverse of getLastModifiedTimeAsString with the same pattern and zone. Text in another
     * format throws ParseException, which downloadOfflineMetaFile's catch logs.
     */
    public long getLastModifiedTimeAsMilliSec(String dateInString) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = sdf.parse(dateInString);
        return date.getTime();
    }

    /**
     * Matches by NAME alone, across all flavors, and updates only the first row returned. If the
     * file has no row, nothing happens. The time is stored in seconds.
     */
    private void updateDownloadTimeInOfflineMeta(String metaName) throws DataAccessException {
        Criteria metaNameCri =  new Criteria(new Column("LocalOfflineMeta", "NAME"), metaName, 0);
        DataObject dataObject = DataAccess.get("LocalOfflineMeta", metaNameCri);
        if(!dataObject.isEmpty()){
            Row r = dataObject.getRow("LocalOfflineMeta");
            r.set("DOWNLOADED_TIME", System.currentTimeMillis() / 1000L);
            dataObject.updateRow(r);
            DataAccess.update(dataObject);
        }
    }

    /**
     * Only flavor 128 gets a token. For any other flavor the URL comes back unchanged, which
     * downloadOfflineMetaFile reads as a missing token if that flavor is auth-token based.
     */
    private String appendAuthToken(OfflineMetaDetails offlineMetaDetails, String url)
    {
        if(offlineMetaDetails.flavorID == 128)
        {   // below method appends the auth token to suse offline meta download url
            url = SuseSettingsUtil.appendSUSEToken(url);
        }
        return url;
    }

    /**
     * Follow-up for a repo-md file that returned 0 or 10010. For a mirror-list flavor it first
     * fetches repomd.xml from the list's last link. It then parses repomd.xml, keeps only the
     * allowed data entries, rewrites the file, recomputes its checksum and saves its row when the
     * status is 0. Finally it downloads each kept data file next to it with checksum "--" and no
     * GPG requirement. Exceptions are logged.
     */
    public void downloadRepomdMeta(OfflineMetaDetails repoMDDetails, SyncFlavor syncFlavor, int repoXMLDownloadStatus)
    {
        try
        {
            // For these flavors the downloaded meta is a mirror list; repomd.xml is fetched from its last link
            List<Integer> mirrorListFlavorId = Arrays.asList(new Integer[]{2048});
            if( mirrorListFlavorId.contains(syncFlavor.flavorID) ){
                try
                {
                    String line;
                    String latestLink = null;
                    // Only the last line is kept. An empty list leaves latestLink null, so trim
                    // throws and the inner catch logs it, leaving the original mirror-list details
                    // in place.
                    try (BufferedReader br = new BufferedReader(new FileReader(repoMDDetails.destinationFilePath))) {
                        while ((line = br.readLine())!=null){
                            latestLink=line;
                        }
                    }
                    String repomdLink = latestLink.trim();
                    // Adds a slash only when needed: "base" and "base/" both become
                    // "base/repodata/repomd.xml".
                    repomdLink = repomdLink +
                            ((repomdLink.endsWith("/")) ? "" : "/") +
                            "repodata/repomd.xml";
                    // The mirror-list file name in the destination is replaced by repodata, a
                    // backslash and repomd.xml; metaName and metaFileName are rewritten to match
                    // below.
                    repoMDDetails.destinationFilePath = repoMDDetails.destinationFilePath.replaceAll("mirror.list", "repodata\\\\repomd.xml");
                    DownloadManager.getInstance().downloadFile(repomdLink,repoMDDetails.destinationFilePath);
                    repoMDDetails.filePath = repomdLink;
                    repoMDDetails.metaName = repoMDDetails.metaName.replace("mirror.list","repodata/repomd.xml");
                    repoMDDetails.metaFileName = repoMDDetails.metaName.replaceAll("/", Matcher.quoteReplacement(File.separator));
                    logger.log(Level.INFO,"repomd.xml file extracted from MirrorList file");
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE,"Exception in downloadRepomdMeta MirrorList downloading", e);
                }
            }
            // The canonical destination must lie under LINUX_PATCH_RES. Otherwise the exception
            // below is thrown and caught at the end, and nothing is parsed or downloaded.
            if( EPMPatchUtil.validateServerCanonicalPath(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(repoMDDetails.destinationFilePath),LINUX_PATCH_RES) ) {
                File file = new File(repoMDDetails.destinationFilePath);
                DocumentBuilder docBuilder = XMLUtils.getDocumentBuilderInstance();
                Document doc = docBuilder.parse(file);
                /* each <data> entry describes one metadata file; only the allowed types are kept */
                NodeList nodeList = doc.getElementsByTagName("data");


                Document newDoc = docBuilder.newDocument();
                // add root node
                Element root = newDoc.createElement("repomd");
                newDoc.appendChild(root);

                ArrayList<String> filenames = new ArrayList<String>();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    String elementType = element.getAttribute("type");
                    // Both sets must allow the type. Flavor 128 allows only "primary", so
                    // "filelists" is dropped. Flavor 16 excludes "primary_db" and "filelists_db",
                    // so "primary" is kept and "primary_db" dropped. A null set places no limit.
                    boolean allowedToDownload = (syncFlavor.allowedMetaTypes == null || syncFlavor.allowedMetaTypes.contains(elementType))
                                              && (syncFlavor.notAllowedMetaTypes == null || !syncFlavor.notAllowedMetaTypes.contains(elementType));

                    if( allowedToDownload ) {
                        NodeList locationss = element.getElementsByTagName("location");
                        // Only the first location's href is read, and only its last segment is
                        // kept: "repodata/abc-primary.xml.gz" gives "abc-primary.xml.gz".
                        String filename = locationss.item(0).getAttributes().getNamedItem("href").getNodeValue();
                        filename = filename.substring(filename.lastIndexOf("/")+1);
                        filenames.add(filename);

                        // copy node to new Document
                        Node node1 = newDoc.importNode(element, true);
                        root.appendChild(node1);
                    }
                }
                Transformer transformer = XMLUtils.getTransformerInstance();
                Result output = new StreamResult(file);
                Source input = new DOMSource(newDoc);
                // The filtered document overwrites the downloaded repomd.xml, so the file served
                // and the checksum computed next cover only the kept entries.
                transformer.transform(input, output);

                repoMDDetails.checksumType = PatchUtil.getInstance().getDefaultCheckSumType();
                repoMDDetails.checksum = PatchUtil.getInstance().getCheckSumByType(repoMDDetails.destinationFilePath, repoMDDetails.checksumType);

                Properties metaDetailspro = new Properties();
                metaDetailspro.put("NAME", repoMDDetails.metaName);
                metaDetailspro.put("FLAVORID",repoMDDetails.flavorID);
                metaDetailspro.put("PRODUCTID", repoMDDetails.productID);
                metaDetailspro.put("CHECKSUM", repoMDDetails.checksum);
                metaDetailspro.put("CHECKSUM_TYPE", repoMDDetails.checksumType);
                metaDetailspro.put("PATH", syncFlavor.getOfflineWebPath());
                metaDetailspro.put("LAST_MODIFIED_TIME", repoMDDetails.lastModifiedTime);
                metaDetailspro.put("DOWNLOADED_TIME", System.currentTimeMillis() / 1000L);
                // On 10010 the existing row is left as it is, but the listed data files are still
                // checked below.
                if(repoXMLDownloadStatus == 0 ){
                    addOrUpdateOfflineMetaDetails(metaDetailspro);
                }

                String repoURL = repoMDDetails.filePath;
                String metaName = repoMDDetails.metaName;
                String metaFileName = repoMDDetails.metaFileName;
                for (String filename : filenames) {
                    logger.log(Level.INFO, "sqlite filename extracted from repomd.xml : " + filename);
                    // Each data file sits beside repomd.xml: the repomd URL's last segment is
                    // swapped for the file name, so ".../repodata/repomd.xml" with "abc.xml.gz"
                    // gives ".../repodata/abc.xml.gz". metaName and metaFileName change the same
                    // way. Only the last segment changes, so each pass keeps the same prefix.
                    String sqliteURL = repoURL.substring(0, repoURL.lastIndexOf("/") + 1) + filename;
                    metaName = metaName.substring(0, metaName.lastIndexOf("/") + 1) + filename;
                    metaFileName = metaFileName.substring(0, metaFileName.lastIndexOf(File.separator) + 1) + filename;
                    OfflineMetaDetails offlineMetaDetails = new OfflineMetaDetails(metaName, repoMDDetails.flavorID, repoMDDetails.productID, sqliteURL, "--", "--", metaFileName);
                    // The returned status is not used here; restoring old copies and updating
                    // DOWNLOADED_TIME for these files happen inside downloadOfflineMetaFile.
                    downloadOfflineMetaFile(offlineMetaDetails, syncFlavor, false);
                }
            } else {
                throw new Exception("Filepath is outside of the target dir: " + repoMDDetails.destinationFilePath);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in downloadRepomdMeta", ex);
        }
    }

    /**
     * Schedules the download task on the async pool unless the crawler parameter
     * offline_task_inprogress reads anything other than null or "false". The flag is set to "true"
     * by initializeOfflineMetaDownload and back to "false" by completeOfflineMetaDownload. The
     * task gets the username, or "--" when null, and the on-demand schedule type. Returns whether
     * the task was scheduled.
     */
    public boolean invokeLinuxOfflineMetaTask(String username){

        String offlineTaskInProgress = PatchUtil.getCrawlerParam("offline_task_inprogress");
        boolean isSyncNotInProgress = (offlineTaskInProgress == null || offlineTaskInProgress.equals("false"));
        if( isSyncNotInProgress) {
            HashMap<String, Object> taskInfoMap = new HashMap<String, Object>();
            taskInfoMap.put("taskName", "LinuxOfflineMetaTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());

            Properties userProps = new Properties();
            userProps.put("username", (username == null)?"--":username);
            userProps.put("SCHEDULE_TYPE","ON_DEMAND_DOWNLOAD");
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.task.LinuxOfflineMetaTask", taskInfoMap, userProps, "asynchThreadPool");
            logger.log(Level.INFO, "On demand Offline-meta download task initiated");
        }
        else {
            logger.log(Level.INFO, "Offlinemeta download already in progress");
        }
        return isSyncNotInProgress;
    }

    /**
     * Null counts as failed; 0, 10010, 10004 and 404 do not. For example, 404 gives false and any
     * other code gives true.
     */
    public boolean isDownloadFailed(DownloadStatus downloadStatus){
        boolean isSuccess = (downloadStatus != null)
                            && (downloadStatus.getStatus() == 0
                                || downloadStatus.getStatus() == 10010
                                || downloadStatus.getStatus() == 10004
                                || downloadStatus.getStatus() == 404);
        return !isSuccess;
    }

    /**
     * Prepares a run. It logs an event for a manual run, marks the task in progress, records who
     * started it and when, sets the run status to 220, hides the failure message and marks every
     * listed flavor 224. In a closed network the bundled linux folder is copied into client-data,
     * flavor 32 files are imported, and the bundled folder is deleted. With the setting enabled,
     * matching flavor 32 LocalOfflineMeta rows are deleted.
     */
    public void initializeOfflineMetaDownload(Properties taskProps){
        try
        {
            String username = taskProps.getProperty("username","--");
            String scheduleType = taskProps.getProperty("SCHEDULE_TYPE","SCHEDULED_DOWNLOAD");

            if( scheduleType.equals("SCHEDULED_DOWNLOAD")) {
                logger.log(Level.INFO, "This is Scheduled OfflineMeta Sync");
            }
            else {
                logger.log(Level.INFO, "This is Manual OfflineMeta Sync initated by - " + username);
                DCEventLogUtil.getInstance().addEvent(95501, username, null, "dc.patch.offlinemeta.download_initiated", username, false, CustomerInfoUtil.getInstance().getDefaultCustomer());
            }

            PatchUtil.updateCrawlerParam("OfflineMetaTaskCompleted", String.valueOf(false));
            PatchUtil.updateCrawlerParam("offline_task_inprogress", "true");
            setOfflineMetaParam("syncInitiatedBy", username);
            setOfflineMetaParam("offlinemetaDownloadStartTime", Utils.getEventTime(System.currentTimeMillis()));
            offlineMetaDownloadStatus = 220;
            setOfflineMetaParam("offlineMetaDownloadStatus", String.valueOf(offlineMetaDownloadStatus));
            MessageProvider.getInstance().hideMessage("OFFLINE_META_DOWNLOAD_FAILED");

            // Relies on downloadRequiredFlavors already being set; downloadOfflineMeta calls
            // getSyncFlavors first.
            for(SyncFlavor syncFlavor : downloadRequiredFlavors){
                syncFlavor.setOfflineMetaDownloadStatus(224);
            }
            if( DownloadManager.getInstance().isClosedNetwork() )
            {
                String srcDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CRSData" + File.separator + "updatedb" + File.separator + "linux";
                File srcFile = new File(srcDir);
                String destDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "patch-resources" + File.separator + "linux";
                if( srcFile.exists() )
                {
                    ApiFactoryProvider.getFileAccessAPI().copyDirectory(srcDir, destDir);
                }
                // Runs after the copy because copyRedhatFiles reads its XML from the client-data
                // copy, not from the bundled folder.
                copyRedhatFiles();
                // The bundled folder is deleted even when it did not exist or was not copied.
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcDir);
            }
            boolean isCNSupportServerParamEnabled = RedHatPatchUtil.getInstance().isSettingEnabled();
            if ( isCNSupportServerParamEnabled )
            {
                logger.log(Level.INFO, "Clearing localOfflineMeta table to fresh download offline meta files");
                DataAccess.delete("LocalOfflineMeta",new Criteria(Column.getColumn("LocalOfflineMeta", "FLAVORID"), Integer.valueOf(32), 1));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in initializeOfflineMetaDownload", e);
        }
    }

    /**
     * Imports flavor 32 rows from the copied redhat-offline-meta.xml into LocalOfflineMeta, using
     * the current time as DOWNLOADED_TIME. It then regenerates the flavor 32 XML together with the
     * global meta data and deletes the imported file, so the same file is not imported twice.
     * Exceptions are logged as warnings.
     */
    private void copyRedhatFiles() {
        try {
            String rhOfflineMetaPath = LINUX_PATCH_RES + File.separator + "redhat" + File.separator + "redhat-offline-meta.xml";
            File rhOfflineMeta = new File(rhOfflineMetaPath);
            SecureXml2DoConverterImpl xmlToDoConverter = new SecureXml2DoConverterImpl();
            if( rhOfflineMeta.exists() ) {
                DataObject dataObject = xmlToDoConverter.convertXMLToDO(rhOfflineMetaPath);
                Iterator itr = dataObject.getRows("LocalOfflineMeta");
                while(itr.hasNext()) {
                    Row row = (Row)itr.next();
                    Properties metaDetailspro = new Properties();
                    metaDetailspro.put("NAME", row.get("NAME"));
                    metaDetailspro.put("FLAVORID", 32);
                    metaDetailspro.put("PRODUCTID", row.get("PRODUCTID"));
                    metaDetailspro.put("PATH", row.get("PATH"));
                    metaDetailspro.put("LAST_MODIFIED_TIME", row.get("LAST_MODIFIED_TIME"));
                    metaDetailspro.put("DOWNLOADED_TIME", System.currentTimeMillis() / 1000L);
                    metaDetailspro.put("CHECKSUM", row.get("CHECKSUM"));
                    metaDetailspro.put("CHECKSUM_TYPE", row.get("CHECKSUM_TYPE"));
                    addOrUpdateOfflineMetaDetails(metaDetailspro);
                }
                genernateLinuxOfflineMeta(32, true);
                ApiFactoryProvider.getFileAccessAPI().deleteFile(rhOfflineMetaPath);
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception in copyRedhatFiles ", e);
        }
    }

    /**
     * Finishes a run. Global meta data is regenerated once if any flavor changed, hence the break.
     * The task flags are reset and the linux folder is copied to updatedb. A run status of 223
     * shows the failure message and is saved; 220 saves lastSuccessfulUpdate and stores 222. The
     * last attempt time is always saved.
     */
    public void completeOfflineMetaDownload(){
        try
        {
            for(SyncFlavor syncFlavor : downloadRequiredFlavors)
            {
                if(syncFlavor.offlineMetaModified)
                {
                    DCMetaDataUtil.getInstance().generateGlobalMetaData();
                    PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { 3 } , true );
                    break;
                }
            }

            PatchUtil.updateCrawlerParam("OfflineMetaTaskCompleted", String.valueOf(true));
            PatchUtil.updateCrawlerParam("offline_task_inprogress", String.valueOf(false));

            String UPDATE_DB_LINUX_DIR = ApiFactoryProvider.getUtilAccessAPI().getServerHome()+ File.separator + "updatedb" + File.separator + "linux";
            if( RedHatPatchUtil.getInstance().copyToInternetServerUpdateDBFolder(LINUX_PATCH_RES, UPDATE_DB_LINUX_DIR, false) )
            {
                logger.log(Level.INFO, "CN_SUPPORT_SERVER - Copied linux os offline meta files to updateDB/linux directory");
            }
            if( offlineMetaDownloadStatus == 223 )
            {
                MessageProvider.getInstance().unhideMessage("OFFLINE_META_DOWNLOAD_FAILED");
                setOfflineMetaParam("offlineMetaDownloadStatus", String.valueOf(offlineMetaDownloadStatus));
            }

            if( offlineMetaDownloadStatus == 220 )
            {
                setOfflineMetaParam("lastSuccessfulUpdate", Utils.getEventTime(System.currentTimeMillis()));
                setOfflineMetaParam("offlineMetaDownloadStatus", String.valueOf(222));
            }

            setOfflineMetaParam("lastOfflinMetaUpdateTime", Utils.getEventTime(System.currentTimeMillis()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in completeOfflineMetaDownload", e);
        }
    }

    /**
     * Builds the status view from one query over the fixed parameters and each network flavor's
     * status and remark keys, reading the table directly rather than the cache. Missing values get
     * localized defaults, and 224 for statuses. A flavor at 223 gets the failure message, a
     * learn-more link and the saved domain; 222 gets the success message; any other status gets
     * "--". On an exception, the map keeps only inProgress false and what was added before it.
     */
    public Map<Object, Object> getOfflineMetaDownloadStatus()
    {
        Map<Object, Object> res = new HashMap<>();
        res.put("inProgress", false);

        try
        {
            ArrayList<Integer> flavorsInNetwork = getFlavorsInNetwork();
            ArrayList<String> params = new ArrayList<> ();
            params.add("lastOfflinMetaUpdateTime");
            params.add("lastSuccessfulUpdate");
            params.add("offlinemetaDownloadStartTime");
            params.add("offlineMetaDownloadStatus");
            params.add("syncInitiatedBy");
            for ( Integer flavor : flavorsInNetwork)
            {
                params.add(PatchConstants.FLAVOR_NAMES.get(flavor) + "_STATUS");
                params.add(PatchConstants.FLAVOR_NAMES.get(flavor) + "_REMARK_ARGS");
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("OfflineMetaParams"));
            sq.addSelectColumn(Column.getColumn("OfflineMetaParams","*"));
            sq.setCriteria(new Criteria(Column.getColumn("OfflineMetaParams", "PARAM_NAME"), params.toArray(), 8));
            DataObject DO = SyMUtil.getPersistence().get(sq);
            Iterator iterator = DO.getRows("OfflineMetaParams");
            HashMap<String,String> dataMap = new HashMap<>();
            while(iterator.hasNext())
            {
                Row row = (Row)iterator.next();
                dataMap.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
            }
            String inProgress = PatchUtil.getCrawlerParameter("offline_task_inprogress");
            inProgress = (inProgress == null)?"false":inProgress;

            String lastOfflinMetaUpdateTime = dataMap.getOrDefault("lastOfflinMetaUpdateTime", I18N.getMsg("dc.patch.offlinemeta.not_upto_date"));
            String lastSuccessfulUpdate = dataMap.getOrDefault("lastSuccessfulUpdate", I18N.getMsg("dc.patch.apd.graph.YET_TO_DOWNLOAD"));
            String offlinemetaDownloadStartTime = dataMap.getOrDefault("offlinemetaDownloadStartTime", I18N.getMsg("dc.patch.offlinemeta.not_upto_date"));
            String syncInitiatedBy = dataMap.getOrDefault("syncInitiatedBy" , "--");
            int offlineMetaDownloadStatus = Integer.parseInt(dataMap.getOrDefault("offlineMetaDownloadStatus", String.valueOf(224)));

            ArrayList<HashMap<Object,Object>> flavorWiseStatus = new ArrayList<>();
            for ( Integer flavor : flavorsInNetwork)
            {
                String flavorName = PatchConstants.FLAVOR_NAMES.get(flavor);
                String flavorStatus = flavorName + "_STATUS";
                String flavorRemarkArgs = flavorName + "_REMARK_ARGS";

                HashMap<Object,Object> flavorDetails = new HashMap<>();
                HashMap<Object,Object> remarkDetails = new HashMap<>();

                int status = Integer.parseInt(dataMap.getOrDefault(flavorStatus, String.valueOf(224)));
                String remarks = "--";

                if(status == 223)
                {
                    remarks =  I18N.getMsg("dc.patch.offlinemeta.flavor_download_failed_msg");
                    remarkDetails.put("learnMoreLink", getLearnMoreProductURL());
                    remarkDetails.put("domainLink", dataMap.getOrDefault(flavorRemarkArgs, "--"));
                }

                if(status == 222)
                {
                    remarks =  I18N.getMsg("dc.patch.offlinemeta.download_success");
                }

                remarkDetails.put("message", remarks);
                flavorDetails.put("process" , I18NUtil.transformRemarks("dc.patch.offlinemeta.flavor_download_title", I18N.getMsg(getI18NFlavorName(flavor))));
                flavorDetails.put("status", status);
                flavorDetails.put("remarks", remarkDetails);

                flavorWiseStatus.add(flavorDetails);
            }
            // "--" means no user started the sync, so the automatic-sync label is shown instead.
            syncInitiatedBy = syncInitiatedBy.equals("--")?I18N.getMsg("dc.patch.offlinemeta.sync_type_automatically"):syncInitiatedBy;
            res.put("syncInitiatedBy", I18NUtil.transformRemarks("dc.patch.offlinemeta.sync_type", syncInitiatedBy));
            res.put("offlineMetaDownloadStatus",offlineMetaDownloadStatus);
            res.put("lastOfflinMetaUpdateTime", lastOfflinMetaUpdateTime);
            res.put("lastSuccessfulUpdate", lastSuccessfulUpdate);
            res.put("offlinemetaDownloadStartTime", offlinemetaDownloadStartTime);
            res.put("flavorWiseStatus" , flavorWiseStatus);
            res.put("inProgress",Boolean.valueOf(inProgress));
        } catch ( Exception e ) { logger.log(Level.SEVERE, "Exception In LinuxOfflineMetaUtil.getOfflineMetaDownloadStatus", e ); }
        return res;
    }

    /**
     * Uses the stored IS_LINUX_PLATFORM_EXIST value when present. Otherwise it checks whether any
     * computer has MANAGED_STATUS 61 and OS_PLATFORM 3, and stores "true" or "false". The range of
     * one row is enough because only existence matters. An exception gives false without storing
     * it, so the check runs again on the next call.
     */
    private boolean isLinuxAgentExist()
    {
        String isLinuxAgentExist = getOfflineMetaParam("IS_LINUX_PLATFORM_EXIST", null);
        try {
            if ( isLinuxAgentExist == null) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("Computer"));
                Join managedComputerJoin = new Join("Computer", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                Criteria managedComputerCrti = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), 0);
                managedComputerCrti = managedComputerCrti.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(3), 0));
                query.addJoin(managedComputerJoin);
                query.setCriteria(managedComputerCrti);
                query.addSortColumn(new SortColumn(Column.getColumn("Computer", "RESOURCE_ID"), true));
                query.setRange(new Range(0, 1));
                query.addSelectColumn(Column.getColumn("Computer", "*"));
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                if(dataObject.isEmpty()){
                    isLinuxAgentExist = String.valueOf(false);
                }
                else{
                    isLinuxAgentExist = String.valueOf(true);
                }
                setOfflineMetaParam("IS_LINUX_PLATFORM_EXIST", isLinuxAgentExist);
            }
        } catch ( Exception e ) {
            logger.log(Level.SEVERE, "Exception in isLinuxAgentExist", e );
            isLinuxAgentExist = String.valueOf(false);
        }
        return Boolean.parseBoolean(isLinuxAgentExist);
    }

    /**
     * statusApplicable is always in the map; downloadStatus and lastSuccessfulUpdate are added
     * only when it is true and no exception occurred.
     */
    public HashMap<Object,Object> getOfflineMetaUpdateDetails()
    {
        HashMap<Object,Object> status = new HashMap<>();
        boolean statusApplicable = false;
        try {
            statusApplicable = isOfflineMetaDownloadApplicable();
            if( statusApplicable )
            {
                int downloadStatus = Integer.parseInt(getOfflineMetaParam("offlineMetaDownloadStatus", String.valueOf(224)));
                String lastSuccessfulUpdate = getOfflineMetaParam("lastSuccessfulUpdate",
                                                                  I18N.getMsg("dc.patch.apd.graph.YET_TO_DOWNLOAD"));
                status.put("downloadStatus", downloadStatus);
                status.put("lastSuccessfulUpdate", lastSuccessfulUpdate);
            }
        } catch ( Exception e ) { logger.log(Level.SEVERE, "Exception in getOfflineMetaUpdateDetails", e); }
        status.put("statusApplicable",statusApplicable);
        return status;
    }

    /**
     * The banner is applicable when offline meta applies and the stored status is anything but
     * "222". The default 224 means a banner appears before any run has saved a status.
     */
    public HashMap<Object,Object>  isBannerApplicable()
    {
        HashMap<Object,Object>  status = new HashMap<>();
        String downloadStatus =  getOfflineMetaParam("offlineMetaDownloadStatus", String.valueOf(224));
        boolean isApplicable = ( isOfflineMetaDownloadApplicable() && !downloadStatus.equalsIgnoreCase(String.valueOf(222)) );
        status.put("isApplicable", isApplicable);
        return status;
    }

    public boolean isOfflineMetaDownloadApplicable(){
        // Evaluates as (not a summary server and a Linux agent exists) or setting enabled. For
        // example, a summary server with the setting enabled gives true whatever the agents.
        boolean isApplicable = !SyMUtil.isSummaryServerOP() && isLinuxAgentExist() || RedHatPatchUtil.getInstance().isSettingEnabled();
        return isApplicable;
    }

    /**
     * Maps some flavor IDs to report i18n keys and falls back to the FLAVOR_NAMES entry for
     * others, such as 32. The result is passed to I18N.getMsg in the status view either way.
     */
    public String getI18NFlavorName( int flavorID )
    {
        HashMap<Integer, String> flavorIDi18NFlavorName = new HashMap<>();
        flavorIDi18NFlavorName.put(128, "dc.rep.computerReportGraph.Suse");
        flavorIDi18NFlavorName.put(16, "dc.rep.computerReportGraph.CentOS");
        flavorIDi18NFlavorName.put(512, "dc.rep.computerReportGraph.Oracle");
        flavorIDi18NFlavorName.put(1024, "dc.rep.computerReportGraph.Rocky");
        flavorIDi18NFlavorName.put(4, "dc.rep.computerReportGraph.Ubuntu");
        flavorIDi18NFlavorName.put(256, "dc.rep.computerReportGraph.Pardus");
        flavorIDi18NFlavorName.put(8, "dc.rep.computerReportGraph.Debian");
        flavorIDi18NFlavorName.put(2048, "dc.rep.computerReportGraph.Amazon");
        String i18NFlavorName = flavorIDi18NFlavorName.get(flavorID);
        return ( i18NFlavorName == null ) ? PatchConstants.FLAVOR_NAMES.get(flavorID) : i18NFlavorName;
    }

    /**
     * Chooses a help page by the configured product code, compared ignoring case; any other code
     * gets the default page.
     */
    public String getLearnMoreProductURL()
    {
        String product = ProductUrlLoader.getInstance().getValue("productcode");
        String url = "https://www.vendor.example/products/endpoint-suite/troubleshooting-package-manager-files-download-failure.html";
        if (product.equalsIgnoreCase("PMP")) {
            url = "https://www.vendor.example/patch-management/knowledge-base/troubleshooting-package-manager-files-download-failure.html";
        }
        else if (product.equalsIgnoreCase("VMP")) {
            url = "https://www.vendor.example/vulnerability-management/knowledge-base/troubleshooting-package-manager-files-download-failure.html";
        }
        return url;
    }

    /**
     * Removes local files that no longer match the flavor's current list, and runs only after the
     * last database sync succeeded. For each flavor it selects LocalOfflineMeta rows by NAME
     * against the names in OfflineMetaDataDetails. Repo-md flavors consider only repomd.xml rows
     * and remove the whole folder of each, plus every row whose name contains that folder. Other
     * flavors remove single files. Then it regenerates the affected XML and the global meta data.
     */
    public void deleteNotSupportedOM()  {
        try {
            logger.log(Level.INFO, "deleteNotSupportedOM Started");
            String clientDataParDir = DCMetaDataUtil.getInstance().getClientDataParentDir();

            DataObject reportDetailsDO = SyMUtil.getPersistence().get("PatchReportDetails", new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), "LAST_UPDATE_STATUS", 0));
            if( reportDetailsDO.isEmpty() )
            {
                logger.log(Level.INFO, "Not supported Offline meta cleanup skipped, since DBSync is not successful");
                return;
            }
            Row statusRow = reportDetailsDO.getFirstRow("PatchReportDetails");
            Boolean lastDBSyncStatus =  statusRow.getString("PARAM_VALUE").equals("dc.common.SUCCESS");
            if( !lastDBSyncStatus ) {
                logger.log(Level.INFO, "Not supported Offline meta cleanup skipped, since DBSync is not successful");
                return;
            }
            downloadRequiredFlavors = getSyncFlavors();
            ArrayList<String> filesToBeCleanedUp = new ArrayList<>();
            ArrayList<Long> localOfflineMetaCleanUp = new ArrayList<>();
            for (SyncFlavor syncFlavor : downloadRequiredFlavors) {
                ArrayList<String> latestOMFiles = new ArrayList<>();
                SelectQuery latestOfflineMetaQuery = new SelectQueryImpl(Table.getTable("OfflineMetaDataDetails"));
                latestOfflineMetaQuery.addSelectColumn(Column.getColumn("OfflineMetaDataDetails","*"));
                latestOfflineMetaQuery.setCriteria(new Criteria(Column.getColumn("OfflineMetaDataDetails", "FLAVORID"), syncFlavor.flavorID, 0));
                DataObject DO = SyMUtil.getPersistence().get(latestOfflineMetaQuery);
                Iterator iterator = DO.getRows("OfflineMetaDataDetails");
                while(iterator.hasNext())
                {
                    Row row = (Row)iterator.next();
                    latestOMFiles.add((String) row.get("NAME"));
                }


                SelectQuery sq = new SelectQueryImpl(Table.getTable("LocalOfflineMeta"));
                sq.addSelectColumn(Column.getColumn("LocalOfflineMeta","*"));
                Criteria criteria = new Criteria(Column.getColumn("LocalOfflineMeta", "NAME"), latestOMFiles.toArray(), 9);
                criteria = criteria.and(new Criteria(Column.getColumn("LocalOfflineMeta", "FLAVORID"), syncFlavor.flavorID, 0));
                if( syncFlavor.isRepoMDBased ) {
                    criteria = criteria.and(new Criteria(Column.getColumn("LocalOfflineMeta", "NAME"), "*repomd.xml", 2));
                }
                sq.setCriteria(criteria);
                DO = SyMUtil.getPersistence().get(sq);
                Iterator iterator1 = DO.getRows("LocalOfflineMeta");
                while(iterator1.hasNext())
                {
                    Row offlineMetaDetails = (Row)iterator1.next();
                    String fileName = offlineMetaDetails.getString("NAME");
                    if( syncFlavor.isRepoMDBased ) {
                        // Cuts the name at its last slash: "a/b/repodata/repomd.xml" gives
                        // "a/b/repodata". Every file under that folder and every LocalOfflineMeta
                        // row whose name contains it, of any flavor, are queued.
                        fileName = fileName.substring(0, fileName.lastIndexOf("/"));
                        String filePath = clientDataParDir + File.separator + offlineMetaDetails.getString("PATH") + fileName;
                        filesToBeCleanedUp.addAll(ApiFactoryProvider.getFileAccessAPI().getAllFilesList(filePath,  null, null));
                        DataObject localOfflineMetaDetails = DataAccess.get("LocalOfflineMeta", new Criteria(Column.getColumn("LocalOfflineMeta", "NAME"), "*"+ fileName + "*", 2));
                        Iterator itr = localOfflineMetaDetails.getRows("LocalOfflineMeta");
                        while(itr.hasNext()){
                            Row localOfflineMetaRow = (Row)itr.next();
                            localOfflineMetaCleanUp.add(localOfflineMetaRow.getLong("LOCAL_META_ID"));
                        }
                    }
                    else {
                        String filePath = clientDataParDir + File.separator + offlineMetaDetails.getString("PATH") + fileName;
                        filesToBeCleanedUp.add(filePath);
                        localOfflineMetaCleanUp.add(offlineMetaDetails.getLong("LOCAL_META_ID"));
                    }
                    syncFlavor.offlineMetaModified();
                }
            }
            // The cleanup depends on rows found, not on files found. Files are deleted before
            // their rows, then the XML is regenerated only for flavors flagged above.
            if((!localOfflineMetaCleanUp.isEmpty())) {
                for (String path : filesToBeCleanedUp) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(path);
                }
                SyMUtil.getPersistence().delete(new Criteria(new Column("LocalOfflineMeta", "LOCAL_META_ID"), localOfflineMetaCleanUp.toArray(), 8));
                for(SyncFlavor syncFlavor : downloadRequiredFlavors) {
                    if(syncFlavor.offlineMetaModified) {
                        genernateLinuxOfflineMeta(syncFlavor.flavorID, false);
                    }
                }
                DCMetaDataUtil.getInstance().generateGlobalMetaData();
                PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[]{3}, true);
            }

            logger.log(Level.INFO, "Not Supported Offline meta CleanUp Completed");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleteNotSupportedOM", e);
        }
    }

    public String fetchLinuxFlavourId()  throws SQLException {
        logger.log(Level.INFO, "Going to add or update Linux offline meta flavour ids");
        String flavourIds = "";
        Connection conn = null;
        DataSet flavourDS = null;
        try {
            SelectQuery flavourIdSq = new SelectQueryImpl(new Table("Computer"));
            Criteria platformCri = new Criteria(new Column("Computer","OS_PLATFORM"), Integer.valueOf(3), 0);
            // Only computers with MANAGED_STATUS 61 and OS_PLATFORM 3 count. IDs without an entry
            // in FLAVOR_NAMES are skipped below. An exception is rethrown as SQLException, so no
            // partial list is returned.
            Criteria managedComputerCrti = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),Integer.valueOf(61),0);
            Join familyId = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, 2);
            Join managedComputer = new Join("Computer", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            flavourIdSq.addJoin(familyId);
            flavourIdSq.addJoin(managedComputer);
            platformCri = platformCri.and(managedComputerCrti);
            flavourIdSq.setCriteria(platformCri);
            flavourIdSq.addSelectColumn((new Column("OSFamily", "OSFLAVOR_ID")).distinct());
            flavourIdSq.addSortColumn(new SortColumn("OSFamily", "OSFLAVOR_ID",true));
            conn = RelationalAPI.getInstance().getConnection();
            flavourDS = RelationalAPI.getInstance().executeQuery(flavourIdSq, conn);
            if (flavourDS != null) {
                while (flavourDS.next()) {
                    Integer flavorId = Integer.parseInt(flavourDS.getValue(1).toString());
                    if(! (PatchConstants.FLAVOR_NAMES.containsKey(flavorId)) ) { continue; }
                    // Adds a comma before every ID but the first. For example, rows 16 and 128
                    // give "16,128", and no rows give "".
                    flavourIds += (flavourIds.equals( "" )) ? ("") : (",");
                    flavourIds += flavorId.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            // The connection and the data set are both closed in finally, whether the query
            // succeeded or threw.
            if (conn != null) {
                conn.close();
            }
            if(flavourDS != null){
                flavourDS.close();
            }
        }
        logger.log(Level.INFO, "The updated flavour ids are " + flavourIds);
        return flavourIds;
    }

    /**
     * Looks up by NAME only and takes the first matching row. Returns milliseconds, or 0 when
     * there is no row or the query fails.
     */
    public long getOfflineMetaModifiedTime(String name){
        long lastModifiedTime = 0;
        try
        {
            SelectQuery query =  new SelectQueryImpl(Table.getTable("LocalOfflineMeta"));
            query.addSelectColumn(Column.getColumn("LocalOfflineMeta","*"));
            Criteria criteria =new Criteria(Column.getColumn("LocalOfflineMeta","NAME"),name,0);
            query.setCriteria(criteria);
            Persistence perAPI = SyMUtil.getPersistence();
            DataObject dobj = perAPI.get(query);
            if(!dobj.isEmpty()){
                Row metaRow = dobj.getRow("LocalOfflineMeta");
                lastModifiedTime = (long)metaRow.get("LAST_MODIFIED_TIME");
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Caught exception while retrieving values in  LocalOfflineMeta table , name :"+name +" from DB",ex);
        }
        return lastModifiedTime;
    }

    /**
     * Inserts or updates a LocalOfflineMeta row. The casts below require NAME, PATH and the
     * checksums as String, times as Long and IDs as Integer. For the listed repo-md flavors, a
     * data file matches an older row by folder and suffix rather than by exact name. The renamed
     * file then replaces the old row, and the old file is deleted from disk. Exceptions are only
     * printed.
     */
    public void addOrUpdateOfflineMetaDetails(Properties metaDetails)
    {
        try
        {
            String metaName = (String)metaDetails.get("NAME");
            String metaDownloadPath = (String)metaDetails.get("PATH");
            long modifiedTime = (long)metaDetails.get("LAST_MODIFIED_TIME");
            long downloadedTime = (long)metaDetails.get("DOWNLOADED_TIME");
            int flavorID = (int)metaDetails.get("FLAVORID");
            int productID = (int)metaDetails.get("PRODUCTID");
            String checksum = (String)metaDetails.get("CHECKSUM");
            String checksumType = (String)metaDetails.get("CHECKSUM_TYPE");

            Criteria nameCriteria = new Criteria(Column.getColumn("LocalOfflineMeta","NAME"),metaName,0);
            if( (flavorID == 16
                    || flavorID == 32
                    || flavorID == 128
                    || flavorID == 512
                    || flavorID == 1024
                    || flavorID == 2048) && !metaName.endsWith("repomd.xml")) // offline meta of these flavors is based on repomd.xml
            {
                String regPrefix = metaName.substring(0, metaName.lastIndexOf('/') + 1);
                String regSuffix = metaName.substring(metaName.lastIndexOf('/') + 1);

                if(regSuffix.contains("-")){
                    regSuffix = regSuffix.substring(regSuffix.lastIndexOf("-"));
                }

                if(flavorID == 32) {
                    regSuffix = regSuffix.concat("*");
                }
                String metaReg = regPrefix.concat("*").concat(regSuffix);
                nameCriteria = new Criteria(Column.getColumn("LocalOfflineMeta","NAME"),metaReg,2);
                nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("LocalOfflineMeta","NAME"),"*repomd.xml", 3));
            }
            Criteria pathCriteria = new Criteria(Column.getColumn("LocalOfflineMeta","PATH"),metaDownloadPath,0);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("LocalOfflineMeta",nameCriteria.and(pathCriteria));
            if(!dataObject.isEmpty()) {
                // If several rows match, only the first returned is updated.
                Row metaRow = dataObject.getRow("LocalOfflineMeta");
                String fileToDelete = (String)metaRow.get("PATH") + (String)metaRow.get("NAME");
                String newFile = metaDownloadPath + metaName;
                metaRow.set("NAME", metaName);
                metaRow.set("LAST_MODIFIED_TIME", modifiedTime);
                metaRow.set("DOWNLOADED_TIME", downloadedTime);
                metaRow.set("CHECKSUM", checksum);
                metaRow.set("CHECKSUM_TYPE", checksumType);
                dataObject.updateRow(metaRow);
                persistence.update(dataObject);

                // The old file is deleted only when its PATH plus NAME differs from the new one.
                // Its path is resolved under the client-data parent folder with '/' turned into
                // the local separator.
                if(!newFile.equals(fileToDelete))
                {
                    String absfilename=DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + fileToDelete.replaceAll("/", Matcher.quoteReplacement(File.separator));
                    if(ApiFactoryProvider.getFileAccessAPI().isFileExists(absfilename))
                    {
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(absfilename);
                    }

                }
            }
            else {
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row metaRow = new Row("LocalOfflineMeta");
                metaRow.set("NAME", metaName);
                metaRow.set("PATH", metaDownloadPath);
                metaRow.set("LAST_MODIFIED_TIME", modifiedTime);
                metaRow.set("FLAVORID", flavorID);
                metaRow.set("DOWNLOADED_TIME", downloadedTime);
                metaRow.set("PRODUCTID", productID);
                metaRow.set("CHECKSUM", checksum);
                metaRow.set("CHECKSUM_TYPE", checksumType);
                dataObject.addRow(metaRow);
                SyMUtil.getPersistence().add(dataObject);
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Compares the flavors that have an offline-meta folder on disk with a fresh network list,
     * which is also saved. Flavors no longer in the network lose their folder and all their
     * LocalOfflineMeta rows. For example, folders for "4,16," with network "16" delete flavor 4;
     * split drops the trailing empty piece. deleteNotSupportedOM then runs in every case unless an
     * exception is thrown first.
     */
    public void deleteNonUsedOfflineMeta() {
        try {
            List deletedFlavours = new ArrayList();
            String flavorDownloadedStr = fetchLinuxOfflineMetasPresent();
            if ( flavorDownloadedStr!= null && !flavorDownloadedStr.isEmpty())
            {
                String flavorsInNetworkStr = fetchLinuxFlavourId();
                setOfflineMetaParam("FLAVORS_IN_NETWORK", flavorsInNetworkStr);

                List flavorDownloadedArr = Arrays.asList(flavorDownloadedStr.split(","));
                List flavorInNetworkArr = Arrays.asList(flavorsInNetworkStr.split(","));

                for(int iterator=0 ; iterator < flavorDownloadedArr.size() ; iterator++)
                {
                    String flavour = (String) flavorDownloadedArr.get(iterator);
                    if(!flavorInNetworkArr.contains(flavour))
                    {
                        deleteOfflineMetaFolders(Integer.parseInt(flavour));
                        deletedFlavours.add(Integer.parseInt(flavour));
                        logger.log(Level.INFO, "Offline meta deleted flavor - {0}",new Object[] { flavour });
                    }
                }
                if ( deletedFlavours != null && !deletedFlavours.isEmpty())
                {
                    updateLocalOfflineMetaDB(deletedFlavours);
                }
            }
            deleteNotSupportedOM();
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleteNonUsedOfflineMeta", e);
        }
    }

    /**
     * Lists the IDs of flavors whose offline-meta folder exists, each followed by a comma, for
     * example "4,16,". One flavor name is excluded. Errors are printed and the IDs collected so
     * far are returned.
     */
    private static String fetchLinuxOfflineMetasPresent() {
        String flavours = "";
        try {

            for (Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
                String flavorName = entry.getValue();
                Integer flavorID = entry.getKey();
                if (flavorName == "redhat") {
                    continue;
                }
                String filePath = DCMetaDataUtil.getInstance().getClientDataDir()
                        + File.separator + "patch-resources" + File.separator + "linux"
                        + File.separator + flavorName + File.separator + "offline-meta"
                        + File.separator;

                if (ApiFactoryProvider.getFileAccessAPI().isDirectory(filePath)) {
                    flavours += flavorID + ",";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flavours;
    }

    /**
     * Removes every LocalOfflineMeta row of the given flavors in one delete; failures are only
     * printed.
     */
    private static void updateLocalOfflineMetaDB(List deletedFlavours){
        try {
            Criteria deleteCri = new Criteria(new Column("LocalOfflineMeta", "FLAVORID"), deletedFlavours.toArray(), 8);
            DataAccess.delete(deleteCri);
            logger.log(Level.INFO, "Local Offline Meta Table Updated Successfully");
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the flavor's offline-meta folder when it exists. For flavor 128 outside MSP it also
     * hides the message that checkAndInitiateOfflineMetaDownload may have shown.
     */
    private static void deleteOfflineMetaFolders(int deletedFlavourId) {
        logger.log(Level.INFO, "Going to delete offline meta folders of flavor " + deletedFlavourId);
        String folderName = PatchConstants.FLAVOR_NAMES.get(deletedFlavourId);
        if(folderName == null){
            logger.log(Level.INFO, "Invalid delete Flavor ID Value: " + deletedFlavourId);
        }
        String offlineDirPath = DCMetaDataUtil.getInstance().getClientDataDir()
                + File.separator + "patch-resources" + File.separator + "linux"
                + File.separator + folderName + File.separator + "offline-meta"
                + File.separator;
        try {
            if(ApiFactoryProvider.getFileAccessAPI().isDirectory(offlineDirPath))
            {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(offlineDirPath);
                if(!CustomerInfoUtil.getInstance().isMSP())
                {
                    if( deletedFlavourId == 128 )
                    {
                        MessageProvider.getInstance().hideMessage("SUSE_PATCH_SCAN_MSG");
                    }
                }
                logger.log(Level.INFO, "Deleted the folder path from " + offlineDirPath );
            }
            else {
                logger.log(Level.INFO, "Invalid Offline Meta Path");
            }
        }
        catch ( Exception e ) { logger.log(Level.SEVERE, "Exception in deleteOfflineMetaFolders",e);}
    }

    /**
     * Writes every LocalOfflineMeta row of the flavor into
     * client-data/patch-resources/<name>-offline-meta.xml under root linux-offline-meta, with
     * times in seconds. It then registers the file with its SHA256 checksum in the global meta
     * data. For flavor name x, the file is "x-offline-meta.xml" and the key is "xofflinedetail".
     * An unknown flavor ID stops with a warning. Global meta data is regenerated only when asked.
     */
    public void genernateLinuxOfflineMeta(int flavour_id, boolean generateGlobalMeta) {
        String flvrName = null;
        String xmlFilePath = DCMetaDataUtil.getInstance().getClientDataDir()
                + File.separator + "patch-resources" + File.separator;

        flvrName = PatchConstants.FLAVOR_NAMES.get(flavour_id);
        if(flvrName == null){
            logger.log(Level.WARNING,"genernateLinuxOfflineMeta failed due to flavorname is null for flavour_id : " + flavour_id);
            return;
        }
        String filename = flvrName + "-offline-meta.xml";
        xmlFilePath = xmlFilePath + File.separator + filename;
        String dataKey = flvrName + "offlinedetail";
        try {
            DataObject metaDataDO = SyMUtil.getPersistence().get("LocalOfflineMeta", new Criteria(Column.getColumn("LocalOfflineMeta", "FLAVORID"), flavour_id, 0));
            // The seconds conversion changes only this in-memory DataObject, which is not written
            // back here, so the table keeps milliseconds.
            metaDataDO = updateOfflineModifiedTimeToSeconds(metaDataDO);
            DCMetaDataUtil.getInstance().generateXMLFile(metaDataDO, xmlFilePath, "linux-offline-meta");
            String checksumType = "SHA256";
            String checksum = PatchUtil.getInstance().getCheckSumByType(xmlFilePath, checksumType);
            logger.log(Level.INFO, "genernateLinuxOfflineMeta File generated : " + xmlFilePath);
            Properties metaDataProps = new Properties();
            metaDataProps.put("DATA_KEY", dataKey);
            metaDataProps.put("DATA_FILE_NAME", filename);
            metaDataProps.put("ORDER_OF_REPLICATION", 1);
            metaDataProps.put("DATA_STATUS", 0);
            metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
            metaDataProps.put("PLATFORM", 3);
            metaDataProps.put("CHECKSUM_TYPE", checksumType);
            metaDataProps.put("CHECKSUM", checksum);
            DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData(metaDataProps);
            if( generateGlobalMeta )
            {
                DCMetaDataUtil.getInstance().generateGlobalMetaData();
                PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[]{3}, true);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in genernateLinuxOfflineMeta ",ex);
        }
    }

    /**
     * Integer division of each row's milliseconds, for example 1500000 gives 1500. Errors are
     * printed and the object is returned as far as it was converted.
     */
    private static DataObject updateOfflineModifiedTimeToSeconds(DataObject actualDO) {
        try {
            Iterator rowIterator = actualDO.getRows("LocalOfflineMeta");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                Long time = (Long) row.get("LAST_MODIFIED_TIME");
                row.set("LAST_MODIFIED_TIME", (time / 1000));
                actualDO.updateRow(row);
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return actualDO;
    }

    /**
     * Lists the nine supported flavors with their options: auth token, repo-md, allowed types and
     * excluded types. Only those also in the network list are returned, in this table's order, not
     * the network's. For example, a network of [16, 4] gives flavors 4 then 16. No match returns
     * an empty list, and the download loop does nothing.
     */
    public ArrayList<SyncFlavor> getSyncFlavors(){
        ArrayList<SyncFlavor> supportedFlavors = new ArrayList<SyncFlavor> ();

        supportedFlavors.add(new SyncFlavor(4, false, false, null, null));
        supportedFlavors.add(new SyncFlavor(8, false, false, null, null));
        supportedFlavors.add(new SyncFlavor(16, false, true, null, new String[]{"primary_db", "filelists_db"}));
        supportedFlavors.add(new SyncFlavor(128, true, true, new String[]{"primary"}, null));
        supportedFlavors.add(new SyncFlavor(256, false, false, null, null));
        supportedFlavors.add(new SyncFlavor(512, false, true, null, new String[] {"primary_db", "filelists_db", "other_db"}));
        supportedFlavors.add(new SyncFlavor(1024, false, true, null, new String[] {"primary_db", "filelists_db", "other_db"}));
        supportedFlavors.add(new SyncFlavor(32, false, true, null, new String[] {"primary_db", "filelists_db", "other_db"}));
        supportedFlavors.add(new SyncFlavor(2048, false, true, null, new String[] {"primary_db", "filelists_db", "other_db"}));

        ArrayList<Integer> flavorsInNetwork = getFlavorsInNetwork();
        logger.log(Level.INFO, "Flavors in network - {0}", new Object[] {flavorsInNetwork});

        ArrayList<SyncFlavor> downloadRequiredFlavors = new ArrayList<>();
        for (SyncFlavor syncFlavor : supportedFlavors) {
            if(flavorsInNetwork.contains(syncFlavor.flavorID)) {
                downloadRequiredFlavors.add(syncFlavor);
            }
        }

        if(downloadRequiredFlavors.size() == 0) {
            logger.log(Level.INFO, "Zero flavors found in network, so skipping offline-meta download");
        }

        return downloadRequiredFlavors;
    }
}
