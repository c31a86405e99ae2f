/*
 * Declares one operation that maps an APIRequest to a JSONObject response.
 */
package com.adventnet.sym.server.tools;

import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import org.json.JSONObject;

public interface SystemManagerUtilAPI {

	JSONObject accessSystemManager(APIRequest apiRequest);

}
