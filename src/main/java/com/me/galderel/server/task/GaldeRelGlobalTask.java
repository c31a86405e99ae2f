/*
 * Runs one periodic server maintenance pass. executeTask calls certificate-expiry checks, firewall
 * and settings syncs, file and table cleanups, and checks that show or hide UI messages, in a
 * fixed order, and ends the main block with a license-expiry check in a finally clause. Some
 * cleanups are not done inline but handed to the scheduler as asynchronous tasks. A sensitive-data
 * tracker turns each line of the sensitive log into a key and a short value signature and merges
 * them into a JSON file under conf. Once more than five keys build up, it rolls them into a backup
 * JSON under logs.
 */
package com.me.galderel.server.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.admin.task.DCGlobalTask;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.FileOperationsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.integration.api.v1.service.IntegrationService;
import com.me.dc.server.general.DynamicSettingsProvider;
import com.me.galderel.server.nsserver.NSUtil;
import com.me.galderel.server.produsage.ProductUsageTracking;
import com.me.galderel.server.tools.RDSOnPremiseUtil;
import com.me.galderel.server.util.SecurityUtil;
import com.me.galderel.start.util.DCWebServerUtil;
import com.me.dcop.patch.util.LinuxUtils;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.task.GlobalTask;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.license.LicenseUtil;
import com.me.devicemanagement.onpremise.server.queue.metrack.MeTrackQueueDetails;
import com.me.devicemanagement.onpremise.server.sensitive.data.SensitiveDataUtil;
import com.me.devicemanagement.onpremise.server.service.DCServerBuildHistoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.ems.onpremise.featureflags.SecurityMgmtFlags;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;
import com.me.ems.onpremise.uac.core.TFAUtil;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils.LinuxOfflineMetaUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The framework calls executeTask through the GlobalTask interface. The class keeps no state
 * between runs apart from its loggers.
 */
public class GaldeRelGlobalTask implements GlobalTask
{
    private static Logger logger = Logger.getLogger(GaldeRelGlobalTask.class.getName());
    private static Logger securityLogger = Logger.getLogger("SecurityLogger");
    private Logger log = Logger.getLogger("DMConnectionDump");

    public void executeTask()
    {
        Long currTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "GaldeRelGlobalTask Task is invoked at " + SyMUtil.getDate(currTime.longValue()));
        logger.log(Level.INFO, "setServerCertificateExpiryMessage() is going to execute from GaldeRelGlobalTask ");
        // These first steps run before the guarded block, so an exception thrown here ends the run
        // before the finally clause and skips the license-expiry check.
        SecurityUtil.setServerCertificateExpiryMessage();
        logger.log(Level.INFO, "checkNSClientCertificateExpiry() is going to execute from GaldeRelGlobalTask ");
        NSUtil.getInstance().checkNSClientCertificateExpiry();
        updateIntegrationListInServerInfo();
        // Inside this outer block, a step without its own try/catch that throws skips every later
        // step, down to the catch at the end. Steps wrapped in their own try only log their
        // failure, and the sequence goes on.
        try
        {
        try
        {
            logger.log(Level.INFO, "Patch Cleanup Task Initiated");
            CleanupUtil.getInstance().patchStoreCleanup();

            LinuxOfflineMetaUtil linuxOffObj = new LinuxOfflineMetaUtil();
            linuxOffObj.deleteNonUsedOfflineMeta();

        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception while Cleaning the Patch Store ", ex);
        }
        try
        {
            // The domain password-changed message is handled only for non-MSP setups, and only for
            // the default customer.
            if (!(CustomerInfoUtil.getInstance().isMSP()))
            {
            	Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
            	SoMADUtil.getInstance().hideOrShowDomainPwdChangedMsg(customerID);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception while updating AD Managed Domains Credential Status in DCGlobalTask",ex);
        }
        try
        {
            RDSOnPremiseUtil.getInstance().setRDSPortFirewallStatus();
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception getting firewall and dcom status in DCGlobalTask", ex);
        }
        MeTrackQueueDetails.clearQueueTracker();
        NSUtil.getInstance().updateNSFirewallPortStatus();
        SoMUtil.checkPortBlockedMessageDisabled();

        logger.log(Level.INFO,"Status of SWRepossitory and Patch Store Reachability :  " +
                SYMClientUtil.isDestinationLocationReachable());
        DynamicSettingsProvider.syncDynamicSettingsJsonFromCRS();
        AgentSettingsUtil.updateAgentComponentSettings();
        // The default nginx update is skipped on a summary server.
        if(!SyMUtil.isSummaryServerOP())
        {
            WANUtil.getInstance().updateDefaultNginx();
        }
        NSUtil.getInstance().syncNSDynamicSettings();
        // The cleanups below return quietly on failure. Each catches its own exceptions, so none
        // of them can cut the sequence short.
        cleanupMDMPFiles();
        hideAgentUpgradeMsg();
        logger.log(Level.INFO, "Agent MEtracking Data Cleanup Task Initiated");
        cleanupAgentMETrackingData();
        SolutionUtil.getInstance().DeleteHelpDeskOlderVideos();
        this.underscoreCheck();
        this.checkTheSqlVersion();
        this.checkFwsIfExpired();
        ProductUsageTracking.getInstance().updatePeriodicChangedParams();
        sensitiveMETrackerData();
        try
        {
            // A missing parameter parses as false, so custom-group auto-sync runs only when the
            // stored value is "true", ignoring case.
            boolean isCGAutoSyncEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCGAutoSyncEnabled"));
            Logger.getLogger("CustomGroupLogger").log(Level.INFO, "isCGAutoSyncEnabled: " + isCGAutoSyncEnabled);
            if (isCGAutoSyncEnabled) {
                CustomGroupUtil.autoSyncMembersIntoCG();
            }
        }
        catch (Exception e) {
            Logger.getLogger("CustomGroupLogger").log(Level.WARNING, "Exception in calling autoSyncMembersIntoCG ", e);
        }
        cleanupDumpLogFolders();
        cleanupAgentSetupFiles();
        // Schedules an asynchronous task, and only after its consent and settings checks pass.
        linuxNonSecurityPackagesAutomation();
        try {
        	RedHatPatchUtil.getInstance().checkRedhatCertificateValidity();
        	}catch(Exception e) {
        logger.log(Level.SEVERE,"Error occurred while checking redhat certificate validity",e);
        }
        try {
        	RedHatPatchUtil.getInstance().checkIsRedhatCertUploadedMachineUnManaged();
		}catch(Exception e) {
        logger.log(Level.SEVERE,"Error occurred while checking redhat certificate validity",e);
		}
        TFAUtil.setTFAHomePageAlertMessage();
        // The TFA flag and the SGS flags are cached on every run, so readers of the cache see the
        // values from the latest pass.
        CacheAccessAPI cacheAccessAPI = ApiFactoryProvider.getCacheAccessAPI();
        cacheAccessAPI.putCache("isTFAToBeEnabled", TFAUtil.isTFAToBeEnabled());
        // handleSGSEnforcementData throws straight into the outer catch. If it fails, the
        // trusted-communication failure message on the next line is not unhidden on this run.
        handleSGSEnforcementData(cacheAccessAPI);
        MessageProvider.getInstance().unhideMessage("AGENT_SERVER_TRUSTEDCOMMUNICATION_FAILURE");
        }
     catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while Executing GaldeRelGlobalTask", e);
      }
    finally
    {
        try
        {
            // Runs in finally, so the license-expiry check still happens after any exception
            // caught by the outer block.
            LicenseUtil.checkLicenseExpireDate();
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception while checking License Expiry during GaldeRelGlobalTask", ex);
        }
    }
    logger.log(Level.INFO, "End of executeTask() from instance of GaldeRelGlobalTask");
    }

    private void cleanupAgentSetupFiles() {
        // The raw map carries only a task name and the scheduling time. The work itself runs in
        // the named task class, so this method returns before the setup files are cleaned.
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "AgentSetupFileCleanup");
        taskInfoMap.put("schedulerTime", Long.valueOf(System.currentTimeMillis()));
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.server.task.AgentSetupCleanupTask", taskInfoMap, new Properties());
    }
    
    private void handleSGSEnforcementData(CacheAccessAPI cacheAccessAPI) throws Exception {
    	// Caches whether SGS should be enabled before the UI-access check, so the flag is updated
    	// even when no auto-disable happens.
    	cacheAccessAPI.putCache("isSGSToBeConfigured", SecureGatewayServerUtils.isSGSToBeEnabled());
    	// Boolean.valueOf returns false for a missing parameter, so an absent acknowledgement
    	// counts as not acknowledged.
    	Boolean isSgsUiAccessAcknowledged = Boolean.valueOf(SecurityUtil.getSecurityParameter("isSGSUiAccessAcknowledged"));
    	long sgsUiAccessExpiryInDays = SecuritySettingsUtil.getInstance().getExpiryInDaysFromSecurityParams("sgsUiAccessExpiryTime");
    	// UI access is switched off automatically only when all four conditions hold: SGS is
    	// configured, UI access is on, the user has not acknowledged it, and the expiry count has
    	// reached zero or below. For example, 0 days left with no acknowledgement disables access.
    	if (SecureGatewayServerUtils.isSecureGatewayServerConfigured() && SecureGatewayServerUtils.isSgsUiAccessEnabled() && !isSgsUiAccessAcknowledged && sgsUiAccessExpiryInDays <= 0L) {
    		Map<String, Boolean> uiAccessInfo = new HashMap<>();
    		uiAccessInfo.put("enableUIAccess", false);
    		uiAccessInfo.put("IS_SGS_UI_ACCESS_AUTO_DISABLED", true);
    		// The change is made as the system user and marked as auto-disabled, so it can be told
    		// apart from a change made by hand.
    		SecureGatewayServerUtils.enableOrDisableUIAccess(uiAccessInfo, "DC-SYSTEM-USER");
    	}
    }
    
    private void sensitiveMETrackerData() {

      logger.log(Level.WARNING, "Collecting Sensitive ME Tracker Data !");
      String sensitiveTracker = "SensitiveTracker.json";
      // The running tracker lives under conf. Entries rolled out by backupJSON go to a separate
      // file under logs.
      String jsonFileString = System.getProperty("server.home") + File.separator + "conf" + File.separator + "SensitiveTracker.json";
      String collectedData = SensitiveDataUtil.getSensitiveLoggedPath();
      
      // Reads the sensitive log line by line. The tracker is written back only after every line is
      // processed; any exception skips the write and is logged below.
      try (BufferedReader dataBuffer = Files.newBufferedReader(Paths.get(collectedData)))
      {
        JSONObject trackingJSON = getMETrackerJSONFile(jsonFileString);
        String line;
        while ((line = dataBuffer.readLine()) != null) {

          // Checked before each line, so the tracker rolls over as soon as it holds six keys. The
          // line being read then goes into the fresh object backupJSON returns.
          if (trackingJSON.length() > 5) {

            trackingJSON = backupJSON(trackingJSON);
          }
          // Lines from which no key or value can be derived are skipped.
          String JSONKey = getJSONKey(line);
          String JSONValue = getJSONValue(line);
          if (JSONKey == null || JSONValue == null) {
            continue;
          }
          boolean isValuePresent = false;
           
          // A value counts as already present if any stored value contains it as a substring,
          // under any key. A value already recorded under another key is therefore not added
          // again.
          for (Iterator<String> keys = trackingJSON.keys(); keys.hasNext();) {

            String key = keys.next();

            if (trackingJSON.get(key).toString().contains(JSONValue)) {
              isValuePresent = true;  
              }
            }

          if (!isValuePresent) {

            // A key seen before gets the new value appended after a comma. For example, "abc" plus
            // "xyz" gives "abc,xyz".
            if (trackingJSON.opt(JSONKey) != null) {
              trackingJSON.put(JSONKey, trackingJSON.get(JSONKey) +","+ JSONValue);
                }
              else {
                trackingJSON.put(JSONKey, JSONValue);
                }
          }
        }
        // Overwrites the whole tracker file with the merged object.
        writeJSONFile(trackingJSON, new File(jsonFileString));
      }
      catch (Exception e) {
            logger.log(Level.WARNING, "Exception while collecting Sensitive ME Tracker Data ", e);
  }
 }

    private JSONObject backupJSON(JSONObject trackingJSON) {

      String backupTracker = "BackupTracker.json";
      // The backup accumulates across rollovers. Each call loads the existing file, merges into it
      // and rewrites it.
      String JSONFileString = System.getProperty("server.home") + File.separator + "logs" + File.separator + "BackupTracker.json";
      // On success the empty object is returned, so the caller starts tracking again from nothing.
      // When the merge throws, the catch returns the original tracking object instead.
      JSONObject jsonObject = new JSONObject();

      try
      {
        JSONObject backupJSON = getMETrackerJSONFile(JSONFileString);
        for (Iterator<String> keys = trackingJSON.keys();keys.hasNext();)
        {
          String key = keys.next();
          String values = trackingJSON.get(key).toString();
          boolean isValuePresent = false;
           
          for (Iterator<String> backupkeys = backupJSON.keys(); backupkeys.hasNext();) {

            String backupKey = backupkeys.next();

            // Each tracker entry is compared as its whole comma-joined string. An entry is skipped
            // only if some backup value contains that full string.
            if (backupJSON.get(backupKey).toString().contains(values)) {
              isValuePresent = true;
            }
          }

          if (!isValuePresent) {

            if (backupJSON.opt(key) != null) {
              backupJSON.put(key, backupJSON.get(key) +","+ values);
            }
          else {
            backupJSON.put(key, values);
          }
        }
      }
        writeJSONFile(backupJSON, new File(JSONFileString));
      }
      catch (Exception e) {
        jsonObject = trackingJSON;
        logger.log(Level.WARNING, "Exception while Backup the Sensitive ME Tracker Data ", e);
      }
      return jsonObject;
  }

    /**
     * Returns the text before the first colon with its last four characters removed; "Agent1234:
     * data" has its colon at 9 and yields "Agent". A line with no colon, or with the colon before
     * index 4, yields null.
     */
    private String getJSONKey(String key) {

       int endIndex = key.indexOf(":");
       if (endIndex < 4) {
         return null;
       }
       return key.substring(0, endIndex-4);
    }

    private String getJSONValue(String value) {

      // Stays null when the line has no "]: " marker, so such lines are skipped by the caller.
      String collectedString = null; 

       if (value.lastIndexOf("]: ") != -1) {
        // Keeps only the text after the last "]: ". For example, "x [t]: abc def" becomes "abc
        // def".
        value = value.substring(value.lastIndexOf("]: ") + 3); 
        if (value.length() <= 0) {
          // An empty remainder is returned as it is, not as null, so the caller does not skip it.
          return value; 
        }
          
        // Builds a signature, not a copy. It takes the first character, the characters on both
        // sides of each space, and the last character. "abc def" gives "a", then "c" and "d"
        // around the space, then "f", so "acdf".
        char[] ch = value.toCharArray();
        collectedString = String.valueOf(ch[0]);

        // The loop stops one short of the end, so ch[i+1] never goes past the array. A
        // one-character value skips the loop, and its single character is added twice: "a" gives
        // "aa".
        for (int i = 1; i < value.length()-1; i++) {

          // stop at an opening bracket unless it is immediately closed
          if (ch[i] == '<' || ch[i] == '{' || ch[i] == '[' || ch[i] == '(') {

            if(!((ch[i+1] == '>') || (ch[i+1] == '}') || (ch[i+1] == ']') || (ch[i+1] == ')'))) {
              break; 
                  }
              }
          if (ch[i] == ' ') {
            collectedString = collectedString + String.valueOf(ch[i-1]);
            collectedString = collectedString + String.valueOf(ch[i+1]);
              }
          }
          // The last character is added even after a break. For "ab{cd}" the loop stops at "{", so
          // the result is "a" plus "}", giving "a}".
          collectedString = collectedString + String.valueOf(ch[value.length()-1]);
      }
      return collectedString;
  }
	
    private JSONObject getMETrackerJSONFile(String jsonFileString) throws Exception {

      JSONObject sensitiveJSON;

      File JSONFilePath = new File(jsonFileString);  
      // A missing file gives an empty object. A file that exists but does not hold valid JSON
      // makes the JSONObject constructor throw, and the exception goes to the caller.
      if(JSONFilePath.exists()) {

        sensitiveJSON = new JSONObject(readFileAsString(jsonFileString));
      }
      else {

        sensitiveJSON = new JSONObject();
        } 

        return sensitiveJSON;
  }

  public String readFileAsString(String fileLoc) throws IOException {

    logger.log(Level.INFO, "Reading METracking JSON file");
    FileReader reader = null;
    BufferedReader bufferedReader = null;
    StringBuilder fileString = new StringBuilder();
    try {
      reader = new FileReader(fileLoc);
      bufferedReader = new BufferedReader(reader);

      // Lines are joined with no separator. This keeps JSON intact, but text that relies on line
      // breaks would run together.
      for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
        fileString.append(line);
       }
       logger.log(Level.FINE, "METracking JSON file is converted to String successfully");
      } 
      finally {

        // Errors from closing are logged rather than thrown, so a read that succeeded still
        // returns its text.
        try {
            if (bufferedReader != null) {
                bufferedReader.close();
        }
        if (reader != null) {
            reader.close();
        }
      }
      catch (Exception ex) {
           logger.log(Level.WARNING, "Caught exception in closing reader :", ex);
      }   
    }
    return fileString.toString();
  }

    public void writeJSONFile(JSONObject json, File jsonFile) {

    FileWriter jsonFileWriter = null;
    try {

      // Creates any missing parent folders first, because FileWriter fails when the folder does
      // not exist.
      jsonFile.getParentFile().mkdirs();
      // FileWriter replaces any existing content of the file.
      jsonFileWriter = new FileWriter(jsonFile);
      logger.log(Level.INFO, "Going to write JSON : " + json.toString());
      jsonFileWriter.write(json.toString());
      logger.log(Level.INFO, "Finished writing JSON Object to JSON file");
      }
    catch (IOException ioEx) {

      // An IOException is logged and not thrown, so callers cannot tell whether the write
      // succeeded.
      logger.log(Level.WARNING, "Caught exception in writing JSON file", ioEx);
      }  
      finally {
            try {
                if (jsonFileWriter != null) {
                    jsonFileWriter.flush();
                    jsonFileWriter.close();
                }
            } 
            catch (Exception ex) {
                logger.log(Level.WARNING, "Caught Exception in closing FileWriter stream : ", ex);
            }
        }
    }

    private void cleanupMDMPFiles() {
        try{
            logger.log(Level.INFO, "cleanupMDMPFiles() is going to execute from GaldeRelGlobalTask...");
            // Only the last five entries of the sorted array are kept. With 8 dump files, indices
            // 0 to 2 are deleted. With five or fewer the loop bound is zero or negative, and
            // nothing is deleted. Which files survive depends on the order that
            // sortFilesWithLastModifiedTime produces.
            int MDMPMaxCount = 5;
            File dir = new File(SyMUtil.getInstallationDir()+File.separator+"bin");
            File[] filter = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The match ignores case, so ".MDMP" files are cleaned too.
                    return name.toLowerCase().endsWith(".mdmp");
                }
            });
            filter = FileOperationsUtil.getInstance().sortFilesWithLastModifiedTime(filter);
            for(int i=0;i<filter.length-MDMPMaxCount;i++){
                filter[i].delete();
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Caught error while cleaning up the mdmp files",e);
        }
    }
    private void hideAgentUpgradeMsg(){
        // Looked up outside the try, so an exception from this lookup leaves the method uncaught.
        int buildNo = DCServerBuildHistoryProvider.getInstance().getCurrentBuildNumberFromDB();
        try {
            Long date = (Long) DBUtil.getValueFromDB("DCServerBuildHistory", "BUILD_NUMBER", buildNo, "BUILD_DETECTED_AT");
            Long curtime = System.currentTimeMillis();
            Long diff = curtime - date;
            // 60*60*2*1000 is 7,200,000 ms, which is two hours. The upgrade-status message is
            // hidden once more than two hours have passed since the current build was detected. A
            // missing detection time fails when unboxed, and that failure is logged below.
            if(diff > (60*60*2*1000)){
                MessageProvider.getInstance().hideMessage("AGENT_UPGRADE_STATUS");
            }
        } catch (Exception ex) {
            Logger.getLogger(DCGlobalTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    private void cleanupAgentMETrackingData()
    {
        try
        {
            long currentTime = System.currentTimeMillis();
            // 2,678,400,000 ms is 31 × 24 × 3600 × 1000, so the cutoff is 31 days before now.
            long days31 = 2678400000L;
            long before31Days = currentTime - days31;
            Criteria crit = new Criteria(Column.getColumn("AgentMETrackingDetails", "ADDED_TIME"), before31Days, 7);
            // Deletes the AgentMETrackingDetails rows that match the ADDED_TIME criterion against
            // that cutoff.
            DataAccess.delete(crit);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while cleaning up AgentMETrackingDetails using Daily Scheduler : ", ex);
        }
    }

    public void checkFwsIfExpired()
    {
        logger.log(Level.INFO, "checkFwsIfExpired() is going to execute from DCGlobalTask");
        String isFwsEnabled = SyMUtil.getSyMParameter("forwarding_server_config");
        // Acts only when the forwarding-server parameter is "true", ignoring case. A missing
        // parameter or any other value changes nothing.
        if (isFwsEnabled!=null && isFwsEnabled.equalsIgnoreCase("true")) {
            if(!SecurityMgmtFlags.isSGSUnderValidLicenseOrTrial()) {
                // Without a valid license or trial, three things happen: the web-server license
                // flag is set, the SGS status property is set to false, and the forwarding-server
                // parameter is cleared. The next run then finds it off and does nothing more.
                setFwsLicenseCheck(Boolean.TRUE);
                SecureGatewayServerPropertiesUtils.setSGSProperty("sgsStatus", "false");
                SyMUtil.updateSyMParameter("forwarding_server_config", "false");
            }else{
                setFwsLicenseCheck(Boolean.FALSE);
            }
        }
    }

    private void setFwsLicenseCheck(Boolean check) {
        try {
            Properties webserverProps = DCWebServerUtil.getWebServerSettings();
            String fwsLicenseCheck = webserverProps.getProperty("fws.license.check");
            // Writes only when the stored value is absent, empty, or different, ignoring case, so
            // repeated runs do not rewrite the settings each time.
            if(fwsLicenseCheck==null || fwsLicenseCheck.isEmpty() || !fwsLicenseCheck.equalsIgnoreCase(check.toString())) {
                webserverProps.setProperty("fws.license.check", check.toString());
                DCWebServerUtil.storeProperWebServerSettings(webserverProps);
                // The restart message is shown only when a value was already stored, even an empty
                // one. Setting the property for the first time does not ask for a restart. For
                // example, a stored "false" changed to "true" unhides the message.
                if(fwsLicenseCheck!=null){
                    MessageProvider.getInstance().unhideMessage("FWS_RESTART_REQUIRED");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting reject header for forwarding server", e);
        }
    }
  
    /*
    * Shows the underscore warning when the server host name, FQDN or NAT address contains an underscore
    */
   public static void underscoreCheck(){
      logger.log(Level.INFO, "method underscoreCheck() is called");
      String natAddress = "";
      Table tableName = new Table("DCServerInfo");
      SelectQuery query = new SelectQueryImpl(tableName);
      try{
          query.addSelectColumn(new Column("DCServerInfo", "SERVER_ID"));
          query.addSelectColumn(new Column("DCServerInfo", "SERVER_MAC_NAME"));
          query.addSelectColumn(new Column("DCServerInfo", "SERVER_FQDN"));
          query.addSelectColumn(new Column("DCServerInfo", "SERVER_SEC_IPADDR"));
          DataObject dataObject = DataAccess.get(query);
          // Only the first DCServerInfo row is checked. If the row or one of its columns is
          // missing, the exception is caught and the message keeps its previous state.
          Row row = dataObject.getFirstRow(tableName.getTableName());
          String hostname = row.get("SERVER_MAC_NAME").toString();
          String fqdn = row.get("SERVER_FQDN").toString();
          natAddress = row.get("SERVER_SEC_IPADDR").toString();
          if(hostname.contains("_") || fqdn.contains("_") || natAddress.contains("_")){
               MessageProvider.getInstance().unhideMessage("UNDERSCORE_VERIFICATION");
          }else{
              MessageProvider.getInstance().hideMessage("UNDERSCORE_VERIFICATION");
          }
      }catch(Exception exception){
          logger.log(Level.SEVERE, "Exception while checking the underscore ", exception);
      }
   }
       // shows the version warning when the MSSQL server major version is below 10
       public static void checkTheSqlVersion(){
           // Hidden first, so that a non-MSSQL database, a newer version, or a parse failure all
           // leave the message hidden.
           MessageProvider.getInstance().hideMessage("MSSQL_SERVER_VERSION_VERIFICATION");
           logger.log(Level.INFO, "method checkTheSqlVersion() is called");
           Map dbProperties = com.me.devicemanagement.onpremise.server.util.DBUtil.getDBServerProperties();
           try{
               // Only the major part before the first dot is compared. For example, "9.00.5000"
               // gives 9 and shows the message, while "10.50" gives 10 and leaves it hidden.
               if(dbProperties.get("db.name").toString().equalsIgnoreCase("mssql") && (Integer.valueOf(String.valueOf(dbProperties.get("db.version")).split("\\.")[0])<10)){
                   MessageProvider.getInstance().unhideMessage("MSSQL_SERVER_VERSION_VERIFICATION");
               }
           }catch(Exception exception){
               logger.log(Level.SEVERE, "Exception while checking the sql server version", exception);
           }
       }
       
    private void cleanupDumpLogFolders() {
        // Hands the dump-log cleanup to the scheduler by class name. It runs asynchronously, and
        // executeTask does not wait for it.
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "NSDumpLogCleanup");
        taskInfoMap.put("schedulerTime", Long.valueOf(System.currentTimeMillis()));
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.server.task.NSDumpCleanupTask", taskInfoMap, new Properties());
    }
    
    private void linuxNonSecurityPackagesAutomation() {
        try {
            // Applies only on a non-summary server whose customer check passes isDC. It also needs
            // the consent check for id 18 and the Linux setting to be on. Any check that fails
            // logs and returns without scheduling.
            if (!SyMUtil.isSummaryServerOP() && CustomerInfoUtil.getInstance().isDC()) {
                if (!LinuxUtils.checkConsentStatus(18L)) {
                    logger.log(Level.INFO, "Customer Disabled so skipping the linuxNonSecurityPackagesAutomation process");
                    return;
                }
                if (!PatchDBHandler.isLinuxEnabled()) {
                    logger.log(Level.INFO,"Linux Agent Setting Disabled so skipping the linuxNonSecurityPackagesAutomation process");
                    return;
                }
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "LinuxNonSecurityPackageAutomation");
                taskInfoMap.put("schedulerTime", Long.valueOf(System.currentTimeMillis()));
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.server.task.LinuxNonSecurityPackageAutomationTask", taskInfoMap, new Properties());
            } else {
                logger.log(Level.INFO, "Not applicable so skipping the linuxNonSecurityPackagesAutomation process");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in linuxNonSecurityPackagesAutomation ", e);
        }
    }
    
    public void updateIntegrationListInServerInfo(){
        try{
            IntegrationService integrationService = new IntegrationService();
            // The table maps setting names to enabled flags. The flags may be stored as booleans
            // or as strings, and isIntegrationEnabled reads both.
            Hashtable integrationStatusTable = integrationService.getIntegrationStatusList();
            ArrayList<String> enabledIntegrationNames = new ArrayList<>();

            for(Object integrationNameObj : integrationStatusTable.keySet()){
                Object status = integrationStatusTable.get(integrationNameObj);
                String integrationName = (String) integrationNameObj;
                
                if (isIntegrationEnabled(status)) {
                    // The regex removes a leading "is" and a trailing "Enabled", so "isFooEnabled"
                    // is stored as "Foo". The names follow Hashtable iteration order, which is not
                    // a fixed order.
                    enabledIntegrationNames.add(integrationName.replaceAll("^is|Enabled$", ""));
                }
            }
            
            // When at least one integration is enabled, the comma-joined list is written. When
            // none is, the property is removed from the stored server info, so stale names do not
            // remain.
            if(!enabledIntegrationNames.isEmpty()){
                Properties serverInfoProps = new Properties();
                serverInfoProps.setProperty("enabledIntegrations", String.join(",",enabledIntegrationNames));
                com.me.devicemanagement.onpremise.server.util.SyMUtil.updateServerInfoProps(serverInfoProps, true);
            }else{
                Properties serverInfoProps = com.me.devicemanagement.onpremise.server.util.SyMUtil.getServerInfoProps();
                serverInfoProps.remove("enabledIntegrations");
                com.me.devicemanagement.onpremise.server.util.SyMUtil.updateServerInfoProps(serverInfoProps, false);
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception occurred while getting integration status list",ex);
        }
    }

    private boolean isIntegrationEnabled(Object status) {
        if(status instanceof Boolean){
            return (Boolean) status;
        }else if(status instanceof String){ // the status may also be stored as a string
            try{
                // Boolean.parseBoolean accepts only "true", ignoring case. Any other text, such as
                // "yes", counts as disabled.
                return Boolean.parseBoolean((String) status);
            }catch(Exception e){
                logger.log(Level.INFO, "Exception occurred while parsing integration status",e);
                return false;
            }
        } else{
            // Null or any other type counts as disabled.
            return false;
        }
    }

}
