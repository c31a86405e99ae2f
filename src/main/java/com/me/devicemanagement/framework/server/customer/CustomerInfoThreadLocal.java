package com.me.devicemanagement.framework.server.customer;

/**
 * Holds, for the running thread, the customer a request or task works for and the filter flags that go with it.
 * Values are kept as the strings callers set ("true"/"false", the customer id or "all").
 */
public class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();

    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();

    private static final ThreadLocal<String> SUMMARY_PAGE = new ThreadLocal<>();

    private static final ThreadLocal<String> IS_SDP_CUSTOMER = new ThreadLocal<>();

    private static final ThreadLocal<String> IS_CLIENT_CALL = new ThreadLocal<>();

    public CustomerInfoThreadLocal() {
    }

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }

    public static void setCustomerId(String customerId) {
        CUSTOMER_ID.set(customerId);
    }

    public static String getSkipCustomerFilter() {
        return SKIP_CUSTOMER_FILTER.get();
    }

    public static void setSkipCustomerFilter(String skipCustomerFilter) {
        SKIP_CUSTOMER_FILTER.set(skipCustomerFilter);
    }

    public static String getSummaryPage() {
        return SUMMARY_PAGE.get();
    }

    public static void setSummaryPage(String summaryPage) {
        SUMMARY_PAGE.set(summaryPage);
    }

    public static String getIsSDPCustomer() {
        return IS_SDP_CUSTOMER.get();
    }

    public static void setIsSDPCustomer(String isSDPCustomer) {
        IS_SDP_CUSTOMER.set(isSDPCustomer);
    }

    public static String getIsClientCall() {
        return IS_CLIENT_CALL.get();
    }

    /**
     * Forgets every value set for this thread, so a pooled thread starts its next job clean.
     */
    public static void clearClientThreadSettings() {
        CUSTOMER_ID.remove();
        SKIP_CUSTOMER_FILTER.remove();
        SUMMARY_PAGE.remove();
        IS_SDP_CUSTOMER.remove();
        IS_CLIENT_CALL.remove();
    }
}
