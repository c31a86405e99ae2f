/*
 * Issues a long-lived mobile-app API credential for a user on one device. The two
 * getAuthTokenForMApp overloads take a user who is already known. registerAuthToken first swaps a
 * short-lived temp token, held in MobileAppServiceUtil, for a user ID and checks that the user is
 * active. All three paths then go through getOrCreateMobileAuthToken. That method looks up the
 * credential for the login and device, then either creates a credential with a device row or
 * regenerates the existing one, and records a mobile login entry. Every failure leaves as an
 * APIException.
 */
package com.me.ems.onpremise.login.api.v1.service;

import com.adventnet.persistence.DataObject;
import com.me.akm.onpremise.AKMConstants;
import com.me.akm.onpremise.model.AKMDeviceInfoModel;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.mobapp.MobileAppUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.APIKeyModel;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;
import com.me.ems.onpremise.login.core.MobileAppServiceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class MobileAppAuthenticationService {
    private static final Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Returns the same token as the long overload, wrapped under the single key "authToken" as a
     * response body.
     */
    public Map<String, String> getAuthTokenForMApp(Map<String, Object> mobileAppDetails, User user) throws APIException {
        Map<String, String> authTokenMap = new HashMap<>();
        long userID = user.getUserID();
        String authToken = getOrCreateMobileAuthToken(mobileAppDetails, userID);
        authTokenMap.put("authToken", authToken);
        return authTokenMap;
    }

    public String getAuthTokenForMApp(Map<String, Object> mobileAppDetails, long userID) throws APIException {
        return getOrCreateMobileAuthToken(mobileAppDetails, userID);
    }

    /**
     * It ensures that each device has one generated auth token. If it exists then it returns it else generates a new token for the device.
     *
     * @param mobileAppDetails
     * @param userID
     * @return new auth token for device if not exists else retrieves existing token.
     * @throws APIException
     */
    private String getOrCreateMobileAuthToken(Map<String, Object> mobileAppDetails, long userID) throws APIException {
        try {
            // The three device fields are cast straight to String, so a non-String value raises
            // ClassCastException and reaches the generic handler as a 500.
            String deviceID = (String) mobileAppDetails.get("deviceID");
            String osType = (String) mobileAppDetails.get("osType");
            String deviceModel = (String) mobileAppDetails.get("deviceModel");

            if(deviceID == null || deviceID.isEmpty()) {
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "ems.api.error.insuffcient_data");
            }

            long loginID = DMUserHandler.getLoginIdForUserId(userID);
            // The customer filter is off for the lookup and the writes below. It is set back to
            // "false" when the method exits.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            DataObject authTokenDO = MobileAppServiceUtil.getMobileAuthToken(loginID, deviceID);

            if(authTokenDO == null || authTokenDO.isEmpty()){
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "AuthToken is null");
            }

            APIKeyModel apiKeyModel = new APIKeyModel();
            apiKeyModel.setStatus(AKMConstants.Status.ACTIVE);
            apiKeyModel.setExpiresOn(System.currentTimeMillis()+ApiKeyMgmtConstants.MOBILE_KEY_EXPIRES_ON);

            // Chooses the path from what the lookup found. If there is neither a credential row
            // nor a device row, a new key and device row are created. If both exist, the existing
            // credential is rewritten by ID. Any other mix runs neither branch and leaves the
            // model without a key, which the check after the branches reports as a 500.
            if(!authTokenDO.isEmpty() && authTokenDO.getRow("APICredentials") == null && authTokenDO.getRow("APICredentialDeviceInfo") ==null) {

                // Attaches the device fields so that addApiCredentialDeviceInfo can later write
                // the device row from this model.
                apiKeyModel.setMobileAppParams(new AKMDeviceInfoModel(deviceID, osType, deviceModel));

                apiKeyModel.setGenerate(true);

                // If the default admin is disabled for this login, both writes are skipped and the
                // key comes back empty, so the request fails with a 500.
                if (!DMOnPremiseUserUtil.isDefaultAdminDisabled(loginID)) {
                    apiKeyModel = APIKeyMgmtHandler.addOrUpdateAPICredentials(authTokenDO, loginID, apiKeyModel);
                    // Must run after addOrUpdateAPICredentials, because it reads the credential ID
                    // from the model that call returns.
                    MobileAppServiceUtil.addApiCredentialDeviceInfo(authTokenDO, apiKeyModel);
                }
            } else if(!authTokenDO.isEmpty() && authTokenDO.getRow("APICredentials") != null && authTokenDO.getRow("APICredentialDeviceInfo") !=null) {
                // Carries the stored credential ID so the handler targets the existing credential
                // row, with the same generate flag as the creation path.
                apiKeyModel.setApiKeyId(authTokenDO.getRow("APICredentials").getLong("API_CREDENTIAL_ID"));
                apiKeyModel.setGenerate(true);
                if (!DMOnPremiseUserUtil.isDefaultAdminDisabled(loginID)) {
                    apiKeyModel = APIKeyMgmtHandler.addOrUpdateAPICredentials(authTokenDO, loginID, apiKeyModel);
                }
            }
            String authToken = apiKeyModel.getApiKey();

            if (authToken == null || authToken.isEmpty()) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "AuthToken is null");
            }

            // An OS type containing "ios" in any case is logged as iOS, and every other value as
            // Android. A missing osType is logged as Android.
            String userAgent = (osType != null && osType.toLowerCase().contains("ios")) ? "iOS" : "Android";
            MobileAppUtil.getInstance().addMobileAppLoginEntry(userID, userAgent);

            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            return authToken;
        } catch (APIException apiException) {
            // APIExceptions are rethrown unchanged so a 400 keeps its status. Any other exception
            // is logged and replaced by a generic 500.
            logger.log(Level.SEVERE, "APIException in getOrCreateMobileAuthToken", apiException);
            throw apiException;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getOrCreateMobileAuthToken", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal server error");
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
    }

    /**
     * Rejects a user ID with no login ID with a 500, and an inactive login with a 400 (USER021).
     * Returns normally only for an active user.
     */
    private void validateUserStatus(long userID) throws APIException {
        Long loginID = DMUserHandler.getLoginIdForUserId(userID);
        if (loginID == null) {
            logger.log(Level.INFO, "Got userID {0} but no loginID found", new Object[] {userID});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal server error");
        }
        boolean isUserActive = DMOnPremiseUserUtil.isUserActive(loginID);
        if (!isUserActive) {
            logger.log(Level.INFO, "Got userID {0} but user isn't active.", new Object[] {userID});
            throw new APIException(Response.Status.BAD_REQUEST,
                "USER021", "User isn't active.");
        }
    }



    /**
     * Exchanges a temp token for a permanent auth token. A null, unknown or expired temp token
     * gives a 400 (USER020) before any user check.
     */
    public Map<String, String> registerAuthToken(Map<String, Object> mobileAppDetails) throws APIException {
        try {
            Map<String, String> authTokenResponse = new HashMap<>();

            String tempToken = (String)mobileAppDetails.get("tempAuthToken");
            Long userID = MobileAppServiceUtil.getUserIDFromTempToken(tempToken);

            if (userID == null) {
                throw new APIException(Response.Status.BAD_REQUEST, "USER020", "Invalid temp auth token");
            }

            validateUserStatus(userID);

            String authToken = getOrCreateMobileAuthToken(mobileAppDetails, userID);
            authTokenResponse.put("authToken", authToken);
            // The temp token is removed only after a token has been issued. If issuing fails, the
            // temp token stays usable until its five-minute timer removes it.
            MobileAppServiceUtil.invalidateTempToken(tempToken);
            logger.log(Level.INFO, "UserID {0} successfully registered a token", new Object[] {userID});
            return authTokenResponse;
        } catch (APIException apiException) {
            logger.log(Level.SEVERE, "APIException in registerAuthtoken", apiException);
            throw apiException;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in registerAuthtoken", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal server error");
        }
    }
}
