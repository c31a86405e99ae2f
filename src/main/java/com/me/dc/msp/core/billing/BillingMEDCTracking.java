package com.me.dc.msp.core.billing;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.msp.api.v1.model.BillingConstants;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The billing figures of the general settings usage data, read from the billing tables:
 * customers mapped to a service plan (CustomerPlanMapping), service plans (ServicePlan) with their currency, the mappings of each billing cycle
 * (BILLING_CYCLE 1 monthly, 3 quarterly, 6 half-yearly, any other yearly) and the consolidated
 * bill downloads counted in METrackParams (BillingConstants.BILLING_CONSOLIDATED_BILL_DOWNLOADS).
 * A query that fails throws to the caller, which then leaves the billing figures out.
 */
public class BillingMEDCTracking {

    private static int count(String sql) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * CurrentCustomersAssociated: the customers now mapped to a service plan; TotalCustomersAssociated:
     * every customer with billing settings (a CustomerPlanMapping row), with or without a plan now.
     */
    public Properties getCustomerMappedDetails() throws Exception {
        Properties properties = new Properties();
        properties.put("CurrentCustomersAssociated", count("SELECT COUNT(DISTINCT CUSTOMER_ID) FROM CustomerPlanMapping WHERE PLAN_ID IS NOT NULL"));
        properties.put("TotalCustomersAssociated", count("SELECT COUNT(DISTINCT CUSTOMER_ID) FROM CustomerPlanMapping"));
        return properties;
    }

    /** ServicePlanCount (the active plans) and the plan mappings of each billing cycle. */
    public Properties getPlanAndCycleDetails() throws Exception {
        Properties properties = new Properties();
        properties.put("ServicePlanCount", count("SELECT COUNT(*) FROM ServicePlan WHERE IS_ACTIVE = TRUE"));
        properties.put("Monthly", count("SELECT COUNT(*) FROM CustomerPlanMapping WHERE PLAN_ID IS NOT NULL AND BILLING_CYCLE = 1"));
        properties.put("Quarterly", count("SELECT COUNT(*) FROM CustomerPlanMapping WHERE PLAN_ID IS NOT NULL AND BILLING_CYCLE = 3"));
        properties.put("Half-Yearly", count("SELECT COUNT(*) FROM CustomerPlanMapping WHERE PLAN_ID IS NOT NULL AND BILLING_CYCLE = 6"));
        properties.put("Yearly", count("SELECT COUNT(*) FROM CustomerPlanMapping WHERE PLAN_ID IS NOT NULL AND (BILLING_CYCLE IS NULL OR BILLING_CYCLE NOT IN (1, 3, 6))"));
        return properties;
    }

    /** The consolidated bills downloaded, as counted in METrackParams; 0 while none was counted. */
    public int getConsolidatedBillDownloadsCount() {
        String name = BillingConstants.BILLING_CONSOLIDATED_BILL_DOWNLOADS;
        String value = METrackerUtil.getMETrackParams(name).getProperty(name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /** The currencies of the active service plans, currency to the number of plans. */
    public JSONObject getCurrencyDetails() throws Exception {
        JSONObject currencies = new JSONObject();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT CURRENCY, COUNT(*) FROM ServicePlan WHERE IS_ACTIVE = TRUE GROUP BY CURRENCY");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                currencies.put(String.valueOf(rs.getString(1)), rs.getInt(2));
            }
        }
        return currencies;
    }
}
