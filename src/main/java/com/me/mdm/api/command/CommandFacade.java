/*
 * Turns MDM API requests into device commands. Bulk actions start from the action name in the path
 * and the device ids in the body. executeBulkDeviceCommand narrows those ids to managed devices of
 * the customer and hands them to the action's invoker, which can then use
 * getPlatformBasedCommandName, addApplicalDeviceIdsToList and the send methods here. Every send
 * goes through sendCommand, which adds one command to the repository, assigns it to the devices,
 * records it in each device's history for the user, and wakes the devices. Customer ids fall back
 * to the default customer when the request carries none, and every storage failure is reported as
 * COM0004.
 */
package com.me.mdm.api.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.command.DeviceInvCommandHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.command.actioncommands.ActionCommandsInvoke;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.EnrollmentFacade;
import com.me.mdm.server.location.lostmode.LostModeDataHandler;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device commands of the MDM API: bulk device actions (the path's action name, the body's devices),
 * the per-platform command each action sends, the lost mode and clear-app-data commands, inventory scans
 * and the user of a staged device.
 * A command is sent by adding it to the command repository for the devices (MdCommandsToDevice), recording
 * it as initiated by the user in each device's command history (CommandHistory) and waking the devices of
 * its platform; the devices fetch it on their next contact.
 */
public class CommandFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    /** Platform types of ManagedDevice.PLATFORM_TYPE. */
    private static final int IOS = 1;
    private static final int ANDROID = 2;
    private static final int WINDOWS = 3;

    /** The devices of one platform that an action is meant for. */
    public static class DevicePlatfromCommandModel {
        private final int platform;
        /**
         * A raw collection of device ids for one platform; addApplicalDeviceIdsToList treats null
         * as no devices.
         */
        private final Collection devices;
        private final String commandName;
        private final Long customerId;

        public DevicePlatfromCommandModel(int platform, Collection devices, String commandName, Long customerId) {
            this.platform = platform;
            this.devices = devices;
            this.commandName = commandName;
            this.customerId = customerId;
        }

        public int getPlatform() {
            return this.platform;
        }

        public Collection getDevices() {
            return this.devices;
        }

        public String getCommandName() {
            return this.commandName;
        }

        public Long getCustomerId() {
            return this.customerId;
        }
    }

    /** The action named by the path (actions/{action_name}), given as resource_identifier.action_id. */
    public String getCommandNameFromAPIRequest(APIRequest apiRequest) {
        // Builds the whole request JSON only to read the path ids: /actions/restart gives the
        // segment "actions" minus its s, so the name is found under action_id as "restart".
        JSONObject header = apiRequest.toJSONObject().optJSONObject("msg_header");
        JSONObject resourceIdentifier = header == null ? null : header.optJSONObject("resource_identifier");
        Object action = resourceIdentifier == null ? null : resourceIdentifier.opt("action_id");
        // An action name that parses as a number arrives as a Long, and toString turns it back
        // into text here.
        if (action == null || action.toString().trim().isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"action_name"});
        }
        return action.toString().trim();
    }

    /**
     * Runs the action of the request ("Command") on the body's devices that are managed devices of the
     * customer, through the action's invoker. The body's keys are handed on as they are, with Command,
     * user_id, customer_id and valid_devices.
     */
    public void executeBulkDeviceCommand(JSONObject request) {
        // getString throws when the request has no Command, so the caller must set it before
        // calling.
        String commandName = request.getString("Command");
        JSONObject body = request.optJSONObject("msg_body");
        if (body == null) {
            body = new JSONObject();
        }
        Long customerId = getCustomerId(request);
        Long userId = APIUtil.getUserID(request);
        // Ids may be numbers or numeric strings: [12, "13"] gives [12, 13]; a non-numeric id
        // throws NumberFormatException out of this method.
        List<Long> devices = toLongList(body.opt("devices"));
        if (devices.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"devices"});
        }
        ArrayList<Long> validDevices = getManagedDevicesOfCustomer(devices, customerId);
        if (validDevices.isEmpty()) {
            // Reports the ids exactly as sent, so the caller sees which request asked for devices
            // that are not managed devices of this customer.
            throw new APIHTTPException("COM0008", new Object[]{devices});
        }
        // Body keys are copied first and the four keys below are put afterwards, so a body key
        // named Command, user_id, customer_id or valid_devices is replaced by the server's value.
        HashMap commandDetails = new HashMap(body.toMap());
        commandDetails.put("Command", commandName);
        commandDetails.put("user_id", userId);
        commandDetails.put("customer_id", customerId);
        commandDetails.put("valid_devices", validDevices);
        LOGGER.log(Level.INFO, "Bulk action {0} for devices {1} of customer {2}", new Object[]{commandName, validDevices, customerId});
        ActionCommandsInvoke.getInstance(commandName).invoke(commandDetails);
    }

    /** The device command each platform takes for the action; a platform not listed takes none. */
    public HashMap<Integer, String> getPlatformBasedCommandName(String commandName) {
        HashMap<Integer, String> commandMap = new HashMap<Integer, String>();
        // A null name throws NullPointerException from the switch. The API action names and the
        // device command names both map here, so "restart" and "RestartDevice" give the same map.
        switch (commandName) {
            case "restart":
            case "RestartDevice":
                commandMap.put(IOS, "RestartDevice");
                commandMap.put(ANDROID, "RestartDevice");
                commandMap.put(WINDOWS, "RestartDevice");
                break;
            case "shutdown":
            case "ShutDownDevice":
                commandMap.put(IOS, "ShutDownDevice");
                // Shutdown has no Windows entry, so Windows devices get no shutdown command.
                commandMap.put(ANDROID, "ShutDownDevice");
                break;
            case "enable_lost_mode":
                commandMap.put(IOS, "EnableLostMode");
                commandMap.put(ANDROID, "EnableLostMode");
                commandMap.put(WINDOWS, "EnableLostMode");
                break;
            case "disable_lost_mode":
                commandMap.put(IOS, "DisableLostMode");
                commandMap.put(ANDROID, "DisableLostMode");
                commandMap.put(WINDOWS, "DisableLostMode");
                break;
            case "clear_app_data":
                commandMap.put(ANDROID, "ClearAppData");
                break;
            default:
                LOGGER.log(Level.SEVERE, "No device command for the action {0}", commandName);
                // An action with no mapping is a server-side gap rather than bad input, so it is
                // reported as COM0004.
                throw new APIHTTPException("COM0004");
        }
        return commandMap;
    }

    /**
     * Adds the model's devices (those of its platform) to the list the command goes to and to the list of
     * all devices the action reached. No devices of the platform adds none.
     */
    public void addApplicalDeviceIdsToList(DevicePlatfromCommandModel model, List toSendCommandList, List allPlatformSuccessList) {
        if (model.getDevices() == null) {
            return;
        }
        // The send list takes every device, repeats included, while the success list skips a
        // device it already holds, so a device reached through several platform models appears
        // there once.
        for (Object device : model.getDevices()) {
            toSendCommandList.add(device);
            if (!allPlatformSuccessList.contains(device)) {
                allPlatformSuccessList.add(device);
            }
        }
    }

    /** Sends EnableLostMode to the request's devices (devices, PLATFORM_TYPE) and marks them in lost mode. */
    public void sendEnableLostModeCommand(JSONObject request, Long customerId, Long userId) {
        List<Long> devices = toLongList(request.opt("devices"));
        // With no PLATFORM_TYPE the platform is -1, and sendCommand then wakes the devices without
        // naming a platform.
        sendCommand("EnableLostMode", devices, request.optInt("PLATFORM_TYPE", -1), customerId, userId);
        // Runs only when sendCommand returns, since a send failure throws COM0004 first; an empty
        // device list sends nothing but still reaches this call.
        new LostModeDataHandler().setLostModeTrackingStatus(devices, 1);
    }

    /** Sends DisableLostMode to the request's devices (devices, PLATFORM_TYPE) and marks their lost mode off. */
    public void sendDisableLostModeCommand(JSONObject request, Long customerId, Long userId) {
        List<Long> devices = toLongList(request.opt("devices"));
        sendCommand("DisableLostMode", devices, request.optInt("PLATFORM_TYPE", -1), customerId, userId);
        // Same order as enabling: the status is set only after the command has been sent without
        // error.
        new LostModeDataHandler().setLostModeTrackingStatus(devices, 3);
    }

    /**
     * Sends the clear-app-data command (msg_body.command_name) to the devices; only Android devices take it.
     */
    public void validateAndExecuteClearAppDataCommand(JSONObject request, Long customerId, List toSendCommandList, Long userId, int platform, HashMap details) {
        // The platform is checked before anything is read or sent, so a non-Android request fails
        // with COM0015 and sends nothing.
        if (platform != ANDROID) {
            throw new APIHTTPException("COM0015", new Object[]{"clear_app_data"});
        }
        JSONObject body = request.optJSONObject("msg_body");
        // With no body or no command_name the command is ClearAppData; the details map is only
        // logged, never sent.
        String commandName = body == null ? "ClearAppData" : body.optString("command_name", "ClearAppData");
        LOGGER.log(Level.INFO, "Clear app data for {0}: {1}", new Object[]{toSendCommandList, details});
        sendCommand(commandName, toLongList(toSendCommandList), platform, customerId, userId);
    }

    /** Sends the inventory scan to the devices, each platform's devices woken on their own. */
    public void scanDevices(List resourceList, Long customerId, Long userId) {
        if (resourceList == null || resourceList.isEmpty()) {
            LOGGER.log(Level.INFO, "No devices to scan for customer {0}", customerId);
            return;
        }
        // Groups the resources by platform so that each platform's devices are woken with their
        // own notification.
        HashMap platformDevices = com.adventnet.sym.server.mdm.core.ManagedDeviceHandler.getInstance().getPlatformBasedMemberId(resourceList);
        for (Object platform : platformDevices.keySet()) {
            if (platform == null) {
                continue;
            }
            // The key is cast to Integer, so the grouping must key by Integer platform; a value
            // that is neither a JSONArray nor a Collection becomes an empty list and sends
            // nothing.
            sendCommand("AssetScan", toLongList(platformDevices.get(platform)), (Integer) platform, customerId, userId);
        }
    }

    /**
     * Gives the staged device of the path (device_id) to the managed user of the body (user_id, or the
     * email_address or user_name of a managed user of the customer).
     */
    public void assignUser(JSONObject request) {
        try {
            Long deviceId = APIUtil.getResourceID(request, "device_id");
            Long customerId = getCustomerId(request);
            JSONObject body = request.optJSONObject("msg_body");
            // getResourceID gives -1 for a missing device_id; when both device_id and body are
            // missing, the error names device_id.
            if (deviceId == -1L || body == null) {
                throw new APIHTTPException("COM0005", new Object[]{deviceId == -1L ? "device_id" : "user"});
            }
            // The device must be a managed device of this customer; one of another customer
            // answers COM0008 just as an unknown id does.
            if (getManagedDevicesOfCustomer(java.util.Collections.singletonList(deviceId), customerId).isEmpty()) {
                throw new APIHTTPException("COM0008", new Object[]{deviceId});
            }
            Long managedUserId = findManagedUser(body, customerId);
            if (managedUserId == null) {
                // Names the email address, else the user name, else an empty string when the body
                // held only a user_id.
                throw new APIHTTPException("COM0008", new Object[]{body.optString("email_address", body.optString("user_name"))});
            }
            EnrollmentFacade.setDevicesUser(Collections.singletonList(deviceId), managedUserId);
            LOGGER.log(Level.INFO, "Staged device {0} assigned to managed user {1}", new Object[]{deviceId, managedUserId});
        } catch (APIHTTPException ex) {
            // Rethrown as is, so its own code reaches the caller instead of being turned into
            // COM0004 below.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, including JSON type errors in the body, ends here as COM0004.
            LOGGER.log(Level.SEVERE, "Exception in assignUser", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    private Long findManagedUser(JSONObject body, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // Only one way to find the user is used, in this order: user_id, then email_address, then
        // user_name narrowed by domain_name when that is given.
        if (body.has("user_id")) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), body.getLong("user_id"), QueryConstants.EQUAL));
        } else if (body.has("email_address")) {
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), body.getString("email_address"), QueryConstants.EQUAL, false));
        } else if (body.has("user_name")) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), body.getString("user_name"), QueryConstants.EQUAL, false));
            if (body.has("domain_name")) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), body.getString("domain_name"), QueryConstants.EQUAL, false));
            }
        } else {
            return null;
        }
        // The ids list always holds -1, so the IN list is never empty; when several users match,
        // the first row the iterator gives wins.
        DataObject users = DataAccess.get("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), managedUserIds(criteria).toArray(), QueryConstants.IN));
        Iterator rows = users.getRows("ManagedUser");
        return rows.hasNext() ? (Long) ((Row) rows.next()).get("MANAGED_USER_ID") : null;
    }

    private List<Long> managedUserIds(Criteria criteria) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Resource"));
        // The join is needed because the criteria can name ManagedUser.EMAIL_ADDRESS. It pairs
        // each Resource with the ManagedUser of the same id, so the RESOURCE_ID read below is also
        // the managed user id.
        query.addJoin(new com.adventnet.ds.query.Join("Resource", "ManagedUser", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_USER_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedUser", "MANAGED_USER_ID"));
        query.setCriteria(criteria);
        List<Long> ids = new ArrayList<Long>();
        ids.add(-1L);
        Iterator rows = DataAccess.get(query).getRows("Resource");
        while (rows.hasNext()) {
            ids.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
        }
        return ids;
    }

    /** The ones among the resources that are managed devices (status 2) of the customer. */
    private ArrayList<Long> getManagedDevicesOfCustomer(List<Long> resourceIds, Long customerId) {
        ArrayList<Long> managed = new ArrayList<Long>();
        try {
            com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ManagedDevice"));
            query.addJoin(new com.adventnet.ds.query.Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // Three conditions together: the id is in the list, its managed status is 2, and its
            // Resource belongs to the customer. Ids that miss any of them are dropped without an
            // error.
            query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            Iterator rows = DataAccess.get(query).getRows("ManagedDevice");
            while (rows.hasNext()) {
                managed.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the managed devices " + resourceIds, ex);
            throw new APIHTTPException("COM0004");
        }
        return managed;
    }

    /** Adds the command for the devices, records it in their history and wakes them; a failure is reported as COM0004. */
    private void sendCommand(String commandName, List<Long> devices, int platform, Long customerId, Long userId) {
        // Returns before a command is added, so an empty list creates no repository entry and
        // sends no notification.
        if (devices.isEmpty()) {
            return;
        }
        try {
            DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
            // A single command id is shared by every device, and the history rows below refer to
            // that same id.
            Long commandId = repository.addCommand(commandName);
            repository.assignCommandToDevices(commandId, devices);
            for (Long device : devices) {
                DeviceInvCommandHandler.getInstance().addOrUpdateCommandInitiatedCommandHistory(device, commandId, userId, commandName);
            }
            // A positive platform wakes only that platform's devices; 0 or -1, as from a missing
            // PLATFORM_TYPE, uses the call with no platform.
            if (platform > 0) {
                NotificationHandler.getInstance().SendNotification(devices, platform);
            } else {
                NotificationHandler.getInstance().SendNotification(devices);
            }
            LOGGER.log(Level.INFO, "Command {0} sent to {1} (customer {2}, user {3})", new Object[]{commandName, devices, customerId, userId});
        } catch (Exception ex) {
            // Steps already done before a failure, such as the added command or the history rows,
            // are not undone here.
            LOGGER.log(Level.SEVERE, "Cannot send " + commandName + " to " + devices, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    private static Long getCustomerId(JSONObject request) {
        Long customerId = APIUtil.optCustomerID(request);
        // A request with no customer id, which optCustomerID gives as -1, falls back to the
        // default customer.
        return customerId == -1L ? CustomerInfoUtil.getInstance().getDefaultCustomer() : customerId;
    }

    private static List<Long> toLongList(Object values) {
        List<Long> ids = new ArrayList<Long>();
        // Anything else, null or a plain string included, gives an empty list, which callers treat
        // as no devices.
        Iterable items = values instanceof JSONArray ? ((JSONArray) values).toList() : values instanceof Collection ? (Collection) values : null;
        if (items == null) {
            return ids;
        }
        for (Object item : items) {
            // A JSONArray converted by toList can hold a null for a JSON null; item.toString then
            // throws NullPointerException.
            ids.add(Long.valueOf(item.toString()));
        }
        return ids;
    }
}
