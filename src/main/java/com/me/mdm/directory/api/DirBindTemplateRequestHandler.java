/*
 * Answers a POST by passing the request's JSON to the directory facade's template creation and
 * returning its result under RESPONSE with status 200.
 */
package com.me.mdm.directory.api;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.directory.DirectoryFacade;

import org.json.JSONObject;

public class DirBindTemplateRequestHandler extends ApiRequestHandler{
        
        DirectoryFacade directory=null;

	public DirBindTemplateRequestHandler() {
		this.directory = new DirectoryFacade();
	}
	@Override
	public Object doPost(APIRequest request) throws APIHTTPException {
		try{
			JSONObject jsonobject=new JSONObject();
			jsonobject.put("status", 200);
			jsonobject.put("RESPONSE",directory.createTemplate(request.toJSONObject()));
			return jsonobject;
		}
		catch (APIHTTPException e) {
			throw e;
		}
		catch (Exception e) {
			// Any failure other than APIHTTPException, which is rethrown unchanged above, is
			// reported as a plain 400.
			throw new APIHTTPException(400, null);
		}
}
}
