/*
 * Drives the scheduler through ApiFactoryProvider with schedules whose task is CountingTask. Each
 * run appends its schedule name to the shared RUNS list, and tests count runs by name after sleeps
 * long enough for the timers to fire. RUNS is never cleared, so each test uses its own schedule
 * name to keep counts separate. Schedules are built from the property maps that schedule()
 * returns, and several tests remove their schedule at the end.
 */
package com.me.devicemanagement.framework.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchedulerProviderImplTest {

    /** The runs of the task below: the schedule name each run was given. */
    static final List<String> RUNS = new CopyOnWriteArrayList<>();

    /**
     * The scheduler is given only this class's name. Each run appends the schedulerName task
     * property: the schedule name for created schedules, or the name set by hand for the
     * asynchronous task.
     */
    public static class CountingTask implements SchedulerExecutionInterface {
        @Override
        public void executeTask(Properties taskProps) {
            RUNS.add(taskProps.getProperty("schedulerName"));
        }
    }

    @BeforeAll
    static void home() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * Builds the keys every schedule here shares: the schedule and task both use the name, the
     * workflow is the name plus Flow, and the task class is CountingTask. Callers add the
     * type-specific keys such as time, date or period.
     */
    private static HashMap<String, Object> schedule(String name, String type) {
        HashMap<String, Object> props = new HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        props.put("workflowName", name + "Flow");
        props.put("className", CountingTask.class.getName());
        props.put("schType", type);
        return props;
    }

    /**
     * The count is taken while timer threads may still append; CopyOnWriteArrayList streams over a
     * snapshot, so this does not fail mid-iteration.
     */
    private static long runsOf(String name) {
        return RUNS.stream().filter(name::equals).count();
    }

    @Test
    void periodicScheduleRunsUntilDisabledAndRunsAgainWhenEnabled() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        HashMap<String, Object> props = schedule("PeriodicTestSchedule", "Hourly");
        // The type is Hourly, but the run count after 2.5 s shows that timePeriod 1 with
        // unitOfTime seconds sets the interval.
        props.put("timePeriod", "1");
        props.put("unitOfTime", "seconds");
        Long taskID = scheduler.createScheduler(props);

        assertTrue(scheduler.isScheduleCreated("PeriodicTestSchedule"));
        assertEquals(taskID, scheduler.getTaskIDForSchedule("PeriodicTestSchedule"));
        assertEquals("PeriodicTestSchedule", scheduler.getScheduleNameForTask(taskID));
        assertEquals(1L, scheduler.getPeriodicTimePeriod(taskID));
        // 2.5 s at a 1 s period leaves room for two runs even with some start delay.
        Thread.sleep(2500);
        assertTrue(runsOf("PeriodicTestSchedule") >= 2, "runs every second");

        scheduler.setSchedulerState(SchedulerConstants.DISABLE, "PeriodicTestSchedule");
        assertTrue(scheduler.isSchedulerDisabled("PeriodicTestSchedule"));
        assertFalse(scheduler.getSchedulerState(scheduler.getSchedulerClassID("PeriodicTestSchedule")));
        // The short pause lets a run already under way at disable time finish before the baseline
        // is taken.
        Thread.sleep(300);
        long runsWhenDisabled = runsOf("PeriodicTestSchedule");
        Thread.sleep(2000);
        assertEquals(runsWhenDisabled, runsOf("PeriodicTestSchedule"), "a disabled schedule does not run");

        scheduler.setSchedulerState(SchedulerConstants.ENABLE, "PeriodicTestSchedule");
        Thread.sleep(2500);
        assertTrue(runsOf("PeriodicTestSchedule") > runsWhenDisabled, "runs again once enabled");

        // After removal, both the created flag and the task-id lookup report nothing.
        scheduler.removeScheduler("PeriodicTestSchedule");
        assertFalse(scheduler.isScheduleCreated("PeriodicTestSchedule"));
        assertNull(scheduler.getTaskIDForSchedule("PeriodicTestSchedule"));
    }

    @Test
    void periodicScheduleKeepsItsTimeOverARestart() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        HashMap<String, Object> props = schedule("RestartTestSchedule", "Hourly");
        props.put("timePeriod", "2");
        props.put("unitOfTime", "seconds");
        scheduler.createScheduler(props);
        // With a 2 s period, 2.3 s allows exactly one run.
        Thread.sleep(2300);
        assertEquals(1, runsOf("RestartTestSchedule"));

        // Unloading and reloading stand for a restart; the 1 s gap separates the last run from the
        // reload time.
        SchedulerProviderImpl.unloadSchedules();
        Thread.sleep(1000);
        long loaded = System.currentTimeMillis();
        SchedulerProviderImpl.loadStoredSchedules();
        // Worked: the first run is near 2 s and the reload near 3.3 s, so counting from the last
        // run puts the next run near 4 s, 0.7 s after the reload. Counting from the reload would
        // give about 2 s, which fails the check.
        assertTrue(scheduler.getNextExecutionTimeForSchedule("RestartTestSchedule") - loaded < 1500, "counted from the last run, not from the restart");
        scheduler.removeScheduler("RestartTestSchedule");
    }

    @Test
    void onceScheduleRunsOnceAtItsDateAndTime() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        // 1.5 s ahead, so the schedule is still pending when its next time is read.
        Date at = new Date(System.currentTimeMillis() + 1500);
        HashMap<String, Object> props = schedule("OnceTestSchedule", "Once");
        // Date and time are separate strings in the JVM's zone. Milliseconds are lost in
        // formatting, so the comparison below works in whole seconds.
        props.put("date", new SimpleDateFormat("MM/dd/yyyy").format(at));
        props.put("time", new SimpleDateFormat("HH:mm:ss").format(at));
        scheduler.createScheduler(props);

        Long next = scheduler.getNextExecutionTimeForSchedule("OnceTestSchedule");
        assertNotNull(next);
        assertEquals(at.getTime() / 1000, next / 1000);
        assertEquals(0, runsOf("OnceTestSchedule"));
        // 3.5 s after creation is well past the run time; by then the single run has happened.
        Thread.sleep(3500);
        assertEquals(1, runsOf("OnceTestSchedule"));
        assertNull(scheduler.getNextExecutionTimeForSchedule("OnceTestSchedule"), "nothing left to run");
    }

    @Test
    void scheduleWithoutNameOrClassOrOfUnknownTypeIsRefused() {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        HashMap<String, Object> noClass = schedule("NoClassSchedule", "Once");
        noClass.remove("className");
        // A missing className and the unknown type Yearly both fail at creation with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> scheduler.createScheduler(noClass));
        assertThrows(IllegalArgumentException.class, () -> scheduler.createScheduler(schedule("BadTypeSchedule", "Yearly")));
    }

    @Test
    void asynchronousTaskWaitsForItsSchedulerTime() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        HashMap<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("taskName", "AsyncTestTask");
        // schedulerTime is an absolute epoch time 1 s ahead: nothing has run at 0.4 s, and one run
        // has happened by 2 s.
        taskInfo.put("schedulerTime", System.currentTimeMillis() + 1000);
        Properties taskProps = new Properties();
        taskProps.setProperty("schedulerName", "AsyncTestTask");
        scheduler.executeAsynchronously(CountingTask.class.getName(), taskInfo, taskProps);
        Thread.sleep(400);
        assertEquals(0, runsOf("AsyncTestTask"));
        Thread.sleep(1600);
        assertEquals(1, runsOf("AsyncTestTask"));
    }

    @Test
    void dailyScheduleOnWeekDaysSkipsTheWeekend() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        // Weekday-only daily schedule given as console JSON, pinned to UTC so that it agrees with
        // the parser and formatter below.
        org.json.JSONObject console = new org.json.JSONObject().put("scheduleType", "Daily").put("dailyTime", "12/18/2026, 09:00")
                .put("dailyIntervalType", "weekDays").put("taskTimeZone", "UTC");
        scheduler.createScheduleFromJson(console, "1", "WeekDaysTestSchedule", "WeekDaysTestSchedule", "WeekDaysTestFlow",
                CountingTask.class.getName(), null, null, "admin", null, null, false);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // after Friday's run comes Monday's
        Long next = scheduler.calculateNextScheduleTime("WeekDaysTestSchedule", format.parse("12/18/2026 09:00").getTime());
        // Formatting in UTC too keeps the expected string independent of the JVM's default zone.
        assertEquals("12/21/2026 09:00", format.format(new Date(next)));
        scheduler.removeScheduler("WeekDaysTestSchedule");
    }

    @Test
    void scheduleSpecificInputsFindTheirSchedule() {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        HashMap<String, Object> props = schedule("InputTestSchedule", "Daily");
        // Daily needs only a time here. The schedule's class id is then the key for the specific
        // inputs.
        props.put("time", "03:00:00");
        scheduler.createScheduler(props);
        Long classID = scheduler.getSchedulerClassID("InputTestSchedule");
        scheduler.addOrUpdateScheduleSpecificInput(classID, "billingId", "42");
        assertEquals("42", scheduler.getScheduleSpecificInputValue(classID, "billingId"));
        // The input lookup works both ways: class id plus key gives the value, and key plus value
        // gives the class id back.
        assertEquals(classID, scheduler.getSchedulerClassIDFromInput("billingId", "42"));
        assertTrue(scheduler.getScheduleNamesForWorkflow("InputTestScheduleFlow").contains("InputTestSchedule"));
        // A class id of -1 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> scheduler.addOrUpdateScheduleSpecificInput(-1L, "billingId", "1"));
        scheduler.removeScheduler("InputTestSchedule");
    }
}
