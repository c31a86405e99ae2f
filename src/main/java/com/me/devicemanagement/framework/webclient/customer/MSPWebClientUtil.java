package com.me.devicemanagement.framework.webclient.customer;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The customer a web console request is for.
 */
public class MSPWebClientUtil {

    /**
     * The customer the request names ("customerID") when the signed-in user manages it; else the customer of the
     * request's thread (the only customer, on a server that is not an MSP).
     */
    public static Long getCustomerID(HttpServletRequest request) {
        String customerIDParam = request == null ? null : request.getParameter("customerID");
        if (customerIDParam != null && customerIDParam.trim().matches("\\d+")) {
            Long customerID = Long.valueOf(customerIDParam.trim());
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginID != null && CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID).contains(customerID)) {
                return customerID;
            }
        }
        return CustomerInfoUtil.getInstance().getCustomerId();
    }

    /** Whether the customer is one of the list (maps with CUSTOMER_ID, as CustomerInfoUtil.getCustomersForLoginUserScope gives them). */
    public static boolean isCustomerIDAvailableInCustomerList(String customerID, List customerInfo) {
        if (customerID == null || customerInfo == null || !customerID.trim().matches("\\d+")) {
            return false;
        }
        Long id = Long.valueOf(customerID.trim());
        for (Object customer : customerInfo) {
            if (customer instanceof Map && id.equals(((Map) customer).get("CUSTOMER_ID"))) {
                return true;
            }
        }
        return false;
    }

    /** The cookie that keeps the customer the console's summary pages show ("All" for every customer). */
    public static final String SUMMARY_CUSTOMER_COOKIE = "summarycustomerid";

    /**
     * Keeps the customer the console's summary pages show in the browser (cookie summarycustomerid):
     * "All", or a customer the signed-in user manages; any other value is ignored.
     */
    public static void setCustomerIDSummaryInCookie(HttpServletRequest request, HttpServletResponse response, String customerID) {
        if (customerID == null || response == null) {
            return;
        }
        String value = customerID.trim();
        if (!"All".equalsIgnoreCase(value)) {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (!value.matches("\\d+") || loginID == null || !CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID).contains(Long.valueOf(value))) {
                return;
            }
        } else {
            value = "All";
        }
        Cookie cookie = new Cookie(SUMMARY_CUSTOMER_COOKIE, value);
        String contextPath = request == null ? null : request.getContextPath();
        cookie.setPath(contextPath == null || contextPath.isEmpty() ? "/" : contextPath);
        cookie.setHttpOnly(true);
        cookie.setSecure(request != null && request.isSecure());
        response.addCookie(cookie);
    }
}
