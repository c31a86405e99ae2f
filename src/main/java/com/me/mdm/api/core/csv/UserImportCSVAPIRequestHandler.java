/*
 * Handles managed-user CSV imports through GenericCSVAPIRequestHandler, setting the shared
 * className and operation fields on every call. POST can also pass an invite flag to the import by
 * adding it to the inherited inputJSON before delegating. GET sets the error-report file path.
 */
package com.me.mdm.api.core.csv;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONObject;

public class UserImportCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonUserImportCSVAPIOperations();
        errorReport = "/managedUserEmberImportErrorDetails.csv";
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        performCommonUserImportCSVAPIOperations();
        JSONObject requestJSON = apiRequest.toJSONObject();
        // getJSONObject throws JSONException when msg_body is absent. optBoolean treats a missing
        // send_invite as false.
        JSONObject body = requestJSON.getJSONObject("msg_body");
        boolean sendInvite = body.optBoolean("send_invite", false);
        // The flag is put into inputJSON only when the request asks for invites and a mail server
        // is configured. In every other case the key is left out and no error is raised. For
        // example, send_invite true with no mail server adds nothing.
        if (ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured() && sendInvite) {
            inputJSON.put("send_invite",sendInvite);
        }
        return super.doPost(apiRequest);
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        performCommonUserImportCSVAPIOperations();
        return super.doDelete(apiRequest);
    }

    private void performCommonUserImportCSVAPIOperations() throws APIHTTPException {
        className = UserImportCSVAPIRequestHandler.class.getSimpleName();
        operation = "ManagedUserImport";
    }
}
