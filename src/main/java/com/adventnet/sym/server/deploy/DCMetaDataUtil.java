/*
 * Keeps the records and files that tell agents and distribution servers which meta data to fetch:
 * ClientMetaData rows per domain and key, CustomerMetaData and its params per customer,
 * MetaDataParams, MasterRepository, GlobalMetaData, and the agent settings and custom group files.
 * Most writers pick a relative folder for a key and a file name from getMetaDataFileNameForKey,
 * then add the row when the lookup is empty or update it, stamping the time in seconds. Domain
 * updates end by touching the domain's MasterRepository entry, and parameter changes end by
 * regenerating master meta data through inherited methods. Shared writes run inside
 * FairLockInvocationHandler.execute, locked on this instance or on MASTER_REPOSITORY_LOCK, and
 * most failures are logged rather than thrown.
 */
package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterConstants;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.util.QueryWrapperDBUtil;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.webclient.admin.som.BranchOfficeWebclientUtil;
import com.me.dc.core.featureflags.SoMFlags;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.SoMCustomGroupUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import org.apache.commons.io.FileUtils;
import com.me.devicemanagement.framework.server.util.query.basics.EcQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.patch.util.GlobalMetaDataConstants;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MeAgentServerConstants;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.devicemanagement.framework.addons.AddOnConstants;
import com.me.devicemanagement.framework.server.cache.CacheAccess;

/**
 * Members used here but not declared here come from DCMetaDataUtilCore or DCMetaDataApi. These
 * include logger, cglogger, xmlCreationLogger, getClientDataDir, getClientDataDirRelative,
 * generateXML, getXMLFilePathForDomain, MASTER_REPOSITORY_LOCK and the DS_*_DATA replication
 * orders. The class holds no state besides the singleton and constants, so its real state is the
 * database rows and files it writes.
 */
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

    /**
     * The shared instance, created lazily by getInstance. Some methods below still build throwaway
     * instances with new DCMetaDataUtil() to reach path helpers, so this field is not the only
     * instance in use.
     */
    public static DCMetaDataUtil cfgUtil = null;

    // Static constants
    public static final Integer UPLOAD_PATCHES_DATA = 101;
    public static final Integer OS_DETECTION_DATA = 100;
    /**
     * These RW keys are the same strings addOrUpdateMetaData builds for collections that use a
     * replication window. For example, ComputerMetaDataRW maps to computer-rw.xml in
     * getMetaDataFileNameForKey.
     */
    public static final String COMPUTER_META_DATA_RW = "ComputerMetaDataRW"; //No I18N
    public static final String COMPUTER_MAC_META_DATA_RW = "ComputerMacMetaDataRW"; //No I18N
    public static final String COMPUTER_LINUX_META_DATA_RW = "ComputerLinuxMetaDataRW"; //No I18N
    /**
     * addOrUpdateCustomerMeta places RedhatCertDetails in the customer's patch/redhat-settings
     * folder, and getMetaDataFileNameForKey names the file redhat-cert-details.json.
     */
    public static final String REDHAT_CERT_DETAILS = "RedhatCertDetails"; //No I18N
    public static final String LINUX_PATCH_DB_SETTINGS = "linuxpatchdbsettings"; //No I18N
    /**
     * The three folder names below are the same literals that addOrUpdateMetaData and
     * addOrUpdateMasterRepository append to the customer's relative client data folder. They serve
     * whitelist-details, device-policy-meta-data and the three audit-settings keys.
     */
    public static final String DEVICE_WHITELISTS_DIR_NAME  = "device-whitelists"; //No i18n
    public static final String DEVICE_POLICY_DIR_NAME = "devicecontrol-policy"; //No i18n
    public static final String DEVICE_SETTINGS_FOLDER_NAME = "dcm-settings"; //NO I18N
    /**
     * addOrUpdateCustomerMeta stores Addons-Status in the customer's own folder, with the file
     * name AddOnConstants.meta_FILE.
     */
    public static final String ADDON_STATUS_CHANGE = "Addons-Status"; //No I18N

    /* Meta data keys for addon repository */
    public static final String BSP_ADDON_STATUS_CHANGE = "BSPAddOnStatusChange"; //No I18N
    public static final String APPCTRL_ADDON_STATUS_CHANGE = "AppCtrlAddOnStatusChange"; //No I18N
    /**
     * ACMMacComputerMetaData resolves to computer-ac-mac.xml. The two add-on status keys above are
     * master repository names whose directory is stored exactly as passed.
     */
    public static final String MAC_COMPUTER_AC_META_DATA = "ACMMacComputerMetaData"; //No I18N
    public static final String MANUAL_APPROVAL_ENABLED = "ManualApproveEnabled"; //No i18n
    /**
     * The same build number that canSupportXpDs writes as a literal when it checks
     * DCServerBuildHistory; change both together.
     */
    public static final int APACHE_UPGRADED_BUILD_NUMBER = 100229;

	/**
	 * A separate logger for the per-domain and per-collection meta data writers, so their start
	 * and success lines can be followed apart from the inherited general logger.
	 */
	private static final Logger METADATA_LOGGER = Logger.getLogger("MetaDataLogger");

    /**
     * DLPComputerMetaData maps to computer-dlp.xml. DLPAddOnStatusChange, like the other status
     * keys, keeps the repository directory it is given.
     */
    public static final String DLP_ADDON_STATUS_CHANGE = "DLPAddOnStatusChange"; //No I18N
    public static final String COMPUTER_DLP_META_DATA = "DLPComputerMetaData"; //No i18n

    /**
     * The same product property name that getServerBuildVersion reads when its cache holds no
     * build version.
     */
    public static final String PRODUCT_VERSION = "productversion";

    /**
     * SSPSettings is the master repository name whose branch in addOrUpdateMasterRepository forces
     * the file name ssp-settings.json and the customer's relative folder, matching the two
     * constants around it.
     */
    public static final String SSP_SETTINGS_META_DATA_KEY = "ssp-settings"; //NO I18N
    public static final String SSP_SETTINGS_MASTER_REPO = "SSPSettings"; //No i18n
    public static final String SSP_SETTINGS_FILE_NAME = "ssp-settings.json"; //No i18n
    /**
     * The four declined keys share the customer's patch/declined-threats folder in
     * addOrUpdateCustomerMeta. Only declined-risk-sw gets a file name that differs from its key:
     * declined-vm-applications.xml.
     */
    public static final String DECLINED_VULNERABILITIES = "declined-vulnerabilities"; //No i18n
    public static final String DECLINED_HARDENING = "declined-hardening"; //No i18n
    public static final String DECLINED_RISK_SW =  "declined-risk-sw"; //NO I18N
    public static final String DECLINED_MISCONFIGURATION = "declined-misconfiguration"; //No I18N
    public static final String WINDOWSGLOBALMETADATA = "WindowsGlobalMetaData";  //No I18N
    public static final String MACGLOBALMETADATA = "MacGlobalMetaData";       //No I18N
    public static final String LINUXGLOBALMETADATA = "LinuxGlobalMetaData";   //No I18N

    /**
     * Synchronized so that two first callers cannot each create an instance. Every later call also
     * takes the class lock before returning the field.
     */
    public static synchronized DCMetaDataUtil getInstance() {
        if(cfgUtil == null) {
            cfgUtil = new DCMetaDataUtil();
        }
        return cfgUtil;
    }

    /**
     * Reads the flag dswebsettingschanged from ds-data/dswebsettingschangedstatus.conf under the
     * client data folder. When it reads true, the method stamps the master meta data param
     * DsWebSettingsInfoChanged with the current milliseconds for the customer or customers chosen
     * below. It then writes the flag back as false, so the next call does nothing until something
     * sets the flag again. Read or write failures are logged at INFO and nothing is thrown.
     */
    public void updateDsWebSettingsMetaData()
    {
        String clientDataFolderPath = DCMetaDataUtil.getInstance().getClientDataDir();
            String dsWebSettingsChangedStatusFile = clientDataFolderPath + File.separator + "ds-data" + File.separator + "dswebsettingschangedstatus.conf";
        try
        {
            Properties dsWebSettingsChangedProperties = new Properties();
            // try-with-resources closes the stream even when load fails. If reading fails, the
            // outer catch logs it and nothing is stamped.
            try (InputStream dsWebSettingsIn = ApiFactoryProvider.getFileAccessAPI().readFile(dsWebSettingsChangedStatusFile)) {
                dsWebSettingsChangedProperties.load(dsWebSettingsIn);
            }
            String fileChangeStatus = dsWebSettingsChangedProperties.getProperty("dswebsettingschanged");
            logger.log(Level.INFO,"Is DswebSettingsFileChanged  {0}" + fileChangeStatus);

            // getProperty returns null when the key is absent, and the equals call then throws
            // into the outer catch. Only the exact lower-case string true starts the update.
            if (fileChangeStatus.equals("true"))
            {
                try 
                {
                    Boolean isMSP=CustomerInfoUtil.getInstance().isMSP();
                    // A non-MSP server stamps only the customer whose CUSTOMER_NAME is
                    // DC_CUSTOMER. When no such row exists nothing is stamped, yet the flag below
                    // is still reset.
                    if(!isMSP){
                    SelectQuery getCidQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
						getCidQuery.addSelectColumn(new Column("CustomerInfo", "*"));
                    Criteria defaultCustCri = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), "DC_CUSTOMER", 0);
                    getCidQuery.setCriteria(defaultCustCri);
                    DataObject defaultCustomerDO = SyMUtil.getPersistence().get(getCidQuery);
                    if(!defaultCustomerDO.isEmpty()){
                    Row customerInfoFRow = defaultCustomerDO.getFirstRow("CustomerInfo");
                    Long defaultCustomerId = new Long(customerInfoFRow.get("CUSTOMER_ID").toString());
                    DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DsWebSettingsInfoChanged", System.currentTimeMillis() + "", defaultCustomerId);
                    }
                    } else {
                    // MSP servers stamp every id from getCxIdsWithMspFilter(0). The time is read
                    // per customer, so two customers can differ by a few milliseconds. An empty
                    // array stamps none but still resets the flag.
                    Long[] customerIds = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
                        for (Long customerId : customerIds) {
                            DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DsWebSettingsInfoChanged", System.currentTimeMillis() + "", customerId);
                        }
                    }
                        logger.log(Level.INFO,"DsWebSettings data parameter updated successfully {0}");

                        //resetting the flag dswebsettingschanged as false 
                        Properties changedProps= new Properties();
                        // The flag is reset only after stamping. A SyMException from the stamping
                        // jumps to the catch below before this point, so the file keeps true and
                        // the next call tries again.
                        changedProps.put("dswebsettingschanged","false");
                        FileAccessUtil.storeProperties(changedProps , dsWebSettingsChangedStatusFile, false);
logger.log(Level.INFO,"dswebsettingschanged property reset successfully!");

                } catch (com.me.devicemanagement.framework.server.exception.SyMException ex) {
                    logger.log(Level.SEVERE, "Exception in getting customer ids from db {0}", ex);   
                } 
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception in updating DS websettings Meta data" + ex);   
        }
    }
    
    /**
     * Stamps DsWebSettingsInfoChanged for one customer when the same status file says true. Unlike
     * updateDsWebSettingsMetaData, it never resets the flag. The file therefore still reads true
     * afterwards, and a later all-customer call will stamp every customer again.
     */
    public void updateDsWebSettingsMetaDataForCustomer(Long CustomerId)
    {
        String clientDataFolderPath = DCMetaDataUtil.getInstance().getClientDataDir();
            String dsWebSettingsChangedStatusFile = clientDataFolderPath + File.separator + "ds-data" + File.separator + "dswebsettingschangedstatus.conf";
        try
        {
            Properties dsWebSettingsChangedProperties = new Properties();
            try (InputStream dsWebSettingsIn = ApiFactoryProvider.getFileAccessAPI().readFile(dsWebSettingsChangedStatusFile)) {
                dsWebSettingsChangedProperties.load(dsWebSettingsIn);
            }
            String fileChangeStatus = dsWebSettingsChangedProperties.getProperty("dswebsettingschanged");
            logger.log(Level.INFO,"Is DswebSettingsFileChanged  {0}" + fileChangeStatus);

            if (fileChangeStatus.equals("true"))
            {
                try {
                    DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DsWebSettingsInfoChanged", System.currentTimeMillis() + "", CustomerId);
                } catch (com.me.devicemanagement.framework.server.exception.SyMException ex) {
                    logger.log(Level.SEVERE, "Exception in getting customer ids from db {0}", ex); 
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in updating DS websettings Meta data ",e); 
        }
    }

    /**
     * Returns only the folder name; getScriptRepositoryHome places it under a customer's client
     * data folder.
     */
    public String getScriptRepositoryDirRelative() {
        String scriptFolderName = "scripts-repository";
        return scriptFolderName;
    }

    public String getScriptRepositoryHome(Long customerId) {
        String scriptRepHome = getClientDataDir(customerId) + File.separator + getScriptRepositoryDirRelative();
        return scriptRepHome;
    }

    /**
     * The same folder name as getScriptRepositoryDirRelative, but under the server-wide client
     * data folder rather than a customer's.
     */
    public String getScriptRepositoryDir() {
        String scriptTemplateDir = getClientDataDir() + File.separator + "scripts-repository";//No I18N
        return scriptTemplateDir;
    }

    /**
     * Delegates to the ten-argument form with configId -1, so no configuration-specific key is
     * chosen and the old and new replication-window flags decide which keys are touched. The work
     * runs inside FairLockInvocationHandler.execute on this instance, and the target takes the
     * same lock again for its own body. Any exception is logged, so callers never receive the
     * declared SyMException.
     */
    public void addOrUpdateMetaData(final Long collectionId, final int collectionType, final int oldApplyType,
            final int newApplyType, final String domainNetBIOSName, final long customerID,
            final int platFormID, final Boolean oldRWType,
            final Boolean newRWType) throws SyMException {

        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                addOrUpdateMetaData(collectionId, collectionType, oldApplyType, newApplyType, domainNetBIOSName, customerID, platFormID, Integer.valueOf(-1), oldRWType, newRWType);
                return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception e) {
            METADATA_LOGGER.log(Level.WARNING,"Exception in addOrUpdateMetaData1: ", e); //No I18N
        }
    }

    /**
     * Delegates with both window flags set to Boolean.FALSE. The ten-argument form compares the
     * flags with !=, and the shared FALSE instance equals itself. So only the non-RW names are
     * touched, unless configId selects its own key.
     */
    @Override
    public void addOrUpdateMetaData(final Long collectionId, final int collectionType, final int oldApplyType,
                                    final int newApplyType, final String domainNetBIOSName, final long customerID,
                                    final int platFormID, final Integer configId) throws SyMException {

        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                addOrUpdateMetaData(collectionId, collectionType, oldApplyType, newApplyType, domainNetBIOSName, customerID, platFormID, configId, Boolean.FALSE, Boolean.FALSE);
                return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            METADATA_LOGGER.log(Level.WARNING,"Exception in addOrUpdateMetaData2: ", ex); //No I18N
        }
    }

    /**
     * Marks which domain meta data keys changed after a collection's apply type or replication
     * window changed, by calling the three-argument addOrUpdateMetaData for each affected key.
     * Keys start from the platform: 2 gives Mac names and 3 gives Linux names. A configId other
     * than -1 picks one configuration key and ignores the window flags. Otherwise the old and new
     * flags pick RW or plain names, and apply type 2 selects the AA keys. Every path touches at
     * most two keys per call.
     */
    @SuppressWarnings({"java:S3776", "java:S138"})
    public void addOrUpdateMetaData(final Long collectionId, final int collectionType, final int oldApplyType,
            final int newApplyType, final String domainNetBIOSName, final long customerID, final int platFormID,
                                    final Integer configId, final Boolean oldRWType, final Boolean newRWType) throws SyMException {
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                    String userMeta = "UserMetaData";
                    String userAAMeta = "UserAAMetaData";
                    String computerMeta = "ComputerMetaData";
                    String computerAAMeta = "ComputerAAMetaData";

                    // Platform 2 selects the Mac-named keys and 3 the Linux-named ones; any other
                    // value keeps the defaults.
                    if (platFormID == 2) {
                        userMeta = "UserMacMetaData";
                        userAAMeta = "UserMacAAMetaData";
                        computerMeta = "ComputerMacMetaData";
                        computerAAMeta = "ComputerMacAAMetaData";
                    } else if (platFormID == 3) {
                        userMeta = "UserLinuxMetaData";
                        userAAMeta = "UserLinuxAAMetaData";
                        computerMeta = "ComputerLinuxMetaData";
                        computerAAMeta = "ComputerLinuxAAMetaData";
                    }
                    // -1 is the configId that the nine-argument form passes when the change has no
                    // configuration of its own.
                    if (configId != -1) {
                        // These configIds replace only the AA keys, and only collectionType 2 or 1
                        // leads to a write. Example: configId 1902 with collectionType 1 writes
                        // BlockExecComputerMetaData and nothing else. configId 2002 on platform 2
                        // keeps ComputerMacAAMetaData, since only platforms 1 and 3 have
                        // compliance keys.
                        if (configId == 452) {
                            userAAMeta = "SSPUserMetaData";
                            computerAAMeta = "SSPComputerMetaData";
                        } else if (configId == 1902) {
                            computerAAMeta = "BlockExecComputerMetaData";
                        } else if (configId == 2002 || configId == 2003) {
                            if (platFormID == 1) {
                                computerAAMeta = "ComputerComplianceMetaData";
                            } else if (platFormID == 3) {
                                computerAAMeta = "ComputerComplianceLinuxMetaData";
                            }
                        } else if (configId == 2004) {
                            computerAAMeta = "ComputerQuarantineComplianceMetaData";
                        }
                        if (collectionType == 2) {
                            addOrUpdateMetaData(userAAMeta, customerID, domainNetBIOSName);
                        } else if (collectionType == 1) {
                            addOrUpdateMetaData(computerAAMeta, customerID, domainNetBIOSName);
                        }
                    } else if (oldRWType != newRWType) {
                        // Windows RW names are only the starting point; the branches below set
                        // both sets of names for the platform.
                        String oldUserMeta = "UserMetaDataRW";
                        String oldUserAAMeta = "UserAAMetaDataRW";
                        String oldComputerMeta = "ComputerMetaDataRW";
                        String oldComputerAAMeta = "ComputerAAMetaDataRW";

                        // Moving out of a replication window: the old names end in RW and the new
                        // names do not. For example, platform 2 moves from UserMacMetaDataRW to
                        // UserMacMetaData.
                        if (oldRWType) {
                            oldUserMeta = "UserMetaDataRW";
                            oldUserAAMeta = "UserAAMetaDataRW";
                            oldComputerMeta = "ComputerMetaDataRW";
                            oldComputerAAMeta = "ComputerAAMetaDataRW";

                            userMeta = "UserMetaData";
                            userAAMeta = "UserAAMetaData";
                            computerMeta = "ComputerMetaData";
                            computerAAMeta = "ComputerAAMetaData";
                            if (platFormID == 2) {
                                userMeta = "UserMacMetaData";
                                userAAMeta = "UserMacAAMetaData";
                                computerMeta = "ComputerMacMetaData";
                                computerAAMeta = "ComputerMacAAMetaData";

                                oldUserMeta = "UserMacMetaDataRW";
                                oldUserAAMeta = "UserMacAAMetaDataRW";
                                oldComputerMeta = "ComputerMacMetaDataRW";
                                oldComputerAAMeta = "ComputerMacAAMetaDataRW";
                            } else if (platFormID == 3) {
                                userMeta = "UserLinuxMetaData";
                                userAAMeta = "UserLinuxAAMetaData";
                                computerMeta = "ComputerLinuxMetaData";
                                computerAAMeta = "ComputerLinuxAAMetaData";

                                oldUserMeta = "UserLinuxMetaDataRW";
                                oldUserAAMeta = "UserLinuxAAMetaDataRW";
                                oldComputerMeta = "ComputerLinuxMetaDataRW";
                                oldComputerAAMeta = "ComputerLinuxAAMetaDataRW";
                            }
                        } else {
                            // Moving into a replication window: the old names are plain and the
                            // new names end in RW, for the Mac and Linux platforms as well.
                            oldUserMeta = "UserMetaData";
                            oldUserAAMeta = "UserAAMetaData";
                            oldComputerMeta = "ComputerMetaData";
                            oldComputerAAMeta = "ComputerAAMetaData";

                            userMeta = "UserMetaDataRW";
                            userAAMeta = "UserAAMetaDataRW";
                            computerMeta = "ComputerMetaDataRW";
                            computerAAMeta = "ComputerAAMetaDataRW";
                            if (platFormID == 2) {
                                userMeta = "UserMacMetaDataRW";
                                userAAMeta = "UserMacAAMetaDataRW";
                                computerMeta = "ComputerMacMetaDataRW";
                                computerAAMeta = "ComputerMacAAMetaDataRW";

                                oldUserMeta = "UserMacMetaData";
                                oldUserAAMeta = "UserMacAAMetaData";
                                oldComputerMeta = "ComputerMacMetaData";
                                oldComputerAAMeta = "ComputerMacAAMetaData";
                            } else if (platFormID == 3) {
                                userMeta = "UserLinuxMetaDataRW";
                                userAAMeta = "UserLinuxAAMetaDataRW";
                                computerMeta = "ComputerLinuxMetaDataRW";
                                computerAAMeta = "ComputerLinuxAAMetaDataRW";

                                oldUserMeta = "UserLinuxMetaData";
                                oldUserAAMeta = "UserLinuxAAMetaData";
                                oldComputerMeta = "ComputerLinuxMetaData";
                                oldComputerAAMeta = "ComputerLinuxAAMetaData";
                            }
                        }

                        // The apply type changed too, so the collection also crosses between plain
                        // and AA files. Example: a user collection moving from apply type 1 to 2
                        // and from window false to true. Here oldUserMeta is UserMetaData and
                        // userAAMeta is UserAAMetaDataRW: the file it leaves and the file it
                        // joins.
                        if (newApplyType != oldApplyType) {
                            if (collectionType == 2) {
                                if (newApplyType == 2) {
                                    addOrUpdateMetaData(oldUserMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(userAAMeta, customerID, domainNetBIOSName);
                                } else {
                                    // The new apply type is not 2, so the collection joins the new
                                    // plain file and leaves the old AA file.
                                    addOrUpdateMetaData(userMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(oldUserAAMeta, customerID, domainNetBIOSName);
                                }
                            } else if (collectionType == 1) {
                                if (newApplyType == 2) {
                                    addOrUpdateMetaData(oldComputerMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(computerAAMeta, customerID, domainNetBIOSName);
                                } else {
                                    addOrUpdateMetaData(computerMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(oldComputerAAMeta, customerID, domainNetBIOSName);
                                }
                            }
                        } else {
                            // Same apply type: only the window side differs, so the old and new
                            // versions of the same kind are touched. For example, an AA computer
                            // collection moving into a window touches ComputerAAMetaData and
                            // ComputerAAMetaDataRW.
                            if (collectionType == 2) {
                                if (newApplyType == 2) {
                                    addOrUpdateMetaData(userAAMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(oldUserAAMeta, customerID, domainNetBIOSName);
                                } else {
                                    addOrUpdateMetaData(userMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(oldUserMeta, customerID, domainNetBIOSName);
                                }
                            } else if (collectionType == 1) {
                                if (newApplyType == 2) {
                                    addOrUpdateMetaData(computerAAMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(oldComputerAAMeta, customerID, domainNetBIOSName);
                                } else {
                                    addOrUpdateMetaData(computerMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(oldComputerMeta, customerID, domainNetBIOSName);
                                }
                            }
                        }
                    } else {
                        // The window flag is unchanged. A collection inside a window uses its
                        // platform's RW names throughout; otherwise the plain names chosen at the
                        // top stay.
                        if (oldRWType) {
                            userMeta = "UserMetaDataRW";
                            userAAMeta = "UserAAMetaDataRW";
                            computerMeta = "ComputerMetaDataRW";
                            computerAAMeta = "ComputerAAMetaDataRW";

                            if (platFormID == 2) {
                                userMeta = "UserMacMetaDataRW";
                                userAAMeta = "UserMacAAMetaDataRW";
                                computerMeta = "ComputerMacMetaDataRW";
                                computerAAMeta = "ComputerMacAAMetaDataRW";
                            } else if (platFormID == 3) {
                                userMeta = "UserLinuxMetaDataRW";
                                userAAMeta = "UserLinuxAAMetaDataRW";
                                computerMeta = "ComputerLinuxMetaDataRW";
                                computerAAMeta = "ComputerLinuxAAMetaDataRW";
                            }
                        }
                        // A changed apply type touches both the plain and the AA file of the
                        // collection type, since the collection leaves one and joins the other. An
                        // unchanged apply type touches only the file for that apply type, the AA
                        // file when it is 2.
                        if (newApplyType != oldApplyType) {
                            if (collectionType == 2) {
                                addOrUpdateMetaData(userMeta, customerID, domainNetBIOSName);
                                addOrUpdateMetaData(userAAMeta, customerID, domainNetBIOSName);
                            } else if (collectionType == 1) {
                                addOrUpdateMetaData(computerMeta, customerID, domainNetBIOSName);
                                addOrUpdateMetaData(computerAAMeta, customerID, domainNetBIOSName);
                            }
                        } else {
                            if (collectionType == 2) {
                                if (newApplyType == 2) {
                                    addOrUpdateMetaData(userAAMeta, customerID, domainNetBIOSName);
                                } else {
                                    addOrUpdateMetaData(userMeta, customerID, domainNetBIOSName);
                                }
                            } else if (collectionType == 1) {
                                if (newApplyType == 2) {
                                    addOrUpdateMetaData(computerAAMeta, customerID, domainNetBIOSName);
                                } else {
                                    addOrUpdateMetaData(computerMeta, customerID, domainNetBIOSName);
                                }
                            }
                        }
                    }
                    return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception e) {
            METADATA_LOGGER.log(Level.WARNING, "Exception in addOrUpdateMetaData3: ", e); //No I18N
        }
    }

	/**
	 * Adds or updates the client meta data entry of the given key for one domain, and the domain's master repository entry.
	 * 
	 * NOTE: Please use addOrUpdateMetaData(final String metaDataKey, final long customerID, final Set<String> domainNetBIOSNameSet) to update for multiple domain at once rather than for all one by one
	 * 
	 */
	@Override
	@Deprecated
	public void addOrUpdateMetaData(final String metaDataKey, final long customerID, final String domainNetBIOSName) throws SyMException {
		// Logged before the lock is taken, so the start line appears even while the call waits for
		// the lock.
		METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: STARTED UPDATING META DATA", new Object[] {domainNetBIOSName, customerID, metaDataKey});
		try{
			// The whole read-then-write runs under the lock on this instance. The ClientMetaData
			// lookup and its add or update therefore cannot interleave with another writer that
			// uses the same lock.
			FairLockImpAPI fairLockImpAPI = object -> {
				String metaDataFilePath = "";

				// Candidate folders are all relative and start with client-data; only the one the
				// key selects is used. Most sit under the customer's id, such as
				// client-data/7/inventory/prohibited-sw for customer 7.
				String prohibitedSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "prohibited-sw";
				String uninstallSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "uninstall-sw";
				String uninstallSWNotifyPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
				String swMeteringPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "swmetering";
				String usbReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String usbAlertReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String patchPath="client-data" + File.separator + customerID + File.separator + "patch";
				String approvedPatchPath="client-data" + File.separator + customerID;
				String agentComSettingsPath="client-data" + File.separator + customerID + File.separator + "agent";
				String fileScanRulesPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "fileScanRules";
				// These four paths end in a separator and point at the shared client-data folder,
				// not at a customer's. The OS version, antivirus list, OS detection and
				// upload-patches files are therefore common to all customers.
				String OSVersionXmlPath = "client-data" + File.separator;
				String antiVirusListJSONPath = "client-data" + File.separator;
				String OSDetectionJsonPath = "client-data" + File.separator;
				String uploadPatchesJsonPath = "client-data" + File.separator;
				String invScanSetting = "client-data" + File.separator + customerID + File.separator + DCMetaDataConstants.INV_WMI_CLASSES_PATH;
				String RDSConnectDataPath = "client-data" + File.separator + customerID + File.separator + "tools";
				String agentProductModulePath="client-data" + File.separator + customerID + File.separator + "agent";
				String deletedCGXMLPath = "client-data" + File.separator + customerID;
				String bitlockerPolicyMetaPath = "client-data" + File.separator + customerID + File.separator + "bitlocker-policy";
				String bitlockerChangeRecoveryKeyPath = "client-data" + File.separator + customerID;
				String acpGlobalSettingsPath = "client-data" + File.separator + customerID + File.separator + "acp-settings";
				String agentDependenciesPath = "client-data" + File.separator + "agent-resources";
				String directivePath= "";
				// Keys are matched ignoring case and the first match wins. A key that matches none
				// falls through to the domain's own folder at the end.
				if(metaDataKey.equalsIgnoreCase("AutoUninstallSWData")){
					metaDataFilePath=prohibitedSWPath;
				} else if(metaDataKey.equalsIgnoreCase("ProhibitedSWGlobalFilter")){
					metaDataFilePath = prohibitedSWPath;
				}else if(metaDataKey.equalsIgnoreCase("ProhibitedSWData")){
					metaDataFilePath=prohibitedSWPath + File.separator + "psw-resources" ;
				}
				else if(metaDataKey.equalsIgnoreCase("InvScanData")){
					metaDataFilePath = invScanSetting;
				}else if (metaDataKey.equalsIgnoreCase("swmeter-rules")) {
					metaDataFilePath = swMeteringPath;
				} else if(metaDataKey.equalsIgnoreCase("SilentUninstallSWData")){
					metaDataFilePath=uninstallSWPath;
				}
				else if(metaDataKey.equalsIgnoreCase("SoftwareNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				}
				else if(metaDataKey.equalsIgnoreCase("usb-settings")){
					metaDataFilePath=usbReportPath;
				}
				else if(metaDataKey.equalsIgnoreCase("usb-alert-settings")){
					metaDataFilePath=usbAlertReportPath;
				}
				else if(metaDataKey.equalsIgnoreCase("DiffNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				}
				else if(metaDataKey.equalsIgnoreCase("AgentComponentSettings")){
					metaDataFilePath=agentComSettingsPath;
				}
				else if(metaDataKey.equalsIgnoreCase("InvFileScanRules")){
					metaDataFilePath=fileScanRulesPath;
				}
				else if(metaDataKey.equalsIgnoreCase("OS-Version")){
					metaDataFilePath=OSVersionXmlPath;
				}else if(metaDataKey.equalsIgnoreCase("InvAntivirusList")){
					metaDataFilePath=antiVirusListJSONPath;
				} else if(metaDataKey.equalsIgnoreCase("agent-product-modules")){
					metaDataFilePath=agentProductModulePath;
				} else if(metaDataKey.equalsIgnoreCase("OS-Detection")){
					metaDataFilePath=OSDetectionJsonPath;
				} else if (metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
					metaDataFilePath = deletedCGXMLPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-policy-meta")) {
					metaDataFilePath = bitlockerPolicyMetaPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-change-rec-key")) {
				 	metaDataFilePath = bitlockerChangeRecoveryKeyPath;
				} else if(metaDataKey.equalsIgnoreCase("whitelist-details")) {
					// These keys build the customer folder with getClientDataDirRelative instead
					// of the literal client-data/<id>, and append the directive folder.
					directivePath=File.separator+"device-whitelists";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
					directivePath = File.separator+"devicecontrol-policy";
					metaDataFilePath= getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-audit-settings") ||
						metaDataKey.equalsIgnoreCase("file-audit-settings") ||
						metaDataKey.equalsIgnoreCase("fileshadow-audit-settings"))  {
					directivePath=File.separator+"dcm-settings";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("acp-global-settings")) {
					metaDataFilePath = acpGlobalSettingsPath;
				} else if (metaDataKey.equalsIgnoreCase("edr-meta-data")) {
					// edr-meta-data is server-wide (plain client-data), while edr-policy is per
					// customer, under edr. The batch method for a domain set has neither branch.
					metaDataFilePath = "client-data";
				} else if (metaDataKey.equalsIgnoreCase("edr-policy")) {
					metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "edr";
				} else if(metaDataKey.equalsIgnoreCase("RDSConnectData")){
					metaDataFilePath = RDSConnectDataPath;
				} else {
					// Default: the domain folder, client-data/<customer>/domains/<domain in lower
					// case>. For example, domain CORP of customer 7 gives
					// client-data/7/domains/corp.
					metaDataFilePath = getDomainsPath(customerID, domainNetBIOSName);
				}

				// Finds the existing row for this key, domain and customer, if any. getMetaData
				// wraps query failures in SyMException, which reaches the outer catch and is
				// logged.
				DataObject resultDO = getMetaData(metaDataKey, domainNetBIOSName, customerID);
				String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);

				logger.log(Level.INFO, "Final MetaData File Name : {0}", new Object[]{metaDataFileName});
				// With no row yet, a new one is added through add; otherwise the found row is
				// overwritten in place and written with update. Either way MODIFIED_TIME is in
				// seconds, so 5250 ms becomes 5.
				if (resultDO.isEmpty()) {
					Row metaDataRow = new Row("ClientMetaData");
					metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
					metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
					metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNetBIOSName); //NO I18N
					metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
					metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
					metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
					resultDO.addRow(metaDataRow);
					SyMUtil.getPersistence().add(resultDO);
				} else {
					Row metaDataRow = resultDO.getRow("ClientMetaData"); //NO I18N
					metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
					metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
					metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNetBIOSName); //NO I18N
					metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
					metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
					metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
					resultDO.updateRow(metaDataRow);
					SyMUtil.getPersistence().update(resultDO);
				}
				// To insert/update the domain's master repository record.
				String domainsDir = "domains" + File.separator + domainNetBIOSName.toLowerCase(Locale.ROOT);
				// Each domain has a master repository entry named after the domain itself,
				// pointing at its meta-data.xml with replication order 300. The folder
				// domains/<lower-case name> falls to the default branch of
				// addOrUpdateMasterRepository, which prefixes the customer's relative client data
				// folder. Locale.ROOT keeps the lower-casing the same whatever the server's
				// default locale. This call takes MASTER_REPOSITORY_LOCK while the lock on this
				// instance is still held.
				addOrUpdateMasterRepository(domainNetBIOSName, domainsDir, getMetaDataFileNameForKey("metaData"), new Integer(300), customerID);
				METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: META DATA UPDATED SUCCESSFULLY", new Object[] {domainNetBIOSName, customerID, metaDataKey});
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);
		}
		catch(Exception ex) {
			METADATA_LOGGER.log(Level.SEVERE, "Caught exception while add/updating meta data for given Domain NetBIOS Name: {0} customerID: {1} | exception: {2}", new Object[] {domainNetBIOSName, customerID, ex});
		}
	}

	/**
	 * Batch form of the method above, for many domains of one customer. One query fetches every
	 * existing row, each domain's row is added or updated in memory, and one
	 * getPersistenceLite().update writes them all. One call then updates all the domains' master
	 * repository entries. Folder choice follows the single-domain chain, except that
	 * edr-meta-data, edr-policy and RDSConnectData have no branch here and so get each domain's
	 * own folder. Exceptions are logged, not thrown.
	 */
	public void addOrUpdateMetaData(final String metaDataKey, final long customerID, final Set<String> domainNetBIOSNameSet) throws SyMException {
		METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: STARTED UPDATING META DATA", new Object[] {domainNetBIOSNameSet, customerID, metaDataKey});
		// Copied to a list before the lock, so the loops and the path map use one fixed order.
		// Since it comes from a Set, it holds no duplicate names.
		List<String> domainNetBIOSNameList = new ArrayList<String>(domainNetBIOSNameSet);
		try{
			FairLockImpAPI fairLockImpAPI = obj -> {
				Map<String, String> metaDataFilePathMap = null;
				String metaDataFilePath = "";

				String prohibitedSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "prohibited-sw";
				String uninstallSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "uninstall-sw";
				String uninstallSWNotifyPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
				String swMeteringPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "swmetering";
				String usbReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String usbAlertReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String agentComSettingsPath="client-data" + File.separator + customerID + File.separator + "agent";
				String fileScanRulesPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "fileScanRules";
				String osVersionXMLPath = "client-data" + File.separator;
				String antiVirusListJSONPath = "client-data" + File.separator;
				String osDetectionJSONPath = "client-data" + File.separator;
				String invScanSetting = "client-data" + File.separator + customerID + File.separator + DCMetaDataConstants.INV_WMI_CLASSES_PATH;
				String agentProductModulePath="client-data" + File.separator + customerID + File.separator + "agent";
				String deletedCGXMLPath = "client-data" + File.separator + customerID;
				String bitlockerPolicyMetaPath = "client-data" + File.separator + customerID + File.separator + "bitlocker-policy";
				String bitlockerChangeRecoveryKeyPath = "client-data" + File.separator + customerID;
				String acpGlobalSettingsPath = "client-data" + File.separator + customerID + File.separator + "acp-settings";
				String directivePath= "";
				if(metaDataKey.equalsIgnoreCase("AutoUninstallSWData")){
					metaDataFilePath=prohibitedSWPath;
				} else if(metaDataKey.equalsIgnoreCase("ProhibitedSWGlobalFilter")){
					metaDataFilePath = prohibitedSWPath;
				} else if(metaDataKey.equalsIgnoreCase("ProhibitedSWData")){
					metaDataFilePath=prohibitedSWPath + File.separator + "psw-resources" ;
				} else if(metaDataKey.equalsIgnoreCase("InvScanData")){
					metaDataFilePath = invScanSetting;
				}else if (metaDataKey.equalsIgnoreCase("swmeter-rules")) {
					metaDataFilePath = swMeteringPath;
				} else if(metaDataKey.equalsIgnoreCase("SilentUninstallSWData")){
					metaDataFilePath=uninstallSWPath;
				} else if(metaDataKey.equalsIgnoreCase("SoftwareNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				} else if(metaDataKey.equalsIgnoreCase("DiffNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				} else if(metaDataKey.equalsIgnoreCase("usb-settings")){
					metaDataFilePath=usbReportPath;
				} else if(metaDataKey.equalsIgnoreCase("usb-alert-settings")){
					metaDataFilePath=usbAlertReportPath;
				} else if(metaDataKey.equalsIgnoreCase("InvFileScanRules")){
					metaDataFilePath=fileScanRulesPath;
				} else if(metaDataKey.equalsIgnoreCase("OS-Version")){
					metaDataFilePath=osVersionXMLPath;
				} else if(metaDataKey.equalsIgnoreCase("InvAntivirusList")){
					metaDataFilePath=antiVirusListJSONPath;
				} else if(metaDataKey.equalsIgnoreCase("agent-product-modules")){
					metaDataFilePath=agentProductModulePath;
				} else if(metaDataKey.equalsIgnoreCase("OS-Detection")){
					metaDataFilePath=osDetectionJSONPath;
				} else if (metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
					metaDataFilePath = deletedCGXMLPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-policy-meta")) {
					metaDataFilePath = bitlockerPolicyMetaPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-change-rec-key")) {
					metaDataFilePath = bitlockerChangeRecoveryKeyPath;
				} else if(metaDataKey.equalsIgnoreCase("whitelist-details")) {
					directivePath=File.separator+"device-whitelists";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
					directivePath = File.separator+"devicecontrol-policy";
					metaDataFilePath= getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-audit-settings") ||
						metaDataKey.equalsIgnoreCase("file-audit-settings") ||
						metaDataKey.equalsIgnoreCase("fileshadow-audit-settings"))  {
					directivePath=File.separator+"dcm-settings";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("acp-global-settings")) {
					metaDataFilePath = acpGlobalSettingsPath;
				} else {
					// The default case needs one folder per domain. A map from each name to
					// client-data/<customer>/domains/<lower-case name> replaces the single path,
					// and the rows below read the map when it is not null.
					metaDataFilePathMap = getDomainsPath(customerID, domainNetBIOSNameList);
				}


				DataObject resultDO = getMetaData(metaDataKey, domainNetBIOSNameList, customerID);
				String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);
				logger.log(Level.INFO, "Final MetaData File Name : {0}", new Object[]{metaDataFileName});
				for (String domainNBName : domainNetBIOSNameList) {
					// Rows for this domain are picked out of the batch result in memory, instead
					// of querying once per domain.
					Criteria crit = new Criteria(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName, 0, false);
					Criteria criteria = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), metaDataKey, 0, false);
					Criteria custCri = new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID, 0, false);
					criteria = criteria.and(crit).and(custCri);
					DataObject tempDo = resultDO.getDataObject("ClientMetaData", criteria);
					if (tempDo.isEmpty()) {
						Row metaDataRow = new Row("ClientMetaData");
						metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
						metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
						metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNBName); //NO I18N
						metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
						if(metaDataFilePathMap != null){
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePathMap.get(domainNBName)); //NO I18N
						}else{
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
						}
						metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
						resultDO.addRow(metaDataRow);
					} else {
						Row metaDataRow = tempDo.getRow("ClientMetaData", criteria); //NO I18N
						metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
						metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
						metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNBName); //NO I18N
						metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
						if(metaDataFilePathMap != null){
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePathMap.get(domainNBName)); //NO I18N
						}else{
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
						}
						metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
						resultDO.updateRow(metaDataRow);
					}
				}
				// A single update writes both the rows added and the rows changed in the loop
				// above.
				SyMUtil.getPersistenceLite().update(resultDO);

				// To insert/update the domains' master repository records.
				List<List<Object>> domainsDetailsList = new ArrayList<List<Object>>();
				// Each inner list is positional, in the order the list form of
				// addOrUpdateMasterRepository reads it: 0 is the repository name (the domain), 1
				// its folder, 2 meta-data.xml, 3 order 300.
				for (String domainNetBIOSName : domainNetBIOSNameList) {
					List<Object> list = new ArrayList<Object>();
					list.add(domainNetBIOSName);
					list.add("domains" + File.separator + domainNetBIOSName.toLowerCase(Locale.ROOT));
					list.add(getMetaDataFileNameForKey("metaData"));
					list.add(new Integer(300));
					domainsDetailsList.add(list);
				}
				addOrUpdateMasterRepository(domainsDetailsList, customerID);
				METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: META DATA UPDATED SUCCESSFULLY", new Object[] {domainNetBIOSNameSet, customerID, metaDataKey});
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);
		}
		catch(Exception ex) {
			METADATA_LOGGER.log(Level.SEVERE, "Caught exception while add/updating meta data for given Domain NetBIOS Name: {0} customerID: {1} | exception: {2}", new Object[] {domainNetBIOSNameList, customerID, ex});
		}
	}

	/**
	 * Shorthand for all customers: a null customerID adds no customer criterion.
	 */
	private void updateMetaDataParams(String paramName, String paramValue, boolean managedDomainsOnly) throws SyMException {
		updateMetaDataParams(paramName, paramValue, null, managedDomainsOnly);
	}

	/**
	 * Sets MD_PARAM_VALUE on the existing paramName rows of every domain resource of type 5 that
	 * has a ManagedDomain row. It can be limited to domains with managed computers and to one
	 * customer. The domains come from a derived table joined to MetaDataParams on both name and
	 * customer, so a domain name reused by two customers updates only the matching customer's row.
	 * Rows that do not exist are left for addMetadataParams. Failures are logged only.
	 */
	private void updateMetaDataParams(String paramName, String paramValue, Long customerID, boolean managedDomainsOnly) throws SyMException {
		try {
			logger.log(Level.FINE, "Inside Update Metadataparams");
			SelectQuery domainListQuery = new SelectQueryImpl(Table.getTable("Resource"));
			domainListQuery.addJoin(new Join("Resource", "ManagedDomain",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			Criteria resTypeCri = new Criteria(Column.getColumn("Resource",
					"RESOURCE_TYPE"), 5, QueryConstants.EQUAL);
			if (managedDomainsOnly) {
				resTypeCri = resTypeCri.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL));
			}
			if (customerID != null) {
				Criteria customerTypeCri = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				resTypeCri = resTypeCri.and(customerTypeCri);
			}
			domainListQuery.addSelectColumn(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"));
			domainListQuery.addSelectColumn(Column.getColumn("Resource",
					"CUSTOMER_ID"));
			domainListQuery.setCriteria(resTypeCri);
			DerivedTable domailListDT = new DerivedTable("Resource",
					domainListQuery);
			UpdateQuery updateMetaDataQuery = new UpdateQueryImpl(
					"MetaDataParams");
			Join join = new Join(Table.getTable("MetaDataParams"), domailListDT,
					new String[] { "DOMAIN_NETBIOS_NAME", "CUSTOMER_ID" }, new String[] { "DOMAIN_NETBIOS_NAME",
							"CUSTOMER_ID" }, Join.INNER_JOIN);
			updateMetaDataQuery.addJoin(join);
			Criteria c = new Criteria(new Column("MetaDataParams",
					"MD_PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
			updateMetaDataQuery.setCriteria(c);
			updateMetaDataQuery.setUpdateColumn("MD_PARAM_VALUE", paramValue);
			SyMUtil.getPersistence().update(updateMetaDataQuery);
			logger.log(Level.INFO, "Updated metadataparams table successfully for paramName : "+ paramName +" paramValue : "+ paramValue+ " customerId :"+customerID);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while updating metadataparams",
					e);
		}
	}

	/**
	 * Shorthand for all customers.
	 */
	private void addMetadataParams(String paramName,String paramValue,boolean managedDomainsOnly) throws SyMException {
		addMetadataParams(paramName, paramValue,null, managedDomainsOnly);
	}

	/**
	 * Adds a paramName row for each domain resource that has none yet, using the same domain
	 * filters as updateMetaDataParams. The left join with the param's rows and the null test on
	 * its domain name keep only domains without a row. Each such domain is checked again with a
	 * direct get before its row is added, and each row is added with its own add call. Failures
	 * are logged only.
	 */
	private void addMetadataParams(String paramName,String paramValue,Long customerID, boolean managedDomainsOnly) throws SyMException {
		try{
			logger.log(Level.FINE, "Inside Add Metadataparams for domains not present in table");
			SelectQuery subquery = new SelectQueryImpl(Table
					.getTable("MetaDataParams"));
			Criteria paramnamecrit = new Criteria(Column.getColumn(
					"MetaDataParams", "MD_PARAM_NAME"), paramName,
					QueryConstants.EQUAL);
			subquery.addSelectColumn(Column.getColumn("MetaDataParams",
					"DOMAIN_NETBIOS_NAME"));
			subquery.addSelectColumn(Column.getColumn("MetaDataParams",
					"CUSTOMER_ID"));
			subquery.addSelectColumn(Column.getColumn("MetaDataParams",
					"MD_PARAM_NAME"));
			subquery.setCriteria(paramnamecrit);
			DerivedTable metaDataParamsDT = new DerivedTable("MetaDataParams",
					subquery);
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "ManagedDomain",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			// left join with a null match keeps only domains that have no row for this param yet
			query.addJoin(new Join(Table.getTable("Resource"), metaDataParamsDT,
					new String[] { "DOMAIN_NETBIOS_NAME", "CUSTOMER_ID" }, new String[] { "DOMAIN_NETBIOS_NAME",
							"CUSTOMER_ID" }, Join.LEFT_JOIN));
			Criteria resTypeCri = new Criteria(Column.getColumn("Resource",
					"RESOURCE_TYPE"), 5, QueryConstants.EQUAL);
			resTypeCri = resTypeCri.and(new Criteria(Column.getColumn(
					"MetaDataParams", "DOMAIN_NETBIOS_NAME"), null,
					QueryConstants.EQUAL));
			if (managedDomainsOnly) {
				resTypeCri = resTypeCri.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL));
			}
			if (customerID != null) {
				Criteria customerTypeCri = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				resTypeCri = resTypeCri.and(customerTypeCri);
			}
			query.addSelectColumn(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"));
			query.addSelectColumn(Column.getColumn("Resource",
					"CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("MetaDataParams",
					"DOMAIN_NETBIOS_NAME"));
			query.setCriteria(resTypeCri);
			DMDataSetWrapper ds = null;
			ds = DMDataSetWrapper.executeQuery(query);
			String domain_netbios_name = null; 
			Long customer_id = null; 
			while (ds.next()) {
				domain_netbios_name = (String) ds.getValue("DOMAIN_NETBIOS_NAME");
				customer_id = (Long) ds.getValue("CUSTOMER_ID");
				Criteria criteria = new Criteria(Column.getColumn(
						"MetaDataParams", "DOMAIN_NETBIOS_NAME"),
						domain_netbios_name, QueryConstants.EQUAL, false);
				Criteria pnCri = new Criteria(Column.getColumn(
						"MetaDataParams", "MD_PARAM_NAME"),
						paramName, QueryConstants.EQUAL, false);
				Criteria custCri = new Criteria(Column.getColumn(
						"MetaDataParams", "CUSTOMER_ID"), customer_id,QueryConstants.EQUAL);
				criteria = criteria.and(pnCri).and(custCri);
				// A row added after the batch query ran is found here and is not added a second
				// time.
				DataObject mdDO = SyMUtil.getPersistence().get("MetaDataParams",
						criteria);
				if (mdDO.isEmpty()) {
					Row metaDataRow = new Row("MetaDataParams");
					metaDataRow.set("CUSTOMER_ID", customer_id);
					metaDataRow.set("DOMAIN_NETBIOS_NAME", domain_netbios_name);
					metaDataRow.set("MD_PARAM_NAME", paramName);
					metaDataRow.set("MD_PARAM_VALUE", paramValue);
					mdDO.addRow(metaDataRow);
					SyMUtil.getPersistence().add(mdDO);
					logger.log(Level.INFO, "Added new Data in MetadataParam table : {0}" + metaDataRow);
				}
			}	
		}catch (Exception e) {
			logger.log(Level.WARNING, "Exception while finding domain list", e);
		}
	}

	/**
	 * Updates the metadataParams table and its corresponding metadata xml for the give paramName and its param value
	 * @param paramName
	 * @param paramValue
	 * @throws SyMException
	 */
	public void addOrUpdateMetaDataParam(String paramName,
			String paramValue, boolean managedDomainsOnly) throws SyMException {
		// Existing rows are updated first and rows are then added for domains lacking one, so
		// every matching domain ends with paramValue. The inherited
		// addOrUpdateMasterRepositoryForMetaData then refreshes the master repository. Both param
		// steps log their own failures, so the refresh runs even if one of them failed.
		updateMetaDataParams(paramName, paramValue,managedDomainsOnly);
		addMetadataParams(paramName, paramValue,managedDomainsOnly);
		addOrUpdateMasterRepositoryForMetaData();
		
		
	}

	/**
	 * Updates the metadataParams table and its corresponding metadata xml for the give paramName and its param value
	 * @param paramName
	 * @param paramValue
	 * @param customerID
	 * @param managedDomainsOnly
	 * @throws SyMException
	 */
	public void addOrUpdateMetaDataParam(String paramName, String paramValue,
			Long customerID, boolean managedDomainsOnly) throws SyMException {
		// The same three steps, limited to one customer; the refresh uses the customer's own
		// addOrUpdateMasterRepositoryForMetaData overload.
		updateMetaDataParams(paramName, paramValue, customerID,managedDomainsOnly);
		addMetadataParams(paramName, paramValue,customerID,managedDomainsOnly);
		addOrUpdateMasterRepositoryForMetaData(customerID);
		
	}

	/**
	 * Sets the parameter in the meta data of the one domain of the customer (its MetaDataParams
	 * row, added when it has none).
	 */
	public void addOrUpdateMetaDataParam(String paramName, String paramValue, String domainName, Long customerID) throws SyMException {
		// getRow gives null when the domain has no row for the name, and a new row is then added;
		// otherwise only the value changes. A single update writes either case. SyMException
		// passes through unchanged; any other failure is logged and wrapped in SyMException 1001.
		try {
			Criteria criteria = new Criteria(Column.getColumn("MetaDataParams", "MD_PARAM_NAME"), paramName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("MetaDataParams", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false))
					.and(new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			DataObject paramsDO = SyMUtil.getPersistence().get("MetaDataParams", criteria);
			Row row = paramsDO.getRow("MetaDataParams");
			if (row == null) {
				row = new Row("MetaDataParams");
				row.set("DOMAIN_NETBIOS_NAME", domainName);
				row.set("CUSTOMER_ID", customerID);
				row.set("MD_PARAM_NAME", paramName);
				row.set("MD_PARAM_VALUE", paramValue);
				paramsDO.addRow(row);
			} else {
				row.set("MD_PARAM_VALUE", paramValue);
				paramsDO.updateRow(row);
			}
			SyMUtil.getPersistence().update(paramsDO);
			addOrUpdateMasterRepositoryForMetaData(customerID);
		} catch (SyMException e) {
			throw e;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while updating metadata param " + paramName + " of domain " + domainName, e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Returns the ClientMetaData rows for one key, domain and customer, empty when there are none.
	 * Any failure is logged and rethrown as SyMException 1001 carrying the cause's message.
	 */
	private DataObject getMetaData(String metaDataKey, String domainNBName, Long customerID) throws SyMException{
		DataObject ClientMetaDataDO = null;
		try{
			Criteria crit = new Criteria(
					Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName,
					QueryConstants.EQUAL,false);
			Criteria criteria = new Criteria(Column.getColumn(
					"ClientMetaData", "META_DATA_KEY"), metaDataKey,
					QueryConstants.EQUAL,false);
			Criteria custCri = new Criteria(
					Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL,false);
			criteria = criteria.and(crit).and(custCri);
			ClientMetaDataDO = (DataObject) SyMUtil.getPersistence().get("ClientMetaData",
					criteria);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,
					"Caught exception while retrieving meta data for given namespace: " + domainNBName + "\t with metaDataKey: " + metaDataKey,
					ex);
			throw new SyMException(1001, ex.getMessage(), ex);
		}
		return ClientMetaDataDO;
		
	}

	/**
	 * The same lookup for many domains. getInCriteriaList turns the de-duplicated names into a
	 * list of criteria on DOMAIN_NETBIOS_NAME, each joined with the key and customer conditions.
	 * getDataObject then fetches the rows for the whole list into one DataObject.
	 */
	private DataObject getMetaData(String metaDataKey, List<String> domainNBNameList, Long customerID) throws SyMException{
		DataObject ClientMetaDataDO = null;
		try{
			QueryWrapperDBUtil queryWrapperDBUtil = QueryWrapperDBUtil.getInstance();
			List<Criteria> criteriaList = queryWrapperDBUtil.getInCriteriaList(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), new HashSet<String>(domainNBNameList));
			List<Criteria> modifiedCriteriaList = new ArrayList<>();
			for(Criteria crit : criteriaList){
				Criteria criteria = new Criteria(Column.getColumn(
						"ClientMetaData", "META_DATA_KEY"), metaDataKey,
						QueryConstants.EQUAL,false);
				Criteria custCri = new Criteria(
						Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL,false);
				criteria = criteria.and(crit).and(custCri);
				modifiedCriteriaList.add(criteria);
			}
			queryWrapperDBUtil = QueryWrapperDBUtil.getInstance();
			ClientMetaDataDO = queryWrapperDBUtil.getDataObject("ClientMetaData", modifiedCriteriaList);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Caught exception while retrieving meta data for given namespace: " + Arrays.toString(domainNBNameList.toArray()) + 
					"\t with metaDataKey: " + metaDataKey,
					ex);
			throw new SyMException(1001, ex.getMessage(), ex);
		}
		return ClientMetaDataDO;
		
	}

	/**
	 * A criterion that leaves out seven ConfigData CONFIG_IDs. Two of them, 452 and 1902, are also
	 * the configIds that addOrUpdateMetaData sends to their own SSP and BlockExec keys. Callers
	 * add the criterion to their own queries.
	 */
	public Criteria excludeTargetBasedConfigIdCriteria(){
		Integer[] excludeList = new Integer[7];
		excludeList[0] = 452;
		excludeList[1] = 1902;
		excludeList[2] = 2000;
		excludeList[3] = 1020;
		excludeList[4] = 1010;
		excludeList[5] = 2001;
		excludeList[6] = 2030;
		Criteria configIdCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), excludeList, QueryConstants.NOT_IN);
		return configIdCri;
	}

	/**
	 * Writes branch-patches.xml in the folder createDSInfoDir gives for the branch office and
	 * customer. BRANCH_OFFICE_ID and CUSTOMER_ID must be Long, or the cast throws; a missing one
	 * becomes the text null in the path. BRANCH_PATCHES_DO is written as given, and failures
	 * propagate to the caller.
	 */
	public void generateBranchPatchesXML(Properties xmlProps) throws Exception{
		String branchId = String.valueOf((Long)xmlProps.get("BRANCH_OFFICE_ID"));
		String customerId = String.valueOf((Long)xmlProps.get("CUSTOMER_ID"));
		DataObject branchPatchesDO = (DataObject)xmlProps.get("BRANCH_PATCHES_DO");
		String clientDataDir = createDSInfoDir(branchId, customerId);
		String metaDataXMLFile = clientDataDir + File.separator + "branch-patches.xml";
		generateXML(branchPatchesDO, metaDataXMLFile);
	}

	/**
	 * Sets one parameter (ParamName, ParamValue) in the ds-server-info.xml of the branch office's
	 * distribution server (CUSTOMERID, REMOTEOFFICEID), as AgentParams rows under ds-server-info.
	 * With keepOtherParams the file's other parameters stay; otherwise the file holds only this one.
	 */
	public void generateDSInfoXML(Properties dsProps, Boolean keepOtherParams) throws Exception {
		// REMOTEOFFICEID and CUSTOMERID are read as Strings here, unlike the Long ids the branch
		// patch and language writers take.
		String dsInfoFile = createDSInfoDir((String) dsProps.get("REMOTEOFFICEID"), (String) dsProps.get("CUSTOMERID")) + File.separator + "ds-server-info.xml";
		String paramName = (String) dsProps.get("ParamName");
		// The old file is read back only when keepOtherParams is Boolean.TRUE and the file exists.
		// A null flag counts as false and starts an empty DataObject, so the written file then
		// holds only this parameter.
		DataObject paramsDO = (Boolean.TRUE.equals(keepOtherParams) && ApiFactory.getFileAccessAPI().isFileExists(dsInfoFile))
				? com.adventnet.persistence.xml.Xml2DoConverter.transform(dsInfoFile) : new WritableDataObject();
		// Matching on PARAM_NAME means that setting a parameter twice replaces its value instead
		// of adding a second row. The value is stored through String.valueOf, so a missing value
		// is written as the text null.
		Row paramRow = paramsDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false));
		if (paramRow == null) {
			paramRow = new Row("AgentParams");
			paramRow.set("PARAM_NAME", paramName);
			paramRow.set("PARAM_VALUE", String.valueOf(dsProps.get("ParamValue")));
			paramsDO.addRow(paramRow);
		} else {
			paramRow.set("PARAM_VALUE", String.valueOf(dsProps.get("ParamValue")));
			paramsDO.updateRow(paramRow);
		}
		generateXML(paramsDO, dsInfoFile, "ds-server-info");
	}

	/**
	 * Same as generateBranchPatchesXML, but BRANCH_LANGUAGES_DO is written to
	 * branch-languages.xml, the file that isBranchLanguageFileExists checks.
	 */
	public void generateBranchLanguagesXML(Properties xmlProps) throws Exception{
		String branchId = String.valueOf((Long)xmlProps.get("BRANCH_OFFICE_ID"));
		String customerId = String.valueOf((Long)xmlProps.get("CUSTOMER_ID"));
		DataObject branchLanguagesDO = (DataObject)xmlProps.get("BRANCH_LANGUAGES_DO");
		String clientDataDir = createDSInfoDir(branchId, customerId);
		String metaDataXMLFile = clientDataDir + File.separator + "branch-languages.xml";
		generateXML(branchLanguagesDO, metaDataXMLFile);
	}

	/**
	 * The folders the collection has under the given namespaces (domains) of the customer:
	 * domains/&lt;namespace, lower case&gt;/collections/&lt;collection id&gt; in the customer's client
	 * data, full paths, in the order of the namespaces.
	 */
	public List getCollectionFoldersinNS(Long collectionID, List nameSpaces, Long customerID) {
		// A null list gives an empty result. Example: collection 42 with namespaces CORP and Lab
		// gives .../domains/corp/collections/42 and .../domains/lab/collections/42 under the
		// customer's client data folder. Each name is lower-cased with Locale.ROOT.
		List folders = new ArrayList();
		if (nameSpaces != null) {
			for (Object nameSpace : nameSpaces) {
				folders.add(getClientDataDir(customerID) + File.separator + "domains" + File.separator + String.valueOf(nameSpace).toLowerCase(Locale.ROOT)
						+ File.separator + "collections" + File.separator + collectionID);
			}
		}
		return folders;
	}

	/**
	 * Writes the domain's trash meta data (trash.xml in the customer's folder of the domain): the
	 * collections of the domain (CollectionMetaData) that were moved to the trash
	 * (CollectionDeleted), so the domain's agents drop them.
	 */
	public void generateTrashMetaData(Long customerID, String domainName) throws SyMException {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionDeleted"));
			query.addJoin(new Join("CollectionDeleted", "CollectionMetaData", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionDeleted", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			// Only CollectionDeleted columns are selected, so the XML under the root trash holds
			// the trash rows of this domain's collections for the customer. SyMException passes
			// through, and other failures become SyMException 1001.
			query.addSelectColumn(Column.getColumn("CollectionDeleted", "*"));
			query.setCriteria(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
			DataObject trashDO = SyMUtil.getPersistence().get(query);
			generateXML(trashDO, getXMLFilePathForDomain(customerID, domainName, getMetaDataFileNameForKey("TrashMetaData")), "trash");
		} catch (SyMException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Writes the domain's collection meta data files of one kind of collection (collectionType 1
	 * computer or 2 user, platformID 1 Windows, 2 Mac or 3 Linux) for the replication window types
	 * and apply types given (old and new; an apply type of -1 stands for both): each file lists the
	 * collections of the customer on the domain (CollectionMetaData) of that kind, apply type (2
	 * apply always, the "AA" files) and replication window use (CollectionRWStatus, the "RW"
	 * files), leaving out those moved to the trash (CollectionDeleted).
	 */
	public void generateCollectionMetaData(Long customerID, String domainName, int collectionType, int platformID, Boolean oldRWType, Boolean newRWType, int oldApplyType, int newApplyType) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionMetaData"));
			query.addJoin(new Join("CollectionMetaData", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionMetaData", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionMetaData", "CollectionRWStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("CollectionMetaData", "CollectionDeleted", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), collectionType, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("Collection", "PLATFORM_ID"), platformID, QueryConstants.EQUAL)));
			// One query returns all collections of the type and platform on the domain; every file
			// below is filtered from this result in memory.
			DataObject collectionsDO = SyMUtil.getPersistence().get(query);
			// Keys already written are skipped, so equal old and new values write each file once.
			// Example: for Windows computers with window false then true and apply types 1 then 2,
			// four files are written: ComputerMetaData, ComputerAAMetaData, ComputerMetaDataRW and
			// ComputerAAMetaDataRW.
			Set<String> done = new HashSet<>();
			for (Boolean rwType : new Boolean[]{oldRWType, newRWType}) {
				for (int applyType : new int[]{oldApplyType, newApplyType}) {
					// Apply type 2 maps to the AA kind and any other value to the plain kind; -1
					// expands to both kinds by itself.
					for (int kind : applyType == -1 ? new int[]{1, 2} : new int[]{applyType == 2 ? 2 : 1}) {
						boolean isRW = Boolean.TRUE.equals(rwType);
						// The built key is the same name that getMetaDataFileNameForKey maps. For
						// example, User + Mac + AAMetaData + RW gives UserMacAAMetaDataRW, which
						// maps to user-mac-aa-rw.xml. A platform other than 2 or 3 adds no infix,
						// and any collection type other than 2 counts as Computer.
						String key = (collectionType == 2 ? "User" : "Computer") + (platformID == 2 ? "Mac" : platformID == 3 ? "Linux" : "")
								+ (kind == 2 ? "AAMetaData" : "MetaData") + (isRW ? "RW" : "");
						if (!done.add(key)) {
							continue;
						}
						DataObject fileDO = new WritableDataObject();
						Iterator rows = collectionsDO.getRows("CollectionMetaData");
						while (rows.hasNext()) {
							Row metaRow = (Row) rows.next();
							Object collectionID = metaRow.get("COLLECTION_ID");
							Row collectionRow = collectionsDO.getRow("Collection", new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
							Row rwRow = collectionsDO.getRow("CollectionRWStatus", new Criteria(Column.getColumn("CollectionRWStatus", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
							boolean inTrash = collectionsDO.getRow("CollectionDeleted", new Criteria(Column.getColumn("CollectionDeleted", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)) != null;
							// A collection without a CollectionRWStatus row counts as outside a
							// window. One without a Collection row counts as not apply type 2.
							// Collections in the trash are never listed.
							boolean collectionRW = rwRow != null && Boolean.TRUE.equals(rwRow.get("IS_REPWINDOW_ENABLED"));
							boolean applyAlways = collectionRow != null && Integer.valueOf(2).equals(collectionRow.get("APPLY_TYPE"));
							if (!inTrash && collectionRW == isRW && applyAlways == (kind == 2)) {
								fileDO.addRow(metaRow);
							}
						}
						// Each key's DataObject is passed to generateXML even when no collection
						// matched it.
						generateXML(fileDO, getXMLFilePathForDomain(customerID, domainName, getMetaDataFileNameForKey(key)));
					}
				}
			}
		} catch (Exception ex) {
			// Failures are logged with the domain and customer and are not thrown, so files
			// written before the failure stay as written.
			METADATA_LOGGER.log(Level.WARNING, "Exception while generating the collection meta data of domain " + domainName + " of customer " + customerID, ex);
		}
	}

	/**
	 * The base query of the collections' meta data of a domain (CollectionMetaData of the domain
	 * joined with its Collection, the collection's customer and its configurations, CfgDataToCollection
	 * and ConfigData): the customer's collections of the type, not in the trash, of the apply type
	 * and platform when given, and of the replication window use (CollectionRWStatus) when
	 * collnRWType is given. Callers add their own joins, criteria and columns; it selects the
	 * CollectionMetaData rows.
	 */
	public SelectQuery getCollectionMetaDataBaseQuery(Long customerID, String domainName, Integer collectionType, Integer applyType, Integer platformID, Boolean collnRWType) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionMetaData"));
		query.addJoin(new Join("CollectionMetaData", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		// The inner joins to CfgDataToCollection and ConfigData drop collections that have no
		// configuration, and let callers filter on ConfigData columns.
		query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Collection", "CollectionDeleted", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CollectionMetaData", "*"));
		// The null test on the left-joined CollectionDeleted keeps only collections that are not
		// in the trash.
		Criteria criteria = new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), collectionType, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("CollectionDeleted", "COLLECTION_ID"), null, QueryConstants.EQUAL));
		if (applyType != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("Collection", "APPLY_TYPE"), applyType, QueryConstants.EQUAL));
		}
		if (platformID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("Collection", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
		}
		if (collnRWType != null) {
			query.addJoin(new Join("Collection", "CollectionRWStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
			Criteria rwEnabled = new Criteria(Column.getColumn("CollectionRWStatus", "IS_REPWINDOW_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
			// A true flag requires IS_REPWINDOW_ENABLED to be true. A false flag accepts either a
			// missing status row or a false value. The or binds only inside the false branch of
			// the conditional.
			criteria = criteria.and(collnRWType ? rwEnabled : new Criteria(Column.getColumn("CollectionRWStatus", "COLLECTION_ID"), null, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("CollectionRWStatus", "IS_REPWINDOW_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL)));
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * Checks the same path that generateBranchLanguagesXML writes, with both ids turned into text.
	 */
	public boolean isBranchLanguageFileExists(Long branchId, Long customerId) {
		String clientDataDir = createDSInfoDir(String.valueOf(branchId), String.valueOf(customerId));
		String metaDataXMLFile = clientDataDir + File.separator + "branch-languages.xml";
		return ApiFactory.getFileAccessAPI().isFileExists(metaDataXMLFile);
	}

	/**
	 * Stores the meta data of the key for every managed domain of the customer (of every customer
	 * when customerID is null or givenCustomer is false) and generates it, under the module.
	 */
	public void generateMetaDataForAllDomains(String metaDataKey, Long customerID, boolean givenCustomer, String module) {
		// With no single customer, the method calls itself once per customer from getCustomers
		// with givenCustomer true. It therefore recurses one level deep, and a failure for one
		// customer, caught below, does not stop the others.
		if (customerID == null || !givenCustomer) {
			for (Long id : CustomerInfoUtil.getInstance().getCustomers()) {
				generateMetaDataForAllDomains(metaDataKey, id, true, module);
			}
			return;
		}
		try {
			Set<String> domainsSet = new HashSet<>();
			for (Object domain : SoMUtil.getInstance().getAllManagedDomains(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))) {
				domainsSet.add(((Properties) domain).getProperty("DOMAIN_NETBIOS_NAME"));
			}
			// The ClientMetaData rows for the key are stored for the whole domain set first. The
			// inherited generateMetaData then builds the files for the same set and key.
			addOrUpdateMetaData(metaDataKey, customerID, domainsSet);
			generateMetaData(new DcMetaDataObject(customerID, domainsSet, true, false, new String[] {metaDataKey}, module));
		} catch (Exception ex) {
			METADATA_LOGGER.log(Level.WARNING, "Exception while generating meta data " + metaDataKey + " of customer " + customerID, ex);
		}
	}

	/** generateMetaDataForAllDomains for each of the keys. */
	public void generateMetaData(Long customerID, boolean givenCustomer, String[] metaDataKeys, String module) {
		for (String metaDataKey : metaDataKeys) {
			generateMetaDataForAllDomains(metaDataKey, customerID, givenCustomer, module);
		}
	}

	/**
	 * Like generateMetaDataForAllDomains, but without the per-customer loop. givenCustomer adds a
	 * customer criterion and managedDomainsOnly requires HAS_MANAGED_COMPUTERS; with neither,
	 * criteria stays null and getAllManagedDomains receives null. customerID is passed to the row
	 * writer and to DcMetaDataObject either way, and failures log the key and the exception.
	 */
	public void generateMetaData(String metaDataKey, Long customerID, boolean givenCustomer, boolean managedDomainsOnly) {
		
		try {
			Criteria criteria = null;
			if (givenCustomer) {
				criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL);
			}
			if (managedDomainsOnly) {
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL,false));
				} else {
					criteria = new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL,false);
				}
			}

			Set<String> domainsSet = new HashSet<>();
			for (Object domain : SoMUtil.getInstance().getAllManagedDomains(criteria)) {
				domainsSet.add(((Properties) domain).getProperty("DOMAIN_NETBIOS_NAME"));
			}
			
			addOrUpdateMetaData(metaDataKey, customerID, domainsSet);
			DcMetaDataObject dcMetaDataObject = new DcMetaDataObject(customerID, domainsSet, true, managedDomainsOnly, new String[] {metaDataKey}, "");
			
			generateMetaData(dcMetaDataObject);
		}
		catch (Exception ex) {
			METADATA_LOGGER.log(Level.WARNING, "Exception while update & generate meta data. Key : {0}", new Object[] { metaDataKey });
			METADATA_LOGGER.log(Level.SEVERE, "Exception while update & generate meta data..", ex);
		}
		
	}

	/**
	 * When the server parameter isFOSInDifferentNetwork parses as true, returns a new DataObject
	 * with one DCServerInfo row. The row is copied column by column from the first row of the
	 * given object, with the address columns replaced from FOSServerDetails. Any value other than
	 * true, in any case, gives false. Columns not listed here are not carried into the new row. An
	 * empty input, a false flag or any failure returns the input unchanged.
	 */
	public DataObject updateServerInfoIfFosInDifferentSubnet(DataObject dcServerInfoDO) {
		try {
			Boolean isFOSInDifferentNetwork = Boolean.parseBoolean(SyMUtil.getServerParameter("isFOSInDifferentNetwork"));
			
			if(!isFOSInDifferentNetwork) {
				return dcServerInfoDO;
			}
			// The new object is built before the empty check; an empty input still returns the
			// input itself.
			DataObject dcServerInfoDONew  = SyMUtil.getPersistence().constructDataObject();
			
			if(dcServerInfoDO.isEmpty()) {
				return dcServerInfoDO;
			}
			
			Row DCServerInfoRow = dcServerInfoDO.getFirstRow("DCServerInfo");
			Row dcServerInfoRowNew = new Row("DCServerInfo");
			
			dcServerInfoRowNew.set("SERVER_ID", DCServerInfoRow.get("SERVER_ID"));
			dcServerInfoRowNew.set("AGENT_VERSION", DCServerInfoRow.get("AGENT_VERSION"));
			dcServerInfoRowNew.set("HTTPS_PORT", DCServerInfoRow.get("HTTPS_PORT"));
			dcServerInfoRowNew.set("LINUX_AGENT_VERSION",DCServerInfoRow.get("LINUX_AGENT_VERSION"));
			dcServerInfoRowNew.set("MAC_AGENT_VERSION",DCServerInfoRow.get("MAC_AGENT_VERSION"));
			dcServerInfoRowNew.set("OS_NAME",DCServerInfoRow.get("OS_NAME"));
			dcServerInfoRowNew.set("SERVER_HASH_ID",DCServerInfoRow.get("SERVER_HASH_ID"));
			dcServerInfoRowNew.set("SERVER_INSTANCE_ID",DCServerInfoRow.get("SERVER_INSTANCE_ID"));
			dcServerInfoRowNew.set("SERVER_PORT",DCServerInfoRow.get("SERVER_PORT"));
			dcServerInfoRowNew.set("SERVER_MAC_IPADDR",DCServerInfoRow.get("SERVER_MAC_IPADDR"));
			dcServerInfoRowNew.set("SERVER_SEC_IPADDR",DCServerInfoRow.get("SERVER_SEC_IPADDR"));
			DataObject fosServerInfoDO = SyMUtil.getFosServerInfoDO();
			String serverMacName = null;
			String serverFQDN = null;
			// With FOS details present, the name, FQDN and primary address come from
			// FOSServerDetails. The secondary address is the NAT address when one is set and not
			// empty, otherwise the FOS secondary address. A NAT lookup failure is logged and
			// leaves the copied secondary address.
			if(!fosServerInfoDO.isEmpty() && fosServerInfoDO.containsTable("FOSServerDetails")) {
				serverMacName = (String) fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_MAC_NAME");
				serverFQDN = (String) fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_FQDN");
				
				dcServerInfoRowNew.set("SERVER_MAC_NAME",serverMacName );
				dcServerInfoRowNew.set("SERVER_FQDN",serverFQDN );
				dcServerInfoRowNew.set("SERVER_MAC_IPADDR",fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_MAC_IPADDR") );
				
				try {
					Properties natProps = (Properties)ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
					
					if(natProps != null && natProps.get("NAT_ADDRESS") != null && !((String)natProps.get("NAT_ADDRESS")).equals("")) {
						dcServerInfoRowNew.set("SERVER_SEC_IPADDR", natProps.get("NAT_ADDRESS"));
					} else {
						dcServerInfoRowNew.set("SERVER_SEC_IPADDR", fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_SEC_IPADDR"));
					}
					
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Issue in updating SERVER_SEC_IPADDR", ex);
				}
				
			} else {
				// Without FOS details, the name and FQDN are copied from the original row.
				dcServerInfoRowNew.set("SERVER_MAC_NAME",DCServerInfoRow.get("SERVER_MAC_NAME") );
				dcServerInfoRowNew.set("SERVER_FQDN",DCServerInfoRow.get("SERVER_FQDN") );
			}
			
			
			dcServerInfoDONew.addRow(dcServerInfoRowNew);
			return dcServerInfoDONew;
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while updating DCServerInfo based on fos in different subnet", ex);
		}
		return dcServerInfoDO;
	}

	/**
	 * Acts only on MSP servers with a non-empty NAT configuration. It then builds a fresh
	 * DCServerInfo row from every property of SyMUtil.getDCServerInfo and ignores the given
	 * DataObject. In every other case the given object is returned as is.
	 */
	public DataObject updateNatConfToDCServerInfo(DataObject dcServerInfoDO) throws Exception {
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		if (isMSP) {
			Properties natProps = (Properties) ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
			if ((natProps != null) && (!natProps.isEmpty())) {
				DataObject dcServerInfoDONew = SyMUtil.getPersistence().constructDataObject();
				Properties existingProps = SyMUtil.getDCServerInfo();
				Object existingMacAddress = existingProps.get("SERVER_MAC_IPADDR");
				// The NAT address replaces the primary address, and the previous primary moves to
				// the secondary. For example, primary A with NAT B gives primary B and secondary
				// A; NAT_HTTPS_PORT becomes HTTPS_PORT.
				existingProps.put("SERVER_MAC_IPADDR", natProps.get("NAT_ADDRESS"));
				existingProps.put("SERVER_SEC_IPADDR", existingMacAddress);
				existingProps.put("HTTPS_PORT", natProps.get("NAT_HTTPS_PORT"));
				Row DCServerInfoRow = new Row("DCServerInfo");
				// Every property becomes a column of the same name, so the row carries whatever
				// columns getDCServerInfo returns.
				Enumeration serverInfoProperty = existingProps.propertyNames();
				while (serverInfoProperty.hasMoreElements()) {
					String propName = (String) serverInfoProperty.nextElement();
					Object existingPropValue = existingProps.get(propName);
					if (existingProps != null) {
						DCServerInfoRow.set(propName, existingPropValue);
					}
				}
				dcServerInfoDONew.addRow(DCServerInfoRow);
				return dcServerInfoDONew;
			}
		}
		return dcServerInfoDO;
	}

	/**
	 * Server parameters named after a DCServerInfo address column (SERVER_MAC_NAME, SERVER_FQDN,
	 * SERVER_MAC_IPADDR, SERVER_SEC_IPADDR) replace that column's value in the first DCServerInfo
	 * row; an unset or empty parameter leaves the value as it is.
	 */
	public DataObject updateServerInfoBasedOnServerParams(DataObject dcServerInfoDO) throws Exception {
		if (dcServerInfoDO.isEmpty()) {
			return dcServerInfoDO;
		}
		Row dcServerInfoRow = dcServerInfoDO.getFirstRow("DCServerInfo");
		for (String columnName : new String[]{"SERVER_MAC_NAME", "SERVER_FQDN", "SERVER_MAC_IPADDR", "SERVER_SEC_IPADDR"}) {
			String paramValue = SyMUtil.getServerParameter(columnName);
			if (paramValue != null && !paramValue.trim().isEmpty()) {
				// The row of the given DataObject is changed in place and the same object is
				// returned. Values are trimmed, so a parameter of " srv01 " stores srv01.
				dcServerInfoRow.set(columnName, paramValue.trim());
			}
		}
		return dcServerInfoDO;
	}

	/**
	 * Removes the FilterComponentParams rows marked for server-side use from the given DataObject
	 * only; nothing is deleted from the database here. Failures are logged.
	 */
	public void removeServerUsageInFilterCompParamsRow(DataObject filterDO) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("FilterComponentParams", "USAGE_PATTERN"),
					FilterConstants.FILTER_COMP_PARAMS_SERVER_SIDE_USE, QueryConstants.EQUAL);
			filterDO.deleteRows("FilterComponentParams", criteria);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while closing stream", exp);
		}
	}

	/**
	 * This method generate json file from the @param dataObject and creates a json file with the given @param fileName
	 * @param dataObject
	 * @param fileName
	 */
	public void generateJSON(DataObject dataObject, String fileName) {
		// The cast requires a WritableDataObject, and clearOperations drops its pending add and
		// update marks before conversion. getBytes uses the platform default charset. Failures are
		// logged with the path made relative and are never thrown.
		try {
			((WritableDataObject) dataObject).clearOperations();
			String data = Do2JsonConverter.getJsonString(dataObject);
			ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, data.getBytes());
		} catch (Exception ex) {
			Exception exception = createNewFileNotFoundExceptionForRelPath(ex, fileName);
			xmlCreationLogger.log(Level.WARNING,
					"Caught exception while generating json with data: {0} \t fileName: {1} \n Exception => {2}",
					new Object[] { dataObject, convertAbsPathToRelativePathForLogs(fileName), exception });
		}
	}

	/**
	 * Writes {"<group id>": {"<branch id>": [device maps]}} and returns true, or logs and returns
	 * false on any failure. The for loop reads the next key in its body and stores that key's list
	 * in its update clause, so every branch id is added once. An empty table writes the group id
	 * with an empty object.
	 */
	private boolean generateNWCGJSON(Hashtable<Long, List<Map<String, Object>>> data, String fileName,
			Long resourceID) throws SyMException {
		JSONObject jsonObject = new JSONObject();
		JSONObject resourceDetails = new JSONObject();

		try {
			Long branchId;
			for (Enumeration branchIds = data.keys(); branchIds
					.hasMoreElements(); resourceDetails.put(String.valueOf(branchId), new JSONArray((ArrayList) data.get(branchId)))) {
				branchId = (Long) branchIds.nextElement();
			}

			jsonObject.put(resourceID.toString(), resourceDetails);
			String jsonData = jsonObject.toString();
			ApiFactory.getFileAccessAPI().writeFile(fileName, jsonData.getBytes());
			return true;
		} catch (Exception ex) {
			Exception exception = createNewFileNotFoundExceptionForRelPath(ex, fileName);
			logger.log(Level.WARNING, "Caught exception while generating json for fileName: {0} \nException => {1}",
					new Object[] { convertAbsPathToRelativePathForLogs(fileName), exception });
			return false;
		}
	}

	/**
	 * Writes the operating systems found in the customer's remote offices (BranchToOsRel rows of
	 * its offices) as branch-os.xml in the customer's ds-data folder of the client data, the file
	 * the master repository entry "branch-os" names.
	 */
	public void generateBranchToOsRelXML(Long customerId) throws SyMException {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchToOsRel"));
			query.addJoin(new Join("BranchToOsRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("BranchToOsRel", "*"));
			query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			DataObject branchOsDO = SyMUtil.getPersistence().get(query);
			String fileName = getClientDataDir() + File.separator + customerId + File.separator + "ds-data" + File.separator + "branch-os.xml";
			// generateXMLFile logs and swallows its own write failures. The SyMException below is
			// therefore raised for query failures and path building, not for a failed write.
			generateXMLFile(branchOsDO, fileName, "branch-os");
		} catch (Exception ex) {
			throw new SyMException(1001, "Cannot generate branch-os.xml of customer " + customerId, ex);
		}
	}

	/**
	 * Writes the customer's links of remote offices to domains (BranchToDomainRel, with the
	 * domain's name) as client-data/&lt;customer&gt;/ds-data/branch-domains.xml for the
	 * distribution servers.
	 */
	public void generateBranchToDomainRelXML(Long customerId) throws SyMException {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchToDomainRel"));
			query.addJoin(new Join("BranchToDomainRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("BranchToDomainRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("BranchToDomainRel", "*"));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			DataObject branchDomainDO = SyMUtil.getPersistence().get(query);
			String fileName = getClientDataDir() + File.separator + customerId + File.separator + "ds-data" + File.separator + "branch-domains.xml";
			// As with branch-os.xml, a failed write is only logged inside generateXMLFile. The
			// join to Resource adds each domain's id and name to the rows.
			generateXMLFile(branchDomainDO, fileName, "branch-domains");
		} catch (Exception ex) {
			throw new SyMException(1001, "Cannot generate branch-domains.xml of customer " + customerId, ex);
		}
	}

	/**
	 *
	 * This API is used to create an xml file
	 *
	 * @param data
	 *            the data to be converted to XML
	 * @param fileName
	 *            name of Xml file
	 * @param rootTagName
	 *            root tag of the XML
	 */
	public void generateXMLFile(DataObject data, String fileName, String rootTagName) throws SyMException {
		ByteArrayOutputStream os = null;
		try {
			((WritableDataObject) data).clearOperations();
			// Pending operations are cleared before conversion, and the whole XML is built in
			// memory and written in one call. Any failure, including a failed cast, is logged with
			// the relative path and not thrown, despite the throws clause. Closing the in-memory
			// stream in finally does not affect the written file.
			os = new ByteArrayOutputStream();
			Do2XmlConverter.transform(data, os, rootTagName, true);
			ApiFactory.getFileAccessAPI().writeFile(fileName, os.toByteArray());
		} catch (Exception ex) {
			Exception exception = createNewFileNotFoundExceptionForRelPath(ex, fileName);
			logger.log(Level.WARNING,
					"Caught exception while generating XML File with data: {0} \t fileName: {1} \nException => {2}",
					new Object[] { data, convertAbsPathToRelativePathForLogs(fileName), exception });
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				logger.log(Level.WARNING, "Exception while closing stream", e);
			}
		}
	}

	/**
	 * Records the bundled distribution server version in MasterAgentVersionInfo. When the bundled
	 * file server version is newer than the stored one, it also refreshes the DS web server
	 * archive and settings. With no distributionserversion property nothing happens. The single
	 * row is updated or, when missing, created, and VALID_LICENSE mirrors SoMFlags. Database
	 * errors are logged without the exception, and updateOrAddDSComponents runs afterwards even
	 * when they occur.
	 */
	public void updateMasterAgentVersionInfo() {
		String masteragentVersion = SyMUtil.getProductProperty("distributionserversion");
		String fileServerVersion = SyMUtil.getProductProperty("dsfileserversion");
		boolean ds_license_valid = true;
		DataObject maversionDO = null;
		if (new SoMFlags().isDSLicenseValid()) {
			ds_license_valid = true;
		} else {
			ds_license_valid = false;
		}
		if (masteragentVersion != null) {
			try {
				// canSupportXpDs may first delete both apache zips; in that case the swap below
				// finds no temp file.
				canSupportXpDs();
				// MasterAgentVersionInfo is read without a criterion, and the code treats its
				// first row as the only one.
				maversionDO = SyMUtil.getPersistence().get("MasterAgentVersionInfo", (Criteria) null);
				if ((!maversionDO.isEmpty()) && maversionDO.size("MasterAgentVersionInfo") > 0) {
					// If MasterAgentVersion Info is present in DB.
					Row maversionRow = maversionDO.getRow("MasterAgentVersionInfo");
					maversionRow.set("VERSION", masteragentVersion);
					String fileServerVersionInDB = (String) maversionRow.get("FILESERVER_VERSION");
					String compareResult = null;
					// lesser means the stored version is older than the bundled one, or the stored
					// value is --. A null result, from a failed comparison, counts as not older
					// and skips the swap.
					compareResult = compareDSFileServerVersion(fileServerVersionInDB, fileServerVersion);
					// Apache is updated only when the version in DB is lesser than the bundled one
					if (compareResult != null && compareResult.equalsIgnoreCase("lesser")) {
						String dsApacheURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache.zip";
						String dsApacheTempURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache-temp.zip";
						File existingApacheFile = new File(dsApacheURL);
						File tempApacheFile = new File(dsApacheTempURL);
						// The new archive arrives as apache-temp.zip: the old apache.zip is
						// deleted and the temp file is renamed over it. After the rename the temp
						// file is gone, so later calls log that it is missing until a new bundle
						// brings one.
						if (tempApacheFile.exists()) {
							// delete the old apache file if exist
							boolean deleteFlag = true;
							if (existingApacheFile.exists()) {
								deleteFlag = existingApacheFile.delete();
								if (!deleteFlag) {
									logger.log(Level.SEVERE, "Unable to delete the old Apache file...");
								}
							} else {
								logger.log(Level.INFO, "Old Apache.zip not available");
							}

							if (deleteFlag) {
								boolean renameFlag = tempApacheFile.renameTo(existingApacheFile);
								if (renameFlag) {
									BranchOfficeWebclientUtil.checkAndSetCheckSumValueTable(dsApacheURL);
									String checksumValue = BranchOfficeWebclientUtil
											.getCheckSumValueFromTable(dsApacheURL);
									// A checksum of -- counts as invalid, and neither checksum nor
									// version is stored. The stored version stays older, so the
									// next call compares as lesser again and repeats the web
									// settings refresh below.
									if (!checksumValue.equalsIgnoreCase("--")) {
										maversionRow.set("FILESERVER_CHECKSUM", checksumValue);
										maversionRow.set("FILESERVER_VERSION", fileServerVersion);
									} else {
										logger.log(Level.SEVERE, "DS apache checksum is invalid...");
									}
								} else {
									logger.log(Level.SEVERE, "Unable to rename the Apache file...");
								}
							}
						} else {
							logger.log(Level.SEVERE, "Apache-temp.zip file not available...");
						}
						// Web settings are refreshed even when the swap failed.
						// updateDsWebSettingsMetaData then stamps DsWebSettingsInfoChanged if the
						// status file says the settings changed. A failure reading the settings
						// passes null on to updateDsWebSettings.
						Properties wsProps = null;
						try {
							wsProps = WebServerUtil.getWebServerSettings();
						} catch (Exception ex) {
							logger.log(Level.SEVERE, "Exception in getting webserver settings", ex);
						}
						WebServerUtil.updateDsWebSettings(wsProps);
						updateDsWebSettingsMetaData();
						logger.log(Level.INFO, "Called update ds web settings on dsfileserverversion change");
					}
					if (ds_license_valid) {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: License valid");
						maversionRow.set("VALID_LICENSE", true);
					} else {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: Not valid license");
						maversionRow.set("VALID_LICENSE", false);
					}
					maversionDO.updateRow(maversionRow);

				} else {
					// MasterAgentVersion Info is not present in db
					logger.log(Level.INFO, "maversionDO empty");
					// First run, with no stored row: the swap is tried whenever a bundled file
					// server version exists, without comparing versions or checking that the temp
					// file exists. Here the stamping runs before updateDsWebSettings, the reverse
					// of the order in the branch above.
					Row maversionRow = new Row("MasterAgentVersionInfo");
					maversionRow.set("VERSION", masteragentVersion);
					if (fileServerVersion != null) {
						String dsApacheURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache.zip";
						String dsApacheTempURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache-temp.zip";
						File existingApacheFile = new File(dsApacheURL);
						File tempApacheFile = new File(dsApacheTempURL);
						// delete the old apache file if exist
						boolean deleteFlag = true;
						if (existingApacheFile.exists()) {
							deleteFlag = existingApacheFile.delete();
							if (!deleteFlag) {
								logger.log(Level.SEVERE, "Unable to delete the old Apache file...");
							}
						} else {
							logger.log(Level.INFO, "Old Apache.zip not available");
						}

						if (deleteFlag) {
							boolean renameFlag = tempApacheFile.renameTo(existingApacheFile);
							if (renameFlag) {
								logger.log(Level.INFO, "Apache zip renamed successfully");
								BranchOfficeWebclientUtil.checkAndSetCheckSumValueTable(dsApacheURL);
								String checksumValue = BranchOfficeWebclientUtil
										.getCheckSumValueFromTable(dsApacheURL);
								if (!checksumValue.equalsIgnoreCase("--")) {
									maversionRow.set("FILESERVER_CHECKSUM", checksumValue);
									maversionRow.set("FILESERVER_VERSION", fileServerVersion);
								} else {
									logger.log(Level.SEVERE,
											"updateMasterAgentVersionInfo: DS apache checksum is invalid...");
								}
							} else {
								logger.log(Level.INFO, "Unable to rename the Apache zip..");
							}
							Properties wsProps = null;
							try {
								wsProps = WebServerUtil.getWebServerSettings();
							} catch (Exception ex) {
								logger.log(Level.SEVERE, "Exception in getting webserver settings", ex);
							}
							updateDsWebSettingsMetaData();
							WebServerUtil.updateDsWebSettings(wsProps);
							logger.log(Level.INFO, "Called update ds web settings on dsfileserverversion changa");
						}
					}
					if (ds_license_valid) {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: License valid");
						maversionRow.set("VALID_LICENSE", true);
					} else {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: Not valid license");
						maversionRow.set("VALID_LICENSE", false);
					}
					maversionDO.addRow(maversionRow);
				}
				// One update writes either the changed row or the new row added above.
				SyMUtil.getPersistence().update(maversionDO);
				logger.log(Level.INFO, "maversionDO added.");
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception occurred while storing master agent version to DB.");
			}
			updateOrAddDSComponents();
		} else {
			logger.log(Level.INFO, "Master agent version not found !");
		}
	}

	/**
	 * Looks for DCServerBuildHistory rows whose BUILD_NUMBER meets the criterion against 100229,
	 * the value of APACHE_UPGRADED_BUILD_NUMBER. When none is found, or the query fails, both
	 * apache-temp.zip and apache.zip in the agent folder are deleted, so
	 * updateMasterAgentVersionInfo then finds no archive to swap in. Otherwise nothing changes.
	 */
	public void canSupportXpDs() {
		DataObject apacheversionDO;
		boolean supportXp = false;
		try {
			Criteria buildCriteria = new Criteria(
					Column.getColumn("DCServerBuildHistory", "BUILD_NUMBER"), Integer.valueOf(100229), 7);
			apacheversionDO = SyMUtil.getPersistence().get("DCServerBuildHistory", buildCriteria);
			logger.log(Level.INFO, "apacheversionDO Size : " + apacheversionDO.size("DCServerBuildHistory"));
			if (apacheversionDO.size("DCServerBuildHistory") > 0) {
				supportXp = true;
			}

		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception occurred in canSupportXpDs()" + e);
		}
		logger.log(Level.INFO, "supportXp : " + supportXp);
		if (!supportXp) {
			String dsApacheTempURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent"
					+ File.separator + "apache-temp.zip";
			File tempApacheFile = new File(dsApacheTempURL);
			if (tempApacheFile.exists()) {
				logger.log(Level.INFO, "tempApacheFile exist");
				boolean deleteFlag = tempApacheFile.delete();
				logger.log(Level.INFO, "tempApacheFile deleteFlag : " + deleteFlag);
			}
			String dsApacheURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent"
					+ File.separator + "apache.zip";
			File dsApacheFile = new File(dsApacheURL);
			if (dsApacheFile.exists()) {
				logger.log(Level.INFO, "dsApacheFile exist");
				boolean deleteFlag = dsApacheFile.delete();
				logger.log(Level.INFO, "dsApacheFile deleteFlag : " + deleteFlag);
			}
		}
	}

	/**
	 * Checks the DS components; its result is the result of the no-argument
	 * updateOrAddDSNginxComponent.
	 */
	public boolean updateOrAddDSComponents() {
		logger.log(Level.INFO, "Checking updateOrAddDSComponents");
		boolean updated = false;
		if (updateOrAddDSNginxComponent()) {
			updated = true;
		}
		return updated;
	}

	/**
	 * Returns the component name when its DS zip needs an upgrade, and an empty string when it
	 * does not; any failure also returns the name. The zip is dsnginx.zip for dsnginxversion and
	 * dsnginxc.zip for any other name. The lookup also applies a COMPONENT_VERSION criterion
	 * against --, and finding no row means an upgrade is needed.
	 */
	public String isDSNginxComponentUpgradeNeeded(String component) {
		try {
			String nginxServerVersion = SyMUtil.getProductProperty(component);
			Criteria nameCriteria = new Criteria(Column.getColumn("DSComponentDetails", "COMPONENT_NAME"), component,
					0);
			Criteria versionCriteria = new Criteria(Column.getColumn("DSComponentDetails", "COMPONENT_VERSION"), "--",
					1);
			DataObject nginxversionDO = SyMUtil.getPersistence().get("DSComponentDetails",
					nameCriteria.and(versionCriteria));
			if (nginxversionDO.isEmpty()) {
				return component;
			} else {
				String zipName = "";
				Row maversionRow = nginxversionDO.getRow("DSComponentDetails");
				String nginxServerVersionInDB = (String) maversionRow.get("COMPONENT_VERSION");
				if (component.equals("dsnginxversion")) {
					zipName = "dsnginx.zip";
				} else {
					zipName = "dsnginxc.zip";
				}
				String dsNginxURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent"
						+ File.separator + zipName;
				long dsNginxLastModifiedTime = ApiFactoryProvider.getFileAccessAPI().lastModified(dsNginxURL);
				long nginxZipUpdateTimeinDB = (Long) maversionRow.get("COMPONENT_UPDATETIME");
				logger.log(Level.INFO, "nginxServerVersion " + nginxServerVersion);
				logger.log(Level.INFO, "nginxServerVersionInDB " + nginxServerVersionInDB);
				logger.log(Level.INFO, "dsNginxLastModifiedTime " + dsNginxLastModifiedTime);
				logger.log(Level.INFO, "nginxServerUpdateTime " + nginxZipUpdateTimeinDB);

				// An upgrade is needed when any of these holds: either version is missing; the
				// bundled version is larger once dots are removed (1.24.0 gives 1240 against 1221
				// for 1.22.1); either time is 0; or the zip's last-modified time differs from the
				// stored update time. updateOrAddDSNginxComponent sets that stored time from the
				// same file.
				if (nginxServerVersion == null || nginxServerVersionInDB == null
						|| Long.parseLong(nginxServerVersion.replace(".", "")) > Long
						.parseLong(nginxServerVersionInDB.replace(".", ""))
						|| dsNginxLastModifiedTime == 0
						|| nginxZipUpdateTimeinDB == 0
						|| dsNginxLastModifiedTime != nginxZipUpdateTimeinDB) {
					return component;
				} else {
					return "";
				}

			}
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Unable to get the DS Nginx Component version details from the DB...");
		}
		return component;
	}

	private boolean updateOrAddDSNginxComponent() {
		return false;
	}

	/**
	 * For each non-empty component name, computes the zip's checksum and stores the name, bundled
	 * version, checksum and the zip's last-modified time in DSComponentDetails, adding the row
	 * when missing. A checksum of -- skips that component. All rows are fetched in one query and
	 * written in one update, only when something changed. The result says whether anything was
	 * written, and is false on failure.
	 */
	public boolean updateOrAddDSNginxComponent(String... componentNames) {
		logger.log(Level.INFO, "inside updateOrAddDSNginxComponent");
		try{
			Persistence persistence = SyMUtil.getPersistence();
			Column dsComponentColumnName = Column.getColumn("DSComponentDetails", "COMPONENT_NAME");
			Criteria componentsCriteria = new Criteria(dsComponentColumnName,
					componentNames, 8);
			DataObject nginxVersionDO = persistence.get("DSComponentDetails",
					componentsCriteria);
			boolean isAddOrUpdateRequired = false;
			for (String componentName : componentNames) {
				if (!componentName.isEmpty()) {
					String zipName;
					if (componentName.equals("dsnginxversion")) {
						zipName = "dsnginx.zip";
					} else {
						zipName = "dsnginxc.zip";
					}
					String nginxServerVersion = SyMUtil
							.getProductProperty(componentName);
					String dsNginxURL = DCMetaDataUtil.getInstance().getClientDataParentDir()
							+ File.separator + "agent" + File.separator
							+ zipName;
					// This last-modified time is what isDSNginxComponentUpgradeNeeded compares
					// later. After a write, the component therefore counts as current until the
					// zip file changes.
					long nginxUpdateTime = ApiFactoryProvider
							.getFileAccessAPI().lastModified(dsNginxURL);
					BranchOfficeWebclientUtil
							.checkAndSetCheckSumValueTable(dsNginxURL);
					String checksumValue = BranchOfficeWebclientUtil
							.getCheckSumValueFromTable(dsNginxURL);
					if (!checksumValue.equalsIgnoreCase("--")) {
						Criteria componentCriteria = new Criteria(dsComponentColumnName,
								componentName, 0);
						Row componentDetailsRow = nginxVersionDO.getRow(
								"DSComponentDetails", componentCriteria);
						if (nginxVersionDO.isEmpty()
								|| componentDetailsRow == null) {
							componentDetailsRow = new Row("DSComponentDetails");
							componentDetailsRow
									.set("COMPONENT_NAME", componentName);
							componentDetailsRow.set("COMPONENT_VERSION",
									nginxServerVersion);
							componentDetailsRow.set("COMPONENT_CHECKSUM",
									checksumValue);
							componentDetailsRow.set("COMPONENT_UPDATETIME",
									nginxUpdateTime);
							nginxVersionDO.addRow(componentDetailsRow);
						} else {
							componentDetailsRow.set("COMPONENT_NAME",
									componentName);
							componentDetailsRow.set("COMPONENT_VERSION",
									nginxServerVersion);
							componentDetailsRow.set("COMPONENT_CHECKSUM",
									checksumValue);
							componentDetailsRow.set("COMPONENT_UPDATETIME",
									nginxUpdateTime);
							nginxVersionDO.updateRow(componentDetailsRow);
						}
						isAddOrUpdateRequired = true;
					}
				}
			}
			if (isAddOrUpdateRequired) {
				persistence.update(nginxVersionDO);
			}
			return isAddOrUpdateRequired;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "error during updateOrAddDSNginxComponent", e);
			return false;
		}
	}

	/**
	 * Compares the stored version (first argument) with the bundled one and returns greater,
	 * lesser, equal or null. Each value is split at the comma. The first part, with _ read as .,
	 * is compared number by number after padding the shorter one with zeros. Example: 2.4.58
	 * against 2.4.59 gives lesser, and 2.4 against 2.4.0 is a tie. A tie moves on to the second
	 * parts.
	 */
	private String compareDSFileServerVersion(String versionFromSetup, String versionFromPPM) {
		// A stored value of -- always counts as older, before any parsing.
		if (null != versionFromSetup && "--".equals(versionFromSetup)) {
			return "lesser";
		}
		String result = null;
		try {
			String splitter = ",";
			String[] splittedVersionFromSetup = versionFromSetup.split(splitter);
			String[] splittedVersionFromPPM = versionFromPPM.split(splitter);
			splitter = "\\.";
			String[] splittedApacheVersionFromSetup = splittedVersionFromSetup[0].replaceAll("_", ".").split(splitter);
			String[] splittedApacheVersionFromPPM = splittedVersionFromPPM[0].replaceAll("_", ".").split(splitter);
			int maxLength = splittedApacheVersionFromSetup.length;
			if (splittedApacheVersionFromSetup.length < splittedApacheVersionFromPPM.length) {
				maxLength = splittedApacheVersionFromPPM.length;
				splittedApacheVersionFromSetup = updateArrayLength(splittedApacheVersionFromSetup, maxLength);
			} else if (splittedApacheVersionFromSetup.length > splittedApacheVersionFromPPM.length) {
				splittedApacheVersionFromPPM = updateArrayLength(splittedApacheVersionFromPPM, maxLength);
			}
			int apacheVersionFromSetup = 0;
			int apacheVersionFromPPM = 0;
			for (int index = 0; index < maxLength; index++) {
				apacheVersionFromSetup = Integer.parseInt(splittedApacheVersionFromSetup[index]);
				apacheVersionFromPPM = Integer.parseInt(splittedApacheVersionFromPPM[index]);
				if (apacheVersionFromSetup > apacheVersionFromPPM) {
					result = "greater";
					break;
				} else if (apacheVersionFromSetup < apacheVersionFromPPM) {
					result = "lesser";
					break;
				}
			}
			// On a tie, a second part on both sides is compared by its numbers and then by its
			// first letter, so 3.0.12a against 3.0.12b gives lesser. If only the stored value has
			// a second part, the result is greater. If the stored value lacks one, the result is
			// lesser, even when the bundled value lacks one too. A second part with no letters
			// makes charAt throw, and the catch leaves the result null.
			if (result == null) {
				if (splittedVersionFromSetup.length > 1) {
					if (splittedVersionFromPPM.length > 1) {
						char opensslVersionCharSetup = splittedVersionFromSetup[1].replaceAll("[\\d.]", "").charAt(0);
						char bundledOpensslVersionCharmPPM = splittedVersionFromPPM[1].replaceAll("[\\d.]", "")
								.charAt(0);

						splitter = "\\.";
						String[] splittedOpensslVersionFromSetup = splittedVersionFromSetup[1].replaceAll("[^\\d.]", "")
								.split(splitter);
						String[] splittedOpensslVersionFromPPM = splittedVersionFromPPM[1].replaceAll("[^\\d.]", "")
								.split(splitter);
						int maxArrayLength = splittedOpensslVersionFromSetup.length;
						if (splittedOpensslVersionFromSetup.length < splittedOpensslVersionFromPPM.length) {
							maxArrayLength = splittedOpensslVersionFromPPM.length;
							splittedOpensslVersionFromSetup = updateArrayLength(splittedOpensslVersionFromSetup,
									maxArrayLength);
						} else if (splittedOpensslVersionFromSetup.length > splittedOpensslVersionFromPPM.length) {
							splittedOpensslVersionFromPPM = updateArrayLength(splittedOpensslVersionFromPPM,
									maxArrayLength);
						}
						int opensslVersionFromSetup = 0;
						int opensslVersionFromPPM = 0;

						for (int index = 0; index < maxArrayLength; index++) {
							opensslVersionFromSetup = Integer.parseInt(splittedOpensslVersionFromSetup[index]);
							opensslVersionFromPPM = Integer.parseInt(splittedOpensslVersionFromPPM[index]);

							if (opensslVersionFromSetup > opensslVersionFromPPM) {
								return "greater";
							} else if (opensslVersionFromSetup < opensslVersionFromPPM) {
								return "lesser";
							}
						}
						result = compareCharacter(opensslVersionCharSetup, bundledOpensslVersionCharmPPM);
					} else {
						result = "greater";
					}
				} else {
					result = "lesser";
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred while comparing DS file Server version. Exception : ", ex);
		}
		return result;
	}

	/**
	 * Copies the array into a longer one and fills the rest with "0", so [2, 4] at length 3
	 * becomes [2, 4, 0]. Callers only pass the larger of the two lengths.
	 */
	private String[] updateArrayLength(String[] versionArray, int length) {
		String[] result = new String[length];
		try {
			int existLength = versionArray.length;
			for (int index = 0; index < existLength; index++) {
				result[index] = versionArray[index];
			}
			for (int index = existLength; index < length; index++) {
				result[index] = "0";
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while splitting Apache version for comparing. Exception : ", ex);
		}
		return result;
	}

	/**
	 * Orders the two letters by char value: a against b gives lesser, b against a gives greater,
	 * and equal letters give equal.
	 */
	private String compareCharacter(char firstChar, char secondChar) {
		Character firstCharacter = new Character(firstChar);
		Character secondCharacter = new Character(secondChar);

		if (firstCharacter.compareTo(secondCharacter) > 0) {
			return "greater";
		} else if (firstCharacter.compareTo(secondCharacter) < 0) {
			return "lesser";
		}
		return "equal";
	}

	/**
	 * This method is used to add or update the meta data information for all managed domains.
	 * @param paramName
	 * @throws SyMException
	 */
	public void addOrUpdateClientMetaData(String paramName) throws SyMException {
		List managedDomains = SoMUtil.getInstance().getAllManagedDomainProp();
		int mdSize = managedDomains.size();
		for (int s = 0; s < mdSize; s++) {
			Properties prop = (Properties) managedDomains.get(s);
			String domainName = (String) prop.get("DOMAIN_NETBIOS_NAME");
			long customerID = ((Long) prop.get("CUSTOMER_ID")).longValue();
			// Each domain goes through the single-domain method, so each one takes the lock and
			// writes its own ClientMetaData and master repository rows. The Set form does the same
			// work in one batch per customer.
			addOrUpdateMetaData(paramName, customerID, domainName);
		}
	}

	/**
	 * Reads the network device members of one custom group, with their branch office, device name
	 * and credential ids, sorted on the branch resource id. The rows are handed to getHashForNWCG
	 * for grouping.
	 */
	private Hashtable<Long, List<Map<String, Object>>> createNWCustomGroupDO(Long resourceID) throws Exception
    {
        DMDataSetWrapper nwCGDS=null;
        Hashtable<Long, List<Map<String, Object>>> dsProperties = new Hashtable<>();
        String baseTblName="CustomGroupMemberRel";
        SelectQuery query=new SelectQueryImpl(Table.getTable(baseTblName));
        query.addJoin(new Join("CustomGroupMemberRel","BranchMemberNWResourceRel",new String[]{"MEMBER_RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        Criteria criteria= new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),resourceID, 0);
		Join sshCredentialJoin = new Join("CustomGroupMemberRel", "NWDeviceCredentialMapping", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
		query.addJoin(new Join("CustomGroupMemberRel","ManagedNWDevice",new String[]{"MEMBER_RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
		query.addJoin(sshCredentialJoin);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("BranchMemberNWResourceRel", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("BranchMemberNWResourceRel", "BRANCH_OFFICE_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("BranchMemberNWResourceRel", "RESOURCE_ID"), false));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SSH_CREDENTIAL_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SSH_CREDENTIAL_UUID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV1V2_CREDENTIAL_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV1V2_CREDENTIAL_UUID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV3_CREDENTIAL_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV3_CREDENTIAL_UUID"));
		query.addSelectColumn(Column.getColumn("ManagedNWDevice", "DEVICE_NAME"));
		try
        {
            nwCGDS=DMDataSetWrapper.executeQuery(query);
            dsProperties=getHashForNWCG(nwCGDS);
        }
        catch(Exception e)
        {
            // A failed query or grouping is logged and rethrown, so the caller does not write the
            // JSON file from an empty table.
            logger.log(Level.WARNING,"Exception while finding domain list",e);
            throw e;
        }
        return dsProperties;
    }

    /**
     * Groups the network device custom group rows by branch office,
     * with the credential details of each device.
     */
    private Hashtable<Long, List<Map<String, Object>>> getHashForNWCG(DMDataSetWrapper ds) throws Exception
    {
        // Builds a map from branch office id to a list of device maps, one map per distinct
        // resource id within the branch. Missing credentials become -1 for both id and uuid.
        // Repeated rows for the same branch and resource are skipped, so (7,100), (7,100), (7,101)
        // give {7: [map for 100, map for 101]}. All values are strings except device_name, which
        // is stored as read and may be null.
        Hashtable<Long, List<Map<String, Object>>> dsProperties = new Hashtable<>();

            Map<String, Object> nwCGMap = new HashMap<>();
        try
        {
            while (ds.next())
            {
                Long branchOfcId = (Long)ds.getValue("BRANCH_OFFICE_ID");
                Long resourceId = (Long)ds.getValue("RESOURCE_ID");
                Long sshCredentialId = -1L;
                String sshCredentialUUId = "-1";
                if (ds.getValue("SSH_CREDENTIAL_ID") != null) {
                    sshCredentialId = (Long) ds.getValue("SSH_CREDENTIAL_ID");
                    sshCredentialUUId = (String) ds.getValue("SSH_CREDENTIAL_UUID");
                }
                Long snmpv1v2CredentialId = -1L;
                String snmpv1v2CredentialUUId = "-1";
                if (ds.getValue("SNMPV1V2_CREDENTIAL_ID") != null) {
                    snmpv1v2CredentialId = (Long) ds.getValue("SNMPV1V2_CREDENTIAL_ID");
                    snmpv1v2CredentialUUId = (String) ds.getValue("SNMPV1V2_CREDENTIAL_UUID");
                }
                Long snmpv3CredentialId = -1L;
                String snmpv3CredentialUUId = "-1";
                if (ds.getValue("SNMPV3_CREDENTIAL_ID") != null) {
                    snmpv3CredentialId = (Long) ds.getValue("SNMPV3_CREDENTIAL_ID");
                    snmpv3CredentialUUId = (String) ds.getValue("SNMPV3_CREDENTIAL_UUID");
                }
				String devicename = (String) ds.getValue("DEVICE_NAME");
                // The first row of a branch starts its list; later rows scan that list for the
                // same resource id before appending.
                if (!dsProperties.containsKey(branchOfcId)){
                    nwCGMap = new HashMap<>();
                    nwCGMap.put("resource_id", String.valueOf(resourceId));
                    nwCGMap.put("ssh_credential_id", String.valueOf(sshCredentialId));
                    nwCGMap.put("ssh_credential_uuid", String.valueOf(sshCredentialUUId));
                    nwCGMap.put("snmpv1v2_credential_id", String.valueOf(snmpv1v2CredentialId));
                    nwCGMap.put("snmpv1v2_credential_uuid", String.valueOf(snmpv1v2CredentialUUId));
                    nwCGMap.put("snmpv3_credential_id", String.valueOf(snmpv3CredentialId));
                    nwCGMap.put("snmpv3_credential_uuid", String.valueOf(snmpv3CredentialUUId));
                    nwCGMap.put("remote_office_id", String.valueOf(branchOfcId));
					nwCGMap.put("device_name", devicename);
                    List<Map<String, Object>> branchList = new ArrayList<>();
                    branchList.add(nwCGMap);
                    dsProperties.put(branchOfcId, branchList);
                }
                else{
                    boolean resourceExist = false;
                    List<Map<String, Object>> existBranchList = dsProperties.get(branchOfcId);
                    Iterator branchListItr = existBranchList.iterator();
                    while(branchListItr.hasNext()){
                        Map<String, Object> branchMap = (HashMap) branchListItr.next();
                        String existResourceId = (String)branchMap.get("resource_id");
                        if(String.valueOf(resourceId).equals(existResourceId)){
                            resourceExist = true;
                            break;
                        }
                    }
                    if(!resourceExist){
                        Map<String, Object> tmpNWCGMap = new HashMap<>();
                        tmpNWCGMap.put("resource_id", String.valueOf(resourceId));
                        tmpNWCGMap.put("ssh_credential_id", String.valueOf(sshCredentialId));
                        tmpNWCGMap.put("ssh_credential_uuid", String.valueOf(sshCredentialUUId));
                        tmpNWCGMap.put("snmpv1v2_credential_id", String.valueOf(snmpv1v2CredentialId));
                        tmpNWCGMap.put("snmpv1v2_credential_uuid", String.valueOf(snmpv1v2CredentialUUId));
                        tmpNWCGMap.put("snmpv3_credential_id", String.valueOf(snmpv3CredentialId));
                        tmpNWCGMap.put("snmpv3_credential_uuid", String.valueOf(snmpv3CredentialUUId));
                        tmpNWCGMap.put("remote_office_id", String.valueOf(branchOfcId));
						 tmpNWCGMap.put("device_name", devicename);
                        existBranchList.add(tmpNWCGMap);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception while Getting hash data for nwtwork device custom group", e);
            // The error is rethrown after logging. The only caller shown logs it and rethrows it.
            throw e;
        }
        return dsProperties;
    }

    /**
     * Writes the group's JSON under network-devices/custom-groups, records its path and version in
     * NetworkDevicesCGMeta, and rewrites network-devices/cg-meta.xml from the table.
     * SoMCustomGroupUtil.updateCustomGroupExtn is called with 2 before the write and with 1 only
     * after the XML, so a failed or false run leaves 2. Returns false when the JSON could not be
     * written; other failures become SyMException 1002.
     */
    public boolean generateNWCustomGroupsFile(Long cgResourceId, Long customerID) throws SyMException
    {
        try
        {
			logger.log(Level.INFO, "Going to generate CG json file for CGID: {0}", cgResourceId);
            Hashtable<Long, List<Map<String, Object>>> data = createNWCustomGroupDO(cgResourceId);
            String filePath = checkAndCreateNWCustomGroupDir(customerID)+File.separator+cgResourceId+".json";
            SoMCustomGroupUtil.updateCustomGroupExtn(cgResourceId, 2);
            boolean isJsonGenerated = generateNWCGJSON(data,filePath, cgResourceId);
            // The stored path starts at client-data: everything after the first client-data in the
            // absolute path is kept. For example,
            // /opt/x/client-data/1/network-devices/custom-groups/9.json becomes
            // client-data/1/network-devices/custom-groups/9.json.
            filePath = "client-data".concat(filePath.split("client-data")[1]);
            if(isJsonGenerated)
            {
                String cgMetaPath = checkAndCreateNWCGMetaDir(customerID)+File.separator+"cg-meta.xml";
                // The version is the current time in milliseconds, so each regeneration gives the
                // group a larger version.
                Long version = System.currentTimeMillis();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
			    Criteria groupResourceCriteria = new Criteria(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"), cgResourceId, 0,false);
			    selectQuery.setCriteria(groupResourceCriteria);
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                // For an existing row of the group, the path, version and customer are replaced.
                // Each fetched row belongs to this group because the query filters on it. The
                // table is then read again without any criterion, so the XML covers every group of
                // every customer.
                if (Objects.nonNull(dataObject) && !dataObject.isEmpty())
                {
                    Iterator it = dataObject.getRows("NetworkDevicesCGMeta");
                    while (it.hasNext()){
                        Row cgMetaRow = (Row) it.next();
                         Long existCGResourceId = (Long)cgMetaRow.get("GROUP_RESOURCE_ID");
                        if(Objects.equals(existCGResourceId, cgResourceId)){
                            cgMetaRow.set("CG_FILE_PATH", filePath);
                            cgMetaRow.set("CG_VERSION", version);
                            cgMetaRow.set("CUSTOMER_ID", customerID);
                        } 
                        dataObject.updateRow(cgMetaRow);
                    }
                    SyMUtil.getPersistence().update(dataObject);
					SelectQuery selectNWCGQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_FILE_PATH"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
					dataObject = SyMUtil.getPersistence().get(selectNWCGQuery);
                }
                else if(dataObject.isEmpty())
                {
					// With no row yet, the whole table is read, the new row is added and written,
					// and that same DataObject (all groups plus this one) feeds the XML.
					SelectQuery selectNWCGQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_FILE_PATH"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
					DataObject nwCGDataObject= SyMUtil.getPersistence().get(selectNWCGQuery);
                    Row r = new Row("NetworkDevicesCGMeta");
                    r.set("GROUP_RESOURCE_ID", cgResourceId);
                    r.set("CG_FILE_PATH", filePath);
                    r.set("CG_VERSION", version);
                    r.set("CUSTOMER_ID", customerID);
                    nwCGDataObject.addRow(r);
                    SyMUtil.getPersistence().update(nwCGDataObject);
					dataObject=nwCGDataObject;
                }
                generateCGMetaDataXML(dataObject,cgMetaPath);
				logger.log(Level.INFO, "Created/Modified CG json file for CGID: {0}", cgResourceId);
                SoMCustomGroupUtil.updateCustomGroupExtn(cgResourceId, 1);
                return true;
            }
            else{
				logger.log(Level.INFO, "Error in creating json file for CGID: {0}", cgResourceId);
                return false;
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occurred while generating custom group data for groups for customerID: " + customerID, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

	/**
	 * Writes the custom groups of the customer that have member computers in the domain: each
	 * group's JSON file (custom-groups/&lt;group&gt;.json under the customer's client data: the
	 * group and all its members) and its row for the domain in MultiDomainCGMetaData (file path,
	 * version and the status given); then the domain's cg-meta-data.xml from the domain's rows.
	 */
	public void generateCGMetaData(Long customerID, String domainName, Long domainID, String metaDataKey, Integer cgStatus) throws Exception
	{
		SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
		memberQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		memberQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
		memberQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		memberQuery.setCriteria(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
		// Groups are found through members whose Resource is in this domain and customer. The JSON
		// then lists every member of each group, whichever domain the member is in.
		Set<Long> groupIDs = new HashSet<Long>();
		Iterator memberRows = SyMUtil.getPersistence().get(memberQuery).getRows("CustomGroupMemberRel");
		while (memberRows.hasNext()) {
			groupIDs.add((Long) ((Row) memberRows.next()).get("GROUP_RESOURCE_ID"));
		}
		String cgDir = getClientDataDir(customerID) + File.separator + "custom-groups";
		Persistence persistence = SyMUtil.getPersistence();
		for (Long groupID : groupIDs) {
			JSONArray members = new JSONArray();
			Iterator rows = persistence.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL)).getRows("CustomGroupMemberRel");
			while (rows.hasNext()) {
				members.put(((Row) rows.next()).get("MEMBER_RESOURCE_ID"));
			}
			JSONObject groupJSON = new JSONObject();
			groupJSON.put("GROUP_RESOURCE_ID", groupID);
			groupJSON.put("MEMBERS", members);
			String filePath = cgDir + File.separator + groupID + ".json";
			if (!ApiFactory.getFileAccessAPI().isFileExists(cgDir)) {
				ApiFactory.getFileAccessAPI().createDirectory(cgDir);
			}
			// Written as UTF-8; the custom-groups folder is created only when it is missing.
			ApiFactory.getFileAccessAPI().writeFile(filePath, groupJSON.toString().getBytes("UTF-8"));
			Criteria rowCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID"), domainID, QueryConstants.EQUAL));
			DataObject metaDO = persistence.get("MultiDomainCGMetaData", rowCriteria);
			// There is one MultiDomainCGMetaData row per group and domain: a found row is updated,
			// otherwise a new one is added. The stored path is relative, and the version is the
			// current milliseconds.
			Row metaRow = metaDO.isEmpty() ? new Row("MultiDomainCGMetaData") : metaDO.getFirstRow("MultiDomainCGMetaData");
			metaRow.set("GROUP_RESOURCE_ID", groupID);
			metaRow.set("DOMAIN_NETBIOS_ID", domainID);
			metaRow.set("CUSTOMER_ID", customerID);
			metaRow.set("CG_STATUS", cgStatus);
			metaRow.set("CG_FILE_PATH", getClientDataDirRelative(customerID) + File.separator + "custom-groups" + File.separator + groupID + ".json");
			metaRow.set("CG_VERSION", System.currentTimeMillis());
			if (metaDO.isEmpty()) {
				metaDO.addRow(metaRow);
				persistence.add(metaDO);
			} else {
				metaDO.updateRow(metaRow);
				persistence.update(metaDO);
			}
		}
		// The domain's XML is built from all of its MultiDomainCGMetaData rows, including groups
		// not rewritten in this call. Exceptions from any step propagate to the caller.
		DataObject domainDO = persistence.get("MultiDomainCGMetaData", new Criteria(Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID"), domainID, QueryConstants.EQUAL));
		generateCGMetaDataXML(domainDO, getClientDataDir(customerID) + File.separator + "domains" + File.separator + domainName.toLowerCase(Locale.ROOT) + File.separator + getMetaDataFileNameForKey(metaDataKey));
		cglogger.log(Level.INFO, "Custom group meta data of domain {0} written for groups {1}", new Object[]{domainName, groupIDs});
	}

	/** generateCGMasterMetaData for the one domain. */
	public void generateCGMasterMetaData(Long customerID, String domainName, String key) throws Exception
	{
		generateCGMasterMetaData(customerID, new HashSet<String>(java.util.Collections.singleton(domainName)), key);
	}

	/**
	 * Records the key for every domain of the set through the batch addOrUpdateMetaData, then runs
	 * the inherited generateMetaData for the customer and the same set. Failures are logged on the
	 * custom group logger and not thrown.
	 */
	public void generateCGMasterMetaData(Long customerID, Set<String> cgDomainNameSet, String key) throws Exception
	{
		try
		{
			addOrUpdateMetaData(key, customerID.longValue(), cgDomainNameSet);
			generateMetaData(customerID,cgDomainNameSet);
		}
		catch ( Exception ex)
		{
			cglogger.log(Level.SEVERE, "Exception occurred while generating meta data for groups...", ex);
		}
	}

	/**
	 * Returns the folder path even when creating it failed; the failure is only logged.
	 */
	public String checkAndCreateNWCustomGroupDir(Long customerID){
		String nwCGDirStr = getClientDataDir(customerID) + File.separator + "network-devices" + File.separator + "custom-groups";
		try{
			if(!ApiFactory.getFileAccessAPI().isFileExists(nwCGDirStr))
            {               
			 	ApiFactory.getFileAccessAPI().createDirectory(nwCGDirStr);               
			}
		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception while creating network device CG file directory ",e);
		}
		return nwCGDirStr;
	}

	/**
	 * Deletes the json file of the given network device custom group and regenerates the CG meta data.
	 */
	public void checkAndRemoveNWCustomGroupDir(Long customerID, Long nwcgId) {
		logger.log(Level.INFO, "Entered into checkAndRemoveNWCustomGroupDir method");
		try {
			String nwCGDirStr = getClientDataDir(customerID) + File.separator + "network-devices" + File.separator + "custom-groups"+File.separator+nwcgId+".json";
			// Nothing is done unless the group's JSON exists. The database row is removed and the
			// XML rebuilt only when cg-meta.xml exists; without it, the NetworkDevicesCGMeta row
			// stays.
			if (ApiFactory.getFileAccessAPI().isFileExists(nwCGDirStr)) {
				logger.log(Level.INFO, "NWCG File exist ",nwCGDirStr);
				ApiFactory.getFileAccessAPI().deleteFile(nwCGDirStr);
				String cgMetaPath = getClientDataDir(customerID) + File.separator + "network-devices" + File.separator + "cg-meta.xml";
				if(ApiFactory.getFileAccessAPI().isFileExists(cgMetaPath)){
					DeleteQuery deleteQuery = new DeleteQueryImpl("NetworkDevicesCGMeta");
					Criteria groupResourceCriteria = new Criteria(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"), nwcgId, 0,false);
					deleteQuery.setCriteria(groupResourceCriteria);
					SyMUtil.getPersistence().delete(deleteQuery);
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_FILE_PATH"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
					// The XML is rebuilt from every remaining row of the table. Master meta data
					// for the customer is then regenerated, and updateCustomGroupExtn is called
					// with 1.
					DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
					generateCGMetaDataXML(dataObject,cgMetaPath);
					DCMetaDataUtil metaUtil = DCMetaDataUtil.getInstance();
					metaUtil.generateMasterMetaData(customerID);
					SoMCustomGroupUtil.updateCustomGroupExtn(nwcgId, 1);
				}
				logger.log(Level.INFO, "Deleted NWCG json file for CGID: {0}", nwcgId);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while creating network device CG file directory ",e);
		}
		logger.log(Level.INFO, "Exit from checkAndRemoveNWCustomGroupDir method");
	}

	/**
	 * The customer's network-devices folder, where cg-meta.xml is kept; the path is returned even
	 * if creating the folder failed.
	 */
	public String checkAndCreateNWCGMetaDir(Long customerID){
		String nwCGDirStr = getClientDataDir(customerID) + File.separator + "network-devices";
		try{
			if(!ApiFactory.getFileAccessAPI().isFileExists(nwCGDirStr))
            {              
			 	ApiFactory.getFileAccessAPI().createDirectory(nwCGDirStr);               
			}
		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception while creating network device meta directory ",e);
		}
		return nwCGDirStr;
	}

	/**
	 * Any existing folder for the collection is deleted and recreated, so the caller always starts
	 * with an empty folder. The path is returned even if that failed.
	 */
	public String checkAndCreatemobileconfigDir(Long customerID,Long collnID) {
		String metaDataDirStr = getClientDataDir(customerID) + File.separator + "mobileconfigs".toLowerCase() + File.separator + collnID;
		try{
			if(!ApiFactory.getFileAccessAPI().isFileExists(metaDataDirStr))
			{
			 	ApiFactory.getFileAccessAPI().createDirectory(metaDataDirStr);
			}
			else {
				ApiFactory.getFileAccessAPI() .deleteDirectory(metaDataDirStr);
				ApiFactory.getFileAccessAPI() .createDirectory(metaDataDirStr);
			}
			logger.log(Level.INFO, "Created folder "+metaDataDirStr);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception while creating mdm profile directory ",e);
		}
		return metaDataDirStr;
	}

	public String getmobileconfigRelativeFilePath(Long customerID,Long collnID, String fileName) {
		String metaDataDirStr = File.separator + getInstance().getClientDataDirRelative() + File.separator + customerID + File.separator + "mobileconfigs" + File.separator + collnID + File.separator + fileName;
		return metaDataDirStr;
	}

    /**
     * Relative domain folder. Locale.ROOT keeps the lower-casing independent of the default
     * locale, so CORP becomes corp everywhere.
     */
    protected String getDomainsPath(Long customerID,String domainName){
   		String domainPath = "client-data"+File.separator+customerID+File.separator+"domains"+File.separator+domainName.toLowerCase(Locale.ROOT);
   		return domainPath;
   	}

   	/**
   	 * Keys are the names as given and values are the lower-cased folders, so names that differ
   	 * only in case map to the same folder.
   	 */
   	protected Map<String,String> getDomainsPath(Long customerID,List<String> domainNameList){
   		Map<String,String> domainsPathMap= new HashMap<String,String>();
		
   		for(int i=0 ; i<domainNameList.size(); i++){
   			domainsPathMap.put(domainNameList.get(i), "client-data"+File.separator+customerID+File.separator+"domains"+File.separator+domainNameList.get(i).toLowerCase(Locale.ROOT));
   		}
   		return domainsPathMap;
   	}

	/**
	 * Builds agent-settings.xml for one customer by merging many tables and helper DataObjects
	 * into the AgentSettings result. It then registers the file as the customer's agent-settings
	 * master repository entry with the DS_GLOBAL_DATA order. Rows changed inside the merged
	 * DataObject are not written back to the database here. Any failure is logged and raised as
	 * SyMException 1002.
	 */
	@Override
	public void generateAgentSettingsXML(Long customerId) throws SyMException
	{
		try{
			//Fetch data for AgentSettings
			String baseTblName = "AgentSettings";
			SelectQuery query1 = new SelectQueryImpl(Table.getTable(baseTblName));
			query1.addJoin(new Join(baseTblName, "AgentSettingsToCustRel", new String[]{
				"SETTINGS_ID"},
				new String[]{"SETTINGS_ID"}, 1));
			query1.addJoin(new Join(baseTblName, "HelpDeskSettings", new String []{
				"SETTINGS_ID"},
				new String[]{"SETTINGS_ID"}, 1));
			query1.addJoin(new Join(baseTblName, "HelpDeskMailToCustRel", new String []{
				"SETTINGS_ID"},
				new String[]{"SETTINGS_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("AgentSettingsToCustRel", "CUSTOMER_ID"),
					customerId,0);
			query1.setCriteria(criteria);
			query1.addSelectColumn(Column.getColumn(null, "*"));
			DataObject AgentSettingsDO = SyMUtil.getPersistence().get(query1);
			if(AgentSettingsDO!=null){
			Iterator iterator = AgentSettingsDO.getRows("HelpDeskMailToCustRel");
			while(iterator.hasNext())
			{
				Row help = (Row) iterator.next();
				String subject = (String) help.get("SUBJECT");
				String content = (String) help.get("CONTENT");
				// The :: prefix is added only when both subject and content exist. It reaches only
				// the written file, since AgentSettingsDO is never saved.
				if(subject!=null && content!=null)
				{
					subject="::"+subject;
					content="::"+content;
					help.set("SUBJECT", subject);
					help.set("CONTENT", content);
					AgentSettingsDO.updateRow(help);
				}
			}
			}
			//Fetch data for AgentPostInstSettings
			criteria = new Criteria(Column.getColumn("AgentPostInstSettings", "CUSTOMER_ID"),
					customerId,0);
			SelectQuery q = new SelectQueryImpl(Table.getTable("AgentPostInstSettings"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "SETTINGS_ID"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "PATCH_SCAN"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "INVENTORY_SCAN"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_HTTPS"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_REMOTE_ADMIN"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_WOL_SETTINGS"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "AUTO_SAVE_IP_CHANGE"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_CHECKSUM"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "CUSTOMER_ID"));
			q.setCriteria(criteria);
			DataObject AgentPostInstSettingsDO = SyMUtil.getPersistence().get(q);

			
			//merging all settings
			AgentSettingsDO.merge(AgentPostInstSettingsDO);
			// AgentCommonSettings and AgentMetaData are read without criteria, so every row of
			// both tables goes into each customer's file.
			DataObject AgentCommonSettingsDO = SyMUtil.getPersistence().get("AgentCommonSettings",(Criteria) null);
			AgentSettingsDO.merge(AgentCommonSettingsDO);
			
			// Rebrand, user assignment, CDN and Azure file share data are merged only when their
			// helper returns rows; proxy detection is merged in every case.
			DataObject rebrandDO = getRebrandDataObject(customerId);
			if ((rebrandDO != null) && (!rebrandDO.isEmpty())) {
				AgentSettingsDO.merge(rebrandDO);
			}
			String confTblName= "ConfigurationSettings";
			Criteria custCrit = new Criteria(new Column(confTblName,"CUSTOMER_ID"),customerId,
					0);
	    	DataObject confDO = SyMUtil.getPersistence().get(confTblName,custCrit);
			AgentSettingsDO.merge(confDO);
			DataObject mdmAgentMetaDO = SyMUtil.getPersistence().get("AgentMetaData", (Criteria)null);
	        AgentSettingsDO.merge(mdmAgentMetaDO);
	        
	        String download_url = SyMUtil.getAgentMetaDataParameter("dotnet_filepath");
	    	criteria = new Criteria(Column.getColumn("ChecksumValues","DOWNLOAD_URL"),download_url,0);
	    	DataObject checkSumDO = SyMUtil.getPersistence().get("ChecksumValues",criteria);
	    	// The ChecksumValues row for the file named by the dotnet_filepath agent meta data
	    	// parameter is appended to the same result.
	    	AgentSettingsDO.append(checkSumDO);
	    	//Adding user assignment rule
	    	DataObject userAssignmentRuleDO = getUserAssignmentRulesDO(customerId);
	    	if((userAssignmentRuleDO!=null) && (!userAssignmentRuleDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(userAssignmentRuleDO);
	    	}
	    	//Adding CDN Details
	    	DataObject cdnDO = getCDNServerInfoDO(customerId);
	    	if((cdnDO!=null) && (!cdnDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(cdnDO);
	    	}
	    	// adding proxy detection details
	    	final DataObject proxydetectionDO = getProxyDetectionDO();
	    	AgentSettingsDO.merge(proxydetectionDO);
	    	//Adding Azure FS Details
	    	DataObject AzureFSDO = getAzureFSInfoDO(customerId);
	    	if((AzureFSDO!=null) && (!AzureFSDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(AzureFSDO);
	    	}

			// Parameter rows built here carry no AGENT_PARAM_ID. The helper DataObjects use fixed
			// ids: 1-2 for user assignment, 3 for proxy, 10-11 for CDN, 12-13 for the Azure file
			// share and 5001-5005 for unique id handling.
			DataObject agentSecurityDO = new WritableDataObject();
			Row totpSettingsRow = new Row("AgentParams");
			totpSettingsRow.set("PARAM_NAME", "totp_setting_path");
			totpSettingsRow.set("PARAM_VALUE", getClientDataDirRelative(customerId) + File.separator + "agent-security-setting.json");
			agentSecurityDO.addRow(totpSettingsRow);

			// The RC_Service_Create row is added only when all of these hold: bin/ppm.lock under
			// server.home is absent, isPMPOrPatchEdition is true, RAP_ADD_ON_HANDLED is set, and
			// rcServiceCreation returns something other than 2.
			String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			File patchFile = new File(serverHome + File.separator + "bin" + File.separator + "ppm.lock");
			if (!patchFile.exists()) {
				if(CustomerInfoUtil.isPMPOrPatchEdition()) {
					Row rcServiceCreate = new Row("AgentParams");
					if (SyMUtil.getSyMParameterFromDB("RAP_ADD_ON_HANDLED") != null) {
						int rcServiceVal = RAPAddonUtil.getInstance().rcServiceCreation();
						if (rcServiceVal != 2) {
							rcServiceCreate.set("PARAM_NAME", "RC_Service_Create");
							rcServiceCreate.set("PARAM_VALUE", rcServiceVal);
							agentSecurityDO.addRow(rcServiceCreate);
						}
					}
				}
			}

			Row vmWareRow = new Row("AgentParams");
			vmWareRow.set("PARAM_NAME", "VM_Ware_Filepath");
			vmWareRow.set("PARAM_VALUE", "client-data" + File.separator + "vmware-names.conf");

			Row avRow = new Row("AgentParams");
			avRow.set("PARAM_NAME", "AV_List_Filepath");
			avRow.set("PARAM_VALUE", "client-data" + File.separator + "antivirus_list.conf");

			Row vmWareFileRow = new Row("AgentParams");
			vmWareFileRow.set("PARAM_NAME", "VM_Ware_File_Last_Modified");
			// The first time a last-modified parameter is missing, the current milliseconds are
			// stored as its value. Later files repeat that stored value instead of writing a new
			// time on each run.
			String vmWareTime = SyMUtil.getSyMParameter("VM_Ware_File_Last_Modified");
			if(vmWareTime == null) {
				vmWareTime = String.valueOf(System.currentTimeMillis());
				SyMUtil.updateSyMParameter("VM_Ware_File_Last_Modified", vmWareTime);
			}
			vmWareFileRow.set("PARAM_VALUE", vmWareTime);

			Row avLastModifiedRow = new Row("AgentParams");
			avLastModifiedRow.set("PARAM_NAME", "AV_File_Last_Modified");
			String avTime = SyMUtil.getSyMParameter("AV_File_Last_Modified");
			if(avTime == null) {
				avTime = String.valueOf(System.currentTimeMillis());
				SyMUtil.updateSyMParameter("AV_File_Last_Modified", avTime);
			}
			avLastModifiedRow.set("PARAM_VALUE", avTime);

			agentSecurityDO.addRow(vmWareRow);
			agentSecurityDO.addRow(vmWareFileRow);
			agentSecurityDO.addRow(avRow);
			agentSecurityDO.addRow(avLastModifiedRow);
			SelectQuery agentProSettQuery = new SelectQueryImpl(Table.getTable("AgentProtectionSettings"));
			agentProSettQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"));
			agentProSettQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "AGENT_UNINSTALL_RESTRICT"));
			agentProSettQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "AGENT_STOP_RESTRICT"));
			agentProSettQuery.setCriteria(new Criteria(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"), customerId, 0));
			DataObject agentProSettDO = SyMUtil.getPersistence().get(agentProSettQuery);
			// The protection flags go through convertAgentStatus (2 to 0, 3 to 1) in the output
			// only; the changed row is not saved.
			if (!agentProSettDO.isEmpty()) {
				Row agentProtectionRow = agentProSettDO.getRow("AgentProtectionSettings");
				agentProtectionRow.set("AGENT_UNINSTALL_RESTRICT", convertAgentStatus((Integer)agentProtectionRow.get("AGENT_UNINSTALL_RESTRICT")));
				agentProtectionRow.set("AGENT_STOP_RESTRICT", convertAgentStatus((Integer)agentProtectionRow.get("AGENT_STOP_RESTRICT")));
				agentProSettDO.updateRow(agentProtectionRow);
				agentSecurityDO.addRow(agentProtectionRow);
			}
			AgentSettingsDO.merge(agentSecurityDO);

			// Only application server settings with IS_ENABLED true are included.
			query1 = new SelectQueryImpl(Table.getTable("ApplnServerSettings"));
			Criteria applServerCrit = new Criteria(new Column("ApplnServerSettings", "IS_ENABLED"), true,
					0);
			query1.setCriteria(applServerCrit);
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "SERVER"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "PORT"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "PROTOCOL"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "APPNAME"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "APPLNSERVERSETTINGS_ID"));
			DataObject appDO = SyMUtil.getPersistence().get(query1);
			AgentSettingsDO.merge(appDO);

			DataObject macNotificationWindowDO = getMacNotificationWindowDO(customerId);
			// Missing Mac notification settings are created with
			// populateMacNotificationWindowSettings and read again before merging.
			if ((macNotificationWindowDO == null) || macNotificationWindowDO.isEmpty()) {
				SoMOnboardUtil.getInstance().populateMacNotificationWindowSettings(customerId);
				macNotificationWindowDO = getMacNotificationWindowDO(customerId);
			}
			if ((macNotificationWindowDO != null) && (!macNotificationWindowDO.isEmpty())) {
				AgentSettingsDO.merge(macNotificationWindowDO);
			}

			// MDM enrollment, unique id and FIPS rows are merged only when their DataObject is
			// present and not empty.
			DataObject mdmEnrollmentSettingsDO = getMDMEnrollmentSettingsDO(customerId);
			if ((mdmEnrollmentSettingsDO != null) && (!mdmEnrollmentSettingsDO.isEmpty())) {
				AgentSettingsDO.merge(mdmEnrollmentSettingsDO);
			}
			
			DataObject uniqueIDHandlingDO = getUniqueIDHandlingDO(customerId);
	    	if((uniqueIDHandlingDO!=null) && (!uniqueIDHandlingDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(uniqueIDHandlingDO);
	    	}
			
			DataObject fipsDO = getFIPSModeDO();
	    	if((fipsDO!=null) && (!fipsDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(fipsDO);
	    	}

			logger.log(Level.FINEST,"AGENT-SETTINGS --> DataObject : "+AgentSettingsDO);
			// The file sits directly in the customer's client data folder. The master repository
			// branch for agent-settings with a null directory points at that same relative folder.
			String XMLFile = getClientDataDir(customerId) + File.separator + "agent-settings.xml";
			generateXML(AgentSettingsDO, XMLFile);
			addOrUpdateMasterRepository("agent-settings", null, "agent-settings.xml", DS_GLOBAL_DATA,customerId);
		}
		catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while generating Agent Setting XML: ",ex);
			throw new SyMException(1002,ex.getMessage(),ex);
		}
	}

	/**
	 * Returns null on failure, so callers check for null as well as for empty.
	 */
	public DataObject getMacNotificationWindowDO(final Long customerID) {
		DataObject macNotificationWindowDO = null;
		try {
			final SelectQuery query = new SelectQueryImpl(Table.getTable("MacNotificationWindow"));
			Criteria cPlatformCriteria = new Criteria(new Column("MacNotificationWindow", "CUSTOMER_ID"), customerID,
					0);
			query.setCriteria(cPlatformCriteria);
			query.addSelectColumn(Column.getColumn("MacNotificationWindow", "MAC_NOTIFICATION_WINDOW_ID"));
			query.addSelectColumn(Column.getColumn("MacNotificationWindow", "MODIFIED_TIME"));
			query.addSelectColumn(Column.getColumn("MacNotificationWindow", "FILE_PATH"));
			macNotificationWindowDO = SyMUtil.getPersistenceLite().get(query);
		} catch (final Exception ex) {
			logger.log(Level.WARNING,"Exception in getting mac notification DO", ex);
		}
		return macNotificationWindowDO;
	}

	/**
	 * An empty DataObject is built first and then replaced by the query result, so a
	 * DataAccessException during the query returns that empty object.
	 */
	private DataObject getMDMEnrollmentSettingsDO(Long customerID) {
		DataObject mdmEnrollmentSettingsDO=null;
		try {
			mdmEnrollmentSettingsDO = SyMUtil.getPersistenceLite().constructDataObject();
			SelectQuery mdmEnrollmentSettingsQuery = new SelectQueryImpl(Table.getTable("MDMEnrollmentSettings"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "SETTINGS_ID"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "FILE_PATH"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "ENROLLMENT_SETTINGS_STATUS"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "MODIFIED_TIME"));
		    mdmEnrollmentSettingsQuery.setCriteria(new Criteria(Column.getColumn("MDMEnrollmentSettings", "CUSTOMER_ID"),customerID, 0));
		    mdmEnrollmentSettingsDO = SyMUtil.getPersistenceLite().get(mdmEnrollmentSettingsQuery);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Caught exception getting mdm enrollment settings DO ",e);
		}
		return mdmEnrollmentSettingsDO;
	}

	/**
	 * Returns null when the parameter is unset or the lookup fails.
	 */
	private String getCustomerParamsForAzureFS(final Long customerID, final String paramName) {
		String paramValue = null;
		try {
			paramValue = CustomerParamsHandler.getInstance().getParameterValue(paramName, customerID);
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting IP scope params from Customer Params", ex);
		}
		return paramValue;
	}

	/**
	 * Acts only when IS_AZURE_FS_CONFIGURED is true, in any case, and isSAS is false. A waiting
	 * AzureFSDetails-temp.json is encrypted with the crypto API into AzureFSDetails.json, and
	 * AZURE_FS_GENERATION_TIME is set to now. Two AgentParams rows then hold the relative file
	 * path and the generation time, 0 when never set. The temp file is not removed here, so each
	 * call while it exists encrypts again and sets a new time. Otherwise, or on failure, the
	 * result is empty.
	 */
	private DataObject getAzureFSInfoDO(Long customerID) {
		DataObject rulesDO = new WritableDataObject();
		try{
			final String cdnConfigParams = "IS_AZURE_FS_CONFIGURED";
			final String cdnGenerationTime = "AZURE_FS_GENERATION_TIME";
			final String cdnFilePath = "AZURE_FS_FILE_PATH";
			final String isCDNConfigured = getCustomerParamsForAzureFS(customerID, cdnConfigParams);
			if(isCDNConfigured != null && isCDNConfigured.equalsIgnoreCase("true")) {
				CustomerInfoUtil.getInstance();
				if(!CustomerInfoUtil.isSAS())
				{
					final String tempFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"AzureFSDetails-temp.json";
					if(ApiFactory.getFileAccessAPI().isFileExists(tempFile)) {
						final String fileContent = FileUtils.readFileToString(new File(tempFile), "UTF-8");
						final String encryptedContent = ApiFactoryProvider.getCryptoAPI().encrypt(fileContent, Integer.valueOf(8));
						final String cdnInfoFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"AzureFSDetails.json";
						// An empty or null encryption result writes nothing and keeps the old
						// generation time.
						if(encryptedContent != null && !encryptedContent.isEmpty()) {
							FileUtils.writeStringToFile(new File(cdnInfoFile), encryptedContent, "UTF-8");
							final String genTime = String.valueOf(System.currentTimeMillis());
							CustomerParamsHandler.getInstance().addOrUpdateParameter(cdnGenerationTime, genTime, customerID);
						}
					}
					final String filePathInMeta = "client-data"+File.separator+customerID+File.separator+"AzureFSDetails.json";
					String CDNRegenerationTime = getCustomerParamsForAzureFS(customerID, cdnGenerationTime);
					if(CDNRegenerationTime == null) {
						CDNRegenerationTime = "0";
					}
					// The two rows take fixed AGENT_PARAM_IDs 12 and 13.
					int rowIndex = 12;
					final Row filePathRow = new Row("AgentParams");
					filePathRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					filePathRow.set("PARAM_NAME",cdnFilePath);
					filePathRow.set("PARAM_VALUE",filePathInMeta);

					final Row fileModTimeRow = new Row("AgentParams");
					fileModTimeRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					fileModTimeRow.set("PARAM_NAME",cdnGenerationTime);
					fileModTimeRow.set("PARAM_VALUE",CDNRegenerationTime);

					rulesDO.addRow(filePathRow);
					rulesDO.addRow(fileModTimeRow);
				}
			}

		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in check and generate server info conf..",ex);
		}
		return rulesDO;
	}

	/**
	 * Maps stored protection values 2 to 0 and 3 to 1; any other value, such as 1, comes back
	 * unchanged.
	 */
	public Integer convertAgentStatus(Integer uninstallStatus) {
		if (uninstallStatus.equals(2)) {
			uninstallStatus = 0;
		} else if (uninstallStatus.equals(3)) {
			uninstallStatus = 1;
		}
		return uninstallStatus;
	}

		/**
		 * The same flow as getAzureFSInfoDO, keyed on IS_CDN_CONFIGURED. CDNDetails-temp.json is
		 * encrypted into CDNDetails.json and CDN_GENERATION_TIME is set. Two AgentParams rows hold
		 * the relative path and the time, 0 when never set.
		 */
		private DataObject getCDNServerInfoDO(Long customerID)
		{
		  DataObject rulesDO = new WritableDataObject();
		  try{
			final String cdnConfigParams = "IS_CDN_CONFIGURED";
			final String cdnGenerationTime = "CDN_GENERATION_TIME";
			final String cdnFilePath = "CDN_FILE_PATH";
			//Checking whether the CDN is configured or not
			final String isCDNConfigured = getCustomerParamsForCDN(customerID, cdnConfigParams);
			if(isCDNConfigured != null && isCDNConfigured.equalsIgnoreCase("true")) {
				CustomerInfoUtil.getInstance();
				if(!CustomerInfoUtil.isSAS())
				{
					final String tempFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"CDNDetails-temp.json";
					if(ApiFactory.getFileAccessAPI().isFileExists(tempFile)) {
						final String fileContent = FileUtils.readFileToString(new File(tempFile), "UTF-8");
						final String encryptedContent = ApiFactoryProvider.getCryptoAPI().encrypt(fileContent, Integer.valueOf(8));
						final String cdnInfoFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"CDNDetails.json";
						if(encryptedContent != null && !encryptedContent.isEmpty()) {
							FileUtils.writeStringToFile(new File(cdnInfoFile), encryptedContent, "UTF-8");
							final String genTime = String.valueOf(System.currentTimeMillis());
							CustomerParamsHandler.getInstance().addOrUpdateParameter(cdnGenerationTime, genTime, customerID);
						}
					}
					final String filePathInMeta = "client-data"+File.separator+customerID+File.separator+"CDNDetails.json";
					String CDNRegenerationTime = getCustomerParamsForCDN(customerID, cdnGenerationTime);
					if(CDNRegenerationTime == null) {
						CDNRegenerationTime = "0";
					}
					// Fixed AGENT_PARAM_IDs 10 and 11; getAzureFSInfoDO uses 12 and 13.
					int rowIndex = 10;
					final Row filePathRow = new Row("AgentParams");
					filePathRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					filePathRow.set("PARAM_NAME",cdnFilePath);
					filePathRow.set("PARAM_VALUE",filePathInMeta);


					final Row fileModTimeRow = new Row("AgentParams");
					fileModTimeRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					fileModTimeRow.set("PARAM_NAME",cdnGenerationTime);
					fileModTimeRow.set("PARAM_VALUE",CDNRegenerationTime);
					rulesDO.addRow(filePathRow);
					rulesDO.addRow(fileModTimeRow);
				}
			}

		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in check and generate server info conf..",ex);
		}
		return rulesDO;

	}

	/**
	 * The same lookup as getCustomerParamsForAzureFS; returns null when unset or on failure.
	 */
	private String getCustomerParamsForCDN(final Long customerID, final String paramName) {
		String paramValue = null;
		try {
			paramValue = CustomerParamsHandler.getInstance().getParameterValue(paramName, customerID);
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting IP scope params from Customer Params", ex);
		}
		return paramValue;
	}

    /**
     * When the customer has rules with STATUS 1, the first such row gives two AgentParams rows,
     * ids 1 and 2, holding its rules file path and modified time. Otherwise, or on failure, the
     * result is an empty DataObject.
     */
    private DataObject getUserAssignmentRulesDO(Long customerID) {
        DataObject rulesDO = new WritableDataObject();
        DataObject userAssignRulesDO;

        try {
            Criteria custCrit = new Criteria(new Column("UserAssignmentRules", "CUSTOMER_ID"), customerID, 0);
            custCrit = custCrit.and(new Criteria(new Column("UserAssignmentRules", "STATUS"), new Integer(1), 0));
            userAssignRulesDO = SyMUtil.getPersistence().get("UserAssignmentRules", custCrit);

            if (userAssignRulesDO != null && !userAssignRulesDO.isEmpty()) {
                Row rulesRow, filePathRow, fileModTimeRow;
                int rowIndex = 1;
                rulesRow = userAssignRulesDO.getFirstRow("UserAssignmentRules");

                filePathRow = new Row("AgentParams");
                filePathRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
                filePathRow.set("PARAM_NAME", "RULES_FILEPATH");
                filePathRow.set("PARAM_VALUE", rulesRow.get("RULES_FILEPATH"));

                fileModTimeRow = new Row("AgentParams");
                fileModTimeRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
                fileModTimeRow.set("PARAM_NAME", "RULES_MODIFIED_TIME");
                fileModTimeRow.set("PARAM_VALUE", rulesRow.get("RULES_MODIFIED_TIME"));

                rulesDO.addRow(filePathRow);
                rulesDO.addRow(fileModTimeRow);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting user assignment DO: ", ex);
        }
        return rulesDO;
    }

    /**
     * One AgentParams row, id 3, holding true or false from isAutoProxyDetectionEnabled; empty on
     * failure.
     */
    private DataObject getProxyDetectionDO() {
        DataObject proxyFlagDO = new WritableDataObject();

        try {
            int rowIndex = 3;
            Row proxyFlagRow = new Row("AgentParams");
            proxyFlagRow.set("AGENT_PARAM_ID", new Integer(rowIndex));
            proxyFlagRow.set("PARAM_NAME", "AUTODETECT_PROXY");
            proxyFlagRow.set("PARAM_VALUE", String.valueOf(SoMUtil.getInstance().isAutoProxyDetectionEnabled()));

            proxyFlagDO.addRow(proxyFlagRow);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting proxy detection DO: ", ex);
        }
        return proxyFlagDO;
    }

    /**
     * Update Master Repository details -- adds MasterRepository entry if not present
     */
    @Override
    public void addOrUpdateMasterRepository(String repositoryName, String repositoryDirectory, String metaDataFileName, final Integer order, final Long customerId) throws SyMException {
        logger.log(Level.INFO, "Updating master repository - Entering synchronized block");

        try {
            // The stored path depends first on the directory and then on the name. The directories
            // UNINSTALL_SW_PATH, INV_WMI_CLASSES_PATH, patch-resources, vulnerable-resources and
            // ProhibitedSWData have fixed forms. Many names keep the directory as given, already
            // relative, and any other directory goes under the customer's relative folder.
            // Example: domain CORP with domains/corp gives <customer relative
            // folder>/domains/corp.
            String metaDataFilePath = null;

            if (repositoryDirectory != null) {
                if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.UNINSTALL_SW_PATH)) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.INV_WMI_CLASSES_PATH)) {
                    metaDataFilePath = "client-data" + File.separator + customerId + File.separator + repositoryDirectory.toLowerCase();
                } else if (repositoryDirectory.equalsIgnoreCase("patch-resources")) {
                    metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                } else if (repositoryDirectory.equalsIgnoreCase("vulnerable-resources")) {
                    metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                } else if (repositoryDirectory.equalsIgnoreCase("ProhibitedSWData")) {
                    metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw" + File.separator + "psw-resources";
                } else if (repositoryName.equalsIgnoreCase("AutoUninstallSWData")) {
                    metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw";
                } else if (repositoryName.equalsIgnoreCase("criteria-group")) {
                    metaDataFilePath = "client-data" + File.separator + customerId;
                } else if (repositoryName.equalsIgnoreCase("ProhibitedSWGlobalFilter")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("branch-domains")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("branch-platform")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("branch-os")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("ad-connector")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("boundary-list")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("deletedglobalswpkg")) {
                    metaDataFilePath = "client-data" + File.separator + repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("swmeter-rules")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("usb-settings")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("usb-alert-settings")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("SilentUninstallSWData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("SoftwareNotificationData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DiffNotificationData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("collnpatchversion")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("InvFileScanRules")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("OS-Version")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("OS-Detection")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("upload-patches")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("BSPAddOnStatusChange")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("blm-policy-meta-data")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("AppCtrlAddOnStatusChange")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("blm-change-rec-key")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DLPAddOnStatusChange")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.contains("-deleted-patches")){
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("EADSComponent")) {
                    metaDataFilePath = repositoryDirectory;
                } else {
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + repositoryDirectory;
                }
            } else {
                // With a null directory, agent-settings and customer-meta-data point at the
                // customer's folder. The device and DLP keys also take their file name from
                // getMetaDataFileNameForKey, and SSPSettings forces ssp-settings.json. Anything
                // else points at client-data.
                if (repositoryName.equals("agent-settings") || repositoryName.equalsIgnoreCase("customer-meta-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerId);
                } else if (repositoryName.equalsIgnoreCase("whitelist-details")) {
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "device-whitelists";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("device-policy-meta-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "devicecontrol-policy";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("device-audit-settings") ||
                           repositoryName.equalsIgnoreCase("file-audit-settings") ||
                           repositoryName.equalsIgnoreCase("fileshadow-audit-settings")) {
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "dcm-settings";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("dlp-global-resource-meta")) {
                    metaDataFilePath = "client-data" + File.separator + "dlp-global-resources";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("EDRMetaData")) {
                    metaDataFilePath = "client-data";
                } else if (repositoryName.equalsIgnoreCase("edr-policy")) {
                    if (repositoryName.equalsIgnoreCase("edr-policy")) {
                        metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "edr";
                    } else {
                        metaDataFilePath = "client-data";
                    }
                } else if (repositoryName.equals("SSPSettings")){
                    metaDataFilePath = getClientDataDirRelative(customerId);
                    metaDataFileName = "ssp-settings.json";
                } else {
                    metaDataFilePath = "client-data";
                }
            }
            // Final copies are needed because the lambda may only capture effectively final
            // locals, and both values are reassigned above.
            final String finalMetaDataFileName = metaDataFileName;
            final String finalMetaDataFilePath = metaDataFilePath;

            // Runs as an upsert under MASTER_REPOSITORY_LOCK. Rows whose name equals
            // repositoryName ignoring case, and whose customer matches when customerId is not
            // null, are updated. When nothing was updated, a row is inserted. With a null customer
            // the update can reach that name's rows for every customer. Times are in seconds.
            final FairLockImpAPI fairLockImpAPI = obj -> {
                EcQuery.PRE_DEF
                        .addOrUpdate("MasterRepository")
                        .throughPersistence()
                        .condition(criteria ->
                                criteria
                                        .where("REPOSITORY_NAME")
                                        .equal_IgnoreCase(repositoryName)
                                        .if_(customerId != null)
                                        .modifyCriteria(prevCri -> prevCri.and("CUSTOMER_ID").equal(customerId))
                        )
                        .try_update(row -> row
                                        .set("REPOSITORY_NAME", repositoryName)
                                        .set("REPOSITORY_FILE_NAME", finalMetaDataFileName)
                                        .set("REPOSITORY_FILE_PATH", finalMetaDataFilePath)
                                        .set("ORDER_OF_REPLICATION", order)
                                        .set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000)
                                        .set("CUSTOMER_ID", customerId)
                        )
                        .if_nothing_updated()
                        .do_insert(table -> table.newRow(row -> row
                                        .set("REPOSITORY_NAME", repositoryName)
                                        .set("REPOSITORY_FILE_NAME", finalMetaDataFileName)
                                        .set("REPOSITORY_FILE_PATH", finalMetaDataFilePath)
                                        .set("ORDER_OF_REPLICATION", order)
                                        .set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000)
                                        .set("CUSTOMER_ID", customerId))
                        );
                return null;
            };
            FairLockInvocationHandler.execute(MASTER_REPOSITORY_LOCK, fairLockImpAPI);
        }catch (Exception ex){
            // Errors, including lock failures, are logged and not thrown, despite the throws
            // clause.
            logger.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + repositoryName + " customerId: " + customerId, ex);
        }
        logger.log(Level.INFO, "Updated master repository successfully- Left synchronized block");
    }

    /**
     * List form for many repositories of one customer. Each inner list is read by position: 0
     * name, 1 directory, 2 file name, 3 order. Paths follow the single-entry rules, except that
     * -deleted-patches, EADSComponent, EDRMetaData, edr-policy and SSPSettings have no branch
     * here. Errors inside the lock are logged along with all the names.
     */
    public void addOrUpdateMasterRepository(List<List<Object>> domainsDetailsList, final Long customerId) throws SyMException {
        logger.log(Level.INFO, "Updating master repository - Entering fairlock block");
        List<String> repositoryNameList=new ArrayList<>();
        for(List<Object> domainDetails:domainsDetailsList){
            repositoryNameList.add((String) domainDetails.get(0));
        }
        final FairLockImpAPI fairLockImpAPI = obj -> {
            try {
                // The existing rows are read inside the lock, so writers using the same lock
                // cannot change them between this read and the final update.
                DataObject resultDO = getMasterMetaData(repositoryNameList, customerId);
                DataObject tempDo;
                // iterate the required Repositories info's domainsDetailsList
                for(List<Object> domainDetails:domainsDetailsList){
                    String repositoryName = (String) domainDetails.get(0);
                    String repositoryDirectory = (String) domainDetails.get(1);
                    String metaDataFileName=(String) domainDetails.get(2);
                    Integer order= (Integer) domainDetails.get(3);
                    String metaDataFilePath=null;
                    if (repositoryDirectory != null) {
                        if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.UNINSTALL_SW_PATH)) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.INV_WMI_CLASSES_PATH)) {
                            metaDataFilePath = "client-data" + File.separator + customerId + File.separator + repositoryDirectory.toLowerCase();
                        } else if (repositoryDirectory.equalsIgnoreCase("patch-resources")) {
                            metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                        } else if (repositoryDirectory.equalsIgnoreCase("vulnerable-resources")) {
                            metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                        } else if (repositoryDirectory.equalsIgnoreCase("ProhibitedSWData")) {
                            metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw" + File.separator + "psw-resources";
                        } else if (repositoryName.equalsIgnoreCase("AutoUninstallSWData")) {
                            metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw";
                        } else if (repositoryName.equalsIgnoreCase("criteria-group")) {
                            metaDataFilePath = "client-data" + File.separator + customerId;
                        } else if (repositoryName.equalsIgnoreCase("ProhibitedSWGlobalFilter")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("branch-domains")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("branch-platform")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("branch-os")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("ad-connector")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("boundary-list")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("deletedglobalswpkg")) {
                            metaDataFilePath = "client-data" + File.separator + repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("swmeter-rules")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("usb-settings")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("usb-alert-settings")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("SilentUninstallSWData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("SoftwareNotificationData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DiffNotificationData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("collnpatchversion")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("InvFileScanRules")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("OS-Version")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("OS-Detection")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("upload-patches")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("BSPAddOnStatusChange")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("blm-policy-meta-data")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("AppCtrlAddOnStatusChange")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("blm-change-rec-key")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DLPAddOnStatusChange")) {
                            metaDataFilePath = repositoryDirectory;
                        } else {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + repositoryDirectory;
                        }
                    } else {
                        if (repositoryName.equals("agent-settings") || repositoryName.equalsIgnoreCase("customer-meta-data")) {
                            metaDataFilePath = getClientDataDirRelative(customerId);
                        } else if (repositoryName.equalsIgnoreCase("whitelist-details")) {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "device-whitelists";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else if (repositoryName.equalsIgnoreCase("device-policy-meta-data")) {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "devicecontrol-policy";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else if (repositoryName.equalsIgnoreCase("device-audit-settings") ||
                                repositoryName.equalsIgnoreCase("file-audit-settings") ||
                                repositoryName.equalsIgnoreCase("fileshadow-audit-settings")) {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "dcm-settings";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else if (repositoryName.equalsIgnoreCase("dlp-global-resource-meta")) {
                            metaDataFilePath = "client-data" + File.separator + "dlp-global-resources";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else {
                            metaDataFilePath = "client-data";
                        }
                    }
                    // Matching is done in the DataObject fetched above, so no query runs per
                    // entry.
                    Criteria criteria = new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), repositoryName, 0, false);
                    if (customerId != null) {
                        Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, 0);
                        criteria = criteria.and(customerCrit);
                    }
                    tempDo = resultDO.getDataObject("MasterRepository", criteria);
                    if (tempDo.isEmpty()) {
                        Row metaDataRow = new Row("MasterRepository");
                        metaDataRow.set("REPOSITORY_NAME", repositoryName);
                        metaDataRow.set("REPOSITORY_FILE_NAME", metaDataFileName);
                        metaDataRow.set("REPOSITORY_FILE_PATH", metaDataFilePath);
                        metaDataRow.set("ORDER_OF_REPLICATION", order);
                        metaDataRow.set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000);
                        metaDataRow.set("CUSTOMER_ID", customerId);
                        resultDO.addRow(metaDataRow);
                    } else {
                        Row metaDataRow = tempDo.getRow("MasterRepository");
                        metaDataRow.set("REPOSITORY_NAME", repositoryName);
                        metaDataRow.set("REPOSITORY_FILE_NAME", metaDataFileName);
                        metaDataRow.set("REPOSITORY_FILE_PATH", metaDataFilePath);
                        metaDataRow.set("ORDER_OF_REPLICATION", order);
                        metaDataRow.set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000);
                        metaDataRow.set("CUSTOMER_ID", customerId);
                        resultDO.updateRow(metaDataRow);
                    }
                }
                // single persistence add/update for all rows
                SyMUtil.getPersistence().update(resultDO);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + Arrays.toString(repositoryNameList.toArray()) + " customerId: "+ customerId, ex);
            }
            return null;
        };
        try {
            FairLockInvocationHandler.execute(MASTER_REPOSITORY_LOCK, fairLockImpAPI);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in fairlock master_repository_lock: ",e);
        }
        logger.log(Level.INFO, "Updated master repository successfully- Left fairlock block");
    }

    /**
     * Fetches MasterRepository rows for the names through getInCriteriaList, for one customer when
     * customerId is not null. If the thread's skip-customer-filter value is exactly false, it is
     * set to true for this read and restored in finally; null or true is left as found. Failures
     * are logged and rethrown as SyMException 1001.
     */
    public DataObject getMasterMetaData(List<String> repositoryNameList, Long customerId) throws SyMException {

        DataObject MasterMetaDataDO = null;
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();

        boolean flagSet = false;
        try {
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }

            //Criteria
            QueryWrapperDBUtil.getInstance();
            List<Criteria> criteriaList = QueryWrapperDBUtil.getInCriteriaList(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), new HashSet(repositoryNameList), false);

            if (customerId != null) {
                //Changing criteria to get updated value for particular customerID.
                for (int i = 0; i < criteriaList.size(); i++) {
                    Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                    criteriaList.set(i, criteriaList.get(i).and(customerCrit));
                }
            }

            QueryWrapperDBUtil.getInstance();
            MasterMetaDataDO = QueryWrapperDBUtil.getDataObject("MasterRepository", criteriaList);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving master meta data for given repository name : "+Arrays.toString(repositoryNameList.toArray())+" customerId: "+customerId, ex);
            throw new SyMException(1001, ex.getMessage(), ex);
        } finally {
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return MasterMetaDataDO;
    }

    /**
     * Deletes MasterMetaDataParams rows with the name, for one customer or, when customerId is
     * null, for all customers. Failures are logged only.
     */
    public void deleteMasterMetaDataParam(final String paramName, final Long customerId) throws SyMException {
        try {
            Column pnCol = Column.getColumn("MasterMetaDataParams", "MMD_PARAM_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("MasterMetaDataParams", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            SyMUtil.getPersistence().delete(criteria);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting master meta data params with paramName: "+paramName+"\t customerId: "+customerId, ex);
        }
    }

    /**
     * Registers three entries for the customer: globalmetadata with the DS_PREGLOBAL_DATA order,
     * then agent-slot-info and InvAntivirusList with DS_GLOBAL_DATA. Their null directories fall
     * to the client-data default path. Each call takes MASTER_REPOSITORY_LOCK inside the lock on
     * this instance, and failures are logged without the exception.
     */
    public void addMasterRepositoryEntries(final Long customerId) throws SyMException {
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                //global meta data
                addOrUpdateMasterRepository("globalmetadata", null, "global-meta-data.xml", DS_PREGLOBAL_DATA, customerId);

                addOrUpdateMasterRepository("agent-slot-info", null, "agent-slot-info.xml", DS_GLOBAL_DATA, customerId);
                //antivirus list
                addOrUpdateMasterRepository("InvAntivirusList", null, "antivirus_list.json", DS_GLOBAL_DATA, customerId);
                return null;
            };

            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while adding master repository entries for customerID : "+customerId);
        }
    }

    @Override
    public Properties getDefinitionMetaDownloadProps(String fileName, String filePath) {
        return getDefinitionMetaDownloadProps(fileName, filePath, null);
    }

    @Override
    public Properties getDefinitionMetaDownloadProps(String fileName, String filePath, DataObject definitionDataObject) {
        try {
            String definitionFileName = fileName;
            Row row = null;
            Criteria criteria = new Criteria(new Column("DefinitionMetaData", "DEFINITION_FILE_NAME"), definitionFileName, QueryConstants.EQUAL);
            if (definitionDataObject == null) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
                query.addSelectColumn(new Column("DefinitionMetaData", "*"));
                query.setCriteria(criteria);
                DataObject dataObject = DataAccess.get(query);
                if (!dataObject.isEmpty()) {
                    row = dataObject.getFirstRow("DefinitionMetaData");
                }
            } else {
                row = definitionDataObject.getRow("DefinitionMetaData", criteria);
            }
            if (row == null) {
                return null;
            }
            Properties properties = new Properties();
            String definitionFilePath = (String) row.get("DEFINITION_FILE_PATH");
            // The CRS base URL is read from the patch DB sync API on every call.
            String crsBaseUrl = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSBaseUrl();
            String downloadUrl = crsBaseUrl + "/" + definitionFilePath + "/" + fileName;
            String checksumType = (String) row.get("CHECKSUM_TYPE");
            String checksum = (String) row.get("CHECKSUM");
            // Without direct download, a missing, empty or -- checksum is computed from the local
            // copy under the client data parent folder, filePath and fileName, using the row's
            // checksum type.
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                if (checksum == null || checksum.isEmpty() || checksum.equals("--")) {
                    String fullFilePath = getInstance().getClientDataParentDir() + File.separator + filePath + File.separator + fileName;
                    checksum = PatchUtil.getInstance().getCheckSumByType(fullFilePath, checksumType, true);
                }
            }
            properties.setProperty("EXTERNAL_DOWNLOAD_URL", downloadUrl);
            properties.setProperty("CHECKSUM", checksum);
            properties.setProperty("CHECKSUM_TYPE", checksumType);
            return properties;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred when getting definition meta download props.", ex);
        }
        return null;
    }

    /**
     * Adds or updates global meta data
     *
     * @param properties which contain global meta data properties
     */
    @Override
    public void addOrUpdateGlobalMetaData(Properties properties) {
        // Adds or updates one GlobalMetaData row from properties: DATA_KEY, DATA_FILE_NAME,
        // DATA_FILE_PATH, ORDER_OF_REPLICATION, DATA_STATUS and PLATFORM, the last three being
        // Integers. The listed resource keys and the per-flavor <flavor>patchresource and
        // <flavor>vulresource keys are looked up by file name; other keys are looked up by key.
        // Failures are logged only.
        DataObject globalMetaDO = null;
        try {

            logger.info("GlobalMetaData Being Updated With - " + properties);
            String key = (String) properties.get("DATA_KEY");
            List<String> dataKeynames = new ArrayList<String>();
            dataKeynames.add("patchresource");
            dataKeynames.add("dcdriverupdates-bin");
            dataKeynames.add("drvforceupdate-bin");
            dataKeynames.add("vulnerableresource");
            dataKeynames.add("complianceresource");
            dataKeynames.add("dcpatchutils-bin");
            dataKeynames.add("macpatchresource");
            dataKeynames.add("dctaskengine");
            dataKeynames.add("DCRepoListManager");
            dataKeynames.add("linuxcomplianceresource");
            dataKeynames.add("quarantinecomplianceresource");

            for (Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
                dataKeynames.add(entry.getValue() + "patchresource");
                dataKeynames.add(entry.getValue() + "vulresource");
            }

            if (dataKeynames.contains(key)) {
                String fileName = (String) properties.get("DATA_FILE_NAME");
                String filePath = (String) properties.get("DATA_FILE_PATH");
              // This applies to the listed keys when direct download is on and either isSAS is
              // true or isVMPProduct is false. The external URL and checksum are then copied into
              // the caller's properties object as well as into the row below.
              if(PatchUtil.getInstance().isDSDirectDownloadEnabled() && (CustomerInfoUtil.isSAS()||!CustomerInfoUtil.isVMPProduct())) {
                  Properties metaDownloadProps = getDefinitionMetaDownloadProps(fileName, filePath);
                  if (metaDownloadProps != null && metaDownloadProps.containsKey("EXTERNAL_DOWNLOAD_URL")) {
                      properties.setProperty("EXTERNAL_DOWNLOAD_URL", metaDownloadProps.getProperty("EXTERNAL_DOWNLOAD_URL"));
                      properties.setProperty("CHECKSUM", metaDownloadProps.getProperty("CHECKSUM"));
                      properties.setProperty("CHECKSUM_TYPE", metaDownloadProps.getProperty("CHECKSUM_TYPE"));
                     }
                  }
                Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_FILE_NAME"), fileName, QueryConstants.EQUAL);
                globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);
            } else {
                Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_KEY"), key, QueryConstants.EQUAL);
                globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);
            }

            logger.info("GlobalMetaData Existing DO - " + globalMetaDO);

            // New rows get an id from getUniqueGlobalMetaDataId, and updateUniqueGlobalMetaDataId
            // first moves any other row holding that id. DATA_VERSION is in seconds.
            if (globalMetaDO.isEmpty()) {
                globalMetaDO = SyMUtil.getPersistence().constructDataObject();
                Row globalMetaDataRow = new Row("GlobalMetaData");
                String fileName = (String) properties.get("DATA_FILE_NAME");
                Integer dataId = getUniqueGlobalMetaDataId(fileName, key);
                updateUniqueGlobalMetaDataId(dataId,fileName,key);
                globalMetaDataRow.set("DATA_ID", dataId);
                globalMetaDataRow.set("DATA_KEY", key);
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_FILE_PATH", (String) properties.get("DATA_FILE_PATH"));
                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                globalMetaDataRow.set("ORDER_OF_REPLICATION", (Integer) properties.get("ORDER_OF_REPLICATION"));
                globalMetaDataRow.set("DATA_STATUS", (Integer) properties.get("DATA_STATUS"));
                globalMetaDataRow.set("PLATFORM_ID", (Integer) properties.get("PLATFORM"));
                if (properties.containsKey("EXTERNAL_DOWNLOAD_URL")) {
                    globalMetaDataRow.set("EXTERNAL_DOWNLOAD_URL", properties.getProperty("EXTERNAL_DOWNLOAD_URL"));
                }
                if (properties.containsKey("CHECKSUM")) {
                    globalMetaDataRow.set("CHECKSUM", properties.getProperty("CHECKSUM"));
                    globalMetaDataRow.set("CHECKSUM_TYPE", properties.getProperty("CHECKSUM_TYPE"));
                }
                globalMetaDO.addRow(globalMetaDataRow);
                SyMUtil.getPersistence().add(globalMetaDO);

            } else {
                // An existing row keeps its DATA_ID and DATA_KEY. The id lookup and move still
                // run, and the other columns are replaced from the properties.
                Row globalMetaDataRow = globalMetaDO.getRow("GlobalMetaData");
                String fileName = (String) properties.get("DATA_FILE_NAME");
                Integer dataId = getUniqueGlobalMetaDataId(fileName, key);
                updateUniqueGlobalMetaDataId(dataId,fileName,key);

                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                globalMetaDataRow.set("DATA_STATUS", (Integer) properties.get("DATA_STATUS"));
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_FILE_PATH", (String) properties.get("DATA_FILE_PATH"));
                globalMetaDataRow.set("ORDER_OF_REPLICATION", (Integer) properties.get("ORDER_OF_REPLICATION"));
                globalMetaDataRow.set("DATA_STATUS", (Integer) properties.get("DATA_STATUS"));
                globalMetaDataRow.set("PLATFORM_ID", (Integer) properties.get("PLATFORM"));
                if (properties.containsKey("EXTERNAL_DOWNLOAD_URL")) {
                    globalMetaDataRow.set("EXTERNAL_DOWNLOAD_URL", properties.getProperty("EXTERNAL_DOWNLOAD_URL"));
                }
                if (properties.containsKey("CHECKSUM")) {
                    globalMetaDataRow.set("CHECKSUM", properties.getProperty("CHECKSUM"));
                    globalMetaDataRow.set("CHECKSUM_TYPE", properties.getProperty("CHECKSUM_TYPE"));
                }
                globalMetaDO.updateRow(globalMetaDataRow);
                SyMUtil.getPersistence().update(globalMetaDO);
            }
        } catch (Exception ee) {
            logger.log(Level.WARNING, "Exception in addOrUpdateGlobalMetaData : ", ee);

        }
    }

    /**
     * Frees dataID for the caller. When a row with that id exists for another file name or key, it
     * is moved to the next id above the current maximum, at least 10000; a maximum of 10042 gives
     * 10043. A row with the same file and key, or no row at all, is left alone.
     */
    private void updateUniqueGlobalMetaDataId(Integer dataID,String fileName,String dataKey) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_ID"), dataID, QueryConstants.EQUAL);
        DataObject globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);
        if(globalMetaDO.isEmpty()){
            return;
        }
        Row globalMetaDataRow = globalMetaDO.getRow("GlobalMetaData");
        String dbFileName = (String)globalMetaDataRow.get("DATA_FILE_NAME");
        String dbDataKey = (String) globalMetaDataRow.get("DATA_KEY");
        if(dbFileName.equals(fileName) && dbDataKey.equals(dataKey)){
            return;
        }
        Integer newDataID = (Integer)DBUtil.getMaxOfValue("GlobalMetaData","DATA_ID",null);
        if (newDataID < 10000) {
            newDataID = 10000;
        } else {
            newDataID = newDataID + 1;
        }
        globalMetaDataRow.set("DATA_ID",newDataID);
        globalMetaDO.updateRow(globalMetaDataRow);
        SyMUtil.getPersistence().update(globalMetaDO);
    }

    /**
     * Three shared file names get the key as a prefix before the lookup, so key k with
     * ProdDepMetaInfo.xml becomes k_ProdDepMetaInfo.xml. Names found in GlobalMetaDataConstants
     * keep their fixed id. Other names get the maximum DATA_ID plus one, at least 10000: a maximum
     * of 9500 gives 10000 and 10007 gives 10008.
     */
    public Integer getUniqueGlobalMetaDataId(String fileName, String key) throws Exception{
        if(fileName.equalsIgnoreCase("ProdDepMetaInfo.xml")){
            fileName = key+"_"+"ProdDepMetaInfo.xml";
        }else if(fileName.equalsIgnoreCase("patch-database-settings.xml")){
            fileName = key+"_"+"patch-database-settings.xml";
        }else if(fileName.equalsIgnoreCase("patch-diff-scan-settings.xml")){
            fileName = key+"_"+"patch-diff-scan-settings.xml";
        }
        //GET ID FROM GLOBAL META DATA CONSTANTS
        Integer dataId = GlobalMetaDataConstants.globalMetaDataConstants.get(fileName);
        if (dataId == null) {
            //Otherwise use the next id above the current maximum, starting at 10000
            dataId = (Integer) DBUtil.getMaxOfValue("GlobalMetaData", "DATA_ID", null);
            if (dataId < 10000) {
                dataId = 10000;
            } else {
                dataId = dataId + 1;
            }
        }
        return dataId;
    }

    /**
     * Adds or updates global meta data
     *
     * @param dataKey, dataStatus, fileName, filePath, replicationOrder, platform
     */
    @Override
    public void addOrUpdateGlobalMetaData(String dataKey, int dataStatus, String fileName, String filePath, int replicationOrder, Integer platform) {
        // Looks up by DATA_KEY only. A new row gets an id from getUniqueGlobalMetaDataId without
        // moving any other holder of that id. An existing row changes only its file name, version,
        // status and platform, keeping its path and replication order. Failures are logged only.
        DataObject globalMetaDO = null;
        try {

            logger.info("GlobalMetaData Being Updated With - " + dataKey + " - " + dataStatus + " - " + fileName + " - " + filePath + " - " + replicationOrder + " - " + platform);
            Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_KEY"), dataKey, QueryConstants.EQUAL);
            globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);

            logger.info("GlobalMetaData Existing DO - " + globalMetaDO);

            if (globalMetaDO.isEmpty()) {
                globalMetaDO = SyMUtil.getPersistence().constructDataObject();
                Row globalMetaDataRow = new Row("GlobalMetaData");
                globalMetaDataRow.set("DATA_ID", getUniqueGlobalMetaDataId(fileName,dataKey));
                globalMetaDataRow.set("DATA_KEY", dataKey);
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_FILE_PATH", filePath);
                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                globalMetaDataRow.set("ORDER_OF_REPLICATION", replicationOrder);
                globalMetaDataRow.set("DATA_STATUS", dataStatus);
                globalMetaDataRow.set("PLATFORM_ID", platform);
                globalMetaDO.addRow(globalMetaDataRow);
                SyMUtil.getPersistence().add(globalMetaDO);

            } else {
                Row globalMetaDataRow = globalMetaDO.getRow("GlobalMetaData");
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                globalMetaDataRow.set("DATA_STATUS", dataStatus);
                globalMetaDataRow.set("PLATFORM_ID", platform);
                globalMetaDO.updateRow(globalMetaDataRow);
                SyMUtil.getPersistence().update(globalMetaDO);
            }
        } catch (Exception ee) {
            logger.log(Level.WARNING, "Exception in addOrUpdateGlobalMetaData : ", ee);
        }
    }

    /**
     * Writes global-meta-data.xml from the GlobalMetaData rows returned by the patch DB sync API.
     * It leaves out the listed files when the vulnerability add-on is disabled, and
     * quick-updates.json when quick updates are not allowed; when both apply, the exclusions are
     * ANDed. It then registers globalmetadata for every customer and regenerates every customer's
     * master meta data.
     */
    @Override
    public void generateGlobalMetaData() {
        try {
            VMPApplicationAddOnHandler vmpApplicationAddOnHandler = new VMPApplicationAddOnHandler();
            String globalMetaDataXMLFile = getClientDataDir() + File.separator + "global-meta-data.xml";
            Criteria criteria = null;
            ArrayList<String> fileNames = new ArrayList<String>();
            fileNames.add("vulnerable-patch-scan-data-gunzip.7z");
            fileNames.add("vulnerable-patch-scan-data.xml.gz");
            fileNames.add("quarantine-compliance.json.gz");
            fileNames.add("misconfig-scan-data.xml.gz");
            fileNames.add("MisconfigEngine.dll.gz");
            fileNames.add("ServerDetectionChecks.dll.gz");
            fileNames.add("WinSCAPChecks.dll.gz");
            fileNames.add("SCAPProcessor.exe.gz");
            fileNames.add("IndependentChecks.dll.gz");
            fileNames.add("compliance-data-gunzip.zip");
            fileNames.add("default-compliance-data.xml.gz");
            fileNames.add("linux-misconfig-scan-data.xml.gz");
            fileNames.add("linux-av-scan-data.xml.gz");
            fileNames.add("dctaskengine.zip");
            fileNames.add("linux-default-compliance-data.xml.gz");
            fileNames.add("linux-compliance-data-gunzip.zip");
            fileNames.add("LinuxIndependentChecks.so.gz");
            fileNames.add("LinuxSCAPProcessor.gz");
            fileNames.add("LinuxChecks.so.gz");
            fileNames.add("LinuxIndependentChecks64.so.gz");
            fileNames.add("LinuxSCAPProcessor64.gz");
            fileNames.add("LinuxChecks64.so.gz");
            fileNames.add("TrustAgent_x86.7z");
            fileNames.add("TrustAgent_x64.7z");
            //Adding Vul data
            for (Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
                // Each patch flavor adds its own two vulnerability files to the exclusion list.
                String flavorName = entry.getValue();
                fileNames.add(flavorName + "-vulnerable-patch-scan-data-gunzip.zip");
                fileNames.add(flavorName + "-vulnerable-scan-data.xml.gz");
            }
            // vulCriteria excludes every name in fileNames, including the compliance,
            // misconfiguration, Linux check and TrustAgent files listed beside the vulnerability
            // data.
            if (vmpApplicationAddOnHandler.isVulnerabilityDisabled()) {
                Criteria vulCriteria = new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME"), fileNames.toArray(), QueryConstants.NOT_IN);
                criteria = criteria == null ? vulCriteria : vulCriteria.and(criteria);
            }
            if (!QuickUpdatesUtil.allowQuickUpdates()) {
                Criteria excludeQuickUpdatesCriteria = new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME"), new String[]{"quick-updates.json"}, QueryConstants.NOT_IN);
                criteria = criteria == null ? excludeQuickUpdatesCriteria : excludeQuickUpdatesCriteria.and(criteria);
            }
            DataObject metaDataDO = PatchAPIFactoryProvider.getPatchDBSyncApi().getGlobalMetaDataDo(criteria);
            generateXML(metaDataDO, globalMetaDataXMLFile);
            logger.log(Level.INFO, "generateGlobalMetaData::=> generate globalmetadata.xml");
            addOrUpdateMasterRepositoryForAllCustomers("globalmetadata", null, "global-meta-data.xml", DS_PREGLOBAL_DATA);
            generateMasterMetaDataForAllCustomers();
        } catch (Exception ex) {
            // Failures are printed, not logged or thrown.
            ex.printStackTrace();
        }
    }

	/**
	 * Returns the AdvPatchScanDetails rows whose path is client-data/patch-resources. When there
	 * are none, it adds five rows pairing key_Names[i] with file_Names[i], all carrying the
	 * SCHEMA_VERSION of the patch-scan-details-gunzip CRS module, and returns them. The two arrays
	 * must keep the same length and order. With an empty schema version nothing is built and an
	 * empty DataObject is added.
	 */
	public  DataObject createOrUpdatePatchScanDataTable(){
		DataObject patchScanDataDO = null;
		try{
			logger.log(Level.INFO,"Entering values for advpatchscandetails...");
			String[] file_Names = new String[] {"patchresource.xml.gz", "applications.xml.gz", "patch-dependency-details.xml.gz", "patchtodepfiles.xml.gz", "hardware.json.gz" };
			String[] key_Names = new String[] {"patchresourcedetails", "applicationdetails", "patchdependencydetails", "patchtodepfiles", "hardware" };
			Column selectAll = new Column("AdvPatchScanDetails", "*");
			SelectQuery selectAllRows = new SelectQueryImpl(Table.getTable("AdvPatchScanDetails"));
			selectAllRows.addSelectColumn(selectAll);
			// The path is written with /, both in this query and in the new rows, so this check
			// finds the rows the method adds.
			Criteria criteria = new Criteria(Column.getColumn("AdvPatchScanDetails", "DATA_FILE_PATH"),"client-data/patch-resources",QueryConstants.EQUAL);
			selectAllRows.setCriteria(criteria);
			patchScanDataDO = SyMUtil.getPersistence().get(selectAllRows);
			
			if(!patchScanDataDO.isEmpty()){
				return patchScanDataDO;
			}
			else{
				patchScanDataDO = new WritableDataObject();
				SelectQuery selectCRSModuleVersionRow = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));
				selectCRSModuleVersionRow.addSelectColumn(Column.getColumn("CRSModuleVersions", "*"));
				DataObject schemaDO = SyMUtil.getPersistence().get(selectCRSModuleVersionRow);
			
				String schemaVersion=null;
			
				Criteria moduleNameCriteria = new Criteria(Column.getColumn("CRSModuleVersions", "MODULE_NAME"),"patch-scan-details-gunzip",QueryConstants.EQUAL);
				Row schemaRow = schemaDO.getRow("CRSModuleVersions",moduleNameCriteria);
				schemaVersion=(String)schemaRow.get("SCHEMA_VERSION");
			
				if(schemaVersion!=null && !schemaVersion.isEmpty()){
					for(int i=0;i<key_Names.length;i++){
						Row patchScanDataRow =new Row("AdvPatchScanDetails");
						patchScanDataRow.set("DATA_KEY", key_Names[i]);
						patchScanDataRow.set("DATA_FILE_PATH", "client-data/patch-resources");
						patchScanDataRow.set("DATA_FILE_NAME", file_Names[i]);
						patchScanDataRow.set("DATA_VERSION", System.currentTimeMillis()/1000);
						patchScanDataRow.set("SCHEMA_VERSION", schemaVersion);
				
						patchScanDataDO.addRow(patchScanDataRow);
					}
				}
				DataAccess.add(patchScanDataDO);
			}
		}
		catch(DataAccessException e){
			logger.log(Level.SEVERE, "Caught exception retrieving do for patchscandatatable ...",e);
		}
		return patchScanDataDO;
	}

	/**
	 * Relative server-data/<customer> path; nothing is created.
	 */
	public String getClientDataRepocitoryName(Long customerId) {

		String customer_client_rep_data_dir = "server-data" + File.separator + customerId;
		return customer_client_rep_data_dir;
	}

	/**
	 * Creates the customer's server-data folder on every call and returns its absolute path.
	 */
	public String getClientDataRepocitoryDirAbsolute(Long customerId) {

		String clientDataDir = getClientDataParentDir() + File.separator + "server-data" + File.separator + customerId;
		ApiFactory.getFileAccessAPI().createDirectory(clientDataDir);

		return clientDataDir;
	}

	/**
	 * The server-wide server-data folder, created on every call.
	 */
	public String getClientDataRepocitoryDirAbsolute() {

		String clientDataDir = getClientDataParentDir() + File.separator + "server-data";
		ApiFactory.getFileAccessAPI().createDirectory(clientDataDir);

		return clientDataDir;
	}

	/**
	 * dc-temp/<customer> under the canonical server.home, created when missing.
	 */
	public String getDCTempDirectory(Long customerId) throws Exception {
		
		String baseDir = ApiFactory.getFileAccessAPI().getCanonicalPath(System.getProperty("server.home"));

		String fs = File.separator;
		baseDir = baseDir + fs + "dc-temp" + fs + customerId;
		if (!ApiFactory.getFileAccessAPI().isFileExists(baseDir)) {

			ApiFactory.getFileAccessAPI().createDirectory(baseDir);
		}
		return baseDir;
	}

	/**
	 * The server-wide dc-temp folder under the canonical server.home, created when missing.
	 */
	public String getDCTempDirectory() throws Exception {

		String baseDir = ApiFactory.getFileAccessAPI().getCanonicalPath(System.getProperty("server.home"));

		String fs = File.separator;
		baseDir = baseDir + fs + "dc-temp";
		if (!ApiFactory.getFileAccessAPI().isFileExists(baseDir)) {

			ApiFactory.getFileAccessAPI().createDirectory(baseDir);
		}
		return baseDir;
	}

	/**
	 * Return OSX profile fonts folder on passed file id. If file id is zero, it will
	 * return the profile fonts folder.
	 * 
	 * @param fileid
	 * @return
	 * @throws Exception
	 */
	public static String getProfileFontsFolderPath(Long fileid) throws Exception {

		String webappsDir = getInstance().getClientDataParentDir();
		String osxfontPath = webappsDir + File.separator + "osxfiles" + File.separator + "fonts";
		// Example: fileid 17 gives <client data parent>/osxfiles/fonts/17. The Long is unboxed for
		// the comparison with 0.
		if (fileid != 0) {
			osxfontPath = osxfontPath + File.separator + String.valueOf(fileid);
		}
		return osxfontPath;
	}

	/**
	 * Return OSX profile webclips folder on passed file id. If file id is zero, it
	 * will return the profile webclips folder.
	 * 
	 * 
	 * @param fileid
	 * @return
	 * @throws Exception
	 */
	
	
	public static String getProfileWebClipsFolderPath(Long fileid) throws Exception {
		String webappsDir = getInstance().getClientDataParentDir();
		String appCatalogWebClipsImagePath = webappsDir + File.separator + "osxfiles" + File.separator + "webclips";
		// Same rule as the fonts folder: 0 gives the webclips folder itself, and any other id
		// gives a subfolder named after it.
		if (fileid != 0) {
			appCatalogWebClipsImagePath = appCatalogWebClipsImagePath + File.separator + String.valueOf(fileid);
		}
		return appCatalogWebClipsImagePath;
	}

    /**
     * Returns the customer's DCRebrand row, or null on failure; the caller merges it only when it
     * is not empty.
     */
    protected DataObject getRebrandDataObject(Long customerId) {
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCRebrand"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "BRAND_TEXT"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "IS_REBRANDED"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "MODIFIEDTIME"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "IS_FOR_TRAY_ICON"));
            selectQuery.setCriteria(new Criteria(new Column("DCRebrand", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            return DataAccess.get(selectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting the rebrand DataObject", ex);
        }
        return null;
    }

    /**
     * Upserts by DATA_KEY: the matching row found gets the new value, otherwise a row is added.
     * Failures are printed only.
     */
    public void addOrUpdateAgentMetaData(String dataKey, String dataValue) {

        DataObject agentMetaDO = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("AgentMetaData", "DATA_KEY"), dataKey, QueryConstants.EQUAL);

            agentMetaDO = SyMUtil.getPersistence().get("AgentMetaData", crit);

            if (agentMetaDO.isEmpty()) {
                agentMetaDO = SyMUtil.getPersistence().constructDataObject();
                Row agentMetaDataRow = new Row("AgentMetaData");
                agentMetaDataRow.set("DATA_KEY", dataKey);
                agentMetaDataRow.set("DATA_VALUE", dataValue);
                agentMetaDO.addRow(agentMetaDataRow);
                SyMUtil.getPersistence().add(agentMetaDO);
            } else {
                Row agentMetaDataRow = agentMetaDO.getRow("AgentMetaData"); //get first available row
                agentMetaDataRow.set("DATA_VALUE", dataValue);
                agentMetaDO.updateRow(agentMetaDataRow);
                SyMUtil.getPersistence().update(agentMetaDO);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Deletes the customer's criteria-group and custom-groups folders, then calls the inherited
     * deleteCGFileForCustomer. It passes false only when isCGNewFlow is set to something other
     * than true; an unset parameter passes true.
     */
    public void deleteCGForCustomer(Long customerId) throws Exception {
        try {
            String metaDataDirStr = getClientDataDir(customerId) + File.separator;
            ApiFactory.getFileAccessAPI().deleteDirectory(metaDataDirStr + "criteria-group");

            String isCGNewFlow = SyMUtil.getSyMParameter("isCGNewFlow");
            ApiFactory.getFileAccessAPI().deleteDirectory(metaDataDirStr + "custom-groups");

            if(isCGNewFlow != null && !isCGNewFlow.equalsIgnoreCase("true")){
                deleteCGFileForCustomer(customerId, false);
            }else{
                deleteCGFileForCustomer(customerId, true);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting CG files for Customer..." + ex);
        }
    }

    /**
     * True when any ClientMetaData row, of any customer or domain, has the key; false when there
     * is none or on failure.
     */
    public boolean isClientMetaData(String metaDataKey) throws Exception {
        try {
            Criteria crt = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), metaDataKey, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("ClientMetaData", crt);
            if ((dataObject != null) && (!dataObject.isEmpty())) {
                return true;
            } else {
                logger.log(Level.INFO, "get entry in ClientMetaData for metadatakey:" + metaDataKey);
                return false;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting client data params..." + ex);
        }

        return false;
    }

    /**
     * API generates .gz file based on Custom Property Configuration Available
     * logic is To Generate only if Gzip property is set Else Delete (in-case
     * already exists)
     *
     * @param fileName
     */
    public void generateCompressedFileIfNeeded(String fileName) {
        boolean needcompressedXML = Boolean.FALSE;
        try {
            needcompressedXML = DCApiFactoryProvider.getDCUtilAccessAPI().isAgentGzipCompressionEnabled();
            logger.log(Level.WARNING, "Current agent Gzip Compression Property : {0}", needcompressedXML);
            if (needcompressedXML) {
                generateCompressedFile(fileName);
            } else {
	        	CustomerInfoUtil.getInstance();
				if (!CustomerInfoUtil.isSAS()) {
					String gzfileName = null;
					gzfileName = fileName + ".gz";
					new File(gzfileName);

					if (ApiFactoryProvider.getFileAccessAPI().isFileExists(gzfileName)
							&& ApiFactoryProvider.getFileAccessAPI().isFile(gzfileName)) {
						ApiFactoryProvider.getFileAccessAPI().deleteFile(gzfileName);
						logger.log(Level.INFO,
								"Since compressed (.gz) version of given file already exists, we are deleting it.");
					}
				}
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking for file Compression {0} ", e);
        }
    }

    /**
     * Keeps the source file after compressing it.
     */
    public void generateCompressedFile(String fileName) {
        generateCompressedFile(fileName, false);
    }

    public void generateCompressedFile(String fileName, boolean deleteFile) {
        InputStream in = null;
        GZIPOutputStream gzos = null;
        try {
            byte[] buffer = new byte[1024];
            String SOURCE_FILE = fileName;
            String OUTPUT_GZIP_FILE = SOURCE_FILE + ".gz";
            if (ApiFactoryProvider.getFileAccessAPI().isDirectory(fileName)) {
                logger.log(Level.WARNING, "Compression can't be done, since given filepath is detected as Directory.");
            }

            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(OUTPUT_GZIP_FILE)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(OUTPUT_GZIP_FILE);
            }

            in = ApiFactoryProvider.getFileAccessAPI().readFile(SOURCE_FILE);
            gzos = new GZIPOutputStream(ApiFactoryProvider.getFileAccessAPI().writeFile(OUTPUT_GZIP_FILE));

            int len;
            while ((len = in.read(buffer)) > 0) {
                gzos.write(buffer, 0, len);
            }

            in.close();

            gzos.finish();
            gzos.close();

            if (deleteFile && ApiFactoryProvider.getFileAccessAPI().isFileExists(SOURCE_FILE)) {
                boolean deleteStatus = ApiFactoryProvider.getFileAccessAPI().deleteFile(SOURCE_FILE);
                if (!deleteStatus) {
                    xmlCreationLogger.log(Level.INFO, "Couldn't delete the file: {0}", new Object[]{
                            convertAbsPathToRelativePathForLogs(fileName)}); // no i18n for logs
                }
            }
        } catch (Exception e) {
            Exception exception = createNewFileNotFoundExceptionForRelPath(e, fileName);
            logger.log(Level.SEVERE, "Exception occurred while Compressing {0} => Exception => {1}", new Object[]{
                    convertAbsPathToRelativePathForLogs(fileName), exception}); // no i18n for logs
            // delete the partially written .gz file, if any
            try {
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(fileName + ".gz")) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName + ".gz");
                }
            } catch (Exception ex) {
                Exception deleteException = createNewFileNotFoundExceptionForRelPath(ex, fileName);
                logger.log(Level.SEVERE, "Exception occurred while deleting {0} => Exception => {1}", new Object[]{
                        convertAbsPathToRelativePathForLogs(fileName) + ".gz", deleteException}); // no i18n for logs
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Caught exception while closing the FileInputStream ", ex);
                }
            }
            if (gzos != null) {
                try {
                    gzos.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Caught exception while closing the GZIPOutputStream ", ex);
                }
            }
        }
    }

    /**
     * Collects up to four MasterMetaDataParams rows for the customer. These are the windows, mac
     * and linux agent versions for platforms 1, 2 and 3, plus master_agent_version from platform 1
     * with the flag TRUE. Null or empty versions are skipped, and the rows are only built, not
     * saved.
     */
    private DataObject getQfixAgentVersionsForMM(Long customerID) {
        DataObject dataObj = new WritableDataObject();
        try {
            String winAgentQfixVersion = getQFixAgentVersion(1, Boolean.FALSE);
            if (winAgentQfixVersion != null && !winAgentQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "windows_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", winAgentQfixVersion);
                dataObj.addRow(agentQfixRow);
            }
            String macAgentQfixVersion = getQFixAgentVersion(2, Boolean.FALSE);
            if (macAgentQfixVersion != null && !macAgentQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "mac_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", macAgentQfixVersion);
                dataObj.addRow(agentQfixRow);
            }
            String linuxAgentQfixVersion = getQFixAgentVersion(3, Boolean.FALSE);
            if (linuxAgentQfixVersion != null && !linuxAgentQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "linux_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", linuxAgentQfixVersion);
                dataObj.addRow(agentQfixRow);
            }
            String dsQfixVersion = getQFixAgentVersion(1, Boolean.TRUE);
            if (dsQfixVersion != null && !dsQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "master_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", dsQfixVersion);
                dataObj.addRow(agentQfixRow);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while getting agent minor version ", ex);
        }

        return dataObj;
    }

    /**
     * Copies the DirectDownloadEnabled and RoSummaryEnabled patch DB parameters into the given
     * properties.
     */
    public void addParamsToDSInfoXML(Properties xmlProps) {
        String dsDirectDownloadEna = PatchUtil.getInstance().getPatchDBParameter("DirectDownloadEnabled");
        xmlProps.put("DirectDownloadEnabled", dsDirectDownloadEna);
        String rosummaryEnabled = PatchUtil.getInstance().getPatchDBParameter("RoSummaryEnabled");
        xmlProps.put("RoSummaryEnabled", rosummaryEnabled);
    }

    /**
     * All HardwarePatchDetails rows, or null on failure.
     */
    public DataObject getHardwarePatchDo() {
    	DataObject hardwareDetailsDO = null;
        try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwarePatchDetails"));
			selectQuery.addSelectColumn(Column.getColumn("HardwarePatchDetails","*"));
			hardwareDetailsDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in retrieving the data for the hardwareDetails. ", ex);
		}
		return hardwareDetailsDO;
	}

    /**
     * Sets DSRedirectIPAddress for the customer only when DS_ROUTE_REDIRECT_URL is set; failures
     * are logged.
     */
    public void updateDSRoutingRedirectionURL(Long customerID) {
        try {
            String dsRedirectURL = SoMUtil.getSoMParameter("DS_ROUTE_REDIRECT_URL");
            if(dsRedirectURL != null){
                getInstance().addOrUpdateMasterMetaDataParam("DSRedirectIPAddress", dsRedirectURL, customerID);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in updating ds redirect url", ex);
        }
    }

	/**
	 * Delegates with genMasterMD true inside the lock on this instance; exceptions are logged and
	 * not thrown.
	 */
	@Override
	public void generateCustomerMetaData(Long customerID) throws SyMException {
		try {
			FairLockImpAPI fairLockImpAPI = obj -> {

				generateCustomerMetaData(customerID, true);
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);

		} catch (Exception e) {
			METADATA_LOGGER.log(Level.WARNING, "Exception in generateCustomerMetaData1: ", e);
		}
	}

	/**
	 * Writes customer-meta-data.json from the customer's CustomerMetaData rows merged with its
	 * CustomerMetaDataParams. With genMasterMD, and only if the file now exists, it refreshes the
	 * customer-meta-data master repository entry and regenerates master meta data. That entry has
	 * a null directory, so it points at the customer's relative folder. Failures become
	 * SyMException 1002.
	 */
	@Override
	public void generateCustomerMetaData(Long customerID, final boolean genMasterMD) throws SyMException {
		try {
			
			FairLockImpAPI fairLockImpAPI = obj -> {

				String metaDataJsonFile = getClientDataDir(customerID) + File.separator + "customer-meta-data.json";
				Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				DataObject metaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", custCri);

				custCri = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				DataObject metaDataParamsDO = SyMUtil.getPersistence().get("CustomerMetaDataParams", custCri);

				
				metaDataDO.merge(metaDataParamsDO);

				generateJSONFromDataObject(metaDataDO, metaDataJsonFile);

				if (genMasterMD) {
					if (ApiFactory.getFileAccessAPI().isFileExists(metaDataJsonFile)) {
						addOrUpdateMasterRepository("customer-meta-data", null, "customer-meta-data.json", DS_CUSTOMER_WISE_DATA, customerID);
						generateMasterMetaData(customerID);
					} else {
						logger.log(Level.INFO, "Master-Meta Regeneration Failed -- Customer-Meta.json Not Exist");
					}
				}
				return null;

			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating meta data for customerID: " + customerID, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * Runs generateCustomerMetaData for each customer of scope 0 under the lock. That method logs
	 * its own failures, so one customer failing does not stop the rest.
	 */
	@Override
	public void generateCustomerMetaDataForAllCustomers() throws SyMException {
		try {
			FairLockImpAPI fairLockImpAPI = obj -> {
				List customers = CustomerInfoUtil.getInstance().getCustomerInfoListByScope(0);
				for (int i = 0; i < customers.size(); i++) {
					Properties customerProp = (Properties) customers.get(i);
					Long customerId = (Long) customerProp.get("CUSTOMER_ID");
					generateCustomerMetaData(customerId);
				}
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating master meta data for all customers.", ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the param for every customer of scope 0; each call logs its own failure and the loop
	 * goes on.
	 */
	@Override
	public void addOrUpdateCustomerMetaDataParamForAllCustomers(String paramName, String paramValue) throws SyMException {
		try {
			List customers = CustomerInfoUtil.getInstance().getCustomerInfoListByScope(0);
			for (int i = 0; i < customers.size(); i++) {
				Properties customerProp = (Properties) customers.get(i);
				Long customerId = (Long) customerProp.get("CUSTOMER_ID");
				addOrUpdateCustomerMetaDataParam(paramName,paramValue,customerId);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating master meta data for all customers.", ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

    /**
     * Tells the customer's agents that the checksums of the files they fetch changed: the time of
     * the change as the customer meta data parameter ChecksumModified, and the customer's meta
     * data file written again.
     */
    public void generateCustomerMetaForChecksumModified(Long customerID) throws SyMException {
        // The param is set before the file is written, so the new time appears in the regenerated
        // customer-meta-data.json.
        addOrUpdateCustomerMetaDataParam("ChecksumModified", String.valueOf(System.currentTimeMillis()), customerID);
        generateCustomerMetaData(customerID);
    }

    /**
     * Upserts a CustomerMetaDataParams row by name and customer. With customerId null, the lookup
     * uses the name alone and the row gets a null customer. Failures are logged only.
     */
    public void addOrUpdateCustomerMetaDataParam(String paramName,String paramValue,Long customerId) throws SyMException{
        try {
            Column pnCol = Column.getColumn("CustomerMetaDataParams","CMD_PARAM_NAME");
            Criteria criteria = new Criteria(pnCol,paramName,QueryConstants.EQUAL,false);
             if(customerId != null){
                 Criteria customerCrit = new Criteria(Column.getColumn("CustomerMetaDataParams","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
                 criteria = criteria.and(customerCrit);
            }
            DataObject mdDO = SyMUtil.getPersistence().get("CustomerMetaDataParams",criteria);
            if(mdDO.isEmpty()) {
                Row metaDataRow = new Row("CustomerMetaDataParams");
                metaDataRow.set("CMD_PARAM_NAME",paramName);
                metaDataRow.set("CMD_PARAM_VALUE",paramValue);
                metaDataRow.set("CUSTOMER_ID", customerId);
                mdDO.addRow(metaDataRow);
                SyMUtil.getPersistence().add(mdDO);
            } else {
                Row metaDataRow = mdDO.getRow("CustomerMetaDataParams");
                metaDataRow.set("CMD_PARAM_NAME",paramName);
                metaDataRow.set("CMD_PARAM_VALUE",paramValue);
                metaDataRow.set("CUSTOMER_ID", customerId);
                mdDO.updateRow(metaDataRow);
                SyMUtil.getPersistence().update(mdDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Caught exception while add/updating master meta data params with paramName: "+paramName+"\t paramValue: "+paramValue+"\t customerId: " +customerId,ex);
        }
    }

    /**
     * Returns the value, or null when the customer has no such param; failures are logged and
     * rethrown.
     */
    public String getCustomerMetaDataParamValue(String paramName,long customerID) throws Exception{
        try {
            Criteria crit = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomerMetaDataParams", "CMD_PARAM_NAME"), paramName, QueryConstants.EQUAL, false));
            DataObject dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CustomerMetaDataParams", crit);
            Row row = dobj.getRow("CustomerMetaDataParams");
            if (row == null) {
                return null;
            }
            return (String) row.get("CMD_PARAM_VALUE");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getCustomerMetaDataParamValue :{0}", ex);
            throw ex;
        }
    }

    /**
     * Deletes CustomerMetaData rows whose META_DATA_KEY is paramName, for one customer or, with
     * null, for all customers. Failures are logged only.
     */
    public void deleteCustomerMetaData(String paramName, Long customerId) throws SyMException {
        try {
            Column pnCol = Column.getColumn("CustomerMetaData", "META_DATA_KEY");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting Customer meta data with paramName: " + paramName + "\t customerId: " + customerId, ex);
        }
    }

    /**
     * Records where agents find the key's customer file. It picks a relative folder for the key,
     * takes the file name from getMetaDataFileNameForKey, and adds or updates the CustomerMetaData
     * row under the lock on this instance. Example: declined-risk-sw gives
     * client-data/<customer>/patch/declined-threats with declined-vm-applications.xml. Unmatched
     * keys use the customer's relative folder, and failures are logged only.
     */
    public void addOrUpdateCustomerMeta(String metaDataKey, long customerID) throws SyMException {
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {

                String metaDataFilePath = "";
                // Addons-Resources, Addons-Status and customer-meta-data use the customer's
                // relative folder, the same as the final else would.
                if (metaDataKey.equalsIgnoreCase("Addons-Resources") || metaDataKey.equalsIgnoreCase("Addons-Status") || metaDataKey.equalsIgnoreCase("customer-meta-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerID);
                } else if (metaDataKey.equalsIgnoreCase("dlp-global-settings")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "dlp-resources" + File.separator + "dlp-globalsettings";
                } else if (metaDataKey.equalsIgnoreCase("CustomComplianceData") || metaDataKey.equalsIgnoreCase("custom-compliance-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "compliance-resources";
                } else if (metaDataKey.equalsIgnoreCase("QuarantineComplianceData") || metaDataKey.equalsIgnoreCase("QuarantineComplianceExclusion")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "quarantine-resources";
                } else if (metaDataKey.equalsIgnoreCase("dlp-consent-settings")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "dlp-resources" + File.separator + "dlp-globalsettings";
                } else if (metaDataKey.equalsIgnoreCase("me-fw-agent")) {
                    // For me-fw-agent, MEDynamicDBHandler supplies the customer's tenant id, and
                    // the folder is the one MeAgentServerConstants gives for that tenant.
                    Long tenant_id = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerID);
                    metaDataFilePath = MeAgentServerConstants.getRelativeClientDataDir(tenant_id);
                } else if (metaDataKey.equalsIgnoreCase("Patch-Bios-CG-Creds")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "patch" + File.separator + "bios-settings";
                } else if (metaDataKey.equalsIgnoreCase("OS-Detection") || metaDataKey.equalsIgnoreCase("upload-patches")) {
                    // OS-Detection and upload-patches are server-wide and use the plain
                    // client-data folder.
                    metaDataFilePath = "client-data";
                } else if (metaDataKey.equalsIgnoreCase("SecureCommDetailsChanged")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "server-certificates";
                } else if (metaDataKey.contains("-uploaded-patches-zip")) {
                    // Keys containing -uploaded-patches-zip, matched case-sensitively, share
                    // client-data/patch-resources and the file name uploaded-patches.zip.
                    metaDataFilePath = "client-data" + File.separator + "patch-resources";
                } else if (metaDataKey.equalsIgnoreCase("deployment-policies")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "deployment-policies";
                } else if (metaDataKey.equalsIgnoreCase("declined-applications") || metaDataKey.equalsIgnoreCase("declined-patches") || metaDataKey.equalsIgnoreCase("declined-family")) {
                    metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "patch" + File.separator + "declined-patches";
                } else if (metaDataKey.equalsIgnoreCase("declined-vulnerabilities") || metaDataKey.equalsIgnoreCase("declined-hardening") || metaDataKey.equalsIgnoreCase("declined-risk-sw") || metaDataKey.equalsIgnoreCase("declined-misconfiguration")) {
                    metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "patch" + File.separator + "declined-threats";
                } else if (metaDataKey.equalsIgnoreCase("office-ctr-settings")) {
                    metaDataFilePath = "client-data" + File.separator;
                } else if (metaDataKey.contains("SuseTokenCheck")) {
                    metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "patch";
                } else if(metaDataKey.contains("agent-dependencies")) {
                    // Any key containing agent-dependencies uses the shared agent-resources
                    // folder.
                    metaDataFilePath = "client-data"+ File.separator + "agent-resources";
                } else if (metaDataKey.equals("RedhatCertDetails")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "patch" + File.separator + "redhat-settings";
                } else if (metaDataKey.equalsIgnoreCase("SecureCommDetailsChanged")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "server-certificates";
                } else if (metaDataKey.equalsIgnoreCase("EI-Addon-Resources")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "intelligence";
                } else {
                    metaDataFilePath = getClientDataDirRelative(customerID);
                }
                DataObject resultDO = getCustomerMetaData(metaDataKey, customerID);
                String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);
                logger.log(Level.INFO, "Final MetaData File Name : " + metaDataFileName);

                // A row is added with add when none exists and updated otherwise; MODIFIED_TIME is
                // in seconds.
                if (resultDO.isEmpty()) {
                    Row metaDataRow = new Row("CustomerMetaData");
                    metaDataRow.set("META_DATA_KEY", metaDataKey);
                    metaDataRow.set("CUSTOMER_ID", customerID);
                    metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.addRow(metaDataRow);
                    SyMUtil.getPersistence().add(resultDO);
                } else {
                    Row metaDataRow = resultDO.getRow("CustomerMetaData");
                    metaDataRow.set("META_DATA_KEY", metaDataKey);
                    metaDataRow.set("CUSTOMER_ID", customerID);
                    metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.updateRow(metaDataRow);
                    SyMUtil.getPersistence().update(resultDO);
                }
                return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/updating meta data for given customerID: " + customerID, ex);
        }
    }

    /**
     * Records the key's meta data file (metaDataFileName) for each customer of the map, in the
     * folder the map gives it (relative to the server's web folder), as addOrUpdateCustomerMeta
     * does with the folder it picks itself.
     */
    public void addOrUpdateCustomerMeta(String metaDataKey, String metaDataFileName, Map<Long, String> customerIdWithMetaFolderPath) throws SyMException {
        // Each customer is handled on its own: a failure is logged and the loop moves on to the
        // next. No lock is taken.
        for (Map.Entry<Long, String> entry : customerIdWithMetaFolderPath.entrySet()) {
            Long customerID = entry.getKey();
            try {
                DataObject resultDO = getCustomerMetaData(metaDataKey, customerID);
                Row metaDataRow = resultDO.isEmpty() ? new Row("CustomerMetaData") : resultDO.getRow("CustomerMetaData");
                metaDataRow.set("META_DATA_KEY", metaDataKey);
                metaDataRow.set("CUSTOMER_ID", customerID);
                metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                metaDataRow.set("META_DATA_FILE_PATH", entry.getValue());
                metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                if (resultDO.isEmpty()) {
                    resultDO.addRow(metaDataRow);
                    SyMUtil.getPersistence().add(resultDO);
                } else {
                    resultDO.updateRow(metaDataRow);
                    SyMUtil.getPersistence().update(resultDO);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Caught exception while add/updating meta data " + metaDataKey + " for customerID: " + customerID, ex);
            }
        }
    }

    /**
     * Runs the single-customer method for every customer of scope 0 inside the lock on this
     * instance, which each call takes again.
     */
    public void addOrUpdateCustomerMetaForAllCustomers(String customerMetaKey) {
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                List customers = CustomerInfoUtil.getInstance().getCustomerInfoListByScope(0);
                for (int i = 0; i < customers.size(); i++) {
                    Properties customerProp = (Properties) customers.get(i);
                    Long customerId = (Long) customerProp.get("CUSTOMER_ID");
                    DCMetaDataUtil.this.addOrUpdateCustomerMeta(customerMetaKey, customerId.longValue());
                }
                return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + customerMetaKey, ex);
        }
    }

    /**
     * Returns the CustomerMetaData rows for one key and customer, empty when there are none;
     * failures become SyMException 1001.
     */
    public DataObject getCustomerMetaData(String metaDataKey, Long customerID) throws SyMException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerMetaData", "META_DATA_KEY"), metaDataKey, QueryConstants.EQUAL, false);
            Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(custCri);
            DataObject CustomerMetaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", criteria);
            return CustomerMetaDataDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Caught exception while retrieving Custome meta data for given metaDataKey: "+metaDataKey,ex);
            throw new SyMException(1001, ex.getMessage(), ex);
        }        
    }

    /////// saved in MasterRepository
    public void deleteMasterRepositoryData(String paramName, Long customerId) throws SyMException {
        // Deletes MasterRepository rows by name, for one customer or, with null, for all
        // customers; failures are logged.
        try {
            Column pnCol = Column.getColumn("MasterRepository", "REPOSITORY_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting Master Repository data with paramName: " + paramName + "\t customerId: " + customerId, ex);
        }
    }

    /**
     * True when a MasterRepository row exists for the name and customer (any customer when null);
     * false when there is none or on failure.
     */
    public boolean isMasterRepositoryData(String paramName, Long customerId) throws SyMException {
        try {
            Column pnCol = Column.getColumn("MasterRepository", "REPOSITORY_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            DataObject dataObject = SyMUtil.getPersistence().get("MasterRepository", criteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting Master Repository data with paramName: " + paramName + "\t customerId: " + customerId, ex);
            return false;
        }
    }

    /**
     * Maps the customer's unique id CustomerParams to AgentParams rows with fixed ids 5001 to
     * 5005. UNIQUE_ID_STATUS becomes a Boolean through Boolean.valueOf, so only true, in any case,
     * gives true. The other four params are copied as stored. Absent params give no row, and a
     * failure returns whatever rows were built so far.
     */
    private DataObject getUniqueIDHandlingDO(Long customerID){
        DataObject uniqueIDResultDO = new WritableDataObject();
        try{
            Criteria customerCriteria = new Criteria(new Column("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria statusCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria uniqueParamCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_PARAM", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria windowsCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS_WINDOWS", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria macOSCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS_MAC", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria linuxCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS_LINUX", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria osBasedParamsCriteria = windowsCriteria.or(macOSCriteria).or(linuxCriteria);
            customerCriteria = customerCriteria.and(statusCriteria.or(uniqueParamCriteria).or(osBasedParamsCriteria));
            DataObject uniqueIDHandlingDO = SyMUtil.getPersistence().get("CustomerParams", customerCriteria);
            if(uniqueIDHandlingDO != null && !uniqueIDHandlingDO.isEmpty()){
                Row statusRow = uniqueIDHandlingDO.getRow("CustomerParams",statusCriteria);
                if(statusRow != null){
                    Row uniqueIDStatusRow = new Row("AgentParams");
                    uniqueIDStatusRow.set("AGENT_PARAM_ID",5001);
                    uniqueIDStatusRow.set("PARAM_NAME", "UNIQUE_ID_STATUS");
                    uniqueIDStatusRow.set("PARAM_VALUE", Boolean.valueOf((String)statusRow.get("PARAM_VALUE")));
                    uniqueIDResultDO.addRow(uniqueIDStatusRow);  
                }
                Row uniqueParamRow = uniqueIDHandlingDO.getRow("CustomerParams",uniqueParamCriteria);
                if(uniqueParamRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5002);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_PARAM");
                    uniqueIDParamRow.set("PARAM_VALUE", (String)uniqueParamRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
                // For Windows, MAC and Linux
                Row winStatusRow = uniqueIDHandlingDO.getRow("CustomerParams",windowsCriteria);
                if(winStatusRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5003);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_STATUS_WINDOWS");
                    uniqueIDParamRow.set("PARAM_VALUE", winStatusRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
                Row macStatusRow = uniqueIDHandlingDO.getRow("CustomerParams",macOSCriteria);
                if(macStatusRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5004);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_STATUS_MAC");
                    uniqueIDParamRow.set("PARAM_VALUE", macStatusRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
                Row linuxStatusRow = uniqueIDHandlingDO.getRow("CustomerParams",linuxCriteria);
                if(linuxStatusRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5005);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_STATUS_LINUX");
                    uniqueIDParamRow.set("PARAM_VALUE", linuxStatusRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while getting unique ID Handling Customer Params DO: ",ex);
        }
        return uniqueIDResultDO;
    }

    /**
     * One isFIPSModeEnabled row holding true or false. If the check throws, the row is never added
     * and the result is empty.
     */
    private DataObject getFIPSModeDO(){
        DataObject fipsDO = new WritableDataObject();
        Row agentParamsRow = new Row("AgentParams");
        agentParamsRow.set("PARAM_NAME", "isFIPSModeEnabled");
        try{
            if (EMSFIPSUtils.isFIPSModeEnabled()) {
                agentParamsRow.set("PARAM_VALUE",Boolean.TRUE);
            }
            else {
                agentParamsRow.set("PARAM_VALUE",Boolean.FALSE);
            }
            fipsDO.addRow(agentParamsRow);
        }catch (Exception e){
            logger.log(Level.INFO,"Exception while getting fips mode ",e);
        }
        return fipsDO;
    }

    /**
     * Batch variant that, for "me-fw-agent", writes every customer's row with one persistence update at the end
     * instead of one write per customer. No execute call wraps this work.
     */
    public void addOrUpdateCustomerMeta(String metaDataKey, List<Long> customerIdList) throws SyMException {
        try {
            // Keys other than "me-fw-agent" are written through the single-customer method, which
            // picks the key's folder.
            if (!metaDataKey.equalsIgnoreCase("me-fw-agent")) {
                for (Long customerID : customerIdList) {
                    addOrUpdateCustomerMeta(metaDataKey, customerID.longValue());
                }
                return;
            }
            String metaDataFilePath = "";
            // One query brings the rows of all the customers; each customer's row is then found in
            // memory by key and id.
            DataObject resultDO = getCustomerMetaData(metaDataKey, customerIdList);
            String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);
            logger.log(Level.INFO, "Final MetaData File Name : " + metaDataFileName);
            for(Long customerID : customerIdList){
                // The folder is per customer, derived from its tenant id.
                Long tenant_id = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerID);
                metaDataFilePath = MeAgentServerConstants.getRelativeClientDataDir(tenant_id);
                Criteria criteria = new Criteria(Column.getColumn("CustomerMetaData", "META_DATA_KEY"), metaDataKey, QueryConstants.EQUAL, false);
                Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
                criteria = criteria.and(custCri);
                // getRow with the criterion returns null when the batch query found no row for
                // this customer, and a new row is then added.
                Row customerMetaRow = resultDO.getRow("CustomerMetaData",criteria);
                if (customerMetaRow != null) {
                    customerMetaRow.set("META_DATA_KEY", metaDataKey);
                    customerMetaRow.set("CUSTOMER_ID", customerID);
                    customerMetaRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    customerMetaRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    customerMetaRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.updateRow(customerMetaRow);
                }else {
                    Row metaDataRow = new Row("CustomerMetaData");
                    metaDataRow.set("META_DATA_KEY", metaDataKey);
                    metaDataRow.set("CUSTOMER_ID", customerID);
                    metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.addRow(metaDataRow);
                }
            }
            // One update writes the added and changed rows of every customer.
            SyMUtil.getPersistence().update(resultDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/updating meta data for given customerIDs: " + customerIdList, ex);
        }
    }

    /**
     * An empty id list deletes nothing and logs that it skipped. Otherwise, rows with the name and
     * any of the listed customers are deleted. Failures are logged.
     */
    public void deleteMasterMetaDataParam(String paramName, List<Long> customerIds) {
        try {
            Column pnCol = Column.getColumn("MasterMetaDataParams", "MMD_PARAM_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, 0, false);
            if (customerIds.size() > 0) {
                final Criteria customerCrit = new Criteria(Column.getColumn("MasterMetaDataParams", "CUSTOMER_ID"), customerIds.toArray(), 8);
                criteria = criteria.and(customerCrit);
                SyMUtil.getPersistence().delete(criteria);
            }
            else {
                DCMetaDataUtil.logger.log(Level.SEVERE, "Skipping deleting Master Meta data with paramName:{0} , since customer list is empty:: {1}", new Object[] { paramName, customerIds });
            }
        }
        catch (final Exception ex) {
            DCMetaDataUtil.logger.log(Level.SEVERE, "Caught exception while deleting master meta data params with paramName: " + paramName + "\t customerIds: " + customerIds, ex);
        }
    }

    /**
     * Same rule as the MasterMetaDataParams form: an empty list deletes nothing and is logged.
     */
    public void deleteMasterRepositoryData(String paramName, List<Long> customerIds) throws SyMException {
        try {
            Column pnCol = Column.getColumn("MasterRepository", "REPOSITORY_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, 0, false);
            if (customerIds.size() > 0) {
                final Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerIds.toArray(), 8);
                criteria = criteria.and(customerCrit);
                SyMUtil.getPersistence().delete(criteria);
            }
            else {
                DCMetaDataUtil.logger.log(Level.SEVERE, "Skipping deleting Master Repository data with paramName:{0} , since customer list is empty:: {1}", new Object[] { paramName, customerIds });
            }
        }
        catch (final Exception ex) {
            DCMetaDataUtil.logger.log(Level.SEVERE, "Caught exception while deleting Master Repository data with paramName: " + paramName + "\t customerIds: " + customerIds, ex);
        }
    }

    /**
     * Returns the rows for the key and the listed customers. Unlike the single-customer form, a
     * failure is logged and an empty DataObject is returned instead of an exception.
     */
    public DataObject getCustomerMetaData(final String metaDataKey, List<Long> customerIds) {
        DataObject CustomerMetaDataDO = new WritableDataObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerMetaData", "META_DATA_KEY"), metaDataKey, 0, false);
            final Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerIds.toArray(), 8);        
            criteria = criteria.and(custCri);
                        
            CustomerMetaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", criteria);
        }
        catch (final Exception ex) {
            DCMetaDataUtil.logger.log(Level.SEVERE, "Caught exception while retrieving Customer meta data for given metaDataKey: " + metaDataKey, ex);
        }
        return CustomerMetaDataDO;
    }

    /**
     * Shorthand with genMasterMD true.
     */
    public void generateCustomerMetaData(List<Long> customerIdList) throws SyMException{
        generateCustomerMetaData(customerIdList, true);
    }

    /**
     * Processes customers in batches of 50, with two queries per batch: 120 customers give batches
     * 0-49, 50-99 and 100-119. Each customer's rows are picked from the batch in memory and
     * written as its customer-meta-data.json. With genMasterMD, its master entry and master meta
     * data are refreshed when the file exists. No lock is taken, and the first failure stops the
     * rest and becomes SyMException 1002.
     */
    public void generateCustomerMetaData(List<Long> customerIdList, boolean genMasterMD) throws SyMException {
        try {
			int count = 50;
			for (int i = 0; i < customerIdList.size(); i += count) {
				int end = Math.min(i + count, customerIdList.size());
				List<Long> currentCustomerList = customerIdList.subList(i, end);

				// The 50-id slices keep each id-array criterion to at most 50 values.
				Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), currentCustomerList.toArray(), 8);
				DataObject metaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", custCri);

				custCri = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), currentCustomerList.toArray(), 8);
				DataObject metaDataParamsDO = SyMUtil.getPersistence().get("CustomerMetaDataParams", custCri);

				metaDataDO.merge(metaDataParamsDO);

				for (Long customerId : currentCustomerList) {
					// Generate CustomerMetaDataJSON for each CustomerId
					Criteria custMetaCriteria = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerId, 0);
					DataObject metaDO = metaDataDO.getDataObject("CustomerMetaData", custMetaCriteria);

					custMetaCriteria = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerId, 0);
					DataObject metaParamDO = metaDataDO.getDataObject("CustomerMetaDataParams", custMetaCriteria);

					metaDO.merge(metaParamDO);

					String metaDataJsonFile = getClientDataDir(customerId) + File.separator + "customer-meta-data.json";
					generateJSONFromDataObject(metaDO, metaDataJsonFile);
					/*
					 * regenerate MasterMetaData
					 * Based on the above json file and the parsed data
					 */
					if (genMasterMD) {
						if (ApiFactory.getFileAccessAPI().isFileExists(metaDataJsonFile)) {
							addOrUpdateMasterRepository("customer-meta-data", null, "customer-meta-data.json", DS_CUSTOMER_WISE_DATA, customerId);
							generateMasterMetaData(customerId);
						} else {
							logger.log(Level.INFO, "Master-Meta Regeneration Failed -- Customer-Meta.json Not Exist for customerId::" + customerId);
						}
					}
				}
			}
		} catch (final Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating meta data for customerIDList: " + customerIdList, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}

    }

    /**
     * Checks the cache first. An empty or missing cached value falls back to the productversion
     * property, which is then cached for next time. An empty string is returned on failure.
     */
    public String getServerBuildVersion(){
        try {
           
            String serverBuildVersion= CacheAccess.getStringImpl().OrgCache.key("SERVER_BUILD_VERSION").get();
            if(serverBuildVersion != null && !(serverBuildVersion.isEmpty())){
                return serverBuildVersion;
            }
            final String versionInProductConf = SyMUtil.getProductProperty("productversion");
            CacheAccess.getStringImpl().OrgCache.key("SERVER_BUILD_VERSION").set(versionInProductConf);
            return versionInProductConf;
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while getServerBuildVersion()",e);
        }
        return "";
    }

    /**
     * Modern configurations take the handler's file name. Others look up ConfigFileName by a row
     * carrying CONFIG_ID and return the first CONFIG_FILENAME.
     */
    public String getConfigFileName(final Integer configId) throws Exception {
        if(ModernConfigurationHandler.getInstance().isModernConfig(configId)){
           return ModernConfigurationHandler.getInstance().getModernConfigFileName();

        }
        final Row cfgNameRow = new Row("ConfigFileName");
        cfgNameRow.set("CONFIG_ID", configId);
        final DataObject resultDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("ConfigFileName", cfgNameRow);
        return (String) resultDO.getFirstValue("ConfigFileName", "CONFIG_FILENAME");
    }

    /**
     * Passes the managed customer ids as an array, so the inherited Long[] overload runs rather
     * than the List one above.
     */
    public void generateCustomerMetaDataForAllMangedCustomers() throws SyMException{
    	 Long []customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
         generateCustomerMetaData(customerIds);
    }

    /**
     * Maps a meta data key to its file name, ignoring case. The first matching branch wins, and an
     * unknown key returns itself, so foo gives foo. Two names come from constants: Addons-Status
     * from AddOnConstants.meta_FILE and me-fw-agent from MeAgentServerConstants.meFwAgentMetaFile.
     */
    @Override
    public String getMetaDataFileNameForKey( String metaDataKey) {
        String fileName = metaDataKey;
        if (metaDataKey.equalsIgnoreCase("metaData")) {
            fileName = "meta-data.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMetaData")) {
            fileName = "computer.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerAAMetaData")) {
            fileName = "computer-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerComplianceMetaData")) {
            fileName = "computer-compliance.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerComplianceLinuxMetaData")) {
            fileName = "computer-compliance-linux.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerQuarantineComplianceMetaData")) {
            fileName = "computer-quarantine.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("QuarantineComplianceExclusion")) {
            fileName = "quarantine-exclusion.json";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMetaData")) {
            fileName = "user.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserAAMetaData")) {
            fileName = "user-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacMetaData")) {
            fileName = "computer-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxMetaData")) {
            fileName = "computer-linux.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacAAMetaData")) {
            fileName = "computer-mac-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxAAMetaData")) {
            fileName = "computer-linux-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacMetaData")) {
            fileName = "user-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxMetaData")) {
            fileName = "user-linux.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacAAMetaData")) {
            fileName = "user-mac-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxAAMetaData")) {
            fileName = "user-linux-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMetaDataRW")) {
            // RW keys add -rw before .xml, after any -aa, so ComputerMacAAMetaDataRW gives
            // computer-mac-aa-rw.xml.
            fileName = "computer-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerAAMetaDataRW")) {
            fileName = "computer-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMetaDataRW")) {
            fileName = "user-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserAAMetaDataRW")) {
            fileName = "user-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacMetaDataRW")) {
            fileName = "computer-mac-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxMetaDataRW")) {
            fileName = "computer-linux-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacAAMetaDataRW")) {
            fileName = "computer-mac-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxAAMetaDataRW")) {
            fileName = "computer-linux-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacMetaDataRW")) {
            fileName = "user-mac-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxMetaDataRW")) {
            fileName = "user-linux-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacAAMetaDataRW")) {
            fileName = "user-mac-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxAAMetaDataRW")) {
            fileName = "user-linux-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("CustomGroupsMetaData")) {
            fileName = "custom-groups.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("CGMetaData")) {
            fileName = "cg-meta-data.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
            fileName = "deleted-cg.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("AutoUninstallSWData")) {
            fileName = "prohibited-sw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("InvAntivirusList")) {
            fileName = "antivirus_list.json";
        }
        else if (metaDataKey.equalsIgnoreCase("InvScanData")) {
            fileName = "wmi-classes.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ProhibitedSWGlobalFilter")) {
            fileName = "global-filter.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("swmeter-rules")) {
            fileName = "swmeter-rules.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ProhibitedSWData")) {
            // -- is the file name stored for ProhibitedSWData rows.
            fileName = "--";
        }
        else if (metaDataKey.equalsIgnoreCase("SilentUninstallSWData")) {
            fileName = "silent-uninstall-sw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("SoftwareNotificationData")) {
            fileName = "sw-notification-info.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DiffNotificationData")) {
            fileName = "inv-common-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("usb-settings")) {
            fileName = "usb-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("usb-alert-settings")) {
            fileName = "usb-alert-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("deployment-policies")) {
            fileName = "deployment-policies.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("TrashMetaData")) {
            fileName = "trash.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-family")) {
            fileName = "declined-family.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-applications")) {
            fileName = "declined-applications.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-patches")) {
            fileName = "declined-patches.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-vulnerabilities")) {
            fileName = "declined-vulnerabilities.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-misconfiguration")) {
            fileName = "declined-misconfiguration.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-hardening")) {
            fileName = "declined-hardening.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-risk-sw")) {
            fileName = "declined-vm-applications.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("RedhatCertDetails")) {
            fileName = "redhat-cert-details.json";
        }
        else if (metaDataKey.equalsIgnoreCase("SuseTokenCheck")) {
            fileName = "suse-token-check.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("approved-patches")) {
            fileName = "approved-patches.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("BlockExecComputerMetaData")) {
            fileName = "computer-block-exec.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("AgentComponentSettings")) {
            fileName = "AgentComponentSettings.json";
        }
        else if (metaDataKey.equalsIgnoreCase("SSPComputerMetaData")) {
            fileName = "computer-ssp.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerComplianceMetaData")) {
            fileName = "computer-compliance.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("SSPUserMetaData")) {
            fileName = "user-ssp.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ACMComputerMetaData")) {
            fileName = "computer-ac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ACMMacComputerMetaData")) {
            fileName = "computer-ac-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("InvFileScanRules")) {
            fileName = "fileScanRules.json";
        }
        else if (metaDataKey.equalsIgnoreCase("OS-Version")) {
            fileName = "OSVersion-build.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DCMComputerMetaData")) {
            fileName = "computer-dcm.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DCMMacComputerMetaData")) {
            fileName = "computer-dcm-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("agent-product-modules")) {
            fileName = "agent-product-modules.json";
        }else if (metaDataKey.equalsIgnoreCase("OS-Detection")) {
            fileName = "OSDetection.json.gz";
        }else if(metaDataKey.equalsIgnoreCase("upload-patches")){
            fileName = "upload-patches.json";
        }else if(metaDataKey.equalsIgnoreCase("BLMComputerMetaData")){
            fileName = "computer-blm.xml";
        }
       
        else if (metaDataKey.equalsIgnoreCase("patchdbsettings")) {
            fileName = "patch-database-settings.xml";
        } 
        else if (metaDataKey.equalsIgnoreCase("office-ctr-settings")) {
            fileName = "office-ctr-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("blm-policy-meta")) {
            fileName = "blm-policy-meta.json";
        } else if (metaDataKey.equalsIgnoreCase("blm-change-rec-key")) {
            fileName = "blm-change-rec-key.json";
        } else if (metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
            fileName = "device-policy-meta-data.json";
        }else if (metaDataKey.equalsIgnoreCase("whitelist-details")) {
            fileName = "whitelist-details.json";
        }else if (metaDataKey.equalsIgnoreCase("device-audit-settings")) { 
            fileName = "device-audit-settings.json";
        }else if (metaDataKey.equalsIgnoreCase("file-audit-settings")) {
            fileName = "file-audit-settings.json";
        }else if (metaDataKey.equalsIgnoreCase("fileshadow-audit-settings")) {
            fileName = "fileshadow-audit-settings.json";
        }else if (metaDataKey.equalsIgnoreCase("CustomComplianceData")) {
            fileName = "custom-compliance-data.xml.gz";
        }else if(metaDataKey.equalsIgnoreCase("custom-compliance-data")) {
            fileName = "custom-compliance-data-gunzip.zip";
        }else if (metaDataKey.equalsIgnoreCase("QuarantineComplianceData")) {
            fileName = "quarantine_pg_meta.json";
        }
        else if (metaDataKey.equalsIgnoreCase("patch-diff-scan-settings")) {
            fileName = "patch-diff-scan-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("acp-global-settings")) {
            fileName = "acp-global-settings.json";
        }
        else if (metaDataKey.equalsIgnoreCase("edr-meta-data")) {
            fileName = "edr-meta-data.json";
        }
        else if (metaDataKey.equalsIgnoreCase("edr-policy")) {
            fileName = "edr-policy.json";
        } else if(metaDataKey.contains("-uploaded-patches-zip")){
            // Any key containing -uploaded-patches-zip, matched case-sensitively, maps to one
            // shared name, uploaded-patches.zip.
            fileName = "uploaded-patches.zip";
        }
        else if(metaDataKey.equalsIgnoreCase("Addons-Resources")){
            fileName = "addons-resources.json";
        }
        else if(metaDataKey.equalsIgnoreCase("EI-Addon-Resources")){
            fileName = "ei-addon-resources.json";
        }
        else if(metaDataKey.equalsIgnoreCase("Addons-Status")){
            // The name comes from AddOnConstants, so changing that constant renames the file
            // agents are pointed at.
            fileName = AddOnConstants.meta_FILE;
        }
        else if(metaDataKey.equalsIgnoreCase("DLPComputerMetaData")){
            fileName = "computer-dlp.xml";
        }
        else if(metaDataKey.equalsIgnoreCase("dlp-global-settings")){
            fileName = "dlp-globalsetting.json";
        }
        else if(metaDataKey.equalsIgnoreCase("dlp-consent-settings")){
            fileName = "dlp-consentsetting.json";
        }
        else if(metaDataKey.equalsIgnoreCase("dlp-global-resource-meta")){
            fileName = "dlp-meta-repo.json";
        }else if (metaDataKey.equalsIgnoreCase("me-fw-agent")) {
            fileName = MeAgentServerConstants.meFwAgentMetaFile;
        }
        else if(metaDataKey.equalsIgnoreCase("agent-dependencies")){
            fileName = "agent-dependencies.xml";
        }
        else if(metaDataKey.equalsIgnoreCase("RDSConnectData")){
            fileName = "RDSConnect.json";
        }else if (metaDataKey.equalsIgnoreCase("edr-meta-data")) {
            fileName = "edr-meta-data.json";
        }else if (metaDataKey.equalsIgnoreCase("Patch-Bios-CG-Creds")) {
            fileName = "patch-bios-cg-creds.json";
        }else if(metaDataKey.equalsIgnoreCase("failed-systems-diff-scan")){

            fileName = "failed-systems-diff-scan.json";

        }else if(metaDataKey.equalsIgnoreCase("SecureCommDetailsChanged")){

            fileName = "SecureCommDetails.json";

        }
        return fileName;
    }
}
