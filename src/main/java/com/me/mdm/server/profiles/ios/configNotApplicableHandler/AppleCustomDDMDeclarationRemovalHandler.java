/*
 * For a collection that holds a custom DDM configuration profile, every given resource is reported
 * as not applicable to normal profile delivery. Those resources then get a custom declarative sync
 * command, a collection status with a "waiting for device info" remark, and a notification.
 * getNotApplicableDeviceList picks the resources and setNotApplicableStatus acts on them. Both
 * methods log and swallow exceptions, so a failed lookup yields an empty list and a failed push
 * leaves statuses unchanged.
 */
package com.me.mdm.server.profiles.ios.configNotApplicableHandler;

import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;
import com.me.mdm.server.notification.NotificationHandler;
import com.me.mdm.server.profiles.MDMCollectionNotApplicableListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppleCustomDDMDeclarationRemovalHandler implements MDMCollectionNotApplicableListener {
    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    @Override
    public List<Long> getNotApplicableDeviceList(List resourceList, Long collnId, List configIds, long customerId) {
        LOGGER.log(Level.INFO,"inside AppleCustomDDMDeclarationRemovalHandler...");
        List naList = new ArrayList();
        try {
            LOGGER.log(Level.INFO, "ResourceList : {0}, CollnId : {1}, ConfigIds : {2}, customerId : {3}", new Object[] {resourceList, collnId, configIds, customerId});
            // The decision rests on the collection id alone; configIds and customerId are only
            // logged, so the result is either all of resourceList or nothing.
            boolean isDDMCustomProfile = new DeclarativeManagementHandler().isDDMCustomConfigProfileFromCollnId(collnId);
            if(isDDMCustomProfile) {
                naList.addAll(resourceList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in AppleCustomDDMDeclarationRemovalHandler.getNotApplicableDeviceList()..", e);
        }
        return naList;
    }

    @Override
    public void setNotApplicableStatus(List resourceIDList, Long collnId) {
        try {
            if(!resourceIDList.isEmpty()) {
                // The whole list is pushed without first filtering for DDM-capable resources.
                new DeclarativeManagementHandler().pushAppleSyncDeclarativeManagementCommand(resourceIDList,"SyncCustomDeclarativeManagement");
                // The status update and the notification below run only if the push did not throw.
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceIDList, collnId, 18, "mdm.profile.distribution.waitingfordeviceinfo");
                NotificationHandler.getInstance().SendNotification(resourceIDList, 1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in setting the collection Status", e);
        }
    }
}
