/*
 * Switches nginx debug logging on for a number of days and off again. Each switch writes the flag
 * to websettings, reloads nginx where it is installed, records its state in SyM parameters and
 * updates the usage-tracking data. The enable path also schedules a one-time NginxDebugDisableTask
 * at the computed end time; the disable path removes that task and then zips the logs. Enable,
 * disable, zip and the logger getter are synchronized on the class. Zipping runs only while the
 * stored flag is false, so disable must store false before it zips.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.webserver.nginx.metrack.NginxDebugMETrackData;
import com.me.devicemanagement.onpremise.server.webserver.nginx.metrack.NginxDebugMETrackHandler;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Nginx debug mode: for a number of days nginx writes debug logs (websettings enable.nginx.debug)
 * into logs/nginxdebuglogs; then NginxDebugDisableTask turns it off again. The state is kept in SyM
 * parameters (NGINX_DEBUG_MODE_ENABLE, _DAYS, _ENABLE_TIME, _DISABLE_TIME, _ENABLE_COUNT), and the
 * logs of a finished debug period are zipped into logs/nginxdebuglogsupload (the newest
 * MAX_UPLOAD_ZIPS kept).
 */
public class NginxDebugUtil {

    public static final int DEFAULT_DEBUG_DAYS = 1;
    static final int MAX_UPLOAD_ZIPS = 5;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Created lazily, once, by getNginxDebugLogger.
     */
    private static Logger nginxDebugLogger = null;

    /** The outcome of a switch of debug mode, with the message shown to the user. */
    public enum DebugModeResult {
        ENABLED("Nginx debug mode enabled"),
        ALREADY_ENABLED("Nginx debug mode is already enabled"),
        DISABLED("Nginx debug mode disabled"),
        ALREADY_DISABLED("Nginx debug mode is already disabled"),
        FAILED("Nginx debug mode could not be changed");

        /**
         * The text shown to the user for this outcome.
         */
        private final String message;

        DebugModeResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Logs to logs/nginxdebuglogs/nginxmonitor_N.txt. */
    public static synchronized Logger getNginxDebugLogger() {
        // The field is set before the handler is attached. If the FileHandler fails, the logger is
        // still kept and returned without a file handler, and later calls do not try again.
        if (nginxDebugLogger == null) {
            nginxDebugLogger = Logger.getLogger("NginxDebugLogger");
            try {
                File folder = new File(NginxDebugConstants.NGINX_DEBUG_LOGS_FOLDER_PATH);
                folder.mkdirs();
                // The pattern uses "/" as the path separator, which is why backslashes are
                // replaced. %g with a 5,000,000-byte limit and a count of 2 rotates between
                // nginxmonitor_0.txt and nginxmonitor_1.txt, and append=true keeps earlier content
                // across restarts.
                FileHandler handler = new FileHandler((folder.getPath() + File.separator + "nginxmonitor_%g.txt").replace("\\", "/"), 5000000, 2, true);
                handler.setFormatter(new SimpleFormatter());
                nginxDebugLogger.addHandler(handler);
            } catch (IOException e) {
                nginxDebugLogger.log(Level.WARNING, "Unable to log to the nginx debug logs folder", e);
            }
        }
        return nginxDebugLogger;
    }

    public static boolean isNginxDebugModeEnabled() {
        // parseBoolean answers false for null, so a parameter that was never set reads as
        // disabled.
        return Boolean.parseBoolean(SyMUtil.getSyMParameter(NginxDebugConstants.NGINX_DEBUG_MODE_ENABLE));
    }

    public static DebugModeResult enableNginxDebugMode(NginxDebugEnableMode mode) {
        // Uses DEFAULT_DEBUG_DAYS, so the debug period lasts one day.
        return enableNginxDebugMode(mode, DEFAULT_DEBUG_DAYS);
    }

    /** Turns debug mode on for the days given and schedules it to be turned off. */
    public static synchronized DebugModeResult enableNginxDebugMode(NginxDebugEnableMode mode, int debugDays) {
        // Answers ALREADY_ENABLED without touching the schedule or the stored times, so the
        // current period is not extended.
        if (isNginxDebugModeEnabled()) {
            return DebugModeResult.ALREADY_ENABLED;
        }
        try {
            long now = System.currentTimeMillis();
            // Because debugDays is multiplied by a long, the product is computed in long. For
            // example, 1 day gives now + 86,400,000 ms.
            long disableTime = now + debugDays * DAY_MILLIS;
            // The web server is changed before any parameter is stored; if it throws, the flag
            // stays false and the result is FAILED.
            applyToWebServer(true);
            SyMUtil.updateSyMParameter(NginxDebugConstants.NGINX_DEBUG_MODE_ENABLE, "true");
            SyMUtil.updateSyMParameter(NginxDebugConstants.NGINX_DEBUG_DAYS, String.valueOf(debugDays));
            SyMUtil.updateSyMParameter(NginxDebugConstants.NGINX_DEBUG_ENABLE_TIME, String.valueOf(now));
            SyMUtil.updateSyMParameter(NginxDebugConstants.NGINX_DEBUG_DISABLE_TIME, String.valueOf(disableTime));
            String count = SyMUtil.getSyMParameter(NginxDebugConstants.NGINX_DEBUG_ENABLE_COUNT);
            // No stored count gives 0 + 1 = 1. A stored "4" gives 5. A non-numeric value throws,
            // and the method answers FAILED.
            long enableCount = (count == null ? 0 : Long.parseLong(count)) + 1;
            SyMUtil.updateSyMParameter(NginxDebugConstants.NGINX_DEBUG_ENABLE_COUNT, String.valueOf(enableCount));
            // Schedules the automatic switch-off at the same disableTime that was just stored.
            scheduleDisable(disableTime);
            NginxDebugMETrackData meTrackData = NginxDebugMETrackHandler.getNginxDebugMETrackData();
            meTrackData.setDebugEnabled(true);
            meTrackData.setEnableMode(mode.code);
            meTrackData.setEnableTime(now);
            meTrackData.setDebugDays(debugDays);
            meTrackData.setDebugEnableCount(enableCount);
            NginxDebugMETrackHandler.buildMETrackData(meTrackData);
            getNginxDebugLogger().log(Level.INFO, "Nginx debug mode enabled by {0} for {1} days", new Object[]{mode.enableMode, debugDays});
            return DebugModeResult.ENABLED;
        } catch (Exception e) {
            getNginxDebugLogger().log(Level.SEVERE, "Unable to enable nginx debug mode", e);
            return DebugModeResult.FAILED;
        }
    }

    /** Turns debug mode off and zips the logs it wrote. */
    public static synchronized DebugModeResult disableNginxDebugMode() {
        // Answers ALREADY_DISABLED without zipping or changing the schedule.
        if (!isNginxDebugModeEnabled()) {
            return DebugModeResult.ALREADY_DISABLED;
        }
        try {
            applyToWebServer(false);
            SyMUtil.updateSyMParameter(NginxDebugConstants.NGINX_DEBUG_MODE_ENABLE, "false");
            // Overwrites the planned disable time with the actual time of disabling.
            SyMUtil.updateSyMParameter(NginxDebugConstants.NGINX_DEBUG_DISABLE_TIME, String.valueOf(System.currentTimeMillis()));
            // Removes the pending one-time disable task, so it does not fire after a manual
            // disable.
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(NginxDebugConstants.NGINX_DEBUG_DISABLE_TASK);
            NginxDebugMETrackData meTrackData = NginxDebugMETrackHandler.getNginxDebugMETrackData();
            meTrackData.setDebugEnabled(false);
            NginxDebugMETrackHandler.buildMETrackData(meTrackData);
            // Must come after the flag is stored as false, because
            // zipAndCleanUpNginxDebugLogsFolder returns at once while the flag reads true.
            zipAndCleanUpNginxDebugLogsFolder();
            getNginxDebugLogger().log(Level.INFO, "Nginx debug mode disabled");
            return DebugModeResult.DISABLED;
        } catch (Exception e) {
            getNginxDebugLogger().log(Level.SEVERE, "Unable to disable nginx debug mode", e);
            return DebugModeResult.FAILED;
        }
    }

    /** Records the setting in websettings.conf; nginx, where it is the web server, reads it again. */
    private static void applyToWebServer(boolean enable) throws Exception {
        WebServerUtil.addOrUpdateWebServerProps(NginxDebugConstants.NGINX_DEBUG_SETTINGS_KEY, String.valueOf(enable));
        // Nginx is reloaded only where its home is a directory; otherwise the setting is only
        // recorded in websettings.
        if (new File(NginxServerUtils.getNginxHome()).isDirectory()) {
            NginxServerUtils.reloadNginxServer();
        }
    }

    private static void scheduleDisable(long disableTime) {
        // Removing first leaves at most one pending disable task under this name when the new one
        // is created.
        ApiFactoryProvider.getSchedulerAPI().removeScheduler(NginxDebugConstants.NGINX_DEBUG_DISABLE_TASK);
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("workflowName", NginxDebugConstants.NGINX_DEBUG_DISABLE_TASK);
        props.put("schedulerName", NginxDebugConstants.NGINX_DEBUG_DISABLE_TASK);
        props.put("taskName", NginxDebugConstants.NGINX_DEBUG_DISABLE_TASK);
        props.put("className", NginxDebugDisableTask.class.getName());
        props.put("description", "Turns nginx debug mode off");
        props.put("schType", "Once");
        // Both date and time are formatted in the JVM's default time zone from the same
        // disableTime.
        props.put("date", new SimpleDateFormat("MM/dd/yyyy").format(new Date(disableTime)));
        props.put("time", new SimpleDateFormat("HH:mm:ss").format(new Date(disableTime)));
        props.put("skip_missed_schedule", "false");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(props);
    }

    /**
     * While debug mode is off, the nginx debug logs left in the folder are zipped into the upload
     * folder and removed; only the newest MAX_UPLOAD_ZIPS zips are kept.
     */
    public static synchronized void zipAndCleanUpNginxDebugLogsFolder() {
        // Logs are never moved while debugging is still writing them.
        if (isNginxDebugModeEnabled()) {
            return;
        }
        File folder = new File(NginxDebugConstants.NGINX_DEBUG_LOGS_FOLDER_PATH);
        // Skips the nginxmonitor_ files, so this class's own rotating log is neither zipped nor
        // deleted. listFiles answers null when the folder does not exist.
        File[] logs = folder.listFiles(f -> f.isFile() && !f.getName().startsWith("nginxmonitor_"));
        if (logs == null || logs.length == 0) {
            return;
        }
        File uploadFolder = new File(NginxDebugConstants.NGINX_DEBUG_LOGS_UPLOAD_FOLDER_PATH);
        uploadFolder.mkdirs();
        // The current milliseconds in the name give each zip a distinct, time-ordered name.
        File zip = new File(uploadFolder, "nginxdebuglogs_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (File log : logs) {
                out.putNextEntry(new ZipEntry(log.getName()));
                try (InputStream in = new FileInputStream(log)) {
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            getNginxDebugLogger().log(Level.WARNING, "Unable to zip the nginx debug logs", e);
            zip.delete();
            return;
        }
        // Logs are deleted only after every entry has been written and the stream closed.
        for (File log : logs) {
            log.delete();
        }
        File[] zips = uploadFolder.listFiles(f -> f.getName().startsWith("nginxdebuglogs_") && f.getName().endsWith(".zip"));
        if (zips != null && zips.length > MAX_UPLOAD_ZIPS) {
            // Sorts newest first by last-modified time. For example, with 7 zips, indices 5 and 6
            // (the two oldest) are deleted and 5 remain.
            Arrays.sort(zips, Comparator.comparingLong(File::lastModified).reversed());
            for (int i = MAX_UPLOAD_ZIPS; i < zips.length; i++) {
                zips[i].delete();
            }
        }
    }
}
