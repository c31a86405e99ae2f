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

public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

    public static DCMetaDataUtil cfgUtil = null;

    // Static constants
    public static final Integer UPLOAD_PATCHES_DATA = 101;
    public static final Integer OS_DETECTION_DATA = 100;
    public static final String COMPUTER_META_DATA_RW = "ComputerMetaDataRW"; //No I18N
    public static final String COMPUTER_MAC_META_DATA_RW = "ComputerMacMetaDataRW"; //No I18N
    public static final String COMPUTER_LINUX_META_DATA_RW = "ComputerLinuxMetaDataRW"; //No I18N
    public static final String REDHAT_CERT_DETAILS = "RedhatCertDetails"; //No I18N
    public static final String LINUX_PATCH_DB_SETTINGS = "linuxpatchdbsettings"; //No I18N
    public static final String DEVICE_WHITELISTS_DIR_NAME  = "device-whitelists"; //No i18n
    public static final String DEVICE_POLICY_DIR_NAME = "devicecontrol-policy"; //No i18n
    public static final String DEVICE_SETTINGS_FOLDER_NAME = "dcm-settings"; //NO I18N
    public static final String ADDON_STATUS_CHANGE = "Addons-Status"; //No I18N

    /* Meta data keys for addon repository */
    public static final String BSP_ADDON_STATUS_CHANGE = "BSPAddOnStatusChange"; //No I18N
    public static final String APPCTRL_ADDON_STATUS_CHANGE = "AppCtrlAddOnStatusChange"; //No I18N
    public static final String MAC_COMPUTER_AC_META_DATA = "ACMMacComputerMetaData"; //No I18N
    public static final String MANUAL_APPROVAL_ENABLED = "ManualApproveEnabled"; //No i18n
    public static final int APACHE_UPGRADED_BUILD_NUMBER = 100229;

    private static final Logger METADATA_LOGGER = Logger.getLogger("MetaDataLogger");//No Internationalization

    public static final String DLP_ADDON_STATUS_CHANGE = "DLPAddOnStatusChange"; //No I18N
    public static final String COMPUTER_DLP_META_DATA = "DLPComputerMetaData"; //No i18n

    public static final String PRODUCT_VERSION = "productversion";

    public static final String SSP_SETTINGS_META_DATA_KEY = "ssp-settings"; //NO I18N
    public static final String SSP_SETTINGS_MASTER_REPO = "SSPSettings"; //No i18n
    public static final String SSP_SETTINGS_FILE_NAME = "ssp-settings.json"; //No i18n
    public static final String DECLINED_VULNERABILITIES = "declined-vulnerabilities"; //No i18n
    public static final String DECLINED_HARDENING = "declined-hardening"; //No i18n
    public static final String DECLINED_RISK_SW =  "declined-risk-sw"; //NO I18N
    public static final String DECLINED_MISCONFIGURATION = "declined-misconfiguration"; //No I18N
    public static final String WINDOWSGLOBALMETADATA = "WindowsGlobalMetaData";  //No I18N
    public static final String MACGLOBALMETADATA = "MacGlobalMetaData";       //No I18N
    public static final String LINUXGLOBALMETADATA = "LinuxGlobalMetaData";   //No I18N

    /**
     * Synchronized lazy creation makes every caller share one instance; the methods below also
     * fetch it through here rather than using this.
     */
    public static synchronized DCMetaDataUtil getInstance() {
        if(cfgUtil == null) {
            cfgUtil = new DCMetaDataUtil();
        }
        return cfgUtil;
    }

    /**
     * Reads the shared change flag and, when it is "true", stamps DsWebSettingsInfoChanged for the
     * default customer (non-MSP) or for every customer (MSP), then clears the flag.
     */
    public void updateDsWebSettingsMetaData()
    {
        String clientDataFolderPath = DCMetaDataUtil.getInstance().getClientDataDir();
            String dsWebSettingsChangedStatusFile = clientDataFolderPath + File.separator + "ds-data" + File.separator + "dswebsettingschangedstatus.conf";
        try
        {
            Properties dsWebSettingsChangedProperties = new Properties();
            dsWebSettingsChangedProperties.load(ApiFactoryProvider.getFileAccessAPI().readFile(dsWebSettingsChangedStatusFile));
            String fileChangeStatus = dsWebSettingsChangedProperties.getProperty("dswebsettingschanged");
            logger.log(Level.INFO,"Is DswebSettingsFileChanged  {0}" + fileChangeStatus);

            // A file without the dswebsettingschanged key makes this call throw. The outer catch
            // logs it at INFO and nothing is stamped or reset.
            if (fileChangeStatus.equals("true"))
            {
                try 
                {
                    Boolean isMSP=CustomerInfoUtil.getInstance().isMSP();
                    if(!isMSP){
                    SelectQuery getCidQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
						getCidQuery.addSelectColumn(new Column("CustomerInfo", "*"));
                    Criteria defaultCustCri = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), "DC_CUSTOMER", 0);
                    getCidQuery.setCriteria(defaultCustCri);
                    DataObject defaultCustomerDO = SyMUtil.getPersistence().get(getCidQuery);
                    // In non-MSP mode, with no DC_CUSTOMER row nothing is stamped, yet the flag
                    // below is still reset to false.
                    if(!defaultCustomerDO.isEmpty()){
                    Row customerInfoFRow = defaultCustomerDO.getFirstRow("CustomerInfo");
                    Long defaultCustomerId = new Long(customerInfoFRow.get("CUSTOMER_ID").toString());
                    // The value is the current time in milliseconds as a string, so each stamp
                    // differs from the last and marks a new change.
                    DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DsWebSettingsInfoChanged", System.currentTimeMillis() + "", defaultCustomerId);
                    }
                    } else {
                    // In MSP mode each customer gets its own currentTimeMillis call, so the
                    // stamped values can differ by a few milliseconds between customers.
                    Long[] customerIds = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
                        for (Long customerId : customerIds) {
                            DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DsWebSettingsInfoChanged", System.currentTimeMillis() + "", customerId);
                        }
                    }
                        logger.log(Level.INFO,"DsWebSettings data parameter updated successfully {0}");

                        //resetting the flag dswebsettingschanged as false 
                        Properties changedProps= new Properties();
                        changedProps.put("dswebsettingschanged","false");
                        // The flag is reset only after every customer was stamped without a
                        // SyMException. If stamping throws, the file keeps "true" so a later call
                        // stamps again.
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
     * The file is read from the shared client data dir, not a per-customer one, so one flag
     * governs all customers.
     */
    public void updateDsWebSettingsMetaDataForCustomer(Long CustomerId)
    {
        String clientDataFolderPath = DCMetaDataUtil.getInstance().getClientDataDir();
            String dsWebSettingsChangedStatusFile = clientDataFolderPath + File.separator + "ds-data" + File.separator + "dswebsettingschangedstatus.conf";
        try
        {
            Properties dsWebSettingsChangedProperties = new Properties();
            dsWebSettingsChangedProperties.load(ApiFactoryProvider.getFileAccessAPI().readFile(dsWebSettingsChangedStatusFile));
            String fileChangeStatus = dsWebSettingsChangedProperties.getProperty("dswebsettingschanged");
            logger.log(Level.INFO,"Is DswebSettingsFileChanged  {0}" + fileChangeStatus);

            // Only this one customer is stamped and the flag file is left at "true", so a later
            // updateDsWebSettingsMetaData run still stamps every customer and resets it.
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

    public String getScriptRepositoryDirRelative() {
        String scriptFolderName = "scripts-repository";
        return scriptFolderName;
    }

    public String getScriptRepositoryHome(Long customerId) {
        String scriptRepHome = getClientDataDir(customerId) + File.separator + getScriptRepositoryDirRelative();
        return scriptRepHome;
    }

    public String getScriptRepositoryDir() {
        // The folder literal must stay equal to getScriptRepositoryDirRelative, or the
        // customer-specific and shared script paths will point to differently named folders.
        String scriptTemplateDir = getClientDataDir() + File.separator + "scripts-repository";//No I18N
        return scriptTemplateDir;
    }

    public void addOrUpdateMetaData(final Long collectionId, final int collectionType, final int oldApplyType,
            final int newApplyType, final String domainNetBIOSName, final long customerID,
            final int platFormID, final Boolean oldRWType,
            final Boolean newRWType) throws SyMException {

        // Any exception from the locked call is logged and swallowed; callers cannot tell whether
        // the metadata was updated.
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                // -1 disables the configId path in the full overload, so the old and new RW flags
                // decide the keys.
                addOrUpdateMetaData(collectionId, collectionType, oldApplyType, newApplyType, domainNetBIOSName, customerID, platFormID, Integer.valueOf(-1), oldRWType, newRWType);
                return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception e) {
            METADATA_LOGGER.log(Level.WARNING,"Exception in addOrUpdateMetaData1: ", e); //No I18N
        }
    }

    @Override
    public void addOrUpdateMetaData(final Long collectionId, final int collectionType, final int oldApplyType,
                                    final int newApplyType, final String domainNetBIOSName, final long customerID,
                                    final int platFormID, final Integer configId) throws SyMException {

        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                // Both RW flags are passed as FALSE, so without a config-specific id only the
                // plain, non-RW key names are used.
                addOrUpdateMetaData(collectionId, collectionType, oldApplyType, newApplyType, domainNetBIOSName, customerID, platFormID, configId, Boolean.FALSE, Boolean.FALSE);
                return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            METADATA_LOGGER.log(Level.WARNING,"Exception in addOrUpdateMetaData2: ", ex); //No I18N
        }
    }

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
                    // value keeps the defaults. On platform 3 the AA computer key is the same name
                    // as the plain one.
                    if (platFormID == 2) {
                        userMeta = "UserMacMetaData";
                        userAAMeta = "UserMacAAMetaData";
                        computerMeta = "ComputerMacMetaData";
                        computerAAMeta = "ComputerMacAAMetaData";
                    } else if (platFormID == 3) {
                        userMeta = "UserLinuxMetaData";
                        userAAMeta = "UserLinuxAAMetaData";
                        computerMeta = "ComputerLinuxMetaData";
                        computerAAMeta = "ComputerLinuxMetaData";
                    }
                    // Any configId other than -1 updates a single key and ignores the apply types
                    // and RW flags. Only 452, 1902, 2002, 2003 and 2004 pick a special name. Other
                    // ids use the platform's default AA key.
                    if (configId != -1) {
                        if (configId == 452) {
                            userAAMeta = "SSPUserMetaData";
                            computerAAMeta = "SSPComputerMetaData";
                        } else if (configId == 1902) {
                            computerAAMeta = "BlockExecComputerMetaData";
                        } else if (configId == 2002 || configId == 2003) {
                            // 2002 and 2003 only override for platform 1 or 3; on platform 2 the
                            // Mac AA key chosen above is kept.
                            if (platFormID == 1) {
                                computerAAMeta = "ComputerComplianceMetaData";
                            } else if (platFormID == 3) {
                                computerAAMeta = "ComputerComplianceLinuxMetaData";
                            }
                        } else if (configId == 2004) {
                            computerAAMeta = "ComputerQuarantineComplianceMetaData";
                        }
                        // collectionType 2 selects the user key and 1 the computer key; any other
                        // value updates nothing. This holds in every branch below.
                        if (collectionType == 2) {
                            addOrUpdateMetaData(userAAMeta, customerID, domainNetBIOSName);
                        } else if (collectionType == 1) {
                            addOrUpdateMetaData(computerAAMeta, customerID, domainNetBIOSName);
                        }
                    } else if (oldRWType != newRWType) {
                        String oldUserMeta = "UserMetaDataRW";
                        String oldUserAAMeta = "UserAAMetaDataRW";
                        String oldComputerMeta = "ComputerMetaDataRW";
                        String oldComputerAAMeta = "ComputerAAMetaDataRW";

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
                                computerAAMeta = "ComputerLinuxMetaData";

                                oldUserMeta = "UserLinuxMetaDataRW";
                                oldUserAAMeta = "UserLinuxAAMetaDataRW";
                                oldComputerMeta = "ComputerLinuxMetaDataRW";
                                oldComputerAAMeta = "ComputerLinuxAAMetaDataRW";
                            }
                        } else {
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
                                oldComputerAAMeta = "ComputerLinuxMetaData";
                            }
                        }

                        // With a changed apply type, newApplyType 2 touches the old plain key and
                        // the new AA key; any other value touches the new plain key and the old AA
                        // key. For example, platform 2, collectionType 1, RW true to false, apply
                        // 1 to 2 updates ComputerMacMetaDataRW and ComputerMacAAMetaData.
                        if (newApplyType != oldApplyType) {
                            if (collectionType == 2) {
                                if (newApplyType == 2) {
                                    addOrUpdateMetaData(oldUserMeta, customerID, domainNetBIOSName);
                                    addOrUpdateMetaData(userAAMeta, customerID, domainNetBIOSName);
                                } else {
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
                            // With the apply type unchanged, the same kind of key (AA when
                            // newApplyType is 2, plain otherwise) is touched on both the new and
                            // the old RW side.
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
                        // RW flag unchanged: the RW family is used only when it is set, else the
                        // plain names from the top stay in force.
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
                        // A changed apply type touches both the plain and the AA key of the
                        // current family. An unchanged one touches only the AA key when
                        // newApplyType is 2, else the plain key.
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
}
