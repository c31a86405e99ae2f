/*
 * Declares the per-platform operations that push the commands of a collection action to devices.
 * Each operation takes one CollectionCommandTaskData carrying the command, devices and
 * collections, and may throw any exception to its caller. Most kinds come as an install and remove
 * pair, while announcements have only an install.
 */
package com.adventnet.sym.server.mdm.config.task;

import java.util.logging.Logger;

/**
 * Sends the commands of a collection action (profiles, apps, blocklists, data usage profiles, app
 * configurations, announcements, schedules) to the devices of one platform.
 */
public interface CollectionCommandTask {

    /**
     * As an interface field it is implicitly public static final. CollectionCommandHandler writes
     * its log lines through this same logger.
     */
    Logger logger = Logger.getLogger("MDMConfigLogger");

    void installProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void uninstallProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void installApp(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void uninstallApp(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void blackListApp(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void removeBlacklisting(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void installDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void removeDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void installAppConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void removeAppConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void installAnnouncement(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void installScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception;

    void removeScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception;
}
