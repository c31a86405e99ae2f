package com.me.ems.onpremise.securitysettings;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.List;

import org.json.JSONObject;

/**
 * The single-id export treats a null customerId as all customers. The list form exports only the
 * selected customers. Both return a message list.
 */
public interface SecuritySettingsServiceAPI {

    /**
     * Exports Security settings for the customer to excel sheet
     * @param customerId null ? For all customers : single customer
     * @param userId
     * @return Message list with personalized exported message
     * @throws APIException
     */
    public List exportSecuritySettings(Long customerId, Long userId) throws APIException;

    /**
     * Generates METrackParams in json format
     *
     * @return MeTrackParams
     */
    public JSONObject getMETrackParams();

    /**
     * Exports Security settings for the selected customers to excel sheet
     *
     * @param customerIds
     * @param userId
     * @return Message list with personalized exported message
     * @throws APIException
     */
    public List exportSecuritySettings(List<Long> customerIds, Long userId) throws APIException;
}
