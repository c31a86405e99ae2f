/*
 * Serves two POST endpoints under "notification" that register or unregister a device through
 * NotificationService. Each call sets the thread-local skip-customer-filter flag to "true" before
 * the service call and sets it back to "false" in a finally block, so the flag holds only for that
 * call. An APIException from the service reaches the client unchanged. Any other exception is
 * logged and turned into a BAD_REQUEST with its own error code.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.model.DeviceInfo;
import com.me.ems.framework.common.api.v1.model.RegistrationResponse;
import com.me.ems.framework.common.api.v1.model.UnRegistrationResponse;
import com.me.ems.framework.common.api.v1.service.NotificationService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("notification")
public class NotificationController {

    /**
     * Uses the shared "PushNotificationLogger" name rather than the class name, so entries from
     * both endpoints go to that named logger.
     */
    private static final Logger logger = Logger.getLogger("PushNotificationLogger");
    /**
     * One service instance per controller instance, used by both endpoints.
     */
    private NotificationService notificationService = new NotificationService();

    @POST
    @Path("register")
    @Produces("application/registrationResponse.v1+json")
    public RegistrationResponse registerDevice(DeviceInfo deviceInfo) throws APIException {
        try {
            logger.log(Level.INFO, "notification/register api call initiated");
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            return notificationService.registerDevice(deviceInfo);
        } catch (APIException ae) {
            // Rethrown first so the service's own status and code reach the client instead of
            // being rewrapped by the generic catch below.
            throw ae;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while registering device: ", ex);
            // The exception's toString is appended to the message, for example a
            // NullPointerException gives "Exception while registering device:
            // java.lang.NullPointerException".
            throw new APIException(Response.Status.BAD_REQUEST, "PUSH_NOT_1000", "Exception while registering device: " + ex);
        } finally {
            // Runs after the return and after every exception path, so the thread does not carry
            // "true" into later work.
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
    }

    @POST
    @Path("unregister")
    @Produces("application/unRegistrationResponse.v1+json")
    public UnRegistrationResponse unRegisterDevice(DeviceInfo deviceInfo) throws APIException {
        try {
            logger.log(Level.INFO, "notification/unregister api call initiated");
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            return notificationService.unRegisterDevice(deviceInfo);
        } catch (APIException ae) {
            throw ae;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while unregistering device: ", ex);
            throw new APIException(Response.Status.BAD_REQUEST, "PUSH_NOT_1001", "Exception while unregistering device: " + ex);
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
    }
}
