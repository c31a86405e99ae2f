/*
 * Builds one JSON log record per thread while summary generation runs, then writes it as a single
 * INFO line. Callers use the shared instance in this order: initializeLogObject, then add nested
 * objects and set or accumulate values inside them, then persistLog. persistLog logs the record
 * under the operation name and clears the thread's slot. Every add call reads the thread's object,
 * so it must come after initializeLogObject and before persistLog on the same thread.
 */
package com.adventnet.sym.server.inventory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvSummaryLogger {

    /**
     * Every code in this block is distinct, so any two can serve as separate keys or operation
     * names without overwriting each other.
     */
    public static final String INV_HW_SUMMARY = "IHS";
    public static final String INV_HW_DOMAIN_SUMMARY = "IHDS";
    public static final String INV_HW_BRANCH_SUMMARY = "IHBS";

    public static final String INV_SW_SUMMARY = "ISS";
    public static final String INV_SW_BRANCH_SUMMARY = "ISBS";
    public static final String INV_SW_DOMAIN_SUMMARY = "ISDS";
    public static final String INV_TECH_SW_DOMAIN_SUMMARY = "ITSDS";
    public static final String INV_TECH_SW_BRANCH_SUMMARY = "ITSBS";
    public static final String INV_TECH_HW_DOMAIN_SUMMARY = "ITHDS";
    public static final String INV_TECH_HW_BRANCH_SUMMARY = "ITHBS";

    public static final String INV_TECH_COMPLETE_SUMMARY = "ITCS";
    public static final String INV_TECH_BRANCH_SUMMARY = "ITBS";
    public static final String INV_TECH_DOMAIN_SUMMARY = "ITDS";
    public static final String INV_TECH_BRANCH_OS_SUMMARY = "ITBOS";
    public static final String INV_TECH_DOMAIN_OS_SUMMARY = "ITDOS";

    public static final String INV_COMPLETE_SUMMARY = "ICS";
    public static final String INV_COMPLETE_OS_SUMMARY = "ICOS";
    public static final String INV_DOMAIN_SUMMARY = "IDS";
    public static final String INV_BRANCH_SUMMARY = "IBS";
    public static final String INV_DOMAIN_OS_SUMMARY = "IDOS";
    public static final String INV_BRANCH_OS_SUMMARY = "IBOS";

    public static final String INV_CUST_TECH_RECENTLY_INSTALLED_SW = "ICTRIS";
    public static final String INV_CUST_RECENTLY_INSTALLED_SW = "ICRIS";
    public static final String INV_TECH_SW_SUMMARY = "ITSS";
    public static final String INV_TECH_HW_SUMMARY = "ITHS";
    public static final String INV_TECH_COMPLETE_OS_SUMMARY = "ITCOS";

    public static final String OVERALL_SUMMARY = "OvSum";
    public static final String TECHNICIAN_SUMMARY = "TS";
    public static final String ADMIN_SUMMARY = "AS";

    public static final String GENERATE_SUMMARY_AND_COUNTS = "GSAC";
    
    private static final InvSummaryLogger invLogger = new InvSummaryLogger();

    /**
     * The ThreadLocal keeps concurrent runs from mixing data in the shared singleton; the slot is
     * null until initializeLogObject is called.
     */
    private final ThreadLocal<JSONObject> logObject = new ThreadLocal<>();

    public static InvSummaryLogger getInstance() {
        return invLogger;
    }

    /**
     * Replaces any record already on this thread, dropping unpersisted data, and returns the
     * singleton so calls can be chained.
     */
    public InvSummaryLogger initializeLogObject() {
        logObject.set(new JSONObject());
        return invLogger;
    }

    /**
     * Creates the key only when it is missing, so repeated calls keep data already stored under
     * it.
     */
    public void addNestedObject(String nestedObjectKey) {

        if (!logObject.get().keySet().contains(nestedObjectKey)) {
            logObject.get().put(nestedObjectKey, new JSONObject());
        }
    }

    /**
     * The outer object must already exist, because org.json's getJSONObject throws JSONException
     * otherwise.
     */
    public void addNestedObject(String outerKey, String innerKey) {

        if (!logObject.get().getJSONObject(outerKey).keySet().contains(innerKey)) {
            logObject.get().getJSONObject(outerKey).put(innerKey, new JSONObject());
        }
    }

    public void addDataToNestedObject(String nestedObjectName, String key, Object value) {
        logObject.get().getJSONObject(nestedObjectName).put(key, value);
    }

    public void addDataToNestedObject(String outerKey, String innerKey, String key, Object value) {
        logObject.get().getJSONObject(outerKey).getJSONObject(innerKey).put(key, value);
    }

    /**
     * Adds value to the stored number, treating a missing key as 0: a stored 3 plus a value of 2L
     * gives 5. value must be a Long, since the cast fails on an Integer.
     */
    public void addOrIncrementDataToNestedObject(String nestedObjectName, String key, Object value) {
        Long currentValue = logObject.get().getJSONObject(nestedObjectName).optLong(key, 0);
        addDataToNestedObject(nestedObjectName, key, (Long) value + currentValue);
    }

    /**
     * Same accumulation one level deeper; both the outer and inner objects must already exist.
     */
    public void addOrIncrementDataToNestedObject(String outerKey, String innerKey, String key, Object value) {
        Long currentValue = logObject.get().getJSONObject(outerKey).getJSONObject(innerKey).optLong(key, 0);
        addDataToNestedObject(outerKey, innerKey, key, (Long) value + currentValue);
    }

    /**
     * Returns the live per-thread object rather than a copy, or null when it was never
     * initialized.
     */
    public JSONObject getLogObject() {
        return logObject.get();
    }

    /**
     * Writes a line such as GSAC:{...} to the named java.util.logging logger, then removes the
     * thread's record, so the next use needs initializeLogObject again.
     */
    public void persistLog(String loggerName, String operationName) {
        Logger logger = Logger.getLogger(loggerName);
        logger.log(Level.INFO, "{0}:{1}", new Object[]{operationName, getLogObject().toString()});
        logObject.remove();
    }

}
