/*
 * Declares the hooks for secure gateway server license, update, banner and server-detail handling.
 * The license and update hooks have defaults, so an implementer must supply only the banner setter
 * and the server-detail getter.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.core;

import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerLicenseInfo;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerSettings;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.ServerProperties;

public interface SecureGatewayServerAPI {

    /**
     * The default builds a new, empty license info and never reads the settings passed in.
     */
    default SecureGatewayServerLicenseInfo getSGSTrialLicenseInfo(SecureGatewayServerSettings secureGatewayServerSettings) throws Exception{
        return new SecureGatewayServerLicenseInfo();
    }

    default void setSGSLicenseInfo(SecureGatewayServerSettings nativeAgentSettings) throws Exception{
    }

    default void setSGSUpdateDetails(SecureGatewayServerSettings nativeAgentSettings) throws Exception{
    }


    /**
     * Abstract, so every implementing class must define it.
     */
    void setSGSBannerAndMsgDetails(SecureGatewayServerSettings nativeAgentSettings, Long adSeverId) throws Exception;

    ServerProperties getServerDetails() throws Exception;


}
