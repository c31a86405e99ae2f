package com.me.mdm.server.announcement.handler;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Distributes announcements to Android devices of the product's own agent: each announcement
 * collection is marked pending for the devices, as the agent's other installs are, and the devices
 * get the SyncAnnouncement command, which makes the agent fetch its announcements, and a wake-up.
 */
public class AndroidAnnouncementCommandTaskHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMProfileDistributionLog");

    public void executeInstallCommandForDevice(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        List resourceList = collectionCommandTaskData.getResourceList();
        List collectionList = collectionCommandTaskData.getCollectionList();
        LOGGER.log(Level.INFO, "Installing announcements {0} for the devices {1}", new Object[]{collectionList, resourceList});
        for (int i = 0; i < collectionList.size(); i++) {
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, (Long) collectionList.get(i), 18, "mdm.profile.distribution.waitingfordeviceinfo");
        }
        DeviceCommandRepository.getInstance().addAnnouncementSyncCommand(resourceList, 1);
        NotificationHandler.getInstance().SendNotification(resourceList, 2, NotificationHandler.BAL_PRIORITY);
    }
}
