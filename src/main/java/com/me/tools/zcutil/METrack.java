package com.me.tools.zcutil;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.metrack.METrackerDiffUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.tools.upload.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The usage-tracking client. ZCScheduler sets up the daily run; each run takes the trackers' data from the
 * product's ZCDataHandler and uploads it with the installation's details. Both come from the tracker's settings,
 * conf/METracking/metrack_config.properties under the server home: data.handler (the handler's class) and
 * upload.url (the tracking service's address). Without an address nothing is sent, and that is logged; with usage
 * tracking turned off (METrackerHandler.getMETrackSettings) a run collects nothing.
 */
public class METrack implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");
    static final String SCHEDULER_NAME = "METrackDataCollectorScheduler";
    static final String SETTINGS_FILE = "metrack_config.properties";

    /**
     * Creates the daily schedule once; a schedule already there is kept as it is.
     */
    public static void ZCScheduler() {
        if (ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(SCHEDULER_NAME) != null) {
            return;
        }
        HashMap<String, String> schedulerProps = new HashMap<String, String>();
        schedulerProps.put("workflowName", SCHEDULER_NAME);
        schedulerProps.put("schedulerName", SCHEDULER_NAME);
        schedulerProps.put("taskName", SCHEDULER_NAME);
        schedulerProps.put("className", METrack.class.getName());
        schedulerProps.put("description", "Gathers the usage-tracking data once a day");
        schedulerProps.put("schType", "Daily");
        schedulerProps.put("time", "02:00:00");
        schedulerProps.put("skip_missed_schedule", "true");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        LOGGER.log(Level.INFO, "METrack data collector scheduled daily");
    }

    @Override
    public void executeTask(Properties taskProps) {
        if (!METrackerHandler.getMETrackSettings()) {
            LOGGER.log(Level.INFO, "Usage tracking is turned off (ME_TRACK_SETTINGS); nothing was collected");
            return;
        }
        String handlerClass = getSettings().getProperty("data.handler", "").trim();
        if (handlerClass.isEmpty()) {
            LOGGER.log(Level.INFO, "No usage data handler is set (data.handler); nothing was collected");
            return;
        }
        try {
            ZCDataHandler handler = (ZCDataHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
            ApplicationData data = handler.uploadData();
            JSONObject payload = new JSONObject();
            payload.put("installation", new JSONObject(handler.getInstallationDetails()));
            payload.put("forms", data.toJSONObject());
            Response response = upload(payload, ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration());
            if (response != null) {
                handler.setResponse(response);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to collect the usage data through " + handlerClass, ex);
        }
    }

    /** The tracker's settings; empty when the file is not there. */
    private static Properties getSettings() {
        return StartupUtil.getProperties(METrackerDiffUtil.getInstance().getMETrackDir() + File.separator + SETTINGS_FILE);
    }

    /**
     * Posts the data as JSON to the tracking service (upload.url), through the proxy where one is set (proxyHost,
     * proxyPort, proxyUser, proxyPass). Answers the service's response; null when no address is set or the service
     * cannot be reached (logged).
     */
    public static Response upload(JSONObject payload, Properties proxyProps) {
        String address = getSettings().getProperty("upload.url", "").trim();
        if (address.isEmpty()) {
            LOGGER.log(Level.INFO, "No tracking service address is set (upload.url); the usage data was not sent");
            return null;
        }
        try {
            URL url = new URL(address);
            String proxyHost = proxyProps == null ? null : proxyProps.getProperty("proxyHost");
            HttpURLConnection connection;
            if (proxyHost != null && !proxyHost.trim().isEmpty()) {
                int proxyPort = Integer.parseInt(proxyProps.getProperty("proxyPort", "80").trim());
                connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost.trim(), proxyPort)));
                String proxyUser = proxyProps.getProperty("proxyUser");
                if (proxyUser != null && !proxyUser.isEmpty()) {
                    String credentials = proxyUser + ":" + proxyProps.getProperty("proxyPass", "");
                    connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                }
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            LOGGER.log(Level.INFO, "Usage data sent to {0}: {1}", new Object[]{address, status});
            return new Response(status, body.toString(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to send the usage data to " + address, ex);
            return null;
        }
    }
}
