/*
 * Maps the document endpoints onto DocFacade. GET reads documents using the request JSON plus its
 * parameter list, POST adds or updates, DELETE removes, and PUT applies bulk tag changes. Each
 * method builds a fresh response map holding a status and, where the facade returns data, a
 * "RESPONSE" entry. JSON failures are reported as APIHTTPException with code COM0004.
 */
package com.me.mdm.api.content;

import com.adventnet.persistence.DataAccessException;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.doc.DocFacade;
import com.me.mdm.server.doc.DocMgmt;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsAPIRequestHandler extends ApiRequestHandler
{

    private DocFacade docFacade=new DocFacade();
    
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {      
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", docFacade.getDoc(apiRequest.toJSONObject(), apiRequest.getParameterList()));
            return responseJSON;
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {

        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", docFacade.addOrUpdateDoc(apiRequest.toJSONObject()));
            return responseJSON;
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            // The delete call returns nothing, so the response carries only status 204 and no
            // RESPONSE entry.
            docFacade.deleteDoc(apiRequest.toJSONObject());
            responseJSON.put("status", 204);
            return responseJSON;
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doPut(APIRequest apiRequest) throws APIHTTPException{
      
    	try {
		JSONObject responseJSON = new JSONObject();
    
    	try{
    		JSONObject temp = docFacade.bulkTagging(apiRequest.toJSONObject());
    		
                // A null result from bulkTagging leaves RESPONSE out of the map, while status 200
                // is still sent.
                if(temp!=null){
                    responseJSON.put("RESPONSE", temp);
                }
    	} catch(DataAccessException dae){
            DocMgmt.logger.log(Level.SEVERE, "Unable to perform tag addition/deletion (issue in device wakeup){0}", dae);
            throw new APIHTTPException("COM0004"); 
    	}catch(Exception e){
            DocMgmt.logger.log(Level.SEVERE, "Unable to perform tag addition/deletion (issue in persisting db changes) {0}", e);
            throw new APIHTTPException("COM0004");
    	}
		responseJSON.put("status", 200);		
		return responseJSON;
	} catch (JSONException ex) {
		throw new APIHTTPException("COM0004");
	}
    	
    }

}
