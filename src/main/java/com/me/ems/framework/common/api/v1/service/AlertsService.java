package com.me.ems.framework.common.api.v1.service;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.factory.AlertsInterface;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * The alerts' retention period: the days the alerts (DCAlert rows) are kept, held in the SyM
 * parameter NO_OF_DAYS_TO_MAINTAIN_ALERTS that AlertsCleanupTask reads ("-1" keeps them for ever,
 * as does an unset parameter).
 */
public class AlertsService implements AlertsInterface {

    static final String DAYS_PARAM = "NO_OF_DAYS_TO_MAINTAIN_ALERTS";

    @Override
    public Hashtable getAlertHistoryDuration() throws APIException {
        String days = SyMUtil.getSyMParameter(DAYS_PARAM);
        Hashtable<String, String> duration = new Hashtable<>();
        duration.put("duration", days == null || days.trim().isEmpty() ? "-1" : days.trim());
        return duration;
    }

    @Override
    public Hashtable updateAlertHistoryDuration(String noOfDays, HttpServletRequest request) throws APIException {
        int days;
        try {
            days = Integer.parseInt(noOfDays == null ? "" : noOfDays.trim());
        } catch (NumberFormatException e) {
            days = -2;
        }
        if (days < -1) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "duration");
        }
        SyMUtil.updateSyMParameter(DAYS_PARAM, String.valueOf(days));
        return getAlertHistoryDuration();
    }
}
