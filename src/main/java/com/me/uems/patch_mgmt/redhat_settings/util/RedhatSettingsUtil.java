/*
 * Stores a session cookie on a customer's RedhatCredentials row through one lazily created shared
 * instance. updateRedHatCookie looks up the row by CUSTOMER_ID, writes the cookie and a version
 * stamp, and persists the change. It returns false when no row exists or when any step throws,
 * after logging the exception.
 */
package com.me.uems.patch_mgmt.redhat_settings.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RedhatSettingsUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    private static RedhatSettingsUtil redhatSettingsUtil = null ;

    public static RedhatSettingsUtil getInstance(){
        if (redhatSettingsUtil == null) {
            redhatSettingsUtil = new RedhatSettingsUtil();
        }
        return redhatSettingsUtil;
    }

    public boolean updateRedHatCookie(String cookie, Long customerId) {
        boolean status = false;
        try {
            Criteria custIdCri = new Criteria(new Column("RedhatCredentials", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL );
            DataObject RHCred = DataAccess.get("RedhatCredentials", custIdCri);
            // When the customer has no credentials row, nothing is created and false is returned.
            if (RHCred != null && !RHCred.isEmpty()) {
                Row redHatAccount = RHCred.getRow("RedhatCredentials");
                redHatAccount.set("COOKIE", cookie);
                // The version is the current epoch time in whole seconds, truncated by integer
                // division; for example 12,345 ms becomes 12.
                redHatAccount.set("COOKIE_VERSION", System.currentTimeMillis() / 1000L);
                RHCred.updateRow(redHatAccount);
                // updateRow only changes the row inside the DataObject, and this call writes that
                // DataObject to the database.
                DataAccess.update(RHCred);
                status = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateRedHatCookie ", e);
        }
        return status;
    }
}
