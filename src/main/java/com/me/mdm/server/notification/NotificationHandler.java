/*
 * Every public entry point ends in the three-argument SendNotification. That method copies the
 * list and then either runs wakeUp at once or queues it on a single daemon worker thread. wakeUp
 * finds the class name for the notification type in properties read once at construction, builds
 * the processor by reflection on each call and hands the devices to it. Lookup and send failures
 * are logged rather than thrown.
 */
package com.me.mdm.server.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wakes managed devices so that they fetch their pending commands. The notification type names the push
 * service (by default the device's platform: 1 Apple, 2 Android, 3 Windows, 4 Chrome); the wake-up processor of
 * each type is named in wakeup-processors.properties beside this class. A high priority wake-up is sent at
 * once, in the caller's thread; the others are sent in the background, in the order they came.
 */
public class NotificationHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMWakeUpLogger");

    public static final int HIGH_PRIORITY = 1;

    public static final int BAL_PRIORITY = 2;

    public static final int LOW_PRIORITY = 3;

    private static final NotificationHandler INSTANCE = new NotificationHandler();

    /**
     * A missing file leaves this empty, and then every wake-up is logged as having no processor.
     */
    private final Properties processors = loadProcessors();

    /**
     * With one thread, queued wake-ups run one at a time in submission order. Because the thread
     * is a daemon, work still queued when the JVM exits is not run.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MDMWakeUp");
        thread.setDaemon(true);
        return thread;
    });

    public static NotificationHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Wakes the devices through the push service of their platform.
     */
    public void SendNotification(List resourceList) {
        // Each platform's devices go out as a separate batch at balanced priority, with the
        // platform number used as the notification type. Ids that have no ManagedDevice row or no
        // platform are dropped.
        for (Map.Entry<Integer, List> entry : groupByPlatform(resourceList).entrySet()) {
            SendNotification(entry.getValue(), entry.getKey(), BAL_PRIORITY);
        }
    }

    public void SendNotification(List resourceList, int notificationType) {
        SendNotification(resourceList, notificationType, BAL_PRIORITY);
    }

    public void SendNotification(List resourceList, int notificationType, int priority) {
        if (resourceList == null || resourceList.isEmpty()) {
            return;
        }
        // Because the list is copied, later changes to the caller's list do not reach a queued
        // wake-up.
        List devices = new ArrayList(resourceList);
        // Any value other than HIGH_PRIORITY, including BAL_PRIORITY and LOW_PRIORITY, goes to the
        // same queue, where tasks run in submission order.
        if (priority == HIGH_PRIORITY) {
            wakeUp(devices, notificationType);
        } else {
            this.background.submit(() -> wakeUp(devices, notificationType));
        }
    }

    /**
     * Wakes, for each notification type of the map, the devices listed under it.
     */
    public void SendNotification(Map notificationMap, int priority) {
        if (notificationMap == null) {
            return;
        }
        for (Object entry : notificationMap.entrySet()) {
            Map.Entry typeDevices = (Map.Entry) entry;
            // Each key may be any Number and is narrowed with intValue. Each value must be a List;
            // a null or empty list is skipped by the callee.
            SendNotification((List) typeDevices.getValue(), ((Number) typeDevices.getKey()).intValue(), priority);
        }
    }

    /**
     * Queues the wake-up of the devices behind the others, at low priority.
     */
    public void addNotification(List resourceList, int notificationType) {
        SendNotification(resourceList, notificationType, LOW_PRIORITY);
    }

    private void wakeUp(List resourceList, int notificationType) {
        WakeUpProcessor processor = getWakeUpProcessor(notificationType);
        if (processor == null) {
            LOGGER.log(Level.WARNING, "No wake-up processor for notification type {0}; devices {1} are not woken",
                    new Object[]{notificationType, resourceList});
            return;
        }
        // The catch keeps a processor's exception out of a high-priority caller and gets it
        // logged; in a submitted task it would otherwise sit unseen in the task's Future.
        try {
            processor.wakeUpDevices(resourceList, notificationType);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Wake-up of type " + notificationType + " failed for " + resourceList, ex);
        }
    }

    /**
     * The notification type is the property key, so type 1 reads key "1". A class with a public
     * static getInstance supplies its shared object; any other class gets a new instance from its
     * no-argument constructor on each call.
     */
    WakeUpProcessor getWakeUpProcessor(int notificationType) {
        String className = this.processors.getProperty(String.valueOf(notificationType));
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            Class<?> processorClass = Class.forName(className.trim());
            try {
                Method getInstance = processorClass.getMethod("getInstance");
                return (WakeUpProcessor) getInstance.invoke(null);
            } catch (NoSuchMethodException ex) {
                return (WakeUpProcessor) processorClass.getDeclaredConstructor().newInstance();
            }
        } catch (Exception | LinkageError ex) {
            LOGGER.log(Level.SEVERE, "Cannot create the wake-up processor " + className, ex);
            return null;
        }
    }

    private static Map<Integer, List> groupByPlatform(List resourceList) {
        Map<Integer, List> byPlatform = new LinkedHashMap<>();
        if (resourceList == null || resourceList.isEmpty()) {
            return byPlatform;
        }
        try {
            DataObject devices = DataAccess.get("ManagedDevice",
                    new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
            Iterator rows = devices.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Integer platform = (Integer) row.get("PLATFORM_TYPE");
                if (platform != null) {
                    byPlatform.computeIfAbsent(platform, p -> new ArrayList()).add(row.get("RESOURCE_ID"));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the platforms of " + resourceList, ex);
        }
        return byPlatform;
    }

    private static Properties loadProcessors() {
        Properties props = new Properties();
        // The name is relative, so the file is looked up in this class's package on the classpath.
        try (InputStream in = NotificationHandler.class.getResourceAsStream("wakeup-processors.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the wake-up processors", ex);
        }
        return props;
    }
}
