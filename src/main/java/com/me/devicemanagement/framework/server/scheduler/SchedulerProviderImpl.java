package com.me.devicemanagement.framework.server.scheduler;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SchedulerProviderInterface on the task engine: each schedule is kept under its name, and its task is handed to
 * the task engine for its next time; after each run the next time is worked out again from the schedule.
 * Schedule types (schType): Once (date MM/dd/yyyy and time HH:mm:ss), Hourly (every timePeriod unitOfTime:
 * seconds, minutes or hours, default hours; first at startDate, a Timestamp, where that is to come), Daily (time;
 * Monday to Friday only for dailyIntervalType weekDays),
 * Weekly (time, every 7 days), Monthly (time, on dayOfMonth, default the first). The schedules are kept in the database too (SchedulerClasses, with their settings, inputs,
 * state and last run), and the server's start loads them again (loadStoredSchedules).
 */
public class SchedulerProviderImpl implements SchedulerProviderInterface {

    private static final Logger LOGGER = Logger.getLogger(SchedulerProviderImpl.class.getName());

    private static final String DEFAULT_POOL = "asynchThreadPool";

    /** How long after it is handed over the task engine takes up a task that is due at once. */
    private static final long POLL_MILLIS = 100;

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private static final Map<String, Schedule> SCHEDULES = new ConcurrentHashMap<>();


    private static final ScheduledExecutorService DELAYER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "DelayedTaskStarter");
        thread.setDaemon(true);
        return thread;
    });

    private static final class Schedule {
        private final Long schedulerClassID;
        private volatile Long taskID;
        private final Map<String, Object> props = new ConcurrentHashMap<>();
        private final Map<String, String> inputs = new ConcurrentHashMap<>();
        private volatile boolean enabled = true;
        private volatile Long nextExecutionTime;
        private volatile Long lastExecutionTime;
        /** Counts the times the schedule was (re)started; only the latest start's firings go on. */
        private volatile int generation;

        private Schedule() {
            this(IDS.incrementAndGet());
        }

        private Schedule(Long schedulerClassID) {
            this.schedulerClassID = schedulerClassID;
        }

        private String get(String key) {
            Object value = props.get(key);
            return value == null ? null : value.toString();
        }
    }

    /** The task engine's task: runs the schedule's class, then hands the schedule its next time. */
    private static final class ScheduleTask implements Task {
        private final String scheduleName;
        private final Long taskID;
        private final int generation;

        private ScheduleTask(String scheduleName, Long taskID, int generation) {
            this.scheduleName = scheduleName;
            this.taskID = taskID;
            this.generation = generation;
        }

        @Override
        public void executeTask(TaskContext taskContext) {
            Schedule schedule = SCHEDULES.get(scheduleName);
            if (schedule == null || !taskID.equals(schedule.taskID) || generation != schedule.generation || !schedule.enabled) {
                return;
            }
            // a run put off to a later time in the schedule's record (the task engine's Task_Input.SCHEDULE_TIME) waits for it
            Long putOff = storedNextTime(schedule);
            if (putOff != null && putOff > System.currentTimeMillis()) {
                schedule.nextExecutionTime = putOff;
                engine().scheduleTask(schedule.schedulerClassID, taskID, this, taskContext.getTaskInput(), putOff, 0);
                return;
            }
            schedule.lastExecutionTime = System.currentTimeMillis();
            runTask(schedule.get("className"), taskContext.getTaskInput());
            storeState(schedule);
            Long next = nextTime(schedule, schedule.lastExecutionTime);
            schedule.nextExecutionTime = next;
            storeNextTime(schedule);
            if (next != null && taskID.equals(schedule.taskID) && generation == schedule.generation) {
                engine().scheduleTask(schedule.schedulerClassID, taskID, this, taskContext.getTaskInput(), next, 0);
            }
        }

        @Override
        public void stopTask() {
        }
    }

    /** The task engine, the one bean of that name. */
    private static Scheduler engine() {
        try {
            return (Scheduler) BeanUtil.lookup("Scheduler");
        } catch (Exception ex) {
            throw new IllegalStateException("The task engine is not available", ex);
        }
    }

    private static void runTask(String className, Properties taskProps) {
        try {
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(taskProps);
        } catch (Exception | LinkageError ex) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", ex);
        }
    }

    /** The task's input: the schedule's settings, its id, and its name under scheduleName, the key the tasks read. */
    private static Properties taskProps(Schedule schedule) {
        Properties taskProps = new Properties();
        schedule.props.forEach((key, value) -> taskProps.put(key, value));
        if (schedule.get("schedulerName") != null) {
            taskProps.put("scheduleName", schedule.get("schedulerName"));
        }
        taskProps.put("schedulerClassID", String.valueOf(schedule.schedulerClassID));
        return taskProps;
    }

    private static TimeZone timeZone(Schedule schedule) {
        String zone = schedule.get("timezone") != null ? schedule.get("timezone") : schedule.get("taskTimeZone");
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }

    private static long periodMillis(Schedule schedule) {
        String period = schedule.get("timePeriod");
        long amount = period == null ? 1 : Long.parseLong(period.trim());
        String unit = schedule.get("unitOfTime");
        if ("seconds".equalsIgnoreCase(unit)) {
            return amount * 1000L;
        }
        if ("minutes".equalsIgnoreCase(unit)) {
            return amount * 60000L;
        }
        if ("days".equalsIgnoreCase(unit)) {
            return amount * 86400000L;
        }
        return amount * 3600000L;
    }

    /** The calendar set to the schedule's time of day (HH:mm[:ss]) on the day of the given instant. */
    private static Calendar atTimeOfDay(Schedule schedule, long instant) {
        Calendar cal = Calendar.getInstance(timeZone(schedule));
        cal.setTimeInMillis(instant);
        String time = schedule.get("time");
        String[] parts = time == null ? new String[]{"0"} : time.trim().split(":");
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        cal.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        cal.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * The schedule's next time after the given instant (or its first time when none has run yet); null when a
     * Once schedule has run.
     */
    private static Long nextTime(Schedule schedule, Long after) {
        String type = schedule.get("schType") == null ? "Once" : schedule.get("schType");
        long now = System.currentTimeMillis();
        switch (type) {
            case "Once": {
                if (after != null) {
                    return null;
                }
                String date = schedule.get("date") != null ? schedule.get("date") : schedule.get("startDate");
                if (date == null) {
                    return now;
                }
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                format.setTimeZone(timeZone(schedule));
                String time = schedule.get("time") == null ? "00:00:00" : schedule.get("time");
                try {
                    return format.parse(date + " " + (time.split(":").length == 2 ? time + ":00" : time)).getTime();
                } catch (ParseException ex) {
                    throw new IllegalArgumentException("Schedule date/time not valid: " + date + " " + time, ex);
                }
            }
            case "Hourly": {
                // the first time: the schedule's start (startDate, a Timestamp) where that is still to come
                Object start = schedule.props.get("startDate");
                long first = start instanceof java.util.Date ? ((java.util.Date) start).getTime() : 0L;
                return after == null && first > now ? first : (after == null ? now : after) + periodMillis(schedule);
            }
            case "Daily":
            case "Weekly": {
                List<Integer> weekDays = numbers(schedule.get("daysOfWeek"));
                int days = "Daily".equals(type) || !weekDays.isEmpty() ? 1 : 7;
                Calendar cal = atTimeOfDay(schedule, after == null ? now : after);
                while (cal.getTimeInMillis() <= (after == null ? now : after)
                        || ("Weekly".equals(type) && !weekDays.isEmpty() && !weekDays.contains(cal.get(Calendar.DAY_OF_WEEK)))
                        || ("Daily".equals(type) && "weekDays".equalsIgnoreCase(schedule.get("dailyIntervalType"))
                                && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))) {
                    cal.add(Calendar.DAY_OF_MONTH, days);
                }
                return cal.getTimeInMillis();
            }
            case "Monthly": {
                if ("WeekDay".equalsIgnoreCase(schedule.get("monthlyPerform")) || !numbers(schedule.get("monthsList")).isEmpty()) {
                    return nextMonthlyTime(schedule, after == null ? now : after);
                }
                Calendar cal = atTimeOfDay(schedule, after == null ? now : after);
                String day = schedule.get("dayOfMonth");
                int dayOfMonth = day == null ? 1 : Integer.parseInt(day.trim());
                cal.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                while (cal.getTimeInMillis() <= (after == null ? now : after)) {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.MONTH, 1);
                    cal.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                return cal.getTimeInMillis();
            }
            default:
                throw new IllegalArgumentException("Schedule type not supported: " + type);
        }
    }

    /** The numbers of a comma separated list (days of the week 1 Sunday to 7, months 1 to 12, week numbers). */
    private static List<Integer> numbers(String list) {
        List<Integer> numbers = new ArrayList<>();
        if (list != null) {
            for (String part : list.split(",")) {
                if (part.trim().matches("\\d+")) {
                    numbers.add(Integer.valueOf(part.trim()));
                }
            }
        }
        return numbers;
    }

    /**
     * The next time after the instant, day by day, in the listed months (all when none are listed): on the
     * day of the month (dayOfMonth), or on the listed weeks' (monthlyWeekNum, 5 the last) week day
     * (monthlyWeekDay) for monthlyPerform WeekDay.
     */
    private static Long nextMonthlyTime(Schedule schedule, long after) {
        List<Integer> months = numbers(schedule.get("monthsList"));
        boolean byWeekDay = "WeekDay".equalsIgnoreCase(schedule.get("monthlyPerform"));
        List<Integer> weeks = numbers(schedule.get("monthlyWeekNum"));
        List<Integer> weekDay = numbers(schedule.get("monthlyWeekDay"));
        List<Integer> dayOfMonth = numbers(schedule.get("dayOfMonth"));
        Calendar cal = atTimeOfDay(schedule, after);
        for (int i = 0; i < 366 * 5; i++, cal.add(Calendar.DAY_OF_MONTH, 1)) {
            if (cal.getTimeInMillis() <= after || (!months.isEmpty() && !months.contains(cal.get(Calendar.MONTH) + 1))) {
                continue;
            }
            if (byWeekDay) {
                int week = (cal.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
                boolean last = cal.get(Calendar.DAY_OF_MONTH) + 7 > cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (weekDay.contains(cal.get(Calendar.DAY_OF_WEEK)) && (weeks.contains(week) || (last && weeks.contains(5)))) {
                    return cal.getTimeInMillis();
                }
            } else {
                int day = dayOfMonth.isEmpty() ? 1 : dayOfMonth.get(0);
                if (cal.get(Calendar.DAY_OF_MONTH) == Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                    return cal.getTimeInMillis();
                }
            }
        }
        return null;
    }

    private void start(String scheduleName, Schedule schedule) {
        if (schedule.taskID == null) {
            schedule.taskID = schedule.get("previousTaskID") != null ? Long.valueOf(schedule.get("previousTaskID")) : IDS.incrementAndGet();
        }
        // recorded first: a task that fires at once reads its customer and user from these rows
        record(scheduleName, schedule);
        schedule(scheduleName, schedule, null);
    }

    /**
     * Keeps the schedule in the engine's tables that the product reads: SchedulerClasses (id, name, workflow, class)
     * and ScheduledTaskDetails (its task and repeat frequency, the schedule type); no schedule (null) removes them.
     * SchedulerClasses also keeps what loadStoredSchedules makes the schedule again from: its settings, inputs, state and last run.
     * A new task also gets its TaskDetails row (name, owner, operation type as TYPE, status SCHEDULED) and its
     * TaskToCustomerRel and TaskToUserRel rows where the schedule names a customer and a user.
     */
    private static void record(String scheduleName, Schedule schedule) {
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            try (java.sql.PreparedStatement tasks = con.prepareStatement("DELETE FROM ScheduledTaskDetails WHERE SCHEDULER_CLASS_ID IN "
                    + "(SELECT SCHEDULER_CLASS_ID FROM SchedulerClasses WHERE SCHEDULER_NAME = ?)");
                 java.sql.PreparedStatement classes = con.prepareStatement("DELETE FROM SchedulerClasses WHERE SCHEDULER_NAME = ?")) {
                tasks.setString(1, scheduleName);
                tasks.executeUpdate();
                classes.setString(1, scheduleName);
                classes.executeUpdate();
            }
            if (schedule == null) {
                return;
            }
            String workflow = schedule.get("workflowName");
            try (java.sql.PreparedStatement classes = con.prepareStatement(
                    "INSERT INTO SchedulerClasses (SCHEDULER_CLASS_ID, SCHEDULER_NAME, WORKFLOW_NAME, CLASS_NAME, SCHEDULE_PROPS, SCHEDULE_INPUTS, IS_ENABLED, LAST_EXECUTION_TIME)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
                 java.sql.PreparedStatement tasks = con.prepareStatement(
                    "INSERT INTO ScheduledTaskDetails (TASK_ID, SCHEDULER_CLASS_ID, SCHEDULE_ID, REPEAT_FREQUENCY) VALUES (?, ?, ?, ?)")) {
                classes.setLong(1, schedule.schedulerClassID);
                classes.setString(2, scheduleName);
                classes.setString(3, workflow == null ? scheduleName : workflow);
                classes.setString(4, schedule.get("className"));
                classes.setString(5, encode(schedule.props));
                classes.setString(6, encode(schedule.inputs));
                classes.setBoolean(7, schedule.enabled);
                classes.setObject(8, schedule.lastExecutionTime, java.sql.Types.BIGINT);
                classes.executeUpdate();
                tasks.setLong(1, schedule.taskID);
                tasks.setLong(2, schedule.schedulerClassID);
                tasks.setLong(3, schedule.schedulerClassID);
                tasks.setString(4, schedule.get("schType"));
                tasks.executeUpdate();
            }
            try (java.sql.PreparedStatement details = con.prepareStatement("INSERT INTO TaskDetails (TASK_ID, TASKNAME, OWNER, EMAIL, STATUS, DESCRIPTION, CREATIONTIME, TYPE) "
                    + "VALUES (?, ?, ?, ?, 'SCHEDULED', ?, ?, ?) ON CONFLICT (TASK_ID) DO NOTHING")) {
                details.setLong(1, schedule.taskID);
                details.setString(2, schedule.get("taskName"));
                details.setString(3, schedule.get("owner"));
                details.setString(4, schedule.get("email"));
                details.setString(5, schedule.get("description"));
                details.setLong(6, System.currentTimeMillis());
                String type = schedule.get("operationType");
                details.setObject(7, type == null || !type.matches("\\d+") ? null : Integer.valueOf(type), java.sql.Types.INTEGER);
                details.executeUpdate();
            }
            // the customer and the user the task runs for (the user: userID, else an owner that is a user id or a login name)
            String customerID = schedule.get("customerID");
            String userID = schedule.get("userID") != null ? schedule.get("userID")
                    : (schedule.get("owner") != null && schedule.get("owner").matches("\\d+") ? schedule.get("owner") : null);
            if (userID == null && schedule.get("owner") != null) {
                try (java.sql.PreparedStatement login = con.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME = ? ORDER BY LOGIN_ID")) {
                    login.setString(1, schedule.get("owner"));
                    try (java.sql.ResultSet user = login.executeQuery()) {
                        userID = user.next() ? user.getString(1) : null;
                    }
                }
            }
            try (java.sql.PreparedStatement customer = con.prepareStatement("INSERT INTO TaskToCustomerRel (TASK_ID, CUSTOMER_ID) VALUES (?, ?) ON CONFLICT DO NOTHING");
                 java.sql.PreparedStatement user = con.prepareStatement("INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (?, ?) ON CONFLICT DO NOTHING")) {
                if (customerID != null) {
                    customer.setLong(1, schedule.taskID);
                    customer.setLong(2, Long.parseLong(customerID));
                    customer.executeUpdate();
                }
                if (userID != null) {
                    user.setLong(1, schedule.taskID);
                    user.setLong(2, Long.parseLong(userID));
                    user.executeUpdate();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not record schedule " + scheduleName, ex);
        }
    }

    /**
     * A schedule that this process has not made but the database keeps (a tool run while the server is stopped): its
     * stored settings take the values, for the server's next start. False when none is stored under the name.
     */
    private static boolean updateStored(String scheduleName, Map<?, ?> values) {
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement select = con.prepareStatement("SELECT SCHEDULE_PROPS FROM SchedulerClasses WHERE SCHEDULER_NAME = ? AND SCHEDULE_PROPS IS NOT NULL");
             java.sql.PreparedStatement update = con.prepareStatement("UPDATE SchedulerClasses SET SCHEDULE_PROPS = ? WHERE SCHEDULER_NAME = ?")) {
            select.setString(1, scheduleName);
            Map<String, Object> props;
            try (java.sql.ResultSet stored = select.executeQuery()) {
                if (!stored.next()) {
                    return false;
                }
                props = decode(stored.getString(1));
            }
            values.forEach((key, value) -> {
                if (key != null && value != null) {
                    props.put(key.toString(), value);
                }
            });
            update.setString(1, encode(props));
            update.setString(2, scheduleName);
            update.executeUpdate();
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not update the stored schedule " + scheduleName, ex);
            return false;
        }
    }

    /** Keeps the schedule's next run in its SchedulerClasses row (SCHEDULE_TIME), where the task engine's views show it. */
    private static void storeNextTime(Schedule schedule) {
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement update = con.prepareStatement("UPDATE SchedulerClasses SET SCHEDULE_TIME = ? WHERE SCHEDULER_CLASS_ID = ?")) {
            update.setTimestamp(1, schedule.nextExecutionTime == null ? null : new java.sql.Timestamp(schedule.nextExecutionTime));
            update.setLong(2, schedule.schedulerClassID);
            update.executeUpdate();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not record the next run of schedule " + schedule.schedulerClassID, ex);
        }
    }

    /** The next run its SchedulerClasses row keeps; null when none. */
    private static Long storedNextTime(Schedule schedule) {
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement select = con.prepareStatement("SELECT SCHEDULE_TIME FROM SchedulerClasses WHERE SCHEDULER_CLASS_ID = ?")) {
            select.setLong(1, schedule.schedulerClassID);
            try (java.sql.ResultSet row = select.executeQuery()) {
                java.sql.Timestamp time = row.next() ? row.getTimestamp(1) : null;
                return time == null ? null : time.getTime();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not read the next run of schedule " + schedule.schedulerClassID, ex);
            return null;
        }
    }

    /** Keeps the schedule's state, inputs and last run in its SchedulerClasses row. */
    private static void storeState(Schedule schedule) {
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement update = con.prepareStatement(
                     "UPDATE SchedulerClasses SET IS_ENABLED = ?, SCHEDULE_INPUTS = ?, LAST_EXECUTION_TIME = ? WHERE SCHEDULER_CLASS_ID = ?")) {
            update.setBoolean(1, schedule.enabled);
            update.setString(2, encode(schedule.inputs));
            update.setObject(3, schedule.lastExecutionTime, java.sql.Types.BIGINT);
            update.setLong(4, schedule.schedulerClassID);
            update.executeUpdate();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not record the state of schedule " + schedule.schedulerClassID, ex);
        }
    }

    /** The values as JSON: a text as it is, any other value as [type, text] (Long, Integer, Boolean, Double). */
    private static String encode(Map<String, ?> values) {
        org.json.JSONObject json = new org.json.JSONObject();
        values.forEach((key, value) -> json.put(key, value instanceof String ? value
                : new org.json.JSONArray().put(value.getClass().getSimpleName()).put(String.valueOf(value))));
        return json.toString();
    }

    /** The values that encode stored. */
    private static Map<String, Object> decode(String stored) {
        Map<String, Object> values = new HashMap<>();
        org.json.JSONObject json = new org.json.JSONObject(stored == null ? "{}" : stored);
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof org.json.JSONArray) {
                String type = ((org.json.JSONArray) value).getString(0);
                String text = ((org.json.JSONArray) value).getString(1);
                value = "Long".equals(type) ? Long.valueOf(text) : "Integer".equals(type) ? Integer.valueOf(text)
                        : "Boolean".equals(type) ? Boolean.valueOf(text) : "Double".equals(type) ? (Object) Double.valueOf(text) : text;
            }
            values.put(key, value);
        }
        return values;
    }

    /**
     * Makes the schedules stored in SchedulerClasses again (those not made yet), as the server's start does: each keeps
     * its id, task, settings, inputs and state, and goes on from its next time after now (a Once schedule that has
     * run does not run again; one that has not runs at its time, or at once when that has passed).
     */
    public static void loadStoredSchedules() {
        String sql = "SELECT c.SCHEDULER_CLASS_ID, c.SCHEDULER_NAME, c.SCHEDULE_PROPS, c.SCHEDULE_INPUTS, c.IS_ENABLED, c.LAST_EXECUTION_TIME, t.TASK_ID"
                + " FROM SchedulerClasses c JOIN ScheduledTaskDetails t ON t.SCHEDULER_CLASS_ID = c.SCHEDULER_CLASS_ID WHERE c.SCHEDULE_PROPS IS NOT NULL";
        List<Object[]> stored = new ArrayList<>();
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement select = con.prepareStatement(sql);
             java.sql.ResultSet rows = select.executeQuery()) {
            while (rows.next()) {
                stored.add(new Object[]{rows.getLong(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getBoolean(5),
                        rows.getObject(6) == null ? null : rows.getLong(6), rows.getLong(7)});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not read the stored schedules", ex);
            return;
        }
        for (Object[] row : stored) {
            String scheduleName = (String) row[1];
            if (SCHEDULES.containsKey(scheduleName)) {
                continue;
            }
            Schedule schedule = new Schedule((Long) row[0]);
            schedule.props.putAll(decode((String) row[2]));
            decode((String) row[3]).forEach((key, value) -> schedule.inputs.put(key, String.valueOf(value)));
            schedule.enabled = (Boolean) row[4];
            schedule.lastExecutionTime = (Long) row[5];
            schedule.taskID = (Long) row[6];
            SCHEDULES.put(scheduleName, schedule);
            engine().setScheduledTaskAdminStatus(schedule.schedulerClassID, schedule.taskID, schedule.enabled ? Scheduler.ENABLED : Scheduler.DISABLED);
            Long putOff = storedNextTime(schedule);
            try {
                schedule(scheduleName, schedule, resumeAfter(schedule));
                // a run put off beyond its next time stays put off
                if (putOff != null && schedule.nextExecutionTime != null && putOff > schedule.nextExecutionTime) {
                    schedule.nextExecutionTime = putOff;
                    storeNextTime(schedule);
                }
            } catch (RuntimeException ex) {
                LOGGER.log(Level.WARNING, "Could not load schedule " + scheduleName, ex);
            }
        }
        LOGGER.log(Level.INFO, "{0} stored schedules loaded", SCHEDULES.size());
    }

    /** Forgets every schedule, as the server's stop does: none runs until loadStoredSchedules makes them again. */
    public static void unloadSchedules() {
        for (Schedule schedule : SCHEDULES.values()) {
            engine().setScheduledTaskAdminStatus(schedule.schedulerClassID, schedule.taskID, Scheduler.DISABLED);
        }
        SCHEDULES.clear();
    }

    /** The time its next run after now counts from: its last run, or for a periodic schedule the last of its periods met since. */
    private static Long resumeAfter(Schedule schedule) {
        Long last = schedule.lastExecutionTime;
        long now = System.currentTimeMillis();
        if (last == null || last >= now) {
            return last;
        }
        if (!"Hourly".equals(schedule.get("schType"))) {
            return now;
        }
        long period = periodMillis(schedule);
        return last + (now - last) / period * period;
    }

    /** Hands the schedule's next time after the given one (its first time for null) to the task engine. */
    private static void schedule(String scheduleName, Schedule schedule, Long after) {
        int generation = ++schedule.generation;
        schedule.nextExecutionTime = nextTime(schedule, after);
        storeNextTime(schedule);
        if (schedule.nextExecutionTime != null) {
            engine().scheduleTask(schedule.schedulerClassID, schedule.taskID, new ScheduleTask(scheduleName, schedule.taskID, generation),
                    taskProps(schedule), schedule.nextExecutionTime, 0);
        }
    }

    /**
     * Creates the schedule named by schedulerName (a schedule of that name is replaced) and returns its task id.
     * The schedule starts disabled when schedulerDisabled is "true".
     */
    @Override
    public Long createScheduler(Map schedulerProps) {
        String scheduleName = (String) schedulerProps.get("schedulerName");
        if (scheduleName == null || schedulerProps.get("className") == null) {
            throw new IllegalArgumentException("schedulerName and className are required");
        }
        Schedule schedule = new Schedule();
        for (Object key : schedulerProps.keySet()) {
            Object value = schedulerProps.get(key);
            if (key != null && value != null) {
                schedule.props.put(key.toString(), value);
            }
        }
        storeCreationForm(schedule);
        schedule.enabled = !"true".equalsIgnoreCase(schedule.get("schedulerDisabled"));
        Schedule replaced = SCHEDULES.put(scheduleName, schedule);
        // a schedule made anew for a task (previousTaskID) keeps that task; the firings of the one it replaces stop
        schedule.generation = replaced == null ? 0 : replaced.generation;
        start(scheduleName, schedule);
        return schedule.taskID;
    }

    /**
     * Changes a schedule's settings (timePeriod, unitOfTime, time ...) and starts it over from now, keeping its task.
     * The schedule may also be named by SCHEDULE_NAME with its period as TIME_PERIOD in UNIT_OF_TIME (seconds when
     * none is given), the keys most callers give; their START_DATE is the moment of the update.
     */
    @Override
    public void updatePeriodicSchedule(Map schedulerProps) {
        if (schedulerProps.get("schedulerName") == null && schedulerProps.get("SCHEDULE_NAME") != null) {
            Map<Object, Object> props = new HashMap<>();
            props.put("schedulerName", schedulerProps.get("SCHEDULE_NAME"));
            if (schedulerProps.get("TIME_PERIOD") != null) {
                props.put("timePeriod", String.valueOf(schedulerProps.get("TIME_PERIOD")));
                props.put("unitOfTime", schedulerProps.get("UNIT_OF_TIME") == null ? "seconds" : schedulerProps.get("UNIT_OF_TIME"));
            }
            schedulerProps = props;
        }
        String scheduleName = (String) schedulerProps.get("schedulerName");
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        if (schedule == null && updateStored(scheduleName, schedulerProps)) {
            return;
        }
        if (schedule == null) {
            throw new IllegalArgumentException("No schedule named " + scheduleName);
        }
        for (Object key : schedulerProps.keySet()) {
            Object value = schedulerProps.get(key);
            if (key != null && value != null) {
                schedule.props.put(key.toString(), value);
            }
        }
        start(scheduleName, schedule);
    }

    @Override
    public void removeScheduler(String scheduleName) {
        Schedule schedule = SCHEDULES.remove(scheduleName);
        if (schedule != null) {
            engine().setScheduledTaskAdminStatus(schedule.schedulerClassID, schedule.taskID, Scheduler.DISABLED);
            record(scheduleName, null);
            // the schedule's task goes with it, and with its TaskDetails row the rows the product keeps of the task
            try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                 java.sql.PreparedStatement task = con.prepareStatement("DELETE FROM TaskDetails WHERE TASK_ID = ?")) {
                task.setLong(1, schedule.taskID);
                task.executeUpdate();
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Could not remove the task of schedule " + scheduleName, ex);
            }
        }
    }

    @Override
    public void removeScheduler(Long schedulerClassID) {
        String scheduleName = nameOf(schedulerClassID);
        if (scheduleName != null) {
            removeScheduler(scheduleName);
        }
    }

    @Override
    public void setSchedulerState(boolean schedulerState, Long schedulerClassID) {
        setSchedulerState(schedulerState, nameOf(schedulerClassID));
    }

    private static String nameOf(Long schedulerClassID) {
        for (Map.Entry<String, Schedule> entry : SCHEDULES.entrySet()) {
            if (entry.getValue().schedulerClassID.equals(schedulerClassID)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public boolean isScheduleCreated(String scheduleName) {
        return scheduleName != null && SCHEDULES.containsKey(scheduleName);
    }

    @Override
    public boolean isSchedulerDisabled(String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        return schedule != null && !schedule.enabled;
    }

    @Override
    public void setSchedulerState(boolean schedulerState, String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        if (schedule == null) {
            LOGGER.log(Level.WARNING, "No schedule named {0}", scheduleName);
            return;
        }
        boolean wasEnabled = schedule.enabled;
        schedule.enabled = schedulerState;
        storeState(schedule);
        engine().setScheduledTaskAdminStatus(schedule.schedulerClassID, schedule.taskID,
                schedulerState ? Scheduler.ENABLED : Scheduler.DISABLED);
        if (schedulerState && !wasEnabled) {
            // firings met while disabled were skipped: the schedule goes on from its next time after now
            schedule(scheduleName, schedule, resumeAfter(schedule));
        }
    }

    @Override
    public boolean getSchedulerState(Long schedulerClassID) {
        Schedule schedule = byClassID(schedulerClassID);
        return schedule != null && schedule.enabled;
    }

    private static Schedule byClassID(Long schedulerClassID) {
        for (Schedule schedule : SCHEDULES.values()) {
            if (schedule.schedulerClassID.equals(schedulerClassID)) {
                return schedule;
            }
        }
        return null;
    }

    private static Map.Entry<String, Schedule> byTaskID(Long taskID) {
        for (Map.Entry<String, Schedule> entry : SCHEDULES.entrySet()) {
            if (entry.getValue().taskID != null && entry.getValue().taskID.equals(taskID)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public Long getSchedulerClassID(String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        return schedule == null ? null : schedule.schedulerClassID;
    }

    @Override
    public Long getTaskIDForSchedule(String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        return schedule == null ? null : schedule.taskID;
    }

    @Override
    public Long getTaskIDForSchedule(Long schedulerClassID) {
        Schedule schedule = byClassID(schedulerClassID);
        return schedule == null ? null : schedule.taskID;
    }

    @Override
    public Long getSchedulerClassIDForTask(Long taskID) {
        Map.Entry<String, Schedule> entry = byTaskID(taskID);
        return entry == null ? null : entry.getValue().schedulerClassID;
    }

    @Override
    public String getScheduleNameForTask(Long taskID) {
        Map.Entry<String, Schedule> entry = byTaskID(taskID);
        return entry == null ? null : entry.getKey();
    }

    @Override
    public List<String> getScheduleNamesForWorkflow(String workflowName) {
        List<String> names = new ArrayList<>();
        SCHEDULES.forEach((name, schedule) -> {
            if (workflowName != null && workflowName.equals(schedule.get("workflowName"))) {
                names.add(name);
            }
        });
        return names;
    }

    @Override
    public Long getNextExecutionTimeForSchedule(String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        return schedule == null ? null : schedule.nextExecutionTime;
    }

    @Override
    public Long getNextExecutionTimeForTask(Long taskID) {
        Map.Entry<String, Schedule> entry = byTaskID(taskID);
        return entry == null ? null : entry.getValue().nextExecutionTime;
    }

    @Override
    public Long calculateNextScheduleTime(String scheduleName, Long previousExecutionTime) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        return schedule == null ? null : nextTime(schedule, previousExecutionTime);
    }

    /**
     * The period of a repeating schedule in seconds, as its callers read it (7200 for every 2 hours); null for a
     * schedule that does not repeat by period.
     */
    @Override
    public Long getPeriodicTimePeriod(Long taskID) {
        Map.Entry<String, Schedule> entry = byTaskID(taskID);
        if (entry == null || !"Hourly".equals(entry.getValue().get("schType"))) {
            return null;
        }
        return periodMillis(entry.getValue()) / 1000L;
    }

    @Override
    public Long getPeriodicEndTime(Long schedulerClassID) {
        Schedule schedule = byClassID(schedulerClassID);
        String endTime = schedule == null ? null : schedule.get("endTime");
        return endTime == null ? null : Long.valueOf(endTime);
    }

    /**
     * A schedule created in the creation form (months zero-based, numOfWeek, dayOfWeek, timezone) is kept in the
     * stored form too (monthsList one-based, monthlyWeekNum, monthlyWeekDay, taskTimeZone), which the next time is
     * worked out from; the creation keys stay.
     */
    private static void storeCreationForm(Schedule schedule) {
        if (schedule.get("monthsList") == null && schedule.get("months") != null) {
            StringBuilder months = new StringBuilder();
            for (Integer month : numbers(schedule.get("months"))) {
                months.append(months.length() == 0 ? "" : ",").append(month + 1);
            }
            schedule.props.put("monthsList", months.toString());
        }
        if (schedule.get("monthlyWeekNum") == null && schedule.get("numOfWeek") != null) {
            schedule.props.put("monthlyWeekNum", schedule.get("numOfWeek"));
        }
        if (schedule.get("monthlyWeekDay") == null && schedule.get("dayOfWeek") != null) {
            schedule.props.put("monthlyWeekDay", schedule.get("dayOfWeek"));
        }
        if (schedule.get("taskTimeZone") == null && schedule.get("timezone") != null) {
            schedule.props.put("taskTimeZone", schedule.get("timezone"));
        }
    }

    /**
     * The schedule's settings as given, with the stored form beside them: schedType, the time of day as exeHours,
     * exeMinutes and exeSeconds (Integer), a Once schedule's day as startDate, startMonth (zero-based) and
     * startYear (Integer), monthlyWeekNum (int[]) and monthlyWeekDay (Integer), taskTimeZone, and the state
     * (schedulerDisabled, nextScheduledTime).
     */
    @Override
    public HashMap getScheduledValues(String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        if (schedule == null) {
            return null;
        }
        HashMap values = new HashMap(schedule.props);
        values.put("schedType", schedule.get("schType") == null ? "Once" : schedule.get("schType"));
        String[] time = schedule.get("time") == null ? new String[0] : schedule.get("time").trim().split(":");
        values.put("exeHours", time.length > 0 && time[0].matches("\\d+") ? Integer.valueOf(time[0]) : 0);
        values.put("exeMinutes", time.length > 1 && time[1].matches("\\d+") ? Integer.valueOf(time[1]) : 0);
        values.put("exeSeconds", time.length > 2 && time[2].matches("\\d+") ? Integer.valueOf(time[2]) : 0);
        String date = schedule.get("date") != null ? schedule.get("date") : schedule.get("startDate");
        if (date != null && date.trim().matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
            String[] parts = date.trim().split("/");
            values.put("startMonth", Integer.valueOf(parts[0]) - 1);
            values.put("startDate", Integer.valueOf(parts[1]));
            values.put("startYear", Integer.valueOf(parts[2]));
        }
        if (schedule.get("monthlyWeekNum") != null) {
            values.put("monthlyWeekNum", numbers(schedule.get("monthlyWeekNum")).stream().mapToInt(Integer::intValue).toArray());
        }
        List<Integer> weekDay = numbers(schedule.get("monthlyWeekDay"));
        if (!weekDay.isEmpty()) {
            values.put("monthlyWeekDay", weekDay.get(0));
        }
        values.put("taskTimeZone", timeZone(schedule).getID());
        values.put("schedulerDisabled", String.valueOf(!schedule.enabled));
        values.put("nextScheduledTime", schedule.nextExecutionTime);
        return values;
    }

    @Override
    public Long getCustomerID(String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        String customerID = schedule == null ? null : schedule.get("customerID");
        return customerID == null ? null : Long.valueOf(customerID);
    }

    /**
     * The user the schedule's task runs for; a schedule without one is given the schedule's owner, where that is a
     * user id.
     */
    @Override
    public Long getOrAddUserIDInTask(Long taskID) {
        Map.Entry<String, Schedule> entry = byTaskID(taskID);
        if (entry == null) {
            return null;
        }
        Schedule schedule = entry.getValue();
        String userID = schedule.get("userID");
        if (userID == null && schedule.get("owner") != null && schedule.get("owner").matches("\\d+")) {
            userID = schedule.get("owner");
            schedule.props.put("userID", userID);
        }
        return userID == null ? null : Long.valueOf(userID);
    }

    @Override
    public TimeZone getTimezone(String scheduleName) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        return schedule == null ? null : timeZone(schedule);
    }

    @Override
    public void addOrUpdateScheduleSpecificInput(Long schedulerClassID, String paramName, String paramValue) {
        Schedule schedule = byClassID(schedulerClassID);
        if (schedule == null) {
            throw new IllegalArgumentException("No schedule with id " + schedulerClassID);
        }
        schedule.inputs.put(paramName, paramValue);
        storeState(schedule);
    }

    @Override
    public String getScheduleSpecificInputValue(Long schedulerClassID, String paramName) {
        Schedule schedule = byClassID(schedulerClassID);
        return schedule == null ? null : schedule.inputs.get(paramName);
    }

    @Override
    public Long getSchedulerClassIDFromInput(String paramName, String paramValue) {
        for (Schedule schedule : SCHEDULES.values()) {
            if (paramValue != null && paramValue.equals(schedule.inputs.get(paramName))) {
                return schedule.schedulerClassID;
            }
        }
        return null;
    }

    @Override
    public void executeAsynchronously(String className, HashMap taskInfoMap, Properties taskProps) {
        executeAsynchronously(className, taskInfoMap, taskProps, null);
    }

    /**
     * Runs the task on the named pool (poolName of the task info, or the default pool), at the task info's
     * schedulerTime, but no sooner than the task engine takes it up, POLL_MILLIS on; it waits no longer than that.
     */
    @Override
    public void executeAsynchronously(String className, HashMap taskInfoMap, Properties taskProps, String poolName) {
        String pool = poolName != null ? poolName
                : (taskInfoMap != null && taskInfoMap.get("poolName") != null ? taskInfoMap.get("poolName").toString() : DEFAULT_POOL);
        Properties props = taskProps == null ? new Properties() : taskProps;
        Runnable run = () -> PersistenceUtil.getExecutor(pool).execute(() -> runTask(className, props));
        Object time = taskInfoMap == null ? null : taskInfoMap.get("schedulerTime");
        long delay = time == null ? 0 : Long.parseLong(time.toString()) - System.currentTimeMillis();
        DELAYER.schedule(run, Math.max(delay, POLL_MILLIS), TimeUnit.MILLISECONDS);
    }

    @Override
    public void executeAsynchronousWithDelay(String className, HashMap taskInfoMap, Properties taskProps) {
        executeAsynchronously(className, taskInfoMap, taskProps, null);
    }

    // ---- schedules as the console sets them ----------------------------------------------------------

    private static final String CONSOLE_TIME = "MM/dd/yyyy, HH:mm";

    /** The time of day (HH:mm) of the console's time, which is HH:mm or MM/dd/yyyy, HH:mm. */
    private static String timeOfDay(String consoleTime) {
        if (consoleTime == null) {
            return null;
        }
        String time = consoleTime.contains(",") ? consoleTime.substring(consoleTime.lastIndexOf(',') + 1) : consoleTime;
        return time.trim();
    }

    @Override
    public Long createScheduleFromJson(org.json.JSONObject scheduleJson, String operationType, String taskName, String scheduleName, String workEngineId,
            String workflowName, String className, String description, String email, String owner, Long customerID, Long taskID) {
        Map<String, Object> props = new HashMap<>();
        props.put("schedulerName", scheduleName);
        props.put("className", className);
        props.put("operationType", operationType);
        props.put("taskName", taskName);
        if (workEngineId != null) {
            props.put("workEngineId", workEngineId);
        }
        props.put("workflowName", workflowName);
        if (description != null) {
            props.put("description", description);
        }
        if (email != null) {
            props.put("email", email);
        }
        if (owner != null) {
            props.put("owner", owner);
        }
        if (customerID != null) {
            props.put("customerID", customerID);
        }
        if (taskID != null) {
            props.put("previousTaskID", taskID);
        }
        String type = scheduleJson.optString("scheduleType", "Once");
        if (scheduleJson.has("taskTimeZone")) {
            props.put("taskTimeZone", scheduleJson.getString("taskTimeZone"));
        }
        switch (type.toLowerCase(java.util.Locale.ROOT)) {
            case "daily":
                props.put("schType", "Daily");
                props.put("time", timeOfDay(scheduleJson.optString("dailyTime", null)));
                props.put("dailyIntervalType", scheduleJson.optString("dailyIntervalType", "everyDay"));
                break;
            case "weekly":
                props.put("schType", "Weekly");
                props.put("time", timeOfDay(scheduleJson.optString("weeklyTime", null)));
                props.put("daysOfWeek", scheduleJson.optString("daysOfWeek", ""));
                break;
            case "monthly":
                props.put("schType", "Monthly");
                props.put("time", timeOfDay(scheduleJson.optString("monthlyTime", null)));
                props.put("monthsList", scheduleJson.optString("monthsList", ""));
                props.put("monthlyPerform", scheduleJson.optString("monthlyPerform", "Day"));
                props.put("dayOfMonth", scheduleJson.optString("monthlyDay", "1"));
                props.put("monthlyWeekNum", scheduleJson.optString("monthlyWeekNum", ""));
                props.put("monthlyWeekDay", scheduleJson.optString("monthlyWeekDay", ""));
                break;
            default: {
                props.put("schType", "Once");
                String onceTime = scheduleJson.optString("onceTime", null);
                if (onceTime != null && onceTime.contains(",")) {
                    props.put("date", onceTime.substring(0, onceTime.indexOf(',')).trim());
                }
                props.put("time", timeOfDay(onceTime));
            }
        }
        props.values().removeIf(value -> value == null);
        props.put("scheduleJson", scheduleJson.toString());
        Long newTaskID = createScheduler(props);
        if (scheduleJson.optBoolean("schedulerDisabled", false)) {
            setSchedulerState(false, scheduleName);
        }
        return newTaskID;
    }

    @Override
    public Long createScheduleFromJson(org.json.JSONObject scheduleJson, String operationType, String taskName, String scheduleName, String workEngineId,
            String workflowName, String className, String description, String email, String owner, Long customerID, Long taskID, Boolean isCallerTask) {
        return createScheduleFromJson(scheduleJson, operationType, taskName, scheduleName, workEngineId, workflowName, className, description, email, owner, customerID, taskID);
    }

    @Override
    public Long createScheduleFromJson(org.json.JSONObject scheduleJson, String operationType, String taskName, String scheduleName, String workflowName,
            String className, String description, String email, String owner, Long customerID, Long taskID, boolean isCallerTask) {
        return createScheduleFromJson(scheduleJson, operationType, taskName, scheduleName, null, workflowName, className, description, email, owner, customerID, taskID);
    }

    @Override
    public org.json.JSONObject getScheduleJsonValues(String scheduleName, boolean isModify, boolean deletable, boolean isCallerScheduler, boolean isOnceScheduleReq, Long currentTime) {
        Schedule schedule = scheduleName == null ? null : SCHEDULES.get(scheduleName);
        if (schedule == null) {
            return new org.json.JSONObject();
        }
        // a schedule not made from the console's form answers its type
        org.json.JSONObject json = schedule.get("scheduleJson") != null ? new org.json.JSONObject(schedule.get("scheduleJson"))
                : new org.json.JSONObject().put("scheduleType", schedule.get("schType") == null ? "Once" : schedule.get("schType"));
        SimpleDateFormat format = new SimpleDateFormat(CONSOLE_TIME);
        format.setTimeZone(timeZone(schedule));
        json.put("taskTimeZone", timeZone(schedule).getID());
        json.put("schedulerDisabled", !schedule.enabled);
        json.put("nextRunTime", schedule.nextExecutionTime == null ? "--" : format.format(new java.util.Date(schedule.nextExecutionTime)));
        json.put("startTimeText", format.format(new java.util.Date(currentTime == null ? System.currentTimeMillis() : currentTime)));
        json.put("isOnceScheduleReq", isOnceScheduleReq);
        json.put("removeScheduleReq", deletable);
        return json;
    }

    @Override
    public void setScheduledValuesInJson(String scheduleName, javax.servlet.http.HttpServletRequest request, Boolean isModify, Boolean deletable, Boolean isCallerScheduler) {
        setScheduledValuesInJson(scheduleName, request, isModify, deletable, isCallerScheduler, Boolean.FALSE);
    }

    @Override
    public void setScheduledValuesInJson(String scheduleName, javax.servlet.http.HttpServletRequest request, Boolean isModify, Boolean deletable, Boolean isCallerScheduler, Boolean isOnceScheduleReq) {
        request.setAttribute("schedulerObj", getScheduleJsonValues(scheduleName, Boolean.TRUE.equals(isModify), Boolean.TRUE.equals(deletable),
                Boolean.TRUE.equals(isCallerScheduler), Boolean.TRUE.equals(isOnceScheduleReq), System.currentTimeMillis()));
    }
}
