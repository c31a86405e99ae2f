package com.me.devicemanagement.onpremise.start.metrack.util;

import com.me.devicemanagement.framework.server.api.EvaluatorAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The evaluation tracker: counts, module by module, the features an evaluating customer uses and the
 * on-demand actions it runs, in bin/TrackTrial.json under the server home ({"module": {"key": count}}).
 */
public class DeviceMgmtEvaluatorUtil implements EvaluatorAPI {

    private static final Logger LOGGER = Logger.getLogger(DeviceMgmtEvaluatorUtil.class.getName());
    private static final Object LOCK = new Object();

    private File getTrackerFile() {
        return new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "TrackTrial.json");
    }

    private JSONObject readTracker() {
        File trackerFile = getTrackerFile();
        try {
            if (trackerFile.isFile()) {
                return new JSONObject(new String(Files.readAllBytes(trackerFile.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + trackerFile, ex);
        }
        return new JSONObject();
    }

    /** The module's counts from the tracker file; empty when it has none. */
    public JSONObject getJSONFromFileForModule(String moduleName) {
        JSONObject tracker = readTracker();
        return tracker.has(moduleName) ? tracker.getJSONObject(moduleName) : new JSONObject();
    }

    /** The ME tracking keys and the modules they summarise; the product names its own. */
    public HashMap<String, String> getMETrackKeyAndModule() {
        return new HashMap<>();
    }

    private void increment(String moduleName, String key, int count) {
        synchronized (LOCK) {
            File trackerFile = getTrackerFile();
            try {
                JSONObject tracker = readTracker();
                JSONObject module = tracker.has(moduleName) ? tracker.getJSONObject(moduleName) : new JSONObject();
                module.put(key, module.optLong(key, 0L) + count);
                tracker.put(moduleName, module);
                trackerFile.getParentFile().mkdirs();
                Files.write(trackerFile.toPath(), tracker.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to count " + moduleName + "." + key + " in " + trackerFile, ex);
            }
        }
    }

    @Override
    public void addOrIncrementClickCountForTrialUsers(String moduleName, String key) {
        addOrIncrementClickCountForTrialUsers(moduleName, key, 1);
    }

    @Override
    public void addOrIncrementClickCountForTrialUsers(String moduleName, String key, int count) {
        if (LicenseProvider.LICENSE_TYPE_TRIAL.equals(LicenseProvider.getInstance().getLicenseType())) {
            increment(moduleName, key, count);
        }
    }

    @Override
    public void addOrIncrementOnDemandActionsCount(String moduleName, String key) {
        increment(moduleName, key, 1);
    }

    /**
     * A promoted licence is evaluated on the days its trial has left: those days while the licence is a
     * trial, nothing otherwise.
     */
    @Override
    public Map getEvaluationDetails() {
        Map<String, Object> details = new HashMap<>();
        LicenseProvider licenseProvider = LicenseProvider.getInstance();
        if (LicenseProvider.LICENSE_TYPE_TRIAL.equals(licenseProvider.getLicenseType())) {
            details.put("evaluationDaysLeft", licenseProvider.getEvaluationDays());
            details.put("isLicensePromoted", true);
        }
        return details;
    }
}
