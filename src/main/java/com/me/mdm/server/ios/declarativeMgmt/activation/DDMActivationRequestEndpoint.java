/*
 * Answers an activation request by delegating to the shared DDMActivationRequestHandler and
 * turning its JSON result into a string.
 */
package com.me.mdm.server.ios.declarativeMgmt.activation;

import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DDMActivationRequestEndpoint implements DDMEndpointResponseGenerator {

    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");

    @Override
    public String getDDMResponseData(String endpoint, String strUDID, Long collectionId, HashMap hashPlist) throws Exception {
        String responseData = null;
        // Any failure is logged and leaves responseData null, which is still logged with the UDID
        // and returned; this includes a null result from the handler, whose toString then throws.
        try {
            responseData =  DDMActivationRequestHandler.getInstance().processActivationDeclarations(endpoint, collectionId).toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while processing the DDM activations response data..", e);
        }
        logger.log(Level.INFO, "Sending JSON as response data for declaration-activation: {0}, UDID: {1}", new Object[]{responseData, strUDID});
        return responseData;
    }
}
