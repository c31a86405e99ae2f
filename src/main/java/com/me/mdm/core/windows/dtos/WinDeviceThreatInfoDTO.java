/*
 * Carries one threat detection reported for a Windows device, moving it between
 * WindowsDeviceThreatDetections rows and JSON-named fields. loadFromRow copies a row that is
 * already loaded into a new instance. saveThreatForResource finds the threat by THREAT_ID inside a
 * DataObject the caller supplies, then either updates that row or adds a new detection row along
 * with a ThreatDetectionToDevice row that links it to the device. Nothing is written to storage
 * here; the caller receives the changed DataObject and persists it.
 */
package com.me.mdm.core.windows.dtos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.annotation.JsonProperty;

public class WinDeviceThreatInfoDTO {
    /**
     * threatID is the key that saveThreatForResource matches on, so it decides whether a detection
     * is updated or added as new.
     */
    @JsonProperty("threat_id")
    private Long threatID;
    @JsonProperty("category")
    private Integer category;
    @JsonProperty("current_status")
    private Integer currentStatus;
    @JsonProperty("execution_status")
    private Integer executionStatus;
    @JsonProperty("initial_detection_time")
    private String initialDetectionTime;
    @JsonProperty("last_threat_status_change_time")
    private String lastThreatStatusChangeTime;
    @JsonProperty("name")
    private String name;
    @JsonProperty("number_of_detections")
    private Integer numberOfDetections;
    @JsonProperty("severity")
    private Integer severity;
    @JsonProperty("url")
    private String url;

    /**
     * Setters return this so a detection can be built in one chained expression.
     */
    public WinDeviceThreatInfoDTO setThreatID(Long threatID) {
        this.threatID = threatID;
        return this;
    }

    public Long getThreatID() {
        return threatID;
    }

    public Integer getCategory() {
        return category;
    }

    public WinDeviceThreatInfoDTO setCategory(Integer category) {
        this.category = category;
        return this;
    }

    public Integer getCurrentStatus() {
        return currentStatus;
    }

    public WinDeviceThreatInfoDTO setCurrentStatus(Integer currentStatus) {
        this.currentStatus = currentStatus;
        return this;
    }

    public Integer getExecutionStatus() {
        return executionStatus;
    }

    public WinDeviceThreatInfoDTO setExecutionStatus(Integer executionStatus) {
        this.executionStatus = executionStatus;
        return this;
    }

    public String getInitialDetectionTime() {
        return initialDetectionTime;
    }

    public WinDeviceThreatInfoDTO setInitialDetectionTime(String initialDetectionTime) {
        this.initialDetectionTime = initialDetectionTime;
        return this;
    }

    public String getLastThreatStatusChangeTime() {
        return lastThreatStatusChangeTime;
    }

    public WinDeviceThreatInfoDTO setLastThreatStatusChangeTime(String lastThreatStatusChangeTime) {
        this.lastThreatStatusChangeTime = lastThreatStatusChangeTime;
        return this;
    }

    public String getName() {
        return name;
    }

    public WinDeviceThreatInfoDTO setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getNumberOfDetections() {
        return numberOfDetections;
    }

    public WinDeviceThreatInfoDTO setNumberOfDetections(Integer numberOfDetections) {
        this.numberOfDetections = numberOfDetections;
        return this;
    }

    public Integer getSeverity() {
        return severity;
    }

    public WinDeviceThreatInfoDTO setSeverity(Integer severity) {
        this.severity = severity;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public WinDeviceThreatInfoDTO setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Maps a single WindowsDeviceThreatDetections row to a new instance without a query. The row
     * carries no device, so the resource ID is not part of the result.
     */
    public static WinDeviceThreatInfoDTO loadFromRow(Row threatInfoRow){
        WinDeviceThreatInfoDTO winDeviceThreatInfoDTO = new WinDeviceThreatInfoDTO();
        // Each cast takes null through as null, while a column of another type fails with
        // ClassCastException.
        winDeviceThreatInfoDTO.setThreatID((Long)threatInfoRow.get("THREAT_ID"));
        winDeviceThreatInfoDTO.setCategory((Integer)threatInfoRow.get("CATEGORY"));
        winDeviceThreatInfoDTO.setCurrentStatus((Integer)threatInfoRow.get("CURRENT_STATUS"));
        winDeviceThreatInfoDTO.setExecutionStatus((Integer) threatInfoRow.get("EXECUTION_STATUS"));
        winDeviceThreatInfoDTO.setInitialDetectionTime((String)threatInfoRow.get("INITIAL_DETECTION_TIME"));
        winDeviceThreatInfoDTO.setLastThreatStatusChangeTime((String) threatInfoRow.get("LAST_THREAT_STATUS_CHANGE_TIME"));
        winDeviceThreatInfoDTO.setName((String)threatInfoRow.get("NAME"));
        winDeviceThreatInfoDTO.setNumberOfDetections((Integer)threatInfoRow.get("NUMBER_OF_DETECTIONS"));
        winDeviceThreatInfoDTO.setSeverity((Integer)threatInfoRow.get("SEVERITY"));
        winDeviceThreatInfoDTO.setUrl((String)threatInfoRow.get("URL"));
        return winDeviceThreatInfoDTO;
    }

    /**
     * Adds or updates this threat inside the given DataObject and returns that same object. The
     * DataObject must already hold the resource's detection rows, because a threat that is absent
     * from it is always treated as new.
     */
    public DataObject saveThreatForResource(DataObject dataObject, Long resourceID) throws DataAccessException {
        // The filter matches on THREAT_ID alone, so a threat already present in dataObject is
        // updated even if it came from a different device.
        Criteria threatCri = new Criteria(Column.getColumn("WindowsDeviceThreatDetections", "THREAT_ID"), threatID, QueryConstants.EQUAL);
        // getDataObject filters the rows already held in memory and issues no new query.
        DataObject threatDO = dataObject.getDataObject("WindowsDeviceThreatDetections", threatCri);
        if(threatDO.isEmpty()) {
            Row threatRow = new Row("WindowsDeviceThreatDetections");
            threatRow.set("CATEGORY", category);
            threatRow.set("THREAT_ID", threatID);
            threatRow.set("CURRENT_STATUS", currentStatus);
            threatRow.set("EXECUTION_STATUS", executionStatus);
            threatRow.set("INITIAL_DETECTION_TIME", initialDetectionTime);
            threatRow.set("LAST_THREAT_STATUS_CHANGE_TIME", lastThreatStatusChangeTime);
            threatRow.set("NAME", name);
            threatRow.set("NUMBER_OF_DETECTIONS", numberOfDetections);
            threatRow.set("SEVERITY", severity);
            threatRow.set("URL", url);
            // The link row ties the new detection to the device: MANAGED_DEVICE_ID is set to
            // resourceID, and THREAT_DETECTION_ID is read from the new threat row.
            Row threatToDeviceRow = new Row("ThreatDetectionToDevice");
            threatToDeviceRow.set("MANAGED_DEVICE_ID", resourceID);
            // The THREAT_DETECTION_ID value is taken from threatRow after it has been created, so
            // both rows carry the same value.
            threatToDeviceRow.set("THREAT_DETECTION_ID", threatRow.get("THREAT_DETECTION_ID"));
            // Both rows go into the caller's dataObject, so storing that object writes the
            // detection and its device link together.
            dataObject.addRow(threatRow);
            dataObject.addRow(threatToDeviceRow);
        }else{
            // When the threat already exists, only its detection row is changed, and no new link
            // row is added, so resourceID is not used on this path.
            Row threatRow = threatDO.getFirstRow("WindowsDeviceThreatDetections");
            // Every field is written, including nulls, so a null in this instance clears the
            // stored value.
            threatRow.set("CATEGORY", category);
            threatRow.set("THREAT_ID", threatID);
            threatRow.set("CURRENT_STATUS", currentStatus);
            threatRow.set("EXECUTION_STATUS", executionStatus);
            threatRow.set("INITIAL_DETECTION_TIME", initialDetectionTime);
            threatRow.set("LAST_THREAT_STATUS_CHANGE_TIME", lastThreatStatusChangeTime);
            threatRow.set("NAME", name);
            threatRow.set("NUMBER_OF_DETECTIONS", numberOfDetections);
            threatRow.set("SEVERITY", severity);
            threatRow.set("URL", url);
            threatDO.updateRow(threatRow);
            // The filtered copy holds the updated row, and merging it back carries the change into
            // the dataObject that is returned.
            dataObject.merge(threatDO);
        }
        // The caller's dataObject is returned after being changed in place; saving it is left to
        // the caller.
        return dataObject;
    }
}
