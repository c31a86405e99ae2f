/*
 * Handles Chrome device sync requests. A POST runs the facade's Chrome device sync for the calling
 * user and customer, and a GET returns the sync status. Each wraps the facade's result as RESPONSE
 * next to a status of 200. On POST, errors raised by the Google API client are inspected and
 * turned into specific error codes that carry a help link, so the client can tell which Google API
 * or authorization scope is involved.
 */
package com.me.mdm.api.enrollment;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.me.dmj.core.util.DmjUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.admin.AdminEnrollmentFacade;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ChromeSyncAPIRequestHandler extends ApiRequestHandler {
    AdminEnrollmentFacade enrollmentFacade = new AdminEnrollmentFacade();
    Logger logger = Logger.getLogger("MDMEnrollment");
  
    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject request = apiRequest.toJSONObject();
            // User and customer IDs come from the request JSON, while the IP and user agent come
            // from the underlying servlet request.
            Long userID = APIUtil.getUserID(request);
            Long customerID = APIUtil.getCustomerID(request);
            SecurityRequestWrapper srw = DmjUtil.getInstance().getSecurityRequestWrapper(apiRequest.httpServletRequest);
            String ip = srw.getRemoteUserIPAddr();
            String userAgentStr = srw.getUserAgent().toString();
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", HttpServletResponse.SC_OK);
            responseJSON.put("RESPONSE", enrollmentFacade.syncChromeDevice(ip, userAgentStr, userID, customerID));
            return responseJSON;
        } catch (APIHTTPException ex) {
            logger.log(Level.SEVERE,"Exception in doPost ", ex);
            throw new APIHTTPException("COM0027");
        }catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in doPost ", ex);
            // The checks run in order and the first message match wins. For example, a message
            // that contains Chrome Policy API but not Chrome Device Management API yields CM003,
            // with its FAQ link built from the $(mdmUrl) placeholder.
            if(ex instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) ex).getDetails().getMessage().contains("Chrome Device Management API")){
                throw new APIHTTPException("CM001",new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#e40",null)});
            }
            if(ex instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) ex).getDetails().getMessage().contains("Chrome Policy API")){
                throw new APIHTTPException("CM003",new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#e41",null)});
            }
            if(ex instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) ex).getDetails().getMessage().contains("Admin SDK API")){
                throw new APIHTTPException("CM004",new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#e42",null)});
            }
            if(ex instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) ex).getDetails().getMessage().contains("Request had insufficient authentication scopes.")){
                throw new APIHTTPException("CM005",new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#e43",null)});
            }
            // Errors returned by the OAuth2 token endpoint map to CM002 without a link. Anything
            // still unmatched falls through to COM0004.
            if(ex instanceof TokenResponseException) {
                throw new APIHTTPException("CM002");
            }
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", HttpServletResponse.SC_OK);
            // The whole request JSON is handed to the facade, unlike doPost, which extracts the
            // IDs first.
            responseJSON.put("RESPONSE", enrollmentFacade.getSyncChromeDeviceStatus(apiRequest.toJSONObject()));
            return responseJSON;
        } catch (APIHTTPException ex) {
            logger.log(Level.SEVERE,"Exception in doGet ", ex);
            // Same mapping as the first two catches in doPost, but without the Google-specific
            // codes.
            throw new APIHTTPException("COM0027");
        }catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in doGet ", ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
