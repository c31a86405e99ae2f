/*
 * Holds one customer's Google enterprise service-account settings, loaded once at construction
 * from GoogleForWorkSettings for a given service type. The settings are copied into fields and
 * exposed through getters and setters, but the configuration flag can only be set from the loaded
 * settings. If the settings lookup throws DataAccessException, the error is logged and every field
 * keeps its default of null, 0 or false.
 */
package com.me.mdm.googlemgmt;

import com.adventnet.persistence.DataAccessException;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GoogleESAUtil {
    private Long BUSINESS_STORE_ID;
    private String ESA_EMAIL_ID;
    private String ESA_CREDENTIAL_JSON_PATH;
    private String DOMAIN_ADMIN_EMAIL_ID;
    private String ENTERPRISE_ID;
    private int ENTERPRISE_TYPE;
    private int OAUTH_TYPE;
    private boolean isConfigured;
    
    private static final Logger logger=Logger.getLogger("MDMGoogleMgmtLogger");
    
    public GoogleESAUtil(Long customerID, Integer serviceType) {
        initialize(customerID, serviceType);
    }
    
    /**
     * Only the settings lookup can throw the caught DataAccessException. A missing key makes the
     * JSON getters throw JSONException, which is unchecked, is not caught here and escapes the
     * constructor.
     */
    private void initialize(Long customerID, Integer serviceType) {
        try {
            JSONObject afwSettings = GoogleForWorkSettings.getGoogleForWorkSettings(customerID,serviceType);
            setBusinessstoreId(afwSettings.getLong("BUSINESSSTORE_ID"));
            setDomainAdminEmailId(afwSettings.getString("DOMAIN_ADMIN_EMAIL_ID"));
            setEnterpriseId(afwSettings.getString("ENTERPRISE_ID"));
            setEnterpriseType(afwSettings.getInt("ENTERPRISE_TYPE"));
            setEsaCredentialJsonPath(afwSettings.getString("ESA_CREDENTIAL_JSON_PATH"));
            setEsaEmailId(afwSettings.getString("ESA_EMAIL_ID"));
            setOauthType(afwSettings.getInt("OAUTH_TYPE"));
            setConfigurationStatus(afwSettings.getBoolean("isConfigured"));
        } catch (DataAccessException dataAccessException) {
            logger.log(Level.SEVERE,"Exception while initializing ESA Util", dataAccessException);
        }
        
    }
    
    public Long getBusinessstoreId() {
        return BUSINESS_STORE_ID;
    }
    
    public void setBusinessstoreId(Long businessstoreId) {
        this.BUSINESS_STORE_ID = businessstoreId;
    }
    
    public String getEsaEmailId() {
        return ESA_EMAIL_ID;
    }
    
    public void setEsaEmailId(String esaEmailId) {
        this.ESA_EMAIL_ID = esaEmailId;
    }
    
    public String getEsaCredentialJsonPath() {
        return ESA_CREDENTIAL_JSON_PATH;
    }
    
    public void setEsaCredentialJsonPath(String esaCredentialJsonPath) {
        this.ESA_CREDENTIAL_JSON_PATH = esaCredentialJsonPath;
    }
    
    public String getDomainAdminEmailId() {
        return DOMAIN_ADMIN_EMAIL_ID;
    }
    
    public void setDomainAdminEmailId(String domainAdminEmailId) {
        this.DOMAIN_ADMIN_EMAIL_ID = domainAdminEmailId;
    }
    
    public String getEnterpriseId() {
        return ENTERPRISE_ID;
    }
    
    public void setEnterpriseId(String enterpriseId) {
        this.ENTERPRISE_ID = enterpriseId;
    }
    
    public int getEnterpriseType() {
        return ENTERPRISE_TYPE;
    }
    
    public void setEnterpriseType(int enterpriseType) {
        this.ENTERPRISE_TYPE = enterpriseType;
    }
    
    public int getOauthType() {
        return OAUTH_TYPE;
    }
    
    public void setOauthType(int oauthType) {
        this.OAUTH_TYPE = oauthType;
    }
    
    /**
     * Private, so the status comes only from the isConfigured value in the loaded settings.
     */
    private void setConfigurationStatus(boolean status){
        this.isConfigured = status;
    }
    
    public boolean getConfigurationStatus() { return isConfigured; }
}
