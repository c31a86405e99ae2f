/*
 * Returns document counts by passing the request, converted to JSON, to DocFacade.getDocCounts and
 * wrapping the result under "RESPONSE" with status 200.
 */
package com.me.mdm.api.content;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.doc.DocFacade;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsCountAPIRequestHandler extends ApiRequestHandler
{
    private DocFacade docFacade=new DocFacade();
    
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {       
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", docFacade.getDocCounts(apiRequest.toJSONObject()));
            return responseJSON;
        } 
        catch (JSONException ex) {
            // A JSONException from building the request or the response is reported as COM0004
            // without logging.
            throw new APIHTTPException("COM0004");
        }
    }
}
