/*
 * Reports whether the conditional-access authenticator apps and the app stores are set up for a
 * customer, and distributes the authenticator to devices. Distribution picks the Android or iOS
 * identifier from the platform of the first device and then queues an Azure device ID sync
 * command. It then sends a notification to the same devices. The store-config handler merges the
 * repository status from the app facade with the authenticator check and the conditional-access
 * policy flag into one response model.
 */
package com.me.mdm.server.conditionalaccess.app;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.idps.core.IDPSlogger;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.server.conditionalaccess.api.model.CAStoreConfigReqModel;
import com.me.mdm.server.conditionalaccess.api.model.CAStoreConfigRespModel;
import com.me.mdm.server.conditionalaccess.util.ConditionalAccessUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class ConfigureAppsForConditionalAccess {
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ConfigureAppsForConditionalAccess configureAppsForConditionalAccess = null;

    public static ConfigureAppsForConditionalAccess getInstance() {
        if (configureAppsForConditionalAccess == null) {
            configureAppsForConditionalAccess = new ConfigureAppsForConditionalAccess();
        }
        return configureAppsForConditionalAccess;
    }

    public JSONObject isCAAppsConfigured(Long customerID) {
        JSONObject jsonObject = new JSONObject();
        // Platform code 2 is used with the Android identifier and 1 with the iOS identifier.
        boolean isMSAuthAndroidAppConfigured = AppsUtil.getInstance().isAppExistsInPackage("com.azure.authenticator", 2, customerID, null, true);
        boolean isMSAuthIOSAppConfigured = AppsUtil.getInstance().isAppExistsInPackage("com.microsoft.azureauthenticator", 1, customerID, null, true);
        jsonObject.put(ConditionalAccessUtil.MICROSOFT_AUTHENTICATOR_ANDROID, isMSAuthAndroidAppConfigured);
        jsonObject.put(ConditionalAccessUtil.MICROSOFT_AUTHENTICATOR_IOS, isMSAuthIOSAppConfigured);
        return jsonObject;
    }

    /**
     * All devices in the list are treated as sharing the first device's platform. An empty list
     * makes get(0) throw, and that exception is caught and logged below like any other failure.
     */
    public void caAppDistribution(List<Long> deviceResourceIDs, Long userID, Long customerID) {
        try {
            int platformType = MDMUtil.getInstance().getPlatformType(deviceResourceIDs.get(0));
            // For example, platform 2 gives "com.azure.authenticator" and platform 1 gives
            // "com.microsoft.azureauthenticator". Any other platform gives an empty string and
            // falls into the else branch.
            String appIdentifier = (platformType == 2) ? "com.azure.authenticator" : ((platformType == 1) ? "com.microsoft.azureauthenticator" : "");
            if (platformType == 2 || platformType == 1) {
                ConditionalAccessUtil.CA_LOGGER.log(Level.INFO, "Going to distribute app from caAppDistribution().");
                ConditionalAccessUtil.CA_LOGGER.log(Level.INFO, MessageFormat.format("App Identifier : {0} , Platform : {1}", appIdentifier, platformType));
                AppsUtil.getInstance().autoDistributeStoreAppToDevice(appIdentifier, platformType, userID, customerID, deviceResourceIDs);
                // The app is queued first, then the Azure device ID sync command is added for the
                // same devices. The notification is sent last so the devices are prompted after
                // both are pending.
                DeviceCommandRepository.getInstance().addSyncAzureDeviceIDCommand(deviceResourceIDs, platformType);
                NotificationHandler.getInstance().SendNotification(deviceResourceIDs);
            } else {
                ManagedDeviceListener.mdmlogger.info("Entering ConditionalAccessListener: Conditional Access for Office 365 is enabled but, device platform is non Android-IOS ! ");
            }
        } catch (Exception e) {
            ConditionalAccessUtil.CA_LOGGER.log(Level.SEVERE, "Err: ", e);
        }
    }

    public CAStoreConfigRespModel handleStoreConfig(CAStoreConfigReqModel caStoreConfigReqModel) {
        JSONObject jsonObject = new JSONObject();
        CAStoreConfigRespModel caStoreConfigRespModel = new CAStoreConfigRespModel();
        try {
            JSONObject header = new JSONObject();
            // The facade reads the customer from msg_header.filters.customer_id, so this nesting
            // has to match what getAppRepositoryStatus expects.
            header.put("filters", new JSONObject().put("customer_id", caStoreConfigReqModel.getCustomerId()));
            jsonObject.put("msg_header", header);
            boolean isCaPolicyAppliedForAndroidIos = ConditionalAccessUtil.isCaFeatureEnabled(caStoreConfigReqModel.getDomainID());
            // The request object is replaced by the facade's result, which is the object later
            // read for "pfw_configured" and "vpp_configured".
            jsonObject = MDMRestAPIFactoryProvider.getAppFacade().getAppRepositoryStatus(jsonObject);
            JSONObject appConfigured = isCAAppsConfigured(caStoreConfigReqModel.getCustomerId());
            caStoreConfigRespModel.setAppForAndroidConfigured((Boolean) appConfigured.get(ConditionalAccessUtil.MICROSOFT_AUTHENTICATOR_ANDROID));
            caStoreConfigRespModel.setAppForIosConfigured((Boolean) appConfigured.get(ConditionalAccessUtil.MICROSOFT_AUTHENTICATOR_IOS));
            caStoreConfigRespModel.setPwfConfigured((Boolean) jsonObject.get("pfw_configured"));
            caStoreConfigRespModel.setVppConfigured((Boolean) jsonObject.get("vpp_configured"));
            caStoreConfigRespModel.setCaPolicyApplied(isCaPolicyAppliedForAndroidIos);
        } catch (Exception e) {
            IDPSlogger.ERR.log(Level.SEVERE, null, e);
            throw new APIHTTPException("COM0004");
        }
        return caStoreConfigRespModel;
    }
}
