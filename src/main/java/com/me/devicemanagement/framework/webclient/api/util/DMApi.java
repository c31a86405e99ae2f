package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The product's part of the REST API: who a call's key stands for, what the caller may reach, which editions and
 * products an API serves, and what happens on a login through the API.
 */
public interface DMApi {

    /** Whether the user holds the roles (comma-separated) that the API needs. */
    boolean getRolesAndCheckAuthorization(Long loginId, String roleNames, String apiVersion) throws Exception;

    /** The user that the request's API key stands for; null when the key is not valid. */
    AuthUserDOModel getAPIKeyDO(HttpServletRequest servletRequest) throws Exception;

    boolean isResourcesManagedByCustomer(String customerID, List resourceIDList) throws Exception;

    boolean isResourcesManagedByTech(Long loginID, List resourceIDList);

    boolean checkProductValidity(String apiVersion);

    /** The servlet that validates a help desk ticket. */
    String urltoValidateSDPticket() throws Exception;

    /** Whether the product runs in one of the editions that an API is denied to. */
    boolean isInvalidEdition(List denyEditionList);

    void mobileAppLoginEntry(JSONObject authenticateSummary, String userAgent);

    void handlePostLogin(JSONObject authenticateSummary, String userAgent, String integrationName, String userName);
}
