package com.me.ems.framework.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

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
     * customer's own logo ("/client-data/<id>/customer-data/logo/customer-logo.png") when
     * CustomerInfo.IS_CUSTOM_LOGO_ENABLE is set, else the product's logo of the current theme (the
     * rebranded one on a rebranded server), as the DC CustomerUtil's getCustomerLogoPath.
     */
    public static String getCustomerLogoPathAPI(Long customerID) {
        boolean isCustomerLogoEnabled = false;
        try {
            isCustomerLogoEnabled = customerID != null && Boolean.TRUE.equals(DBUtil.getValueFromDB("CustomerInfo", "CUSTOMER_ID", customerID, "IS_CUSTOM_LOGO_ENABLE"));
        } catch (Exception ex) {
            Logger.getLogger("MSPLogger").log(Level.WARNING, "Custom logo setting of customer " + customerID + " not read", ex);
        }
        if (isCustomerLogoEnabled) {
            return "/client-data/" + customerID + "/customer-data/logo/customer-logo.png";
        }
        boolean isRebranded = Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_REBRANDED"));
        return "/images/" + SyMUtil.getInstance().getTheme() + "/" + (isRebranded ? "rebranded-logo.gif" : "dc-logo.gif");
    }
}
