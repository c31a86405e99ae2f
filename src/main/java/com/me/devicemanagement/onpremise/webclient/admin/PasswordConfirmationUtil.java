package com.me.devicemanagement.onpremise.webclient.admin;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Confirms a signed-in user's password before a sensitive change: a local user's against the
 * stored password hash; a domain user's needs the domain's controller.
 */
public class PasswordConfirmationUtil {

    private static final Logger LOGGER = Logger.getLogger(PasswordConfirmationUtil.class.getName());

    /**
     * A domain user's password is checked by the domain's controller, which this server cannot
     * reach (its AD access reports every controller unreachable): the password is not confirmed.
     */
    public boolean validateADUser(String loginName, String domainName, String password) {
        LOGGER.log(Level.INFO, "The domain controller of {0} cannot be reached; the password of {1} is not confirmed", new Object[]{domainName, loginName});
        return false;
    }

    /** Checks the password of a local user against the stored hash. */
    public boolean validateDCUser(String loginName, String password) {
        try {
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, SYMClientUtil.getServiceName(loginName));
            Row passRow = accountDO.getFirstRow("AaaPassword");
            String hashed = AuthUtil.getEncryptedPassword(password, (String) passRow.get("SALT"), (String) passRow.get("ALGORITHM"));
            return hashed.equals(passRow.get("PASSWORD"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating the password of " + loginName, ex);
            return false;
        }
    }
}
