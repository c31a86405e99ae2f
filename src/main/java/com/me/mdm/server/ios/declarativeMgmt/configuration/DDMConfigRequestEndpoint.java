/*
 * Answers a device's request for one configuration declaration by passing the endpoint path and
 * resource ID to DDMConfigurationsRequestHandler and returning the declaration as JSON text.
 */
package com.me.mdm.server.ios.declarativeMgmt.configuration;

import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
Configurations Endpoint -
Returns the declaration for the configuration identifier requested by the device.
*/

public class DDMConfigRequestEndpoint implements DDMEndpointResponseGenerator {
    
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
   
    @Override
    public String getDDMResponseData(String endpoint, String strUDID, Long resourceId, HashMap hashPlist) throws Exception {
        String responseData = null;
        try {
            // Any exception thrown here leaves responseData null, so the caller gets null and the
            // log line below records null as the sent data.
            responseData = DDMConfigurationsRequestHandler.processConfigurationDeclarations(endpoint, resourceId).toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while process the DDM Configurations response data..", e);
        }
        logger.log(Level.INFO, "Sending JSON as response data for declaration-configuration: {0}, UDID: {1}", new Object[]{responseData, strUDID});
        return responseData;
    }
}
