package com.me.mdm.server.android.knox.enroll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.message.MDMMessageConstant;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily check of the customers' Knox licences (KnoxLicenseDetails: CUSTOMER_ID, EXPIRY_DATE in epoch
 * milliseconds): a customer whose licence has expired gets the KNOX_LICENSE_EXPIRED message, one whose
 * licence expires in under 15 days (the window VPPMsgBoxHandler uses for VPP tokens) the
 * KNOX_LICENSE_EXPIRY message; both are hidden again once no licence of the customer qualifies.
 * Plainest working form: no code in this tree stores a Knox licence, so the table stays empty and the
 * check does nothing until a licence row is there. It only shows or hides messages; it grants nothing.
 */
public class KnoxLicenseExpiryCheckerTask {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    static final long ABOUT_TO_EXPIRE_MILLIS = 15L * 24 * 60 * 60 * 1000;

    public void executeTask() {
        try {
            DataObject licenceDO = MDMUtil.getPersistence().get("KnoxLicenseDetails", (Criteria) null);
            long now = System.currentTimeMillis();
            Set<Long> customers = new HashSet<Long>();
            Set<Long> expired = new HashSet<Long>();
            Set<Long> aboutToExpire = new HashSet<Long>();
            for (Iterator iterator = licenceDO.getRows("KnoxLicenseDetails"); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                Long customerId = (Long) row.get("CUSTOMER_ID");
                Long expiry = (Long) row.get("EXPIRY_DATE");
                customers.add(customerId);
                if (expiry == null) {
                    continue;
                }
                if (expiry <= now) {
                    expired.add(customerId);
                } else if (expiry - now < ABOUT_TO_EXPIRE_MILLIS) {
                    aboutToExpire.add(customerId);
                }
            }
            for (Long customerId : customers) {
                setMessage(MDMMessageConstant.KNOX_LICENSE_EXPIRED, customerId, expired.contains(customerId));
                setMessage(MDMMessageConstant.KNOX_LICENSE_EXPIRY, customerId, !expired.contains(customerId) && aboutToExpire.contains(customerId));
            }
            LOGGER.log(Level.INFO, "Knox licence check: {0} customers, expired {1}, about to expire {2}", new Object[]{customers.size(), expired, aboutToExpire});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking the Knox licence expiry", ex);
        }
    }

    private static void setMessage(String message, Long customerId, boolean show) {
        if (show) {
            MessageProvider.getInstance().unhideMessage(message, customerId);
        } else {
            MessageProvider.getInstance().hideMessage(message, customerId);
        }
    }
}
