package com.me.ems.framework.common.factory;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides abstract for methods related/required for alerts view
 */

public interface AlertsInterface {
    /**
     * Used for getting the retention period for alerts
     * @return Hashtable - contains retention period
     * @throws APIException
     */
    default Hashtable getAlertHistoryDuration() throws APIException {
        // Unless an implementation overrides this, the caller always gets an APIException with
        // code COM00012 rather than an empty result.
        throw new APIException("COM00012");
    }

    /**
     * Used for updating the retention period for alerts
     * @param noOfDays String -  retention period
     * @param request - servlet request for sending audit
     * @throws APIException
     */
    default Hashtable updateAlertHistoryDuration(String noOfDays, HttpServletRequest request) throws APIException {
        // Same as above: with no override, the update always fails with COM00012.
        throw new APIException("COM00012");
    }
}
