/*
 * Holds the helpers behind mobile-app authentication. These resolve the mobile-app integration
 * service ID, through the cache and then the database, and find or write the credential and device
 * rows for a login. Other helpers create keys through APIKeyUtil, map a key value back to its user
 * and run an in-memory temp-token registry. Temp tokens live in one static concurrent map, and
 * each user has at most one. Each token is removed when it is consumed or by its own five-minute
 * daemon timer. getMobileAuthToken and addApiCredentialDeviceInfo serve the authentication
 * service's create-or-regenerate path.
 */
package com.me.ems.onpremise.login.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthFWDOModel;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyScopeUtil;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;
import com.me.devicemanagement.onpremise.server.authentication.IntegrationServiceUtil;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.APIKeyModel;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;
import com.me.ems.onpremise.apikeymgmt.core.IntegrationHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class MobileAppServiceUtil {
    private static final Logger logger = Logger.getLogger("UserManagementLogger");
    public static final String STATUS = "status";
    public static final String SUCCESS_STATUS = "success";
    public static final String MOBILE_APP_SERVICE_NAME = "MOBILE-APP";
    private static final String MOBILE_APP_SERVICE_ID = "MOBILE-APP-SERVICE-ID";

    public static Long getMobileAppServiceID() {
        Long mobileAppServiceID = null;
        try {
            // Reads the service ID from the server cache first. On a miss it reads the
            // IntegrationService row named MOBILE-APP and stores that value in the cache. Any
            // exception is logged and gives null.
            mobileAppServiceID = ApiFactoryProvider.getCacheAccessAPI().getLongImpl().ServerCache.key(MOBILE_APP_SERVICE_ID).get();
            if (mobileAppServiceID == null) {
                mobileAppServiceID = (Long) DBUtil.getValueFromDB("IntegrationService", "NAME", MOBILE_APP_SERVICE_NAME, "SERVICE_ID");
                ApiFactoryProvider.getCacheAccessAPI().getLongImpl().ServerCache.key(MOBILE_APP_SERVICE_ID).set(mobileAppServiceID);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getMobileAppServiceID", ex);
        }
        return mobileAppServiceID;
    }

    /**
     * Creates the integration service when the lookup finds none and takes its ID from the
     * SERVICE_ID field of the result. The ID is not written to the cache here.
     */
    public static Long getOrCreateMobileAppServiceID(long userID) {
        Long serviceID = getMobileAppServiceID();
        if (serviceID == null) {
            JSONObject serviceJson = new JSONObject();
            serviceJson.put("logged_in_user", userID);
            serviceJson.put("NAME", MOBILE_APP_SERVICE_NAME);
            JSONObject resultJSON =
                IntegrationServiceUtil.getNewInstance().createIntegrationService(serviceJson);
            serviceID = (Long)resultJSON.get("SERVICE_ID");
        }
        return serviceID;
    }

    /**
     * Retrieves the mobile device key generated for a device .
     *
     * @param loginID
     * @param deviceID
     * @return data object holding the generated device key, if any.
     */

    public static DataObject getMobileAuthToken(Long loginID, String deviceID) {
        DataObject authTokenDO = null;
        try {

            // Limits the lookup to credentials in the automatic mobile-app scope group.
            Criteria scopeGroupTypeCriteria =
                new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"),
                    ApiKeyMgmtConstants.ScopeGroup.MOBILE_APPS_AUTOMATIC.getValue(), QueryConstants.EQUAL);

            SelectQuery selectQuery = APIKeyMgmtHandler.getApiDetails(IntegrationHandler.getIntegrationDetails(scopeGroupTypeCriteria), loginID);
            // A LEFT join keeps credentials that have no device row, so the caller can tell "no
            // credential" apart from "credential without this device". The deviceID filter is not
            // added to the query. It is applied in memory below, so rows for the user's other
            // devices are fetched too.
            Join join = new Join("APICredentials", "APICredentialDeviceInfo", new String[]{"API_CREDENTIAL_ID"},
                new String[]{"API_CREDENTIAL_ID"}, Join.LEFT_JOIN);
            Criteria deviceCriteria = new Criteria(Column.getColumn("APICredentialDeviceInfo", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("APICredentialDeviceInfo", "API_CREDENTIAL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APICredentialDeviceInfo", "DEVICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APICredentialDeviceInfo", "OS_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("APICredentialDeviceInfo", "DEVICE_MODEL"));

            authTokenDO = SyMUtil.getPersistence().get(selectQuery);

            // An empty result, or one without credential rows, is returned as fetched so that the
            // caller takes its creation branch.
            if (authTokenDO.isEmpty() || authTokenDO.getRow("APICredentials") == null) {
                return authTokenDO;
            } else {
                logger.log(Level.FINE, "MobileAppServiceUtil :: getMobileAuthToken :: AuthToken already exists for user id :{0}, device id : {1}", new Object[]{loginID, deviceID});
            }

            // If a device row matches, the result is narrowed to the rows linked to that row
            // across all fetched tables. Otherwise it is narrowed to the scope-group rows. Any
            // exception is logged and the current value is returned, which is null if the query
            // itself failed.
            Row apiCredentialDeviceInfoRow = authTokenDO.getRow("APICredentialDeviceInfo", deviceCriteria);
            if (apiCredentialDeviceInfoRow != null) {
                List tableNames = authTokenDO.getTableNames();
                authTokenDO = authTokenDO.getDataObject(tableNames, apiCredentialDeviceInfoRow);
            } else {
                authTokenDO = authTokenDO.getDataObject("APIScopeGroup", scopeGroupTypeCriteria);
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "MobileAppServiceUtil :: getMobileAuthToken :: Exception in getMobileAuthToken", ex);
        }
        return authTokenDO;
    }

    /**
     * Creates entry for adding device credentials.
     *
     * @param apiKeyDo
     * @param apiKeyParams
     * @throws DataAccessException
     */

    public static void addApiCredentialDeviceInfo(DataObject apiKeyDo, APIKeyModel apiKeyParams)
        throws DataAccessException {
        logger.log(Level.FINE, "APIKeyMgmtHandler :: addApiCredentialDeviceInfo :: adding mobile device info {0} for the api key",
            new Object[]{apiKeyParams.getMobileAppParams()});
        // The credential ID comes from the model, so this must follow the call that created the
        // credential. Failures are logged and rethrown to the caller.
        Row apiCredentialDeviceInfoRow = new Row("APICredentialDeviceInfo");
        try {
            apiCredentialDeviceInfoRow.set("API_CREDENTIAL_ID", apiKeyParams.getApiKeyId());
            apiCredentialDeviceInfoRow.set("DEVICE_ID", apiKeyParams.getMobileAppParams().getDeviceID());
            apiCredentialDeviceInfoRow.set("OS_TYPE", apiKeyParams.getMobileAppParams().getOsType());
            apiCredentialDeviceInfoRow.set("DEVICE_MODEL", apiKeyParams.getMobileAppParams().getDeviceModel());
            DataObject mobileAppDO = new WritableDataObject();
            mobileAppDO.addRow(apiCredentialDeviceInfoRow);
            SyMUtil.getPersistence().add(mobileAppDO);
        }catch (Exception e){
            logger.log(Level.SEVERE, "APIKeyMgmtHandler :: addApiCredentialDeviceInfo :: Exception Occured While adding api credntials device info", e);
            throw e;
        }
    }

    /**
     * Creates a key through APIKeyUtil for the mobile service and device, with scopes from
     * getAPIScopesForLoggedInUser, which takes no user argument. It then writes an APIDeviceInfo
     * row keyed by the returned API_KEY_ID. A non-success status gives null, and no device row is
     * written.
     */
    public static String generateMobileAuthToken(long userID, String deviceID, String osType, String deviceModel, Long serviceID) throws Exception {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("USER_ID", userID);
            jsonObject.put("logged_in_user", userID);

            List<Map<String, Object>> scopeList = APIKeyScopeUtil.getNewInstance().getAPIScopesForLoggedInUser();
            List<String> scopeIdList = scopeList.stream().map(scope -> scope.get("SCOPE_ID").toString())
                .collect(Collectors.toList());

            jsonObject.put("scope_ids", scopeIdList);
            // valid for one year
            jsonObject.put("VALIDITY", System.currentTimeMillis()+31536000000L);
            jsonObject.put("SERVICE_ID", serviceID);
            jsonObject.put("DEVICE_ID", deviceID);

            JSONObject resultJSON = APIKeyUtil.getNewInstance().createAPIKey(jsonObject);

            // A result without a status field throws in JSONObject.get, and that exception is
            // logged and rethrown below.
            if(!((String) resultJSON.get(STATUS)).equalsIgnoreCase(SUCCESS_STATUS)) {
                return null;
            }

            String authToken = resultJSON.getString("API_KEY");
            DataObject apiDeviceInfoDO = DataAccess.constructDataObject();
            Row row = new Row("APIDeviceInfo");
            row.set("API_KEY_ID", resultJSON.opt("API_KEY_ID"));
            row.set("DEVICE_ID", deviceID);
            row.set("OS_TYPE", osType);
            row.set("DEVICE_MODEL", deviceModel);
            apiDeviceInfoDO.addRow(row);
            DataAccess.update(apiDeviceInfoDO);

            return authToken;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in createMobileAuthToken", ex);
            throw ex;
        }
    }

    /**
     * Resolves a key value to its user only within the automatic mobile-app scope group. An
     * unmatched key gives null. A failed query instead gives a model with an empty framework part
     * and no user details, so callers should check both.
     */
    public static AuthUserDOModel getAPIKeyDO(String apiKey) {
        AuthUserDOModel authUserDOModel = new AuthUserDOModel();
        AuthFWDOModel authFWDOModel = new AuthFWDOModel();

        try {
            SelectQuery selectQuery = APIKeyMgmtHandler.getApiDetails(IntegrationHandler.getIntegrationDetails(null), null);

            Criteria apiKeyCriteria =
                    new Criteria(Column.getColumn("APICredentials", "API_CREDENTIAL"), apiKey, QueryConstants.EQUAL);

            Criteria serviceCriteria =
                    new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"),
                            ApiKeyMgmtConstants.ScopeGroup.MOBILE_APPS_AUTOMATIC.getValue(), QueryConstants.EQUAL);

            selectQuery.setCriteria(apiKeyCriteria.and(serviceCriteria));

            DataObject apiKeyDO = DataAccess.get(selectQuery);

            if(apiKeyDO.getRow("APICredentials") == null) {
                return null;
            }

            Row loginRow = apiKeyDO.getRow("AaaLogin");

            authFWDOModel.setApiKeyId(apiKeyDO.getRow("APICredentials").getLong("API_CREDENTIAL_ID"));

            authUserDOModel.setUserDetails(loginRow);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getAPIKeyDO", ex);
        }

        authUserDOModel.setAuthFWDOModel(authFWDOModel);
        return authUserDOModel;
    }

    /**
     * Null counts as expired, and so does a validity equal to the current time. For example,
     * validity == now returns true.
     */
    public static boolean isAuthTokenExpired(Long validity) {
        if(validity == null || validity <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Maps each temp token to its user ID. It is concurrent because timer threads remove entries
     * while request threads read and add them.
     */
    private static final Map<String, Long> tempTokens = new ConcurrentHashMap<>();

    public static Long getUserIDFromTempToken(String tempToken) {
        return tempToken == null ? null : tempTokens.get(tempToken);
    }

    public static void invalidateTempToken(String tempToken) {
        tempTokens.remove(tempToken);
    }

    private static void invalidateTempTokens(long userID) {
        // Matches by value, so every outstanding token of the user is dropped. This keeps one live
        // temp token per user.
        tempTokens.entrySet().removeIf(entry -> entry.getValue().equals(userID));
    }

    /**
     * Package-private hook that the timer task calls when a token's five minutes are up.
     */
    static void actionAfterTimeout(String tempToken) {
        invalidateTempToken(tempToken);
    }

    /**
     * Generates temp token for the given user
     *
     * @param userID id of the user
     * @return generated temp token
     */
    public static String getTempToken(long userID) {
        //invalidate previous tokens of userID
        invalidateTempTokens(userID);

        // A random UUID serves as the token and is the only key into the map.
        String tempToken = UUID.randomUUID().toString();
        tempTokens.put(tempToken, userID);

        // The token will be deleted after 5 mins from creation
        Timer timer = new Timer(true);
        long oneMinuteInMillis = 60 * 1000;
        // 5 × 60 × 1000 = 300,000 ms.
        long timeoutInMillis = 5 * oneMinuteInMillis;

        // Each call starts its own daemon Timer thread, which does not keep the JVM alive. The
        // task cancels that thread after its single run. If the token was already consumed or
        // replaced, the removal does nothing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                actionAfterTimeout(tempToken);
                timer.cancel();
            }
        }, timeoutInMillis);

        return tempToken;
    }

    /**
     * Deletes the user's APIKeyInfo rows for the mobile-app service ID. A DataAccessException is
     * logged and not rethrown, so callers get no sign that the delete failed.
     */
    public static void deleteMobileAppApiKeys(long userId) {
        try {
            logger.log(Level.INFO, "Going to delete the auth token for mobile apps");
            Criteria userIdCriteria = new Criteria(Column.getColumn("APIKeyInfo", "USER_ID"), userId, QueryConstants.EQUAL);
            Criteria mobileServiceCriteria = new Criteria(Column.getColumn("APIKeyInfo", "SERVICE_ID"), MobileAppServiceUtil.getMobileAppServiceID(), QueryConstants.EQUAL);
            DataAccess.delete(userIdCriteria.and(mobileServiceCriteria));
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception in deleteMobileAppApiKeys", ex);
        }
    }
}
