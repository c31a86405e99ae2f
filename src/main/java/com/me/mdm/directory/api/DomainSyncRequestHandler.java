/*
 * Starts a sync of all domains through the directory API facade using the request JSON, and
 * answers with status 204. A DmjAPIException is logged and turned into an API error that carries
 * its own error code.
 */
package com.me.mdm.directory.api;

import com.me.dmj.core.error.DmjAPIException;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.api.DirectoryAPIFacade;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;

import org.json.JSONObject;

public class DomainSyncRequestHandler extends ApiRequestHandler
{
    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        JSONObject responseJSON = null;
        try{
            DirectoryAPIFacade.syncAllDomain(apiRequest.toJSONObject());
            responseJSON = new JSONObject();
            // Status 204 is set only once syncAllDomain returns without throwing.
            responseJSON.put("status", 204);
            return responseJSON;
            
        } catch(DmjAPIException exc){
            IDPSlogger.ERR.log(Level.SEVERE, "Error IdpsAPIException Occured in post /directory/sync",exc);
            throw new APIHTTPException(exc.getDmjApiError().getErrorCode());
        }
    }
    
}
