/*
 * Answers an asset request by delegating to the shared DDMAssetRequestHandler and returning its
 * JSON as a string. The result is logged through MDMSecurityLogger.
 */
package com.me.mdm.server.ios.declarativeMgmt.asset;

import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;
import com.me.mdm.server.util.MDMSecurityLogger;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DDMAssetRequestEndpoint implements DDMEndpointResponseGenerator {
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");

    @Override
    public String getDDMResponseData(String endpoint, String strUDID, Long collectionId, HashMap hashPlist) throws Exception {
        String responseData = null;
        try {
            // An exception is logged and leaves responseData null, which is then returned; this
            // includes a null result whose toString throws.
            responseData = DDMAssetRequestHandler.getInstance().processAssetDeclarations(endpoint, collectionId).toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while process the DDM Asset response data..", e);
        }
        MDMSecurityLogger.info(logger,"DDMAssetRequestEndpoint","getDDMResponseData","Sending JSON as response data for declaration-asset: {0}",responseData);
        return responseData;
    }
}
