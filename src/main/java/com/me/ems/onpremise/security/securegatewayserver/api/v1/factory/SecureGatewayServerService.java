/*
 * Defines the service contract for secure gateway server license status, data sync, certificates,
 * enforcement, banner messages, settings, e-mail addresses and notification, public IP, UI access,
 * trial enablement and reachability. The first three methods return a ready JAX-RS Response, while
 * the rest return model objects, Booleans or raw maps and report failures as APIException. The
 * factory provider in this package returns the implementation selected by ImplementationFactory.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.EmailInformation;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerLicenseInfo;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerReachabilityStatus;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerSettings;

import java.util.Map;

import javax.ws.rs.core.Response;

public interface SecureGatewayServerService {

    public Response sgsLicenceStatus();

    public Response sgsSyncData();

    public Response getCertificateForSecureGatewayServer();

    /**
     * Map is a raw type, so only the implementation fixes the keys and value types it reads.
     */
    public void modifySGSEnforcement(Map enforceDetails, String sgsManagedServerName) throws APIException;

    /**
     * The banner read and the banner modify methods take the same key and server id pair.
     */
    public Boolean getBannerMsgStatus(String key, Long adServerID)  throws APIException;

    public Boolean modifyBannerMsgStatus(String key, Long adServerId) throws APIException;

    public SecureGatewayServerSettings getSGSSettings(Long nativeAgentServerId) throws APIException;

    public EmailInformation addOrUpdateEmailAddresses(Map emailProperties) throws APIException;

    /**
     * Both the argument and the returned map use plain string pairs, with keys defined by the
     * implementation.
     */
    public Map saveSGSPublicIP(Map<String, String> sgsManagedServerDetails) throws APIException;

    public Map getCertificateSyncDetail() throws APIException;

    public Map enableOrDisableUIAccess(Map<String, Boolean> nativeAgentSettingsMap, String serverName) throws APIException;

    public Map updateEmailNotification(Map<String, Boolean> emailNotification) throws APIException;

    public SecureGatewayServerLicenseInfo enableSGSTrial() throws APIException;

    public SecureGatewayServerReachabilityStatus checkSGSReachabilityStatus() throws APIException;

}
