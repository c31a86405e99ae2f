/*
 * Holds one alert item from a Windows SyncML message, along with the device and customer it
 * belongs to, and converts between that bean and org.json objects using Jackson. The JSON keys
 * come from the @JsonProperty names, so getSyncMLAlertObj reads the same key set that
 * getSyncMLAlertJSON writes. The conversion methods are instance methods, but they use no instance
 * state except the logger.
 */
package com.me.mdm.agent.handlers.windows;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsSyncMLAlert {

    /**
     * Excluded from Jackson mapping, so the logger is neither read from JSON nor written to it.
     */
    @JsonIgnore
    public Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    @JsonProperty("AlertItemMetaType")
    public String alertItemMeta;

    @JsonProperty("AlertItemSource")
    public String alertItemSource;

    @JsonProperty("AlertItemDataValue")
    public String alertItemData;

    @JsonProperty("UDID")
    public String deviceUDID;

    /**
     * Boxed, so an absent or null RESOURCE_ID maps to null rather than zero.
     */
    @JsonProperty("RESOURCE_ID")
    public Long resourceID;

    @JsonProperty("CUSTOMER_ID")
    public String customerId;


    @JsonProperty("AlertItemMetaType")
    public String getAlertItemMeta() {
        return alertItemMeta;
    }

    @JsonProperty("AlertItemMetaType")
    public void setAlertItemMeta(String alertItemMeta) {
        this.alertItemMeta = alertItemMeta;
    }

    @JsonProperty("AlertItemSource")
    public String getAlertItemSource() {
        return alertItemSource;
    }

    @JsonProperty("AlertItemSource")
    public void setAlertItemSource(String alertItemSource) {
        this.alertItemSource = alertItemSource;
    }

    @JsonProperty("AlertItemDataValue")
    public String getAlertItemData() {
        return alertItemData;
    }

    @JsonProperty("AlertItemDataValue")
    public void setAlertItemData(String alertItemData) {
        this.alertItemData = alertItemData;
    }

    @JsonProperty("UDID")
    public String getDeviceUDID() {
        return deviceUDID;
    }

    @JsonProperty("UDID")
    public void setDeviceUDID(String deviceUDID) {
        this.deviceUDID = deviceUDID;
    }

    @JsonProperty("RESOURCE_ID")
    public Long getResourceID() {
        return resourceID;
    }

    @JsonProperty("RESOURCE_ID")
    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    @JsonProperty("CUSTOMER_ID")
    public String getCustomerId() {
        return customerId;
    }

    @JsonProperty("CUSTOMER_ID")
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Round-trips through JSON text: org.json renders the object as text and Jackson binds it by
     * the annotated keys. Any failure is logged at INFO and yields null, so callers must check the
     * result. This includes a null argument or, under default mapper settings, a key with no
     * matching property.
     */
    public WindowsSyncMLAlert getSyncMLAlertObj(JSONObject syncMLAlertJSON) {
        WindowsSyncMLAlert windowsSyncMLAlert = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            windowsSyncMLAlert = mapper.readValue(syncMLAlertJSON.toString(), WindowsSyncMLAlert.class);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception Occurred at getSyncMLAlertObj ", e);
        }
        return windowsSyncMLAlert;
    }

    public JSONObject getSyncMLAlertJSON(WindowsSyncMLAlert syncMLAlertObj) {
        JSONObject syncMLAlertJSON = new JSONObject();

        try {
            ObjectMapper mapper = new ObjectMapper();
            syncMLAlertJSON = new JSONObject(mapper.convertValue(syncMLAlertObj, HashMap.class));
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception Occurred at getSyncMLAlertJSON ", e);
        }

        return syncMLAlertJSON;
    }

    /**
     * Each element is cast to JSONObject and converted in array order. An element that fails to
     * bind adds a null entry. An element of another type throws outside the per-item call and ends
     * the loop, so the list keeps only the alerts converted before it. A null array yields an
     * empty list.
     */
    public List<WindowsSyncMLAlert> getSyncMLAlertList(JSONArray syncMLArray) {
        List<WindowsSyncMLAlert> windowsSyncMLAlertList = new ArrayList<>();

        try {
            for (Object syncMLObj:syncMLArray) {
                windowsSyncMLAlertList.add(getSyncMLAlertObj((JSONObject) syncMLObj));
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception Occurred at getSyncMLAlertList ", e);
        }

        return windowsSyncMLAlertList;
    }
}
