/*
 * Adds or refreshes the Android shared-device agent app in each customer's app repository. Agent
 * metadata is downloaded as a JSON file from the agent static server into a temp folder, parsed
 * into the appDetailsJSON field, and then the temp folder is deleted. getAgentAppDetails builds a
 * package-form JSON from that metadata plus fixed values, and addAppDetails and both
 * updateAgentApp overloads pass it to addOrUpdateAgentApp, which writes it inside a transaction.
 * The getters all read appDetailsJSON, so loadSharedDeviceAppDetails must run first on the same
 * instance, or they throw NullPointerException.
 */
package com.me.mdm.agent.handlers.android;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.apps.MDMAppMgmtHandler;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMAgentBuildVersionsUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.security.MDMBaseSecurityUtil;
import com.me.mdm.server.apps.constants.AppMgmtConstants;
import com.me.mdm.server.apps.multiversion.AppVersionHandler;
import com.me.mdm.server.util.MDMTransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class SharedDeviceAppHandler
{
    /**
     * Parsed download shared by every getter; null until the first successful load and replaced on
     * each reload.
     */
    private JSONObject appDetailsJSON = null;
    private static Logger logger = Logger.getLogger("MDMLogger");
    private static final String SHARED_DEVICE_APP_JSON = "shared_device_config.json";

    public static String getBundleIdentifier()
    {
        return "com.manageengine.mdm.android.shareddevice";
    }

    private static final String DOWNLOAD_DIR = "MISC/Android/SharedDevice/";

    private String getDownloadLocation()
    {
        // The server URL setting is joined directly to a relative path, so it must end with a
        // slash for the URL to be well-formed.
        return MDMAgentBuildVersionsUtil.getMDMAgentInfo("agentstaticserverurl") + DOWNLOAD_DIR + SHARED_DEVICE_APP_JSON;
    }

    private void downloadAppDetails(String downloadLocation)
    {
        // The parameter is the local destination path; the remote source is always computed here.
        String sourceFile = getDownloadLocation();
        logger.log(Level.INFO, "Downloading shared device app details..");
        DownloadStatus downloadStatus = DownloadManager.getInstance().downloadFile(sourceFile, downloadLocation, null, true, new SSLValidationType[] {});
        // Any non-zero status counts as failure and becomes API error COM0004, so later steps
        // never read a partial or missing file.
        if (downloadStatus.getStatus() != 0)
        {
            logger.log(Level.SEVERE, "Unable to download shared device app details {0}", downloadStatus.getErrorMessage());
            throw new APIHTTPException("COM0004");
        }

        logger.log(Level.INFO, "Downloaded shared device app details successfully..");
    }

    private JSONObject validateAndFetchJSON(String filePath) throws Exception
    {
        File file = new File(filePath);
        // A missing file also ends in COM0004, at the end of the method.
        if (file.exists())
        {
            FileInputStream inputStream = new FileInputStream(filePath);

            try
            {
                String jsonTxt = IOUtils.toString(inputStream, "UTF-8");
                // The text is checked before it is parsed, so malformed content raises COM0004
                // instead of a JSONException.
                if(!JSONUtil.getInstance().isValidJSON(jsonTxt)){
                    logger.log(Level.WARNING, "Downloaded file is not a valid json");
                    throw new APIHTTPException("COM0004");
                }
                return new JSONObject(jsonTxt);
            }
            finally
            {
                // Closes the stream both when the JSON is returned and when the validity check
                // throws.
                inputStream.close();
            }
        }
        logger.log(Level.SEVERE, "File does not exists in the downloaded location");
        throw new APIHTTPException("COM0004");
    }

    private void deleteTempFolder(String parentFolder) throws Exception
    {
        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(parentFolder);
    }

    private void loadSharedDeviceAppDetails() throws Exception
    {
        // creating a temp folder in mdmtempfolder
        String tempFolderPath = MDMBaseSecurityUtil.getInstance().getTempFolderPath();
        File tmpDir = new File(tempFolderPath);
        // The mkdirs result is ignored, so a folder that already exists is fine.
        tmpDir.mkdirs();
        String tempFile = tempFolderPath + File.separator + SHARED_DEVICE_APP_JSON;

        downloadAppDetails(tempFile);
        appDetailsJSON = validateAndFetchJSON(tempFile);
        // Reached only after download and parse succeed; if either throws, the folder stays on
        // disk.
        deleteTempFolder(tempFolderPath);
    }

    public JSONObject getAppDetailsJSON()
    {
        // optJSONObject returns null when the APP_DETAILS key is absent; the version and URL
        // getters would then throw NullPointerException, while a missing inner key only yields an
        // empty string.
        return appDetailsJSON.optJSONObject(SharedDeviceAppConstants.APP_DETAILS);
    }

    private String getAgentVersionName()
    {
        return getAppDetailsJSON().optString(SharedDeviceAppConstants.VERSION_NAME);
    }

    private String getAgentVersionCode()
    {
        return getAppDetailsJSON().optString(SharedDeviceAppConstants.VERSION_CODE);
    }

    private String getDownloadUrl()
    {
        return getAppDetailsJSON().optString(SharedDeviceAppConstants.DOWNLOAD_URL);
    }

    private JSONObject getAppConfigTemplate()
    {
        // Read from the top level of the download, not from the APP_DETAILS sub-object; if it is
        // absent, put with null leaves the wrapper empty.
        JSONObject appConfigDetails = appDetailsJSON.optJSONObject(SharedDeviceAppConstants.APP_CONFIG_FORM);
        JSONObject appConfigTemplate = new JSONObject();
        appConfigTemplate.put("APP_CONFIG_FORM", appConfigDetails);
        return appConfigTemplate;
    }

    public JSONObject getAgentAppDetails(Long customerID) throws Exception
    {
        // Every call downloads the metadata again, so the result always reflects the current
        // server file.
        loadSharedDeviceAppDetails();
        JSONObject appDetails = new JSONObject();
        JSONObject packageAppDataJson = new JSONObject();
        packageAppDataJson.put("SUPPORTED_DEVICES", new Integer(1));
        appDetails.put("MdPackageToAppDataFrom", packageAppDataJson);
        appDetails.put("MdPackageToAppGroupForm", new JSONObject());
        // Platform 2 matches the platform passed to AppVersionHandler and isAppExistsInPackage
        // below.
        appDetails.put("PLATFORM_TYPE", 2);
        appDetails.put("APP_TITLE", SharedDeviceAppConstants.APP_NAME);
        appDetails.put("APP_NAME", SharedDeviceAppConstants.APP_NAME);
        appDetails.put("APP_VERSION", getAgentVersionName());
        appDetails.put("APP_NAME_SHORT_VERSION", getAgentVersionCode());
        appDetails.put("PACKAGE_ADDED_BY", MDMUtil.getAdminUserId());
        appDetails.put("IS_MODERN_APP", Boolean.TRUE);
        String bundleIdentifier = getBundleIdentifier();
        appDetails.put("IDENTIFIER", bundleIdentifier);
        appDetails.put("BUNDLE_IDENTIFIER", bundleIdentifier);
        appDetails.put("packageIdentifier", bundleIdentifier);
        appDetails.put("PROFILE_DESCRIPTION", "Profile for Android Shared Device Agent");
        appDetails.put("BUNDLE_SIZE", 0L);
        appDetails.put("APP_CATEGORY_ID", 1);
        appDetails.put("APP_CATEGORY_NAME", SharedDeviceAppConstants.CATEGORY_NAME);
        appDetails.put("COUNTRY_CODE", "US");
        appDetails.put("PACKAGE_TYPE", 2);
        appDetails.put("CUSTOMER_ID", customerID);
        // The same download URL is used as both the file location and the customized URL; it is an
        // empty string if the key is missing.
        appDetails.put("APP_FILE_LOC", getDownloadUrl());
        appDetails.put("CUSTOMIZED_APP_URL", getDownloadUrl());
        appDetails.put("DISPLAY_IMAGE_LOC", "");
        appDetails.put("FULL_IMAGE", "");
        appDetails.put("CURRENT_CONFIG", "APP_POLICY");
        appDetails.put("PACKAGE_TYPE", 2);
        appDetails.put("APP_CONFIG", Boolean.TRUE);
        appDetails.put("HAS_APP_CONFIGURATION", Boolean.TRUE);
        appDetails.put("APP_CONFIG_TEMPLATE", getAppConfigTemplate());

        appDetails.put("TABLE_NAME", "MdPackage");
        appDetails.put("IS_HIDDEN_APP", Boolean.FALSE);
        
        // Stored under the key named by CURRENT_CONFIG, so both must stay "APP_POLICY".
        JSONObject appPolicyJSON = new JSONObject();
        appPolicyJSON.put("CONFIG_NAME", "APP_POLICY");
        appPolicyJSON.put("BEAN_NAME", "com.me.mdm.webclient.formbean.MDMDefaultFormBean");
        appPolicyJSON.put("TABLE_NAME", "InstallAppPolicy");
        appPolicyJSON.put("CONFIG_DATA_IDENTIFIER", "MDM_Agent");
        appDetails.put("CURRENT_CONFIG", "APP_POLICY");
        appDetails.put("APP_POLICY", appPolicyJSON);
        appDetails.put("SECURITY_TYPE", -1);
        
        Boolean isCurrentPackageNew = AppVersionHandler.getInstance(2).isCurrentPackageNewToAppRepo(getBundleIdentifier(), customerID);
        // APP_VERSION_STATUS is set to approved only when this bundle is new to the customer's
        // repository; otherwise the key is left out.
        if (isCurrentPackageNew) {
            appDetails.put("APP_VERSION_STATUS",AppMgmtConstants.APP_VERSION_APPROVED);
        }

        return appDetails;

    }

    public void addAppDetails(Long customerId) throws Exception
    {
        // Skips any version check; download errors propagate to the caller, but repository write
        // errors are only logged by addOrUpdateAgentApp.
        JSONObject appDetails = getAgentAppDetails(customerId);
        addOrUpdateAgentApp(customerId, appDetails);
    }

    public void updateAgentApp(Long customerId, String newVersionCode)
    {
        try
        {
            boolean isAppExists = AppsUtil.getInstance().isAppExistsInPackage(SharedDeviceAppHandler.getBundleIdentifier(), 2, customerId);
            // Only refreshes an app the customer already has; it never adds a fresh one.
            if (isAppExists)
            {
                String currentVersionCode = AppsUtil.getInstance().getLatestAppVersionCodeForBundleIdentifier(customerId, SharedDeviceAppHandler.getBundleIdentifier());
                // A plain string comparison, so any difference triggers an update: for example,
                // new "120" against current "119" updates, and so would a lower code. A null
                // current code also updates.
                if (!newVersionCode.equals(currentVersionCode))
                {
                    // Downloads the metadata again even when the caller has just loaded it.
                    JSONObject jsonObject = getAgentAppDetails(customerId);
                    jsonObject.put("PACKAGE_ADDED_BY", MDMUtil.getAdminUserId());
                    addOrUpdateAgentApp(customerId, jsonObject);
                }
            }
        }
        catch (Exception ex)
        {
            // Catches everything, so a failure for one customer does not stop the loop in the
            // no-argument overload.
            logger.log(Level.SEVERE, "Exception occurred while updating shared device agent app", ex);
        }
    }

    public void updateAgentApp()
    {
        try {
            Long[] customersList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB(); //customer list
            // Loaded once to learn the target version code; if the download fails, the catch below
            // runs and no customer is processed.
            loadSharedDeviceAppDetails();
            String agentVersionCode = getAgentVersionCode();
            for(Long customer: customersList){
                 Boolean allowSharedDevice = (Boolean)DBUtil.getValueFromDB("AndroidAgentSettings", "CUSTOMER_ID", customer, "ALLOW_SHARED_DEVICE");
                 // Only an exact TRUE counts; a null or false setting skips the customer.
                 if(Boolean.TRUE.equals(allowSharedDevice)) {
                     logger.log(Level.INFO, "Shared device enabled for customer {0}. Initiating agent update..", customer);
                     updateAgentApp(customer, agentVersionCode);
                     // Logged after every enabled customer, including when no update was needed or
                     // when the inner call only logged an error.
                     logger.log(Level.INFO, "Shared device Agent upgraded successfully for customer {0}", customer);
                 }
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception occured while updating shared device agent", ex);
        }
    }

    private void addOrUpdateAgentApp(Long customerId, JSONObject appDetails) {
        // Each write gets its own transaction, so a failure for one customer rolls back only that
        // customer's change.
        MDMTransactionManager mdmTransactionManager = new MDMTransactionManager();
        try {
            mdmTransactionManager.begin();
            MDMAppMgmtHandler.getInstance().addOrUpdatePackageInRepository(appDetails);
            mdmTransactionManager.commit();
            logger.log(Level.INFO, "SharedDevice Agent added/updated in App Repo for customer {0}", customerId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to add SharedDevice Agent added to App Repo. Going to rollback", e);
            try {
                // If the rollback fails, that is only logged as well; nothing is rethrown, so
                // callers cannot tell the write failed.
                mdmTransactionManager.rollBack();
                logger.log(Level.SEVERE, "Successfully rollback transaction.");
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Rollback while adding SharedDevice Agent failed", exp);
            }
        }
    }
}
