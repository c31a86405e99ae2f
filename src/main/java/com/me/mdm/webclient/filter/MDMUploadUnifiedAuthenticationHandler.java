/*
 * Authenticates device upload requests by validating a version 2.0 API key built from the
 * request's parameters. The parameter map is turned into key details, which get the UDID and an
 * enrollment request ID added: the ID comes straight from the erid parameter, or else is looked up
 * from the UDID. The result is then passed to the key validator. Any outcome other than a
 * successful validation ends in an AGENT_UNAUTHORIZED security exception, while authorization
 * always passes.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.mdm.core.auth.APIKey;
import com.me.mdm.core.auth.MDMDeviceAPIKeyGenerator;
import com.me.mdm.server.enrollment.MDMEnrollmentRequestHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

//Authentication handler for Upload servlet
public class MDMUploadUnifiedAuthenticationHandler implements UnifiedAuthenticationService{

    public Logger deviceDataLog = Logger.getLogger("MDMDeviceDataLogger");
    @Override
    public void init(){
        
    }
        
    @Override
    public boolean authentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String sUDID = null;
        try{
            HashMap requestParams = AuthenticationHandlerUtil.getParameterValueMap(request);
            JSONObject json = JSONUtil.mapToJSON(MDMDeviceAPIKeyGenerator.getInstance().fetchAPIKeyDetails(APIKey.VERSION_2_0, requestParams));
            sUDID = (String)requestParams.get("udid");
            json.put("UDID", sUDID);
            // An explicit erid parameter wins over the UDID lookup. A non-numeric erid makes
            // Long.valueOf throw, which lands in the catch block and is rejected.
            if (requestParams.containsKey("erid"))
            {
              json.put("ENROLLMENT_REQUEST_ID", Long.valueOf((String)requestParams.get("erid")));
            }
            else if (!MDMUtil.isStringEmpty(sUDID))
            {
              deviceDataLog.log(Level.INFO, "Going to transform the UDID to ERID and to be used with validateAPIKey in MDMUploadUnifiedAuthenticationHandler");
              // If the UDID maps to no enrollment request, the ID is left out and the validator
              // decides without it.
              Long erid = MDMEnrollmentRequestHandler.getEridFromUdid(sUDID);
              if (erid != null) {
                json.put("ENROLLMENT_REQUEST_ID", erid);
              }
            }
            // A false result falls through to the log and throw below, so this method never
            // returns false.
            if (MDMDeviceAPIKeyGenerator.getInstance().validateAPIKey(json)) {
                return true;
            }
        }
        catch(Exception e){
            deviceDataLog.log(Level.SEVERE, "Exception in Unified Upload servlet authentication: ",e);
            // After an exception the 403 is sent first, and the security exception below is still
            // thrown.
            try {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, I18N.getMsg("dm.mdmod.common.NOT_AUTHORIED_CONTACT_ADMINISTRATOR",new Object[0]));
            } catch (IOException ex) {
                deviceDataLog.log(Level.SEVERE, "IOException Occurred :",ex);
            }
        }
        deviceDataLog.log(Level.INFO, "UnAuthenticated request in Unified Upload servlet authentication: {0}, {1}",new Object[]{sUDID,request.getRequestURI()});
        throw new IAMSecurityException("AGENT_UNAUTHORIZED");
    }
    
    @Override
    public boolean authorization(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Access is decided only by authentication above.
        return(true);
    }
}
