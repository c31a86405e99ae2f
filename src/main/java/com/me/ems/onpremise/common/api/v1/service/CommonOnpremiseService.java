package com.me.ems.onpremise.common.api.v1.service;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.webclient.dblock.CleanDbLockFiles;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.galderel.server.util.DCAvTestEligibilityHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * On-premise requests shared by several pages: the antivirus test status shown on the home page,
 * closing the database lock notification, and checking a user's own password before a sensitive
 * change.
 */
public class CommonOnpremiseService {

    private static final Logger LOGGER = Logger.getLogger(CommonOnpremiseService.class.getName());

    /** "isEligible" is 1 when the server is eligible for the antivirus test, else 0. */
    public Map<String, Integer> getAvTestStatus() throws APIException {
        Map<String, Integer> status = new HashMap<>();
        status.put("isEligible", new DCAvTestEligibilityHandler().isEligibleForAvTest() ? 1 : 0);
        return status;
    }

    public void closeDbLockNotification() throws APIException {
        try {
            new CleanDbLockFiles().SetNotificationOff();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while closing the db lock notification", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    /**
     * Checks the password against the stored one of the user's account; a domain name of null or
     * "-" means a local account. A wrong or missing password answers 401.
     */
    public void validateUserCredentials(String userName, String domainName, String password) throws APIException {
        boolean isValid = false;
        try {
            String domain = (domainName == null || "-".equals(domainName)) ? null : domainName;
            DataObject accountDO = AuthDBUtil.getAccountDO(userName, SYMClientUtil.getServiceName(userName), domain);
            Row passwordRow = accountDO.isEmpty() ? null : accountDO.getFirstRow("AaaPassword");
            if (passwordRow != null && password != null) {
                String hashed = AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"));
                isValid = hashed.equals(passwordRow.get("PASSWORD"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating the credentials of " + userName, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        if (!isValid) {
            throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
        }
    }
}
