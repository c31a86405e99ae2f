package com.me.ems.framework.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/**
 * The customers of a managed service provider's server, as the REST layer checks them.
 */
public class CustomerUtil {

    /**
     * Whether the user may work on the customer: an administrator on every customer, any other user
     * only on the customers mapped to the user (LoginUserCustomerMapping). A customer that does not
     * exist fails with the message key "dc.rest.api.customer_update.customer_not_found", which the
     * callers answer as a customer not found.
     */
    public static boolean isCustomerAccessibleByUser(Long customerID, boolean isAdminUser, Long userID) throws Exception {
        Criteria customer = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        if (DataAccess.get("CustomerInfo", customer).isEmpty()) {
            throw new Exception("dc.rest.api.customer_update.customer_not_found");
        }
        if (isAdminUser) {
            return true;
        }
        Criteria mapping = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        return !DataAccess.get("LoginUserCustomerMapping", mapping).isEmpty();
    }

    /**
     * The web path ('/' separated) of the logo the REST answers show for the customer: the
     * customer's own logo when it is enabled, else the product's logo (see the DC CustomerUtil's
     * getCustomerLogoPath); null when the customer's setting cannot be read.
     */
    public static String getCustomerLogoPathAPI(Long customerID) {
        try {
            return new com.me.dc.msp.core.CustomerUtil().getCustomerLogoPath(customerID);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("MSPLogger").log(java.util.logging.Level.WARNING, "Logo path of customer " + customerID + " not read", ex);
            return null;
        }
    }
}
