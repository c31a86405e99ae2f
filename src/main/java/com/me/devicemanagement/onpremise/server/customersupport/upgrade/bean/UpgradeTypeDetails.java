/*
 * Holds one upgrade-type record and converts it to and from a flat map of string keys and values.
 * constructUpgradeTypeDetails reads the map loaded from the params table, and
 * getUpgradeTypeDetailsAsMap writes the same keys back for saving and tracking. Per-type update
 * times sit in a map keyed by type code, so one record can hold a time for each type.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean;

import java.util.HashMap;
import java.util.Map;

public class UpgradeTypeDetails {

    private UpgradeType upgradeType;
    private UpgradeModePreference upgradeModePreference;
    private String updatedTech;
    /**
     * Keyed by UpgradeType code, with the value holding the time last set for that type; for
     * example RAPID maps 1 to its time.
     */
    private final Map<Integer,Long> updatedTimeMap;
    private long lastRunTime;

    public UpgradeTypeDetails() {
        this.updatedTimeMap = new HashMap<>();
    }

    /**
     * ut_upgradeType, ut_upgradeModePreference and ut_lastRunTime must hold numeric strings. A
     * missing or non-numeric value makes the parse throw NumberFormatException, and an unlisted
     * code leaves the field null.
     */
    public void constructUpgradeTypeDetails (Map<String,String> upgradeTypeDetailsMap) {
        this.upgradeType = UpgradeType.getUpgradeTypeByCode(Integer.parseInt(upgradeTypeDetailsMap.get("ut_upgradeType")));
        this.upgradeModePreference = UpgradeModePreference.getUpgradeModePreferenceByCode(Integer.parseInt(upgradeTypeDetailsMap.get("ut_upgradeModePreference")));
        this.updatedTech = upgradeTypeDetailsMap.get("ut_updatedTech");
        this.lastRunTime = Long.parseLong(upgradeTypeDetailsMap.get("ut_lastRunTime"));
        // Every constant is tried, UNKNOWN included, so "ut_updatedTimeType-1" is also read; keys
        // that are absent are skipped rather than stored as zero.
        for(UpgradeType upgradeType : UpgradeType.values()) {
            int code = upgradeType.getCode();
            String key = "ut_updatedTimeType" + code;
            String updatedTimeValue = upgradeTypeDetailsMap.get(key);
            if (updatedTimeValue != null) {
                this.updatedTimeMap.put(code, Long.valueOf(updatedTimeValue));
            }
        }
    }

    public UpgradeType getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(UpgradeType upgradeType) {
        this.upgradeType = upgradeType;
    }

    public void setUpgradeModePreference(UpgradeModePreference upgradeModePreference) {
        this.upgradeModePreference = upgradeModePreference;
    }

    public void setUpdatedTech(String updatedTech) {
        this.updatedTech = updatedTech;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    /**
     * Stores the time under the current upgradeType's code, so setUpgradeType must be called
     * first; with a null type this throws NullPointerException.
     */
    public void setUpdatedTime(long updatedTime) {
        setUpdatedTime(upgradeType.getCode(), updatedTime);
    }

    private void setUpdatedTime(int upgradeType, long updatedTime) {
        this.updatedTimeMap.put(upgradeType, updatedTime);
    }

    /**
     * Unboxes the stored Long, so asking for a code that has no entry throws NullPointerException
     * instead of returning 0.
     */
    public long getUpdateTime(int supportType) {
        return this.updatedTimeMap.get(supportType);
    }

    /**
     * Mirrors constructUpgradeTypeDetails key for key; for example RAPID with time 1000 yields
     * "ut_upgradeType"="1" and "ut_updatedTimeType1"="1000". upgradeType and upgradeModePreference
     * must be non-null.
     */
    public Map<String, String> getUpgradeTypeDetailsAsMap() {
        Map<String, String> upgradeTypeDetailsMap = new HashMap<>();
        upgradeTypeDetailsMap.put("ut_upgradeType", String.valueOf(this.upgradeType.getCode()));
        upgradeTypeDetailsMap.put("ut_upgradeModePreference", String.valueOf(this.upgradeModePreference.getCode()));
        upgradeTypeDetailsMap.put("ut_updatedTech", this.updatedTech);
        upgradeTypeDetailsMap.put("ut_lastRunTime", String.valueOf(this.lastRunTime));
        for(Map.Entry<Integer,Long> entry : this.updatedTimeMap.entrySet()) {
            String key = "ut_updatedTimeType" + entry.getKey();
            long value = entry.getValue();
            upgradeTypeDetailsMap.put(key, String.valueOf(value));
        }
        return upgradeTypeDetailsMap;
    }


}
