/*
 * Reads and writes the customer's two licence-share thresholds through LicensePercentHandler,
 * keyed by customer and the current product's bitwise code. Both methods first fill a BaseAPIModel
 * from the request context, which gives the customer id used in every handler call. The PUT checks
 * both values before it writes either, so one bad value leaves both thresholds unchanged.
 */
package com.me.mdm.api.controller;

import com.me.devicemanagement.framework.server.license.LicensePercentHandler;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.alerts.AlertConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The shares of its mobile device licences at which the customer is notified: when the managed devices
 * exceed one (license_percent_exceeded) and when they fall below another (license_percent_below_minimum_limit).
 * A share that is not set reads -1.
 */
@Path("license_percent_notification_settings")
public class LicensePercentNotificationSettingsController extends MdmBaseController {

    /**
     * Used both as the JSON keys and as the name given in COM0005 errors.
     */
    private static final String EXCEEDED = "license_percent_exceeded";
    private static final String BELOW_MINIMUM_LIMIT = "license_percent_below_minimum_limit";

    @GET
    public Map<String, Object> getSettings(@Context ContainerRequestContext requestContext) {
        BaseAPIModel model = new BaseAPIModel();
        // Done first so that getCustomerId below has the request's customer.
        model.setCustomerUserDetails(requestContext);
        Long productCode = EMSProductUtil.getBitwiseValueForCurrentProduct();
        LicensePercentHandler handler = LicensePercentHandler.getInstance();
        // LinkedHashMap keeps the exceeded entry before the below-minimum entry in the answer.
        Map<String, Object> settings = new LinkedHashMap<>();
        // Cast so that each value goes into the map as an Integer.
        settings.put(EXCEEDED, (int) handler.getDeviceLicPercent(model.getCustomerId(), AlertConstants.LicenseAlertConstant.LICENSE_PERCENT_EXCEEDED, productCode));
        settings.put(BELOW_MINIMUM_LIMIT, (int) handler.getDeviceLicPercent(model.getCustomerId(), AlertConstants.LicenseAlertConstant.LICENSE_PERCENT_BELOW_MINIMUM_LIMIT, productCode));
        return settings;
    }

    /** Sets the shares given (0 to 100); those left out stay as they are. */
    @PUT
    public Response updateSettings(@Context ContainerRequestContext requestContext, Map<String, Object> settings) {
        BaseAPIModel model = new BaseAPIModel();
        model.setCustomerUserDetails(requestContext);
        // A missing body is answered as an invalid license_percent_exceeded.
        if (settings == null) {
            throw new APIHTTPException("COM0005", new Object[]{EXCEEDED});
        }
        // Both values are validated here, before any update below, so a bad second value throws
        // before the first is written.
        Integer exceeded = percent(settings, EXCEEDED);
        Integer belowMinimum = percent(settings, BELOW_MINIMUM_LIMIT);
        Long productCode = EMSProductUtil.getBitwiseValueForCurrentProduct();
        LicensePercentHandler handler = LicensePercentHandler.getInstance();
        if (exceeded != null) {
            handler.updateDeviceLicPercent(model.getCustomerId(), AlertConstants.LicenseAlertConstant.LICENSE_PERCENT_EXCEEDED, exceeded, productCode);
        }
        if (belowMinimum != null) {
            handler.updateDeviceLicPercent(model.getCustomerId(), AlertConstants.LicenseAlertConstant.LICENSE_PERCENT_BELOW_MINIMUM_LIMIT, belowMinimum, productCode);
        }
        // Answers 202 with no body, also when neither key was given and nothing changed.
        return Response.status(Response.Status.ACCEPTED).build();
    }

    private static Integer percent(Map<String, Object> settings, String key) {
        Object value = settings.get(key);
        if (value == null) {
            return null;
        }
        try {
            // Parses the text form: 50 or " 50 " give 50, while 50.0 or true fail to parse.
            int percent = Integer.parseInt(value.toString().trim());
            // The bounds are inclusive; -1, the unset reading, is rejected here, as is 101.
            if (percent >= 0 && percent <= 100) {
                return percent;
            }
        } catch (NumberFormatException ex) {
            // answered below as an invalid value
        }
        // Reached for both an unparsable value and an out-of-range one.
        throw new APIHTTPException("COM0005", new Object[]{key});
    }
}
