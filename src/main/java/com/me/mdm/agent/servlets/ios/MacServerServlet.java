package com.me.mdm.agent.servlets.ios;

import com.adventnet.sym.server.mdm.PlistWrapper;
import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.servlets.DeviceRequestServlet;
import com.me.mdm.server.command.CommandStatusHandler;
import com.me.mdm.server.ios.error.IOSErrorStatusHandler;
import com.me.mdm.server.location.lostmode.LostModeDataHandler;
import com.me.mdm.webclient.filter.AuthenticationHandlerUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The server service (the ServerURL of the MDM payload) of macOS devices; it reads nothing of one platform, so it
 * serves any Apple device. The device PUTs a property list with its UDID and the Status of the command it answers
 * (CommandUUID), or Idle when it answers none. A device that is not managed is answered 401, a body without UDID or
 * Status 400. Each request counts as the device's contact. An Acknowledged or Error answer ends the command for the
 * device (it leaves the device's pending commands, and is recorded as succeeded, or as failed with the device's
 * error); a NotNow answer leaves it pending. The tree holds no processor of the answers' data (the MDM data queue
 * has none), so the data an answer carries is not read further. The device then gets its next pending command of
 * the device channel (command repository type 1), or an empty 200 when it has none.
 * A command whose type (MdCommands.COMMAND_TYPE, its UUID up to the first ';') has a query creator
 * (CommandQueryCreator, QUERY_CREATORS) is built by it; a command it cannot build leaves the device's pending
 * commands. Any other command is sent as the bare request of its type under its own CommandUUID: a request type with
 * no parameter (e.g. DeviceInformation) works as it is, a device answers the others with an error, which ends them.
 */
public class MacServerServlet extends DeviceRequestServlet {

    protected String className = "MacServerServlet";
    protected Logger serverLogger = Logger.getLogger("MDMDeviceDataLogger");

    static final int DEVICE_CHANNEL_REPOSITORY = 1;

    /** The query creator of each command type whose command needs more than its request type, by class name. */
    private static final Map<String, String> QUERY_CREATORS = new HashMap<>();

    static {
        String generators = "com.me.mdm.server.command.ios.QueryGenerator.";
        QUERY_CREATORS.put("ScepPreCertList", generators + "ScepPreCertListCmdQueryGenerator");
        QUERY_CREATORS.put("ScepPostCertList", generators + "ScepPostCertListCmdQueryGenerator");
        QUERY_CREATORS.put("ReturnToService", generators + "ReturnToServiceQueryGenerator");
        QUERY_CREATORS.put("OrganizationInfo", generators + "OrganizationSettingQueryGenerator");
        QUERY_CREATORS.put("RemoveRestrictOSUpdate", generators + "IOSRemoveRestOSUpdateQueryGenerator");
        QUERY_CREATORS.put("PatchMgmtScheduleOsUpdate", generators + "PatchMgmtScheduleOsUpdateQueryGenerator");
        QUERY_CREATORS.put("PatchMgmtOsUpdateStatus", generators + "PatchMgmtOsUpdateStatusQueryGenerator");
        QUERY_CREATORS.put("InitialDeclarativeManagement", generators + "AppleDeclarativeManagementQueryGenerator");
        QUERY_CREATORS.put("SyncDeclarativeManagement", generators + "AppleDeclarativeManagementQueryGenerator");
        QUERY_CREATORS.put("SyncCustomDeclarativeManagement", generators + "AppleDeclarativeManagementQueryGenerator");
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        handleServerServlet(request, response, deviceRequest);
    }

    /**
     * The server service of a device with several users (Shared iPad): its users' requests come on their channels
     * as a macOS device's do, and are handled the same way.
     */
    protected void handleMultiUserServerServlet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        handleServerServlet(request, response, deviceRequest);
    }

    /**
     * A request on a user's channel (the property list carries the UserID) ends the command it answers like the
     * device channel's; the tree holds no commands for a user's channel, so it gets an empty 200.
     */
    protected void handleServerServlet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        String body = deviceRequest == null || deviceRequest.deviceRequestData == null ? "" : String.valueOf(deviceRequest.deviceRequestData);
        HashMap hashPlist = body.trim().isEmpty() ? new HashMap() : PlistWrapper.getHashFromPlist(AuthenticationHandlerUtil.sanitizeXML(body));
        String udid = (String) hashPlist.get("UDID");
        String status = (String) hashPlist.get("Status");
        if (udid == null || status == null) {
            serverLogger.log(Level.WARNING, "{0}: request without UDID or Status refused", className);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid);
        if (resourceID == null) {
            serverLogger.log(Level.WARNING, "{0}: {1} is no managed device", new Object[]{className, udid});
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        MDMUtil.addOrupdateAgentLastContact(resourceID, System.currentTimeMillis(), null, null, 0L, "");
        String commandUUID = (String) hashPlist.get("CommandUUID");
        serverLogger.log(Level.INFO, "{0}: {1} answered {2} to {3}", new Object[]{className, udid, status, commandUUID});
        if (commandUUID != null && ("Acknowledged".equals(status) || "Error".equals(status) || "CommandFormatError".equals(status))) {
            endCommand(udid, resourceID, commandUUID, status, body);
        }
        if (hashPlist.get("UserID") != null) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        DeviceCommand nextCommand = DeviceCommandRepository.getInstance().getDeviceCommandFromCache(udid, DEVICE_CHANNEL_REPOSITORY);
        if (nextCommand == null || "NotNow".equals(status) && nextCommand.commandUUID.equals(commandUUID)) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        String commandQuery = createCommandQuery(nextCommand, udid, resourceID, deviceRequest);
        if (commandQuery == null) {
            serverLogger.log(Level.SEVERE, "{0}: {1} cannot be built for {2}; it is dropped", new Object[]{className, nextCommand.commandUUID, udid});
            DeviceCommandRepository.getInstance().clearCommandFromDevice(udid, resourceID, nextCommand.commandUUID, DEVICE_CHANNEL_REPOSITORY);
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        serverLogger.log(Level.INFO, "{0}: {1} sent to {2}", new Object[]{className, nextCommand.commandUUID, udid});
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/xml; charset=UTF-8");
        response.getWriter().write(commandQuery);
    }

    /** The command's property list: by the query creator of its type, else the bare request of its type; null when it cannot be built. */
    private String createCommandQuery(DeviceCommand command, String udid, Long resourceID, DeviceRequest deviceRequest) {
        String creatorClass = QUERY_CREATORS.get(command.commandType);
        if (creatorClass == null) {
            IOSCommandPayload commandPayload = PayloadHandler.createCommandPayload(command.commandType);
            commandPayload.setCommandUUID(command.commandUUID, false);
            return commandPayload.toString();
        }
        try {
            CommandQueryCreator creator = (CommandQueryCreator) Class.forName(creatorClass).getDeclaredConstructor().newInstance();
            return creator.createCmdQuery(command, udid, resourceID, deviceRequest == null ? new HashMap() : deviceRequest.requestMap);
        } catch (Exception ex) {
            serverLogger.log(Level.SEVERE, className + ": cannot build " + command.commandUUID, ex);
            return null;
        }
    }

    /**
     * Drops the command from the device's pending commands; its latest entry becomes succeeded (2) when acknowledged,
     * else failed (0) with the device's error as its remark. A refused EnableLostMode or DisableLostMode leaves the device
     * in the lost mode of its last acknowledged lost mode command (off, 3, when it acknowledged none).
     */
    private void endCommand(String udid, Long resourceID, String commandUUID, String status, String body) {
        Long commandID = DeviceCommandRepository.getInstance().getCommandID(commandUUID);
        if (commandID == null) {
            serverLogger.log(Level.WARNING, "{0}: {1} answered the unknown command {2}", new Object[]{className, udid, commandUUID});
            return;
        }
        DeviceCommandRepository.getInstance().clearCommandFromDevice(udid, resourceID, commandUUID, DEVICE_CHANNEL_REPOSITORY);
        boolean acknowledged = "Acknowledged".equals(status);
        JSONObject statusJSON = CommandStatusHandler.getRecentCommandInfo(resourceID, commandID);
        if (statusJSON.has("COMMAND_HISTORY_ID")) {
            statusJSON.put("COMMAND_STATUS", acknowledged ? 2 : 0);
            statusJSON.put("REMARKS", acknowledged ? "dc.mdm.general.command.succeeded"
                    : new IOSErrorStatusHandler().getIOSErrors(commandUUID, body, status).optString("LocalizedRemarks"));
            CommandStatusHandler.populateCommandStatus(statusJSON);
        }
        String commandType = commandUUID.split(";")[0];
        if (!acknowledged && ("EnableLostMode".equals(commandType) || "DisableLostMode".equals(commandType))) {
            LostModeDataHandler lostMode = new LostModeDataHandler();
            lostMode.setLostModeTrackingStatus(Collections.singletonList(resourceID), lostMode.getLastAcknowledgedLostModeStatus(resourceID));
        }
    }
}
