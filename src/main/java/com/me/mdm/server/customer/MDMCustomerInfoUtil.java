package com.me.mdm.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The customer details MDM shows and checks: the company name a customer is branded with
 * (DCRebrand.BRAND_TEXT) and whether a user may act for a customer.
 */
public class MDMCustomerInfoUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static MDMCustomerInfoUtil mdmCustomerInfoUtil = null;

    public static synchronized MDMCustomerInfoUtil getInstance() {
        if (mdmCustomerInfoUtil == null) {
            mdmCustomerInfoUtil = new MDMCustomerInfoUtil();
        }
        return mdmCustomerInfoUtil;
    }

    /**
     * The customer's company name; null when the customer has none saved.
     */
    public String getCompanyName(Long customerId) {
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("DCRebrand", new Criteria(Column.getColumn("DCRebrand", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue("DCRebrand", "BRAND_TEXT");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the company name of customer " + customerId, ex);
        }
        return null;
    }

    /**
     * Saves the company name as the customer's brand text.
     */
    public void updateCompanyName(Long customerId, String companyName) throws Exception {
        new RebrandDAOUtil().updateRebrandColumn("BRAND_TEXT", companyName, customerId);
    }

    /**
     * Whether the customer is one of those the user's login is mapped to (every customer when the
     * server is not an MSP); false for a user without a login.
     */
    public boolean isCustomerIDValidForUser(Long userId, Long customerId) {
        Long loginId = DMUserHandler.getLoginIdForUserId(userId);
        return loginId != null && customerId != null && CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginId).contains(customerId);
    }
}
