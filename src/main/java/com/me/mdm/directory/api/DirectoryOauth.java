/*
 * Builds an OAuth authorization URL for a directory client on GET and returns it under RESPONSE as
 * url, with status 200. The client id comes from the request's resource identifier and picks the
 * OAuth implementation; when a domain name is given, a domain already stored for that name and
 * customer can stop the request. The caller's IP address and user agent, plus an OAuth state
 * chosen from the client id and the dir_integ parameter, go to the URL generator. Directory errors
 * keep their own error code, and any other failure becomes COM0004.
 */
package com.me.mdm.directory.api;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.mdm.oauth.OAuthMdmStateImpl;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class DirectoryOauth extends ApiRequestHandler {
    
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject jsonObject = apiRequest.toJSONObject();
            Long userId = APIUtil.getUserID(jsonObject);
            Long customerId = APIUtil.getCustomerID(jsonObject);
            String name = (String)(apiRequest.getParameterList().get("NAME".toLowerCase()));
            // A missing path entry or a non-numeric id throws here and ends up as the generic
            // COM0004 error.
            Integer clientId = Integer.parseInt(String.valueOf(jsonObject.getJSONObject("msg_header").getJSONObject("resource_identifier").get("dirclien_id")));
            // The OAuth type is fixed from the requested client id, before any replacement from
            // stored domain properties below.
            int oauth = IdpsFactoryProvider.getIdpsAccessAPI(clientId).getOAuthType();
            Long domainId=null;
            String domainDomainstring=null;
            if (!IdpsUtil.isStringEmpty(name)) {
                Properties properites = DMDomainDataHandler.getDomainProps(name, customerId, clientId);
                if (properites != null) {
                    // The stored client id replaces the requested one, and only -1 lets the flow
                    // go on, so after a match clientId is -1 and the client 3 check below no
                    // longer applies.
                    clientId = (Integer)(properites.get("CLIENT_ID"));
                    if(clientId != -1){
                        throw new DmjAPIException(DmjCoreErr.getInstance().domainAlreadyExists);
                    }
                }
            }

            SecurityRequestWrapper securityRequestWrapper = DmjUtil.getInstance().getSecurityRequestWrapper(apiRequest.httpServletRequest);
            String userAddr = securityRequestWrapper.getRemoteUserIPAddr();
            String userAgent = securityRequestWrapper.getUserAgent().toString();
            OauthState state = OAuthStateImpl.INTEGRATION;
            // An absent dir_integ parameter becomes the string "null", which parses to false.
            Boolean dirInteg = Boolean.parseBoolean(String.valueOf(apiRequest.getParameterList().get("dir_integ")));
            // client id 3 without directory integration uses the MDM Azure conditional access state
            if(clientId == 3 && dirInteg == false) {
                state = OAuthMdmStateImpl.MDM_AZURE_CA;
            }
            // domainId and domainDomainstring are always null at this point.
            String url = IdpsFactoryProvider.getOauthImpl(oauth).getInternalOauthUrlGenerator(userAddr,userAgent,customerId,domainId,name,domainDomainstring,userId, state, false, null);
            JSONObject urlObject=new JSONObject();
            urlObject.put("url", url);
            JSONObject response = new JSONObject();
            response.put("RESPONSE",urlObject);
            response.put("status", 200);
            return response;
        }
        catch (DmjAPIException dmjApiException) {
            IDPSlogger.ERR.log(Level.SEVERE, "Error IdpsAPIException ", dmjApiException);
            throw new APIHTTPException(dmjApiException.getDmjApiError().getErrorCode());
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Error Exception Occured in doGet /directory/oauth/:id", e);
            throw new APIHTTPException("COM0004");
        }
    }
}
