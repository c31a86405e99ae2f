/*
 * Measures the server's logs directory by grouping its files on the leading letters of each name,
 * then records file count, total size and time span for each group. monitor runs the steps in
 * order: loadLogFilesInstances lists the directory, calculateSizes groups the files and builds
 * metrics per group, and buildLogStats totals them and keeps the largest groups that pass the
 * configured day and size ranges. Results are held in the state of one lazily created instance and
 * are rebuilt at most once per scheduler interval. getResultJson returns the latest result as JSON
 * and stores it as tracking data.
 */
package com.me.devicemanagement.onpremise.server.logger.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.onpremise.server.logger.entity.FileMetrics;
import com.me.devicemanagement.onpremise.server.logger.entity.LoggerSettings;
import com.me.devicemanagement.onpremise.server.logger.entity.MeTrackDetails;
import com.me.devicemanagement.onpremise.server.logger.entity.Range;
import com.me.devicemanagement.onpremise.server.logger.filter.LogRules;
import com.me.devicemanagement.onpremise.server.logger.utils.UnitConverter;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONObject;

@SuppressWarnings("UnstableApiUsage")
public class LogSizeCalculator {

    private static final Logger LOGGER = ScalabilityUtil.getScalabilityLogger();
    private static final Logger ERROR_LOGGER = ScalabilityUtil.getScalabilityErrorTracker();
    private static final Logger AUDIT_LOGGER = ScalabilityUtil.getScalabilityAuditLogger();
    private static LogSizeCalculator logSizeCalculator;
    private static final String LOGS_DIRECTORY = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "logs";
    private MeTrackDetails meTrackDetails;
    /**
     * Starts at Instant.MIN so the first monitor call passes the interval check and runs the
     * calculation.
     */
    private Instant lastInstant = Instant.MIN;
    private List<File> logFiles;
    private List<FileMetrics> logFileMetrics;
    /**
     * Built while the instance is constructed, so the settings are fixed for the life of the
     * single instance.
     */
    private final LoggerSettings loggerSettings = buildLoggerSettings();

    public static LogSizeCalculator instance() {
        if (null == logSizeCalculator) {
            logSizeCalculator = new LogSizeCalculator();
        }

        return logSizeCalculator;
    }

    private LogSizeCalculator() {
        LOGGER.log(Level.INFO, "LOGS CALCULATOR | LOGGER SETTINGS: {0}", loggerSettings);
    }

    private LoggerSettings buildLoggerSettings() {
        try {
            // getJSONObject throws when there is no logger entry, and a failed Jackson mapping
            // also throws; both cases drop through to the defaults.
            JSONObject logger = FrameworkConfigurations.getFrameworkConfigurations().getJSONObject("logger");
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(logger.toString(), LoggerSettings.class);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, "Exception occurred in build logger settings: ", e);
        }
        return loadDefaultValuesForSettings();
    }

    /**
     * The defaults keep at most 30 groups, use closed ranges 10 to 20 for days and 200 to 500 for
     * size, and run every 3 days.
     */
    private LoggerSettings loadDefaultValuesForSettings() {
        Range daysRange = new Range(10, 20);
        Range sizeRange = new Range(200, 500);

        return new LoggerSettings()
                .setMaximumMeTrackLimit(30)
                .setValidDaysRange(daysRange)
                .setValidSizeRange(sizeRange)
                .setSchedulerDaysInterval(3);
    }

    public void monitor() {
        Instant currentInstant = Instant.now();
        try {

            Duration duration = Duration.between(lastInstant, currentInstant);
            long daysBetweenAlternative = duration.toDays();
            // toDays truncates, so with an interval of 3 a gap of 2 days 23 hours counts as 2 and
            // the call returns here. Returning here also skips the audit duration log below.
            if (daysBetweenAlternative < loggerSettings.getSchedulerDaysInterval()) {
                return;
            }

            LOGGER.log(Level.INFO, "LOGS CALCULATOR | EXECUTING LOGGER SIZE CALCULATION AFTER {0} DAYS FROM THE PREVIOUS EXECUTION.", daysBetweenAlternative);

            loadLogFilesInstances();
            calculateSizes();
            buildLogStats();
            // This line runs only when loading and grouping do not throw, so a failure there is
            // retried on the next call. buildLogStats catches its own errors, so a failure inside
            // it still advances the timestamp.
            lastInstant = currentInstant;
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, "Exception occurred in monitoring loggers: ", e);
        }

        Instant endInstant = Instant.now();
        Duration duration = Duration.between(currentInstant, endInstant);
        long durationMillis = duration.toMillis();
        AUDIT_LOGGER.log(Level.INFO, "LOGS CALCULATOR | EXECUTED DURATION: {0}ms (or) {1}s", new Object[]{durationMillis, UnitConverter.millisecondsToSeconds(durationMillis)});
    }

    public void loadLogFilesInstances() {

        String directoryPath = LOGS_DIRECTORY;
        File directory = new File(directoryPath);
        boolean isValidDirectory = directory.exists() && directory.isDirectory();
        // A missing or non-directory path throws IllegalStateException, which monitor catches,
        // leaving the previous results in place.
        Preconditions.checkState(isValidDirectory, "Logger directory path[" + directoryPath + "] does not exists");

        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error; this check turns that case into a
        // NullPointerException.
        Preconditions.checkNotNull(files, "Logs folder files cannot be null ");
        // Every entry is kept here, subdirectories included; filtering happens in calculateSizes.
        logFiles = Arrays.asList(files);
        LOGGER.log(Level.INFO, "LOGS CALCULATOR | TOTAL AVAILABLE FILES COUNT: {0}", CollectionUtils.size(logFiles));
    }

    private void calculateSizes() {
        // Because the pattern can match zero characters, find() succeeds for every name and
        // returns its leading run of letters, so server0.txt and server1.txt both group as server.
        String patternString = "[a-zA-Z]*";
        Pattern pattern = Pattern.compile(patternString);
        Map<String, List<File>> filesByLogger = new HashMap<>();

        logFiles.stream().filter(LogRules.filterLogFiles())
                .forEach(fileName -> {
                    Matcher matcher = pattern.matcher(fileName.getName());
                    if (matcher.find()) {
                        String matcherText = matcher.group();
                        // putIfAbsent creates each group's list only once, so the get on the next
                        // line always finds a list.
                        filesByLogger.putIfAbsent(matcherText, new ArrayList<>());
                        filesByLogger.get(matcherText).add(fileName);
                    }
                });

        LOGGER.log(Level.INFO, "LOGS CALCULATOR | TOTAL UNIQUE LOGGERS COUNT: {0}", CollectionUtils.size(filesByLogger));

        // Builds one FileMetrics per group. HashMap order is not fixed, so ranking happens later
        // in filterMeTrackLogs.
        logFileMetrics = filesByLogger.entrySet().stream().map(loggerFile -> analyzeFile(loggerFile.getKey(), loggerFile.getValue())).collect(Collectors.toList());
    }

    private FileMetrics analyzeFile(String loggerName, List<File> listOfFiles) {

        FileMetrics fileMetrics = new FileMetrics();
        fileMetrics.setLoggerName(loggerName);
//        calculating count of files per unique logger
        int filesCount = CollectionUtils.size(listOfFiles);
        fileMetrics.setCount(filesCount);

//        calculating total bytes of all logger files combined
        long size = listOfFiles.stream().map(File::length).mapToLong(Long::longValue).sum();
        double sizeInMB = UnitConverter.bytesToMegaBytes(size);
        fileMetrics.setSizeInMB(sizeInMB);

        // Each group holds at least one file, so the sorted list is never empty. Index 0 is the
        // oldest modification time and index count-1 is the newest.
        List<Long> durations = listOfFiles.stream().map(File::lastModified).sorted().collect(Collectors.toList());
//        determines the minimum and maximum logs durations
        long minimum = durations.get(0);
        long maximum = durations.get(filesCount - 1);
        // For example, files last modified 864,000,000 ms apart (ten days) give a span of ten
        // days. A group with a single file gives 0.
        long duration = maximum - minimum;
        long durationInDays = UnitConverter.millisecondsToDays(duration);
        fileMetrics.setTotalLogsDurationInDays(durationInDays);

        LOGGER.log(Level.FINE, "LOGS CALCULATOR | Logger: {0}, sizeInMB: {1}, AVAILABLE DURATION: {2}, FILES COUNT: {3}", new Object[]{loggerName, sizeInMB, durationInDays, filesCount});

        return fileMetrics;
    }

    /**
     * The totals cover every group, while the filtered list keeps only groups that pass both range
     * filters. On an error, meTrackDetails keeps its previous value.
     */
    private void buildLogStats() {

        try {
            double totalSizes = logFileMetrics.stream().mapToDouble(FileMetrics::getSizeInMB).sum();
            int totalFilesCount = logFileMetrics.stream().map(FileMetrics::getCount).mapToInt(Integer::intValue).sum();
            int loggersCount = CollectionUtils.size(logFileMetrics);

            LOGGER.log(Level.INFO, "LOGS CALCULATOR | TOTAL LOG SIZES (static): {0} | TOTAL FILES COUNT (static) {1} | TOTAL LOGGERS COUNT: {2}", new Object[]{totalSizes, totalFilesCount, loggersCount});

            long daysMin = loggerSettings.getValidDaysRange().getMin();
            long daysMax = loggerSettings.getValidDaysRange().getMax();
            // Closed ranges include both ends, so with the defaults both 10 and 20 fall inside the
            // days range.
            com.google.common.collect.Range<Long> validDaysRange = com.google.common.collect.Range.closed(daysMin, daysMax);
            Predicate<FileMetrics> daysFilter = LogRules.daysFilter(validDaysRange);

            double sizeMin = loggerSettings.getValidSizeRange().getMin();
            double sizeMax = loggerSettings.getValidSizeRange().getMax();
            com.google.common.collect.Range<Double> validSizeRange = com.google.common.collect.Range.closed(sizeMin, sizeMax);
            Predicate<FileMetrics> sizeFilter = LogRules.sizeFilter(validSizeRange);

            // filterMeTrackLogs uses this value as the maximum number of groups it returns.
            int maximumDaysLimit = loggerSettings.getMaximumMeTrackLimit();

            List<FileMetrics> filteredLogs = filterMeTrackLogs(maximumDaysLimit, daysFilter, sizeFilter);

            LOGGER.log(Level.INFO, "LOGS CALCULATOR | FILTERED ME TRACK LOGGERS COUNT: {0}", CollectionUtils.size(filteredLogs));

            meTrackDetails = MeTrackDetails.builder()
                    .setTotalSizes(totalSizes).setTotalLoggersCount(loggersCount).setTotalFilesCount(totalFilesCount)
                    .setFilteredFileMetrics(filteredLogs).build();

        } catch (Exception e) {

            ERROR_LOGGER.log(Level.SEVERE, "Exception raised in storing logger details ME Track data ", e);
        }
    }

    @SafeVarargs
    private final List<FileMetrics> filterMeTrackLogs(int maximumDaysLimit, Predicate<FileMetrics>... filters) {
        //Reduces the number of filters to single filter
        Predicate<FileMetrics> reduce = Stream.of(filters).reduce(x -> true, Predicate::and);

        //sorts the matching loggers by size, largest first, up to the limit
        return logFileMetrics.stream().filter(reduce)
                .sorted(Comparator.comparingDouble(FileMetrics::getSizeInMB).reversed())
                .limit(maximumDaysLimit)
                .collect(Collectors.toList());
    }

    public JSONObject getResultJson() {
        JSONObject json = new JSONObject();
        try {
            // When no result exists yet, monitor runs first; otherwise the stored result is
            // returned without recalculating.
            if (null == meTrackDetails) {
                monitor();
            }

            // If monitor could not build a result, meTrackDetails is still null and this call
            // throws. The exception is logged and the empty JSON object is returned without being
            // stored.
            json = meTrackDetails.getJSON();
            json.put("v", 1);
            ScalabilityOnPremiseUtil.storeMETrackData("LoggerDetails", json);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception occurred in calculating logger size: ", e);
        }

        return json;
    }
}
