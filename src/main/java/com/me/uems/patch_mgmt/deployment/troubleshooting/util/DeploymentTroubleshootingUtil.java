/*
 * Supports patch-deployment troubleshooting: deciding whether it applies to collections, computing
 * a policy's deployment windows, sorting a collection's machines into pre- and post-deployment
 * error groups, counting them, and producing and deleting PDF and XLSX exports. Window data flows
 * from getWindowTimeForDeploymetPolicy through getLastAndNextWindowTime into getWindowDays or
 * getPTWindowDays. The results are maps of start to end epoch millis, built from UTC wall-clock
 * values. calculateAndUpdatePreDeployment resolves overlapping group queries by priority and
 * writes PatchDeployedTimeForColln, while TSCOLLNCALCULATEDTIME holds per-collection progress and
 * sync flags. The feature flag and install time are cached in OrgCache after their first load.
 */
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
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.util.Set;
import java.util.function.UnaryOperator;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.config.CollectionUtil;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.stream.IntStream;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import java.sql.Types;
import com.adventnet.ds.query.Range;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import java.util.Calendar;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.deployment.troubleshooting.viewconfig.DeploymentTSViewConfiguration;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportException;
import com.me.ems.report.ReportGenerator;
import com.me.ems.report.pdf.PDFException;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import java.io.File;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.reports.xlsx.DeploymentTSExportAsExcel;
import java.math.BigDecimal;
import java.math.RoundingMode;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.ems.report.ReportUtils;
import java.util.Properties;
import javax.ws.rs.core.Response;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.uems.viewapi.util.APIViewJSONUtil;
import java.util.Date;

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
        // Each call builds a new object. The methods keep their data in locals and the database
        // rather than in fields, so separate instances behave the same.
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
        // Any exception from the flag lookup or the query lands in the catch below and is reported
        // as not applicable, so callers get false rather than an error.
        try {

            // The flag is checked first, so a disabled feature costs no database query. The flag
            // comes from OrgCache and falls back to the patch DB parameter on a cache miss.
            if (!isTroubleShootEnabled()) {
                return false;
            }

            // The single id is wrapped in a one-element list to reuse the batch query. The
            // returned list is either empty or holds only this id, which is why only emptiness is
            // tested below.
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

        // Results from every chunk accumulate here. Ids whose chunk query failed are simply
        // absent, so the list can be shorter than the truly valid set.
        List<Long> validCollection = new ArrayList<Long>();
        int index = 0;
        // Chunks of 1000 ids keep each IN list bounded. Example: 2,500 ids run as three queries
        // over positions 0-999, 1000-1999 and 2000-2499. An empty input runs no query and returns
        // an empty list, although tsInstalledTime is still read.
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
            // Inner joins to CfgDataToCollection and ConfigData drop collections that have no
            // configuration row, since the CONFIG_ID filter below reads ConfigData.
            Join joinForCFGToColl = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(joinForCFGToColl);
            Join joinConfigData = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(joinConfigData);

            // A left join keeps collections that have no task. For them TaskToCollection.TASK_ID
            // comes back null, which is what marks a manual deployment in the criteria below.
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
                // Manual side: TASK_ID is null, and it is combined below with the modified-time
                // test. The APD side has no time test. When tsInstalledTime is -1 this whole block
                // is skipped, and both kinds pass on config type alone.
                Criteria criForNOTAPD = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), null,
                        0);
                // A manual deployment is only valid if it was modified at or after the installation.
                Criteria criForManualDepTSInstallTime = new Criteria(Column.getColumn("Collection", "MODIFIED_TIME"),
                        tsInstalledTime, 4);

                // Manual collections now also need MODIFIED_TIME at or after the install time, so
                // collections last changed before the feature existed are left out.
                criForNOTAPD=criForNOTAPD.and(criForManualDepTSInstallTime);

                // Combined rule: an APD collection, or a manual one modified since the feature was
                // installed.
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
            // Only COLLECTION_ID is selected. The rows read below come from the Collection table
            // of the returned DataObject.
            selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));

            // Declared outside the try so the catch can log the SQL. It stays null when SQL
            // generation itself failed.
            String query = null;
            try {
                // The SQL string is built only for logging; DataAccess.get below runs the query
                // object itself.
                query = RelationalAPI.getInstance().getSelectSQL(selectQuery);

                // Execute the query and retrieve the results.
                DataObject dataObject = DataAccess.get(selectQuery);

                logger.log(Level.FINEST, "Select Query for Troubleshooting => {0} , DataObject : {1}",
                        new Object[]{query, dataObject});
                // Add the IDs of the valid collections to the result list.
                Iterator rows = dataObject.getRows("Collection");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // COLLECTION_ID is read as a Long and unboxed; each Collection row in the
                    // DataObject adds one id.
                    validCollection.add(((Long) row.get("COLLECTION_ID")).longValue());
                }
            } catch (Exception e) {
                // A failed chunk is logged and skipped. index was already advanced before the
                // query ran, so later chunks still run.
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

        // Keyed by window start in epoch millis. A later put with the same start replaces the end,
        // so a week/day pair that resolves to an already used start keeps only one entry.
        HashMap<Long, Long> startAndEndTimeForLocalDate = new HashMap<Long, Long>();

        // The reference date is moved back one month so that iterations 0, 1 and 2 cover the
        // previous, given and next months. Example: a March reference yields February, March and
        // April.
        localDateTimeForLastMonth = localDateTimeForLastMonth.minusMonths(1);

        // Computed once from the clock times: true when the end time is earlier than the start,
        // e.g. 22:00-02:00. Every end computed below then gets one extra day.
        boolean isOverWindow = isOverWindow(startHour, startMinute, endHour, endMinute);

        // Keeps the configured weeks so that a 28-day month does not change the weeks of the following months.
        List<Integer> configuredWeeksList = weeksList;

        // Loop to calculate occurrences for the previous, current, and next month.
        for (int i = 0; i < 3; i++) {
            // Restored each month because the 28-day rewrite below replaces weeksList with an
            // edited copy. Without this, February's edit would carry into March.
            weeksList = configuredWeeksList;
            LocalDateTime localDateTimeForCalucation = localDateTimeForLastMonth.plusMonths(i);
            int prevCurrNextMonth = localDateTimeForCalucation.getMonthValue();
            // The year comes from the shifted date, so a December reference reaches January of the
            // next year in the third iteration.
            int year = localDateTimeForCalucation.getYear();

            // Deployment day number (1 = Sunday) of the first day of this month.
            int firstDayOfThisMonth = getCurrentMonthFirstDay(prevCurrNextMonth, year);

            // Determine the absolute start and end of the entire month to check for overlapping logic.
            YearMonth currentYearMonth = YearMonth.of(year, prevCurrNextMonth);
            // This equals the month length, e.g. 29 for February 2024 and 31 for January.
            int noofDaysInThisMonth = LocalDate.of(year, prevCurrNextMonth, currentYearMonth.lengthOfMonth()).getDayOfMonth();

            // This is the earliest instant this month's windows are expected to touch: day 1 at
            // the window start time, converted with UTC so it matches the epoch values stored in
            // the map. It and monthEndTime bound the neighbour search in addOrUpdateMap.
            Long monthStartTime = LocalDateTime.of(year, prevCurrNextMonth, 1, startHour, startMinute)
                    .toInstant(ZoneOffset.UTC).toEpochMilli();

            // The end time of the month calculation accounts for windows that end on the next day, like 22:00 Friday to 07:00 Sat.
            Long monthEndTime = LocalDateTime.of(year, prevCurrNextMonth, noofDaysInThisMonth, endHour, endMinute)
                    .plusDays((endHour < startHour) ? 1 : 0).toInstant(ZoneOffset.UTC).toEpochMilli();

            // Get the day of the week for the final day of the current iteration's month.
            DayOfWeek lastDayOfThisMonthDofW = LocalDateTime.of(year, prevCurrNextMonth, noofDaysInThisMonth, 23, 0, 0).getDayOfWeek();
            // Deployment day number of the month's last day. Example: 31 January 2024 is a
            // Wednesday, ISO value 3, which converts to deployment day 4.
            int lastDayOfThisMonth = convertDayOfWeekToDeploymentDay(lastDayOfThisMonthDofW.getValue());

            // For a month with 28 days there is no 5th week, so a selected 5th week is
            // replaced by the 4th week, and duplicate weeks are removed.
            if (noofDaysInThisMonth == 28) {
                // Copied before editing so the caller's list and configuredWeeksList stay
                // unchanged.
                weeksList = new ArrayList(weeksList);
                int week5Index = weeksList.indexOf(5);
                if (week5Index != -1) {
                    // Example: [4, 5] becomes [4, 4] and then [4] after distinct, while [1, 5]
                    // becomes [1, 4].
                    weeksList.set(week5Index, 4);
                    weeksList = weeksList.stream().distinct().collect(Collectors.toList());
                }
            }

            // --- Main Calculation Logic ---
            // Scenario 1: Windows that last exactly 24 hours
            if (is24hrWindow(startHour, startMinute, endHour, endMinute)) {
                // Sub-scenario 1.1: all seven days are selected, so sequential weeks are merged into one window.
                if (daysList.size() == 7) {

                    // Consecutive week numbers form one run, e.g. [1, 2, 4, 5] gives [[1, 2], [4,
                    // 5]]. Each run becomes a single continuous window because every day of those
                    // weeks is allowed. An empty weeksList gives one empty run, and weeks.get(0)
                    // then throws, so at least one week must be configured.
                    List<List<Integer>> sequentialWeeks = splitSequentialValues(weeksList);
                    for (List<Integer> weeks : sequentialWeeks) {

                        // A run of weeks that contains the 5th week ends on the last day of the month.
                        if (weeks.contains(5)) {
                            LocalDateTime localDateTimeStart;
                            LocalDateTime localDateTimeEnd;
                            if (weeks.size() == 1) {
                                // Start: the weekday of the 1st in week 5. Its fifth occurrence is
                                // always day 29 of the month (1 + 4*7).
                                localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(firstDayOfThisMonth), weeks.get(0), prevCurrNextMonth, year, startHour, startMinute);

                                // Moves the start back so the window covers the month's last seven
                                // days. Examples: 31-day month, 29 - (7 - 3) = day 25; 30-day
                                // month, 29 - 5 = day 24; 29-day month, 29 - 6 = day 23. A 28-day
                                // month never gets here because its week 5 was rewritten.
                                localDateTimeStart = localDateTimeStart.minusDays(7 - (noofDaysInThisMonth - 28));

                                // End: the weekday of the last day, in week 5, which is the last
                                // day itself. For example, in a 31-day month that weekday first
                                // occurs on day 3, and 3 + 28 = 31.
                                localDateTimeEnd = getWindowTime(lastDayOfThisMonthDofW, weeks.get(weeks.size() - 1), prevCurrNextMonth, year, endHour, endMinute);
                                if (isOverWindow) {
                                    localDateTimeEnd = localDateTimeEnd.plusDays(1);
                                }
                            } else {
                                // A longer run such as [3, 4, 5] starts at day 1 + 7*(3-1) = 15.
                                // Through the week-5 end below, it lasts to the month's last day.
                                localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(firstDayOfThisMonth), weeks.get(0), prevCurrNextMonth, year, startHour, startMinute);

                                // lastDayOfThisMonth is a deployment day number, mapped back to a
                                // DayOfWeek through DAYOFWEEK. Its week-5 occurrence is the last
                                // day of the month.
                                localDateTimeEnd = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(lastDayOfThisMonth), 5, prevCurrNextMonth, year, endHour, endMinute);
                                if (isOverWindow) {
                                    localDateTimeEnd = localDateTimeEnd.plusDays(1);
                                }
                            }
                            // Start and end are wall-clock times turned into epoch millis with
                            // UTC, the convention used for every entry in this map.
                            startAndEndTimeForLocalDate.put(localDateTimeStart.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEnd.toInstant(ZoneOffset.UTC).toEpochMilli());
                        } else {
                            // Runs without week 5 start on the weekday of the 1st, so week w
                            // starts on day 1 + 7*(w-1).
                            LocalDateTime localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(firstDayOfThisMonth), weeks.get(0), prevCurrNextMonth, year, startHour, startMinute);
                            // Length in whole days minus one. [1, 2] gives 13, so a window
                            // starting on day 1 ends on day 14 at the end time, or on day 15 when
                            // isOverWindow.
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

                    // Days are reordered to begin at the month's first weekday and cut into
                    // consecutive runs, with 7 followed by 1 counted as consecutive. Example: a
                    // month starting on deployment day 5 with days [1, 2, 6, 7] gives the single
                    // run [6, 7, 1, 2].
                    List<List<Integer>> seqentialDays = splitSequentialValuesWithWeekFirstday(daysList, firstDayOfThisMonth);
                    for (List<Integer> days : seqentialDays) {
                        // Every run is placed once per selected week.
                        for (int week : weeksList) {

                            // Days of the run that have no 5th occurrence in this month are taken from the 4th week.
                            if (week == 5) {

                                // A copy is passed because getDaysFromPrevWeek removes elements;
                                // it returns the first run of days that have no fifth occurrence
                                // this month. Example: a 31-day month starting on day 5 has five
                                // each of days 5, 6 and 7, so the run [6, 7, 1, 2] yields [1, 2]
                                // for week 4.
                                List<Integer>daysForPrevWeek = getDaysFromPrevWeek(new ArrayList<>(days),firstDayOfThisMonth,lastDayOfThisMonth);

                                // The remaining days of the run do have a fifth occurrence and
                                // stay in week 5; in the same example they are [6, 7].
                                List<Integer> daysFor5thWeek= days.stream()
                                        .filter(dayFor5th -> !daysForPrevWeek.contains(dayFor5th))
                                        .collect(Collectors.toList());

                                if (daysForPrevWeek != null && !daysForPrevWeek.isEmpty()) {
                                    // Week-4 window from the first to the last of those days. In
                                    // the example, with the 1st on a Thursday, that is Sunday the
                                    // 25th to Monday the 26th.
                                    LocalDateTime startDayPrev=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysForPrevWeek.get(0)),4,prevCurrNextMonth,year,startHour,startMinute);
                                    LocalDateTime endDayPrev=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysForPrevWeek.get(daysForPrevWeek.size()-1)),4,prevCurrNextMonth,year,endHour,endMinute);
                                    if (isOverWindow) {
                                        endDayPrev=endDayPrev.plusDays(1);
                                    }
                                    // The slot is merged with a neighbouring entry only when one
                                    // starts or ends exactly one minute away within this month's
                                    // bounds; otherwise it is stored as a new window.
                                    addOrUpdateMap(startAndEndTimeForLocalDate, startDayPrev, endDayPrev, monthStartTime, monthEndTime);
                                }
                                if (daysFor5thWeek != null && !daysFor5thWeek.isEmpty()) {
                                    // Week-5 window over the days that do have a fifth occurrence.
                                    // In the example this is Friday the 30th to Saturday the 31st.
                                    LocalDateTime startDayLast=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysFor5thWeek.get(0)),week,prevCurrNextMonth,year,startHour,startMinute);
                                    LocalDateTime endDayLast=getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(daysFor5thWeek.get(daysFor5thWeek.size()-1)),week,prevCurrNextMonth,year,endHour,endMinute);
                                    if (isOverWindow) {
                                        endDayLast=endDayLast.plusDays(1);
                                    }
                                    addOrUpdateMap(startAndEndTimeForLocalDate, startDayLast, endDayLast, monthStartTime, monthEndTime);
                                }
                            } else {

                                // Normal weeks: the run starts on occurrence number week of its
                                // first day. Example: the run [6, 7, 1, 2] in week 2 of a month
                                // starting on day 5 starts on the second day 6, the 9th.
                                LocalDateTime localDateTimeStart = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(days.get(0)), week, prevCurrNextMonth, year, startHour, startMinute);

                                // Run length minus one: the run [6, 7, 1, 2] starting on the 9th
                                // ends on the 12th.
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
                // Scenario 2 does not use runs. Each selected week and day produces its own window
                // on that single day, ending the same day, or the next day when isOverWindow.
                for (int week : weeksList) {
                    for (int day : daysList) {
                        // If the 5th occurrence of the day falls in the next month, the 4th occurrence is used.
                        if (week == 5) {
                            // The fifth occurrence is tried first; getWindowTime may place it in
                            // the next month.
                            LocalDateTime localDateTime = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(day), week, prevCurrNextMonth, year, startHour, startMinute);
                            // Example: a 30-day month starting on a Monday has Sundays on the 7th,
                            // 14th, 21st and 28th. The fifth would fall in the next month, so the
                            // fourth, the 28th, is used instead. If week 4 is also selected, both
                            // resolve to the same start key and one entry remains.
                            if(prevCurrNextMonth != localDateTime.getMonthValue()) {
                                localDateTime = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(day), 4, prevCurrNextMonth, year, startHour, startMinute);
                            }
                            // withHour and withMinute keep the start's date, so a window that does
                            // not cross midnight ends on its start day.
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
        // Holds windows from all three months. Callers convert keys and values back with
        // ZoneOffset.UTC to recover the same wall-clock times.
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

        // Either flag set means the slot touched an existing entry, and the plain insert at the
        // end is skipped.
        boolean startTimeUpdated = false;
        boolean endTimeUpdate = false;

        // Check if an existing slot ends one minute before the new slot starts.
        Long startTimeIfAvaila=startTime.minusMinutes(1).toInstant(ZoneOffset.UTC).toEpochMilli();
        // The predecessor search runs only when that minute lies within this month's bounds, so
        // windows of other months in the map are not considered.
        if(startTimeIfAvaila>=monthStartTime && startTimeIfAvaila <=monthEndTime) {
            Long startTimeKey=null;
            // This is a linear scan of the values, because the map is keyed by start and the
            // search is by end. The first match wins.
            for(Map.Entry<Long,Long> startAndEndEntrtSet : startAndEndTime.entrySet()) {
                if (startAndEndEntrtSet.getValue().equals(startTimeIfAvaila)) {
                    startTimeKey = startAndEndEntrtSet.getKey();
                    break;
                }
            }
            if(startTimeKey != null) {
                // When a predecessor is found, the new slot is stored under its own start. The
                // predecessor entry keeps its end, and the flag only suppresses the final insert.
                startAndEndTime.put(startTime.toInstant(ZoneOffset.UTC).toEpochMilli(), endTime.toInstant(ZoneOffset.UTC).toEpochMilli());
                startTimeUpdated = true;
            }
        }

        // Check if the new slot is immediately followed by an existing slot so they can be merged into one logical window.
        Long endTimeIfAvaila = endTime.plusMinutes(1).toInstant(ZoneOffset.UTC).toEpochMilli();
        // Successor test: an existing entry that starts one minute after this slot ends, e.g. a
        // slot 10:00-11:59 and an entry starting at 12:00.
        if (endTimeIfAvaila >= monthStartTime && endTimeIfAvaila <= monthEndTime && startAndEndTime.containsKey(endTimeIfAvaila)) {

            // The successor is removed and its end attached to this slot's start, so 10:00-11:59
            // plus 12:00-14:00 becomes one entry, 10:00-14:00. If the predecessor step already
            // stored this start, this put replaces that end with the later one.
            Long endTimeForNextWindow = startAndEndTime.get(endTimeIfAvaila);
            startAndEndTime.remove(endTimeIfAvaila);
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
        // An explicit iterator is used so elements can be removed while looping.
        Iterator<Integer> daysInterator = daysList.iterator();

        // Iterate through all the given days of the week.
        while (daysInterator.hasNext()) {
            int day = daysInterator.next();

            // Equal first and last weekdays occur in a 29-day month, where only that weekday
            // occurs five times, so only that weekday is removed.
            if(firstDayOfThisMonth==lastDayOfThisMonth) {

                int forthWeekFirstDay= firstDayOfThisMonth + 1>7 ? 1 : firstDayOfThisMonth+1;

                if(day==firstDayOfThisMonth) {
                    daysInterator.remove();
                }
            } else if ((lastDayOfThisMonth<firstDayOfThisMonth && (day >= firstDayOfThisMonth || day <= lastDayOfThisMonth)) ||(lastDayOfThisMonth>firstDayOfThisMonth && (day >= firstDayOfThisMonth && day <= lastDayOfThisMonth))) {
                daysInterator.remove();
            }
        }
        // No day of the run lacks a fifth occurrence. The caller then skips the week-4 window and
        // uses only week 5.
        if (daysList.isEmpty()) {
            return new ArrayList();
        }
        // Only the first run is returned; the list is non-empty here, so a first run exists.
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
        // Today's date only carries the clock values. Seconds and nanos from now() are copied into
        // endTime too, so they cancel out in the difference.
        LocalDateTime startTime = LocalDateTime.now().withHour(startHour).withMinute(startMinute);
        LocalDateTime endTime = startTime.withHour(endHour).withMinute(endMinute);
        // If the end time is earlier than the start time, add a day to handle the window crossing midnight
        endTime = endTime.plusDays(isOverWindow(startHour, startMinute, endHour, endMinute) ? 1 : 0);
        // Exactly 1439 minutes counts as 24 hours. Examples: 00:00-23:59 gives 1439 (true).
        // 08:00-07:59 crosses midnight, gets a day added, and gives 1439 (true). 00:00-00:00 is
        // not a crossing window, so it gives 0 (false).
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
        try {
            // Start with the first day of the given month at the given time.
            LocalDateTime firstDayOfMonth = LocalDateTime.of(year, month, 1, startHour, startMinute, 0);

            // Find the first occurrence of the given day of the week (e.g., the first Friday).
            firstDayOfMonth = firstDayOfMonth.with(TemporalAdjusters.firstInMonth(dayOfWeek));

            // Add weeks to the first occurrence to find the desired week (e.g., add 4 weeks to get the 5th Friday).
            // The result may fall in the next month.
            firstDayOfMonth = firstDayOfMonth.plusWeeks(weekNumber - 1);

            // Example: the 5th Friday of a month whose first Friday is the 3rd is the 31st. If the
            // first Friday is the 4th, the result is the 1st of the next month, which callers
            // detect by comparing months.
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
        // Midnight is used because only the date matters.
        LocalDateTime localDateTime = LocalDateTime.of(year, month, 1, 0, 0, 0);

        // ISO numbering, 1 for Monday to 7 for Sunday. Example: 1 February 2024 is a Thursday,
        // value 4, returned as deployment day 5.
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
        // Shifts by one and wraps: Monday 1 becomes 2, Saturday 6 becomes 7, and Sunday 7 becomes
        // 8 and then 1. Values outside 1-7 are not checked.
        day = ++day == 8 ? 1 : day;
        return day;
    }

    /**
     * Checks if the window ends on the next day, i.e. the end time is earlier than the start time.
     * Mon 22:00 - Tue 07:00 crosses into the next day; Mon 01:00 - Mon 02:00 does not.
     */
    public boolean isOverWindow(int startHour, int startMinute, int endHour, int endMinute) {
        // Equal start and end times do not count as crossing midnight; 08:00-07:59 and 22:00-07:00
        // do.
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

        // The list must be non-empty, since list.get below throws otherwise.
        int firstDayIndex = list.indexOf(firstDay);

        // If the current month's first day is not in the list, start from the first day in the list
        // that comes after it; if there is none, start from the beginning of the list.
        if (firstDayIndex==-1) {
            // Scans in list order for the first value larger than firstDay. Example: list [1, 2,
            // 6] with firstDay 4 picks index 2, the 6.
            for(int i=0;i<list.size();i++) {
                if(list.get(i)>firstDay) {
                    firstDayIndex=i;
                    break;
                }
            }
        }
        // With no larger value, ordering starts from index 0. Example: list [1, 2, 3] with
        // firstDay 7 stays [1, 2, 3].
        firstDayIndex=firstDayIndex==-1?0:firstDayIndex;

        List<Integer> daysOrdered=new ArrayList<>();

        // Create a new list starting from the firstDayIndex, wrapping around to the beginning of the list if needed.
        // Example: If list is [1, 2, 3, 7] and firstDayIndex is 3, it becomes [7, 1, 2, 3].
        daysOrdered.add(list.get(firstDayIndex));
        firstDayIndex = firstDayIndex + 1;
        // Wrap around if we reach the end of the list.
        firstDayIndex = list.size()==(firstDayIndex) ? 0 : firstDayIndex;
        // Adds the other size-1 elements, stepping forward and wrapping to index 0, so every
        // element appears exactly once.
        for(int i=0;i<(list.size()-1);i++) {
            daysOrdered.add(list.get(firstDayIndex));
            firstDayIndex = firstDayIndex + 1;
            // Wrap around if we reach the end of the list.
            firstDayIndex = firstDayIndex==list.size() ? 0 : firstDayIndex;
        }
        // Only the local reference changes; the caller's list keeps its original order.
        list=daysOrdered;

        // Group the ordered list into sequential sub-lists.
        // Example: [7, 1, 2, 3] becomes [[7, 1, 2, 3]].
        // Example: [7, 1, 3] becomes [[7, 1], [3]].
        for (int i = 0; i < list.size(); i++) {
            int current = list.get(i);
            // A new run starts when a value does not follow the previous one, except that 1 after
            // 7 continues the run. Example: [6, 7, 1, 3] gives [[6, 7, 1], [3]].
            if (!sublist.isEmpty() && sublist.get(sublist.size() - 1) != current - 1
                    && !(current == 1 && sublist.get(sublist.size() - 1) == 7)) {
                result.add(sublist);
                sublist = new ArrayList<>();
                sublist.add(current);
            } else {
                sublist.add(current);

            }
        }
        // The last run is added after the loop, so the result always holds at least one run.
        result.add(sublist);

        return result;
    }

    /**
     * Splits a list into runs of consecutive integers in list order, with no wrap from 7 to 1.
     * Example: [1, 2, 4, 5] gives [[1, 2], [4, 5]], and [5, 1] gives [[5], [1]]. An empty list
     * gives one empty run.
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

    /**
     * Works like getWindowDays, but weeks are counted from the second occurrence in each month of
     * the weekday DAYOFWEEK gives for deployment day 3. Week w starts on occurrence w+1, and days
     * are offset forward from it. The LinkedHashMap keeps insertion order, month by month. Unlike
     * getWindowDays, adjacent slots are not merged through addOrUpdateMap.
     */
    public LinkedHashMap<Long, Long> getPTWindowDays(List<Integer> weeksList, List<Integer> daysList, int startHour, int startMinute, int endHour, int endMinute,LocalDateTime lastMonthDate){
        LinkedHashMap<Long, Long> startAndEndTimeForLocalDate = new LinkedHashMap<>();

        // Getting Last month PT window
        List<Integer> current = Arrays.asList(1, 2);
        // Moved back one month so the loop covers the previous, given and next months.
        lastMonthDate = lastMonthDate.minusMonths(1);
		boolean isOverWindow = isOverWindow(startHour, startMinute, endHour, endMinute);

        for (int i = 0; i < 3; i++) {
            
            LocalDateTime localDateTime = lastMonthDate.plusMonths(i);
            int prevCurrNextMonth = localDateTime.getMonthValue();
            int year = localDateTime.getYear();
            int firstDayOfMonth = getCurrentMonthFirstDay(prevCurrNextMonth, year);
            // One month after the iteration month, used only to find the next anchor.
            LocalDateTime nextMonthPatchTuesDay = localDateTime.plusMonths(1);

            // This month's anchor: occurrence 2 of that weekday, at midnight.
            LocalDateTime currentPT = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), 2, localDateTime.getMonthValue(), localDateTime.getYear(), 0, 0);
            LocalDateTime nextPT = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), 2, nextMonthPatchTuesDay.getMonthValue(), nextMonthPatchTuesDay.getYear(), 0, 0);
            // Whole weeks from this anchor to the next one, 4 or 5. With Tuesday as the anchor
            // weekday: 9 January 2024 to 13 February 2024 is 35 days, or 5 weeks; 13 February to
            // 12 March is 28 days, or 4 weeks.
            Long durationWeek = ChronoUnit.WEEKS.between(currentPT.toLocalDate(), nextPT.toLocalDate());

            // Get Applicable PT Window weeksList from selected PT weeksList
            List<Integer> patchTuesSplitWeek = new ArrayList<>(weeksList);
            // With a 4-week cycle, week 5 is replaced by 4, e.g. [2, 5] becomes [2, 4].
            if (durationWeek < 5) {
                int indexOfLastWeek = patchTuesSplitWeek.indexOf(5);
                if (indexOfLastWeek != -1) {
                    patchTuesSplitWeek.set(indexOfLastWeek, Integer.parseInt(durationWeek.toString()));
                }
            }
            // distinct removes any duplicate the replacement made, and the filter drops weeks
            // beyond the cycle length; a 5-week cycle keeps all of 1-5.
            patchTuesSplitWeek = patchTuesSplitWeek.stream().distinct().filter((week1) -> week1 <= durationWeek).collect(Collectors.toList());

            if (is24hrWindow(startHour, startMinute, endHour, endMinute)) {
                if (daysList.size() == 7) {
                    List<List<Integer>> sequentialWeeks = splitSequentialValues(patchTuesSplitWeek);
                    for (List<Integer> weeks : sequentialWeeks) {
                        // Week w maps to occurrence w+1, so week 1 starts on the anchor itself.
                        LocalDateTime localDateTimeStartDay = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), weeks.get(0) + 1, prevCurrNextMonth, year, startHour, startMinute);
                        // Each run of weeks gives one window: [1, 2] lasts 13 days after the start
                        // and ends at the end time on the fourteenth day.
                        int noOfDays = weeks.size() * 7 - 1;
                        LocalDateTime localDateTimeEndDay = localDateTimeStartDay.plusDays(noOfDays).withHour(endHour).withMinute(endMinute);
                        if (isOverWindow) {
                            // Patch Tuesday window is over a day. Add one day to our calculated end date (Ex: 1st Feb 5:00AM to  2nd Feb 4:00:AM)
                            localDateTimeEndDay = localDateTimeEndDay.plusDays(1);
                        }
                        startAndEndTimeForLocalDate.put(localDateTimeStartDay.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEndDay.toInstant(ZoneOffset.UTC).toEpochMilli());
                    }
                } else {
                    //Ex: days = [Tues, Wed, Thurs, Saturday] and week is [2,4]
                    List<List<Integer>> seqentialDays = splitSequentialValuesWithWeekFirstday(daysList, 3);
                    // Days were ordered starting from deployment day 3, matching the anchor
                    // weekday. Example: [3, 4, 5, 7] gives runs [[3, 4, 5], [7]].
                    for (List<Integer> days : seqentialDays) {
                        for (int week : patchTuesSplitWeek) {
                            int ptWeek = week + 1;
                            int firstDay = days.get(0);
                            // Offset from the anchor: day 3 or later moves forward day-3 days,
                            // while days 1 and 2 move forward 5 and 6 days. Sunday and Monday
                            // therefore land at the end of the 7-day block that begins on the
                            // anchor.
                            LocalDateTime localDateTimeStartDay = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), ptWeek, prevCurrNextMonth, year, startHour, startMinute)
                                    .plusDays(firstDay >= 3 ? firstDay - 3 : firstDay + 4);
                            // Run length minus one: [3, 4, 5] ends two days after its start.
                            int noOfDays = 1 * days.size() - 1;
                            LocalDateTime localDateTimeEndDay = localDateTimeStartDay.plusDays(noOfDays).withHour(endHour).withMinute(endMinute);

                            if (isOverWindow) {
                                // Patch Tuesday window is over a day. Add one day to our calculated end date (Ex: 1st Feb 5:00AM to  2nd Feb 4:00:AM)
                                localDateTimeEndDay = localDateTimeEndDay.plusDays(1);
                            }
                            startAndEndTimeForLocalDate.put(localDateTimeStartDay.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEndDay.toInstant(ZoneOffset.UTC).toEpochMilli());
                        }
                    }
                }
            } else {
                // Short windows: one window per week and day, on that single day.
                for (int week : patchTuesSplitWeek) {
                    for (int day : daysList) {
                        LocalDateTime localDateTimeStartday = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), week + 1, prevCurrNextMonth, year, startHour, startMinute)
                                .plusDays(day >= 3 ? day - 3 : day + 4);
                        LocalDateTime localDateTimeEndDay = localDateTimeStartday.withHour(endHour).withMinute(endMinute);

                        if (isOverWindow) {
                            // Patch Tuesday window is over a day. Add one day to our calculated end date (Ex: 1st Feb 5:00AM to  2nd Feb 4:00:AM)
                            localDateTimeEndDay = localDateTimeEndDay.plusDays(1);
                        }
                        startAndEndTimeForLocalDate.put(localDateTimeStartday.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEndDay.toInstant(ZoneOffset.UTC).toEpochMilli());
                    }
                }
            }
        }

        return startAndEndTimeForLocalDate;
    }

	/**
	 * Counts the collection's machines that have a PatchDeployedTimeForColln row whose error group
	 * belongs to deploymentType. The count covers only machines visible to loginId and
	 * ManagedComputer rows with MANAGED_STATUS 61. includeErrorGroupID and excludeErrorGroupId
	 * narrow the groups when non-empty. Returns 0 when no row comes back or the query fails.
	 */
	public int getPrePostDeploymentCount(long collectionID, int deploymentType, List<Integer> includeErrorGroupID, List<Integer> excludeErrorGroupId,long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria resJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
        // Fetch all Resources in the collection.
        Criteria collnIDCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        //Joining with PatchDeployedTimeForColln columns to it.  
        Join pdForCollnJoin = new Join("CollnToResources", "PatchDeployedTimeForColln", collnIDCri.and(criteria).and(resJoinCri), Join.INNER_JOIN);
        // All filters sit in the join condition, so the collection filter and both key matches
        // apply while joining.
        selectQuery.addJoin(pdForCollnJoin);

       
        //If the logged-in user role is not "All_Managed_Computer", then the table "UserResourceMapping" is joined to locate the resources specific to that user.
        boolean isAdmin=DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        // Users in the All_Managed_Computer role see every machine; other users see only the
        // machines mapped to them in UserResourceMapping.
        if (!isAdmin) {
            Criteria criteriaForJoin = new Criteria(Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"),Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL); 
            criteriaForJoin=criteriaForJoin.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),loginId, QueryConstants.EQUAL)); 
            Join urmJoin = new Join("PatchDeployedTimeForColln", "UserResourceMapping",criteriaForJoin, Join.INNER_JOIN);
                selectQuery.addJoin(urmJoin);
        }

        // Joining EPMErrorGroupType's criteria. 
        Criteria criForErrorGroupJoin = null;
        // If the input deployment type was PRE_DEPLOYMENT, then join the resources on the PRE_ERROR_GROUP_ID column 
        // If the input deployment type was POST_DEPLOYMENT,Then join the resources on either the PRE_ERROR_GROUP_ID or the POST_ERROR_GROUP_ID column. 
        if(deploymentType==DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE){
            // Pre-deployment: the machine's PRE_ERROR_GROUP_ID is the joined group.
            criForErrorGroupJoin = new Criteria (Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"),QueryConstants.EQUAL);
        } else {
            // Post-deployment, first branch: PRE_ERROR_GROUP_ID is the not-live group and is also
            // the joined group. Machines that were not live in the window therefore count as post
            // issues even though the id sits in the pre column.
            criForErrorGroupJoin = new Criteria (Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, QueryConstants.EQUAL);
            criForErrorGroupJoin = criForErrorGroupJoin.and (new Criteria (Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"),Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"),QueryConstants.EQUAL));
            // Second branch: there is no pre group (0) and the joined group is
            // POST_ERROR_GROUP_ID. Machines with any other pre group are left out of the post
            // count.
            Criteria criteriaForPost = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
            criteriaForPost=criteriaForPost.and (new Criteria (Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"),Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"),QueryConstants.EQUAL));
            criForErrorGroupJoin = criForErrorGroupJoin.or(criteriaForPost);
        }
        
        // The joined group must have the requested DEPLOYMENT_TYPE, so the not-live branch counts
        // only when that group belongs to this type.
        criForErrorGroupJoin = criForErrorGroupJoin.and(new Criteria (Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType,QueryConstants.EQUAL));
        
        // The criteria to append when the error group id or exclude error group id is passed.
        if(includeErrorGroupID!=null && includeErrorGroupID.size()>0) {
            // A null or empty list adds no filter; the same holds for the exclude list below.
            criForErrorGroupJoin = criForErrorGroupJoin.and(new Criteria (Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), includeErrorGroupID,QueryConstants.IN));
        }
        
        if(excludeErrorGroupId!=null && excludeErrorGroupId.size()>0) {
            criForErrorGroupJoin = criForErrorGroupJoin.and(new Criteria (Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), excludeErrorGroupId,QueryConstants.NOT_IN));
        }

        // Joining a EPMErrorGroupType column with a PatchDeployedTimeForColln columns to it.  
        Join errorGroupJoin = new Join("PatchDeployedTimeForColln", "EPMErrorGroupType", criForErrorGroupJoin, Join.INNER_JOIN);
        selectQuery.addJoin(errorGroupJoin);
        Criteria criteriaMCJoin = new Criteria(Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"),Column.getColumn("ManagedComputer","RESOURCE_ID"), QueryConstants.EQUAL);
        criteriaMCJoin = criteriaMCJoin.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),61, QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("PatchDeployedTimeForColln","ManagedComputer", criteriaMCJoin, Join.INNER_JOIN));

        // Count the total number of resources from the fetched collection.
        Column column = new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "resourceCount").count();
        // The alias resourceCount is the name the value is read back by below.
        column.setColumnAlias("resourceCount");
        selectQuery.addSelectColumn(column);
        
        try {
            //To capture the resource count based on deployment type for the given collection.
            logger.log(Level.FINEST, "SelectQuery For getPrePostDeploymentCount : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            if (dmDataSetWrapper.next()) {
                int resourceCount = (int) dmDataSetWrapper.getValue("resourceCount");
                logger.log(Level.FINEST, "Resource Count  : {0}", new Object[]{resourceCount});
                return resourceCount;
            } else {
                logger.log(Level.INFO, "Date Not fetched getPrePostDeploymentCount : ", RelationalAPI.getInstance().getSelectSQL(selectQuery));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPrePostDeploymentCount : ", e);
        }
        return 0;
    }

    /**
     * Returns the PRIORITY of one error group for one deployment type, or 0 when no row exists or
     * the lookup fails. calculateAndUpdatePreDeployment treats 0 as no priority configured.
     */
    public int getPriorityToDelayDeployment(int deploymentType, long error_group_id) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        //Select Query to fetch Priority based on the Error_group_id and Deployment_type
        Criteria priorityCriteria = new Criteria(Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), error_group_id, QueryConstants.EQUAL);
        priorityCriteria = priorityCriteria.and(new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType, QueryConstants.EQUAL));
        selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), Column.getColumn("EPMErrorGroupType", "PRIORITY")));
        priorityCriteria = priorityCriteria.and(new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType, QueryConstants.EQUAL));
        selectQuery.setCriteria(priorityCriteria);

        try {
            String selectQueryString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "getPriorityToDelayDeployment SelectQuery : {0} and DataObject {1} ", new Object[]{selectQueryString, dataObject});
            if (!dataObject.isEmpty()) {
                // Only the first row is read if several match.
                Row row = dataObject.getFirstRow("EPMErrorGroupType");
                // Parsed from its string form, so any numeric column type is accepted.
                return Integer.parseInt(row.get("PRIORITY").toString());
            } else {
                logger.log(Level.INFO, "Data not available for  Priority(ErrorGroupId) Select Query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPriorityToDelayDeployment : ", e);
        }
        return 0;
    }

    /**
     * Returns the ERROR_GROUP_IDs of deploymentType whose PRIORITY compares with priority under
     * the QueryConstants operator queryConstant; getNotLiveDuringDeployment passes 7. The list is
     * empty when nothing matches or the query fails.
     */
    public List<Integer> getPriorityWithErrorGroupId(int priority,int deploymentType,int queryConstant){
        List<Integer> error_Group_IDS = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        //Select Query to fetch Error_Group_IDs based on the priority and deploymentType given
        Criteria priorityCriteria = new Criteria(Column.getColumn("EPMErrorGroupType","PRIORITY"), priority, queryConstant);
        Criteria depTypeCri = new Criteria(Column.getColumn("EPMErrorGroupType","DEPLOYMENT_TYPE"), deploymentType,QueryConstants.EQUAL);
        selectQuery.setCriteria(priorityCriteria.and(depTypeCri));
        selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("EPMErrorGroupType","ERROR_GROUP_ID"),Column.getColumn("EPMErrorGroupType" , "DEPLOYMENT_TYPE"))); 

        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "Priority Based ErrorGroupId's Select Query : {0} , DataObject : {1} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery), dataObject});
            if (!dataObject.isEmpty()) {
                Iterator epmErrorGroupRows = dataObject.getRows("EPMErrorGroupType");
                while (epmErrorGroupRows.hasNext()) {
                    Row row = (Row) epmErrorGroupRows.next();
                    // Each id is cast from the row value to int.
                    error_Group_IDS.add((int) row.get("ERROR_GROUP_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPriorityWithErrorGroupId : ", e);
        }
        return error_Group_IDS;
    }

    /**
     * Pre-deployment total with no include or exclude filter.
     */
    public int getCountForPreDeployment(long collectionID,long loginId) {
        return getPrePostDeploymentCount(collectionID, DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE,null,null,loginId);
    }

    /**
     * Post-deployment total with no include or exclude filter.
     */
    public int getCountForPostDeployment(Long collectionId,long loginId) {
        return getPrePostDeploymentCount(collectionId, DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE,null,null,loginId);
    }

    /**
     * Counts the collection's visible, managed machines that are assigned to one error group. Pre
     * groups are read from PRE_ERROR_GROUP_ID. Post groups count only when no pre group is set,
     * except the not-live group, which may sit in either column. Returns 0 when nothing is fetched
     * or the query fails.
     */
    public int getCountForErrorGroup(int deploymentType,int errorGroupId,long collectionID, long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
        //Criteria for include the resources under the collection into deployed collection.
        Criteria collectionJoin = new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"),Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        //To joins the resources with in a collection.
        Criteria resourceJoin = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
        //Criteria to fetch resources under particular collectionID
        Criteria collectionIdCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        //Criteria to match the pre and post deployment error group id with the input error group id
        Criteria errorGroupCriteria = null;
        // If the selected deployment type is pre-deployment, then match PRE_ERROR_GROUP_ID with the input error group id
        
        if (deploymentType == DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE) {
            errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
        } else {
            if (errorGroupId == DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID) {
                // If the selected error group type is not live during deployment window, then match either PRE_ERROR_GROUP_ID, or POST_ERROR_GROUP_ID when PRE is 0
                errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
                Criteria criteriaForPost = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
                criteriaForPost = criteriaForPost.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL));
                errorGroupCriteria = errorGroupCriteria.or(criteriaForPost);
            } else if(errorGroupId == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID) {
                // If the other installation failure criteria - Refer getOtherInstallationFailureCriteria for the condition used
                errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
                // Other installation failure collects every post group id above the user-skipped
                // id, as given by getOtherInstallationFailureCriteria.
                errorGroupCriteria = errorGroupCriteria.and(getOtherInstallationFailureCriteria());
            } else {
                //For other error groups, the PRE should be 0 and Post's ERROR GRP ID should get matched with input error grp ID.
                errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
                Criteria postDeploy = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
                errorGroupCriteria = errorGroupCriteria.and(postDeploy);
            }
        }
        // Every test is folded into the join condition of the first join.
        collectionIdCriteria = collectionIdCriteria.and(errorGroupCriteria).and(collectionJoin).and(resourceJoin);

        Join pdtforcollJoin = new Join("CollnToResources","PatchDeployedTimeForColln",collectionIdCriteria,Join.INNER_JOIN);
        selectQuery.addJoin(pdtforcollJoin);

        //If the logged-in user role is not "All_Managed_Computer", then the table "UserResourceMapping" is joined to locate the resources specific to that user.
        boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        if (!isAllManagedComputerUser) {
            Criteria criteriaForlUserResJoin = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
            criteriaForlUserResJoin = criteriaForlUserResJoin.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            Join urmJoin = new Join("PatchDeployedTimeForColln", "UserResourceMapping", criteriaForlUserResJoin, Join.INNER_JOIN);
            selectQuery.addJoin(urmJoin);
        }

        //To joins the collection id's with the criteria of the resource id to the managed computer resource id
        Criteria joinCriteria = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
        // Machines must also be in ManagedComputer with MANAGED_STATUS 61.
        Criteria criteriaManagedComputer = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        Join mangedComputerJoin = new Join("CollnToResources","ManagedComputer",joinCriteria.and(criteriaManagedComputer),Join.INNER_JOIN);
        selectQuery.addJoin(mangedComputerJoin);
        //To count the total no of resources.
        Column column = new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "resourceCount").count();
        column.setColumnAlias("resourceCount");
        selectQuery.addSelectColumn(column);

        try {
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                logger.log(Level.FINEST, "getCountForErrorGroup CollectionId : {0} LoginId : {1} ,Select Query : {2}",
                         new Object[]{collectionID,loginId,RelationalAPI.getInstance().getSelectSQL(selectQuery)});
            if (dmDataSetWrapper.next()) {
                int resourceCount = (int) dmDataSetWrapper.getValue("resourceCount");
                logger.log(Level.FINEST, "Resource Count  : " + resourceCount);
                return resourceCount;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCountForErrorGroup : ", e);
        }
        return 0;
    }

    /**
     * Returns the ERROR_GROUP_IDs of one deployment type. The query requests ascending PRIORITY,
     * and rows are read in the returned order. The list is empty on failure.
     */
    public List<Integer> getErrorGroupIds(int deploymentType) {
        List<Integer> errorGroups = new ArrayList<>();
        SelectQuery errorGroupSQ = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        errorGroupSQ.addSelectColumns(Arrays.asList(Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE")));
        Criteria deploymentTypeCri = new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType, 0);
        errorGroupSQ.setCriteria(deploymentTypeCri);
        errorGroupSQ.addSortColumn(new SortColumn(Column.getColumn("EPMErrorGroupType", "PRIORITY"), true));
        try {
            DataObject errorGroupDO = DataAccess.get(errorGroupSQ);
            // Logs the query object, not generated SQL.
            logger.log(Level.FINEST, "getErrorGroupIds SelectQuery : {0} and DataObject : {1} ", new Object[]{errorGroupSQ, errorGroupDO});
            Iterator errorGroupIdsItr = errorGroupDO.getRows("EPMErrorGroupType");
            while (errorGroupIdsItr.hasNext()) {
                Row iterRow = (Row) errorGroupIdsItr.next();
                errorGroups.add((int) iterRow.get("ERROR_GROUP_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getErrorGroupIds : ", e);
        }
        return errorGroups;
    }

    /**
     * Builds a map from deployment type (1 and 2) to a map of error group id to machine count;
     * each group costs one count query. Groups with zero machines are left out, and a type with no
     * such groups is left out entirely. An empty result therefore means no failing machines
     * visible to loginID.
     */
    public LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> getPrePostErrorGroupIdsWithMachineCount(long collectionId, long loginID) {
        LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> prePostDeploymentErrorIdsWithCount = new LinkedHashMap<>();
        for (int deploymentType = 1; deploymentType < 3; deploymentType++) {
            // A LinkedHashMap keeps the groups in the order getErrorGroupIds returned them.
            LinkedHashMap errorGroupIdWithFailureCount = new LinkedHashMap();
            List<Integer> errorGroupIds = getErrorGroupIds(deploymentType);
            for (int errorGroupId : errorGroupIds) {
                // Only groups up to user-skipped, plus the generic installation failure group, are counted
                if (errorGroupId <= DeploymentTSConstants.USER_SKIPPED_DEPLOYMENT_ID || errorGroupId == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID) {
                    int countErrorGroupIds = getCountForErrorGroup(deploymentType, errorGroupId, collectionId, loginID);
                    if (countErrorGroupIds > 0) {
                        errorGroupIdWithFailureCount.put(errorGroupId, countErrorGroupIds);
                    }
                }
            }
            if (!errorGroupIdWithFailureCount.isEmpty()) {
                prePostDeploymentErrorIdsWithCount.put(deploymentType, errorGroupIdWithFailureCount);
            }
        }
        logger.log(Level.INFO, "CollectionId : {0}, Login id : {1} and Failed Machines Error Groups : {2}", new Object[]{collectionId, loginID, prePostDeploymentErrorIdsWithCount});
        return prePostDeploymentErrorIdsWithCount;
    }

    /**
     * Maps ERROR_GROUP_ID to KB_URL for every group whose DEPLOYMENT_TYPE is in deploymentTypes;
     * the set is passed as an array for an IN-style criterion. Returns whatever was read before
     * any failure.
     */
    public HashMap<Integer, String> getReadKbUrlForErrorGroupId(Set deploymentTypes) {
        HashMap<Integer, String> viewUrlForErrorGroup = new HashMap<>();
        try {
            SelectQuery selectQ = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
            // Column(null, "*") selects all columns, so the DataObject holds full rows.
            selectQ.addSelectColumn(new Column(null, "*"));
            selectQ.setCriteria(new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentTypes.toArray(), 8));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQ);
            logger.log(Level.FINEST, "getReadKbUrlForErrorGroupId deploymentTypes : {0} , SelectQuery : {1} and DataObject : {2}", new Object[]{deploymentTypes, RelationalAPI.getInstance().getSelectSQL(selectQ), dataObject});
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("EPMErrorGroupType");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    viewUrlForErrorGroup.put((int) row.get("ERROR_GROUP_ID"), row.get("KB_URL").toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getReadKbUrlForErrorGroupId : ", e);
        }
        return viewUrlForErrorGroup;
    }

    /**
     * Builds, without running, a query for RESOURCE_IDs of the collection whose ManagedComputer
     * AGENT_VERSION is compared with the server's AgentUtil.getAgentVersion() value. For manual
     * collections the machine must also have an AffectedPatchStatus row with STATUS_ID 202 for a
     * patch in the collection's InstallPatchConfig. The query is returned even if SQL generation
     * for the log fails.
     */
    public SelectQuery getSelectQueryForAgentUpgrade(long collectionID, boolean isApd, long customerID) {
        SelectQuery agentFailureSQ = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria collResCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria agentFailureCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
        Criteria agentVerCriteria = new Criteria(Column.getColumn("ManagedComputer", "AGENT_VERSION"), AgentUtil.getAgentVersion(), 1);
        // The collection filter and the version test are part of the join condition, so only
        // matching pairs are joined.
        Join agentFailureJoin = new Join("CollnToResources", "ManagedComputer", collResCriteria.and(agentFailureCriteria).and(agentVerCriteria), 2);
        agentFailureSQ.addJoin(agentFailureJoin);
        if (!isApd) {
            Criteria collToRDJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria missCate = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

            Join collToRDJoin = new Join("CollnToResources", "AffectedPatchStatus",
                    collToRDJoinCri.and(missCate),
                    2);
            agentFailureSQ.addJoin(collToRDJoin);
            Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            agentFailureSQ.addJoin(joinForCFGDATATOColl);
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                    Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
                    Column.getColumn("InstallPatchConfig", "PATCH_ID"), 0));

            Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteria,
                    2);
            agentFailureSQ.addJoin(ipcJoin);
            // SupersedeUtil.joinSupersedeExtension adds joins on AffectedPatchStatus.PATCH_ID;
            // which rows it keeps is defined in that helper.
            SupersedeUtil.joinSupersedeExtension(agentFailureSQ, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());
        }
        agentFailureSQ.addSelectColumns(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        try {
            logger.log(Level.FINEST, "SelectQuery For getSelectQueryForAgentUpgrade : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(agentFailureSQ)});
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", agentFailureSQ);
            logger.log(Level.WARNING, "Exception in getSelectQueryForAgentUpgrade : ", e);
        }
        return agentFailureSQ;
    }

    /**
     * Builds a query for machines of the collection whose branch office has a DisServerDetails row
     * with DS_SYNC_STATUS checked against the list 102, 101, 35. The machines must also have
     * AffectedPatchStatus rows with STATUS_ID 202 for the collection's patches. APD collections
     * take those patches from CollectionToPatch and manual ones from InstallPatchConfig.
     */
    public SelectQuery getSelectQueryForDSFailure(long collectionID, boolean isApd, long customerID) {
        SelectQuery dsFailureSQ = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria collResourceCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria bmRelCri = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
        Join bmRelJoin = new Join("CollnToResources", "BranchMemberResourceRel", collResourceCri.and(bmRelCri), 2);
        dsFailureSQ.addJoin(bmRelJoin);
        Criteria criteriaForDIS = new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), 0);
        Criteria disCriteria = new Criteria(Column.getColumn("DisServerDetails", "DS_SYNC_STATUS"), new int[]{102, 101, 35}, 9);
        Join bofdJoin = new Join("BranchMemberResourceRel", "DisServerDetails", criteriaForDIS.and(disCriteria), 2);
        dsFailureSQ.addSelectColumns(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        dsFailureSQ.addJoin(bofdJoin);

        Criteria collToRDJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
        Criteria missCate = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

        Join collToRDJoin = new Join("CollnToResources", "AffectedPatchStatus",
                collToRDJoinCri.and(missCate),
                2);
        dsFailureSQ.addJoin(collToRDJoin);
        if (isApd) {
            Criteria ctpToCTRJoinCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), 0);
            Criteria ctpToAPSJoinCri = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), 0);

            Join joinForCTP = new Join("CollnToResources", "CollectionToPatch", ctpToCTRJoinCri.and(ctpToAPSJoinCri),
                    2);
            dsFailureSQ.addJoin(joinForCTP);

            // With the customer's PATCH_APPROVAL setting on, APD patches must also have a
            // CustomerPatchStatus row with STATUS_ID 211 for that customer.
            boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
            if (isManualApprovalEnabled) {
                Criteria critForJoinCPS = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0);
                Criteria criForApproved = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, 0);
                Criteria custIDCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
                        customerID, 0);
                Join joinForCPS = new Join("CollectionToPatch", "CustomerPatchStatus",
                        critForJoinCPS.and(criForApproved).and(custIDCri),
                        2);
                dsFailureSQ.addJoin(joinForCPS);
            }
        } else {
            Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            dsFailureSQ.addJoin(joinForCFGDATATOColl);
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                    Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
                    Column.getColumn("InstallPatchConfig", "PATCH_ID"), 0));

            Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteria,
                    2);
            dsFailureSQ.addJoin(ipcJoin);
        }
        SupersedeUtil.joinSupersedeExtension(dsFailureSQ, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());

        // Grouping by RESOURCE_ID returns each machine once, even if it matches many patches.
        GroupByClause groupByResId = new GroupByClause(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        dsFailureSQ.setGroupByClause(groupByResId);
        try {
            logger.log(Level.FINEST, "Select Query for getSelectQueryForDSFailure : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(dsFailureSQ)});
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", dsFailureSQ);
            logger.log(Level.WARNING, "Exception in getSelectQueryForDSFailure : ", e);
        }
        return dsFailureSQ;
    }

    /**
     * Builds a query for machines of the collection whose AgentContact LAST_CONTACT_TIME is
     * compared with lastCalculatedTime; calculateAndUpdatePreDeployment passes its last-window
     * time minus seven days. Manual collections also need a STATUS_ID 202 AffectedPatchStatus row
     * for an InstallPatchConfig patch. APD collections get no patch join.
     */
    public SelectQuery getSelectQueryForAC(long collectionID, boolean isApd, long customerID, long lastCalculatedTime) {
        SelectQuery acFailureSQ = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria criteriaForColln = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria criteriaForAC = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
        Criteria criteriaForNotInContactRanges = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), lastCalculatedTime, 7);
        Join joinForAC = new Join("CollnToResources", "AgentContact", criteriaForColln.and(criteriaForAC).and(criteriaForNotInContactRanges), 2);
        acFailureSQ.addSelectColumns(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        acFailureSQ.addJoin(joinForAC);
        if (!isApd) {
            Criteria collToRDJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria missCate = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

            Join collToRDJoin = new Join("CollnToResources", "AffectedPatchStatus",
                    collToRDJoinCri.and(missCate),
                    2);
            acFailureSQ.addJoin(collToRDJoin);
            Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            acFailureSQ.addJoin(joinForCFGDATATOColl);
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                    Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
                    Column.getColumn("InstallPatchConfig", "PATCH_ID"), 0));

            Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteria,
                    2);
            acFailureSQ.addJoin(ipcJoin);
            SupersedeUtil.joinSupersedeExtension(acFailureSQ, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());
        }
        // Grouping gives one row per machine.
        GroupByClause groupByResId = new GroupByClause(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        acFailureSQ.setGroupByClause(groupByResId);
        try {
            logger.log(Level.FINEST, "getSelectQueryForAC SelectQuery : {0} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(acFailureSQ)});
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", acFailureSQ);
            logger.log(Level.WARNING, "Exception in getSelectQueryForAC : ", e);
        }
        return acFailureSQ;
    }

    // Builds the select queries used to find patch download and DS replication failures, and the
    // union subquery of applicable patches that those queries rely on.
    public SelectQuery getSelectQueryForPatchDownloadFailure(long collectionId, boolean isApd, long customerID) {

        // The query stays null if construction fails before assignment. On any failure the method
        // logs and returns null, and getResourcesForQuery then ends with an empty set for it.
        SelectQuery selectQuery = null;
        try {

            // These alias strings must equal those in getPatchSubQuery, whose union names its
            // columns patch.PATCH_ID_1 and patch.DEPENDENCYPATCH_ID_1.
            String applicableAlias = "Applicable_Patches";
            String patchId = "patch.PATCH_ID_1";
            String dependencyPatch = "patch.DEPENDENCYPATCH_ID_1";
            String failedPatch = "Failed_Patch";
            String languageId = "LANGUAGE_ID_1";


            selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            Criteria criAPSJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria collIdCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, 0);
            Criteria missingCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

            // Starting rows: the collection's machines with AffectedPatchStatus STATUS_ID 202.
            Join apsjoin = new Join("CollnToResources", "AffectedPatchStatus", collIdCri.and(criAPSJoin).and(missingCri), 2);
            selectQuery.addJoin(apsjoin);

            // Derived table of applicable patches: each patch paired with itself and with each of
            // its dependency patches.
            DerivedTable derivedTable = new DerivedTable(applicableAlias, getPatchSubQuery(collectionId, isApd, customerID));

            // Affected patches are matched to the derived table on its patch column.
            Join derJoin = new Join(Table.getTable("AffectedPatchStatus"), derivedTable, new String[]{"PATCH_ID"}, new String[]{patchId}, 2);
            selectQuery.addJoin(derJoin);

            SupersedeUtil.joinSupersedeExtension(selectQuery, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());

            // Locations are looked up by the dependency column, so both the patch and its
            // dependencies are checked for download problems.
            Join pmplJoin = new Join(derivedTable, Table.getTable("PMPatchLocation"), new String[]{dependencyPatch}, new String[]{"PATCHID"}, 2);
            selectQuery.addJoin(pmplJoin);

            Criteria criteriaForPatch = new Criteria(
                    Column.getColumn("PMPatchLocation", "PATCHID"),
                    Column.getColumn("PatchToDepFiles", "PATCHID"),
                    0
            );
            Criteria criteriaForLanguageIdJoin = new Criteria(
                    Column.getColumn("PMPatchLocation", "LANGUAGEID"),
                    Column.getColumn("PatchToDepFiles", "LANGUAGEID"),
                    0
            );
            Join pdfJoin = new Join("PMPatchLocation", "PatchToDepFiles", criteriaForPatch.and(criteriaForLanguageIdJoin), 1);
            selectQuery.addJoin(pdfJoin);

            Join joinPSL  = new Join("PMPatchLocation", "PatchStoreLocation", new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCHID", "LANGUAGEID"}, 1);
            selectQuery.addJoin(joinPSL);

            Join joinFSL = new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
            selectQuery.addJoin(joinFSL);

            Join updJoin = new Join("PMPatchLocation", "UploadedPatchDetails", new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCH_ID", "LANGUAGEID"}, 1);
            selectQuery.addJoin(updJoin);

            // The location's language must equal the machine's language or be 0, and 0 matches
            // every machine.
            Criteria criForPMOSINFO = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID"), 0);
            criForPMOSINFO = criForPMOSINFO.or(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), 0, 0));
            Criteria resIdJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), 0);
            Join joinForPMOSINFO = new Join("PMPatchLocation", "PatchMgmtOSInfo", criForPMOSINFO.and(resIdJoin), 2);
            selectQuery.addJoin(joinForPMOSINFO);

            // Three alternatives mark a failure: PatchStoreLocation STATUS_ID 223 with no
            // UploadedPatchDetails row; an UploadedPatchDetails row with STATUS_ID 223; or a
            // dependent file row whose FileStoreLocation STATUS_ID is 223.
            Criteria patchDowload = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 223, 0);
            patchDowload = patchDowload.and(new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), null, 0));
            Criteria criUPDFailed = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), null, 1);
            criUPDFailed = criUPDFailed.and(new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), 223, 0));
            Criteria criFDF = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), null, 1);
            criFDF = criFDF.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), 223, 0));
            selectQuery.setCriteria(patchDowload.or(criUPDFailed).or(criFDF));

            selectQuery.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
            // Grouping by RESOURCE_ID lists each machine once.
            GroupByClause groupByClause = new GroupByClause(Arrays.asList(new Column[]{Column.getColumn("CollnToResources", "RESOURCE_ID")}));
            selectQuery.setGroupByClause(groupByClause);

            logger.log(Level.FINEST,"getSelectQueryForPatchDownloadFailure SelectQuery : {0} " , new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});

            return selectQuery;
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", selectQuery);
            logger.log(Level.WARNING, "Exception in getSelectQueryForPatchDownloadFailure : ", e);
        }
        return null;
    }

    /**
     * Builds a query for machines whose branch office distribution server has failed to replicate
     * a patch or dependent file that the collection needs. Returns null after logging if
     * construction fails.
     */
    public SelectQuery getSelectQueryForDsReplicationFailure(long collectionId, boolean isApd, long customerID) {

        SelectQuery selectQuery = null;
        try {

            String applicableAlias = "Applicable_Patches";
            String patchId = "patch.PATCH_ID_1";
            String dependencyPatch = "patch.DEPENDENCYPATCH_ID_1";
            String failedPatch = "Failed_Patch";
            String languageId = "LANGUAGE_ID_1";

            // Uses the same applicable-patch derived table as the download-failure query.
            DerivedTable derivedTable = new DerivedTable(applicableAlias, getPatchSubQuery(collectionId, isApd, customerID));

            selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            Criteria bmrTOCtrJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), 0);
            Criteria criCollId = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, 0);
            Join joinForBMR = new Join("CollnToResources", "BranchMemberResourceRel", criCollId.and(bmrTOCtrJoinCri), 2);
            selectQuery.addJoin(joinForBMR);

            // Only branch offices that have a DisServerDetails row are joined.
            Join joinDIS = new Join("BranchMemberResourceRel", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"},  new String[]{"BRANCH_OFFICE_ID"}, 2);
            selectQuery.addJoin(joinDIS);

            Criteria ctrToApsJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria apsMissingCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);
            Join ctrToApsJoin = new Join("CollnToResources", "AffectedPatchStatus", ctrToApsJoinCri.and(apsMissingCri), 2);
            selectQuery.addJoin(ctrToApsJoin);

            // Missing-status patches of each machine are matched to the applicable patch list.
            Join apsToApplicablePatchJoin = new Join(Table.getTable("AffectedPatchStatus"), derivedTable, new String[]{"PATCH_ID"}, new String[]{patchId}, 2);
            selectQuery.addJoin(apsToApplicablePatchJoin);

            // Locations come from the dependency column, covering each patch and its dependencies.
            Join pmplJoin = new Join(derivedTable, Table.getTable("PMPatchLocation"), new String[]{dependencyPatch}, new String[]{"PATCHID"}, 2);
            selectQuery.addJoin(pmplJoin);

            SupersedeUtil.joinSupersedeExtension(selectQuery, "PMPatchLocation", "PATCHID", UnaryOperator.identity());

            Criteria criteriaForPatch = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("PatchToDepFiles", "PATCHID"), 0);
            Criteria criteriaForLanguageIdJoin = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchToDepFiles", "LANGUAGEID"), 0);
            Join pdfJoin = new Join("PMPatchLocation", "PatchToDepFiles", criteriaForPatch.and(criteriaForLanguageIdJoin), 1);
            selectQuery.addJoin(pdfJoin);


            Criteria criteriaBODSJoin = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("BODownloadStatus", "PATCHID"), 0);
            criteriaBODSJoin = criteriaBODSJoin.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("BODownloadStatus", "LANGUAGEID"), 0));
            Criteria bojoinCri = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), 0);
            // Branch-office status for the same patch and language, matched to the machine's
            // branch office.
            Join bodsJoin = new Join("PMPatchLocation", "BODownloadStatus", criteriaBODSJoin.and(bojoinCri), 1);
            selectQuery.addJoin(bodsJoin);

            Criteria bofdsJoinCri = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), Column.getColumn("BOFileDownloadStatus", "FILE_ID"), 0);
            bofdsJoinCri = bofdsJoinCri.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), 0));
            // File-level status at the same branch office, for each dependent file of the
            // location.
            Join joinBOFS = new Join("PatchToDepFiles", "BOFileDownloadStatus", bofdsJoinCri, 1);
            selectQuery.addJoin(joinBOFS);

            // The distribution server must be listed in DSToCollnReplicationRel for this
            // collection.
            Criteria forCollTORep = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("DSToCollnReplicationRel", "COLLECTION_ID"), 0);
            Criteria joinCriForDSTOCOLLRep = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), Column.getColumn("DSToCollnReplicationRel", "DS_RESOURCE_ID"), 0);
            Join joinForDSTOCOLLREP = new Join("DisServerDetails", "DSToCollnReplicationRel", joinCriForDSTOCOLLRep.and(forCollTORep), 2);
            selectQuery.addJoin(joinForDSTOCOLLREP);

            Criteria criForPMOSINFO = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID"), 0);
            criForPMOSINFO = criForPMOSINFO.or(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), 0, 0));
            Criteria resIdJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), 0);
            Join joinForPMOSINFO = new Join("PMPatchLocation", "PatchMgmtOSInfo", criForPMOSINFO.and(resIdJoin), 2);
            selectQuery.addJoin(joinForPMOSINFO);

            // Base failure test: the branch office's BODownloadStatus for the patch and language
            // has STATUS_ID 223.
            Criteria criFailed = new Criteria(Column.getColumn("BODownloadStatus", "STATUS_ID"), 223, 0);
            // Without DS direct download, a branch-office patch failure counts only together with
            // a server-side state: PatchStoreLocation at 221, or at 223 with an
            // UploadedPatchDetails row at 221. A file failure counts when the server copy is at
            // 221 and the branch copy at 223.
            if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                Criteria criForPatchIdJoin = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("PatchStoreLocation", "PATCHID"), 0);
                Criteria criForLangIdJoin = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchStoreLocation", "LANGUAGEID"), 0);
                Join joinPSL = new Join("AffectedPatchStatus", "PatchStoreLocation", criForPatchIdJoin.and(criForLangIdJoin), 2);
                selectQuery.addJoin(joinPSL);

                Join joinForFSL = new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
                selectQuery.addJoin(joinForFSL);

                Join joinUPD = new Join("PatchStoreLocation", "UploadedPatchDetails", new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCH_ID", "LANGUAGEID"}, 1);
                selectQuery.addJoin(joinUPD);

                Criteria criPDF = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 223, 0);
                Criteria updCri = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), null, 1);
                updCri = updCri.and(new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), 221, 0));
                criPDF = criPDF.and(updCri);
                Criteria pslDownlStatus = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 221, 0);
                pslDownlStatus = pslDownlStatus.or(criPDF);
                criFailed = criFailed.and(pslDownlStatus);
                Criteria criForPTDF = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), null, 1);
                Criteria fslDownloadStatus = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), 221, 0);
                fslDownloadStatus = fslDownloadStatus.and(new Criteria(Column.getColumn("BOFileDownloadStatus", "STATUS_ID"), 223, 0));
                fslDownloadStatus = criForPTDF.and(fslDownloadStatus);
                criFailed = criFailed.or(fslDownloadStatus);
            }else{
                // With direct download, server state is ignored, and a branch failure of the patch
                // or of any dependent file counts.
                Criteria criForPTDF = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), null, 1);
                criForPTDF = criForPTDF.and(new Criteria(Column.getColumn("BOFileDownloadStatus", "STATUS_ID"), 223, 0));
                criFailed = criFailed.or(criForPTDF);
            }

            selectQuery.setCriteria(criFailed);
            selectQuery.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));

            GroupByClause groupByClause = new GroupByClause(Arrays.asList(new Column[]{Column.getColumn("CollnToResources", "RESOURCE_ID")}));
            selectQuery.setGroupByClause(groupByClause);

            return selectQuery;
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", selectQuery);
            logger.log(Level.WARNING, "Exception While Constructing Replication Failure Query : ", e);
        }
        return null;
    }

    /**
     * Builds the two-column union used as the Applicable_Patches derived table. One part selects
     * each collection patch twice, as itself and as its own dependency. The other part selects
     * each patch with each of its dependencies from PatchDependencies. APD collections read
     * patches from CollectionToPatch, and manual ones from InstallPatchConfig via
     * CfgDataToCollection.
     */
    public UnionQuery getPatchSubQuery(long collectionId, boolean isAPD, long customerID) throws Exception {
        String applicableAlias = "Applicable_Patches";
        String patchId = "patch.PATCH_ID_1";
        String dependencyPatch = "patch.DEPENDENCYPATCH_ID_1";
        String failedPatch = "Failed_Patch";
        String languageId = "LANGUAGE_ID_1";

            if(isAPD) {
                SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));

                // The same collection criterion is reused in both parts of the union.
                Criteria collectionIdCri = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, 0);
                Criteria patchJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("Patch", "PATCHID"), 0);
                Join patchJoin = new Join("CollectionToPatch", "Patch", collectionIdCri.and(patchJoinCri), 2);
                subQuery1.addJoin(patchJoin);

                subQuery1.addSelectColumns(Arrays.asList(new Column[]{
                        Column.getColumn("Patch", "PATCHID", patchId),
                        Column.getColumn("Patch", "PATCHID", dependencyPatch)
                }));

                SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));

                Criteria patchDepJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("PatchDependencies", "PATCHID"), 0);
                Join pdJoin = new Join("CollectionToPatch", "PatchDependencies", collectionIdCri.and(patchDepJoinCri), 2);
                subQuery2.addJoin(pdJoin);

                boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                // With PATCH_APPROVAL on, the CustomerPatchStatus join is added to subQuery1, so
                // the patch-itself rows are limited to patches with STATUS_ID 211 for this
                // customer.
                if (isManualApprovalEnabled) {
                    Criteria critForJoinCPS = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0);
                    Criteria criForApproved = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, 0);
                    Criteria custIDCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, 0);
                    Join joinForCPS = new Join("CollectionToPatch", "CustomerPatchStatus", critForJoinCPS.and(criForApproved).and(custIDCri), 2);
                    subQuery1.addJoin(joinForCPS);
                }

                subQuery2.addSelectColumns(Arrays.asList(new Column[]{
                        Column.getColumn("PatchDependencies", "PATCHID", patchId),
                        Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID", dependencyPatch)
                }));
                return new UnionQueryImpl(subQuery1, subQuery2, true);
            }

            SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            Criteria collectionIdCri = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0);
            Criteria collnToConfigIDMappingCri = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);

            subQuery1.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", collectionIdCri.and(collnToConfigIDMappingCri), 2));

            Join patchJoin = new Join("InstallPatchConfig", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, 2);
            subQuery1.addJoin(patchJoin);

            subQuery1.addSelectColumns(Arrays.asList(new Column[]{
                    Column.getColumn("Patch", "PATCHID", patchId),
                    Column.getColumn("Patch", "PATCHID", dependencyPatch)
            }));

            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            subQuery2.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", collectionIdCri.and(collnToConfigIDMappingCri), 2));

            Join patchDesJoin = new Join("InstallPatchConfig", "PatchDependencies", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, 2);
            subQuery2.addJoin(patchDesJoin);

            subQuery2.addSelectColumns(Arrays.asList(new Column[]{
                    Column.getColumn("PatchDependencies", "PATCHID", patchId),
                    Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID", dependencyPatch)
            }));

            return new UnionQueryImpl(subQuery1, subQuery2, true);
    }

    //For Error Group should be placed below Agent Not Contacted Query
    public SelectQuery getNotLiveDuringDeployment(long collectionID, int priority, long lastContactedTime) {
        //Get Error Group ID with lower Priority to current error group id.
        Object errorGroupIds = getPriorityWithErrorGroupId(priority, DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE, 7).toArray();

        // Selects machines counted as not live in the window. Their POST_ERROR_GROUP_ID is tested
        // against the ids from the priority lookup, and PRE_ERROR_GROUP_ID is 0 or already the
        // not-live id. They are managed (status 61), and their last agent contact is bounded by
        // lastContactedTime and by the time two days before now.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria collectionJoin = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), 0);
        Criteria resourceJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), 0);
        Criteria collectionIdCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupIds, 9);
        Criteria defaultErrorIdCri = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, 0);//If not live during deployment is the final calculated error on the basis of Priority having zero value does not matter
        Criteria notLiveMachine = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, 0);//In case when error which has higher priority than NOT LIVE DURING DEPLOYMENT has finalised to NOT LIVE DURING DEPLOYMENT then its ignored.
        errorGroupCriteria = errorGroupCriteria.and(defaultErrorIdCri.or(notLiveMachine));
        collectionIdCriteria = collectionIdCriteria.and(errorGroupCriteria).and(collectionJoin).and(resourceJoin);
        Join pdtforcollJoin = new Join("CollnToResources", "PatchDeployedTimeForColln", collectionIdCriteria, 2);

        selectQuery.addJoin(pdtforcollJoin);

        Criteria joinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
        Criteria criteriaManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
        Join mangedComputerJoin = new Join("CollnToResources", "ManagedComputer", joinCriteria.and(criteriaManagedComputer), 2);
        selectQuery.addJoin(mangedComputerJoin);

        Criteria forLastAgentContact = new Criteria(new Column("AgentContact", "LAST_CONTACT_TIME"), lastContactedTime, 4);
        // The two-day bound uses the clock when the query is built, not when it runs.
        forLastAgentContact = forLastAgentContact.and(new Criteria(new Column("AgentContact", "LAST_CONTACT_TIME"), (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)), 6));
        Criteria criteriaForACJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AgentContact", "RESOURCE_ID"), 0);
        Join agentContactJoin = new Join("CollnToResources", "AgentContact", criteriaForACJoin.and(forLastAgentContact), 2);

        selectQuery.addJoin(agentContactJoin);

        Column column = new Column("PatchDeployedTimeForColln", "RESOURCE_ID");
        // Selects RESOURCE_ID, the column name getResourcesForQuery reads.
        selectQuery.addSelectColumn(column);

        try {
            logger.log(Level.FINEST, "getNotLiveDuringDeployment : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCountForErrorGroup ", e);
        }
        return selectQuery;
    }

    /**
     * Returns the ERROR_GROUP_IDs of a deployment type, requested in ascending PRIORITY.
     * calculateAndUpdatePreDeployment relies on this order: a group earlier in the list claims its
     * machines before later groups. The list is empty on failure.
     */
    public ArrayList<Integer> getPriorityBasedErrorGroup(int deploymentTpe) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        Criteria deploymentType = new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentTpe, 0);
        selectQuery.setCriteria(deploymentType);
        SortColumn sortColumn = new SortColumn("EPMErrorGroupType", "PRIORITY", true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ArrayList<Integer> arrayList = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "getPriorityBasedErrorGroup SelectQuery : {0} and DataObject : {1}", new Object[]{dataObject});
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("EPMErrorGroupType");
                while (iterator.hasNext()) {
                    // Cast to Integer and then unboxed.
                    arrayList.add((int) (Integer) (((Row) iterator.next()).get("ERROR_GROUP_ID")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPriorityBasedErrorGroup : ", e);
        }
        return arrayList;
    }

    /**
     * Recomputes pre-deployment error groups for a collection. It marks the collection in
     * progress, runs one machine query per group, resolves overlaps by priority, and writes
     * PRE_ERROR_GROUP_ID. It may then refresh post groups, and finally clears the in-progress flag
     * with the current time as the last calculation time. Failures inside are logged, and the
     * final flag update still runs.
     */
    public void calculateAndUpdatePreDeployment(Long collectionID, long customerID){
        addOrUpdateCalculationInProgress(collectionID,Boolean.TRUE,0L);
        try{
            Long startTime = System.currentTimeMillis();
            // APD collections skip the patch joins in several queries and use the last patch-added
            // time in lastContactedTime.
            boolean isApd = new ConfigurationUtil().isAPDCollection(collectionID);
            HashMap<Integer ,HashSet<Long>> hashMap = new HashMap<>();
            //Taking last contacted time and subtracting 7 days from it; used as the lower bound for the agent contact queries.
            Long lastContactedTime= lastContactedTime(collectionID,isApd)-TimeUnit.DAYS.toMillis(7);
            // Each entry maps an error group id to the machines its query finds; a failed query
            // gives an empty set.
            hashMap.put(DeploymentTSConstants.AGENT_UPGRADE_FAILURE_ID, getResourcesForQuery(getSelectQueryForAgentUpgrade(collectionID,isApd, customerID)));
            hashMap.put(DeploymentTSConstants.DISTRIBUTION_SERVER_FAILURE_ID, getResourcesForQuery(getSelectQueryForDSFailure(collectionID,isApd, customerID)));
            hashMap.put(DeploymentTSConstants.AGENT_NOT_CONTACTED_ID, getResourcesForQuery(getSelectQueryForAC(collectionID, isApd, customerID, lastContactedTime)));
            hashMap.put(DeploymentTSConstants.PATCH_REPLICATION_FAILURE_ID, getResourcesForQuery(getSelectQueryForDsReplicationFailure(collectionID,isApd, customerID)));
            // With DS direct download, the download-failure group is kept as an empty set. It
            // claims no machines but still has the entry the priority loop needs.
            if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                hashMap.put(DeploymentTSConstants.PATCH_DOWNLOAD_FAILURE_ID, getResourcesForQuery(getSelectQueryForPatchDownloadFailure(collectionID, isApd, customerID)));
            } else {
                hashMap.put(DeploymentTSConstants.PATCH_DOWNLOAD_FAILURE_ID, new HashSet<>());
            }
            ArrayList<Integer> errorGroupIdsBaseOnPriority = getPriorityBasedErrorGroup(DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE);
            // Priority of the not-live group within the post-deployment type; 0 means it is not
            // configured.
            int priority = getPriorityToDelayDeployment(DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE,DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID.intValue());
            if(priority > 0) {
                hashMap.put(DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, getResourcesForQuery(getNotLiveDuringDeployment(collectionID, priority,lastContactedTime)));
                // Added after the pre groups, so it has the lowest precedence and keeps only
                // machines no pre group claimed.
                errorGroupIdsBaseOnPriority.add(DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID);
            }
            /**
             * By implementing the below logic we can ensure Higher priority Error Group resource do not belong to Low priority error group
             *
             * e.g:  Agent Upgrade Failure -> {100,200}
             *       Agent Not Contacted -> {200,300}
             *    Now for Agent Not Contacted error group  -> {200,300} Resource list will be {300} as Resources with id 200 belong to Agent Upgrade Failure because of its Higher Priority
             */
            HashMap<Integer,HashSet<Long>>  finalResultSet = new HashMap<>();
            // For group i, the j=-1 pass stores its raw set, and each j<i pass removes the
            // machines of an earlier group. The set object is shared with hashMap, so earlier sets
            // are already reduced, which removes the same machines as using the raw sets. Every id
            // in the priority list needs an entry in hashMap; a missing one ends in a
            // NullPointerException caught below.
            for(int i = 0 ; i < errorGroupIdsBaseOnPriority.size(); i++){
                for(int j = -1; j < i; j++){
                    int errorGroupId = errorGroupIdsBaseOnPriority.get(i);
                    if(j == -1){
                        finalResultSet.put(errorGroupId,hashMap.get(errorGroupId));
                    }else{
                        HashSet<Long> finalSet = finalResultSet.get(errorGroupId);
                        finalSet.removeAll(hashMap.get(errorGroupIdsBaseOnPriority.get(j)));
                        finalResultSet.put(errorGroupId,finalSet);
                    }
                }
            }
            // Machines selected by getResourcesInPreDeploymentErrorGroup that no group claims now
            // are gathered under key 0, so they are written with group 0.
            HashSet<Long> allPreErrorResources = getResourcesForQuery(getResourcesInPreDeploymentErrorGroup(collectionID));

            for(Integer errorGroups : finalResultSet.keySet()){
                allPreErrorResources.removeAll(finalResultSet.get(errorGroups));
            }
            finalResultSet.put(0,allPreErrorResources);
            HashMap<Long,Integer> resourcesWithErrorGroupS = new HashMap<>();
            // The sets are disjoint after the subtraction, so each machine maps to exactly one
            // group.
            for(Integer errorGroupID : finalResultSet.keySet()){
                for(Long resourceID : finalResultSet.get(errorGroupID)){
                    resourcesWithErrorGroupS.put(resourceID,errorGroupID);
                }
            }
            logger.log(Level.INFO, "CollectionID : {0},ResourceId With Error Group : {1} and Final Result Set : {2} ",new Object[]{collectionID,hashMap,finalResultSet});
            // addOrUpdatePreErrorGroup needs a non-empty map, which this check provides.
            if (!resourcesWithErrorGroupS.isEmpty())
                    addOrUpdatePreErrorGroup(collectionID,resourcesWithErrorGroupS);
            try{
                // POST_SYNC_REQUIRED takes precedence and triggers a full post-group refresh;
                // otherwise an ERRORGROUPRESYNC flag triggers the resource-level refresh. Failures
                // here are logged and do not stop the flag update below.
                if(checkIfPostSyncApplicableForCollection(collectionID)){
                    logger.log(Level.INFO," Post sync recalculation Update initiated for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                    int type = getManualOrAPDCollectionType(collectionID);
                    List<Long> collections = new ArrayList<>();
                    collections.add(collectionID);
                    updatePatchDeployedForColln(type,collections);
                    logger.log(Level.INFO," Post sync recalculation Update completed for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                }else if(isErrorGroupReSyncForCollection(collectionID)){
                    logger.log(Level.INFO," Post sync recalculation for Resource ReSync  Update initiated for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                    int type = getManualOrAPDCollectionType(collectionID);
                    updatePatchDeployedForCollnRes(type,collectionID);
                    logger.log(Level.INFO," Post sync recalculation for Resource ReSync Update completed for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                }
            }catch(Exception e){
                logger.log(Level.WARNING,e,()->"Exception in Updating for Resource ReSync Post Sync Data for collectionId : "+collectionID );
            }

            long endTime = System.currentTimeMillis();
            logger.log(Level.INFO,"Calculation Overall Time in MS : {0}",(endTime-startTime));
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception in calculateAndUpdatePreDeployment ",e);
        }
        // Runs after both success and caught failure. A lastSyncedTime greater than 0 makes it
        // store LAST_CALCULATED_TIME.
        addOrUpdateCalculationInProgress(collectionID,Boolean.FALSE,System.currentTimeMillis());
    }

    /**
     * Adds or updates PRE_ERROR_GROUP_ID in PatchDeployedTimeForColln for the given resources,
     * processing them in sorted batches of 1000.
     */
    public void addOrUpdatePreErrorGroup(long collectionId,HashMap<Long,Integer> hashMap){

        // Sorted ids make each batch a contiguous RESOURCE_ID range, so one range query fetches
        // all existing rows of the batch. The map must be non-empty: with size 0, limit is 0 and
        // resources.get(-1) throws.
        List<Long> resources = hashMap.keySet().stream().sorted().collect(Collectors.toList());
        int i = 0;
        int size = resources.size();
        int limit = 0;
        boolean iterator = true;
        // Batch state: i is the batch start, limit its exclusive end, and size what remains after
        // the current batch. Example with 2,500 ids: batches 0-999, 1000-1999 and 2000-2499. With
        // exactly 1,000 ids, size starts at 0 and one batch runs.
        if(size < 1000){
            limit=size;
        }else{
            limit = 1000;
            size = size-limit;
        }
        while(iterator){
            // A size of 0 marks the last batch; the body still runs once more before the loop
            // ends.
            if(size == 0)
                iterator = false;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
            selectQuery.addSelectColumn(Column.getColumn( null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), true);
            selectQuery.addSortColumn(sortColumn);
            Criteria criteriaForColl = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), collectionId, 0);
            // Range on RESOURCE_ID from resources[i] up to resources[limit-1].
            criteriaForColl = criteriaForColl.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"),resources.get(limit-1),6));
            criteriaForColl = criteriaForColl.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"),resources.get(i),4));
            selectQuery.setCriteria(criteriaForColl);
            DataObject dataObject ;
            try {
                dataObject = DataAccess.get(selectQuery);
                logger.log(Level.FINEST, "addOrUpdatePreErrorGroup InitialValue : {0} , Size : {1} ,Limit : {2} and DataObject : {3}", new Object[]{i,size,limit, dataObject});
                for(;i<limit;i++){
                    Row row;
                    long resourceID=resources.get(i);
                    Criteria criteraForRes = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), resourceID, 0);
                    // Looks up this machine's row within the fetched batch.
                    row = dataObject.getRow("PatchDeployedTimeForColln",criteraForRes);
                    if(row == null){
                        // A missing row is created with AGENT_DEPLOYED_TIME -1 and the current
                        // time as UPDATED_TIME.
                        row = new Row("PatchDeployedTimeForColln");
                        row.set("COLLECTION_ID", collectionId);
                        row.set("RESOURCE_ID", resourceID);
                        row.set("AGENT_DEPLOYED_TIME", -1);
                        row.set("UPDATED_TIME", System.currentTimeMillis());
                        row.set("PRE_ERROR_GROUP_ID",hashMap.get(resourceID));
                        dataObject.addRow(row);
                    }else{
                        int errorGroupId = hashMap.get(resourceID);
                        // Existing rows are rewritten only when the group changes, which keeps
                        // unchanged rows out of the update.
                        if (Integer.parseInt(row.get("PRE_ERROR_GROUP_ID").toString()) != errorGroupId) {
                            row.set("PRE_ERROR_GROUP_ID", errorGroupId);
                            dataObject.updateRow(row);
                        }
                    }
                }
                // One write per batch.
                DataAccess.update(dataObject);
                // Advance step: with more than 1000 left, move to the next full batch; with a
                // first batch under 1000, stop; otherwise set up the final partial batch and zero
                // size. After the for loop, i already equals limit.
                if(size > 1000){
                    size = size-1000;
                    limit = limit+1000;
                }else if(limit < 1000){
                    iterator = false;
                }else{
                    i = limit;
                    limit = limit + size;
                    size = size-size;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in addOrUpdatePreErrorGroup : ", e);
                // A failure stops the remaining batches; batches already written stay in place.
                iterator = false;
            }

        }
    }

    /**
     * To set the resource for NO Error group
     */
    public SelectQuery getResourcesInPreDeploymentErrorGroup(long collectionID) {
        // Builds, without running, a query for RESOURCE_IDs of the collection whose
        // PRE_ERROR_GROUP_ID is compared with 0. calculateAndUpdatePreDeployment uses it to find
        // rows to reset.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"));
        Criteria  criteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln","COLLECTION_ID"),collectionID,0);
        criteria = criteria.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"),0,1));
        selectQuery.setCriteria(criteria);
        try {
            logger.log(Level.FINEST,"getResourcesInPreDeploymentErrorGroup SelectQuery : {0}",new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getResourcesInPreDeploymentErrorGroup : ",e);
        }
        return selectQuery;
    }

    /**
     * Runs the query and collects its RESOURCE_ID column, which every query passed here must
     * select under that name. Failures are logged and the set read so far is returned, which is
     * empty when the query never ran.
     */
    public HashSet<Long> getResourcesForQuery(SelectQuery selectQuery){
        HashSet<Long> hashSet = new HashSet<>();
        try {
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while(dmDataSetWrapper != null && dmDataSetWrapper.next()){
                // Cast to Long and then unboxed; duplicates collapse in the set.
                hashSet.add((long) (Long)dmDataSetWrapper.getValue("RESOURCE_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getResourcesForQuery : ",e);
        }
        return hashSet;
    }

    /**
     * This method fetches the last and next window time based of the current date
     */
    public HashMap getWindowTimeForDeploymetPolicy(Long collectionId) {
        // Result keys: isFullWindow is always set; installAfterDateTime while the install-after
        // time is ahead; expiryDateTime once expiry has passed. Only when neither of those two
        // applies and the policy is not full are windowStartTime, nextWindow, and possibly
        // lastWindow and upcomingExpiryDateTime added.
        HashMap hashMap = new HashMap();
        long templateID = CollectionUtil.getTemplateIdForCollectionId(collectionId);
        // Each entry is a Hashtable describing one window of the collection's deployment template.
        ArrayList depWindowList = DeploymentTemplateHandler.getInstance().getDepWindowProps(templateID);
        String templateStartTime = "";
        String templateEndTime = "";
        String templateDays = "";
        String templateWeeks = "";

        Boolean isFullWindow = Boolean.FALSE;
        for (int i = 0; i < depWindowList.size(); i++) {
            Hashtable depWindowHash = (Hashtable) depWindowList.get(i);
            templateStartTime = (String) depWindowHash.get("WINDOW_START_TIME");
            templateEndTime = (String) depWindowHash.get("WINDOW_END_TIME");
            templateDays = (String) depWindowHash.get("WINDOW_DAY_OF_WEEK");
            templateWeeks = (String) depWindowHash.get("WINDOW_WEEK_OF_MONTH");
            // Times are "HH:mm" strings split on the colon, e.g. "22:30" gives 22 and 30.
            int startHour = Integer.parseInt(templateStartTime.split(":")[0]);
            int startMinute = Integer.parseInt(templateStartTime.split(":")[1]);
            int endHour = Integer.parseInt(templateEndTime.split(":")[0]);
            int endMinute = Integer.parseInt(templateEndTime.split(":")[1]);
            // A full window is a 24-hour window on all seven days of all five weeks, counted from
            // comma-separated lists. One such window makes the whole policy full.
            if (is24hrWindow(startHour, startMinute, endHour, endMinute) && templateDays.split(",").length == 7 && templateWeeks.split(",").length == 5) {
                isFullWindow = Boolean.TRUE;
                break;
            }
        }

        // Windows that start before the collection was last modified do not count as the last
        // window.
        LocalDateTime collectionModifiedTime = Instant.ofEpochMilli(CollectionUtil.getModifiedTime(collectionId))
                .atZone(ZoneOffset.UTC).toLocalDateTime();

        hashMap.put("isFullWindow", isFullWindow);

        LinkedHashMap activePeriodTime = new LinkedHashMap();
        try{
             // On failure the map stays empty, and both install-after and expiry count as
             // disabled.
             activePeriodTime =  (LinkedHashMap) new ConfigService().getActivePeriodDetails(new Hashtable(),collectionId, null).get("schedulerSettings");
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception in ConfigService().getActivePeriodDetails ",e);
        }

        boolean isEnableInstallAfterTime = activePeriodTime.get("enableInstallAfter") !=null ? (boolean)activePeriodTime.get("enableInstallAfter") : false;
        LocalDateTime installAfterTime = null;
        boolean isEnableExpiry = activePeriodTime.get("enableExpiry") !=null ? (boolean) activePeriodTime.get("enableExpiry") : false;
        LocalDateTime expiryTime = null;

        try{
             if(isEnableInstallAfterTime){
                 // Active period dates are "yyyy-MM-dd HH:mm" strings parsed in UTC and turned
                 // back into wall-clock values with UTC, matching the window map.
                 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                 simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                 installAfterTime = Instant.ofEpochMilli(simpleDateFormat.parse(activePeriodTime.get("installAfterDateTime").toString()).getTime())
                         .atZone(ZoneOffset.UTC).toLocalDateTime();
             }
            if(isEnableExpiry) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                expiryTime = Instant.ofEpochMilli(simpleDateFormat.parse(activePeriodTime.get("expiryDateTime").toString()).getTime())
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception in ConfigService().getActivePeriodDetails || isEnableExpiry ",e);
        }

        // now() is the JVM's local wall clock, compared directly with those wall-clock values.
        LocalDateTime localDateTimeCurrent = LocalDateTime.now();

           if(isEnableInstallAfterTime && localDateTimeCurrent.isBefore(installAfterTime)){
               hashMap.put("installAfterDateTime", installAfterTime);
           }

           if(isEnableExpiry && localDateTimeCurrent.isAfter(expiryTime)){
               hashMap.put("expiryDateTime", expiryTime);
           }

        // More than one key means installAfterDateTime or expiryDateTime was added; window lists
        // are then not computed.
        if (isFullWindow || (hashMap.size() > 1)) {
            return hashMap;
        } else {

            for (int i = 0; i < depWindowList.size(); i++) {
                Hashtable depWindowHash = (Hashtable) depWindowList.get(i);
                templateStartTime = (String) depWindowHash.get("WINDOW_START_TIME");
                templateEndTime = (String) depWindowHash.get("WINDOW_END_TIME");
                templateDays = (String) depWindowHash.get("WINDOW_DAY_OF_WEEK");
                templateWeeks = (String) depWindowHash.get("WINDOW_WEEK_OF_MONTH");
                if(hashMap.get("windowStartTime") == null){
                    // The first window's map is stored as it is.
                    hashMap.put("windowStartTime", getLastAndNextWindowTime(templateID, templateStartTime, templateEndTime, templateDays, templateWeeks));
                }else{
                    //For multiple window policy merge the window times, keeping the later end time
                    HashMap<Long, Long> startEndTime = getLastAndNextWindowTime(templateID, templateStartTime, templateEndTime, templateDays, templateWeeks);
                    HashMap<Long, Long> existingDateTime = (HashMap) hashMap.get("windowStartTime");
                    if (!startEndTime.isEmpty()) {

                        // When two windows share a start, the later end is kept; new starts are
                        // added.
                        for (Long startTime : startEndTime.keySet()) {
                            if (existingDateTime.get(startTime) == null) {
                                existingDateTime.put(startTime, startEndTime.get(startTime));
                            } else if (existingDateTime.get(startTime) < startEndTime.get(startTime)) {
                                existingDateTime.put(startTime, startEndTime.get(startTime));
                            }
                        }
                        hashMap.put("windowStartTime", existingDateTime);
                    }

                }
            }

            //Filter the last window from the list of window days
            HashMap<Long,Long> allWindowTimes = (HashMap) hashMap.get("windowStartTime");
            List<Long> lastWindowTime = new ArrayList();
            List<Long> allWindowTimesKeys = new ArrayList(allWindowTimes.keySet());
             for(Long lastWindowTimeFilter : allWindowTimesKeys){
                 LocalDateTime localDateTimeFilter = Instant.ofEpochMilli(lastWindowTimeFilter)
                         .atZone(ZoneOffset.UTC).toLocalDateTime();
                 // Last window: it started at or before now and at or after the collection's
                 // modified time, and, when enabled, not before the install-after time and before
                 // expiry.
                 if(localDateTimeFilter.compareTo(localDateTimeCurrent)<=0 && localDateTimeFilter.compareTo(collectionModifiedTime)>=0 ){
                     if (!isEnableInstallAfterTime || localDateTimeFilter.compareTo(installAfterTime) >= 0) {
                         if (!isEnableExpiry || (localDateTimeFilter.compareTo(expiryTime) < 0)) {
                             lastWindowTime.add(lastWindowTimeFilter);
                         }
                     }
                 }
             }

             // Descending order, so index 0 is the latest qualifying start.
             Collections.sort(lastWindowTime,Collections.reverseOrder());
             HashMap lastWindowStartAndEndTime = new HashMap();
             if(!lastWindowTime.isEmpty()){
                 lastWindowStartAndEndTime.put(lastWindowTime.get(0),allWindowTimes.get(lastWindowTime.get(0)));
                 hashMap.put("lastWindow",lastWindowStartAndEndTime);
             }

             //To get the next window time
            List<Long> nextWindowList = new ArrayList();
             for(Long nextWindowTimeFilter : allWindowTimesKeys){
                 LocalDateTime localDateTimeFilter = Instant.ofEpochMilli(nextWindowTimeFilter)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                 // Next window: it starts after now and, with expiry enabled, before the expiry
                 // time.
                 if(localDateTimeFilter.compareTo(localDateTimeCurrent)>0) {
                     if (!isEnableExpiry || (expiryTime.compareTo(localDateTimeFilter) > 0)) {
                         nextWindowList.add(nextWindowTimeFilter);
                     }
                 }
             }
             // Ascending order, so index 0 is the earliest upcoming start.
             Collections.sort(nextWindowList);
             HashMap nextWindStartAndEndTime = new HashMap();
             if(!nextWindowList.isEmpty()){
                 nextWindStartAndEndTime.put(nextWindowList.get(0),allWindowTimes.get(nextWindowList.get(0)));
             }
             // nextWindow is always stored, empty when nothing qualifies, while lastWindow is
             // stored only when one exists. Callers must handle lastWindow being absent.
             // With no next window before an expiry that is still ahead, the expiry time is kept
             // under its own key so the caller can report it.
             if(nextWindowList.isEmpty() && isEnableExpiry && expiryTime != null){
                 hashMap.put("upcomingExpiryDateTime", expiryTime);
             }
             hashMap.put("nextWindow",nextWindStartAndEndTime);
             return hashMap;
        }
    }

    /**
     * Parses one window's strings and computes its occurrences over the previous, current and next
     * months from now. It uses the second-occurrence calculation of getPTWindowDays when the
     * template is a patch Tuesday reference template.
     */
    public HashMap<Long, Long> getLastAndNextWindowTime(long templateID, String templateStartTime, String templateEndTime, String templateDays, String templateWeeks) {
        boolean isPatchTuesdayReference = DeploymentTemplateHandler.getInstance().isPatchTuesDayReferenceTemplate(templateID);

        int startHour = Integer.parseInt(templateStartTime.split(":")[0]);
        int startMinute = Integer.parseInt(templateStartTime.split(":")[1]);
        int endHour = Integer.parseInt(templateEndTime.split(":")[0]);
        int endMinute = Integer.parseInt(templateEndTime.split(":")[1]);
        int durationInMinutes = ((endHour * 60) + endMinute) - ((startHour * 60) + startMinute);
        durationInMinutes = durationInMinutes > 0 ? durationInMinutes : durationInMinutes + 1440;
        // Weeks and days are comma lists such as "1,3" and "2,4,6"; an empty or non-numeric item
        // throws NumberFormatException.
        int[] weeks = Arrays.stream(templateWeeks.split(",")).mapToInt(Integer::parseInt).toArray();
        int[] days = Arrays.stream(templateDays.split(",")).mapToInt(Integer::parseInt).toArray();
        HashMap timesHash = new HashMap();
        timesHash.put("DURATION", durationInMinutes);
        List<Integer> weeksList = IntStream.of(weeks).boxed()
                .collect(Collectors.toCollection(ArrayList::new));
        List<Integer> daysList = IntStream.of(days).boxed()
                .collect(Collectors.toCollection(ArrayList::new));
        HashMap<Long, Long> startEndTime;
        if (isPatchTuesdayReference) {
            startEndTime = getPTWindowDays(weeksList, daysList, startHour, startMinute, endHour, endMinute, LocalDateTime.now());
        } else {
            startEndTime = getWindowDays(weeksList, daysList, startHour, startMinute, endHour, endMinute, LocalDateTime.now());
        }

        return startEndTime;
    }

    /**
     * Returns the start of the last window, the last patch added time for APD,
     * or the current time when there is no window restriction or no last window.
     */
    public Long lastContactedTime(long collectionID,boolean isAPD) {
        // No template (-1) means no window restriction, so the current time is used.
        long currentTime = System.currentTimeMillis();
        long templateId = CollectionUtil.getTemplateIdForCollectionId(collectionID);
        if(templateId == -1) {
            return currentTime;
        }
        HashMap hashMap = getWindowTimeForDeploymetPolicy(collectionID);
        // Full-window policies also fall back to the current time.
        boolean isFullWindow = (Boolean) hashMap.get("isFullWindow");
        if (isFullWindow) {
            return currentTime;
        } else {
            if(!isAPD) {
                // Manual collections use the last window's start, or now when no window has
                // started yet. The map holds a single entry, so its only key is taken.
                HashMap<Long, Long> hashMap1 = hashMap.get("lastWindow")!=null ? (HashMap)hashMap.get("lastWindow") : new HashMap();
                if(hashMap1.isEmpty())
                    return currentTime;
                else
                    return (Long) hashMap1.keySet().toArray()[0];
            } else {
                if(isAPD) {
                    // APD collections use the time the last patch was added to the collection.
                    return APDUtil.getLastPatchAddedTimeForAPD(collectionID);
                }
            }
        }
        return currentTime;

    }

    /**
     * Collects pre and post counts and the window text for the troubleshooting graph. The post
     * count is stored under "postDeloymentCount", and readers must use that exact key. Text is
     * chosen in this order: install-after, expiry, full window, then last and next windows.
     */
    public HashMap getGraphData(long collectionId, long loginId){
        int preDeploymentCount = getInstance().getCountForPreDeployment(collectionId,loginId);
        int postDeploymentCount = getInstance().getCountForPostDeployment(collectionId,loginId);
        HashMap hashMap = new HashMap();
        hashMap.put("total",preDeploymentCount+postDeploymentCount);
        hashMap.put("preDeploymentCount",preDeploymentCount);
        hashMap.put("postDeloymentCount",postDeploymentCount);
        HashMap windowStartTimeEndTime = getWindowTimeForDeploymetPolicy(collectionId);
        boolean isFullWindow = (Boolean) windowStartTimeEndTime.get("isFullWindow");
        hashMap.put("isFullWindow",isFullWindow);

        if(windowStartTimeEndTime.containsKey("installAfterDateTime")){
            LocalDateTime installAfterTime = (LocalDateTime) windowStartTimeEndTime.get("installAfterDateTime");
            int startHour = installAfterTime.getHour();
            int startMinute = installAfterTime.getMinute();
            // Builds "<month> <day> HH:mm" with manual zero padding; e.g. hour 7 and minute 5 give
            // "07:05".
            String installAfterTimeStr = I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(installAfterTime.getMonthValue())) + " " + installAfterTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute);
            hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.install_after_full_window",installAfterTimeStr));
            hashMap.put("nextWindowi18Key", I18N.getMsg("dc.patch.ts.install_after_full_window_msg",installAfterTimeStr));
        }else if(windowStartTimeEndTime.containsKey("expiryDateTime")){
            LocalDateTime expiredTime = (LocalDateTime) windowStartTimeEndTime.get("expiryDateTime");
            hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.colln_time_expired_msg"));
            int startHour = expiredTime.getHour();
            int startMinute = expiredTime.getMinute();
            hashMap.put("nextWindowi18Key", I18N.getMsg("dc.patch.deployment.ts.deploymet.expired",I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(expiredTime.getMonthValue()))) + " " + expiredTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute));
        }else if (isFullWindow) {
            hashMap.put("lastWindowi18Key",I18N.getMsg("dc.patch.ts.isFullwindow"));
            hashMap.put("nextWindowi18Key",I18N.getMsg("dc.patch.ts.isFullwindow.msg"));
        }else{
            // Missing entries become empty maps so the isEmpty tests below handle them.
            HashMap<Long,Long> lastWindow = windowStartTimeEndTime.get("lastWindow") !=null ? (HashMap)windowStartTimeEndTime.get("lastWindow") : new HashMap();
            HashMap<Long,Long> nextWindow = windowStartTimeEndTime.get("nextWindow") !=null ? (HashMap)windowStartTimeEndTime.get("nextWindow") : new HashMap();

            if(lastWindow.isEmpty()){
                hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.first_window_not_started"));
            }else{
                Long windowStartTime = (Long)lastWindow.keySet().toArray()[0];
                Long windowEndTime = lastWindow.get(windowStartTime);

                LocalDateTime firstWindowStartTime = Instant.ofEpochMilli(windowStartTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                LocalDateTime firstWindowLastTime = Instant.ofEpochMilli(windowEndTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                int startHour = firstWindowStartTime.getHour();
                int startMinute = firstWindowStartTime.getMinute();

                int endHour = firstWindowLastTime.getHour();
                int endMinute = firstWindowLastTime.getMinute();
                // The entry key is whatever I18N.getMsg returns for "lastWindowTime"; the text
                // reads "<start> to <end>" in the same format.
                hashMap.put(I18N.getMsg("lastWindowTime"), I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(firstWindowStartTime.getMonthValue())) + " " + firstWindowStartTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute)+ " " + I18N.getMsg("dc.patch.to") + " " + I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(firstWindowLastTime.getMonthValue()))+ " " + firstWindowLastTime.getDayOfMonth() + " " + (endHour > 9 ? endHour : "0" + endHour) + ":" + (endMinute > 9 ? endMinute : "0" + endMinute));
            }

            if(nextWindow.isEmpty()){
                // When no window lies ahead, the collection is reported as expired, replacing any
                // last-window key set above. This branch reads upcomingExpiryDateTime
                // from the window result; expiryDateTime is never set here (checked above).
                hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.colln_time_expired_msg"));
                LocalDateTime localDateTime = (LocalDateTime)windowStartTimeEndTime.get("upcomingExpiryDateTime");
                int startHour = localDateTime.getHour();
                int startMinute = localDateTime.getMinute();
                hashMap.put("nextWindowi18Key", I18N.getMsg("dc.patch.deployment.ts.deploymet.expired",I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(localDateTime.getMonthValue())))+ " " + localDateTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute));
            }else{
                // nextWindow holds a single entry, the earliest upcoming window.
                Long nextWindowStartTime = (Long)nextWindow.keySet().toArray()[0];
                Long nextWindowEndTime = nextWindow.get(nextWindowStartTime);

                LocalDateTime nextWindowStartTimeDate = Instant.ofEpochMilli(nextWindowStartTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                LocalDateTime nextWindowLastTimeDate = Instant.ofEpochMilli(nextWindowEndTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                int startHour = nextWindowStartTimeDate.getHour();
                int startMinute = nextWindowStartTimeDate.getMinute();

                int endHour = nextWindowLastTimeDate.getHour();
                int endMinute = nextWindowLastTimeDate.getMinute();
                hashMap.put("nextWindowTime", I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(nextWindowStartTimeDate.getMonthValue())) + " " + nextWindowStartTimeDate.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute) + " " + I18N.getMsg("dc.patch.to") + " " + I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(nextWindowLastTimeDate.getMonthValue())) + " " + nextWindowLastTimeDate.getDayOfMonth() + " " + (endHour > 9 ? endHour : "0" + endHour) + ":" + (endMinute > 9 ? endMinute : "0" + endMinute));
            }

        }
        return hashMap;
    }

    /**
     * Maps each ERROR_GROUP_ID to its ACTION_ID; if a group has several rows, the last one read
     * wins. The map is empty on failure.
     */
    public HashMap<Integer,Integer> actionForErrorGroups() {
        HashMap<Integer,Integer> hashMap = new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorActionToFix"));
        selectQuery.addSelectColumn(Column.getColumn(null,"*"));
        try {
            DataObject dataobject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "actionForErrorGroups SelectQuery : {0} and DataObject : {1}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery), dataobject});
            Iterator iterator = dataobject.getRows("EPMErrorActionToFix");
            while (iterator.hasNext()) {
                Row rows = (Row) iterator.next();
                hashMap.put((int)rows.get("ERROR_GROUP_ID"),(int)rows.get("ACTION_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception in actionForErrorGroupId : ",e);
        }
        return hashMap;

    }

    /**
     * Returns the FIX_IDs of the rows for this group whose ACTION_ID is DEPLOYMENT_FIX_ID; the
     * list is empty when there are none or on failure.
     */
    public List getPatchForFix(int errorGroupId){
        List list = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorActionToFix"));
        selectQuery.addSelectColumn(Column.getColumn(null,"*"));
        Criteria criErrorGroupId = new Criteria(Column.getColumn("EPMErrorActionToFix","ERROR_GROUP_ID"),errorGroupId,0);
        criErrorGroupId = criErrorGroupId.and(new Criteria(Column.getColumn("EPMErrorActionToFix","ACTION_ID"),DeploymentTSConstants.DEPLOYMENT_FIX_ID,0));
        selectQuery.setCriteria(criErrorGroupId);
        try{
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "getPatchForFix SelectQuery : {0} and DataObject : {1}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery), dataObject});
            if(!dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("EPMErrorActionToFix");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    list.add(row.get("FIX_ID"));
                }

            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception in getPatchForFix : ",e);
        }
        return list;
    }

	/**
	 * Three results: null when the collection has no TSCOLLNCALCULATEDTIME row, true when its data
	 * is at least 30 minutes old, and false when fresh or on failure. Callers must test for null
	 * before unboxing.
	 */
	public Boolean isCollectionReCalculate(long collectionID) {
		try {

			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0));

			logger.log(Level.FINEST, "tsPreDataLastCalculatedTime CollectionId {0} and DataObject : {1}", new Object[] { collectionID, dataObject });
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow("TSCOLLNCALCULATEDTIME");
			// recalculate once the stored data is 30 minutes old
			if ((Long) row.get("LAST_CALCULATED_TIME") + 1800000L <= System.currentTimeMillis()) {
				// Example: data calculated at 10:00:00 makes this return true from 10:30:00 on.
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in isCollectionReCalculate : ", e);
			return false;
		}
	}

	/**
	 * Returns -1 when no row exists or the read fails.
	 */
	public Long tsPreDataLastCalculatedTime(long collectionID) {
		try {
			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0));
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstRow("TSCOLLNCALCULATEDTIME").get("LAST_CALCULATED_TIME");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in tsPreDataLastCalculatedTime : ", e);
		}
		return -1L;
	}

	/**
	 * Returns 2 for APD and 1 otherwise; the post-sync query builders read 1 as manual and 2 as
	 * APD. A failed check yields 1.
	 */
	public static int getManualOrAPDCollectionType(long collectionID) {
		boolean flag = false;
		try {
			flag = new ConfigurationUtil().isAPDCollection(collectionID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while checking collection id", e);
		}
		if (flag)
			return 2;
		else
			return 1;
	}

	/**
	 * Delegates with the login id of the current request.
	 */
	public DataObject getAgentLastContactDO(HashMap parameterMap) throws DataAccessException, Exception {
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		return getAgentLastContactDO(loginId, parameterMap);
	}

	/**
	 * Returns AgentContact RESOURCE_ID and LAST_CONTACT_TIME for managed machines of a collection
	 * whose PRE_ERROR_GROUP_ID matches the errorGroupID parameter. Both parameters are read as
	 * strings and parsed, so a missing or non-numeric value throws NumberFormatException.
	 */
	public DataObject getAgentLastContactDO(Long loginId, HashMap parameterMap) throws DataAccessException {
		Criteria scopeCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);

		Long collnId = Long.valueOf((String) parameterMap.get("collectionID"));
		Long errId = Long.valueOf((String) parameterMap.get("errorGroupID"));

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
		
		Criteria criteria1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), 0);
		Criteria criteria2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), 0);
		Criteria criteria3 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collnId, 0);
		Criteria criteria4 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errId, 0);
		selectQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", criteria1.and(criteria2.and(criteria3.and(criteria4))), 2));

		selectQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("Computer", "Platform", new String[] { "OS_PLATFORM" }, new String[] { "PLATFORM_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "ResourceMACIP", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1));
		selectQuery.addJoin(new Join("CollnToResources", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		List<Column> columns = new ArrayList<Column>();
		columns.add(new Column("AgentContact", "RESOURCE_ID"));
		columns.add(new Column("AgentContact", "LAST_CONTACT_TIME"));
		selectQuery.addSelectColumns(columns);

		Criteria customerIdCri = null;
		// The customer filter is added only when a customer id is set for the current thread.
		if (CustomerInfoUtil.getInstance().getCustomerId() != null) {
			customerIdCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
		}
		Criteria finalCriteria = scopeCriteria.and(customerIdCri);
		selectQuery.setCriteria(finalCriteria);
		// Limits the result to machines mapped to the login, unless it has the
		// All_Managed_Computer role.
		selectQuery = getQueryJoiningUserResource(selectQuery, loginId);
		DataObject lastContactDO = SyMUtil.getPersistence().get(selectQuery);

		return lastContactDO;
	}

	/**
	 * Adds the UserResourceMapping join and LOGIN_ID filter to the given query and returns the
	 * same object. The query must already contain ManagedComputer. A null loginId, or a user with
	 * the All_Managed_Computer role, leaves the query unchanged.
	 */
	public SelectQuery getQueryJoiningUserResource(SelectQuery query, Long loginId) {
		Criteria criteria = query.getCriteria();

		if (loginId != null && !DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
			query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			Criteria cUser = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginId, 0);
			if (criteria != null) {
				criteria = criteria.and(cUser);
			} else {
				criteria = cUser;
			}
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * Creates or updates the collection's TSCOLLNCALCULATEDTIME row. A new row starts with
	 * POST_SYNC_REQUIRED false and POST_SYNC_UPDATED_TIME -1. LAST_CALCULATED_TIME is written only
	 * for a positive lastSyncedTime, so the start-of-run call with 0 keeps the previous value.
	 * Failures are only logged.
	 */
	public void addOrUpdateCalculationInProgress(long collectionID, boolean inProgress, long lastSyncedTime) {
		Criteria criteria = new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0);
		try {
			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", criteria);

			logger.log(Level.FINEST, "addOrUpdateCalculationInProgress CollectionId : {0} , inProgress : {1} , LastSyncedTime : {2} and DataObject : {3}", new Object[] { collectionID, inProgress, lastSyncedTime, dataObject });
			if (dataObject.isEmpty()) {
				Row row = new Row("TSCOLLNCALCULATEDTIME");
				row.set("COLLECTION_ID", collectionID);
				row.set("INPROGRESS", inProgress);
				row.set("POST_SYNC_REQUIRED", false);
				row.set("POST_SYNC_UPDATED_TIME", -1);
				Long currentTime = System.currentTimeMillis();
				row.set("POST_SYNC_UPDATED_TIME", -1);

				if (lastSyncedTime > 0L) {
					row.set("LAST_CALCULATED_TIME", lastSyncedTime);
				}

				dataObject.addRow(row);
			} else {
				Row row = dataObject.getFirstRow("TSCOLLNCALCULATEDTIME");
				row.set("INPROGRESS", inProgress);
				if (lastSyncedTime > 0L) {
					row.set("LAST_CALCULATED_TIME", lastSyncedTime);
				}
				dataObject.updateRow(row);
			}
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in addOrUpdateCalculationInProgress : ", e);
		}
	}

	/**
	 * Reads INPROGRESS; returns false when there is no row or the read fails.
	 */
	public boolean isSyncInProgress(long collectionID) {
		Criteria criteria = new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0);
		try {
			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", criteria);
			logger.log(Level.FINEST, "isSyncInProgress : CollectionID : {0} and DataObject : {1}", new Object[] { collectionID, dataObject });
			if (dataObject.isEmpty()) {
				return false;
			}
			return (Boolean) dataObject.getFirstRow("TSCOLLNCALCULATEDTIME").get("INPROGRESS");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in isSyncInProgress : ", e);
			return false;
		}
	}

	/**
	 * Runs only while the feature is disabled and the license is registered, and decides from the
	 * license's managed computer count. The threshold is TS_DEPLOY_ENABLE_COUNT from the patch DB
	 * if set, else TS_DEPLOY_PROBLEMATIC_COUNT from the crawler params, else 1000. Example: 1,500
	 * computers with neither parameter enables it, while 800 stores false. Returns false when
	 * reading the parameters fails.
	 */
	public Boolean enableOrDisableDeploymentTroubleShooting() {
		if (!isTroubleShootEnabled()) {

			if (LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense()) {
				String noOfComputerFromLicense = LicenseProvider.getInstance().getNoOfComutersManaged();
				logger.log(Level.INFO, " Deployment TroubleShooting Enable or Disable");
				Boolean isEnabled = false;
				int noOfMachineCountFromDB = 0;

				if (noOfComputerFromLicense.equalsIgnoreCase("LicenseConstants.UNLIMITED")) {
					isEnabled = true;
				} else {
					int noOfComputer = Integer.parseInt(noOfComputerFromLicense);

					try {
						String patchDBParamValue = PatchUtil.getInstance().getPatchDBParameter("TS_DEPLOY_ENABLE_COUNT");
						String patchCrawlerParamValue = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("TS_DEPLOY_PROBLEMATIC_COUNT");

						if (patchDBParamValue != null) {

							noOfMachineCountFromDB = Integer.parseInt(patchDBParamValue);
							if (noOfComputer >= noOfMachineCountFromDB) {
								isEnabled = true;
							}
						} else if (patchCrawlerParamValue != null) {

							noOfMachineCountFromDB = Integer.parseInt(patchCrawlerParamValue);
							if (noOfComputer >= noOfMachineCountFromDB) {
								isEnabled = true;
							}
						}

						else if ((noOfComputer >= 1000L)) {
							isEnabled = true;
						}
					} catch (Exception e) {
						logger.log(Level.WARNING, " Exception enableOrDisableDeploymentTroubleShooting : ", e);
						return false;
					}
				}

				// The decision is stored in both the DB and the cache; once it is true, later
				// calls stop at the first check.
				addOrUpdateIsTroubleShootEnabled(isEnabled.toString()); 

				if (isEnabled) {
					// Shows the troubleshooting message once the feature is enabled.
					MessageProvider.getInstance().unhideMessage("PATCH_DEPLOYMENT_TROUBLESHOOTING_MSG");
				}
			}
		}
		logger.log(Level.INFO, " Deployment TroubleShooting Enable or Disable Exit");
		return true;
	}

	/**
	 * Detects a new error-group priority version by comparing the crawler's
	 * EPM_ERROR_GROUP_PRIORITY_UPDATED_TIME with the stored EPM_ERROR_UPDATED_TIME. Null or "0"
	 * means there is no version, giving false. A missing or different stored value is replaced and
	 * reported as true, so each new version is reported once.
	 */
	public boolean checkIfPriorityChangedForTS() {
		try {
			String timeVersion = PatchUtil.getPatchCrawlerParameter("EPM_ERROR_GROUP_PRIORITY_UPDATED_TIME");
			if ((timeVersion == null) || timeVersion.equalsIgnoreCase("0")) {
				logger.log(Level.FINEST, "Priority Time Not Updated by Crawler");
				return false;
			}
			DBCrawlerSyncUtil.getInstance();
			String serverTimeVersion = DBCrawlerSyncUtil.getStaticCrawlerParam("EPM_ERROR_UPDATED_TIME");
			if (serverTimeVersion == null) {
				logger.log(Level.FINEST, "Priority Time Not Available in StaticCrawler Table");
				DBCrawlerSyncUtil.updateStaticCrawlerParam("EPM_ERROR_UPDATED_TIME", timeVersion);
				return true;
			}
			if (timeVersion.equalsIgnoreCase(serverTimeVersion)) {
				logger.log(Level.FINEST, "There is No Version Difference for CrawlerParams and StaticCrawlerParams");
				return false;
			}
			logger.log(Level.INFO, "Priority change for EPMError groups detected. Updating version in Static Crawler Params");
			DBCrawlerSyncUtil.updateStaticCrawlerParam("EPM_ERROR_UPDATED_TIME", timeVersion);
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while checking Priority error group change in server.",e);
			return false;
		}

	}

	/**
	 * Reads POST_SYNC_REQUIRED for the collection; if several rows match, the last one read wins.
	 * Returns false when there is no row or the read fails.
	 */
	public boolean checkIfPostSyncApplicableForCollection(Long collectionId) {
		boolean recalculationRequired = false;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TSCOLLNCALCULATEDTIME"));
		selectQuery.addSelectColumn(new Column("TSCOLLNCALCULATEDTIME", "POST_SYNC_REQUIRED"));
		Criteria selectCriteria = new Criteria(new Column("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), collectionId, 0);
		selectQuery.setCriteria(selectCriteria);

		try {
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			while (ds.next()) {
				// Column 1 is the only selected column, POST_SYNC_REQUIRED.
				recalculationRequired = (Boolean) ds.getValue(1);
			}
		} catch (Exception e) {
			recalculationRequired = false;
			logger.log(Level.WARNING, "Exception in retrieving data from TSCOLLNCalculatedTIME Table ", e);
		}
		return recalculationRequired;
	}

	/**
	 * Stamps POST_SYNC_CALCULATED_TIME with the current time for all given collections in one
	 * update; failures are logged.
	 */
	public void updatePostTSCollnCalculatedtime(Long[] collectionIDS) {
		Criteria criteria = new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), collectionIDS, 8);

		ArrayList collectionList = new ArrayList<Long>(Arrays.asList(collectionIDS));
		logger.log(Level.INFO, "Update last calculation time for collections : {0}", collectionList);

		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("TSCOLLNCALCULATEDTIME");
			Long currentTime = System.currentTimeMillis();
			updateQuery.setUpdateColumn("POST_SYNC_CALCULATED_TIME", currentTime);
			updateQuery.setCriteria(criteria);
			int noOfRowUpdated = SyMUtil.getPersistence().update(updateQuery);
			logger.log(Level.FINEST, "updatePostTSCollnCalculatedtime UpdateQuery : {0} and NoOfRowUpdated : {1}", new Object[] { RelationalAPI.getInstance().getUpdateSQL(updateQuery), noOfRowUpdated });
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in Updating Post Colln Calculated Time : ", e);
		}
	}

	/**
	 * Clears collection-based post groups. Rows of these collections whose POST_ERROR_GROUP_ID is
	 * in COLLECTION_BASED_ERROR_GROUPS, and that getResourcesIdsForPostUpdate marks as no longer
	 * backed, are set to 0 with a fresh UPDATED_TIME. Failures are logged, not thrown.
	 */
	public void updateCollnBasedErrorGroup(int type, Long[] collections) {
		ArrayList<Long> collectionPrint = new ArrayList<>();
		for (Long collectionId : collections) {
			collectionPrint.add(collectionId);
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
		DerivedTable subTable = getResourcesIdsForPostUpdate(type, collections);

		// PDTFC.* are the aliases getResourcesIdsForPostUpdate gives its columns.
		Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column(subTable.getTableAlias(), "PDTFC.COLLECTION_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(subTable.getTableAlias(), "PDTFC.RESOURCE_ID"), 0));
		updateQuery.addJoin(new Join(Table.getTable("PatchDeployedTimeForColln"), subTable, joinCriteria, 2));

		Criteria updateCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), collections, 8);
		updateCriteria = updateCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.COLLECTION_BASED_ERROR_GROUPS,
				8));
		updateQuery.setCriteria(updateCriteria);
		Long updateTime = System.currentTimeMillis();
		updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", 0);
		updateQuery.setUpdateColumn("UPDATED_TIME", updateTime);

		try {
			String query = RelationalAPI.getInstance().getUpdateSQL(updateQuery);
			logger.log(Level.INFO, "Update query for collection: {0} and error groupid 9,14 is: {1}", new Object[] { collectionPrint, query });
			RelationalAPI.getInstance().executeUpdate(query, new Object[0]);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Issue in updating PatchDeployedTimeForColln for Trouble shooting posterror group id 9,14", e);
			logger.log(Level.SEVERE, "Update failed for Deployment TS Task for the following collections : {0}", collectionPrint);
		}

	}

	/**
	 * Selects (collection, resource) pairs that hold a collection-based post group but have no
	 * matching row in getSubQueryForUpdate. It finds them by joining that table and keeping rows
	 * where its RESOURCE_ID is null.
	 */
	public DerivedTable getResourcesIdsForPostUpdate(int type, Long[] collections) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
		DerivedTable subTable = getSubQueryForUpdate(type, collections);

		Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column(subTable.getTableAlias(), "PDTC.COLLECTION_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(subTable.getTableAlias(), "PDTC.RESOURCE_ID"), 0));
		selectQuery.addJoin(new Join(Table.getTable("PatchDeployedTimeForColln"), subTable, joinCriteria, 1));

		Criteria updateCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), collections, 8);
		updateCriteria = updateCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.COLLECTION_BASED_ERROR_GROUPS,
				8));
		// keep only rows that have no match in the sub query
		updateCriteria = updateCriteria.and(new Criteria(new Column(subTable.getTableAlias(), "PDTC.RESOURCE_ID"), null, 0));

		selectQuery.setCriteria(updateCriteria);
		// The aliases PDTFC.COLLECTION_ID and PDTFC.RESOURCE_ID are what
		// updateCollnBasedErrorGroup joins on.
		selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "COLLECTION_ID", "PDTFC.COLLECTION_ID"));
		selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "PDTFC.RESOURCE_ID"));

		return new DerivedTable("ResourceTableDerived", selectQuery);

	}

    /**
     * Selects rows with a collection-based post group whose collection still has an applicable
     * patch: manual collections through InstallPatchConfig, APD collections through
     * CollectionToPatch. Columns are aliased PDTC.* for getResourcesIdsForPostUpdate.
     */
    public DerivedTable getSubQueryForUpdate(int type, Long[] collections) {
        PatchUtil.getInstance().SupportedPatchTypes();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
        Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL);
        joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL));
        sql.addJoin(new Join("PatchDeployedTimeForColln", "CollnToResources", joinCriteria, Join.INNER_JOIN));
        sql.addJoin(new Join("CollnToResources", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        if (type == 1) {
            sql.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            sql.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            SupersedeUtil.joinSupersedeExtension(sql, "InstallPatchConfig", "PATCH_ID", UnaryOperator.identity());
        } else {
            sql.addJoin(new Join("CollnToResources", "CollectionToPatch", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            SupersedeUtil.joinSupersedeExtension(sql, "CollectionToPatch", "PATCHID", UnaryOperator.identity());
        }

        Criteria affectedPatchStatusCriteria = new Criteria(new Column("Patch", "PATCHID"), new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
        affectedPatchStatusCriteria = affectedPatchStatusCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
        affectedPatchStatusCriteria = affectedPatchStatusCriteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL));
        sql.addJoin(new Join("Patch", "AffectedPatchStatus", affectedPatchStatusCriteria, Join.LEFT_JOIN));
        if (type != 1) {
            Criteria collnJoinCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            collnJoinCriteria = collnJoinCriteria.and(new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), new Column("CustomerPatchStatus", "CUSTOMER_ID"), QueryConstants.EQUAL));
            sql.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", collnJoinCriteria, Join.LEFT_JOIN));
            sql.addJoin(new Join("CollnToCustomerRel", "GeneralPatchSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        }
        Criteria selectCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.COLLECTION_BASED_ERROR_GROUPS, QueryConstants.IN);
        selectCriteria = selectCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), collections, QueryConstants.IN));
        Criteria manualApprovCriteria = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), Boolean.TRUE, QueryConstants.EQUAL);  //pending calculation for manual approval cabsecollns alone
        manualApprovCriteria = manualApprovCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL));
        Criteria autoApprovCriteria = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), Boolean.FALSE, QueryConstants.EQUAL);   //Directly pending for calculation for non manual approval cases
        autoApprovCriteria = autoApprovCriteria.or(new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), null, QueryConstants.EQUAL));
        autoApprovCriteria = autoApprovCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
        // A row qualifies either with approval on and the patch at STATUS_ID 211, or with approval
        // off or unset and no CustomerPatchStatus row.
        selectCriteria = selectCriteria.and(manualApprovCriteria.or(autoApprovCriteria));
        sql.setCriteria(selectCriteria);
        sql.addSelectColumn(new Column("PatchDeployedTimeForColln", "COLLECTION_ID", "PDTC.COLLECTION_ID"));
        sql.addSelectColumn(new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "PDTC.RESOURCE_ID"));
        return new DerivedTable("SubTable", sql);
    }

    /**
     * True when CollnToCustomerRel links the collection to the current thread's customer; false
     * when it is not linked or the check fails.
     */
    public boolean validateCollectionForCustomer(long collectionId) {
        boolean isCollectionValidForCustomer = false;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CollnToCustomerRel"));
        Criteria criteria = new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        sql.addSelectColumn(new Column("CollnToCustomerRel", "COLLECTION_ID"));
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sql);
            while (ds.next()) {
                isCollectionValidForCustomer = true;
            }
            return isCollectionValidForCustomer;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Collection to customer check failed", e);
            return false;
        }
    }

    /**
     * Recomputes POST_ERROR_GROUP_ID for collections in batches of 100, e.g. 250 ids run as 0-99,
     * 100-199 and 200-249. Each batch updates rows whose group differs from the computed one, is
     * not in POST_COLLECTION_CRITERIA, and whose UPDATED_TIME is before the last successful DB
     * update time. It then clears stale collection-based groups and stamps the calculated time. A
     * failed batch is rethrown, stopping later batches and the final flag reset.
     */
    public void updatePatchDeployedForColln(int type, List<Long> collections) throws Exception {
        // Collections are processed in batches of 100
        for (int i = 0; i < collections.size(); i = i + 100) {
            List<Long> subList = new ArrayList<>();
            Long[] collectionList;
            if (i + 100 < collections.size()) {
                subList = collections.subList(i, i + 100);
                collectionList = subList.toArray(new Long[0]);
            } else {
                subList = collections.subList(i, collections.size());
                collectionList = subList.toArray(new Long[0]);
            }
            ArrayList<Long> collectionPrint = new ArrayList<>();
            for (Long collectionId : collectionList) {
                collectionPrint.add(collectionId);
            }
            logger.log(Level.INFO, "Collections update initiated for the following collections ", collectionPrint);
            logger.log(Level.INFO, "POST TS Sync Update initiated for collections : {0} at {1}", new Object[]{collectionPrint, System.currentTimeMillis()});
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
            // Null when the type is neither 1 nor 2, and that batch is then skipped.
            DerivedTable selectTable = getSubQuery(type, collectionList);
            if (selectTable != null) {
                Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column(selectTable.getTableAlias(), "CollnToResources.COLLECTION_ID"), QueryConstants.EQUAL);
                joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(selectTable.getTableAlias(), "CollnToResources.RESOURCE_ID"), QueryConstants.EQUAL));
                Join join = new Join(Table.getTable("PatchDeployedTimeForColln"), selectTable, joinCriteria, Join.INNER_JOIN);
                updateQuery.addJoin(join);
                // Without the parameter the current time is used, so any row updated before now
                // qualifies.
                String lastSuccessfullSyncTime = PatchUtil.getPatchDBParameter("LAST_SUCCESSFUL_DB_UPDATED_TIME", String.valueOf(System.currentTimeMillis()));
                Criteria setCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), new Column(selectTable.getTableAlias(), "EPM.ERRORGROUP"), QueryConstants.NOT_EQUAL);
                setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.POST_COLLECTION_CRITERIA, QueryConstants.NOT_IN));
                setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "UPDATED_TIME"), lastSuccessfullSyncTime, QueryConstants.LESS_THAN));
                updateQuery.setCriteria(setCriteria);
                Long updateTime = System.currentTimeMillis();
                updateQuery.setUpdateColumn("UPDATED_TIME", updateTime);
                if (!CustomerInfoUtil.isSAS()) {
                    // Outside SAS the column is set from a raw expression naming the derived table
                    // alias "DerivedTable", the name getSubQuery uses; the other branch uses a
                    // Column object.
                    updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", "DerivedTable.\"EPM.ERRORGROUP\"");
                } else {
                    updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", new Column(selectTable.getTableAlias(), "EPM.ERRORGROUP"));
                }
                try {
                    String query = RelationalAPI.getInstance().getUpdateSQL(updateQuery);
                    logger.log(Level.INFO, "Update Query for PostSync : {0}", query);
                    RelationalAPI.getInstance().executeUpdate(query, new Object[0]);
                    updateCollnBasedErrorGroup(type, collectionList);
                    updatePostTSCollnCalculatedtime(collectionList);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Issue in updating PatchDeployedTimeForColln for Trouble shooting post", e);
                    logger.log(Level.SEVERE, "Update failed for Deployment TS Task for the following collections : {0}", collectionPrint);
                    throw e;
                }
                logger.log(Level.INFO, "Update Successful for Deployment TS Task for the following collections list : {0}", collectionPrint);
            }
        }
        logger.log(Level.INFO, "POST TS Sync Update completed for collections : {0} at {1}", new Object[]{collections, System.currentTimeMillis()});

        // Clears POST_SYNC_REQUIRED for all given collections once every batch has succeeded.
        updateTSCollnTable(collections, false);
    }

    /**
     * Builds, for each machine of the batch's collections, the post group to store as
     * EPM.ERRORGROUP. Machines are left-joined to the minimum priority from getModifiedSubQuery,
     * and then to the post-type group with that priority; no match gives 0 through the CASE. The
     * derived table is named DerivedTable because the raw update expression refers to that name.
     */
    public DerivedTable getSubQuery(int type, Long[] collectionList) {
        DerivedTable subTable = getModifiedSubQuery(type, collectionList);
        if (subTable != null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
            Criteria joinCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column(subTable.getTableAlias(), "CollnToResources.COLLECTION_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column(subTable.getTableAlias(), "InstallPatchStatus.RESOURCE_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join(Table.getTable("CollnToResources"), subTable, joinCriteria, Join.LEFT_JOIN));
            Criteria leftJoinCriteria = new Criteria(new Column(subTable.getTableAlias(), "EPMErrorGroupType.PRIORITY"), new Column("EPMErrorGroupType", "PRIORITY"), QueryConstants.EQUAL);
            leftJoinCriteria = leftJoinCriteria.and(new Criteria(new Column("EPMErrorGroupType", "DEPLOYMENT_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join(subTable, Table.getTable("EPMErrorGroupType"), leftJoinCriteria, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
            CaseExpression caseExpression = new CaseExpression("EPM.ERRORGROUP");
            // A null group id becomes 0; otherwise the id itself is used, typed as INTEGER.
            caseExpression.addWhen(new Criteria(new Column("EPMErrorGroupType", "ERROR_GROUP_ID"), null, QueryConstants.EQUAL), Integer.valueOf(0));
            Column caseColumn = new Column("EPMErrorGroupType", "ERROR_GROUP_ID");
            caseColumn.setType(Types.INTEGER);
            caseColumn.setDataType("INTEGER");
            caseExpression.elseVal(caseColumn);
            // Wrapped in maximum() and aliased EPM.ERRORGROUP, the name the update queries read.
            caseExpression.maximum().setColumnAlias("EPM.ERRORGROUP");
            selectQuery.addSelectColumn(caseExpression);
            Criteria collectionCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), collectionList, QueryConstants.IN);
            selectQuery.setCriteria(collectionCriteria);
            return new DerivedTable("DerivedTable", selectQuery);
        }
        logger.log(Level.WARNING, "Sub table for post sync update is null for collections :");
        return null;
    }

    /**
     * For each machine and collection, finds the lowest PRIORITY among the post-type error groups
     * of its InstallPatchStatus error codes. Only the collection's patches with
     * AffectedPatchStatus STATUS_ID 202 are considered. Type 1 reads manual patches and type 2 APD
     * patches; any other type returns null.
     */
    public DerivedTable getModifiedSubQuery(int type, Long[] collectionList) {
        DerivedTable dt = null;
        if (type == 1) {
            dt = getDerivedTableForManualCollections(collectionList);
        }
        if (type == 2) {
            dt = new APDUtil().getDerivedTableForAPDCollection(collectionList);
        }
        if (dt != null) {
            SelectQuery selectQuery = new SelectQueryImpl(dt);
            Criteria joinCriteria = new Criteria(new Column(dt.getTableAlias(), "COLLECTION_PATCH"), new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join(dt, Table.getTable("AffectedPatchStatus"), joinCriteria, Join.INNER_JOIN));
            Criteria resourcesJoin = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
            resourcesJoin = resourcesJoin.and(new Criteria(new Column(dt.getTableAlias(), "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "CollnToResources", resourcesJoin, Join.INNER_JOIN));
            Criteria installCriteria = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            installCriteria = installCriteria.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", installCriteria, Join.INNER_JOIN));
            // Left joins keep status rows whose error code has no group; their priority is null
            // and does not lower the minimum.
            selectQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", new String[]{"ERROR_CODE"}, new String[]{"ERROR_ID"}, Join.LEFT_JOIN));

            Criteria epmErrorGroup = new Criteria(new Column("EPMErrorCodes", "ERROR_GROUP_ID"), new Column("EPMErrorGroupType", "ERROR_GROUP_ID"), QueryConstants.EQUAL);
            epmErrorGroup = epmErrorGroup.and(new Criteria(new Column("EPMErrorGroupType", "DEPLOYMENT_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("EPMErrorCodes", "EPMErrorGroupType", epmErrorGroup, Join.LEFT_JOIN));

            List<Column> selectColumns = new ArrayList<Column>();
            selectColumns.add(new Column("InstallPatchStatus", "RESOURCE_ID", "InstallPatchStatus.RESOURCE_ID"));
            selectColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            GroupByClause groupByClause = new GroupByClause(selectColumns);
            Column priorityColumn = new Column("EPMErrorGroupType", "PRIORITY").minimum();
            // The aliases must match those getSubQuery reads: InstallPatchStatus.RESOURCE_ID,
            // CollnToResources.COLLECTION_ID and EPMErrorGroupType.PRIORITY.
            priorityColumn.setColumnAlias("EPMErrorGroupType.PRIORITY");
            selectColumns.add(priorityColumn);
            selectQuery.addSelectColumns(selectColumns);
            selectQuery.setGroupByClause(groupByClause);
            return new DerivedTable("subTable", selectQuery);
        }
        return null;
    }

    /**
     * Lists (COLLECTION_ID, COLLECTION_PATCH) pairs from the collections' InstallPatchConfig rows;
     * these are the two columns getModifiedSubQuery joins on.
     */
    public DerivedTable getDerivedTableForManualCollections(Long[] collectionList) {
        PatchUtil.getInstance().SupportedPatchTypes();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        sql.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        SupersedeUtil.joinSupersedeExtension(sql, "InstallPatchConfig", "PATCH_ID", UnaryOperator.identity());
        Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionList, QueryConstants.IN);
        sql.setCriteria(criteria);
        sql.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID", "COLLECTION_ID"));
        sql.addSelectColumn(new Column("InstallPatchConfig", "PATCH_ID", "COLLECTION_PATCH"));
        return new DerivedTable("SubTable", sql);
    }

    /**
     * Sets POST_SYNC_REQUIRED to paramValue in batches of 100, touching only rows whose flag
     * differs, so rows already at that value keep their POST_SYNC_UPDATED_TIME. A failed batch is
     * logged and the next one still runs.
     */
    public void updateTSCollnTable(List collections, boolean paramValue) {
        for (int i = 0; i < collections.size(); i = i + 100) {
            List<Long> subList = new ArrayList<>();
            Long[] collectionList;
            if (i + 100 < collections.size()) {
                subList = collections.subList(i, i + 100);
                collectionList = subList.toArray(new Long[0]);
            } else {
                subList = collections.subList(i, collections.size());
                collectionList = subList.toArray(new Long[0]);
            }
            if (paramValue) {
                logger.log(Level.INFO, "Post TS Recalculation required updated in TSCOLLNCALCULATEDTIME for collections list  : {0}", subList);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("TSCOLLNCALCULATEDTIME");
            Long updateTime = System.currentTimeMillis();
            updateQuery.setUpdateColumn("POST_SYNC_REQUIRED", paramValue);
            updateQuery.setUpdateColumn("POST_SYNC_UPDATED_TIME", updateTime);
            Criteria updateCriteria = new Criteria(new Column("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), collectionList, QueryConstants.IN);
            updateCriteria = updateCriteria.and(new Criteria(new Column("TSCOLLNCALCULATEDTIME", "POST_SYNC_REQUIRED"), paramValue, QueryConstants.NOT_EQUAL));
            updateQuery.setCriteria(updateCriteria);
            try {
                SyMUtil.getPersistence().update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Update TSCOLLNCalculatedTIme failed for the collections : {0}", collectionList);
                logger.log(Level.WARNING, "Update TSCOLLNCalculatedTIme failed for the collections : ", e);
            }

        }
    }

    /**
     * Writes the flag to the patch DB and to the cache so isTroubleShootEnabled sees it at once.
     * Boolean.valueOf reads anything other than "true" (in any case) as false.
     */
    public void addOrUpdateIsTroubleShootEnabled(String paramValue) {
        PatchSummaryUtil.addOrUpdatePatchDBDetails("isTroubleShootingEnabled", paramValue);
        CacheAccess.getBooleanImpl().OrgCache.key("isTroubleShootingEnabled").set(Boolean.valueOf(paramValue));
    }

    /**
     * Reads the cache first. On a miss the DB value is loaded, a missing value counts as false,
     * and the result is cached, so later DB changes are seen only through
     * addOrUpdateIsTroubleShootEnabled.
     */
    public boolean isTroubleShootEnabled() {
        Boolean isEnabled = CacheAccess.getBooleanImpl().OrgCache.key("isTroubleShootingEnabled").get();
        if (isEnabled == null) {
            String keyFromDB = PatchUtil.getInstance().getPatchDBParameter("isTroubleShootingEnabled");
            logger.log(Level.FINEST, "isTroubleShootEnabled Table  : PATCHDBDETAILS Key : {0} and Value : ", new Object[]{"isTroubleShootingEnabled", keyFromDB});
            if (keyFromDB == null) {
                keyFromDB = Boolean.FALSE.toString();
            }
            isEnabled = Boolean.valueOf(keyFromDB);
            CacheAccess.getBooleanImpl().OrgCache.key("isTroubleShootingEnabled").set(isEnabled);
        }
        return isEnabled;
    }

    /**
     * Reads the cache first. On a miss it reads the DB parameter, uses -1 when the parameter is
     * absent, and caches the value, including -1. A value of -1 makes
     * isTroubleShootAvailableForManualOrAPD skip its time test.
     */
    public long tsInstalledTime() {
        Long tsInstalledTime = CacheAccess.getLongImpl().OrgCache.key("deploymentTroubleShootApplicableTime").get();
        if (tsInstalledTime == null) {
            String tsInstalledTimeDB = PatchUtil.getInstance().getPatchDBParameter("deploymentTroubleShootApplicableTime");
            if (tsInstalledTimeDB == null) {
                tsInstalledTime = -1L;
            } else {
                tsInstalledTime = Long.parseLong(tsInstalledTimeDB);
            }
            CacheAccess.getLongImpl().OrgCache.key("deploymentTroubleShootApplicableTime").set(tsInstalledTime);
            return tsInstalledTime;
        }
        return tsInstalledTime;
    }

    /**
     * fromDate is 23:59:59.999 local time on the day startInterval days ago. toDate is
     * 00:00:00.000 on the day after the point endInterval further days back. Example on the 20th
     * with 0 and 7: fromDate is the 20th at 23:59:59.999, and toDate is the 14th at 00:00:00.000.
     */
    public static Map<String, Long> getDateRangeInTimeStampBetweenNoOfDays(int startInterval,int endInterval) {
        Map<String, Long> dateRange = new HashMap<>();

        Calendar calObj = Calendar.getInstance();
        calObj.set(Calendar.AM_PM, Calendar.PM);
        calObj.set(Calendar.MILLISECOND, 999);
        calObj.set(Calendar.SECOND, 59);
        calObj.set(Calendar.MINUTE, 59);
        calObj.set(Calendar.HOUR, 11); // Done to make the day time as 23.59.59.999 for querying the DB
        calObj.add(Calendar.DATE, -startInterval);

        Long fromDate = calObj.getTimeInMillis();
        calObj.setTimeInMillis(fromDate);
        calObj.add(Calendar.DATE, -endInterval);
        calObj.set(Calendar.MILLISECOND, 1000); // Done to make the day time as 00.00.00.000 for querying the DB

        // Setting MILLISECOND to 1000 relies on the Calendar's lenient default, which rolls it
        // into the next second and so into the next day's 00:00:00.000.
        Long toDate = calObj.getTimeInMillis();
        dateRange.put("fromDate", fromDate);
        dateRange.put("toDate", toDate);

        return dateRange;
    }

    /**
     * Builds the AgentContact LAST_CONTACT_TIME filter. With a non-zero endInterval it is a
     * two-value array [toDate, fromDate] under operator 14. With 0 it is last contact no later
     * than the end of the day startInterval days ago.
     */
    public Criteria getLastContactCriteria(int startInterval,int endInterval) {
        Map<String, Long> lastContactRangeInMS = getDateRangeInTimeStampBetweenNoOfDays(startInterval,endInterval);
        if(endInterval!=0) {
            return new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), new Long[]{lastContactRangeInMS.get("toDate"), lastContactRangeInMS.get("fromDate")}, 14);
        }
        return new Criteria(new Column("AgentContact","LAST_CONTACT_TIME"),lastContactRangeInMS.get("fromDate"),QueryConstants.LESS_EQUAL);
    }

    /**
     * Criteria for post error group ids greater than the user skipped deployment id
     */
    public static Criteria getOtherInstallationFailureCriteria() {
        // Used together with PRE_ERROR_GROUP_ID = 0 in getCountForErrorGroup, so it collects the
        // post groups above the user-skipped id.
        return new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.USER_SKIPPED_DEPLOYMENT_ID, QueryConstants.GREATER_THAN);
    }

    /**
     * Function to update error group resync column for particular collection and resource
     * @param collectionIds
     * @param resourceId
     * @param isReSync
     */
    public void updateErrorGroupIdForCollnAndResource(List<Long> collectionIds, Long resourceId, boolean isReSync) {
        // A null resourceId updates every row of the given collections; failures are only logged.
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
            Criteria criteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN);
            if (resourceId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            }
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("ERRORGROUPRESYNC", isReSync);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exeception Occurred in the method updateErrorGroupIdForCollnAndResource : ", e);
        }
    }

    /**
     * Function to update the post installation error group id for the affected PatchDeployedTimeForColln
     * @param type
     * @param collections
     * @throws Exception 
     */
    public void updatePatchDeployedForCollnRes(int type, Long collections) throws Exception {

        // Single-collection variant of updatePatchDeployedForColln. It updates only rows flagged
        // ERRORGROUPRESYNC, without the sync-time test, and then clears the flag on every row of
        // the collection. A failed update is rethrown, and a null sub table skips everything.
        Long[] collectionList = new Long[1];
        collectionList[0] = collections;

        logger.log(Level.INFO,"POST TS Sync Update initiated for collections : {0} at {1}",new Object[]{collections,System.currentTimeMillis()});

        UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
        DerivedTable selectTable = getSubQuery(type,collectionList);

        if(selectTable != null) {
            Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln","COLLECTION_ID"), new Column(selectTable.getTableAlias(),"CollnToResources.COLLECTION_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(selectTable.getTableAlias(), "CollnToResources.RESOURCE_ID"), QueryConstants.EQUAL));
            Join join = new Join(Table.getTable("PatchDeployedTimeForColln"), selectTable, joinCriteria, Join.INNER_JOIN);
            updateQuery.addJoin(join);
            Criteria setCriteria = new Criteria(new Column("PatchDeployedTimeForColln","POST_ERROR_GROUP_ID"), new Column(selectTable.getTableAlias(), "EPM.ERRORGROUP"), QueryConstants.NOT_EQUAL);
            setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.POST_COLLECTION_CRITERIA, QueryConstants.NOT_IN));
            setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "ERRORGROUPRESYNC"), true, QueryConstants.EQUAL));
            updateQuery.setCriteria(setCriteria);

            Long updateTime = System.currentTimeMillis();

            updateQuery.setUpdateColumn("UPDATED_TIME", updateTime);

            // Same assignment as in updatePatchDeployedForColln: a Column object under SAS, and
            // the raw "DerivedTable" expression otherwise.
            if (CustomerInfoUtil.isSAS()) {
                updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", Column.getColumn("DerivedTable", "EPM.ERRORGROUP"));
            } else {
                updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", "DerivedTable.\"EPM.ERRORGROUP\"");
            }

            logger.log(Level.INFO, updateQuery.toString());
            try {
                String query = RelationalAPI.getInstance().getUpdateSQL(updateQuery);
                RelationalAPI.getInstance().executeUpdate(query, new Object[]{});
                // Resets ERRORGROUPRESYNC for the whole collection, since resourceId is null.
                updateErrorGroupIdForCollnAndResource(Arrays.stream(collectionList).collect(Collectors.toList()), null, false);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Issue in updating PatchDeployedTimeForColln for Trouble shooting post", e);
                logger.log(Level.SEVERE, "Update failed for Deployment TS Task for the following collections : {0}", collectionList);
                throw e;
            }
            logger.log(Level.INFO, "Update Successful for Deployment TS Task for the following collections list : {0}", collectionList);
            logger.log(Level.INFO,"POST TS Sync Update completed for collections : {0} at {1}",new Object[]{collectionList,System.currentTimeMillis()});
        }
    }

    /**
     * Function to find whether error group is to resync or not for particular PDTC
     * @param collectionID
     * @return true or false if its true we resync error group 
     */
    public boolean isErrorGroupReSyncForCollection(Long collectionID) {
        // Reads ERRORGROUPRESYNC from one row of the collection (range 0 to 1) and takes it for
        // the whole collection; updateErrorGroupIdForCollnAndResource with a null resource sets
        // every row alike. Returns false when there is no row or the read fails.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "ERRORGROUPRESYNC"));
        Criteria criteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("PatchDeployedTimeForColln","COLLECTION_ID", true));
        selectQuery.setRange(new Range(0, 1));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return false;
            }
            return (Boolean) dataObject.getFirstRow("PatchDeployedTimeForColln").get("ERRORGROUPRESYNC");
        } catch (Exception e) {
            logger.log(Level.WARNING, e, () -> "Exception in isErrorGroupReSyncForCollection method for CollectionID : "+collectionID);
        }
        return false;
    }

    /**
     * Returns distinct ids of manual collections whose status is not in
     * COLLECTION_STATUS_CRITERIA. Each must have InstallPatchStatus rows for configured patches
     * with PMPatchType STATUS not 0 and Patch ISSUPERCEDED 0. The list is empty on failure.
     */
    public List<Long> getSuperSededPatchManualDeploymentCollectionList() {
        String methodName = "getSuperSededPatchManualDeploymentCollectionList";
        List<Long> manualDeploymentCollectionList = new ArrayList<>();
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            selectQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            Criteria collnToCustomerRelCriteria = new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"), new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("CfgDataToCollection","CollnToCustomerRel",collnToCustomerRelCriteria,Join.INNER_JOIN));
            Criteria collectionStatusCriteria = new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"), new Column("CollectionStatus","COLLECTION_ID"), QueryConstants.EQUAL) ;
            collectionStatusCriteria = collectionStatusCriteria.and(new Criteria(new Column("CollectionStatus","STATUS"), DeploymentTSConstants.COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN));

            selectQuery.addJoin(new Join("CfgDataToCollection","CollectionStatus",collectionStatusCriteria,Join.INNER_JOIN));
            Criteria installpatchStatusCriteria = new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"),new Column("InstallPatchStatus","COLLECTION_ID"), QueryConstants.EQUAL);
            installpatchStatusCriteria = installpatchStatusCriteria.and(new Criteria(new Column("InstallPatchConfig","PATCH_ID"),new Column("InstallPatchStatus","PATCH_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("CfgDataToCollection","InstallPatchStatus",installpatchStatusCriteria,Join.INNER_JOIN));

            Criteria pmpatchTypeCriteria = new Criteria(new Column("InstallPatchConfig","PATCH_ID"), new Column("PMPatchType","PATCHID"), QueryConstants.EQUAL);
            pmpatchTypeCriteria = pmpatchTypeCriteria.and(new Criteria(new Column("PMPatchType", "STATUS"), 0, QueryConstants.NOT_EQUAL));
            selectQuery.addJoin(new Join("InstallPatchConfig", "PMPatchType", pmpatchTypeCriteria, Join.INNER_JOIN));

            Criteria patchCriteria = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"), new Column("Patch", "PATCHID"), QueryConstants.EQUAL);
            patchCriteria = patchCriteria.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("InstallPatchConfig", "Patch", patchCriteria, Join.INNER_JOIN));

            // distinct() with the alias CFGDataToCollection.COLLECTION_ID, the name read back
            // below.
            Column collectionID = (new Column("CfgDataToCollection","COLLECTION_ID",("CFGDataToCollection.COLLECTION_ID"))).distinct();
            collectionID.setColumnAlias("CFGDataToCollection.COLLECTION_ID");
            selectQuery.addSelectColumn(collectionID);

            DMDataSetWrapper manualDeploymentCollectionDataSet = DMDataSetWrapper.executeQuery(selectQuery);

            if(manualDeploymentCollectionDataSet!=null) {
                while (manualDeploymentCollectionDataSet.next()) {
                    manualDeploymentCollectionList.add((Long) manualDeploymentCollectionDataSet.getValue("CFGDataToCollection.COLLECTION_ID"));
                }
            }
        }
        catch (Exception e){
            logger.log(Level.WARNING,"Exception while fetching collection Ids in method "+methodName,e);
        }
        return manualDeploymentCollectionList;
    }

    /**
     * APD counterpart of the manual list: the same patch tests, with patches from
     * CollectionToPatch and statuses filtered by APD_COLLECTION_STATUS_CRITERIA. The list is empty
     * on failure.
     */
    public List<Long> getSuperSededPatchAPDCollectionList(){
        String methodName = "getSuperSededPatchAPDCollectionList";
        List<Long> apdCollectionList = new ArrayList<>();
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Criteria collnToCustomerRelCriteria = new Criteria(new Column("CollectionToPatch","COLLECTION_ID"), new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("CollectionToPatch","CollnToCustomerRel",collnToCustomerRelCriteria,Join.INNER_JOIN));

            Criteria collectionStatusCriteria = new Criteria(new Column("CollectionToPatch","COLLECTION_ID"), new Column("CollectionStatus","COLLECTION_ID"), QueryConstants.EQUAL) ;
            collectionStatusCriteria = collectionStatusCriteria.and(new Criteria(new Column("CollectionStatus","STATUS"), DeploymentTSConstants.APD_COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN));
            selectQuery.addJoin(new Join("CollectionToPatch","CollectionStatus",collectionStatusCriteria,Join.INNER_JOIN));

            Criteria installpatchStatusCriteria = new Criteria(new Column("CollectionToPatch","COLLECTION_ID"),new Column("InstallPatchStatus","COLLECTION_ID"), QueryConstants.EQUAL);
            installpatchStatusCriteria = installpatchStatusCriteria.and(new Criteria(new Column("CollectionToPatch","PATCHID"),new Column("InstallPatchStatus","PATCH_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("CollectionToPatch","InstallPatchStatus",installpatchStatusCriteria,Join.INNER_JOIN));

            Criteria pmpatchTypeCriteria = new Criteria(new Column("CollectionToPatch","PATCHID"), new Column("PMPatchType","PATCHID"), QueryConstants.EQUAL);
            pmpatchTypeCriteria = pmpatchTypeCriteria.and(new Criteria(new Column("PMPatchType", "STATUS"), 0, QueryConstants.NOT_EQUAL));
            selectQuery.addJoin(new Join("CollectionToPatch", "PMPatchType", pmpatchTypeCriteria, Join.INNER_JOIN));

            Criteria patchCriteria = new Criteria(new Column("CollectionToPatch","PATCHID"), new Column("Patch", "PATCHID"), QueryConstants.EQUAL);
            patchCriteria = patchCriteria.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("CollectionToPatch", "Patch", patchCriteria, Join.INNER_JOIN));

            Column collectionID = (new Column("CollectionToPatch","COLLECTION_ID",("CollectionToPatch.COLLECTION_ID"))).distinct();
            collectionID.setColumnAlias("CollectionToPatch.COLLECTION_ID");
            selectQuery.addSelectColumn(collectionID);

            DMDataSetWrapper apdCollectionDataSet = DMDataSetWrapper.executeQuery(selectQuery);

            if(apdCollectionDataSet!=null) {
                while (apdCollectionDataSet.next()) {
                    apdCollectionList.add((Long) apdCollectionDataSet.getValue("CollectionToPatch.COLLECTION_ID"));
                }

            }
        }
        catch (Exception e){
            logger.log(Level.WARNING,"Exception while fetching collection Ids in method "+methodName,e);
        }
        return apdCollectionList;
    }

    /**
     * Returns the FILE_NAME of a deployment file, or null when the row is missing or the read
     * fails.
     */
    public String getFileName(Long fileId){
        try{
            Criteria crt = new Criteria(Column.getColumn("DeploymentFileDetails", "FILE_ID"), fileId, QueryConstants.EQUAL);
            DataObject dobj = ApiFactory.getEPMPersistence().get("DeploymentFileDetails", crt);
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("DeploymentFileDetails");
            String fileName = (String) row.get("FILE_NAME");
            return fileName;
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception : ", ex);
            return null;
        }
    }

    /**
     * Returns the NAME of a branch office's distribution server resource; with several servers,
     * the first Resource row is used. Returns null when there is none or the read fails.
     */
    public String getDSNamefromBranchOfficeId(Long branchOfficeId){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DisServerDetails", "RESOURCE_ID"));
            Criteria crt = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crt);
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("Resource");
            String dsName = (String) row.get("NAME");
            return dsName;
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception : ", ex);
            return null;
        }
    }

    /**
     * View ids whose exports show a computer name line; formDeploymentTSExport checks membership.
     * A new mutable list is returned on each call.
     */
    public List<Integer> getViewIdForExport(){
        return new ArrayList<>(Arrays.asList(9100018, 9100007, 9100033, 9100016, 9100010, 9100012, 9100002, 9100001, 9100005, 9100032));
    }

    /**
     * All export view ids: the base list plus the remaining troubleshooting views.
     */
    public List<Integer> getViewIdForTSExport(){
        List tsExportViewIdList=new ArrayList(getViewIdForExport());
        tsExportViewIdList.addAll(Arrays.asList(9100013, 9100017, 9100014, 9100006, 9100008, 9100003, 9100004, 9100015, 9100009, 9100011,9100030,9100028,9100029,9100026,9100023,9100019,9100022,9100024,9100021,9100031,9100025,9100020,9100027));
        return tsExportViewIdList;
    }

    /**
     * Turns request parameters into the filter string read by formDeploymentTSExport: key-value
     * pairs joined by ":", e.g. "collectonId-12:patchId-34". The key is spelled "collectonId" on
     * both sides. Non-numeric parameters throw NumberFormatException.
     */
    public void constructDeploymentTSViewExport(String toolID, Document doc, Long userID, HttpServletRequest request) {
        Long collectionId =0L;
        Long resourceId = 0L;
        Long patchId = 0L;
        Long fileId = 0L;
        Long remoteOfficeId = 0L;
        if (request.getParameter("collectionID") != null) {
            collectionId = Long.parseLong(request.getParameter("collectionID"));
        }
        if (request.getParameter("resourceId") != null) {
            resourceId = Long.parseLong(request.getParameter("resourceId"));
        }
        if (request.getParameter("patchId") != null) {
            patchId = Long.parseLong(request.getParameter("patchId"));
        }
        if (request.getParameter("fileId") != null) {
            fileId = Long.parseLong(request.getParameter("fileId"));
        }
        if (request.getParameter("branchOfficeId") != null) {
            remoteOfficeId = Long.parseLong(request.getParameter("branchOfficeId"));
        }
        
        String filterParams = "";
        String resName = "";
        if(resourceId!=null){
            // Looked up with 0 when resourceId is absent from the request.
            resName=SYMClientUtil.getNameOfResource(resourceId);
        }
        if (collectionId != 0) {
            filterParams = "collectonId-" + collectionId;
        }
        if (patchId != 0) {
            if(filterParams.equals("")){
                filterParams = "patchId-" + patchId;
            }else{
                filterParams = filterParams+ ":" + "patchId-" + patchId;
            }
        }
        if (fileId != 0) {
            if(filterParams.equals("")){
                filterParams = "fileId-" + fileId;
            }else{
                filterParams = filterParams+ ":" + "fileId-" + fileId;
            }
        }
        if (remoteOfficeId != 0) {
            if(filterParams.equals("")){
                filterParams = "branchOfficeId-" + remoteOfficeId;
            }else{
                filterParams = filterParams+ ":" + "branchOfficeId-" + remoteOfficeId;
            }
            // A branch office export drops the resource name from the header.
            resName=null;
        }
        PDFUtil.setDocumentHeaderAndFooter(toolID, doc, resName, null, filterParams, userID, request);
    }

    public void formDeploymentTSExport(int reportID, Document doc, String nameOfResource, String filterParam, Font black_text_medium) throws Exception {
        String rededactValue = new PatchConfigUtil().getRedactValue();

        if (filterParam != null && !filterParam.equals("")) {
            String[] filterParmsArray = filterParam.split(":");
            for (String filterParams : filterParmsArray) {
                String[] param = filterParams.split("-");
                if (param[0].equals("collectonId")) {
                    boolean isAPD = new ConfigurationUtil().isAPDCollection(Long.parseLong(param[1]));
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    label = isAPD ? I18N.getMsg("dc.common.TASK_NAME", new Object[0]) : I18N.getMsg("dc.conf.mod_list.conf_name", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk(ConfigUtil.getCollectionName(Long.valueOf(Long.parseLong(param[1]))) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                } else if (param[0].equals("patchId")) {
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    label = I18N.getMsg("dc.common.PATCH_ID", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk(param[1] + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                    PdfPTable table_domainName_PatchName = new PdfPTable(1);
                    table_domainName_PatchName.setWidthPercentage(100);
                    Phrase ph_domainName_patchName = new Phrase();
                    label = I18N.getMsg("dc.common.PATCH_DESCRIPTION", new Object[0]);
                    ph_domainName_patchName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName_patchName.add(new Chunk(EPMPatchUtil.getInstance().getPatchDescription(Long.valueOf(param[1])) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell1 = new PdfPCell(ph_domainName_patchName);
                    domainNameCell1.setBorder(0);
                    table_domainName_PatchName.addCell(domainNameCell1);
                    table_domainName_PatchName.setHorizontalAlignment(0);
                    doc.add(table_domainName_PatchName);
                } else if (param[0].equals("fileId")) {
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    label = I18N.getMsg("dc.patch.xml.Dependent_File", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk(param[1] + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                    PdfPTable table_domainName_file_name = new PdfPTable(1);
                    table_domainName_file_name.setWidthPercentage(100);
                    Phrase ph_domainName_file_name = new Phrase();
                    label = I18N.getMsg("dc.patch.xml.Dep_File_Name", new Object[0]);
                    ph_domainName_file_name.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName_file_name.add(new Chunk(DeploymentTroubleshootingUtil.getInstance().getFileName(Long.valueOf(param[1])) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell1 = new PdfPCell(ph_domainName_file_name);
                    domainNameCell1.setBorder(0);
                    table_domainName_file_name.addCell(domainNameCell1);
                    table_domainName_file_name.setHorizontalAlignment(0);
                    doc.add(table_domainName_file_name);
                } else if (param[0].equals("branchOfficeId")) {
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    label = I18N.getMsg("dc.pmp.getting_started.distribution_server", new Object[0]) + " " + I18N.getMsg("dc.common.COMP_NAME", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk((rededactValue.isEmpty() ? DeploymentTroubleshootingUtil.getInstance().getDSNamefromBranchOfficeId(Long.valueOf(param[1])) : rededactValue) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                }
            }
        }

        if (getViewIdForExport().contains(reportID)) {
            if (nameOfResource != null && !nameOfResource.equals("")) {
                PdfPTable table_domainName = new PdfPTable(1);
                table_domainName.setWidthPercentage(100);
                Phrase ph_domainName = new Phrase();
                ph_domainName.add(new Chunk(I18N.getMsg("dc.common.COMP_NAME", new Object[0]) + " : ", black_text_medium));
                ph_domainName.add(new Chunk((rededactValue.isEmpty() ? nameOfResource : rededactValue) + "\n\n", black_text_medium));
                PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                domainNameCell.setBorder(0);
                table_domainName.addCell(domainNameCell);
                table_domainName.setHorizontalAlignment(0);
                doc.add(table_domainName);
            }
        }
    }

    public HashMap fetchCollectionDetailsForTS(Long collectionId) throws Exception {
        DataObject collectionDO = CollectionUtil.getCollection(collectionId);
        ConfigService configService = new ConfigService();
        Hashtable collectionDetails = new Hashtable();
        collectionDetails = configService.getBaseCollectionDetails(collectionDetails, collectionId, collectionDetails, collectionDO);
        collectionDetails = configService.getStatusDetails(collectionDetails, collectionId, collectionDetails, collectionDO);
        HashMap collectionMap = new HashMap();
        for (Object key : collectionDetails.keySet()) {
            collectionMap.put(key, collectionDetails.get(key));
        }
        return collectionMap;
    }

    public HashMap getTroubleShootCollectionDetails(Long collectionId) throws Exception {
        HashMap windowData = getInstance().getGraphData(collectionId, 1L);
        String deploymentSchedule = null;
        if (windowData.get("lastWindowi18Key") != null) {
            String lastWindowI18Key = (String) windowData.get("lastWindowi18Key");
            if (lastWindowI18Key.equalsIgnoreCase(I18N.getMsg("dc.patch.ts.isFullwindow", new Object[0]))) {
                deploymentSchedule = I18N.getMsg("dc.pmp.deployment.ts.export.full_cycle", new Object[0]);
            }
        } else {
            deploymentSchedule = windowData.get("lastWindowTime") + "\n\n(" + I18N.getMsg("dc.patch.troubleshoot.next_window", new Object[0]) + ":" + windowData.get("nextWindowTime") + ")";
        }
        new DeploymentTemplateHandler();
        HashMap taskDetails = fetchCollectionDetailsForTS(collectionId);
        taskDetails.put("collectionId", collectionId);
        taskDetails.put("collectionName", taskDetails.get("label"));
        taskDetails.put("collectionStatus", taskDetails.get("status"));
        taskDetails.put("platform", taskDetails.get("platform"));
        taskDetails.put("deploymentType", CollectionUtil.getDeploymentTypeForCollectionId(collectionId));
        Long templateId = CollectionUtil.getTemplateIdForCollectionId(collectionId);
        taskDetails.put("deploymentPolicyName", DeploymentTemplateHandler.getTemplateName(templateId));
        taskDetails.put("deploymentSchedule", deploymentSchedule);
        taskDetails.put("category", ConfigUtil.getConfigurationParams(CollectionUtil.getConfigIdForCollectionId(collectionId)).get("LABEL"));
        taskDetails.put("lastSyncTime", Utils.getEventTime(getInstance().tsPreDataLastCalculatedTime(collectionId.longValue())));
        taskDetails.put("isAPD", new ConfigurationUtil().isAPDCollection(collectionId));
        return setTroubleShootCollectionDetails(taskDetails);
    }

    public static HashMap setTroubleShootCollectionDetails(HashMap taskDetails) {
        HashMap tableCols = new HashMap();
        Boolean isAPD = (Boolean) taskDetails.get("isAPD");
        tableCols.put(isAPD.booleanValue() ? I18N.getMsg("dc.common.TASK_NAME", new Object[0]) : I18N.getMsg("vmp.networkdevice.deploymentName", new Object[0]), taskDetails.get("collectionName"));
        tableCols.put(I18N.getMsg("dc.inv.cat.CATEGORY", new Object[0]), taskDetails.get("category"));
        tableCols.put(I18N.getMsg("dc.sd.sw.platform", new Object[0]), taskDetails.get("platform"));
        tableCols.put(I18N.getMsg("dc.patch.troubleshoot.last_sync_time", new Object[0]), taskDetails.get("lastSyncTime"));
        tableCols.put(I18N.getMsg("dc.common.DEPLOYMENT_SCHEDULE", new Object[0]), taskDetails.get("deploymentSchedule"));
        tableCols.put(I18N.getMsg("dc.common.deploy_templ.policy_applied", new Object[0]), taskDetails.get("deploymentPolicyName"));
        return tableCols;
    }

    public static void setTroubleShootViewGroupIDForPDF(HashMap pdfData) {
        pdfData.put("troubleShootRequestParams", getTroubleShootViewGroupIDForPDF());
    }

    public static HashMap getTroubleShootViewGroupIDForPDF() {
        HashMap troubleShootViewToErrorCode = new HashMap();
        troubleShootViewToErrorCode.put("agentUpgradeFailureView", Integer.valueOf(1));
        troubleShootViewToErrorCode.put("dsProblemCompExportView", Integer.valueOf(2));
        troubleShootViewToErrorCode.put("agentNotInContactView", Integer.valueOf(3));
        troubleShootViewToErrorCode.put("PatchDownloadFailedExportTSView", Integer.valueOf(4));
        troubleShootViewToErrorCode.put("FileDownloadFailedExportTSView", Integer.valueOf(4));
        troubleShootViewToErrorCode.put("patchReplicationExportPatchView", Integer.valueOf(5));
        troubleShootViewToErrorCode.put("fileReplicationExportFileView", Integer.valueOf(5));
        troubleShootViewToErrorCode.put("diskSpacePblmExportView", Integer.valueOf(6));
        troubleShootViewToErrorCode.put("PatchDownloadFailedInAgentExportView", Integer.valueOf(7));
        troubleShootViewToErrorCode.put("RebootPendingMachineExportView", Integer.valueOf(8));
        troubleShootViewToErrorCode.put("notLiveInDeployWindowView", Integer.valueOf(9));
        troubleShootViewToErrorCode.put("cbsCorruptionView", Integer.valueOf(10));
        troubleShootViewToErrorCode.put("cbsCorruptDetailView", Integer.valueOf(10));
        troubleShootViewToErrorCode.put("dotNetCorruptView", Integer.valueOf(11));
        troubleShootViewToErrorCode.put("dotNetCorruptDetailView", Integer.valueOf(11));
        troubleShootViewToErrorCode.put("appCorruptView", Integer.valueOf(12));
        troubleShootViewToErrorCode.put("appCorruptDetailView", Integer.valueOf(12));
        troubleShootViewToErrorCode.put("appAlreadyRunningView", Integer.valueOf(13));
        troubleShootViewToErrorCode.put("appAlreadyRunningDetailView", Integer.valueOf(13));
        troubleShootViewToErrorCode.put("userSkippedDeploymentView", Integer.valueOf(14));
        troubleShootViewToErrorCode.put("installFailureReasonView", Integer.valueOf(14));
        troubleShootViewToErrorCode.put("installFailureDetailView", Integer.valueOf(15));
        troubleShootViewToErrorCode.put("installFailuresView", Integer.valueOf(15));
        return troubleShootViewToErrorCode;
    }

    public static String getTroubleShootChartData(Long collectionID, Long loginID) {
        int preDeploymentCount = getInstance().getCountForPreDeployment(collectionID, loginID);
        int postDeploymentCount = getInstance().getCountForPostDeployment(collectionID, loginID);

        String chartData = "{\"canvas\":{\"theme\":\"dmDefaulttheme\"},\"metadata\":{\"columns\":[{\"datatype\":\"ordinal\",\"dataindex\":0,\"columnname\":\"\"},{\"datatype\":\"numeric\",\"dataindex\":1,\"numeric\":{\"subfunction\":\"integer\",\"format\":{\"decimalPlaces\":0,\"prefix\":\"\",\"signEnabled\":false,\"thousandSeperator\":\",\"}},\"columnname\":\"\"}],\"axes\":{\"x\":[0],\"tooltip\":[0,1],\"y\":[[1]]}},\"legend\":{\"enabled\": true,\"fontSize\": 12,\"textPadding\": 5,\"colors\": [\"#FB6764\",\"#E27E0E\"],},\"chart\":{\"plot\":{\"plotoptions\":{\"bar\":{\"maxBandWidth\":\"35\"},\"pie\":{\"maxRadius\": \"100\",\"datalabels\":{\"showAs\":\"x\",\"show\":true,\"fontSize\":\"16\",\"type\":\"doubleside\",\"innerLabel\":{\"showAs\":\"y\",\"show\":true,\"fontSize\":\"16\"}},\"innerRadius\":\"60%\"}}}},\"seriesdata\":{\"chartdata\":[{{categoryData}\"yaxiscolumnorder\": [0,0 ],\"type\": \"pie\",}]}}";

        String categoryData = "";

        if (preDeploymentCount != 0) {
            categoryData = "\"data\": [[[\"{PreDeployment}\",{PreDeploymentCount}],],],";
            categoryData = categoryData.replace("{PreDeployment}", I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]));
            categoryData = categoryData.replace("{PreDeploymentCount}", String.valueOf(preDeploymentCount));
        }
        if (postDeploymentCount != 0) {
            categoryData = "\"data\": [[[\"{PostDeployment}\",{PostDeploymentCount}],],],";
            categoryData = categoryData.replace("{PostDeployment}", I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]));
            categoryData = categoryData.replace("{PostDeploymentCount}", String.valueOf(postDeploymentCount));
        }
        if (preDeploymentCount != 0 && postDeploymentCount != 0) {
            categoryData = "\"data\": [[[\"{PreDeployment}\",{PreDeploymentCount}],[\"{PostDeployment}\",{PostDeploymentCount}],],],";
            categoryData = categoryData.replace("{PreDeployment}", I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]));
            categoryData = categoryData.replace("{PreDeploymentCount}", String.valueOf(preDeploymentCount));
            categoryData = categoryData.replace("{PostDeployment}", I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]));
            categoryData = categoryData.replace("{PostDeploymentCount}", String.valueOf(postDeploymentCount));
        }

        chartData = chartData.replace("{categoryData}", categoryData);

        return chartData;
    }

    public HashMap getTroubleShootSummaryData(Long collectionId, Long loginId, Integer prePostType) {
        HashMap troubleShootSummaryData = new HashMap();
        LinkedHashMap prePostErrorGroupIdsWithMachineCount = getInstance().getPrePostErrorGroupIdsWithMachineCount(collectionId, loginId);
        HashMap errorGroupIdsWithKeys = DeploymentTSViewConfiguration.getInstance().getErrorGroupIdsWithKeys();

        if (prePostType != null) {
            LinkedHashMap prePostErrorGroupIdWithMachineCount = (LinkedHashMap) prePostErrorGroupIdsWithMachineCount.get(prePostType);
            for (Object prePostErrorGroupIdWithMachineCountKey : prePostErrorGroupIdWithMachineCount.keySet()) {
                troubleShootSummaryData.put((String)errorGroupIdsWithKeys.get((Integer)prePostErrorGroupIdWithMachineCountKey), String.valueOf(prePostErrorGroupIdWithMachineCount.get(prePostErrorGroupIdWithMachineCountKey)));
            }
        }
        else {
            for (Object prePostErrorGroupIdsWithMachineCountKey : prePostErrorGroupIdsWithMachineCount.keySet()) {
                LinkedHashMap prePostErrorGroupIdWithMachineCount = (LinkedHashMap) prePostErrorGroupIdsWithMachineCount.get(prePostErrorGroupIdsWithMachineCountKey);
                for (Object prePostErrorGroupIdWithMachineCountKey : prePostErrorGroupIdWithMachineCount.keySet()) {
                    troubleShootSummaryData.put((String)errorGroupIdsWithKeys.get((Integer)prePostErrorGroupIdWithMachineCountKey), String.valueOf(prePostErrorGroupIdWithMachineCount.get(prePostErrorGroupIdWithMachineCountKey)));
                }
            }
        }
        return troubleShootSummaryData;
    }

    public HashMap getTroubleShootExportColumnOrder(String dataType, HashMap renderData, HashMap categoryData) {
        HashMap orderData = new HashMap();
        if(dataType.equalsIgnoreCase("collectionData")) {
            if (renderData.containsKey(I18N.getMsg("vmp.networkdevice.deploymentName", new Object[0]))) {
                orderData.put(1, "vmp.networkdevice.deploymentName");
            } else {
                orderData.put(1, "dc.common.TASK_NAME");
            }
            orderData.put(2, "dc.inv.cat.CATEGORY");
            orderData.put(3, "dc.sd.sw.platform");
            orderData.put(4, "dc.patch.troubleshoot.last_sync_time");
            orderData.put(5, "dc.common.DEPLOYMENT_SCHEDULE");
            orderData.put(6, "dc.common.deploy_templ.policy_applied");
            return orderData;
        }
        else if(dataType.equalsIgnoreCase("preDeploymentSummaryData") || dataType.equalsIgnoreCase("postDeploymentSummaryData")) {
            HashMap<Integer, String> errorGroupIdswithKeys = DeploymentTSViewConfiguration.getInstance().getErrorGroupIdsWithKeys();
            for (Integer key : errorGroupIdswithKeys.keySet()) {
                if (renderData.get(errorGroupIdswithKeys.get(key)) != null) {
                    if (dataType.equalsIgnoreCase("preDeploymentSummaryData") && key < DeploymentTSConstants.DISK_SPACE_PROBLEM_ID) {
                        orderData.put(key, errorGroupIdswithKeys.get(key));
                    }
                    if (dataType.equalsIgnoreCase("postDeploymentSummaryData") && (key >= DeploymentTSConstants.DISK_SPACE_PROBLEM_ID || key == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID)) {
                        if (key == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID) {
                            orderData.put(10, errorGroupIdswithKeys.get(key));
                        } else {
                            orderData.put(key - 5, errorGroupIdswithKeys.get(key));
                        }
                    }
                }
            }
            return orderData;
        }
        else if(dataType.equalsIgnoreCase("categoryData")) {
            Set categoryDataKeys = categoryData.keySet();
            if (categoryDataKeys.contains(I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]))) {
                orderData.put(1, "dc.patch.troubleshoot.pre_deployment");
            }
            if (categoryDataKeys.contains(I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]))) {
                orderData.put(2, "dc.patch.troubleshoot.post_deployment");
            }
        }
        return orderData;
    }

    public HashMap getTroubleShootCategoryData(Long collectionID, Long loginId) {
        HashMap categorData = new HashMap();
        String preDeploymentCount = String.valueOf(getInstance().getCountForPreDeployment(collectionID.longValue(), loginId.longValue()));
        String postDeploymentCount = String.valueOf(getInstance().getCountForPostDeployment(collectionID, loginId.longValue()));
        if (!preDeploymentCount.equalsIgnoreCase("0")) {
            categorData.put(I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]), preDeploymentCount);
        }
        if (!postDeploymentCount.equalsIgnoreCase("0")) {
            categorData.put(I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]), postDeploymentCount);
        }
        return categorData;
    }

    public ArrayList getTroubleShootHeaders(String datatype) {
        ArrayList headerData = new ArrayList();
        if (datatype.equalsIgnoreCase("categoryData") || datatype.equalsIgnoreCase("preDeploymentSummaryData") || datatype.equalsIgnoreCase("postDeploymentSummaryData")) {
            headerData.add(0, I18N.getMsg("dc.pmp.deployment.ts.export.ts_category", new Object[0]));
            headerData.add(1, I18N.getMsg("dc.pmp.deployment.ts.export.ts_sys_count", new Object[0]));
        }
        return headerData;
    }

    public List<String> getTroubleShootExportViewColumns(String viewName) {
        if (viewName.equalsIgnoreCase("agentUpgradeFailureView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.AGENT_VER", "dc.common.REMOTE_OFFICE", "dc.common.LAST_DS_CONTACT_TIME");
        } else if (viewName.equalsIgnoreCase("agentNotInContactView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_DS_CONTACT_TIME", "dc.common.AGENT_INSTALL_DATE", "xml.som.DS_Computer_Name_comp");
        } else if (viewName.equalsIgnoreCase("dsProblemView")) {
            return Arrays.asList("xml.som.DS_Computer_Name_comp", "dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.REMOTE_OFFICE", "dc.common.LAST_DS_CONTACT_TIME");
        } else if (viewName.equalsIgnoreCase("notLiveInDeployWindowView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.LAST_CONTACT_TIME");
        } else if (viewName.equalsIgnoreCase("cbsCorruptDetailView") || viewName.equalsIgnoreCase("dotNetCorruptDetailView") || viewName.equalsIgnoreCase("appCorruptDetailView") || viewName.equalsIgnoreCase("appAlreadyRunningDetailView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "Remarks_EN");
        } else if (viewName.equalsIgnoreCase("userSkippedDeploymentView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.pmp.deployment.ts.user_skipped_at", "dc.common.REMARKS");
        } else if (viewName.equalsIgnoreCase("installFailureDetailView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.PATCH_TYPE", "dc.patch.auditPatch.deployed_date", "Remarks_EN");
        } else if (viewName.equalsIgnoreCase("diskSpacePblmExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_DS_CONTACT_TIME", "dc.pmp.deployment.ts.disk_space", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.REMARKS", "dc.patch.xml.Size_(in_KB)");
        } else if (viewName.equalsIgnoreCase("PatchDownloadFailedInAgentExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.REMARKS", "dc.patch.xml.Size_(in_KB)");
        } else if (viewName.equalsIgnoreCase("RebootPendingMachineExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_PATCHED_TIME", "dc.common.LAST_BOOTUP_TIME", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.REMARKS");
        } else if (viewName.equalsIgnoreCase("PatchDownloadFailedExportTSView")) {
            return Arrays.asList("dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.patch.xml.Size_(in_KB)", "dc.common.REMARKS", "dc.patch.xml.Download_Time", "dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("FileDownloadFailedExportTSView")) {
            return Arrays.asList("dc.patch.xml.Dependent_File", "dc.patch.xml.Dep_File_Name", "dc.patch.xml.Size_(in_KB)", "dc.common.REMARKS", "dc.patch.xml.Download_Time", "dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("patchReplicationExportPatchView")) {
            return Arrays.asList("dc.common.PATCH_ID", "dc.patch.xml.Size_(in_KB)", "dc.common.REMARKS", "dc.patch.xml.Last_Download_Attempt", "dc.common.COMP_NAME", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("fileReplicationExportFileView")) {
            return Arrays.asList("dc.patch.xml.Dependent_File", "dc.patch.xml.Dep_File_Name", "dc.patch.xml.Size_(in_KB)", "dc.patch.xml.Last_Download_Attempt", "dc.common.REMARKS", "dc.common.COMP_NAME", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("dsProblemCompExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_DS_CONTACT_TIME", "dc.common.AGENT_INSTALL_DATE", "xml.som.DS_Computer_Name_comp", "dc.common.REMOTE_OFFICE", "dc.common.REMARKS");
        }
        return new ArrayList();
    }

    public static HashMap initiatePDFGeneration(Long generationId, Long collectionID, Long reportID, Long customerID, Long userID, Boolean isScheduled, HashMap pdfData, DeploymentTSReportStatus deploymentTSReportStatus) throws ReportException {
        HashMap pdfMeta = new HashMap();
        HashMap generatedReportsDetails = new HashMap();
        logger.log(Level.INFO, "Deployment TS Report=> PDF generation Started.....");

        try {
            DataObject reportTemplateDO = PersistenceUtil.getViewParamsDO(PersistenceUtil.getReportIDCriteria(reportID));
            String reportName = PersistenceUtil.getReportName(reportTemplateDO);
            DataObject reportToPdfDO = PersistenceUtil.getReportToPdfDO(PersistenceUtil.getReportToPdfIDCriteria(reportID));
            int pdfID = PersistenceUtil.getPdfID(reportToPdfDO);
            int pdfRendererID = PersistenceUtil.getPdfRendererID(reportToPdfDO);
            DataObject pdfDO = PersistenceUtil.getPdfDO(PersistenceUtil.getPdfIDCriteria(pdfID));
            DataObject pdfRendererDO = PersistenceUtil.getPDFRendererDO(PersistenceUtil.getPDFRendererIDCriteria(pdfRendererID));
            String reportJSONFilePath = PersistenceUtil.getJSONFilePath(reportToPdfDO);
            String pdfClassName = PersistenceUtil.getPdfClassName(pdfDO);
            String pdfRendererClassName = PersistenceUtil.getPdfRendererClassName(pdfRendererDO);
            HashMap reportJSON = FileAccessUtil.secureReadJSON(ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + reportJSONFilePath);
            // Keep only the templates and views relevant to this collection
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            reportJSON = getInstance().filterDeploymentTSData(collectionID,reportJSON,loginId);
            //update the section value.
            deploymentTSReportStatus.setSectionValue((Integer)reportJSON.get("sectionCount"));
            long startTime = PatchUtil.getInstance().getTimeInMillieseconds();
            String reportOutPath = getInstance().getDeploymentTSReportOutPath(customerID, collectionID);
            if (pdfData == null || pdfData.isEmpty()) {
                pdfData = new HashMap();
            }

            DataObject generatedReportsDO = PersistenceUtil.getGeneratedReportsDO(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), generationId, 0));
            String fileName = (String) PersistenceUtil.getGeneratedFileNames(generatedReportsDO).get(0);
            String outputFilePath = reportOutPath + File.separator + fileName;
            pdfMeta.put("reportID", reportID);
            pdfMeta.put("customerID", customerID);
            pdfMeta.put("userID", userID);
            pdfMeta.put("isScheduled", isScheduled);
            pdfMeta.put("pdfClass", pdfClassName);
            pdfMeta.put("pdfRendererClass", pdfRendererClassName);
            pdfMeta.put("reportOutPath", reportOutPath);
            pdfMeta.put("startTime", startTime);
            pdfMeta.put("outputFilePath", outputFilePath);
            pdfData.put("reportName", reportName);
            pdfData.put("templateConfig", reportJSON);
            pdfMeta.put("collectionID",collectionID);
            pdfMeta.put("reportStatus",deploymentTSReportStatus);
            pdfMeta.put("isTransactionNeeded",false);
            setTroubleShootViewGroupIDForPDF(pdfData);
            ReportGenerator.writePdfToFile(pdfData, pdfMeta);
            long endTime = System.currentTimeMillis();
            generatedReportsDetails.put("endTime",endTime);
        } catch (Exception ex) {
            generatedReportsDetails.put("endTime",System.currentTimeMillis());
            deploymentTSReportStatus.updateGeneratedReportStatusAsFailed(generatedReportsDetails);
            logger.log(Level.WARNING, "Exception in Initiating PDF generator", ex);
            throw new PDFException("Exception in generating report of reportID : " + reportID, ex);
        }

        logger.log(Level.INFO, "Deployment TS Report=> PDF generation Completed.....");
        return generatedReportsDetails;
    }

    private HashMap filterDeploymentTSData(Long collectionID,HashMap reportJSON,Long loginId) {
        JSONArray templates = (JSONArray)  reportJSON.get("templates");
        JSONArray updatedTemplates = new JSONArray();
        Integer sectionCount = 0;
        if(templates!=null && templates.size()>0) {                                                                                                        //If report contains views and Summary section, then go for filter
            JSONObject reportInfoTemplate = (JSONObject)  templates.get(0);
            JSONObject tableOfContentsTemplate = (JSONObject) templates.get(1);
            JSONObject troubleShootCollectionAndSummaryTemplate = (JSONObject) templates.get(2);                                                               //Summary and collection summary filter
            JSONObject updatedTroubleShootCollectionAndSummaryTemplate = getInstance().filterTroubleShootCollectionAndSummaryTemplate(troubleShootCollectionAndSummaryTemplate,collectionID, loginId);
            JSONObject preDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(3);                                                                  //Filter for all troubleshoot views
            HashMap updatedViews = getInstance().filterDeploymentTroubleShootViewTemplate(preDeploymentTroubleShootViewTemplate,collectionID, loginId);
            Integer viewCount = (Integer) updatedViews.get("viewCount");
            JSONObject updatedPreDeploymentTroubleShootViewTemplate = (JSONObject) updatedViews.get("updatedDeploymentTroubleShootViewtemplate");
            JSONObject postDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(4);
            updatedViews = getInstance().filterDeploymentTroubleShootViewTemplate(postDeploymentTroubleShootViewTemplate,collectionID, loginId);
            JSONObject updatedPostDeploymentTroubleShootViewTemplate = (JSONObject)updatedViews.get("updatedDeploymentTroubleShootViewtemplate");
            viewCount = viewCount + ((Integer) updatedViews.get("viewCount"));
            updatedTemplates.add(reportInfoTemplate);
            updatedTemplates.add(tableOfContentsTemplate);
            updatedTemplates.add(updatedTroubleShootCollectionAndSummaryTemplate);
            if(updatedPreDeploymentTroubleShootViewTemplate!=null)
                updatedTemplates.add(updatedPreDeploymentTroubleShootViewTemplate);
            if(updatedPostDeploymentTroubleShootViewTemplate!=null)
                updatedTemplates.add(updatedPostDeploymentTroubleShootViewTemplate);
            sectionCount = viewCount + 2;                                                                                                                       //Which includes viewcount + 2sections(Summary section and collection detail section).
        }
        reportJSON.put("templates",updatedTemplates);
        reportJSON.put("sectionCount",sectionCount);
        return reportJSON;
    }

    public HashMap filterDeploymentTroubleShootViewTemplate(JSONObject deploymentTroubleShootViewTemplate,Long collectionID,Long loginId) {
        JSONObject viewObjects = null;
        JSONObject updatedDeploymentTroubleShootViewTemplate = null;
        JSONObject updatedViewObjects;
        HashMap updatedViews = new HashMap<>();
        boolean fileViewRequried = false;
        Integer viewcount = 0;
        JSONArray deploymentTroubleShootViewTemplateArray = (JSONArray) deploymentTroubleShootViewTemplate.get("templates");
        JSONArray updateDeploymentTroubleShootViewTemplateArray = new JSONArray();
        boolean isDSDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
        for (int i = 0; i < deploymentTroubleShootViewTemplateArray.size(); ++i) {
            updatedViewObjects = new JSONObject();
            viewObjects = (JSONObject) deploymentTroubleShootViewTemplateArray.get(i);
            String title = (String) viewObjects.get("title");
            Set viewList = getTroubleShootSummaryData(collectionID, loginId, null).keySet();
            if (viewList.contains(title)) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.file_replication_failed") && viewList.contains("dc.pmp.deployment.ts.patch_replication_failed")) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
            if ((title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_server") && (viewList.contains("dc.pmp.deployment.ts.patch_download_failed"))) && !isDSDirectDownloadEnabled) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                fileViewRequried = true;
                viewcount++;
            }
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.file_download_failure") && fileViewRequried && !isDSDirectDownloadEnabled) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_agent") && viewList.contains("dc.pmp.deployment.ts.patch_dl_failed_in_agent")) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
        }
        updatedViews.put("updatedDeploymentTroubleShootViewtemplate",updatedDeploymentTroubleShootViewTemplate);
        updatedViews.put("viewCount",viewcount);
        return updatedViews;
    }

    private HashMap getApplicableViewsForDeploymentTSXlxs(JSONObject deploymentTroubleShootViewTemplate , Long collectionID, Long loginId, HashMap applicableViewNameandTitle, HashMap orderData, Integer iterator){

        Set viewList = getTroubleShootSummaryData(collectionID, loginId, null).keySet();
        JSONArray deploymentTroubleShootViewTemplateArray = (JSONArray)deploymentTroubleShootViewTemplate.get("templates");
        boolean isDSDirectDownloadEnabled =PatchUtil.getInstance().isDSDirectDownloadEnabled();
        String viewTitle = "";


        for (int i = 0; i < deploymentTroubleShootViewTemplateArray.size(); i++) {
            JSONObject viewObjects = (JSONObject) deploymentTroubleShootViewTemplateArray.get(i);
            String title = (String) viewObjects.get("title");
            if (viewList.contains(title)) {
                JSONArray templatesArray = (JSONArray) viewObjects.get("templates");
                JSONObject template = (JSONObject) templatesArray.get(0);
                JSONObject data = (JSONObject) template.get("data");
                String viewName = (String) data.get("viewName");
                applicableViewNameandTitle.put(title, viewName);
                orderData.put(iterator++, title);
                if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_replication_failed")) {
                    viewTitle = "dc.pmp.deployment.ts.file_replication_failed";
                    applicableViewNameandTitle.put( viewTitle, "fileReplicationExportFileView");
                    orderData.put(iterator++, viewTitle);
                }
            }
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_server") && viewList.contains("dc.pmp.deployment.ts.patch_download_failed") && !isDSDirectDownloadEnabled) {
                viewTitle = "dc.pmp.deployment.ts.patch_down_fail_in_server";
                applicableViewNameandTitle.put(viewTitle, "PatchDownloadFailedExportTSView");
                orderData.put(iterator++, viewTitle);
                viewTitle = "dc.pmp.deployment.ts.file_download_failure";
                applicableViewNameandTitle.put(viewTitle, "FileDownloadFailedExportTSView");
                orderData.put(iterator++, viewTitle);
            }
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_agent") && viewList.contains("dc.pmp.deployment.ts.patch_dl_failed_in_agent")) {
                viewTitle = "dc.pmp.deployment.ts.patch_down_fail_in_agent";
                applicableViewNameandTitle.put(viewTitle, "PatchDownloadFailedInAgentExportView");
                orderData.put(iterator++, viewTitle);
            }
        }
        applicableViewNameandTitle.put("orderData", orderData);
        applicableViewNameandTitle.put("iterator", iterator );
        return applicableViewNameandTitle;
    }

    private JSONObject filterTroubleShootCollectionAndSummaryTemplate(JSONObject troubleShootCollectionAndSummaryTemplate , Long collectionID , Long loginId){

        JSONObject updatedtroubleShootCollectionAndSummaryTemplate = new JSONObject();
        updatedtroubleShootCollectionAndSummaryTemplate.put( "templateName", troubleShootCollectionAndSummaryTemplate.get("templateName"));
        updatedtroubleShootCollectionAndSummaryTemplate.put( "title", troubleShootCollectionAndSummaryTemplate.get("title"));
        JSONArray troubleShootCollectionAndSummaryTemplateArray = (JSONArray)troubleShootCollectionAndSummaryTemplate.get("templates");
        String preDeploymentTSIssues = (String) getTroubleShootCategoryData(collectionID, loginId).get(I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]));
        String postDeploymentTSIssues = (String) getTroubleShootCategoryData(collectionID, loginId).get(I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]));
        String title =null;
        JSONArray updatedTroubleShootCollectionAndSummaryTemplateArray = new JSONArray();

                updatedTroubleShootCollectionAndSummaryTemplateArray.add(troubleShootCollectionAndSummaryTemplateArray.get(0));
        for (int i = 1; i < troubleShootCollectionAndSummaryTemplateArray.size();i++) {

            JSONObject preDeploymentObject = (JSONObject)troubleShootCollectionAndSummaryTemplateArray.get(i);
            title = (String) preDeploymentObject.get("title");
            if(title.equalsIgnoreCase("dc.patch.troubleshoot.pre_deployment") && preDeploymentTSIssues != null){
                updatedTroubleShootCollectionAndSummaryTemplateArray.add(troubleShootCollectionAndSummaryTemplateArray.get(i));
            }
            if(title.equalsIgnoreCase("dc.patch.troubleshoot.post_deployment") && postDeploymentTSIssues != null){
                updatedTroubleShootCollectionAndSummaryTemplateArray.add(troubleShootCollectionAndSummaryTemplateArray.get(i));
            }
        }
        updatedtroubleShootCollectionAndSummaryTemplate.put( "templates", updatedTroubleShootCollectionAndSummaryTemplateArray);
        return updatedtroubleShootCollectionAndSummaryTemplate;

    }

    public static HashMap getTroubleShootExportStatus(Long collectionID, List<Long> generationIDs, DCUser dcUser) throws Exception {
        HashMap troubleShootExportStatusData =new HashMap();
        ArrayList generationDataList =new ArrayList();
        int troubleShootCount = getInstance().getCountForPreDeployment(collectionID, dcUser.getLoginID()) + getInstance().getCountForPostDeployment(collectionID, dcUser.getLoginID());

        if (troubleShootCount!=0) {
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("GeneratedReports"));
            selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[]{"GENERATION_ID"}, new String[]{"GENERATION_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "*"));
            Criteria criteria = new Criteria(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0);
            if(generationIDs != null && !generationIDs.isEmpty()){
                Criteria criteria1 = new Criteria(Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID"), generationIDs.toArray(), 8);
                criteria = criteria.and(criteria1);
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows("GeneratedReports");
            while (iterator.hasNext()) {
                HashMap generationData = new HashMap();
                Row row = (Row) iterator.next();
                Long queryGenerationID = ((Long) row.get("GENERATION_ID")).longValue();
                Long customerID = ((Long) row.get("CUSTOMER_ID")).longValue();
                double progress = (double) row.get("PROGRESS");
                BigDecimal bd = BigDecimal.valueOf(progress).setScale(2, RoundingMode.HALF_UP);
                if (isDeploymentTSExportRecentlyGenerated(queryGenerationID, collectionID, customerID)) {
                    Integer exportStatusId = (Integer) row.get("STATUS_ID");
                    String fileName = (String) row.get("FILE_NAME");
                    fileName = getInstance().getClientFileName(fileName);
                    Double exportProgress = bd.doubleValue();
                    generationData.put("generationId", queryGenerationID.toString());
                    generationData.put("exportStatusId", exportStatusId);
                    generationData.put("exportProgress", exportProgress.toString());
                    generationData.put("displayName", fileName);
                    String reportException = DBCrawlerSyncUtil.getStaticCrawlerParam("reportException");
                    if (generationIDs != null && generationIDs.size() > 0 && exportStatusId.intValue() == 0 && reportException != null && reportException.contains("Configured ports are busy")) {
                        DBCrawlerSyncUtil.deleteStaticCrawlerParam("reportException");
                        throw new Exception(reportException);
                    }
                    generationDataList.add(generationData);
                    logger.log(Level.INFO, "Deployment TS Report=> Generation Id:" + generationIDs +" Export Status:" + exportStatusId+" Export Progress:" + exportProgress);
                }
            }
        }
        troubleShootExportStatusData.put("exportStatus",generationDataList);
        return  troubleShootExportStatusData;
    }

    public static void initiateXLSXGeneration( Long generationId, Long collectionID , Long reportID,Long customerID,Long userID,  DeploymentTSReportStatus deploymentTSReportStatus) throws Exception {
        DeploymentTSExportAsExcel exportAsExcel = new DeploymentTSExportAsExcel();
        logger.log(Level.INFO, "Deployment TS Report=> XLSX generation started.....");
        try {
            long startTime = PatchUtil.getInstance().getTimeInMillieseconds();

            String reportOutPath = getInstance().getDeploymentTSReportOutPath(customerID, collectionID);

            DataObject generatedReportsDO = PersistenceUtil.getGeneratedReportsDO(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), generationId, 0));
            String fileName = (String) PersistenceUtil.getGeneratedFileNames(generatedReportsDO).get(0);
            String outputFilePath = reportOutPath + File.separator + fileName;
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            HashMap sheetMetaData = new HashMap();
            DataObject reportToPdfDO = PersistenceUtil.getReportToPdfDO(PersistenceUtil.getReportToPdfIDCriteria(reportID));
            String reportJSONFilePath = PersistenceUtil.getJSONFilePath(reportToPdfDO);
            HashMap reportJSON = FileAccessUtil.secureReadJSON(ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + reportJSONFilePath);
            JSONArray templates = (JSONArray) reportJSON.get("templates");
            JSONObject preDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(3);
            HashMap applicableViews = new HashMap();
            HashMap orderData = new HashMap();
            Integer iterator = 1;
            applicableViews = getInstance().getApplicableViewsForDeploymentTSXlxs(preDeploymentTroubleShootViewTemplate, collectionID, loginId, applicableViews,orderData ,iterator);
            JSONObject postDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(4);
            iterator = (Integer)applicableViews.get("iterator");
            applicableViews = getInstance().getApplicableViewsForDeploymentTSXlxs(postDeploymentTroubleShootViewTemplate,collectionID, loginId, applicableViews,orderData ,iterator);
            Integer sectionCount =2+orderData.size();
            logger.log(Level.INFO, "Deployment TS Report=> Generation Id [" + generationId +"] Section Count: " + sectionCount);
            deploymentTSReportStatus.setSectionValue(sectionCount);

            sheetMetaData.put("generatedPDF", fileName);
            sheetMetaData.put("startTime", startTime);
            sheetMetaData.put("customerID", customerID);
            sheetMetaData.put("userID", userID);
            sheetMetaData.put("collectionID", collectionID);
            sheetMetaData.put("reportID", reportID);
            sheetMetaData.put("isScheduled", false);

            exportAsExcel.preProcessingXslx();
            HashMap summaryDataProperties = new HashMap();
            summaryDataProperties.put("collectionID", collectionID);
            summaryDataProperties.put("loginID",loginId);
            exportAsExcel.initiateSummaryDataSheet("Deployment Trouble Shoot Summary Data(Temporary Title)");
            exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"collectionData");
            exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"categoryData");
            String preDeploymentCount = String.valueOf(getInstance().getCountForPreDeployment(collectionID, loginId));
            String postDeploymentCount =  String.valueOf(getInstance().getCountForPostDeployment(collectionID, loginId));
            if(!(preDeploymentCount.equalsIgnoreCase("0"))){
                exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"preDeploymentSummaryData");
            }
            if(!(postDeploymentCount.equalsIgnoreCase("0"))){
                exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"postDeploymentSummaryData");
            }

            deploymentTSReportStatus.updateGeneratedReportProgress();

            for (int i = 1; i <= orderData.size(); i++) {
                String sheetName = (String) orderData.get(i);
                HashMap properties = new HashMap();
                properties.put("collectionID", collectionID);
                properties.put("viewName", applicableViews.get(sheetName));
                properties.put("sheetName",sheetName);
                properties.put("customerID",customerID);
                exportAsExcel.renderDeploymentTSViewXlsx(properties);
                deploymentTSReportStatus.updateGeneratedReportProgress();
            }
            exportAsExcel.writeSheetToOutPutStream(outputFilePath);

            HashMap successStatusUpdate = new HashMap();
            successStatusUpdate.put("endTime",PatchUtil.getInstance().getTimeInMillieseconds());
            deploymentTSReportStatus.updateGeneratedReportProgress();
            deploymentTSReportStatus.updateGeneratedReportStatusAsSuccess(successStatusUpdate);
            logger.log(Level.INFO, "Deployment TS Report=> XLSX generation completed.....");
        }catch (Exception e){
            HashMap failureStatusUpdate = new HashMap();
            failureStatusUpdate.put("endTime",PatchUtil.getInstance().getTimeInMillieseconds());
            deploymentTSReportStatus.updateGeneratedReportStatusAsFailed(failureStatusUpdate);
            logger.log(Level.WARNING, "Exception while generating  Deployment Troubleshoot Xlxs document", (Throwable)e);
            throw new RuntimeException(e);
        }finally {

            getInstance().deleteDeploymentTSExpiredFilesInLocationAndDB(collectionID);
            exportAsExcel.postProcessingXslx();

        }

    }

    public void deleteDeploymentTSExportFilesInLocationAndDB(HashMap<Long,String> filesToDelete ,Long collectionID) {
        Long customerId = -1L;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            String deleteFileLocation = "";
            String deleteFilePath =null;
            ArrayList deleteGenerationIdList =new ArrayList();
            String fileName ="";
            String fileDeleteMessage="";
            for (Long generationId : filesToDelete.keySet()) {
                try {
                    DMDataSetWrapper generatedReportsDM = getGeneratedreportsData(generationId);

                    if (generatedReportsDM.next()) {
                        customerId = (Long) generatedReportsDM.getValue("CUSTOMER_ID");
                        fileName = (String) generatedReportsDM.getValue("FILE_NAME");
                        deleteFileLocation = getInstance().getDeploymentTSReportOutPath(customerId, collectionID);
                    }

                    deleteFilePath = deleteFileLocation + File.separator + filesToDelete.get(generationId);
                    try {
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(deleteFilePath);
                        File deleteFileFolder = new File(deleteFileLocation);
                        if (deleteFileFolder.isDirectory() && deleteFileFolder.list().length <= 0) {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(deleteFileLocation);
                        }
                    } catch (NullPointerException nullPointerException) {
                        logger.log(Level.INFO, "Deployment TS Report=> No File available to delete", nullPointerException);
                    }
                    deleteGenerationIdList.add(generationId);
                    fileName = getInstance().getClientFileName(fileName);
                    fileDeleteMessage = I18N.getMsg("dc.patch.deployment.export.delete_success", new Object[]{fileName});
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", (String)null, fileDeleteMessage, (String)null, true, customerId);
                }catch (Exception e){
                    logger.log(Level.WARNING, "Exception while deleting DeploymentTSExpiredFiles", e);
                    fileDeleteMessage = I18N.getMsg("dc.patch.deployment.export.delete_failure", new Object[]{fileName});
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", (String)null, fileDeleteMessage, (String)null, true, customerId);
                }
            }
            DataAccess.delete("GeneratedReports",(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), deleteGenerationIdList.toArray(), 8)));

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting DeploymentTSExpiredFiles", e);
            dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", (String)null, "dc.patch.deployment.export.delete_failed", (String)null, true, customerId);
        }
    }

    public void deleteDeploymentTSExpiredFilesInLocationAndDB(Long collectionID) throws Exception {
        HashMap<Long,String> filesToDelete = getDeploymentTSFilesToDeleteHCMap(collectionID);
        getInstance().deleteDeploymentTSExportFilesInLocationAndDB(filesToDelete,collectionID);
     }

    public void deleteDeploymentTSExportData(Long collectionID) throws Exception {
        HashMap<Long,String> filesToDelete = getDeploymentTSFilesToDeleteMap(collectionID);
        getInstance().deleteDeploymentTSExportFilesInLocationAndDB(filesToDelete,collectionID);
    }

    public HashMap<Long,String> getDeploymentTSFilesToDeleteMap(Long collectionID) throws Exception {

        HashMap filesToDelete = new HashMap();
        DMDataSetWrapper dmDataSetWrapper;
        dmDataSetWrapper = getGeneratedreportsDataForCollectionID(collectionID);
        while (dmDataSetWrapper.next()) {
               filesToDelete.put(dmDataSetWrapper.getValue("GENERATION_ID"),dmDataSetWrapper.getValue("FILE_NAME"));
        }
        return filesToDelete;
    }

    /*
     * Helpers for deployment troubleshooting exports. A GeneratedReports row is tied to its collection
     * through GeneratedReportsToCollection by GENERATION_ID. Every query here uses an inner join, so a
     * report with no mapping row is never seen.
     */
    // HashMap 'filesToDelete' has an entry with Key=generationID Value=fileName
    public HashMap getDeploymentTSFilesToDeleteHCMap(Long collectionID) throws Exception {

        HashMap filesToDelete = new HashMap();
        Long currentTime = PatchUtil.getInstance().getTimeInMillieseconds();

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
        subQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("GeneratedReports", "END_TIME"), currentTime, 6);

        //Columns to select only columns that are required for deletion. 
        criteria = criteria.and(new Criteria(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0));
        Column customerId = Column.getColumn("GeneratedReports", "CUSTOMER_ID", "CUSTOMER_ID");
        subQuery.addSelectColumn(customerId);
        Column collectionId = Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID", "COLLECTION_ID");
        subQuery.addSelectColumn(collectionId);
        Column countColumn = Column.getColumn("GeneratedReports", "GENERATION_ID").count();
        countColumn.setColumnAlias("COUNT");
        subQuery.addSelectColumn(countColumn);
        subQuery.setCriteria(criteria);
        List groupBylist = new ArrayList();
        groupBylist.add(customerId);
        groupBylist.add(collectionId);
        GroupByClause groupByClause = new GroupByClause(groupBylist);
        subQuery.setGroupByClause(groupByClause);

        DerivedTable derivedTable = new DerivedTable("COUNTTABLE", subQuery);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReportsToCollection"));
        Criteria criteria3 = new Criteria(new Column("GeneratedReportsToCollection", "COLLECTION_ID"), new Column(derivedTable.getTableAlias(), "COLLECTION_ID"), 0);
        criteria3 = criteria3.and(new Criteria(new Column("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0));
        selectQuery.addJoin(new Join(Table.getTable("GeneratedReportsToCollection"), derivedTable, criteria3, Join.INNER_JOIN));

        Criteria criteria2 = new Criteria(new Column(derivedTable.getTableAlias(), "CUSTOMER_ID"), new Column("GeneratedReports", "CUSTOMER_ID"), 0);
        criteria2 = criteria2.and(new Criteria(new Column("GeneratedReportsToCollection", "GENERATION_ID"), new Column("GeneratedReports", "GENERATION_ID"), 0));
        criteria2 = criteria2.and(new Criteria(new Column(derivedTable.getTableAlias(), "COUNT"), new Column("GeneratedReports", "HISTORY_COUNT"), 5));
        selectQuery.addJoin(new Join(derivedTable.getTableAlias(), "GeneratedReports", criteria2, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "FILE_NAME", "FILE_NAME"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "GENERATION_ID", "GENERATION_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "USER_ID", "USER_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "CUSTOMER_ID", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReportsToCollection", "COLLECTION_ID", "COLLECTION_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "HISTORY_COUNT"));

        SortColumn sortColumn = new SortColumn(new Column("GeneratedReports", "END_TIME"), false);
        selectQuery.addSortColumn(sortColumn);

        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        logger.log(Level.INFO, "Delete Query for DeploymentTSExport Expired Files " + RelationalAPI.getInstance().getSelectSQL(selectQuery).toString());
        Integer iterator = 0; //init of iterator
        while (dmDataSetWrapper.next()) {
            Integer limit = (Integer) dmDataSetWrapper.getValue("HISTORY_COUNT");

            //Each iteration of Dataset have records in order based on the limit. Initial limit records are to be retained.
            iterator++; //iterator is incremented
            if (iterator > limit) {
                filesToDelete.put(dmDataSetWrapper.getValue("GENERATION_ID"), dmDataSetWrapper.getValue("FILE_NAME")); //add values
            }
        }
        return filesToDelete;
    }

    //Clean up older deployment tsreports
    public static void monthlyCleanUpForDeploymentTSExport() {
        logger.log(Level.INFO, "Deployment TroubleShoot Monthly Clean Up Initiated");
        Long customerId = -1L;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            Long timeCalculation = (PatchUtil.getInstance().getTimeInMillieseconds()) - DeploymentTSConstants.MONTH_IN_MILLISECONDS;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
            selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
            //Criteria - reports older than a month
            selectQuery.setCriteria(new Criteria(new Column("GeneratedReports", "END_TIME"), timeCalculation, 6));
            selectQuery.addSelectColumn(new Column("GeneratedReports", "*"));
            selectQuery.addSelectColumn(new Column("GeneratedReportsToCollection", "*"));
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            ArrayList deleteGenerationIDList = new ArrayList();
            ArrayList deleteGenerationNameList = new ArrayList();
            while (dmDataSetWrapper.next()) {
                String fileName = "";
                String monthlyCleanUpMessage = "";
                try {
                    Long collectionID = (Long) dmDataSetWrapper.getValue("COLLECTION_ID");
                    customerId = (Long) dmDataSetWrapper.getValue("CUSTOMER_ID");
                    fileName = (String) dmDataSetWrapper.getValue("FILE_NAME");
                    Long generationID = (Long) dmDataSetWrapper.getValue("GENERATION_ID");
                    String deleteFileLocation = getInstance().getDeploymentTSReportOutPath(customerId, collectionID);
                    String deleteFilePath = deleteFileLocation + File.separator + fileName;
                    try {
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(deleteFilePath);

                        File deleteFileFolder = new File(deleteFileLocation);
                        if (deleteFileFolder.isDirectory() && deleteFileFolder.list().length <= 0) {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(deleteFileLocation);
                        }

                    } catch (NullPointerException nullPointerException) {
                        logger.log(Level.INFO, "Deployment TS Report=> No File available to delete", nullPointerException);
                    }
                    deleteGenerationIDList.add(generationID);
                    fileName = getInstance().getClientFileName(fileName);
                    deleteGenerationNameList.add(fileName);
                    logger.log(Level.INFO, "Deleted Export in monthly clean Generation Id: " + generationID);
                    monthlyCleanUpMessage = I18N.getMsg("dc.patch.deployment.export.mon_cleanup_success", new Object[] { fileName });
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", null, monthlyCleanUpMessage, null, true, customerId);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception monthly cleanup of deploymentTSExports", e);
                    monthlyCleanUpMessage = I18N.getMsg("dc.patch.deployment.export.mon_cleanup_failure", new Object[] { fileName });
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", null, monthlyCleanUpMessage, null, true, customerId);
                }
            }
            DataAccess.delete("GeneratedReports", new Criteria(new Column("GeneratedReports", "GENERATION_ID"), deleteGenerationIDList.toArray(), 8));
            logger.log(Level.INFO, "Deployment TS Monthly Clean Up Completed ");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception monthly cleanup of deploymentTSExports", e);
            dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", null, "dc.patch.deployment.export.mon_cleanup_failed", null, true, customerId);
        }

    }

    public String getDeploymentTSReportOutPath(Long customerID, Long collectionID) throws ReportException {
        String reportOutPath = ReportUtils.getAbsoluteHomeDir() + File.separator + "server_process" + File.separator + "vmdr" + File.separator + "files" + File.separator + customerID + File.separator + "DeploymentTS"; //No I18N

        if (CustomerInfoUtil.isSAS()) {
            reportOutPath = "server-data" + File.separator + customerID;
        }
        if (ApiFactoryProvider.getFileAccessAPI().createDirectory(reportOutPath)) {
            logger.log(Level.INFO, "Created directory", new Object[] { reportOutPath });
        } else {
            logger.log(Level.INFO, "Directory already present or error in creating directory", new Object[] { reportOutPath });
        }
        reportOutPath += File.separator + collectionID;
        logger.log(Level.INFO, "Deployment Troubleshoot Report generated output server Path: " + reportOutPath);
        return reportOutPath;

    }

    public DMDataSetWrapper getGeneratedreportsData(Long generationID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
        selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), generationID, 0));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "FILE_NAME"));
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        return dmDataSetWrapper;
    }

    public DMDataSetWrapper getGeneratedreportsDataForCollectionID(Long collectionID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
        selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "*"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReportsToCollection", "*"));
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        return dmDataSetWrapper;
    }

    public void reinitDeploymentTSExport() {
        try {
            logger.log(Level.INFO, "Reinit of deploymentTSExports started");
            DMDataSetWrapper dmDataSetWrapper = getInprogressGeneratedReports();
            ArrayList deleteGeneratedIdList = new ArrayList();
            while (dmDataSetWrapper.next()) {
                Long collectionID = (Long) dmDataSetWrapper.getValue("COLLECTION_ID");
                Long customerId = (Long) dmDataSetWrapper.getValue("CUSTOMER_ID");
                Long userId = (Long) dmDataSetWrapper.getValue("USER_ID");
                String fileName = (String) dmDataSetWrapper.getValue("FILE_NAME");
                Long generationID = (Long) dmDataSetWrapper.getValue("GENERATION_ID");
                int reportID = (Integer) dmDataSetWrapper.getValue("REPORT_ID");
                //Stuck entries are deleted after the loop
                deleteGeneratedIdList.add(generationID);
                Long reportIDLong = (long) reportID;
                Integer reportFormat = -1;
                if ((fileName.split("\\."))[1].equalsIgnoreCase("xlsx")) {
                    reportFormat = 3;
                }
                if ((fileName.split("\\."))[1].equalsIgnoreCase("pdf")) {
                    reportFormat = 1;
                }

                if (reportID == 911000) {
                    DeploymentTSReportStatus deploymentTSReportStatus = new DeploymentTSReportStatus();
                    Properties properties = new Properties();
                    properties.put("reportID", reportIDLong);
                    properties.put("customerID", customerId);
                    properties.put("userID", userId);
                    properties.put("collectionID", collectionID);
                    properties.put("reportFormat", reportFormat);
                    properties.put("deploymentTSReportStatus", deploymentTSReportStatus);
                    HashMap taskMapInfo = new HashMap();
                    taskMapInfo.put("schedulerTime", System.currentTimeMillis());
                    HashMap generationData = getInstance().generateGenerationId(properties);
                    Long newGenerationID = (Long) generationData.get("generationIdLong");

                    if (generationData == null || generationData.isEmpty()) {
                        HashMap generatedReportsDetails = new HashMap();
                        long endTime =  System.currentTimeMillis();
                        generatedReportsDetails.put("endTime", endTime);
                        deploymentTSReportStatus.updateGeneratedReportStatusAsFailed(generatedReportsDetails);
                        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.patch.report_id_is_not_applicable", new String[0]);
                    }
                    properties.put("generationId", generationData.get("generationIdLong"));

                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.DeploymentTSSummaryExportTask", taskMapInfo,
                            properties, "patchPool");
                    logger.log(Level.INFO, "Reinitialization of deploymentTSExports triggerd for generation Id: " + generationID +"with new generation Id: " + newGenerationID);
                }
            }
            DataAccess.delete("GeneratedReports", new Criteria(new Column("GeneratedReports", "GENERATION_ID"), deleteGeneratedIdList.toArray(), 8));
            logger.log(Level.INFO, "Report with generation IDs : " + deleteGeneratedIdList + " stuck at in progress are deleted ");
            logger.log(Level.INFO, "Reinit of deploymentTSExports completed");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while reinitiating inprogress export generation during start up", e);
        }
    }

    public DMDataSetWrapper getInprogressGeneratedReports() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));

        Column generationId = Column.getColumn("GeneratedReports", "GENERATION_ID");
        Column generationId1 = Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID");
        Criteria crit0 = new Criteria(generationId, generationId1, 0);
        Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, Join.INNER_JOIN);

        selectQuery.addJoin(join0);
        Column col0 = Column.getColumn("GeneratedReports", "*");
        selectQuery.addSelectColumn(col0);
        Column col1 = Column.getColumn("GeneratedReportsToCollection", "*");
        selectQuery.addSelectColumn(col1);
        Column statusId = Column.getColumn("GeneratedReports", "STATUS_ID");
        Criteria crit1 = new Criteria(statusId, Integer.valueOf(2), 0);
        Column progress = Column.getColumn("GeneratedReports", "PROGRESS");
        Criteria crit2 = new Criteria(progress, Integer.valueOf(100), 7);
        Criteria crit3 = new Criteria(progress, Integer.valueOf(-1), 1);
        selectQuery.setCriteria(crit1.and(crit2).and(crit3));

        logger.log(Level.INFO, "In progress stuck reports  query:" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        return DMDataSetWrapper.executeQuery(selectQuery);
    }

    public Boolean isDeploymentTSExportInprogress(Properties reportProperties) throws Exception {
        Long reportId = (Long) reportProperties.get("reportID");
        Long customerID = (Long) reportProperties.get("customerID");
        Long collectionID = (Long) reportProperties.get("collectionID");

        Integer status = Integer.valueOf(2);
        Long progress = Long.valueOf(100L);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));

        Column generationId = Column.getColumn("GeneratedReports", "GENERATION_ID");
        Column generationId1 = Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID");
        Criteria crit0 = new Criteria(generationId, generationId1, 0);
        Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, Join.INNER_JOIN);

        selectQuery.addJoin(join0);
        Column col0 = Column.getColumn("GeneratedReports", "*");
        selectQuery.addSelectColumn(col0);
        Column col1 = Column.getColumn("GeneratedReportsToCollection", "*");
        selectQuery.addSelectColumn(col1);
        Column reportIdCol = Column.getColumn("GeneratedReports", "REPORT_ID");
        Criteria crit1 = new Criteria(reportIdCol, reportId, 0);
        Column customerId = Column.getColumn("GeneratedReports", "CUSTOMER_ID");
        Criteria crit3 = new Criteria(customerId, customerID, 0);
        Column statusId = Column.getColumn("GeneratedReports", "STATUS_ID");
        Criteria crit4 = new Criteria(statusId, status, 0);
        Column progressCol = Column.getColumn("GeneratedReports", "PROGRESS");
        Criteria crit5 = new Criteria(progressCol, progress, 1);
        Column collectionIDCol = Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID");
        Criteria crit6 = new Criteria(collectionIDCol, collectionID, 0);

        selectQuery.setCriteria(crit1.and(crit3).and(crit4).and(crit5).and(crit6));
        return DMDataSetWrapper.executeQuery(selectQuery).next();
    }

    public static HashMap getTroubleShootExportLists(Long collectionID, DCUser dcUser) throws Exception {
        int troubleShootCount = getInstance().getCountForPreDeployment(collectionID, dcUser.getLoginID()) + getInstance().getCountForPostDeployment(collectionID, dcUser.getLoginID());
        HashMap troubleShootExportListData = new HashMap<>();
        ArrayList generationDataList = new ArrayList<>();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        int historyCount = -1;
        if (customerId == null || customerId <= 0L) {
            throw new Exception("Customer id is not valid");
        }
        if (troubleShootCount != 0) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
                selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[]{"GENERATION_ID"}, new String[]{"GENERATION_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "*"));
                Criteria criteria = new Criteria(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0);
                Column customerIdCol = Column.getColumn("GeneratedReports", "CUSTOMER_ID");
                Criteria crit3 = new Criteria(customerIdCol, customerId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("GeneratedReports", "STATUS_ID"), new int[]{1, 0}, 8));
                selectQuery.setCriteria(criteria.and(crit3));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("GeneratedReports", "END_TIME"), false));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("GeneratedReports");
                    Long generationID = null;
                    while (iterator.hasNext()) {
                        HashMap generationData = new HashMap<>();
                        Row row = (Row) iterator.next();
                        TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone((Long) row.get("CUSTOMER_ID"));
                        generationID = ((Long) row.get("GENERATION_ID")).longValue();
                        Long userID = ((Long) row.get("USER_ID")).longValue();
                        Long customerID = ((Long) row.get("CUSTOMER_ID")).longValue();
                        Integer exportStatusId = (Integer) row.get("STATUS_ID");
                        String fileName = (String) row.get("FILE_NAME");
                        fileName = getInstance().getClientFileName(fileName);
                        String userName = SYMClientUtil.getUserNameforUserID(userID);
                        generationData.put("generationId", generationID.toString());
                        generationData.put("displayName", fileName);
                        generationData.put("generatedTime", getDateFromMillisecond((Long)row.get("END_TIME"), dcUser.getTimeFormat(), timezone));
                        generationData.put("recentlyGenerated", isDeploymentTSExportRecentlyGenerated(generationID, collectionID, customerID));
                        generationData.put("exportStatusId", exportStatusId);
                        generationData.put("userName", userName);
                        generationDataList.add(generationData);

                        // Updating the IS_RECENTLY_GENERATED as false
                        if (generationID != null) {
                            updateDeploymentTSExportRecentlyGenerated(generationID, true, false);
                        }
                    }
                    Row row = dataObject.getFirstRow("GeneratedReports");
                    historyCount = (Integer) row.get("HISTORY_COUNT");
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while getting the list generated reports", e);
            }
        }
        troubleShootExportListData.put("exportList", generationDataList);
        if (historyCount != -1) {
            troubleShootExportListData.put("exportHistoryLimit", historyCount);
        }
        return troubleShootExportListData;
    }

    /**
     * This method is used to update the IS_RECENTLY_GENERATED column in GeneratedReports table
     * 
     * @param generationID
     * @throws ReportException
     */
    private static void updateDeploymentTSExportRecentlyGenerated(Long generationID, Boolean isRecentlyGeneratedCriteria, Boolean isRecentlyGenerated) throws ReportException {
        String methodName = "updateDeploymentTSExportRecentlyGeneratedAsFalse";

        Criteria criteria = new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationID, 0);
        Criteria criteria1 = new Criteria(Column.getColumn("GeneratedReports", "IS_RECENTLY_GENERATED"), isRecentlyGeneratedCriteria, 0);
        Criteria criteria2 = new Criteria(Column.getColumn("GeneratedReports", "STATUS_ID"), new int[]{1, 0}, 8);

        try {
            criteria = criteria.and(criteria1).and(criteria2);
            DataObject generatedReportDO = DataAccess.get("GeneratedReports", criteria);
            if (generatedReportDO != null && !generatedReportDO.isEmpty()) {
                Persistence generatedReportPers = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence();
                Row generatedReportRow = generatedReportDO.getFirstRow("GeneratedReports");
                generatedReportRow.set("IS_RECENTLY_GENERATED", isRecentlyGenerated);
                generatedReportDO.updateRow(generatedReportRow);
                generatedReportPers.update(generatedReportDO);
                logger.log(Level.INFO, "Deployment TS Export recently generated updated as " + isRecentlyGenerated + "generation ID" + generationID);
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception Occured in the method" + methodName);
        }
    }

    /**
     * This method is used to identify the deployment troubleshooting exports that is recently generated
     *
     * @param generationID
     * @param collectionId
     * @param customerId
     * @return
     */
    public static Boolean isDeploymentTSExportRecentlyGenerated(Long generationID, Long collectionId, Long customerId) {
        String methodName = "isDeploymentTSExportRecentlyGenerated";
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));
            Column generationId = Column.getColumn("GeneratedReports","GENERATION_ID");
            Column generationId1 = Column.getColumn("GeneratedReportsToCollection","GENERATION_ID");
            Criteria crit0 = new Criteria(generationId, generationId1, 0);
            Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, 2);
            selectQuery.addJoin(join0);
            selectQuery.addSelectColumn(new Column("GeneratedReports", "*"));
            Column collectionIdCol = Column.getColumn("GeneratedReportsToCollection","COLLECTION_ID");
            Criteria crit1 = new Criteria(collectionIdCol, collectionId, 0);
            Column customerIdCol = Column.getColumn("GeneratedReports","CUSTOMER_ID");
            Criteria crit3 = new Criteria(customerIdCol, customerId, 0);
            Column generationIDCol = Column.getColumn("GeneratedReports","GENERATION_ID");
            Criteria crit4 = new Criteria(generationIDCol, generationID, 0);

            selectQuery.setCriteria(crit1.and(crit3).and(crit4));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Boolean isRecentlyGenerated = (Boolean) dataObject.getFirstRow("GeneratedReports").get("IS_RECENTLY_GENERATED");
                return isRecentlyGenerated;
            }
        } catch(Exception e){
            logger.log(Level.WARNING, "Exception in " + methodName, e);
        }
        return false;
    }

    public static String getDateFromMillisecond(Long timeStamp, String format, TimeZone timezone) {
        String startDate = null;
        try {
            Date date = new Date(timeStamp);
            SimpleDateFormat formatter;
            formatter = new SimpleDateFormat(format);
            if(timezone != null){
                formatter.setTimeZone(timezone);
            }
            startDate = formatter.format(date);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "BillingDateTimeUtils - getDateFromMillisecond : ",exception);
        }
        return startDate;
    }

    public void updateGeneratedReportsHistoryCount(Long collectionID, int newCount) throws Exception {
        DataObject dataObject = getHistoryCountDOForSpecificCollectionID(collectionID);
        Iterator iterator = dataObject.getRows("GeneratedReports");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("HISTORY_COUNT", newCount);
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    public DataObject getHistoryCountDOForSpecificCollectionID(Long collectionID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));
        Column generationid = Column.getColumn("GeneratedReports", "GENERATION_ID");
        Column generationid1 = Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID");
        Criteria crit0 = new Criteria(generationid, generationid1, 0);
        Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, 2);
        selectQuery.addJoin(join0);
        Column col0 = Column.getColumn("GeneratedReports", "*");
        selectQuery.addSelectColumn(col0);
        Column col1 = Column.getColumn("GeneratedReportsToCollection", "*");
        selectQuery.addSelectColumn(col1);
        Column collectionid = Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID");
        Criteria crit1 = new Criteria(collectionid, collectionID, 0);
        selectQuery.setCriteria(crit1);
        return DataAccess.get(selectQuery);
    }

    public HashMap generateGenerationId(Properties properties) {
        HashMap generationData = new HashMap<>();
        String methodName = "getGenerationIDForReport";
        Long generationID = null;
        try {
            HashMap reportDetails = new HashMap<>();
            Long reportID = (Long) properties.get("reportID");
            DataObject reportTemplateDO = PersistenceUtil.getViewParamsDO(PersistenceUtil.getReportIDCriteria(reportID));
            Long startTime = PatchUtil.getInstance().getTimeInMillieseconds();
            String reportName = PersistenceUtil.getReportName(reportTemplateDO);
            int reportFormat = (Integer) properties.get("reportFormat");
            String fileName = "";
            if ((reportFormat == 1) || (reportFormat == 3)) {
                if (reportFormat == 1) {
                    fileName = reportName + "-" + startTime + ".pdf";
                } else if (reportFormat == 3) {
                    fileName = reportName + "-" + startTime + ".xlsx";
                }
            } else {
                logger.log(Level.INFO, "Report format should not be " + reportFormat + "Check method" + methodName);
                throw new RuntimeException();
            }
            int statusId = 2;
            Double progress = 0.0D;
            reportDetails.put("generatedPDF", fileName);
            reportDetails.put("startTime", PatchUtil.getInstance().getTimeInMillieseconds());
            reportDetails.put("customerID", properties.get("customerID"));
            reportDetails.put("userID", properties.get("userID"));
            reportDetails.put("reportID", reportID);
            reportDetails.put("isScheduled", false);
            reportDetails.put("collectionID", properties.get("collectionID"));
            reportDetails.put("statusID", statusId);
            reportDetails.put("progress", progress);
            DeploymentTSReportStatus deploymentTSReportStatus = (DeploymentTSReportStatus) properties.get("deploymentTSReportStatus");
            generationID = deploymentTSReportStatus.addGeneratedReportProgress(reportDetails);
            if(generationID != null) {
                generationData.put("generationId", generationID.toString());
                generationData.put("generationIdLong", generationID);
                generationData.put("exportStatusId", statusId);
                generationData.put("exportProgress", progress.toString());
                generationData.put("displayName", fileName);
            }
            logger.log(Level.INFO, "Generatind ID :" + generationID + "created for Report ID :" + reportID);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while adding entry for Deployment TS Reports in method " + methodName, e);
            throw new RuntimeException(e);
        }
        return generationData;
    }

    public String getClientFileName(String fileName) {
        String postString = fileName.split("-")[1];
        return I18N.getMsg("dc.patch.deployment.ts.report_name", new Object[0]) + postString;
    }

    public static String convertToCamel(String snakeCase) throws Exception{
        snakeCase=snakeCase.toLowerCase();
        StringBuilder stringBuilder = new StringBuilder();
        Boolean capitaliseNextLetter = false;
        String firstlet = String.valueOf(snakeCase.charAt(0)).toUpperCase();
        stringBuilder.append(firstlet);
        for(int i=1;i<snakeCase.length();i++) {
            char curChar = snakeCase.charAt(i);
            if(capitaliseNextLetter == true) {
                curChar = Character.toUpperCase(curChar);
                capitaliseNextLetter = false;
            }
            if(curChar == ' ') {
                capitaliseNextLetter = true;
            }
            if(!capitaliseNextLetter) {
                stringBuilder.append(curChar);
            }
        }
        return stringBuilder.toString();
    }

    public static Object fetchDeploymentTroubleshootViewData(Long collectionID, Long customerID, HashMap troubleshootViewGroupIds, String viewName, Long viewID) throws Exception {
        HashMap params = new HashMap();
        params.put("errorGroupID", troubleshootViewGroupIds.get(viewName).toString());
        params.put("collectionID", collectionID.toString());
        params.put("loginid", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID().toString());
        params.put("exportsettings", 3);
        CustomerInfoThreadLocal.setSummaryPage("false");
        CustomerInfoThreadLocal.setCustomerId(customerID.toString());
        Integer pageLimit = 1000;
        Integer pageNumber = 1;
        String viewData = APIViewJSONUtil.fetchJSON(viewName, null, null, viewID,pageLimit, pageNumber, null, params, null);
        return SyMUtil.convertStringToJSONObject(viewData);
    }

    public List<String> getDSNameExportViews() {
        return Arrays.asList("agentUpgradeFailureView","agentNotInContactView","diskSpacePblmExportView", "dsProblemCompExportView");
    }
}
