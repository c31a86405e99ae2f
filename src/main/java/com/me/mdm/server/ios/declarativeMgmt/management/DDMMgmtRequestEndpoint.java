/*
 * Answers a device's declaration/management request: it hands the endpoint and resource ID to
 * DDMMgmtRequestHandler and returns the resulting JSON text, which
 * AppleDeclarativeManagementResponseProcessor writes as the response body.
 */
package com.me.mdm.server.ios.declarativeMgmt.management;

import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;
import com.me.mdm.server.util.MDMSecurityLogger;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DDMMgmtRequestEndpoint implements DDMEndpointResponseGenerator {

    private Logger logger;
    public DDMMgmtRequestEndpoint(){
        this.logger =  Logger.getLogger("MDMDeclarativeMgmtLogger");
    }

    @Override
    public String getDDMResponseData(String endpoint, String strUDID, Long resourceId, HashMap hashPlist) throws Exception {
        String responseData = null;
        try {
            // If this throws, responseData stays null and is still logged and returned, so the
            // processor writes no body.
            responseData = DDMMgmtRequestHandler.processMgmtDeclarations(endpoint, resourceId).toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while process the DDM Management response data..", e);
        }
        MDMSecurityLogger.info(logger,"DDMMgmtRequestEndpoint","getDDMResponseData", "Sending JSON as response data for declaration-management: {0}", responseData);
        return responseData;
    }
}
