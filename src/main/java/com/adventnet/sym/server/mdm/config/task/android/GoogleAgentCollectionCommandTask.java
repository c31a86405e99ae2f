/*
 * Turns each collection sub-task for this Android agent path into queue messages, handler calls,
 * direct status updates or log lines. Profile install and removal each build one BaseQueueData
 * with collection ids, resource ids, a command name and the customer id, and post it through
 * QueueHandler. App install, app uninstall and app-configuration work go to
 * GoogleAgentAppLicenseMgmtHandler; only installApp posts a message itself, the AppQueueData
 * returned by that handler. Data-usage profiles are marked with status 8 through
 * MDMCollectionStatusUpdate without any queue message. Blacklisting, announcements and schedule
 * configurations only write a log line.
 */
package com.adventnet.sym.server.mdm.config.task.android;

import com.adventnet.sym.server.mdm.apps.android.GoogleAgentAppLicenseMgmtHandler;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.task.AndroidCollectionCommandTask;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;
import com.me.mdm.googlemgmt.queue.QueueHandler;
import com.me.mdm.googlemgmt.queue.model.AppQueueData;
import com.me.mdm.googlemgmt.queue.model.BaseQueueData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class GoogleAgentCollectionCommandTask extends AndroidCollectionCommandTask {
    @Override
    public void installProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "****** Install Profile sub task initiated in GoogleAgentCollectionCommandTask: {0}", collectionCommandTaskData);

        // The task properties must carry this map keyed by scope number. A scope with no entry
        // falls back to an empty list, so the matching block below is skipped.
        Map<Integer, List<Long>> collectionIdsBasedOnScope = (Map<Integer, List<Long>>) collectionCommandTaskData.getTaskProperties().get("collectionIdsBasedOnScope");
        // Scope 0: collections not applicable to this platform
        List<Long> notApplicableCollnIds = collectionIdsBasedOnScope.getOrDefault(0, new ArrayList<>());
        // Each not-applicable collection is marked for every resource of the task with status 8
        // and the platform-not-supported remark key. This closes them out without sending any
        // command.
        if (!notApplicableCollnIds.isEmpty()) {
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(collectionCommandTaskData.getResourceList(), notApplicableCollnIds, 8, "dc.mdm.devicemgmt.not_supported_profile_platform");
        }
        // Scope 3: collections applicable to the resources
        List<Long> applicableCollnIds = collectionIdsBasedOnScope.getOrDefault(3, new ArrayList<>());
        if (!applicableCollnIds.isEmpty()) {
            // Resources are looked up for the first applicable collection only. That one list is
            // sent with every applicable collection id, so all of them go out together in a single
            // InstallProfile message.
            List<Long> applicableResources = (List<Long>) collectionCommandTaskData.getCollectionToApplicableResource().get(applicableCollnIds.get(0));
            // The message carries the collection ids, resource ids, command name and customer id,
            // and is posted only after every field is set.
            BaseQueueData queueData = new BaseQueueData();
            queueData.setCollectionIds(applicableCollnIds);
            queueData.setResourceIds(applicableResources);
            queueData.setCommandName("InstallProfile");
            queueData.setCustomerID(collectionCommandTaskData.getCustomerId());
            new QueueHandler().postDataToQueue(queueData);
        }
    }

    @Override
    public void uninstallProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "****** Uninstall Profile sub task initiated in AndroidGoogleAgentCollectionCommandTask: {0}", collectionCommandTaskData);
        // No scope filtering happens on removal. Every collection and every resource of the task
        // go into one RemoveProfile message.
        BaseQueueData queueData = new BaseQueueData();
        queueData.setCollectionIds(collectionCommandTaskData.getCollectionList());
        queueData.setResourceIds(collectionCommandTaskData.getResourceList());
        queueData.setCommandName("RemoveProfile");
        queueData.setCustomerID(collectionCommandTaskData.getCustomerId());
        new QueueHandler().postDataToQueue(queueData);
    }

    @Override
    public void installApp(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "****** Install App sub task initiated in GoogleAgentCollectionCommandTask: {0}", collectionCommandTaskData);
        // The handler builds the whole message from the task properties, so its contents are
        // decided there. This method only forwards the result to the queue.
        AppQueueData appQueueData = new GoogleAgentAppLicenseMgmtHandler().handleInstallApplication(collectionCommandTaskData.getTaskProperties());
        new QueueHandler().postDataToQueue(appQueueData);
        profileDistributionLog.log(Level.INFO, "****** Install App sub task completed in GoogleAgentCollectionCommandTask **********");
    }

    @Override
    public void uninstallApp(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "****** Uninstall App sub task initiated in GoogleAgentCollectionCommandTask :{0}", collectionCommandTaskData);
        // Uninstall is left entirely to the handler, which receives the full task data rather than
        // just its properties. Nothing is posted from this method.
        new GoogleAgentAppLicenseMgmtHandler().uninstallApps(collectionCommandTaskData);
        profileDistributionLog.log(Level.INFO, "****** Uninstall App sub task completed in GoogleAgentCollectionCommandTask **********");
    }

    @Override
    public void blackListApp(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        // Blacklisting produces no command and no status update on this path; the method only
        // logs.
        profileDistributionLog.log(Level.INFO, "No command Is added for resource as it is not agent delegated");
    }

    @Override
    public void removeBlacklisting(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "No command Is added for resource as it is not agent delegated");
    }

    @Override
    public void installDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        List resourceList = collectionCommandTaskData.getResourceList();
        List collectionList = collectionCommandTaskData.getCollectionList();
        // Data-usage profiles are not sent to devices here. Each collection is marked for each
        // resource of the task with status 8 and the "--" remark at once.
        MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList,collectionList, 8, "--");
    }

    @Override
    public void removeDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        List resourceList = collectionCommandTaskData.getResourceList();
        List collectionList = collectionCommandTaskData.getCollectionList();
        // Removal mirrors install, using the same lists, the same status and the same remark, with
        // no queue message.
        MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList,collectionList, 8, "--");
    }

    @Override
    public void installAppConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "****** Install App Config sub task initiated in GoogleAgentCollectionCommandTask : {0}", collectionCommandTaskData);
        // Unlike installApp, no queue message is built here. Assigning the configuration from the
        // task properties happens entirely inside the handler.
        new GoogleAgentAppLicenseMgmtHandler().assignInstallAppConfiguration(collectionCommandTaskData.getTaskProperties());
        profileDistributionLog.log(Level.INFO, "****** Install App Config sub task completed in GoogleAgentCollectionCommandTask ******");
    }

    @Override
    public void removeAppConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "****** Remove app config sub task initiated in GoogleAgentCollectionCommandTask: {0}", collectionCommandTaskData);
        // Removal reads the same task properties as assignment and is likewise done inside the
        // handler without a post from here.
        new GoogleAgentAppLicenseMgmtHandler().removeAppConfiguration(collectionCommandTaskData.getTaskProperties());
        profileDistributionLog.log(Level.INFO, "****** Remove App Config sub task completed in GoogleAgentCollectionCommandTask ******");
    }

    @Override
    public void installAnnouncement(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        // Announcements, like the schedule configurations below, are only logged and produce no
        // command or status change.
        profileDistributionLog.log(Level.INFO, "No command Is added for resource as it is not agent delegated");
    }

    @Override
    public void installScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "No command Is added for resource as it is not agent delegated");
    }

    @Override
    public void removeScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        profileDistributionLog.log(Level.INFO, "No command Is added for resource as it is not agent delegated");
    }
}
