/*
 * Prunes stale group events from the cache entry "DM_GroupEvents" (cache type 2), which maps each
 * action id to a list of GroupEventProperties. For each action it finds the events whose expiry is
 * more than 30 minutes in the past. Expiry is the added time, or the group event id when no added
 * time is set, plus the configured timeout. It drops those events and writes the whole map back to
 * the cache. executeTask runs this from the scheduler, and any exception is logged rather than
 * rethrown.
 */
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class GroupEventCacheCleanupScheduler implements SchedulerExecutionInterface {

    public static Logger logger = Logger.getLogger("GroupEventLogger");
    private static final String EVENT_KEY = "DM_GroupEvents";
    
    public static void doGroupEventCacheCleanup() {
        try {
            logger.log(Level.INFO, "Started event notifier cache cleanup handling");

            HashMap<Integer, List> actionMap = (HashMap<Integer, List>) ApiFactoryProvider.getCacheAccessAPI().getCache(EVENT_KEY, 2);

            // A missing cache entry leaves nothing to prune, so the method returns before looping.
            if (actionMap == null) {
                logger.log(Level.INFO, "No data is available in the cache");
                return;
            }

            Set<Integer> actions = actionMap.keySet();
            for(Integer action : actions) {

                List<Long> eventIdsToRemove = new ArrayList();

                // The map is read again for each action instead of reusing actionMap, and once
                // more before the write, so each put starts from the latest cached copy.
                HashMap<Integer, List> actionEventsMap = (HashMap<Integer, List>) ApiFactoryProvider.getCacheAccessAPI().getCache(EVENT_KEY, 2);
                ArrayList<GroupEventProperties> eventsList = (ArrayList<GroupEventProperties>) actionEventsMap.get(action);

                logger.log(Level.INFO, "Total events available for action {0} is {1}", new Object[]{action, eventsList.size()});
                for (GroupEventProperties groupEventProperties : eventsList) {

                    Long initiatedTime = groupEventProperties.getAddedTime();
                    // Falls back to the event id as the start time when no added time was
                    // recorded.
                    initiatedTime = (initiatedTime == null) ? groupEventProperties.getGroupEventId() : initiatedTime;
                    Long configuredTimeout = groupEventProperties.getTimeOut();

                    long currentTime = System.currentTimeMillis();
                    // For example, an event added at 1,000,000 ms with a 600,000 ms timeout
                    // expires at 1,600,000. It is removed only once the current time passes
                    // 3,400,000, which is its expiry plus this 30-minute grace.
                    long bufferedTime = currentTime - (30 * 60 * 1000);

                    long eventExpiryTime = initiatedTime + configuredTimeout;

                    if (eventExpiryTime < bufferedTime) {
                        eventIdsToRemove.add(groupEventProperties.getGroupEventId());
                    }
                }
                logger.log(Level.INFO, "Number of events collected for action: {0} to cleanup: {1}", new Object[]{action, eventIdsToRemove.size()});

                // Filters by id, so any event that shares an id with an expired one is dropped
                // too.
                List<GroupEventProperties> updatedEventsList = eventsList.stream()
                        .filter(prop -> !eventIdsToRemove.contains(prop.getGroupEventId()))
                        .collect(Collectors.toList());
                logger.log(Level.INFO, "Number of events available for action: {0} after removing the junk events: {1}", new Object[]{action, updatedEventsList.size()});

                HashMap<Integer, List> existingCachedData = (HashMap<Integer, List>) ApiFactoryProvider.getCacheAccessAPI().getCache(EVENT_KEY, 2);

                existingCachedData.put(action, updatedEventsList);
                // Writes the full map after each action rather than once at the end, so actions
                // already processed stay pruned if a later action throws.
                ApiFactoryProvider.getCacheAccessAPI().putCache(EVENT_KEY, existingCachedData, 2);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while cleaning up events", ex);
        }
    }
    
    @Override
    public void executeTask(Properties props) {
        doGroupEventCacheCleanup();
    }
}
