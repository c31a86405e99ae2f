/*
 * Handles automatic enrollment requests from an agent and chooses the work by the numeric platform
 * parameter. A value of 1 creates a one-time password for a managed Windows computer and returns
 * it as JSON. A value of 2 streams back a macOS configuration profile fetched from the modern
 * management API. service sends every request to doPost, which parses the parameters and headers
 * before its try block and then calls one of the two private handlers, whose exceptions are logged
 * and answered with a 500.
 */
package com.me.dc.integration.mdm.mac;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.dc.integration.mdm.log.UemEcLogDeviceEvent;
import com.me.dc.integration.mdm.log.UemEcOneLineLogger;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.windows.WindowsModernMgmtHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ModernMgmtEnrollmentServlet extends GenericServlet {

    private final Logger logger = Logger.getLogger("MDMModernMgmtLogger"); // No I18N

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // These parses run outside the try block, so a missing or non-numeric platform, customerId
        // or resource id throws NumberFormatException out of the servlet instead of producing the
        // 500 below.
        int platform = Integer.parseInt(request.getParameter("platform"));  // No I18N
        long customerId = Long.parseLong(request.getParameter("customerId")); // No I18N
        // Absent headers become "--" so that the log lines and the downstream request data never
        // carry null.
        String serialNumber = request.getHeader("SerialNumber") == null ? "--" : request.getHeader("SerialNumber");  // No I18N
        String udid = request.getHeader("UDID") == null ? "--" : request.getHeader("UDID"); // No I18N
        // The resource id may arrive under either parameter name. If both are absent,
        // Long.parseLong(null) throws NumberFormatException.
        String sResourceID = request.getParameter("resourceId");    // No I18N
        if (sResourceID == null) {
            sResourceID = request.getParameter("agentResourceIdentifier");    // No I18N
        }
        Long resourceId = Long.parseLong(sResourceID);

        logger.log(Level.INFO, "ModernMgmtEnrollmentServlet: DATA-IN: CustomerId - {0}, Platform - {1}, Resource Id - {2} Serial - {3} Udid - {4}", new Object[]{customerId, platform, resourceId, serialNumber, udid});

        // A platform value other than 1 or 2 matches neither branch, so nothing is written and no
        // error status is sent.
        try {
            // creating otp for windows agent flow.
            if (platform == 1) {
                // Creating OTP and responding to agent with the OTP.
                createOtpForWindows(response, resourceId, serialNumber, udid, customerId);
            } // downloading mobile.config for macos.
            else if (platform == 2) {
                sendMdmMacMobileConfig(response, serialNumber, udid, customerId);
            }
        } catch (Exception e) {
            String message = MessageFormat.format("Exception while handling automatic UEM Enrollment: Platform: {0} resourceId : {1}, Serial Number: {2}, Udid: {3}, CustomerId: {4}",
                    platform, resourceId, serialNumber, udid, customerId);
            logger.log(Level.SEVERE, message, e);
            // Once body bytes have been written and the stream closed, the response is committed,
            // and sendError would throw IllegalStateException, so it is skipped.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

    }

    /**
     * Looks up the managed computer for the resource id, stores a fresh OTP on its record through
     * the handler, and replies with the OTP and the customer id that the handler returns.
     */
    private void createOtpForWindows(HttpServletResponse servletResponse, Long resourceId, String serialNumber, String udid, long customerId) throws Exception {
        logger.log(Level.INFO, "Creating OTP for windows device: Resource Id: {0}, Serial Number: {1}, Udid: {2}, CustomerId: {3}", new Object[]{resourceId, serialNumber, udid, customerId});
        Criteria resourceIdCriteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

        WindowsModernMgmtHandler windowsModernMgmtHandler = new WindowsModernMgmtHandler(ModernMgmtHandler.RESOURCE_MANAGED);
        JSONObject windowsDeviceDetails = windowsModernMgmtHandler.getModernMgmtCompatibleResources(resourceIdCriteria);

        // An empty result means no managed computer matched the id, which is answered with 400
        // rather than 500.
        if (windowsDeviceDetails.length() != 0) {
            logger.log(Level.INFO, "Managed Computer details available: Resource Id: {0}, Serial Number: {1}, Udid: {2}, CustomerId: {3}", new Object[]{resourceId, serialNumber, udid, customerId});

            // Generating OTP
            String otp = new BigInteger(32, new SecureRandom()).toString(16);

            // Setting otp value in the first matching device's details
            Iterator<String> windowsDeviceIter = windowsDeviceDetails.keys();
            // Only the entry that the iterator returns first is edited. Any other matched entries
            // are passed on unchanged.
            String windowsDevice = windowsDeviceIter.next();
            JSONObject windowsDeviceDetailsJson = windowsDeviceDetails.getJSONObject(windowsDevice);
            // The nested object from getJSONObject is the one stored in windowsDeviceDetails, so
            // these puts change the object handed to the handler below.
            windowsDeviceDetailsJson.put("force_otp_regeneration", true);
            // The OTP comes from 32 random bits printed as lowercase hex without leading zeros, so
            // its length ranges from 1 to 8 characters; for example, 0x0000ff12 gives "ff12".
            windowsDeviceDetailsJson.put("otp", otp);

            JSONObject jsonObject = windowsModernMgmtHandler.modernMgmtCapableResourceManaged(windowsDeviceDetails);
            // A missing or non-boolean isSuccessfull key counts as failure.
            Boolean isOtpEnrollmentSuccess = jsonObject.optBoolean("isSuccessfull", false);
            if (isOtpEnrollmentSuccess) {
                UemEcOneLineLogger.logDeviceEvent(UemEcLogDeviceEvent.WINDOWS_OTP_CREATED, Level.INFO, serialNumber, udid, resourceId, -1L);
                // Sending JSON object response to agent with OTP and UEM customer id.
                logger.log(Level.INFO, "OTP successfully created for the windows device: Resource Id: {0}, Serial Number: {1}, Udid: {2}, CustomerId: {3}", new Object[]{resourceId, serialNumber, udid, customerId});
                JSONObject responseToAgent = new JSONObject();
                responseToAgent.put("OTP", otp);
                // getLong throws if customer_id is missing. Nothing has been written at that
                // point, so doPost can still send a 500.
                responseToAgent.put("CUSTOMER_ID", jsonObject.getLong("customer_id"));
                // The body is raw UTF-8 JSON with no content type set.
                OutputStream outputStream = servletResponse.getOutputStream();
                outputStream.write(responseToAgent.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            } else {
                UemEcOneLineLogger.logDeviceEvent(UemEcLogDeviceEvent.WINDOWS_OTP_CREATION_FAILED, Level.INFO, serialNumber, udid, resourceId, -1L);
                logger.log(Level.SEVERE, "Unable to get OTP for MDM for: Resource Id: {0}, Serial Number: {1}, Udid: {2}, CustomerId: {3}", new Object[]{resourceId, serialNumber, udid, customerId});
                servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            logger.log(Level.SEVERE, "There's no matching managed computer details found for the given resource id: {0} Serial Number: {1}, Udid: {2}, CustomerId: {3}", new Object[]{resourceId, serialNumber, udid, customerId});
            servletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Asks the modern management API for a Base64 profile using the serial, UDID and customer id,
     * then decodes it and sends it as a download.
     */
    private void sendMdmMacMobileConfig(HttpServletResponse response, String serialNumber, String udid, long customerId) throws Exception {
        JSONObject requestParams = new JSONObject();
        requestParams.put("SERIAL_NUMBER", serialNumber);
        requestParams.put("UDID", udid);
        requestParams.put("CUSTOMER_ID", customerId);

        logger.log(Level.INFO, "Getting Mobile config from MDM for: {0}, {1}, {2}", new Object[]{serialNumber, udid, customerId});
        JSONObject responseJson = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_MAC_MOBILE_CONFIG, requestParams);
        // getBoolean throws if IS_SUCCESS is absent or not a boolean, and that exception reaches
        // doPost's catch.
        if (responseJson.getBoolean("IS_SUCCESS")) {
            logger.log(Level.INFO, "Successfully obtained Mobile config from MDM for: {0}, {1}, {2}", new Object[]{serialNumber, udid, customerId});
            String mobileConfigEncodedContent = responseJson.getString("MOBILE_CONFIG");
            // Invalid Base64 makes the decoder throw IllegalArgumentException before any header or
            // byte is written, so a 500 can still be sent.
            byte[] mobileConfig = Base64.getDecoder().decode(mobileConfigEncodedContent);

            // This media type and the attachment header tell the client that the body is an Apple
            // configuration profile to be saved as mdm.mobileconfig.
            response.setContentType("application/x-apple-aspen-config");
            response.setHeader("Content-Disposition", "attachment;filename=mdm.mobileconfig"); // No I18N
            OutputStream os = response.getOutputStream();
            os.write(mobileConfig);
            os.flush();
            os.close();
            // -1 stands in both id slots because this path has no resource id.
            UemEcOneLineLogger.logDeviceEvent(UemEcLogDeviceEvent.MAC_MOBILE_CONFIG_DOWNLOAD_SUCCESS, Level.INFO, serialNumber, udid, -1L, -1L);
            logger.log(Level.INFO, "Successfully sent Mobile config for: {0}, {1}, {2}", new Object[]{serialNumber, udid, customerId});
        } else {
            UemEcOneLineLogger.logDeviceEvent(UemEcLogDeviceEvent.MAC_MOBILE_CONFIG_DOWNLOAD_FAILED, Level.INFO, serialNumber, udid, -1L, -1L);
            logger.log(Level.SEVERE, "Unable to get Mobile config from MDM for: {0}, {1}, {2}", new Object[]{serialNumber, udid, customerId});
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * GenericServlet does no dispatch by HTTP method, so every request, whatever its method,
     * reaches doPost. A non-HTTP request fails the cast with ClassCastException.
     */
    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        doPost((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
    }

}
