/*
 * Samples this JVM's CPU use and records sustained high-usage periods, keeping all state in static
 * fields shared by every caller. calculateJvmPercentage takes a 100 ms process-wide sample. When
 * that reaches the configured threshold, it takes a second 100 ms per-thread sample, keeps the
 * five busiest threads and replaces the process figure with the sum of every thread's share.
 * logThreads reads that result, so it must run after calculateJvmPercentage: it tracks how long
 * consecutive peaks last, logs the top threads with stack traces, and sets a back-off time that
 * checkForExecution reads. checkDBForPrevCPUUsage stores the peak as JSON in server parameters
 * when it beats the stored daily or all-time record.
 */
package com.me.galderel.server.task;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HighCPUUsageDetector {

    /**
     * Orders entries by descending percentage, so iteration goes highest first and last() is the
     * lowest kept entry. Equal percentages are ordered by thread id, so both are kept.
     */
    private static final SortedSet<AbstractMap.SimpleEntry<Thread, Float>> threadVsPercentage =
            new TreeSet<>((object1, object2) -> {
                int byValue = Float.compare(object2.getValue(), object1.getValue());
                return byValue != 0 ? byValue : Long.compare(object1.getKey().getId(), object2.getKey().getId());
            });

    /**
     * Latest CPU percentage of the JVM, written by calculateJvmPercentage and read by logThreads;
     * capped at 99 from the process sample or at 100 from the thread sum.
     */
    private static float jvmPercentage;
    /**
     * Highest jvmPercentage seen during the current peak.
     */
    private static float jvmPeakPercentage;

    private static final Logger logger = Logger.getLogger("ThreadStatusLogger");

    /**
     * Minutes since jvmPeakStart, updated from the second consecutive peak call of logThreads
     * onward; 0 outside a peak.
     */
    private static float jvmPeakDurationInMinutes = 0;

    /**
     * Epoch milliseconds at which the current peak began.
     */
    private static long jvmPeakStart;

    /**
     * Epoch milliseconds before which checkForExecution returns false; 0 means no back-off is
     * pending.
     */
    private static long waitTill = 0;

    /**
     * Number of consecutive logThreads calls at or above the threshold; the first call below it
     * resets this to 0.
     */
    private static int numOfPeakCount = 0;

    /**
     * These defaults are replaced on each sample by values from general_properties.conf when that
     * file reads and parses.
     */
    private static Float jvmThresholdPercentage = 60f;

    private static Integer numOfThreadsToDisplay = 5;

    private static Integer executionIntervalDuringPeakInMinutes = 5;

    private static Integer jvmPeakDurationForMETrackingInMinutes = 10;

    private static final String CPU_USAGE_DETAILS = "CPU_Usage_Details";

    private static final String HIGH_CPU_USAGE_DETAILS = "High_CPU_Usage_Details";

    /**
     * In-memory copy of the daily record stored under CPU_Usage_Details; writeDetailsToDB updates
     * it in place.
     */
    private static JSONObject highCpuUsageJSONForToday = new JSONObject();

    /**
     * In-memory copy of the all-time record stored under High_CPU_Usage_Details; writeDetailsToDB
     * also updates this one in place.
     */
    private static JSONObject highestCpuUsageJSON = new JSONObject();

    /**
     * Leaving it empty lets the next reinitializeHighCPUJson call reload the stored daily record
     * from the server parameter.
     */
    public static void resetHighCpuUsageJSONForToday(){
       highCpuUsageJSONForToday = new JSONObject();
    }

    public static void reinitializeHighCPUJson(){
        logger.fine(()->"Reinitializing High CPU Json");
        highestCpuUsageJSON = getAsJSON(HIGH_CPU_USAGE_DETAILS, highestCpuUsageJSON);
        highCpuUsageJSONForToday = getAsJSON(CPU_USAGE_DETAILS, highCpuUsageJSONForToday);
        logger.fine(()->"High CPU Json Reinitialized");
    }

    /**
     * Only a null or empty object is refreshed from the server parameter, so a record already held
     * in memory is never replaced. If the parameter is missing or is not valid JSON, the passed
     * object is returned unchanged, which may be null.
     */
    private static JSONObject getAsJSON(String paramKey, JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() <= 0) {
            String highCpuUsageJSONForTodayStr = SyMUtil.getServerParameter(paramKey);
            if(highCpuUsageJSONForTodayStr != null) {
                try {
                    jsonObject = new JSONObject(highCpuUsageJSONForTodayStr);
                } catch (JSONException e) {
                    logger.log(Level.INFO, "Exception while converting string to JSON", e);
                }
            }
        }
        logger.log(Level.FINE, "Returning JSON Object. JSON Object : {0}", jsonObject);
        return jsonObject;
    }



    /**
     * Stores the current peak when it lasted longer than the daily record, or exactly as long at a
     * higher percentage. For example, 4.0 min against a stored 3.5 min is written, while 4.0 min
     * at 70% against a stored 4.0 min at 75% is not.
     */
    public static void checkDBForPrevCPUUsage() {
        try{
            logger.fine(()->"Checking DB for Previous CPU Usage");
                float prevJvmPeakDurationInMinutes = 0;
                float prevJvmPeakPercentage = 0;
                // With no record yet, both previous values stay 0, so any peak with a positive
                // duration is written.
                if(highCpuUsageJSONForToday.length() > 0){
                    prevJvmPeakDurationInMinutes = Float.parseFloat(highCpuUsageJSONForToday.get("PeakJvmDurationInMinutes").toString());
                    prevJvmPeakPercentage = Float.parseFloat(highCpuUsageJSONForToday.get("JvmPeakPercentage").toString());
                }

                if (prevJvmPeakDurationInMinutes < jvmPeakDurationInMinutes ) {
                    writeDetailsToDB(CPU_USAGE_DETAILS, highCpuUsageJSONForToday);
                } else if(prevJvmPeakDurationInMinutes == jvmPeakDurationInMinutes && jvmPeakPercentage > prevJvmPeakPercentage) {
                    writeDetailsToDB(CPU_USAGE_DETAILS, highCpuUsageJSONForToday);
                }
            } catch (JSONException e) {
            logger.log(Level.INFO, "Caught Exception while inserting into json Object", e);
            writeDetailsToDB(CPU_USAGE_DETAILS, highCpuUsageJSONForToday);
        }
        // Only peaks that lasted at least the tracking duration (10 minutes by default) are
        // compared with the all-time record.
        if (jvmPeakDurationInMinutes >= jvmPeakDurationForMETrackingInMinutes) {
            checkDBForPrevHighestCPUUsage();
        }

    }


    /**
     * Writes the all-time record when today's duration exceeds it. If the all-time object lacks
     * the duration key, get throws and the catch writes the current peak, which seeds the first
     * record.
     */
    private static void checkDBForPrevHighestCPUUsage() {
        try {
            logger.fine(()->"Checking DB for Previous Highest CPU Usage");
            if(highCpuUsageJSONForToday.has("PeakJvmDurationInMinutes") && Float.parseFloat(highCpuUsageJSONForToday.get("PeakJvmDurationInMinutes").toString()) > Float.parseFloat(highestCpuUsageJSON.get("PeakJvmDurationInMinutes").toString())){
                writeDetailsToDB(HIGH_CPU_USAGE_DETAILS, highestCpuUsageJSON);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while accessing server params table High_CPU_Usage_Details key ", e);
            writeDetailsToDB(HIGH_CPU_USAGE_DETAILS, highestCpuUsageJSON);
        }
    }

    /**
     * Overwrites the peak start, duration and percentage in the given object, then stores its
     * string form under paramKey even if a put failed. Numbers keep at most two decimals with a
     * dot, so 3.14159 is stored as "3.14". The start date has its spaces replaced by underscores.
     */
    private static void writeDetailsToDB(String paramKey, JSONObject jsonObject) {
        try{
            logger.fine(()->"Writing Details to DB");
            jsonObject.put("JvmPeakStart", new Date(jvmPeakStart).toString().replace(" ", "_"));
            jsonObject.put("PeakJvmDurationInMinutes",
                    new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(jvmPeakDurationInMinutes).replace(",", "."));
            jsonObject.put("JvmPeakPercentage",
                    new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(jvmPeakPercentage).replace(",", "."));
        }catch (JSONException e) {
            logger.log(Level.WARNING, "Caught Exception While inserting data into Json Object : ", e);
        }
        SyMUtil.updateServerParameter(paramKey, jsonObject.toString());
        logger.log(Level.INFO, "{0} : {1}", new Object[]{paramKey, jsonObject});
    }


    /**
     * The results land in jvmPercentage and threadVsPercentage rather than being returned. The
     * call blocks for about 100 ms, or about 200 ms when the threshold is reached.
     */
    public static void calculateJvmPercentage() {
        logger.fine(()->"Calculating JVM Percentage");
        OperatingSystemMXBean operatingSystemMXBean =
                (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        int availableProcessors = operatingSystemMXBean.getAvailableProcessors();
        long prevUpTime = runtimeMXBean.getUptime();
        long prevProcessCpuTime = operatingSystemMXBean.getProcessCpuTime();
        logger.finest(()->"Available Processors : "+availableProcessors);
        logger.finest(()->"Previous Up Time : "+prevUpTime);
        logger.finest(()->"Previous Process CPU Time : "+prevProcessCpuTime);

        // Marks a peak start before the first peak is counted; logThreads sets it again when it
        // counts that peak.
        if (numOfPeakCount == 0) {
            jvmPeakStart = System.currentTimeMillis();
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "Caught Exception While using Sleep : ", e);
        }
        long upTime = runtimeMXBean.getUptime();
        long processCpuTime = operatingSystemMXBean.getProcessCpuTime();
        long elapsedCpu = processCpuTime - prevProcessCpuTime;
        long elapsedTime = upTime - prevUpTime;

        // CPU time is in nanoseconds and uptime in milliseconds, so dividing by ms times 10,000
        // gives a percentage of all processors: 200,000,000 ns over 100 ms on 4 processors gives
        // 200e6 / (100 * 10,000 * 4) = 50.
        jvmPercentage = Math.min(99, elapsedCpu / (elapsedTime * 10000F * availableProcessors));
        logger.finest(()->"Up Time : "+upTime);
        logger.finest(()->"Process CPU Time : "+processCpuTime);
        logger.finest(()->"Elapsed CPU : "+elapsedCpu);
        logger.finest(()->"Elapsed Time : "+elapsedTime);
        logger.finest(()->"JVM Percentage : "+jvmPercentage);

        // The settings are read after the process sample, so a changed threshold already applies
        // to this sample's check.
        try{
            readNecessaryDataFromFile();
        }catch (Exception e){
            logger.log(Level.INFO, "Caught exception while reading general_properties.conf file ", e);
        }

        if (jvmPercentage >= jvmThresholdPercentage) {
            logger.fine(()->"JVM Percentage is greater than Threshold Percentage. ["+jvmPercentage+"]");
            // Above the threshold, the process figure is discarded and rebuilt from per-thread CPU
            // time.
            jvmPercentage = 0;
            HashMap<Thread, Long> threadVsCpuStart = new HashMap<>();
            HashMap<Thread, Long> threadVsThreadStart = new HashMap<>();
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            threadVsPercentage.clear();
            // Only threads alive at this moment are measured; threads started during the sleep are
            // not counted.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!threadVsCpuStart.containsKey(thread)) {
                    threadVsCpuStart.put(thread, System.nanoTime());
                    threadVsThreadStart.put(thread, threadMXBean.getThreadCpuTime(thread.getId()));
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.log(Level.INFO, "Caught Exception While using Sleep Method ", e);
            }

            for (Thread thread : threadVsCpuStart.keySet()) {
                long cpuElapsedTime = System.nanoTime() - threadVsCpuStart.get(thread);
                long currThreadElapsedTime =
                        threadMXBean.getThreadCpuTime(thread.getId()) - threadVsThreadStart.get(thread);
                // Thread CPU nanoseconds over wall nanoseconds times processors: 50,000,000 ns of
                // CPU in 100,000,000 ns on 4 processors gives 50e6 * 100 / (100e6 * 4) = 12.5. A
                // thread that ended in the meantime reads -1 from getThreadCpuTime, so its value
                // drops to zero or below and the next check skips it.
                Float threadPercentage = currThreadElapsedTime * 100f / ((float) cpuElapsedTime * ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors());
                if (threadPercentage > 0) {
                    // Holds at most five entries. A thread is added while fewer than five are
                    // held, or when it beats the lowest entry, which is then dropped. The limit of
                    // five is fixed here; numOfThreadsToDisplay only limits logging.
                    if (threadVsPercentage.size() < 5 || threadVsPercentage.last().getValue() < threadPercentage) {
                        threadVsPercentage.add(new AbstractMap.SimpleEntry<>(thread, threadPercentage));
                        if(threadVsPercentage.size() > 5) {
                            threadVsPercentage.remove(threadVsPercentage.last());
                        }
                    } 
                    // Every positive thread share counts toward the total, not just the five that
                    // are kept.
                    jvmPercentage += threadPercentage;
                }
            }
            jvmPercentage = Math.min(jvmPercentage, 100);
        }else {
            logger.fine(()->"JVM Percentage is less than Threshold Percentage");
        }
    }


    /**
     * At or above the threshold, this advances the peak state and logs threads from the highest
     * share down. Below the threshold, it resets all peak state.
     */
    public static void logThreads() {
        logger.fine(()->"Logging Threads");
        if (jvmPercentage >= jvmThresholdPercentage) {
            if (numOfPeakCount == 0) {
                jvmPeakStart = System.currentTimeMillis();
                jvmPeakPercentage = 0;
            } else {
                jvmPeakDurationInMinutes = ((System.currentTimeMillis() - jvmPeakStart) / 60000F);
            }
            // From the third consecutive peak call onward, checkForExecution returns false for
            // executionIntervalDuringPeakInMinutes; with the default of 5, waitTill is now plus
            // 300,000 ms.
            if (numOfPeakCount >= 2) {
                waitTill = System.currentTimeMillis() + (60000 * executionIntervalDuringPeakInMinutes);
            }
            numOfPeakCount++;
            logger.warning("Java CPU % : " + new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US))
                    .format(jvmPercentage));
            int countOfThreadsToDisplay = 1;
            for (AbstractMap.SimpleEntry<Thread, Float> entry : threadVsPercentage) {
                Thread thread = entry.getKey();
                logger.info("Thread : " + thread.getName());
                logger.info("Thread Percentage : " + entry.getValue());
                logger.info("Thread ID : " + thread.getId());
                for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
                    logger.info(stackTraceElement.toString());
                }
                // The counter starts at 1, so the loop stops after numOfThreadsToDisplay entries,
                // or sooner when the set holds fewer.
                if (countOfThreadsToDisplay >= numOfThreadsToDisplay) {
                    break;
                }
                countOfThreadsToDisplay++;
            }
        } else {
            if (jvmPercentage > 0) {
                logger.info("Java CPU % : " + new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US))
                        .format(jvmPercentage));
            }
            jvmPeakPercentage = jvmPercentage;
            numOfPeakCount = 0;
            jvmPeakDurationInMinutes = 0;
            waitTill = 0;
        }
        if (jvmPercentage > jvmPeakPercentage) {
            jvmPeakPercentage = jvmPercentage;
        }
    }

    /**
     * Returns true when no back-off is pending or the back-off has expired.
     */
    static boolean checkForExecution() {
        return waitTill <= System.currentTimeMillis();
    }

    /**
     * Returns copyObject unless it is null, in which case targetObject is returned.
     */
    private static Object copyIfNotNull(Object targetObject, Object copyObject) {
        if (copyObject != null) {
            return copyObject;
        }
        return targetObject;
    }


    /**
     * A missing key makes its parse throw before the assignment. Settings read earlier in the
     * method are kept, and later ones keep their previous values. The exception reaches
     * calculateJvmPercentage, which logs it.
     */
    private static void readNecessaryDataFromFile() throws Exception{
        logger.fine(()->"Reading Necessary Data from File");
        // A relative path with backslash separators, resolved against the process working
        // directory.
        String confFileName = "..\\conf\\general_properties.conf";
        Properties properties = FileAccessUtil.readProperties(confFileName);
        jvmThresholdPercentage = (Float) copyIfNotNull(jvmThresholdPercentage,Float.parseFloat(properties.getProperty("jvm_peak_percentage")));
        numOfThreadsToDisplay = (Integer) copyIfNotNull(numOfThreadsToDisplay, Integer.parseInt(properties.getProperty("num_of_threads_to_display")));
        executionIntervalDuringPeakInMinutes = (Integer) copyIfNotNull(executionIntervalDuringPeakInMinutes, Integer.parseInt(properties.getProperty("execution_interval_during_peak_in_minutes")));
        jvmPeakDurationForMETrackingInMinutes = (Integer) copyIfNotNull(executionIntervalDuringPeakInMinutes, Integer.parseInt(properties.getProperty("jvm_peak_duration_for_me_tracking_in_minutes")));
        logger.finest(() -> "JVM Threshold Percentage : "+jvmThresholdPercentage);
        logger.finest(() -> "Number of Threads to Display : "+numOfThreadsToDisplay);
        logger.finest(() -> "Execution Interval During Peak in Minutes : "+executionIntervalDuringPeakInMinutes);
        logger.finest(() -> "JVM Peak Duration for ME Tracking in Minutes : "+jvmPeakDurationForMETrackingInMinutes);
    }

}
