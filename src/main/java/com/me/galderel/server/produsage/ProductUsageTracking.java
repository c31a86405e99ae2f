/*
 * Keeps one in-memory JSON object of product usage values and mirrors it to product_usage.json
 * under the server home's conf/User-Conf directory. The lazily created singleton fills the cache
 * on first use, either from the existing file or from fresh DID and installation-time values.
 * updatePeriodicChangedParams gathers build number, login counts and license details and hands
 * them to updateParams. updateParams merges them into the cache and writes the cache to the file
 * only when something differs. The cache, usageJson, is shared by all callers, and only
 * getInstance is synchronized.
 */
package com.me.galderel.server.produsage;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.utils.JsonUtils;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductUsageTracking {

    /**
     * Built from the server.home system property when the instance is created, so with the
     * singleton it is resolved once per run.
     */
    private final String productUsageFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "User-Conf" + File.separator + "product_usage.json";
    private static ProductUsageTracking instance = null;
    /**
     * The cache; the constructor may replace it, and afterwards updateParams only changes it in
     * place.
     */
    private JSONObject usageJson = new JSONObject();
    private static Logger logger = Logger.getLogger(ProductUsageTracking.class.getName());

    /**
     * An existing file is loaded as it is, and periodic values are not refreshed here. A missing
     * file gets DID and installation time plus the current periodic values; an unreadable file gets
     * DID and installation time only. If anything else throws, usageJson stays the empty object it
     * started as.
     */
    private ProductUsageTracking() {
        try {
            if (Files.exists(Paths.get(productUsageFilePath))) {
                try {
                    usageJson = JsonUtils.loadJsonFile(new File(productUsageFilePath));
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception occurred while read JSON from product_usage.json file", ex);
                    usageJson = getInitialTrackingJson();
                }
                logger.log(Level.INFO, "ProductUsageTracking instance created with exists file params.");
            } else {
                usageJson = getInitialTrackingJson();
                updatePeriodicChangedParams();
                logger.log(Level.INFO, "product_usage.json not exists, ProductUsageTracking instance created with new params.");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while read JSON from product_usage.json file", e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, since construction may
     * read the file and, when the file is missing, write it.
     */
    public static synchronized ProductUsageTracking getInstance() {
        if (instance == null) {
            instance = new ProductUsageTracking();
        }
        return instance;
    }

    /**
     * Merges each key of the given object into the cache, overwriting existing keys, and never
     * removes keys.
     */
    public void updateParams(JSONObject json) {
        try {
            Iterator<String> keys = json.keys();
            boolean usageJsonModified = false;
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                // Compares the string forms, ignoring case, so stored "TRUE" against incoming
                // "true", or the number 5 against the string "5", counts as unchanged and keeps
                // the stored form.
                if(usageJson.has(key) && (usageJson.get(key).toString().equalsIgnoreCase(value.toString()))) {
                    continue;
                }
                usageJson.put(key, value);
                usageJsonModified = true;
            }
            // An empty input, or one whose values all match, leaves the file untouched.
            if (usageJsonModified) {
                new JsonUtils().writeJsonObjectIntoJsonFile(usageJson, productUsageFilePath);
                logger.log(Level.INFO, "Params updated to product_usage.json file and cache.");
            } else {
                logger.log(Level.INFO, "There is no changes between requested and exists json.");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while update product usage details into file & cache.", e);
        }
    }

    /**
     * Exceptions propagate to the constructor, whose outer catch leaves the cache empty if the
     * missing-file branch fails here.
     */
    private JSONObject getInitialTrackingJson() throws Exception {
        final JSONObject jsonObject = new JSONObject();
        final String didValue = SyMUtil.getDIDValue();
        final String installationTime = SyMUtil.getInstallationProperty("it");
        jsonObject.put("DID", didValue);
        jsonObject.put("InstallationTime", installationTime);
        return jsonObject;
    }

    /**
     * Public and safe to call repeatedly, since updateParams writes only on change.
     */
    public void updatePeriodicChangedParams() {
        try {
            final JSONObject jsonObject = new JSONObject();
            final String loginCount = SyMUtil.getInstallationProperty("lc");
            final String loginCountPerDay = SyMUtil.getInstallationProperty("lcpd");
            final String buildnumber = SyMUtil.getProductProperty("buildnumber");
            final LicenseProvider licenseProvider = LicenseProvider.getInstance();
            final String licenseType = licenseProvider.getLicenseType();
            final String productExpiryDate = licenseProvider.getProductExpiryDate();
            // With org.json, putting a null value removes the key, so a property that comes back
            // null leaves the cached entry as it was instead of clearing it.
            jsonObject.put("BuildNumber", buildnumber);
            jsonObject.put("LoginCount", loginCount);
            jsonObject.put("LoginCountPerDay", loginCountPerDay);
            jsonObject.put("licenseType", licenseType);
            jsonObject.put("productExpiryDate", productExpiryDate);
            // Failures inside the merge are logged by updateParams itself and do not reach the
            // catch below.
            updateParams(jsonObject);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while update periodic changed params", e);
        }
    }

}
