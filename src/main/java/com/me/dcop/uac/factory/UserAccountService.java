/*
 * Declares the user account operations that UacFactoryProvider hands out as one shared instance,
 * built from the class configured for DC_USER_ACCOUNT_SERVICE_CLASS.
 */
package com.me.dcop.uac.factory;

import com.me.dc.common.api.utils.DCAPIException;
import java.io.File;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * The user account API: users, their roles and their scope.
 */
public interface UserAccountService {

    Map getChildTreeNodes(Long customerID, Map<String, Object> criteriaMap) throws DCAPIException;

    List<String> getAdUsernamesList(String domainName, String filterString, Integer startIndex, Integer range,Long userID) throws DCAPIException;

    /**
     * Takes the customer id as text; the implementation parses and checks it and returns the Long.
     */
    Long validateCustomer(String customerIdStr) throws DCAPIException;

    Response changeActiveUser(Map<String, String> changeActiveUser, HttpServletRequest httpServletRequest) throws DCAPIException;

    Map importCSVUsers(File userListCSVFile) throws DCAPIException;
}
