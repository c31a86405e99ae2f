/*
 * Contract for MSP customer operations: adding and updating customers, customer details, logo
 * paths, free endpoint and trial requests, org creation time and dashboard data.
 */
package com.me.dc.msp.core;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public interface DCMSPUtilApi {
    Long addCustomer(Properties customerProps);

    Long updateCustomer(Properties customerProps);

    /**
     * Implementations that do not override this report -1 as the customer limit.
     */
    default Integer getCustomerLimit() {
        return -1;
    }

    JSONObject getMDMCustomerDetails(Long customerId);

    Map<String, Object> getCustomerLogoPath(Long loginID, Boolean isDefaultLogo);

    Map<String, Object> applyFreeEndpointRequest(Map requestMap) throws DCAPIException;

    Long getOrgCreatedTime() throws Exception;

    Map<String, Boolean> sendTrialRequest(String email);

    JSONObject getDashboardData(JSONObject requestJSON) throws Exception;

}
