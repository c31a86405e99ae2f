/*
 * Registers a recording listener for one action on the GroupEventNotifier singleton, then drives a
 * group of computers through completion and a second group through timeout. The notifier shares
 * its state across the whole run, so the test clears the action first and reads
 * getGroupEventStats, which holds one entry per action with pending groups. The timeout comes from
 * running GroupEventTimeoutTaskEC directly with the group's event id. After the timeout has fired,
 * neither a second run of the task nor a late completion produces another call.
 */
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * An on-demand scan asks several computers at once; its listener hears of each one, of the whole
 * group, or of the time running out (through the scheduled GroupEventTimeoutTaskEC).
 */
class GroupEventNotifierTest {

    /**
     * The action number is one no other code uses, so groups and listeners left by other tests do
     * not interfere.
     */
    private static final Integer ACTION = 990001;

    /**
     * Records each callback as "kind:name", in order, so the tests can compare the exact sequence.
     */
    static class Recorder implements GroupEventListener {
        final List<String> calls = new ArrayList<String>();

        public void onActionCompleted(GroupEventProperties props) {
            calls.add("action:" + props.getProperties().getProperty("name"));
        }

        public void onGroupEventCompleted(GroupEventProperties props) {
            calls.add("completed:" + props.getProperties().getProperty("name"));
        }

        public void onGroupEventTimeOut(GroupEventProperties props) {
            calls.add("timeout:" + props.getProperties().getProperty("name"));
        }

        public void onActionCleaned(List<GroupEventProperties> list) {
            calls.add("cleaned:" + list.size());
        }
    }

    /**
     * The one-hour timeout is long enough that no timer fires during the test, so the only timeout
     * is the one run by hand below.
     */
    private static GroupEventProperties group(String name) {
        GroupEventProperties props = new GroupEventProperties();
        Properties custom = new Properties();
        custom.setProperty("name", name);
        props.setCustomProperties(custom);
        props.setTimeOut(60L * 60 * 1000);
        return props;
    }

    @Test
    void groupCompletesWhenEveryMemberReportsAndTimesOutOnce() {
        GroupEventNotifier notifier = GroupEventNotifier.getInstance();
        Recorder recorder = new Recorder();
        notifier.addEventListenerForAction(ACTION, recorder);
        // Clearing drops groups left by earlier runs and may call onActionCleaned, which is why
        // the recorded calls are emptied afterwards.
        notifier.clearAction(ACTION);
        recorder.calls.clear();

        notifier.addGroupIdsForNotification(Arrays.asList(1L, 2L), ACTION, group("scan"));
        notifier.actionCompleted(1L, ACTION);
        // Computer 3 is not in the group, so its completion produces no call; only the call for
        // computer 1 is recorded.
        notifier.actionCompleted(3L, ACTION);
        assertEquals(Arrays.asList("action:scan"), recorder.calls);
        // The last member completing produces its own action call followed by the group
        // completion.
        notifier.actionCompleted(2L, ACTION);
        assertEquals(Arrays.asList("action:scan", "action:scan", "completed:scan"), recorder.calls);
        // With no group pending, the action has no entry in the stats.
        assertNull(GroupEventNotifier.getGroupEventStats().get(ACTION));

        GroupEventProperties late = group("late");
        notifier.addGroupIdsForNotification(Arrays.asList(5L), ACTION, late);
        assertEquals(Integer.valueOf(1), GroupEventNotifier.getGroupEventStats().get(ACTION));
        Properties taskProps = new Properties();
        // The event id is read from the properties after they were registered, because
        // addGroupIdsForNotification assigns it.
        taskProps.setProperty("eventId", String.valueOf(late.getGroupEventId()));
        taskProps.setProperty("action", String.valueOf(ACTION));
        new GroupEventTimeoutTaskEC().executeTask(taskProps);
        // Running the timeout twice and then completing the member still adds only one call, so
        // the list stays at four entries: three from the first group and one timeout.
        new GroupEventTimeoutTaskEC().executeTask(taskProps);
        notifier.actionCompleted(5L, ACTION);
        assertEquals("timeout:late", recorder.calls.get(3));
        assertEquals(4, recorder.calls.size());
    }
}
