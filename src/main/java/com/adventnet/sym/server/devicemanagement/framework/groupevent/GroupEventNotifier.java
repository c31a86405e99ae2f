/*
 * Tracks pending group events per action and tells the in-memory listeners of that action as
 * members finish or the time runs out. Each method that changes the cached action-to-groups map
 * reads it, builds a fresh list for the action and writes the whole map back, all under the
 * instance lock, so two changes cannot overwrite each other. Listener callbacks run only after the
 * lock is released, over a copy of the action's listeners. A group ends when its last member
 * reports through actionCompleted, when a timeout entry point finds it expired, or when
 * clearAction drops the whole action.
 */
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Follows group events: a caller registers the members asked to do an action, each member reports
 * back through actionCompleted, and the action's listeners hear of each member, of the whole group
 * completing, or of its time running out (GroupEventTimeoutTaskEC, scheduled when the group is
 * added). The pending groups are kept in the cache under DM_GroupEvents, by action, where
 * GroupEventCacheCleanupScheduler drops those long expired.
 */
public class GroupEventNotifier {

    private static final Logger LOGGER = Logger.getLogger("GroupEventLogger");
    static final String EVENT_KEY = "DM_GroupEvents";
    /**
     * Every cache read and write here passes this together with EVENT_KEY, so reads see what
     * writes stored.
     */
    private static final int CACHE_TYPE = 2;

    /**
     * Created lazily under the class lock so that concurrent first calls share one instance; the
     * static timeout scan routes each expiry through it.
     */
    private static GroupEventNotifier notifier = null;

    /**
     * Listeners live only in this instance's memory, by action, while the group events themselves
     * live in the cache.
     */
    private final Map<Integer, List<GroupEventListener>> listeners = new HashMap<Integer, List<GroupEventListener>>();
    /**
     * Last group event id handed out by this instance, read and changed only under the instance
     * lock.
     */
    private long lastEventId = 0;

    public static synchronized GroupEventNotifier getInstance() {
        if (notifier == null) {
            notifier = new GroupEventNotifier();
        }
        return notifier;
    }

    public synchronized void addEventListenerForAction(Integer action, GroupEventListener listener) {
        List<GroupEventListener> actionListeners = listeners.get(action);
        if (actionListeners == null) {
            actionListeners = new ArrayList<GroupEventListener>();
            listeners.put(action, actionListeners);
        }
        // A listener already registered for the action, by equals, is not added again, so it is
        // never told twice.
        if (!actionListeners.contains(listener)) {
            actionListeners.add(listener);
        }
    }

    private synchronized List<GroupEventListener> listenersOf(Integer action) {
        List<GroupEventListener> actionListeners = listeners.get(action);
        // Returns a copy, so callbacks can run outside the lock while other threads add listeners;
        // an action without listeners gives an empty list.
        return actionListeners == null ? new ArrayList<GroupEventListener>() : new ArrayList<GroupEventListener>(actionListeners);
    }

    private static HashMap<Integer, List> events() throws Exception {
        HashMap<Integer, List> events = (HashMap<Integer, List>) ApiFactoryProvider.getCacheAccessAPI().getCache(EVENT_KEY, CACHE_TYPE);
        // No cached map yet gives a new empty one, which the next store writes to the cache.
        return events != null ? events : new HashMap<Integer, List>();
    }

    private static void storeEvents(HashMap<Integer, List> events) throws Exception {
        ApiFactoryProvider.getCacheAccessAPI().putCache(EVENT_KEY, events, CACHE_TYPE);
    }

    /**
     * Registers a group event: the members asked to do the action, with the caller's properties and
     * time out. Its time-out task is scheduled for when the time runs out.
     */
    public void addGroupIdsForNotification(List<Long> memberIds, Integer action, GroupEventProperties props) {
        try {
            synchronized (this) {
                long now = System.currentTimeMillis();
                // Ids strictly increase within this instance even when the clock repeats: with
                // lastEventId 1000 and two calls at now=1000, the ids are 1001 and 1002.
                lastEventId = Math.max(lastEventId + 1, now);
                props.setGroupEventId(lastEventId);
                props.setAction(action);
                props.setAddedTime(now);
                // A copy is stored, so later removals by actionCompleted never alter the caller's
                // list; an empty list never completes and waits for the time-out.
                props.setMembersList(new ArrayList<Long>(memberIds));
                HashMap<Integer, List> events = events();
                // A new list is built and put back, so the whole map is written through
                // storeEvents.
                List actionEvents = events.get(action) != null ? new ArrayList(events.get(action)) : new ArrayList();
                actionEvents.add(props);
                events.put(action, actionEvents);
                storeEvents(events);
            }
            // Scheduled outside the lock; added at 1000 with the default timeout of 1,800,000 ms,
            // the task runs at 1,801,000.
            HashMap taskInfo = new HashMap();
            taskInfo.put("taskName", "GroupEventTimeoutTask");
            taskInfo.put("schedulerTime", props.getAddedTime() + props.getTimeOut());
            Properties taskProps = new Properties();
            taskProps.setProperty("eventId", String.valueOf(props.getGroupEventId()));
            taskProps.setProperty("action", String.valueOf(action));
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(GroupEventTimeoutTaskEC.class.getName(), taskInfo, taskProps);
            LOGGER.log(Level.INFO, "Group event added: {0}", props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding group event for action " + action, ex);
        }
    }

    /**
     * The member completed the action: each of the action's group events waiting on it is told,
     * and a group event with no member left completes and is dropped.
     */
    public void actionCompleted(Long memberId, Integer action) {
        List<GroupEventProperties> touched = new ArrayList<GroupEventProperties>();
        List<GroupEventProperties> completed = new ArrayList<GroupEventProperties>();
        try {
            synchronized (this) {
                HashMap<Integer, List> events = events();
                List actionEvents = events.get(action);
                // An action with no pending groups returns without writing the cache or notifying
                // anyone.
                if (actionEvents == null || actionEvents.isEmpty()) {
                    return;
                }
                List remaining = new ArrayList();
                for (Object item : actionEvents) {
                    GroupEventProperties event = (GroupEventProperties) item;
                    // memberId is a Long, so this removes by value, one occurrence per call; a
                    // member in several groups of the action is removed from each.
                    if (event.getMembersList().remove(memberId)) {
                        touched.add(event);
                        // The group finished with this member: it is left out of remaining and so
                        // dropped from the cache.
                        if (event.getMembersList().isEmpty()) {
                            completed.add(event);
                            continue;
                        }
                    }
                    remaining.add(event);
                }
                // Stored even when no group held the member; in that case listeners get no
                // callbacks.
                events.put(action, remaining);
                storeEvents(events);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while completing action " + action + " of " + memberId, ex);
            return;
        }
        // Per listener, every touched group comes first, then the completed ones, so the final
        // member's group gets onActionCompleted before onGroupEventCompleted.
        for (GroupEventListener listener : listenersOf(action)) {
            for (GroupEventProperties event : touched) {
                notify(listener, event, "onActionCompleted");
            }
            for (GroupEventProperties event : completed) {
                notify(listener, event, "onGroupEventCompleted");
            }
        }
    }

    /** The group event's time ran out: if it is still waiting, it is dropped and its listeners told. */
    public void onEventTimeoutTask(long eventId, int action) {
        GroupEventProperties timedOut = null;
        try {
            synchronized (this) {
                HashMap<Integer, List> events = events();
                List actionEvents = events.get(action);
                if (actionEvents == null) {
                    return;
                }
                List remaining = new ArrayList();
                for (Object item : actionEvents) {
                    GroupEventProperties event = (GroupEventProperties) item;
                    // Only the first group with this id is removed; the null check keeps the
                    // unboxing comparison from failing.
                    if (timedOut == null && event.getGroupEventId() != null && event.getGroupEventId() == eventId) {
                        timedOut = event;
                    } else {
                        remaining.add(event);
                    }
                }
                // The group already completed or was cleared, so a late time-out task changes
                // nothing and notifies no one.
                if (timedOut == null) {
                    return;
                }
                events.put(action, remaining);
                storeEvents(events);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while timing out group event " + eventId, ex);
            return;
        }
        for (GroupEventListener listener : listenersOf(action)) {
            notify(listener, timedOut, "onGroupEventTimeOut");
        }
    }

    /** Times out every group event whose time has run out. */
    public static void onEventTimeoutTask() {
        try {
            long now = System.currentTimeMillis();
            // Reads the cache without the lock and iterates a copy of each list; the instance
            // method reads again under the lock, so a group finished in between is skipped.
            for (Map.Entry<Integer, List> entry : events().entrySet()) {
                for (Object item : new ArrayList(entry.getValue())) {
                    GroupEventProperties event = (GroupEventProperties) item;
                    // Expired once addedTime plus timeOut is at or before now; groups without an
                    // added time are skipped.
                    if (event.getAddedTime() != null && event.getAddedTime() + event.getTimeOut() <= now) {
                        getInstance().onEventTimeoutTask(event.getGroupEventId(), entry.getKey());
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while timing out group events", ex);
        }
    }

    /** Drops every group event of the action; its listeners get the ones that were still waiting. */
    public void clearAction(Integer action) {
        List<GroupEventProperties> cleared = new ArrayList<GroupEventProperties>();
        try {
            synchronized (this) {
                HashMap<Integer, List> events = events();
                // The action's listeners are called even when it had no groups, then with an empty
                // list, and the map is stored either way.
                List actionEvents = events.remove(action);
                if (actionEvents != null) {
                    cleared.addAll(actionEvents);
                }
                storeEvents(events);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while clearing action " + action, ex);
            return;
        }
        for (GroupEventListener listener : listenersOf(action)) {
            try {
                listener.onActionCleaned(cleared);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Group event listener failed on clearing action " + action, ex);
            }
        }
    }

    /** The waiting group events of each action that has any: action to their count. */
    public static Map<Integer, Integer> getGroupEventStats() {
        Map<Integer, Integer> stats = new HashMap<Integer, Integer>();
        try {
            for (Map.Entry<Integer, List> entry : events().entrySet()) {
                // Actions whose last group ended keep an empty list in the cache, so they are left
                // out here.
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    stats.put(entry.getKey(), entry.getValue().size());
                }
            }
        } catch (Exception ex) {
            // A failed read leaves stats empty, or partial if it failed mid-way, and that is still
            // returned.
            LOGGER.log(Level.SEVERE, "Exception while reading group events", ex);
        }
        return stats;
    }

    private static void notify(GroupEventListener listener, GroupEventProperties event, String callback) {
        try {
            if ("onActionCompleted".equals(callback)) {
                listener.onActionCompleted(event);
            } else if ("onGroupEventCompleted".equals(callback)) {
                listener.onGroupEventCompleted(event);
            } else {
                listener.onGroupEventTimeOut(event);
            }
        } catch (Exception ex) {
            // A failing listener is logged so that the remaining listeners and groups are still
            // told.
            LOGGER.log(Level.SEVERE, "Group event listener failed on " + callback + " of " + event, ex);
        }
    }
}
