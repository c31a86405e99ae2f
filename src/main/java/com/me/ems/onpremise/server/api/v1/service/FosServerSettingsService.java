/*
 * Backs the failover server settings endpoints: it reports whether failover is enabled, checks
 * prerequisites, saves or reverts the pairing, edits the alert mail address, serves the
 * secondary's setup batch file and reports trial license state. Saving validates the two IPs and
 * the secondary machine account, then records subnet details and grants that account folder
 * permissions and a Windows network share. Finally it writes fos_user.conf through
 * FosServerSettingsUtil.generateFosConf. Static flags carry state between calls:
 * checkPreRequisites clears isInputsConfigured and can set isPrerequisiteMet,
 * saveFosServerSettings sets isInputsConfigured, and getFosEnabledDetails reports both. Several
 * methods reread server.home/conf/fos_user.conf on each call.
 */
package com.me.ems.onpremise.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.folderpermission.ACEConstants;
import com.me.devicemanagement.onpremise.server.folderpermission.ACEDataUtil;
import com.me.devicemanagement.onpremise.server.folderpermission.AccessControlEntity;
import com.me.devicemanagement.onpremise.server.folderpermission.FolderPermissionUtil;
import com.me.devicemanagement.onpremise.server.folderpermission.PermissionMonitor;
import com.me.devicemanagement.onpremise.server.fos.FosUtil;
import com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import com.me.ems.framework.server.api.FOSAPI;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.server.core.FosServerSettingsUtil;
import com.me.ems.onpremise.server.core.FosTrialLicense;
import com.me.ems.onpremise.server.util.FailoverServerUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * Methods are instance methods, but all state lives in static fields, so every instance and every
 * request sees the same flags.
 */
public class FosServerSettingsService {
    
    protected static Logger logger = Logger.getLogger(FosServerSettingsService.class.getName());
    /**
     * Set TRUE only after saveFosServerSettings finishes every step, and reset to FALSE at the
     * start of each checkPreRequisites call.
     */
    private static Boolean isInputsConfigured = Boolean.FALSE;
    /**
     * Set TRUE only by checkPreRequisites when license, remote DB, static IP and additional checks
     * all pass; getFosEnabledDetails reads it to decide whether to look up the primary static IP.
     */
    private static Boolean isPrerequisiteMet = Boolean.FALSE;
    /**
     * Starts TRUE so that, when no FOSAPI is provided, the additional check never blocks the
     * prerequisite result.
     */
    private static Boolean isAdditionalPrerequisiteMet = Boolean.TRUE;
    /**
     * Reported as-is under isFosRevertCalled when failover is enabled.
     */
    private static Boolean isFosRevertCalled = Boolean.FALSE;
    
    /**
     * Builds the status map in two branches on FOS.isEnabled(). Enabled adds the node IPs and
     * fos_user.conf values, and disabled adds the primary IP and mail state once prerequisites
     * passed. Both then add flags and the subnet mask. ConcurrentHashMap rejects null values, so a
     * null IP or mask makes put throw, and that surfaces as APIException FOS70080.
     */
    public Map getFosEnabledDetails() throws APIException {
        Map fosServerSettings = new ConcurrentHashMap();
        Boolean isFosEnabled = false;

        try {            
            isFosEnabled = FOS.isEnabled();           
            if (isFosEnabled)
            {
                // A fresh FOS object is initialized before the peer node and its own config are
                // read from it.
                FOS fos = new FOS();
                fos.initialize();
                String otherIP = fos.getOtherNode(); 
                String mainIP = fos.getFOSConfig().ipaddr();
                // A null peer means no secondary is registered yet; the secondaryServerIP key is
                // then left out of the map rather than set to null.
                if(otherIP==null)
                {
                    fosServerSettings.put("isSlaveConfigured", Boolean.FALSE);
                }
                else
                {
                    fosServerSettings.put("isSlaveConfigured", Boolean.TRUE);
                    fosServerSettings.put("secondaryServerIP", otherIP);
                }
                fosServerSettings.put("primaryServerIP",mainIP);
                fosServerSettings.put("isFosRevertCalled", isFosRevertCalled);
                // getFosUserConf returns an empty string for absent keys, so these puts never hit
                // the map's null check.
                fosServerSettings.put("publicIP",getFosUserConf("PublicIP"));
                String mailIds = getFosUserConf("EMAIL_ID");
                fosServerSettings.put("mailID",mailIds);
                // putAll runs last, so any key returned by the FOSAPI overwrites a value put
                // above.
                if(ApiFactoryProvider.getfosAPI() != null) {
                   fosServerSettings.putAll(ApiFactoryProvider.getfosAPI().getAdditionalDetailsForFOSPage());
                }
            }
            else 
            {
                // get(0) is only reached after checkPreRequisites set the flag, which requires
                // getStaticIPs() to be non-empty.
                if(isPrerequisiteMet){
                    boolean ismailServerConfigured = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
                    fosServerSettings.put("primaryServerIP", FailoverServerUtil.getStaticIPs().get(0));
                    fosServerSettings.put("mailServerNotConfigured", !ismailServerConfigured);
                }             
            }  
            fosServerSettings.put("isPrerequisiteMet",isPrerequisiteMet);
            fosServerSettings.put("isInputsConfigured",isInputsConfigured);
            // The mask comes from the local host address in both branches; the same mask is used
            // by the save path's subnet comparison.
            InetAddress serverAddress = InetAddress.getLocalHost();
            String mask=FosUtil.getMask(serverAddress);
            fosServerSettings.put("subnetMask",mask);
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception while getting the FOS Details :: ", e);
            throw new APIException("FOS70080", "dc.admin.fos.enabled_check_failed");
        }           
        // Outside the try, so it is only reached on success; when failover is not enabled it stays
        // false.
        fosServerSettings.put("isFosEnabled",isFosEnabled);
        return fosServerSettings;
    }
    
    /**
     * Reads the file fresh on every call; nothing is cached, so edits made by other methods show
     * up on the next read.
     */
    public static Properties getFosUserProps() throws Exception
    {
        String fosUserConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
        return FileAccessUtil.readProperties(fosUserConf);
    }
    
    /**
     * Each call rereads the whole file; a missing key yields an empty string, never null.
     */
    public static String getFosUserConf(String key) throws Exception 
    {
        Properties fosUserProps = getFosUserProps(); 
        String value = fosUserProps.getProperty(key); 
        return (value == null) ? "" : value;
    }
 
    /**
     * Expects primaryServerIP, secondaryServerIP, mailID, publicIP and secondaryServerMachine in
     * the map. It checks subnet and gateway compatibility, updates the tracker JSON and subnet
     * state, then validates the secondary machine account. Next it grants permissions, creates the
     * share and writes the config. A failed step maps to one of three FOS70081 messages, and
     * success returns 201 with the remarks text.
     */
    public Response saveFosServerSettings(String userName,Map fosConfigurationDetails) throws APIException {
    Map saveStatus = new ConcurrentHashMap();
        // Read before cleanup so that the share and permission row made for a previous secondary
        // can be removed further down.
        String oldSecondaryServerMachine = null;
    try {
            String fosConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
            Properties properties = FileAccessUtil.readProperties(fosConfFile);
            if (properties.containsKey("SecondaryServerMachine")) {
                oldSecondaryServerMachine = properties.getProperty("SecondaryServerMachine");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking old fos server settings :: ", e);
        }
    // Runs unconditionally, before any validation, so a later validation failure still leaves
    // earlier entries cleaned up.
    FosServerSettingsUtil.cleanUpFosEntries();
    Properties fosConfigurationInfo = new Properties();
    String remarksText = "dc.admin.fos.enabled_success";
    String defaultTimePeriod = "300";
    boolean isDiffSubnet = false;

    try {
        InetAddress secondaryIP = InetAddress.getByName((String)fosConfigurationDetails.get("secondaryServerIP"));
        InetAddress primaryIP = InetAddress.getByName((String)fosConfigurationDetails.get("primaryServerIP"));
        InetAddress localIpaddr = InetAddress.getLocalHost(); // returns logged in system's interface addr 
        // A false result from sameNetwork for the two given IPs under the local mask marks them as
        // being in different subnets.
        isDiffSubnet = !FosUtil.sameNetwork(secondaryIP, primaryIP, FosUtil.getMask(localIpaddr));

        // Throws only when all six conditions hold. Example: gateway build 90103 with the IPs in
        // different subnets gives FOS70081, while build 90104 passes. A non-numeric build number
        // makes parseLong throw, which the generic catch below only logs.
        if (SecureGatewayServerUtils.isSecureGatewayServerConfigured()
                && SecureGatewayServerPropertiesUtils.getSGSProperty("buildNumber") != null
                && Long.parseLong(SecureGatewayServerPropertiesUtils.getSGSProperty("buildNumber")) < 90104
                && fosConfigurationDetails.get("primaryServerIP") != null
                && fosConfigurationDetails.get("secondaryServerIP") != null
                && isDiffSubnet) {
            throw new APIException("FOS70081", "dc.admin.fos.setting_sgs_not_compatible");
        }
    } catch (APIException apiEx) {
        // Rethrown so the generic catch below cannot swallow the compatibility rejection.
        throw apiEx;
    } catch (Exception ex) {
        // Other failures, such as an unresolvable host, only log here and leave isDiffSubnet
        // false; the same resolution is repeated below and aborts the save there.
        logger.log(Level.INFO, "Exception occurred while determining whether FOS is in the same subnet or a different subnet", ex);
    }

    try {
        logger.log(Level.INFO, "xxxxxxxxxxxxxx FOS SERVER SETTINGS xxxxxxxxxxxxxxxxxxxxxx");
        // These entries are later written by generateFosConf. Properties is a Hashtable and
        // rejects null values, so a missing mailID or publicIP throws here and the save fails with
        // setting_save_failed.
        fosConfigurationInfo.put("EnableFos", "true");
        fosConfigurationInfo.put("PrimaryServerIP", fosConfigurationDetails.get("primaryServerIP"));
        fosConfigurationInfo.put("SecondaryServerIP", fosConfigurationDetails.get("secondaryServerIP"));
        fosConfigurationInfo.put("EMAIL_ID", fosConfigurationDetails.get("mailID"));
        fosConfigurationInfo.put("PublicIP", fosConfigurationDetails.get("publicIP"));
        // The tracker file is created if missing so the reads and updates below always have a file
        // to work on.
        String updMgrTrackerJSONFile = System.getProperty("server.home") + File.separator
               + "Patch" + File.separator + "UpdMgrTracker.json";
        FileAccessUtil.createJSONFileIfNotExist(new File(updMgrTrackerJSONFile));
        JSONObject updMgrTrackerJObj = FileAccessUtil.secureReadJSON(updMgrTrackerJSONFile);
        // A missing value leaves isFOSConfBefore false. Example: on the first save the key is
        // absent, so there is no increment. On the second save it reads "true", so
        // FOSConfiguredCount is incremented.
        String fosConfigured = (String)updMgrTrackerJObj.get("FOSConfigured");
        Boolean isFOSConfBefore = false;
        
        if((fosConfigured != "") && (fosConfigured!= null)){
            isFOSConfBefore = Boolean.parseBoolean(fosConfigured);
        }
        FileAccessUtil.addOrUpdateJSON(updMgrTrackerJSONFile, "FOSConfigured", "true");
        if(isFOSConfBefore) // Increase the count if fos already configured
        {
            FileAccessUtil.incrementJSONValue(updMgrTrackerJSONFile, "FOSConfiguredCount");
        }
        FosServerSettingsUtil.writeInstallationPath(SyMUtil.getInstallationDir());
        logger.log(Level.INFO, "Fos Server Settings configured :: {0}", fosConfigurationDetails.toString());
        // check Same subnet / diff subnet
        final String subnetMask = FosUtil.getMask(InetAddress.getLocalHost());
        // Different subnets disable the public IP, record the pair in FOSServerDetails and set
        // isFOSInDifferentNetwork true. The same subnet keeps the public IP enabled and stores the
        // local mask for it.
        if (!FosUtil.sameNetwork(InetAddress.getByName((String)fosConfigurationDetails.get("secondaryServerIP")),
                InetAddress.getByName((String)fosConfigurationDetails.get("primaryServerIP")), subnetMask)) {
            //diff subnet - disable public ip
            FosServerSettingsUtil.disablePublicIP();
            updateDiffSubnetValues((String)fosConfigurationDetails.get("publicIP"), (String)fosConfigurationDetails.get("primaryServerIP"), (String)fosConfigurationDetails.get("secondaryServerIP"));
            fosConfigurationInfo.put("publicIP.enabled", "false");
            SyMUtil.updateServerParameter("isFOSInDifferentNetwork", "true");//diff subnet
        } else {
            SyMUtil.updateServerParameter("isFOSInDifferentNetwork", "false");//same subnet
            fosConfigurationInfo.put("publicIP.enabled", "true");
            fosConfigurationInfo.put("publicIP.netmask", subnetMask);
        }
        String serverHomePath = FolderPermissionUtil.getServerHomeCanonicalPath();
        // Takes the text after the last backslash. Example: C:\Apps\Srv gives Srv, which becomes
        // both the share name and repl.remoteinstallationDir. With no backslash, lastIndexOf is -1
        // and the whole path is used.
        String serverFolderName = serverHomePath.substring(serverHomePath.lastIndexOf('\\') + 1);
        fosConfigurationInfo.put("repl.remoteinstallationDir", serverFolderName);
		//Grant access and share permission
        if (oldSecondaryServerMachine != null) {
			// The previous share is removed before the new one is created under the same share
			// name.
			deleteSharePathIfAlreadyCreated(serverFolderName, oldSecondaryServerMachine);
        } 
		
        // Builds the machine account as upper-cased input plus "$". Example: corp\host2 becomes
        // CORP\HOST2$, which passes only when USERDOMAIN is CORP. The exception messages here are
        // matched in the catch below, so their text decides the returned error.
        String secondaryServerMachine = fosConfigurationDetails.get("secondaryServerMachine").toString().toUpperCase() + "$";
        if (!secondaryServerMachine.startsWith(System.getenv("USERDOMAIN").toUpperCase()) || !secondaryServerMachine.endsWith("$")) {
            throw new IllegalArgumentException("SecondaryServerMachine needs to be in a same domain");
        }
        String secondaryServMachineSID = WinAccessProvider.getInstance().LookupAccountNameW(secondaryServerMachine);

        // A lookup result not starting with "S-" is treated as not found, and the "Cannot able to
        // find" message maps to setting_SSM_invalid.
        if (!secondaryServMachineSID.startsWith("S-")) {
            throw new IllegalArgumentException("Cannot able to find SecondaryServerMachine,check whether the object is detectable : " + secondaryServerMachine);

        }
        String currentServerName = System.getenv("COMPUTERNAME") + "$";
        String currMachineSID = WinAccessProvider.getInstance().LookupAccountNameW(currentServerName);
        // Index 1 is the part after the backslash, e.g. HOST2$. Input without a backslash makes
        // this index throw, and the save fails with setting_save_failed.
        String comp = secondaryServerMachine.split("\\\\")[1];
        // machine name without the trailing '$'
        String secondaryMachineName = comp.substring(0, (comp.length() - 1));
        // Both sides carry the trailing "$", and the match is case-insensitive.
        // IllegalStateException is not an IllegalArgumentException, so this case maps to
        // setting_save_failed.
        if (comp.equalsIgnoreCase(currentServerName)) {
            throw new IllegalStateException("Secondary machine name cannot be same as primary machine ... " + secondaryServerMachine);
        }
        // Primary machine name comes from a name-to-SID-to-name round trip, upper-cased.
        fosConfigurationInfo.put("PrimaryServerMachine", WinAccessProvider.getInstance().LookupAccountSidW(currMachineSID).toUpperCase());
        fosConfigurationInfo.put("SecondaryServerMachine", secondaryServerMachine);
        //Granting permission to SERVER_HOME, using SecondaryServerMachine with $ symbol as PRINCIPAL
        AccessControlEntity ace = new AccessControlEntity("SERVER_HOME", secondaryServerMachine, secondaryServMachineSID, "(OI)(CI)", "X,RD,RA,REA,Rc,WD,AD,WA,WEA,DC,D,WDAC,WO", false);
        // The same ace object is reused for the backup path below, so the server home grant must
        // run before setFolderPath changes it.
        ace.setPermissionFor(ACEDataUtil.getMachineInfo("SERVER_HOME"));
        FolderPermissionUtil.grantPermissionForServerHome(ace);
        // -1 means no DB backup folder is registered; the grant is made only when the backup path
        // is remote.
        long folderId = ACEDataUtil.getFolderId(ACEConstants.UniqueIdentifier.DB_BACKUP_LOCATION);
        if (folderId != -1) {
            String backupPath = ScheduleDBBackupUtil.getBackupLocation();
            if (ScheduleDBBackupUtil.isRemoteBackupPath(backupPath)) {
                ace.setFolderPath(backupPath);
                ace.setPermissionFor(ACEConstants.UniqueIdentifier.DB_BACKUP_LOCATION.getAbsoluteName());
                FolderPermissionUtil.grantPermission(ace, folderId);
            }
        }

        Criteria commonPermission = new Criteria(new Column("FOLDER_PERMISSION_DETAILS", "PERMISSION_FOR"), "COMMON", 0);

        // Existing COMMON entries are fetched and extended with an entry for the primary's own
        // machine account, labelled with the secondary machine name. The combined list is
        // registered for monitoring under SECONDARY_SERVER_HOME.
        List<AccessControlEntity> aceList = ACEDataUtil.getFolderPermissionsFromDB(ACEConstants.STATE.EXCLUDED, 1L, commonPermission);
        AccessControlEntity entity = new AccessControlEntity("SERVER_HOME", currentServerName, currMachineSID, "(OI)(CI)", "X,RD,RA,REA,Rc,WD,AD,WA,WEA,DC,D,WDAC,WO", false);
        entity.setPermissionFor(secondaryMachineName);
        aceList.add(entity);

        PermissionMonitor.registerFolderPathToMonitorACL("SERVER_HOME", ACEConstants.UniqueIdentifier.SECONDARY_SERVER_HOME, aceList, true);

        // createSharePath logs rather than throws, so a failed share does not fail the save.
        createSharePath(serverFolderName, secondaryServerMachine);
        FosServerSettingsUtil.generateFosConf(fosConfigurationInfo);
        FosServerSettingsUtil.updateEmailAlertInfo((String)fosConfigurationInfo.get("EMAIL_ID"));
        SyMUtil.updateServerParameter("secondaryServerStatusCheckIntervalTime", defaultTimePeriod);
        logger.log(Level.INFO, "xxxxxxxxxxxxx FOS SERVER SETTINGS CONFIGURED!!  xxxxxxxxxxxxxxxxx");
        // Set only after every prior step succeeded; being static, it is visible to all later
        // getFosEnabledDetails calls.
        isInputsConfigured = Boolean.TRUE;
        saveStatus.put("isInputsConfigured", isInputsConfigured);
        // Message arguments are, in order: primary IP, secondary IP, public IP and mail ID.
        remarksText = I18N.getMsg(remarksText, new Object[]{fosConfigurationInfo.get("PrimaryServerIP"), fosConfigurationInfo.get("SecondaryServerIP"), fosConfigurationInfo.get("PublicIP"), fosConfigurationInfo.get("EMAIL_ID")});
        DCEventLogUtil.getInstance().addEvent(7001, userName, null, remarksText, null, true);
    } catch (Exception e) {
        logger.log(Level.INFO, "Exception while saving fos server settings :: ", e);
        // IllegalArgumentException messages choose between the two SSM errors; all other failures,
        // including null inputs and lookup errors, become setting_save_failed.
        if (e instanceof IllegalArgumentException) {
            if (e.getMessage().contains("Cannot able to find")) {
                throw new APIException("FOS70081", "dc.admin.fos.setting_SSM_invalid");
            } else {
                throw new APIException("FOS70081", "dc.admin.fos.setting_SSM_error_msg");
            }
        } else {
            throw new APIException("FOS70081", "dc.admin.fos.setting_save_failed");
        }
    }
    saveStatus.put("message", remarksText);
    return Response.status(Response.Status.CREATED).entity(saveStatus).build();
}

    /**
     * Runs net share with /DELETE /y, then passes DataAccess.delete a FOLDER_PERMISSION_DETAILS
     * row carrying only the old machine's SID. Both steps share one try, so an exception from the
     * share command skips the row delete; any error is only logged.
     */
    private void deleteSharePathIfAlreadyCreated(String shareName, String secondaryServerMachine) {
        try {
            WebServerUtil.executeCommand(new String[] {
                System.getenv("SystemRoot")+File.separator+"system32"+File.separator+"net.exe",
                "share",
                shareName,
                "/DELETE",
				"/y"
            });
            String oldSecondaryServMachineSID = WinAccessProvider.getInstance().LookupAccountNameW(secondaryServerMachine);
            Row row = new Row("FOLDER_PERMISSION_DETAILS");
            row.set("SECURITY_ID", oldSecondaryServMachineSID);
            DataAccess.delete(row);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting share path :: ", e);
        }
    }

    /**
     * Shares the canonical server home under shareName with Full access for the principal.
     * Example: share Srv=C:\Apps\Srv granted to CORP\HOST2$. Errors are logged, not thrown.
     */
    private void createSharePath(String shareName, String computerPrincipal)
    {
        try
        {
            String serverHome  = FolderPermissionUtil.getServerHomeCanonicalPath(); 
            WebServerUtil.executeCommand(new String[] {
                System.getenv("SystemRoot")+File.separator+"system32"+File.separator+"net.exe",
                "share",
                shareName+"="+serverHome,
                "/grant:"+computerPrincipal+",Full"
            });
            logger.log(Level.INFO, "Server directory has been successfully shared to network path !! ");
        }
        catch(Exception e) 
        {
            logger.log(Level.INFO, "Exception while creating share path :: ", e);
        }

    }

    /**
     * License validity comes from a full failover license or, for license type R, from an enabled
     * trial with a positive expiry; canOptTrial is checked independently. A remote DB sets both DB
     * flags together.
     */
    public Map checkPreRequisites() {
        Map requisites = new ConcurrentHashMap();
        // Clearing this marks the configuration as not yet saved each time the prerequisite check
        // runs.
        isInputsConfigured = Boolean.FALSE;
        Boolean isLicenseValid = Boolean.FALSE;
        Boolean isRemoteDB = Boolean.FALSE;
        Boolean isDBInSameNetwork = Boolean.FALSE;
        Boolean hasStaticIp = Boolean.FALSE;
        Boolean canOptTrial = Boolean.FALSE;
        Boolean isTrialLicense = Boolean.FALSE;
        // Stays -1 unless an active trial is found and is sent as the string "-1".
        long trialLicenseExpiryPeriod=-1;

        if (LicenseProvider.getInstance().isFosEnabled()) {
            isLicenseValid = Boolean.TRUE;
        } else if(LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R")) {
            if(FosTrialLicense.isFosTrialFlagEnabled()) {
                isTrialLicense = Boolean.TRUE;
                long expiryPeriod = FosTrialLicense.getFosTrialExpiryPeriod();
                if(expiryPeriod > 0) {
                    isLicenseValid = Boolean.TRUE;
                    trialLicenseExpiryPeriod = expiryPeriod;
                }
            }
            if(FosTrialLicense.canOptTrial()) {
                canOptTrial = Boolean.TRUE;
            }
        }
        if (FailoverServerUtil.hasRemoteDB()) {
            isRemoteDB = Boolean.TRUE;
            isDBInSameNetwork = Boolean.TRUE;
        }
        try {
            FOSAPI fosapi = ApiFactoryProvider.getfosAPI();
            if(fosapi!= null) {
                // When a FOSAPI exists, its map replaces the local one, and the standard keys are
                // added on top of its entries.
                requisites = fosapi.getAdditionalPreRequisites();
                isAdditionalPrerequisiteMet = fosapi.checkAdditionalPreRequisites();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception checkPreRequisites  ", e);
        }

        // An empty static IP list leaves hasStaticIp false, which also keeps getFosEnabledDetails
        // from calling get(0) on that list.
        if (!FailoverServerUtil.getStaticIPs().isEmpty()) {
            hasStaticIp = Boolean.TRUE;
        }

        requisites.put("isLicenseValid", isLicenseValid);
        requisites.put("canOptTrial", canOptTrial);
        requisites.put("isTrialLicense", isTrialLicense);
        requisites.put("trialLicenseExpiryPeriod", Long.toString(trialLicenseExpiryPeriod));
        requisites.put("isRemoteDB", isRemoteDB);
        requisites.put("isDBInSameNetwork", isDBInSameNetwork);
        requisites.put("hasStaticIp", hasStaticIp);
        // Example: valid license, remote DB, a static IP and additional checks met set the flag
        // and add preRequisiteMet. If any is false, the key is absent and the static flag keeps
        // whatever value it had before.
        if (isLicenseValid && isRemoteDB && hasStaticIp && (isAdditionalPrerequisiteMet)) {
            isPrerequisiteMet = Boolean.TRUE;
            requisites.put("preRequisiteMet",isPrerequisiteMet);
        }
        logger.log(Level.INFO, "PreRequisities check for failover : {0}", requisites);
        return requisites;
    }
  
    /**
     * Rereads fos_user.conf, changes only EnableFos to false and regenerates the config from all
     * the other existing keys.
     */
    public Response revertFosServerSettings() throws APIException{
        try {
            logger.log(Level.INFO, "xxxxxxxxxxxxxx REVERT FOS SERVER SETTINGS xxxxxxxxxxxxxxx");
            Properties modRewriteProps = getFosUserProps();
            modRewriteProps.setProperty("EnableFos", "false");
            FosServerSettingsUtil.generateFosConf(modRewriteProps);
            logger.log(Level.INFO, "xxxxxxxxxxxxxx REVERT SERVER MIGRATION SETTINGS xxxxxxxxxxxxxxx");
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while reverting migration settings :: ", e);
            throw new APIException("FOS70082", "dc.admin.fos.revert_setting_failed");
        }
        return Response.ok().build();
    }
    
    /**
     * Both values default to false; if the reachability call throws, isSlavePresent keeps the
     * result of the health check that already completed.
     */
    public Map getSlaveHealthAndReachability() {
        Map slaveStatus = new ConcurrentHashMap();
        Boolean isSlavePresent = Boolean.FALSE;
        Boolean isReachable = Boolean.FALSE;
        try {
            isSlavePresent = FOS.standAloneMasterHealthCheck();
            isReachable = FailoverServerUtil.isOtherServerInFosReachable();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking failover health status", ex);
        }
        slaveStatus.put("isSlavePresent", isSlavePresent);
        slaveStatus.put("isReachable", isReachable);
        return slaveStatus;
    }

    public Map fosReachability() throws APIException{
        
        Map fosSlaveStatus = new ConcurrentHashMap();
        
        try{
            // Copies the util's map into a new map; any failure becomes FOS70084.
            fosSlaveStatus.putAll(FosServerSettingsUtil.fosMasterAndSlaveDetails());
            return fosSlaveStatus;
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while getting fos reachability details :: ", e);
            throw new APIException("FOS70084", "dc.admin.fos.reachability_failed");
        }
    }
    
    /**
     * The file is read before validation, so a read failure yields FOS70085 even for invalid
     * input. A null address or one longer than 200 characters (e.g. 201) gives a 400 with
     * GENERIC0009. The address is passed to addOrUpdateEmailAddress with the flag true and then
     * false, and only then is fos_user.conf rewritten.
     */
    public Response editFosMailSettings(String mailID) throws APIException {
        String fosUserConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
        try {
            Properties fosProps = FileAccessUtil.readProperties(fosUserConf);
            if(mailID == null || mailID.length() > 200){
                throw new APIException(Response.Status.BAD_REQUEST,
                        "GENERIC0009", "Mail ID");
            }
            FosServerSettingsUtil.addOrUpdateEmailAddress("FailOver", true, mailID);
            fosProps.setProperty("EMAIL_ID", mailID);
            FosServerSettingsUtil.addOrUpdateEmailAddress("FailOver", Boolean.FALSE, mailID);
            FileAccessUtil.storeProperties(fosProps, fosUserConf, false);
        } catch(APIException e){
            throw e;
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while editing mail settings :: ", e);
            throw new APIException("FOS70085", "dc.admin.fos.edit_mail_failed");
        }
        return Response.ok().build();
    }
    
    public Response downloadSeconderBatchFile() throws APIException
    {
        String fileName = "Configure_Failover_server.bat";
        File batchFile = new File(System.getProperty("server.home")+File.separator + "bin" +File.separator + fileName);
        Response response = null;
        try {
            // The batch file under server.home/bin is modified before the existence check. A
            // missing file and any other failure both return 404 with FOS70086.
            FosServerSettingsUtil.modifyFOSConfigureBat(fileName);
            if(batchFile.exists()){
                response = Response.ok()
                        .header("Content-Disposition", "attachment;filename=\"" + fileName + "\"")
                        .header("X-FileName", fileName)
                        .entity(getFileStreamingOutput(batchFile))
                        .build();
            }else{
                throw new Exception("Unable to find the Configure_Failover_server.bat file!");
            }            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while downloading Configure_Failover_server.bat :: ", e);
            throw new APIException(Response.Status.NOT_FOUND,
                    "FOS70086", "dc.admin.fos.batch_file_not_found");
        }
        return response;
    }

    /**
     * Wraps the file for streaming; it is read when the response body is written.
     */
    public FileStreamingOutput getFileStreamingOutput(File file) {
        return new FileStreamingOutput(file);
    }

    /**
     * Applies only to license type R without a full failover license. An enabled trial with
     * positive expiry is valid, an enabled trial with expiry at or below zero is expired, and no
     * trial flag means canOptTrial. With a full license all flags stay false, and the expiry is a
     * Long -1 rather than a string.
     */
    public Map fosTrialLicenseInfo() {		
        Map licenseInfo = new ConcurrentHashMap();
        Boolean isLicenseValid = Boolean.FALSE;
        Boolean isTrialExpired = Boolean.FALSE;
        Boolean canOptTrial = Boolean.FALSE;
        long trialLicenseExpiryPeriod = -1;

        if(LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R") && !LicenseProvider.getInstance().isFosEnabled()) {
            if(FosTrialLicense.isFosTrialFlagEnabled()) {
                long expiryPeriod = FosTrialLicense.getFosTrialExpiryPeriod();
                if(expiryPeriod > 0) {
                    isLicenseValid = Boolean.TRUE;
                    trialLicenseExpiryPeriod = expiryPeriod;
                } else{
                    isTrialExpired = Boolean.TRUE;
                }
            }else{
                canOptTrial = Boolean.TRUE;
            }
        }
        licenseInfo.put("isLicenseValid", isLicenseValid);
        licenseInfo.put("isTrialExpired", isTrialExpired);
        licenseInfo.put("trialLicenseExpiryPeriod", trialLicenseExpiryPeriod);
        licenseInfo.put("canOptTrial", canOptTrial);
        logger.log(Level.INFO, "failover trial license info: {0}", licenseInfo);
        return licenseInfo;
    }

    public Response enableFOSTrial(String userName) throws APIException{
        try{
            // Failures are not logged here and all map to FOS70087.
            FosServerSettingsUtil.getFosTrial(userName);
        }catch(Exception e){
             throw new APIException("FOS70087", "dc.admin.fos.trial_enable_failed");
        }
        return Response.ok().build();
    }
    
    
    /**
     * Replaces the FOSServerDetails table with a single row with SERVER_ID 1, turns off
     * AUTO_SAVE_IP_CHANGE and points DCServerInfo at the primary IP. Exceptions propagate to the
     * caller, except inside addOrUpdateDCServerInfo, which only logs.
     */
    public static void updateDiffSubnetValues(String peerFQDN,String primaryServerIP,String secondaryServerIP) throws Exception {       
        DataAccess.delete("FOSServerDetails", (Criteria)null);
        Row row = new Row("FOSServerDetails");
        row.set("SERVER_ID",Long.parseLong("1"));
        String serverFQDNName = InetAddress.getLocalHost().getCanonicalHostName();
        if(serverFQDNName != null && !serverFQDNName.equals("")) 
        {
            // Strips one trailing dot from the canonical host name, e.g. srv1.corp. becomes
            // srv1.corp; the empty check above prevents charAt(-1).
            if(serverFQDNName.charAt(serverFQDNName.length()-1) == '.')
            {
                serverFQDNName = serverFQDNName.substring(0, serverFQDNName.length()-1);
            }
        }
        // The peer name is stored in both the row and the server parameter only when non-empty;
        // otherwise SERVER_MAC_NAME is left unset.
        if (peerFQDN != null && !peerFQDN.isEmpty()) {
            row.set("SERVER_MAC_NAME",peerFQDN);
            SyMUtil.updateServerParameter("peerFQDN", peerFQDN);
        }
        row.set("SERVER_MAC_IPADDR",primaryServerIP);
        row.set("SERVER_FQDN",secondaryServerIP);
        row.set("SERVER_SEC_IPADDR", serverFQDNName);
        // Fetched after the delete above, so the row is added to an empty object and becomes the
        // table's only row.
        DataObject dobj = DataAccess.get("FOSServerDetails", (Criteria) null);
        dobj.addRow(row);
        DataAccess.add(dobj);
        //disabling auto save ip settings in management server page for diff subnet
        DataObject systemParamsDO = DataAccess.get("AgentPostInstSettings", (Criteria) null);
        Row systemParamRow = systemParamsDO.getRow("AgentPostInstSettings");
        // Only the first AgentPostInstSettings row is updated; a missing row is skipped.
        if (systemParamRow != null) {
            systemParamRow.set("AUTO_SAVE_IP_CHANGE", false);
            systemParamsDO.updateRow(systemParamRow);
            DataAccess.update(systemParamsDO);
        }
        // update DCServerInfo table with IP of the primary failover server
        Properties serverInfo = new Properties();
        serverInfo.setProperty("SERVER_IPADDR", primaryServerIP);
        addOrUpdateDCServerInfo(serverInfo);
    }
	
	/**
     * addOrUpdateDCServerInfo : used to add or update the server IP address in DCServerInfo
     *
     * @param props Properties holding SERVER_IPADDR
     */
    private static void addOrUpdateDCServerInfo(final Properties props) {
        try {
            logger.log(Level.INFO, "##############addOrUpdateDCServerInfo S T A R T############");
            logger.log(Level.INFO, "Properties for DCServerInfo: " + props.toString());
            DataObject serverInfoDO = SyMUtil.getDCServerInfoFromDB();
            // An empty result gets a new row with the IP; otherwise the first DCServerInfo row is
            // updated in place. A null SERVER_IPADDR leaves the column untouched in both cases.
            if (serverInfoDO.isEmpty()) {
                Row serverResourceRow = new Row("DCServerInfo");
                final String hostAddress = (String) props.get("SERVER_IPADDR");
                if (hostAddress != null) {
                    serverResourceRow.set("SERVER_MAC_IPADDR", hostAddress);
                }
                serverInfoDO.addRow(serverResourceRow);
                SyMUtil.getPersistence().add(serverInfoDO);
            } else {
                Row serverResourceRow = serverInfoDO.getRow("DCServerInfo");
                final String hostAddress = (String) props.get("SERVER_IPADDR");
                if (hostAddress != null) {
                    serverResourceRow.set("SERVER_MAC_IPADDR", hostAddress);
                }
                serverInfoDO.updateRow(serverResourceRow);
                SyMUtil.getPersistence().update(serverInfoDO);
                logger.log(Level.INFO, "Data before update: " + serverInfoDO);
                // Reread after the update so that the cache below holds what the database now
                // stores.
                serverInfoDO = SyMUtil.getDCServerInfoFromDB();
                logger.log(Level.INFO, "Data after update: " + serverInfoDO);
            }
            // In the insert branch the cache gets the object just added; in the update branch it
            // gets the reread one.
            SyMUtil.addOrUpdateDCServerInfoCache(serverInfoDO);
        } catch (final Exception e) {
            logger.log(Level.WARNING, "Exception occurred while adding/updating the DCServerInfo table", e);
        }
    }
}
