package com.adventnet.sym.webclient.admin;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * Customer checks of the web console: the framework's MSPWebClientUtil with the check that a
 * requested customer is one the signed-in user manages.
 */
public class MSPWebClientUtil extends com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil {

    /**
     * The customer id of the request when the signed-in user manages that customer; otherwise an
     * exception, so no view is built for a customer the user may not see.
     */
    public static Long isCustomerManagedByLoggedInUser(String customerIDStr) throws Exception {
        Long customerID = Long.valueOf(customerIDStr.trim());
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (!CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID).contains(customerID)) {
            throw new SecurityException("Customer " + customerID + " is not managed by login " + loginID);
        }
        return customerID;
    }
}
