/*
 * Answers enrollment API questions about whether a customer has devices or enrollment requests,
 * and renames a managed device. checkForDevices reads query parameters, the customer request
 * property and the user principal, then runs one facade check chosen by precedence: device_type
 * first, then platform type, then tab. updateDeviceNameService checks the device against the
 * customer, fills the model with the current name and enrollment request ID, and hands it to the
 * request handler.
 */
package com.me.mdm.server.enrollment.api.service;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.message.MDMMessageHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.mdm.server.device.DeviceFacade;
import com.me.mdm.server.drp.MDMRegistrationHandler;
import com.me.mdm.server.enrollment.EnrollmentFacade;
import com.me.mdm.server.enrollment.MDMEnrollmentRequestHandler;
import com.me.mdm.server.enrollment.api.model.EnrollmentCheckForDevicesModel;
import com.me.mdm.server.enrollment.api.model.UpdateDeviceNameModel;

import java.util.Collections;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

public class MDMEnrollmentService {
    Logger logger = Logger.getLogger("MDMEnrollment");

    private String PRODUCT = "product";
    private String RAP_PRODUCT = "rap";

    public EnrollmentCheckForDevicesModel checkForDevices(ContainerRequestContext requestContext) throws Exception{
        EnrollmentCheckForDevicesModel enrollmentCheckForDevicesModel = new EnrollmentCheckForDevicesModel();
        EnrollmentFacade enrollmentFacade = new EnrollmentFacade();

        UriInfo uriInfo=requestContext.getUriInfo();
        MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
        String tab = queryParams.getFirst("tab");
        // Null when the key is absent; it is only compared against RAP_PRODUCT, where
        // Objects.equals tolerates null.
        String product = queryParams.containsKey(PRODUCT) ? queryParams.getFirst(PRODUCT) : null;
        String deviceType=queryParams.getFirst("device_type");
        // The lowercased key means the parameter is read as "platform_type".
        String platformType=queryParams.getFirst("PLATFORM_TYPE".toLowerCase());
        User user =(User) requestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = (String) requestContext.getProperty("X-Customer");
        Long customerId = null;
        // A missing property or "All" in any case leaves customerId null, and null is passed to
        // the facade checks. A non-numeric value makes parseLong throw out of this method.
        if(customerIdStr != null && !customerIdStr.equalsIgnoreCase("All")){
            customerId =  Long.parseLong(customerIdStr);
        }

        // Once device_type is "mobile_device", platform type and tab are ignored, even if they are
        // present.
        if(!MDMStringUtils.isEmpty(deviceType) && deviceType.equals("mobile_device")){
            enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasAnyMobileEnrollRequestOrDevice(customerId));
        }
        else if(!MDMStringUtils.isEmpty(platformType)){
            // getPlatformConstant is called statically, so the instance created here is discarded.
            new MDMRegistrationHandler();
            enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasAnyPlatformSpecificEnrollRequestOrDevice(MDMRegistrationHandler.getPlatformConstant(platformType), customerId));
        }
        else if(tab != null){
            if(tab.equalsIgnoreCase("all")){
                // Only the "all" tab sends this message, and it does so before the request check
                // runs.
                MDMMessageHandler.getInstance().messageAction("LICENSE_LIMIT_REACHED", customerId);
                enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasRequest(customerId, user.getUserID(), user.getLoginID()));
            }
            else if(tab.equalsIgnoreCase("managedTab")){
                enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasDeviceInManaged(customerId));
            }
            else if(tab.equalsIgnoreCase("stagedTab")){
                enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasDeviceInStaged(customerId));
            }
            else if(tab.equalsIgnoreCase("retiredTab")){
                enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasDeviceInRetired(customerId));
            }
            else if(tab.equalsIgnoreCase("pendingReqTab")){
                enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasPendingRequest(customerId, user.getUserID(), user.getLoginID()));
            }
            else if(tab.equalsIgnoreCase("licenseTab")){
                enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasWaitingForLicense(customerId));
            }
            else if(tab.equalsIgnoreCase("managedTabOrPendingReqTab") && Objects.equals(RAP_PRODUCT, product)){
                enrollmentCheckForDevicesModel.setHasDevices(enrollmentFacade.hasAnyRapPendingRequestOrManagedDevice(customerId));
            }
        }

        // If no branch matched, such as for an unknown tab or with no parameters, the model is
        // returned with hasDevices never set.
        return enrollmentCheckForDevicesModel;
    }

    public void updateDeviceNameService(UpdateDeviceNameModel updateDeviceNameModel) throws Exception {
        try {
            Long managedDeviceId =updateDeviceNameModel.getManagedDeviceId();
            DeviceFacade deviceFacade = new DeviceFacade();
            // Validation runs before any read, so a device outside the customer fails here and
            // ends up as the COM0004 exception below.
            deviceFacade.validateIfDevicesExists(Collections.singletonList(managedDeviceId), updateDeviceNameModel.getCustomerId());
            // The old name is read before the update, and each setter returns the model so the
            // calls can be chained.
            updateDeviceNameModel.setOldDeviceName(ManagedDeviceHandler.getInstance().getDeviceName(managedDeviceId)).setEnrollReqId(MDMEnrollmentRequestHandler.getEnrollmentRequestIdFromManagedDeviceID(managedDeviceId)).setModified(true);
            MDMEnrollmentRequestHandler.updateDeviceName(updateDeviceNameModel);
        } catch (Exception exp) {
            this.logger.log(Level.SEVERE, "Exception in updateDeviceNameService func ", exp);
            // Every failure, validation included, is logged with its cause and then replaced by a
            // bare "COM0004" exception that carries no cause.
            throw new Exception("COM0004");
        }
    }

}
