/*
 * Adapts the generic RestAPI client to a ServiceNow instance. Server details, loaded at
 * construction or passed in, supply a base URL that is prefixed to each relative API path and an
 * encrypted key that becomes the Authorization header. Query, field and limit values set
 * beforehand are added as query parameters when the base class builds the URL.
 */
package com.adventnet.sym.server.integration.servicenow.rest;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.dc.integration.core.rest.RestAPI;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class ServiceNowRestAPI extends RestAPI {

    private HashMap<String, String> serverDetails;
    private String queryStr;
    private String fields;
    private int limit;

    public ServiceNowRestAPI() {
        try {
            serverDetails = ServiceNowUtil.getInstance().getServerDetails();
        } catch (Exception e) {
            restLogger.log(Level.SEVERE, "Exception in loading servicenow credentials", e);
        }
    }

    public ServiceNowRestAPI(HashMap<String, String> serverDetails) {
        this.serverDetails = serverDetails;
    }

    @Override
    public void setApiURL(String apiURL) {
        // Plain concatenation, so the separator between base and path must come from one of them.
        String baseURL = serverDetails.get("baseURL");
        super.setApiURL(baseURL + apiURL);
        if (!CustomerInfoUtil.isSAS()) {
            super.setAllowLanAccess(true);
        }
    }

    @Override
    protected void setHeadersInURLWrapper(Properties headers) {
        String encryptedAuthKey = serverDetails.get("encryptedAuthKey");
        // The key is decrypted each time headers are built, never kept in a field.
        headers.put("Authorization", ServiceNowUtil.getInstance().decryptAuthKey(encryptedAuthKey));
        super.setHeadersInURLWrapper(headers);
    }

    @Override
    protected void setQueryParamsInApiUrl(Properties queryParams) {
        if (this.queryStr != null && !this.queryStr.isEmpty()) {
            queryParams.put(ServiceNowRestConstants.SYS_PARAM_QUERY, this.queryStr);
        }
        if (this.fields != null && !this.fields.isEmpty()) {
            queryParams.put(ServiceNowRestConstants.SYS_PARAM_FIELDS, this.fields);
        }
        // The default of zero, or any negative value, leaves the limit parameter out.
        if (this.limit > 0) {
            queryParams.put(ServiceNowRestConstants.SYS_PARAM_LIMIT, this.limit);
        }
        super.setQueryParamsInApiUrl(queryParams);
    }

    public void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

}
