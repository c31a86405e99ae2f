package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

/*
 * Helpers for deployment troubleshooting: checking whether troubleshooting applies to
 * collections, and computing the weekly and daily time windows in which deployments may run.
 */
public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    @Context
    SecurityContext securityContext;

    /**
     * Returns a new instance of DeploymentTroubleshootingUtil.
     *
     * @return A new DeploymentTroubleshootingUtil instance.
     */
    public static DeploymentTroubleshootingUtil getInstance() {
        // Each call builds a new instance; nothing is cached.
        return new DeploymentTroubleshootingUtil();
    }

    /**
     * Checks if deployment troubleshooting is applicable for a given collection.
     * This function first verifies if the troubleshooting feature is enabled, then
     * checks the collection ID against the list of valid IDs.
     *
     * @param collectionId The ID of the collection to check.
     * @return `true` if troubleshooting is applicable, `false` otherwise.
     */
    public boolean isTroubleshootingApplicableForCollection(long collectionId) {
        // Any exception in this method's body, including one from the feature check, yields false.
        try {

            if (!isTroubleShootEnabled()) {
                return false;
            }

            List<Long> isValidCollectionID = isTroubleShootAvailableForManualOrAPD(Arrays.asList(collectionId));

            // If the returned list is empty, the collection ID is not valid.
            if (isValidCollectionID.isEmpty()) {
                return false;
            }

            // If the list contains the collection ID, it is considered valid.
            return true;
        } catch (Exception e) {

            logger.log(Level.WARNING, "Exception in isTroubleshootingApplicableForCollection : ", e);
            return false;
        }
    }

    /**
     * Queries the database to find which collections in a list are valid for
     * troubleshooting.
     * A collection is valid if it has one of the supported configuration types and a
     * deployment policy. When the troubleshooting install time is known, automatically
     * deployed collections (TASK_ID is not null) are always valid, while manually
     * deployed collections (TASK_ID is null) are valid only if they were modified at or
     * after that time.
     *
     * @param collectionIdsToValidate A list of collection IDs to check.
     * @return A list of collection IDs that are valid for troubleshooting.
     */
    public List<Long> isTroubleShootAvailableForManualOrAPD(List<Long> collectionIdsToValidate) {

        // An empty input list runs no query and returns an empty list.
        List<Long> validCollection = new ArrayList<Long>();
        int index = 0;
        int limit = 1000;

        // Get the installation time of the troubleshooting feature.
        long tsInstalledTime = tsInstalledTime();

        // The loop processes the collections in chunks of 1000 IDs.
        while (index < collectionIdsToValidate.size()) {

            // Build a query to select collections that are either:
            // 1. Manually deployed, OR
            // 2. Automatically deployed (TASK_ID is not null)
            // AND have a valid configuration type.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            // With INNER_JOIN, a collection with no CfgDataToCollection or ConfigData row is never
            // returned.
            Join joinForCFGToColl = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(joinForCFGToColl);
            Join joinConfigData = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(joinConfigData);

            // LEFT_JOIN keeps collections without a TaskToCollection row. Their TASK_ID is null,
            // which is what the manual-deployment branch of the criteria tests.
            Join joinForTaskTOCollection = new Join("Collection", "TaskToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(joinForTaskTOCollection);

            Join joinForDepPolicy = new Join("Collection", "CollnToDeployTemplate", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN); //skip collection which doesnt have deploy policy assigned
            selectQuery.addJoin(joinForDepPolicy);

            // Base criteria: The collection must have one of the supported configuration types.
            Criteria criteriaForManualAndAPD = new Criteria(
                    Column.getColumn("ConfigData", "CONFIG_ID"), new int[]{151, 163},
                    8);

            // If the installation time is available, add more specific criteria.
            if (tsInstalledTime != -1L) {
                // Criteria for collections that are either manual or APD.
                Criteria criForApd = new Criteria(
                        Column.getColumn("TaskToCollection", "TASK_ID"), null, 1);
                Criteria criForNOTAPD = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), null,
                        0);
                // A manual deployment is only valid if it was modified at or after the installation.
                Criteria criForManualDepTSInstallTime = new Criteria(Column.getColumn("Collection", "MODIFIED_TIME"),
                        tsInstalledTime, 4);

                criForNOTAPD=criForNOTAPD.and(criForManualDepTSInstallTime);

                criForApd = criForApd.or(criForNOTAPD);

                criteriaForManualAndAPD = criteriaForManualAndAPD.and(criForApd);
            }
            // Narrow down the search to the current chunk of collection IDs.
            criteriaForManualAndAPD = criteriaForManualAndAPD.and(new Criteria(
                    Column.getColumn("Collection", "COLLECTION_ID"), collectionIdsToValidate
                    .subList(index, Math.min(index + limit, collectionIdsToValidate.size()))
                    .toArray(),
                    8));

            // Move to the next chunk for the next loop iteration.
            index = Math.min(index + limit, collectionIdsToValidate.size());

            // Apply the criteria to the query and select the COLLECTION_ID.
            selectQuery.setCriteria(criteriaForManualAndAPD);
            selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));

            String query = null;
            // index has already moved past this chunk, so a failing query is logged and its IDs
            // are left out of the result. The remaining chunks are still queried.
            try {
                // The SQL text is built only for the log lines. It is still null in the catch
                // block if building it failed.
                query = RelationalAPI.getInstance().getSelectSQL(selectQuery);

                // Execute the query and retrieve the results.
                DataObject dataObject = DataAccess.get(selectQuery);

                logger.log(Level.FINEST, "Select Query for Troubleshooting => {0} , DataObject : {1}",
                        new Object[]{query, dataObject});
                // Add the IDs of the valid collections to the result list.
                Iterator rows = dataObject.getRows("Collection");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    validCollection.add(((Long) row.get("COLLECTION_ID")).longValue());
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "isTroubleShootAvailableForManualOrAPD Query : {0}", query);
                logger.log(Level.WARNING, "Exception isTroubleShootAvailableForManualOrAPD : ", e);
            }

        }
        return validCollection;
    }

    /**
     * Generates a map of maintenance windows by calculating all specific time slots
     * within a three-month period (previous, current and next month) based on recurring
     * weekly and daily schedules.
     * 1. Windows that cross midnight (e.g., Friday 22:00 to Saturday 02:00) get one day
     * added to all calculated end times.
     * 2. Windows that last exactly 24 hours (e.g., 00:00 - 23:59 or 08:00 - 07:59) are
     * merged over sequential weeks or sequential days.
     * 3. In a month with 28 days the 5th week is replaced by the 4th week.
     *
     * @param weeksList               List of week numbers in which the deployment
     *                                is allowed (e.g., [1, 3]).
     * @param daysList                List of day numbers for the deployment (e.g.,
     *                                [1-7] for Sunday-Saturday).
     * @param startHour               The hour when the maintenance window starts.
     * @param startMinute             The minute when the maintenance window
     *                                starts.
     * @param endHour                 The hour when the maintenance window ends.
     * @param endMinute               The minute when the maintenance window ends.
     * @param localDateTimeForLastMonth The date of the middle month of the three-month calculation.
     * @return A HashMap containing occurrences of the window with start and end dates as epoch milliseconds.
     */
    public HashMap<Long, Long> getWindowDays(List<Integer> weeksList, List<Integer> daysList, int startHour,
                                                int startMinute, int endHour, int endMinute, LocalDateTime localDateTimeForLastMonth) {

        // Keys are window starts; a second window with the same start overwrites the first. All
        // times are wall-clock values converted with ZoneOffset.UTC.
        HashMap<Long, Long> startAndEndTimeForLocalDate = new HashMap<Long, Long>();

        // Only the month and year of each step are used, so day-of-month clamping (31 March minus
        // one month is 28 or 29 February) does not matter. Example: 15 March gives February, March
        // and April.
        localDateTimeForLastMonth = localDateTimeForLastMonth.minusMonths(1);

        boolean isOverWindow = isOverWindow(startHour, startMinute, endHour, endMinute);

        // Keeps the configured weeks so that a 28-day month does not change the weeks of the following months.
        List<Integer> configuredWeeksList = weeksList;

        // Loop to calculate occurrences for the previous, current, and next month.
        for (int i = 0; i < 3; i++) {
            // Restored on each pass because the 28-day branch below replaces weeksList for that
            // month only.
            weeksList = configuredWeeksList;
            LocalDateTime localDateTimeForCalucation = localDateTimeForLastMonth.plusMonths(i);
            int prevCurrNextMonth = localDateTimeForCalucation.getMonthValue();
            int year = localDateTimeForCalucation.getYear();

            // Deployment day number (1 = Sunday) of the first day of this month.
            int firstDayOfThisMonth = getCurrentMonthFirstDay(prevCurrNextMonth, year);

            // Determine the absolute start and end of the entire month to check for overlapping logic.
            YearMonth currentYearMonth = YearMonth.of(year, prevCurrNextMonth);
            int noofDaysInThisMonth = LocalDate.of(year, prevCurrNextMonth, currentYearMonth.lengthOfMonth()).getDayOfMonth();

            // monthStartTime and monthEndTime only bound the merge lookups in addOrUpdateMap.
            Long monthStartTime = LocalDateTime.of(year, prevCurrNextMonth, 1, startHour, startMinute)
                    .toInstant(ZoneOffset.UTC).toEpochMilli();

            // The end time of the month calculation accounts for windows that end on the next day, like 22:00 Friday to 07:00 Sat.
            Long monthEndTime = LocalDateTime.of(year, prevCurrNextMonth, noofDaysInThisMonth, endHour, endMinute)
                    .plusDays((endHour < startHour) ? 1 : 0).toInstant(ZoneOffset.UTC).toEpochMilli();

            // Get the day of the week for the final day of the current iteration's month.
            DayOfWeek lastDayOfThisMonthDofW = LocalDateTime.of(year, prevCurrNextMonth, noofDaysInThisMonth, 23, 0, 0).getDayOfWeek();
            int lastDayOfThisMonth = convertDayOfWeekToDeploymentDay(lastDayOfThisMonthDofW.getValue());

            // For a month with 28 days there is no 5th week, so a selected 5th week is
            // replaced by the 4th week, and duplicate weeks are removed.
            if (noofDaysInThisMonth == 28) {
                // Copied before editing so neither the caller's list nor configuredWeeksList
                // changes. indexOf replaces only the first 5; e.g. [2, 4, 5] becomes [2, 4, 4] and
                // then [2, 4].
                weeksList = new ArrayList(weeksList);
                int week5Index = weeksList.indexOf(5);
                if (week5Index != -1) {
                    weeksList.set(week5Index, 4);
                    weeksList = weeksList.stream().distinct().collect(Collectors.toList());
                }
            }

            // --- Main Calculation Logic ---
            // Scenario 1: Windows that last exactly 24 hours
            if (is24hrWindow(startHour, startMinute, endHour, endMinute)) {
                // Sub-scenario 1.1: all seven days are selected, so sequential weeks are merged into one window.
                if (daysList.size() == 7) {

                    // Runs of consecutive weeks, e.g. [1, 2, 4] gives [[1, 2], [4]]; each run
                    // becomes one window. The week list is expected in ascending order.
                    List<List<Integer>> sequentialWeeks = splitSequentialValues(weeksList);
                    for (List<Integer> weeks : sequentialWeeks) {

                        // A run of weeks that contains the 5th week ends on the last day of the month.
                        if (weeks.contains(5)) {
                            LocalDateTime localDateTimeStart;
                            LocalDateTime localDateTimeEnd;
                            if (weeks.size() == 1) {
                                localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(firstDayOfThisMonth), weeks.get(0), prevCurrNextMonth, year, startHour, startMinute);

                                // Week 5 here means the last seven days of the month: day 29 moved
                                // back by 7 minus the days past 28. A 31-day month gives 29 - 4 =
                                // day 25, so the window runs from day 25 to day 31. A 30-day month
                                // gives days 24 to 30, and a 29-day month gives days 23 to 29.
                                localDateTimeStart = localDateTimeStart.minusDays(7 - (noofDaysInThisMonth - 28));

                                // The 5th occurrence of the last day's weekday is the last day
                                // itself in any month of 29 to 31 days. In a 31-day month that
                                // weekday first falls on day 3, and 3 + 28 = 31.
                                localDateTimeEnd = getWindowTime(lastDayOfThisMonthDofW, weeks.get(weeks.size() - 1), prevCurrNextMonth, year, endHour, endMinute);
                                if (isOverWindow) {
                                    localDateTimeEnd = localDateTimeEnd.plusDays(1);
                                }
                            } else {
                                localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(firstDayOfThisMonth), weeks.get(0), prevCurrNextMonth, year, startHour, startMinute);

                                localDateTimeEnd = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(lastDayOfThisMonth), 5, prevCurrNextMonth, year, endHour, endMinute);
                                if (isOverWindow) {
                                    localDateTimeEnd = localDateTimeEnd.plusDays(1);
                                }
                            }
                            startAndEndTimeForLocalDate.put(localDateTimeStart.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEnd.toInstant(ZoneOffset.UTC).toEpochMilli());
                        } else {
                            LocalDateTime localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(firstDayOfThisMonth), weeks.get(0), prevCurrNextMonth, year, startHour, startMinute);
                            // A run of n weeks covers 7n days from its first week's start.
                            // Example: weeks [1, 2] with 08:00-07:59 run from day 1 08:00 to day
                            // 14 07:59. One day is then added for the midnight crossing, giving
                            // day 15 07:59.
                            int noOfDays = (weeks.size() * 7) - 1;
                            LocalDateTime localDateTimeEnd = localDateTimeStart.plusDays(noOfDays).withHour(endHour).withMinute(endMinute);
                            if (isOverWindow) {
                                localDateTimeEnd = localDateTimeEnd.plusDays(1);
                            }
                            startAndEndTimeForLocalDate.put(localDateTimeStart.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEnd.toInstant(ZoneOffset.UTC).toEpochMilli());
                        }
                    }
                }
                // Sub-scenario 1.2: only some days are selected. The days are ordered from the month's
                // first day and split into sequential runs (e.g., 7,1 is one run), and each run is one window.
                else {

                    // Ordering from the month's first weekday keeps every day of a run in the same
                    // occurrence week. Example: a month starting on Wednesday (4) with days [1, 2,
                    // 4, 5] gives [[4, 5], [1, 2]]. In week 1 that is days 1-2, then Sunday 5 to
                    // Monday 6.
                    List<List<Integer>> seqentialDays = splitSequentialValuesWithWeekFirstday(daysList, firstDayOfThisMonth);
                    for (List<Integer> days : seqentialDays) {
                        for (int week : weeksList) {

                            // Days of the run that have no 5th occurrence in this month are taken from the 4th week.
                            if (week == 5) {

                                // A copy is passed because getDaysFromPrevWeek removes elements
                                // from the list it receives. The days run itself is still needed
                                // below for the 5th-week part.
                                List<Integer>daysForPrevWeek = getDaysFromPrevWeek(new ArrayList<>(days),firstDayOfThisMonth,lastDayOfThisMonth);

                                List<Integer> daysFor5thWeek= days.stream()
                                        .filter(dayFor5th -> !daysForPrevWeek.contains(dayFor5th))
                                        .collect(Collectors.toList());

                                if (daysForPrevWeek != null && !daysForPrevWeek.isEmpty()) {
                                    // Example: a 31-day month starting on Wednesday has five
                                    // Wednesdays, Thursdays and Fridays (days 29-31). For the run
                                    // [4, 5, 6, 7] only Saturday lacks a 5th occurrence. Saturday
                                    // is taken from week 4 (day 25), and Wednesday to Friday from
                                    // week 5 (days 29-31).
                                    LocalDateTime startDayPrev=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysForPrevWeek.get(0)),4,prevCurrNextMonth,year,startHour,startMinute);
                                    LocalDateTime endDayPrev=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysForPrevWeek.get(daysForPrevWeek.size()-1)),4,prevCurrNextMonth,year,endHour,endMinute);
                                    if (isOverWindow) {
                                        endDayPrev=endDayPrev.plusDays(1);
                                    }
                                    // This goes through addOrUpdateMap so a piece that directly
                                    // follows or precedes a window already in the map can be
                                    // joined to it.
                                    addOrUpdateMap(startAndEndTimeForLocalDate, startDayPrev, endDayPrev, monthStartTime, monthEndTime);
                                }
                                if (daysFor5thWeek != null && !daysFor5thWeek.isEmpty()) {
                                    LocalDateTime startDayLast=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysFor5thWeek.get(0)),week,prevCurrNextMonth,year,startHour,startMinute);
                                    LocalDateTime endDayLast=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysFor5thWeek.get(daysFor5thWeek.size()-1)),week,prevCurrNextMonth,year,endHour,endMinute);
                                    if (isOverWindow) {
                                        endDayLast=endDayLast.plusDays(1);
                                    }
                                    addOrUpdateMap(startAndEndTimeForLocalDate, startDayLast, endDayLast, monthStartTime, monthEndTime);
                                }
                            } else {

                                LocalDateTime localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(days.get(0)), week, prevCurrNextMonth, year, startHour, startMinute);

                                // Runs hold consecutive days, so the end is size - 1 days after
                                // the start. Example: [7, 1] in week 2 of a month starting on
                                // Saturday runs from day 8 to day 9.
                                int noOfDays = ((1) * days.size()) - 1;
                                LocalDateTime endLocalDateTime = localDateTimeStart.plusDays(noOfDays).withHour(endHour).withMinute(endMinute);
                                if (isOverWindow) {
                                    endLocalDateTime = endLocalDateTime.plusDays(1);
                                }
                                startAndEndTimeForLocalDate.put(localDateTimeStart.toInstant(ZoneOffset.UTC).toEpochMilli(), endLocalDateTime.toInstant(ZoneOffset.UTC).toEpochMilli());
                            }
                        }
                    }
                }
            }
            // Scenario 2: Windows shorter than 24 hours, one window per selected week and day
            else {
                for (int week : weeksList) {
                    for (int day : daysList) {
                        // If the 5th occurrence of the day falls in the next month, the 4th occurrence is used.
                        if (week == 5) {
                            LocalDateTime localDateTime = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(day), week, prevCurrNextMonth, year, startHour, startMinute);
                            // Example: in a 30-day month starting on Monday, the 5th Thursday is
                            // day 4 + 28 = 32, which is the 2nd of the next month, so the 4th
                            // Thursday (day 25) is used. With weeks [4, 5] both give the same
                            // start, and the map keeps a single entry.
                            if(prevCurrNextMonth != localDateTime.getMonthValue()) {
                                localDateTime = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(day), 4, prevCurrNextMonth, year, startHour, startMinute);
                            }
                            // The end keeps the start's date and only moves to the next day when
                            // the window crosses midnight.
                            LocalDateTime endLocalDateTime = localDateTime.withHour(endHour).withMinute(endMinute);
                            if (isOverWindow) {
                                endLocalDateTime = endLocalDateTime.plusDays(1);
                            }
                            startAndEndTimeForLocalDate.put(localDateTime.toInstant(ZoneOffset.UTC).toEpochMilli(), endLocalDateTime.toInstant(ZoneOffset.UTC).toEpochMilli());
                        } else {
                            LocalDateTime localDateTime = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(day), week, prevCurrNextMonth, year, startHour, startMinute);
                            LocalDateTime endLocalDateTime = localDateTime.withHour(endHour).withMinute(endMinute);
                            if (isOverWindow) {
                                endLocalDateTime = endLocalDateTime.plusDays(1);
                            }
                            startAndEndTimeForLocalDate.put(localDateTime.toInstant(ZoneOffset.UTC).toEpochMilli(), endLocalDateTime.toInstant(ZoneOffset.UTC).toEpochMilli());
                        }
                    }
                }
            }
        }
        return startAndEndTimeForLocalDate;
    }

    /**
     * Adds or updates an entry in the deployment window map, handling adjacent windows.
     * This method attempts to merge a new deployment time slot with existing ones to create a single continuous window.
     * For example, it handles cases where one calculated window ends and another begins immediately after (e.g., a window spanning multiple days).
     *
     * @param startAndEndTime The main map holding all the calculated deployment time slots (startTime -> endTime).
     * @param startTime       The start time of the new deployment slot to be added.
     * @param endTime         The end time of the new deployment slot to be added.
     * @param monthStartTime  The timestamp of the actual beginning of the relevant month for boundary checks.
     * @param monthEndTime    The timestamp of the actual end of the relevant month for boundary checks.
     */
    public void addOrUpdateMap(HashMap<Long, Long> startAndEndTime, LocalDateTime startTime, LocalDateTime endTime, Long monthStartTime, Long monthEndTime) {

        boolean startTimeUpdated = false;
        boolean endTimeUpdate = false;

        // Check if an existing slot ends one minute before the new slot starts.
        Long startTimeIfAvaila=startTime.minusMinutes(1).toInstant(ZoneOffset.UTC).toEpochMilli();
        // Both lookups are skipped when the neighbouring minute lies outside monthStartTime to
        // monthEndTime, so entries outside this month's bounds are never matched.
        if(startTimeIfAvaila>=monthStartTime && startTimeIfAvaila <=monthEndTime) {
            Long startTimeKey=null;
            // This is a linear scan because the match is on the end value, not the key. Only the
            // first matching entry is used.
            for(Map.Entry<Long,Long> startAndEndEntrtSet : startAndEndTime.entrySet()) {
                if (startAndEndEntrtSet.getValue().equals(startTimeIfAvaila)) {
                    startTimeKey = startAndEndEntrtSet.getKey();
                    break;
                }
            }
            // When a window ending one minute before this slot is found, the slot is still stored
            // under its own start. The earlier entry keeps its key and its end.
            if(startTimeKey != null) {
                startAndEndTime.put(startTime.toInstant(ZoneOffset.UTC).toEpochMilli(), endTime.toInstant(ZoneOffset.UTC).toEpochMilli());
                startTimeUpdated = true;
            }
        }

        // Check if the new slot is immediately followed by an existing slot so they can be merged into one logical window.
        Long endTimeIfAvaila = endTime.plusMinutes(1).toInstant(ZoneOffset.UTC).toEpochMilli();
        if (endTimeIfAvaila >= monthStartTime && endTimeIfAvaila <= monthEndTime && startAndEndTime.containsKey(endTimeIfAvaila)) {

            Long endTimeForNextWindow = startAndEndTime.get(endTimeIfAvaila);
            startAndEndTime.remove(endTimeIfAvaila);
            // Example: adding day 25 00:00-23:59 when the map already holds day 26 00:00 to day 29
            // 23:59 removes that entry and stores day 25 00:00 to day 29 23:59. The one-minute
            // step matches a window ending at :59 to one starting at :00.
            startAndEndTime.put(startTime.toInstant(ZoneOffset.UTC).toEpochMilli(), endTimeForNextWindow);
            endTimeUpdate = true;
        }

        // If the new slot did not merge with any existing slot, add it as a new entry.
        if (!startTimeUpdated && !endTimeUpdate) {
            startAndEndTime.put(startTime.toInstant(ZoneOffset.UTC).toEpochMilli(), endTime.toInstant(ZoneOffset.UTC).toEpochMilli());
        }
    }


    /**
     * Removes from the list the days that have a 5th occurrence in this month (the days from the
     * month's first weekday to its last weekday; only the first weekday when both are the same)
     * and returns the first sequential run of the remaining days, ordered from the month's first day.
     *
     * @param daysList              A list of days in the deployment policy (1-7, 1 for Sunday). The list is modified.
     * @param firstDayOfThisMonth   The deployment day (1 for Sunday, 7 for Saturday) the current month starts on.
     * @param lastDayOfThisMonth    The deployment day the current month ends on.
     * @return The first sequential run of the remaining days, or an empty list if none remain.
     */
    public List<Integer> getDaysFromPrevWeek(List<Integer> daysList,int firstDayOfThisMonth, int lastDayOfThisMonth) {
        Iterator<Integer> daysInterator = daysList.iterator();

        // Iterate through all the given days of the week.
        while (daysInterator.hasNext()) {
            int day = daysInterator.next();

            // Only the weekdays from the month's first day through its last day occur five times.
            // In a 29-day month that is just the first weekday. Otherwise the range may wrap past
            // Saturday: a 31-day month starting Friday (6) ends on Sunday (1), so days 6, 7 and 1
            // are removed.
            if(firstDayOfThisMonth==lastDayOfThisMonth) {

                int forthWeekFirstDay= firstDayOfThisMonth + 1>7 ? 1 : firstDayOfThisMonth+1;

                if(day==firstDayOfThisMonth) {
                    daysInterator.remove();
                }
            } else if ((lastDayOfThisMonth<firstDayOfThisMonth && (day >= firstDayOfThisMonth || day <= lastDayOfThisMonth)) ||(lastDayOfThisMonth>firstDayOfThisMonth && (day >= firstDayOfThisMonth && day <= lastDayOfThisMonth))) {
                daysInterator.remove();
            }
        }
        // splitSequentialValuesWithWeekFirstday reads the first element, so an empty list is
        // answered here instead.
        if (daysList.isEmpty()) {
            return new ArrayList();
        }
        // Only the first run is returned. Later runs of remaining days are not part of the result.
        return splitSequentialValuesWithWeekFirstday(daysList,firstDayOfThisMonth).get(0);
    }


    /**
     * Checks if the maintenance window defined by the given times lasts exactly 24 hours
     * (e.g., 00:00-23:59 or 08:00-07:59).
     *
     * @param startHour   The hour when the window starts (24-hour format).
     * @param startMinute The minute when the window starts (0-59).
     * @param endHour     The hour when the window ends (24-hour format).
     * @param endMinute   The minute when the window ends (0-59).
     * @return true if the window is 24 hours long, false otherwise.
     */
    public boolean is24hrWindow(int startHour, int startMinute, int endHour, int endMinute) {
        // The current date is only a base for the arithmetic; the result depends on the hours and
        // minutes alone.
        LocalDateTime startTime = LocalDateTime.now().withHour(startHour).withMinute(startMinute);
        LocalDateTime endTime = startTime.withHour(endHour).withMinute(endMinute);
        // If the end time is earlier than the start time, add a day to handle the window crossing midnight
        endTime = endTime.plusDays(isOverWindow(startHour, startMinute, endHour, endMinute) ? 1 : 0);
        // 24 hours is recognised as 1439 minutes because end times are inclusive minutes like
        // 23:59. 08:00-07:59 crosses midnight and also gives 1439; 00:00-00:00 does not cross
        // midnight and gives 0.
        return (Duration.between(startTime, endTime).toMinutes() == (24 * 60) - 1);
    }

    /**
     * Calculates a specific date and time based on the day of the week, time, and which occurrence of that day in a month.
     *
     * @param dayOfWeek   The day of the week (e.g., MONDAY, FRIDAY).
     * @param weekNumber  The week number in the month (e.g., 1 for the first Monday, 5 for the fifth Friday).
     * @param month       The month number (1-12).
     * @param year        The year (e.g., 2024).
     * @param startHour   The hour of the day to set the time.
     * @param startMinute The minute of the hour to set the time.
     * @return A LocalDateTime object for the calculated occurrence, or null if an exception occurs.
     */
    public LocalDateTime getWindowTime(DayOfWeek dayOfWeek, int weekNumber, int month, int year, int startHour, int startMinute) {
        // Returns null when LocalDateTime.of rejects a value, such as hour 24 or month 13.
        try {
            // Start with the first day of the given month at the given time.
            LocalDateTime firstDayOfMonth = LocalDateTime.of(year, month, 1, startHour, startMinute, 0);

            // Find the first occurrence of the given day of the week (e.g., the first Friday).
            firstDayOfMonth = firstDayOfMonth.with(TemporalAdjusters.firstInMonth(dayOfWeek));

            // Add weeks to the first occurrence to find the desired week (e.g., add 4 weeks to get the 5th Friday).
            // The result may fall in the next month.
            firstDayOfMonth = firstDayOfMonth.plusWeeks(weekNumber - 1);

            return firstDayOfMonth;
        } catch (Exception e) {
            // The date could not be built from the given values.
            return null;
        }
    }

    /**
     * Determines the day of the week of the first day of the given month.
     *
     * @param month The currently calculating month which will change as per the window.
     * @param year  The year of that month.
     * @return The deployment day of the month's first day (1 for Sunday, 7 for Saturday).
     */
    public int getCurrentMonthFirstDay(int month, int year) {
        LocalDateTime localDateTime = LocalDateTime.of(year, month, 1, 0, 0, 0);

        int firstDay = localDateTime.getDayOfWeek().getValue();
        return convertDayOfWeekToDeploymentDay(firstDay);
    }

    /**
     * Converts Java's standard `DayOfWeek` value (1=Monday, 7=Sunday) to the
     * deployment system's value, where Sunday is the first day of the week.
     * Deployment day of week 1- Sunday, 7 -Saturday
     *
     * @param day The `DayOfWeek` value (1 for Monday, 7 for Sunday).
     * @return The corresponding deployment system day number (1 for Sunday, 7 for Saturday).
     */
    public int convertDayOfWeekToDeploymentDay(int day) {
        // Shifts by one with wrap-around: Monday 1 becomes 2, Saturday 6 becomes 7, and Sunday 7
        // becomes 1.
        day = ++day == 8 ? 1 : day;
        return day;
    }

    /**
     * Checks if the window ends on the next day, i.e. the end time is earlier than the start time.
     * Mon 22:00 - Tue 07:00 crosses into the next day; Mon 01:00 - Mon 02:00 does not.
     */
    public boolean isOverWindow(int startHour, int startMinute, int endHour, int endMinute) {
        // Equal start and end times do not count as crossing midnight.
        return (endHour < startHour) || (endHour == startHour && endMinute < startMinute);
    }

    /**
     * Reorders the days so that they start from the given first day (or from the first day after it
     * that is in the list, wrapping around) and splits them into sequential runs, where 7 followed
     * by 1 also counts as sequential.
     * Example: [1, 2, 3, 7] with first day 7 becomes [[7, 1, 2, 3]].
     *
     * @param list      A list of days in the deployment policy (1-7, 1 for Sunday).
     * @param firstDay  The deployment day (1 for Sunday, 7 for Saturday) the current month starts on.
     * @return The sequential runs of days.
     */
    public static List<List<Integer>> splitSequentialValuesWithWeekFirstday(List<Integer> list, int firstDay) {
        List<List<Integer>> result = new ArrayList<>();
        List<Integer> sublist = new ArrayList<>();

        int firstDayIndex = list.indexOf(firstDay);

        // If the current month's first day is not in the list, start from the first day in the list
        // that comes after it; if there is none, start from the beginning of the list.
        if (firstDayIndex==-1) {
            // Assumes the list is in ascending order, so the first larger value is the next
            // selected day after firstDay.
            for(int i=0;i<list.size();i++) {
                if(list.get(i)>firstDay) {
                    firstDayIndex=i;
                    break;
                }
            }
        }
        // When no selected day comes after firstDay, ordering starts from the first element; e.g.
        // [1, 2, 3] with firstDay 7 starts at 1. The list must not be empty, since its element at
        // this index is read next.
        firstDayIndex=firstDayIndex==-1?0:firstDayIndex;

        List<Integer> daysOrdered=new ArrayList<>();

        // Create a new list starting from the firstDayIndex, wrapping around to the beginning of the list if needed.
        // Example: If list is [1, 2, 3, 7] and firstDayIndex is 3, it becomes [7, 1, 2, 3].
        daysOrdered.add(list.get(firstDayIndex));
        firstDayIndex = firstDayIndex + 1;
        // Wrap around if we reach the end of the list.
        firstDayIndex = list.size()==(firstDayIndex) ? 0 : firstDayIndex;
        for(int i=0;i<(list.size()-1);i++) {
            daysOrdered.add(list.get(firstDayIndex));
            firstDayIndex = firstDayIndex + 1;
            // Wrap around if we reach the end of the list.
            firstDayIndex = firstDayIndex==list.size() ? 0 : firstDayIndex;
        }
        list=daysOrdered;

        // Group the ordered list into sequential sub-lists.
        // Example: [7, 1, 2, 3] becomes [[7, 1, 2, 3]].
        // Example: [7, 1, 3] becomes [[7, 1], [3]].
        for (int i = 0; i < list.size(); i++) {
            int current = list.get(i);
            // Saturday (7) followed by Sunday (1) is treated as consecutive, so runs may wrap
            // across the end of the week.
            if (!sublist.isEmpty() && sublist.get(sublist.size() - 1) != current - 1
                    && !(current == 1 && sublist.get(sublist.size() - 1) == 7)) {
                result.add(sublist);
                sublist = new ArrayList<>();
                sublist.add(current);
            } else {
                sublist.add(current);

            }
        }
        // The last run is always added, so the result holds at least one run.
        result.add(sublist);

        return result;
    }

    /**
     * Splits values into runs of consecutive numbers, e.g. [1, 2, 4, 5] gives [[1, 2], [4, 5]].
     * The input is expected in ascending order. Unlike splitSequentialValuesWithWeekFirstday, 7
     * followed by 1 is not joined. An empty list yields one empty run rather than an empty result.
     */
    public static List<List<Integer>> splitSequentialValues(List<Integer> list) {

        List<List<Integer>> result = new ArrayList<List<Integer>>();
        List<Integer> sublist = new ArrayList<Integer>();

        for (int i = 0; i < list.size(); i++) {
            int current = list.get(i);

            // If the sub-list is not empty and the current number is not consecutive,
            // it's the end of the current sequence.
            if (!sublist.isEmpty() && sublist.get(sublist.size() - 1) != current - 1) {
                result.add(sublist);
                sublist = new ArrayList<Integer>();
                sublist.add(current);
            } else {
                sublist.add(current);

            }
        }

        // Add the last sequence to the result.
        result.add(sublist);

        return result;
    }
}
