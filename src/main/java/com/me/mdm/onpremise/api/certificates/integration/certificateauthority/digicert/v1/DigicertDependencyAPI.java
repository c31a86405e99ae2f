/*
 * Handles a POST that downloads the DigiCert dependencies and answers with status 204 when the
 * download reports success.
 */
package com.me.mdm.onpremise.api.certificates.integration.certificateauthority.digicert.v1;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONObject;

public class DigicertDependencyAPI extends ApiRequestHandler{
	@Override
	public Object doPost(APIRequest apiRequest) throws APIHTTPException {
		JSONObject response = new JSONObject();

		try {
			boolean isDigicertDependencyDownloadSuccessful = DigicertDependencyDownloadHandler.downloadDependencies();
			if(!isDigicertDependencyDownloadSuccessful) {
				throw new APIHTTPException("COM0004");
			}
			response.put("status", 204);
			return response;
		} catch (Exception e) {
			// The exception thrown for a false result is also caught here, so a failed download
			// and any other exception both end as COM0004.
			throw new APIHTTPException("COM0004");
		}
	}
}
