/*
 * Reads the per-module thresholds and folds them over the licence's modules into one endpoint
 * threshold and one technician threshold. It compares the licence's counts with those and hands
 * the result to the tracking handler before answering. Counts and thresholds that are missing or
 * not numbers become -1, and any negative threshold means no limit, so a missing props file or
 * module list makes the check answer false. Each call reads the file again, so changes to it apply
 * to the next licence checked.
 */
package com.me.devicemanagement.onpremise.server.license.factory.thresholdvalidator;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.license.thresholdvalidator.LicenseThresholdMETrackData;
import com.me.devicemanagement.onpremise.server.license.thresholdvalidator.LicenseThresholdMETrackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks a licence's endpoints and technicians against the thresholds the server is sized for, per licensed
 * module, in conf/license-threshold.props under the server home (keys MODULE.endpointThreshold and
 * MODULE.techThreshold; a module without a key has no threshold). Where several of the licence's modules have a
 * threshold, the lowest governs and its module is the limit module. The outcome is logged and kept as the
 * licence threshold tracking data (LicenseThresholdMETrackHandler); the licence itself is not held back.
 */
public class LicenseThresholdValidatorImpl implements LicenseThresholdValidator {

    private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();

    @Override
    public boolean isLicenseThresholdExceeded(Map<String, Object> licenseScalabilityMap) {
        Properties thresholds = readThresholds();
        Object modules = licenseScalabilityMap.get("moduleComponents");
        // A missing moduleComponents, or one that is not a collection, gives no modules, so no
        // threshold is found and the answer is false.
        Collection<?> moduleNames = modules instanceof Collection ? (Collection<?>) modules : Collections.emptyList();
        LicenseThresholdMETrackData data = new LicenseThresholdMETrackData();
        data.setLicenseAppliedTime(System.currentTimeMillis());
        data.setLicenseAppliedBuildNumber(toInt(SyMUtil.getProductProperty("buildnumber")));
        data.setLicEndpointCount(toLong(licenseScalabilityMap.get("noOfEndPoints")));
        data.setLicTechCount(toLong(licenseScalabilityMap.get("NumberOfTechnicians")));
        for (Object module : moduleNames) {
            long endpointThreshold = toLong(thresholds.getProperty(module + ".endpointThreshold"));
            // A negative current threshold counts as none set yet, and the strict < keeps the
            // first module met on a tie; for example, modules A (500) and B (200) give threshold
            // 200 with B as the limit module.
            if (endpointThreshold >= 0 && (data.getEndpointThreshold() < 0 || endpointThreshold < data.getEndpointThreshold())) {
                data.setEndpointThreshold(endpointThreshold);
                data.setEndpointLimitModule(String.valueOf(module));
            }
            long techThreshold = toLong(thresholds.getProperty(module + ".techThreshold"));
            if (techThreshold >= 0 && (data.getTechThreshold() < 0 || techThreshold < data.getTechThreshold())) {
                data.setTechThreshold(techThreshold);
                data.setTechLimitModule(String.valueOf(module));
            }
        }
        // A count equal to the threshold does not exceed it: with threshold 200, 300 licensed
        // endpoints exceed it and 200 do not; a count of -1 never exceeds.
        boolean endpointsExceeded = data.getEndpointThreshold() >= 0 && data.getLicEndpointCount() > data.getEndpointThreshold();
        boolean techniciansExceeded = data.getTechThreshold() >= 0 && data.getLicTechCount() > data.getTechThreshold();
        data.setThresholdReached(endpointsExceeded || techniciansExceeded);
        // When both counts are exceeded, endpoints is the reason recorded.
        if (endpointsExceeded) {
            data.setFailureReason("endpoints");
        } else if (techniciansExceeded) {
            data.setFailureReason("technicians");
        }
        if (data.isThresholdReached()) {
            // The doubled quote is MessageFormat's escape for one apostrophe.
            SCALABILITY_LOGGER.log(Level.WARNING, "Licence of {0} goes beyond the server''s thresholds: {1} endpoints (threshold {2}, {3}), {4} technicians (threshold {5}, {6})",
                    new Object[]{licenseScalabilityMap.get("productName"), data.getLicEndpointCount(), data.getEndpointThreshold(), data.getEndpointLimitModule(),
                            data.getLicTechCount(), data.getTechThreshold(), data.getTechLimitModule()});
        }
        // The tracking data is handed over whether or not a threshold was reached.
        LicenseThresholdMETrackHandler.buildMETrackData(data);
        return data.isThresholdReached();
    }

    private static Properties readThresholds() {
        Properties thresholds = new Properties();
        File file = new File(SyMUtil.getInstallationDir(), "conf" + File.separator + "license-threshold.props");
        // When the file is absent no module has a threshold; a read failure is logged and not
        // thrown.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                thresholds.load(in);
            } catch (Exception ex) {
                SCALABILITY_LOGGER.log(Level.WARNING, "Unable to read the licence thresholds of " + file, ex);
            }
        }
        return thresholds;
    }

    /** The count, or -1 (unknown, none or unlimited) when it is not a number. */
    private static long toLong(Object value) {
        try {
            // Whitespace is trimmed; anything Long.parseLong refuses, such as "1,000", gives -1.
            return value == null ? -1L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

    private static int toInt(Object value) {
        // The long is narrowed to int, so a missing or non-numeric build number stays -1.
        return (int) toLong(value);
    }
}
