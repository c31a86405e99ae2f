package com.adventnet.sym.webclient.mdm;

import com.adventnet.sym.server.mdm.PlistWrapper;
import com.adventnet.sym.server.mdm.queue.MDMQueueConstants;
import com.adventnet.sym.server.mdm.util.MDMiOSEntrollmentUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.servlets.DeviceRequestServlet;
import com.me.mdm.agent.util.AppleCheckinQueueUtil;
import com.me.mdm.server.enrollment.MDMEnrollmentHandler;
import com.me.mdm.webclient.filter.AuthenticationHandlerUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The check-in service of Apple devices (the CheckInURL of their MDM payload). The device sends a property list
 * whose MessageType is Authenticate, TokenUpdate or CheckOut, with its UDID, for the enrollment request the erid
 * parameter names (MDMEnrollmentHandler.fetcherid). Each message goes, with the platform the servlet serves
 * (getDevicePlatform), the customer of the enrollment request and the time it came, to its check-in processor
 * (AppleCheckinQueueUtil) as an Apple check-in queue data, and the device gets an empty 200. A body without a
 * UDID, another message type or a request without an erid is answered 400, an erid of no enrollment request 403.
 * The tree holds no processor of the MDM data queue the check-ins would wait in, so the servlet hands each one on
 * at once, as that queue would.
 */
public class IOSCheckInServlet extends DeviceRequestServlet {

    protected String className = "IOSCheckInServlet";
    protected String devicePlatform = "iOS";
    protected Logger checkinLogger = Logger.getLogger("MDMCheckinLogger");

    /** The platform the check-ins of this servlet come from, as the check-in processors get it. */
    protected String getDevicePlatform() {
        return devicePlatform;
    }

    /** The check-in message types this servlet hands on. */
    protected List<String> getSupportedMessageTypes() {
        return Arrays.asList("Authenticate", "TokenUpdate", "CheckOut");
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        processCheckin(request, response, deviceRequest);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        processCheckin(request, response, deviceRequest);
    }

    protected void processCheckin(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws IOException {
        String body = deviceRequest == null || deviceRequest.deviceRequestData == null ? "" : String.valueOf(deviceRequest.deviceRequestData);
        HashMap hashPlist = body.trim().isEmpty() ? new HashMap() : PlistWrapper.getHashFromPlist(AuthenticationHandlerUtil.sanitizeXML(body));
        String messageType = (String) hashPlist.get("MessageType");
        String udid = (String) hashPlist.get("UDID");
        Long erid;
        try {
            erid = MDMEnrollmentHandler.fetcherid(request);
        } catch (NumberFormatException ex) {
            erid = null;
        }
        if (udid == null || messageType == null || !getSupportedMessageTypes().contains(messageType) || erid == null) {
            checkinLogger.log(Level.WARNING, "{0}: check-in {1} of {2} for enrollment request {3} refused", new Object[]{className, messageType, udid, erid});
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        Long customerId = MDMiOSEntrollmentUtil.optCustomerIdForErid(erid, null);
        if (customerId == null) {
            checkinLogger.log(Level.WARNING, "{0}: check-in {1} of {2} names no enrollment request ({3})", new Object[]{className, messageType, udid, erid});
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        JSONObject deviceJSON = new JSONObject();
        deviceJSON.put("ENROLLMENT_REQUEST_ID", String.valueOf(erid));
        deviceJSON.put("platform", getDevicePlatform());
        long postTime = System.currentTimeMillis();
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = customerId + "-" + udid + "-" + postTime + ".txt";
        queueData.postTime = postTime;
        queueData.queueData = body;
        queueData.customerID = customerId;
        queueData.queueDataType = MDMQueueConstants.APPLE_CHECKIN_QUEUE_TYPE;
        queueData.queueExtnTableData = new HashMap<String, Object>();
        queueData.queueExtnTableData.put("CUSTOMER_ID", customerId);
        checkinLogger.log(Level.INFO, "{0}: {1} check-in {2} of {3} for enrollment request {4}", new Object[]{className, getDevicePlatform(), messageType, udid, erid});
        AppleCheckinQueueUtil.processCheckinQueue(messageType, deviceJSON, hashPlist, queueData);
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
