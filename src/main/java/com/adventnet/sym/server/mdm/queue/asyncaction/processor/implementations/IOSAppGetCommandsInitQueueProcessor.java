/*
 * Handles an iOS app get-commands initialisation message. It splits the given resources by agent
 * type and stamps a last-command-added time on every device in both groups. For iOS devices with
 * the agent installed, it adds the default app configuration and then sends a notification. On
 * success the elapsed time is logged, and any exception is logged and swallowed.
 */
package com.adventnet.sym.server.mdm.queue.asyncaction.processor.implementations;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.iosnativeapp.IosNativeAppHandler;
import com.adventnet.sym.server.mdm.queue.asyncaction.processor.AsyncActionQueueProcessor;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IOSAppGetCommandsInitQueueProcessor implements AsyncActionQueueProcessor {

    private static Logger LOGGER = Logger.getLogger("MDMLogger");

    @Override
    public void processMessage(JSONObject inputJSON)  {
        try {
            Long startTime = System.currentTimeMillis();
            // The payload must carry a resourceList array; without one, getJSONArray throws and
            // none of the steps below run.
            List resourceList = JSONUtil.convertJSONArrayToList(inputJSON.getJSONArray("resourceList"));
            Map<Integer, List<Long>> agentTypeMap = ManagedDeviceHandler.getInstance().getAgentType(resourceList);
            List<Long> macOSResourceList = new ArrayList<>();
            List<Long> iOSResourceList = new ArrayList<>();
            for (Map.Entry<Integer, List<Long>> entry : agentTypeMap.entrySet()) {
                Integer agentType = entry.getKey();
                List<Long> resList = entry.getValue();
                // Resources with agent type 1 go to the iOS list and those with type 8 to the
                // macOS list; resources with any other agent type are dropped.
                if (agentType == 1) {
                    iOSResourceList.addAll(resList);
                } else if (agentType == 8) {
                    macOSResourceList.addAll(resList);
                }
            }
            List<Long> appleDevices = new ArrayList<>();
            appleDevices.addAll(iOSResourceList);
            appleDevices.addAll(macOSResourceList);
            // Both groups get one shared timestamp taken at this call, not startTime.
            IosNativeAppHandler.updateIosAgentLastCommandAddedTime(appleDevices, System.currentTimeMillis());
            // Only the iOS group is checked for an installed agent, so macOS devices receive the
            // timestamp but no configuration or notification.
            List<Long> iosAgentInstalledDevices = IosNativeAppHandler.getIosAgentInstalledDevices(iOSResourceList);
            if(iosAgentInstalledDevices.size() > 0) {
                DeviceCommandRepository.getInstance().addMDMDefaultAppConfiguration(iosAgentInstalledDevices);
                // The notification is sent after the configuration has been added, for the same
                // device list.
                NotificationHandler.getInstance().SendNotification(iosAgentInstalledDevices, 1);
            }
            LOGGER.log(Level.INFO, "IOSAppGetCommandsInitQueueProcessor : Processing completed in {0} ms", (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "IOSAppGetCommandsInitQueueProcessor : Exception in processing iOS GetCommands init queue processing",e);
        }
    }
}
