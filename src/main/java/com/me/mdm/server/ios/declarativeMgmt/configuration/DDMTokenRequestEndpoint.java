package com.me.mdm.server.ios.declarativeMgmt.configuration;

import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the declarations token request from a device.
 * The request is only logged; no response data is produced.
 */

public class DDMTokenRequestEndpoint implements DDMEndpointResponseGenerator {
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    
    @Override
    public String getDDMResponseData(String endpoint, String strUDID, Long resourceId, HashMap hashPlist) throws Exception {
        logger.log(Level.INFO, "Received DDM token request from resource : {0}", strUDID );
        
        return null;
    }
}
