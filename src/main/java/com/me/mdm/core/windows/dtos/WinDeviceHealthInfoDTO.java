/*
 * Carries one Windows device's Defender and device health readings between a MdWindowsDeviceHealth
 * table row and a JSON object. loadForResource reads the row for a resource ID and fills a new
 * instance through the chained setters. toJSONObject serializes the instance using the
 * @JsonProperty names as keys. persistForResource writes the instance back, inserting a row when
 * the resource has none and updating the existing row otherwise. The column-to-field mapping is
 * written out three times, in the load, the insert and the update, so a field added or renamed
 * must be changed in all three places.
 */
package com.me.mdm.core.windows.dtos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Every field is a boxed type, so any reading may be null, and a null is carried unchanged through
 * load, JSON and persist.
 */
public class WinDeviceHealthInfoDTO {

    /**
     * The JSON key, not the Java field name, is what toJSONObject emits, so renaming a key changes
     * the output even when the field name stays the same.
     */
    @JsonProperty("computer_state")
    private Integer computerState;
    @JsonProperty("is_defender_enabled")
    private Boolean isDefenderEnabled;
    @JsonProperty("defender_version")
    private String defenderVersion;
    @JsonProperty("engine_version")
    private String engineVersion;
    @JsonProperty("is_full_scan_overdue")
    private Boolean isFullScanOverDue;
    @JsonProperty("is_full_scan_required")
    private Boolean isFullScanRequired;
    @JsonProperty("full_scan_signature_version")
    private String fullScanSignatureVersion;
    /**
     * Scan times are kept as plain strings and are never parsed or validated here, so whatever
     * text the column holds is passed through.
     */
    @JsonProperty("full_scan_time")
    private String fullScanTime;
    /**
     * JSON key is_network_security_enabled, but the column it loads from and saves to is
     * NIS_ENABLED.
     */
    @JsonProperty("is_network_security_enabled")
    private Boolean isNetworkSecurityEnabled;
    /**
     * productStatus, computerState and secureBootState are integer codes copied as-is; this class
     * never interprets them.
     */
    @JsonProperty("product_status")
    private Integer productStatus;
    @JsonProperty("is_quick_scan_overdue")
    private Boolean isQuickScanOverDue;
    @JsonProperty("quick_scan_signature_version")
    private String quickScanSignatureVersion;
    @JsonProperty("quick_scan_time")
    private String quickScanTime;
    @JsonProperty("reboot_required")
    private Boolean rebootRequired;
    @JsonProperty("rtp_enabled")
    private Boolean rtpEnabled;
    @JsonProperty("is_signature_out_of_date")
    private Boolean isSignatureOutOfDate;
    @JsonProperty("signature_version")
    private String signatureVersion;
    @JsonProperty("tamper_protection_enabled")
    private Boolean tamperProtectionEnabled;
    /**
     * The JSON key is secure_boot_status while the field is secureBootState and the column is
     * SECURE_BOOT_STATE.
     */
    @JsonProperty("secure_boot_status")
    private Integer secureBootState;

    /**
     * Each setter returns this so calls chain, for example new
     * WinDeviceHealthInfoDTO().setRtpEnabled(true).setRebootRequired(false) builds an instance in
     * one expression.
     */
    public WinDeviceHealthInfoDTO setComputerState(Integer computerState) {
        this.computerState = computerState;
        return this;
    }

    public WinDeviceHealthInfoDTO setIsDefenderEnabled(Boolean isDefenderEnabled) {
        this.isDefenderEnabled = isDefenderEnabled;
        return this;
    }

    public WinDeviceHealthInfoDTO setDefenderVersion(String defenderVersion) {
        this.defenderVersion = defenderVersion;
        return this;
    }

    public WinDeviceHealthInfoDTO setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
        return this;
    }

    public WinDeviceHealthInfoDTO setIsFullScanOverDue(Boolean isFullScanOverDue) {
        this.isFullScanOverDue = isFullScanOverDue;
        return this;
    }

    public WinDeviceHealthInfoDTO setIsFullScanRequired(Boolean isFullScanRequired) {
        this.isFullScanRequired = isFullScanRequired;
        return this;
    }

    public WinDeviceHealthInfoDTO setFullScanSignatureVersion(String fullScanSignatureVersion) {
        this.fullScanSignatureVersion = fullScanSignatureVersion;
        return this;
    }

    public WinDeviceHealthInfoDTO setFullScanTime(String fullScanTime) {
        this.fullScanTime = fullScanTime;
        return this;
    }

    public WinDeviceHealthInfoDTO setIsNetworkSecurityEnabled(Boolean isNetworkSecurityEnabled) {
        this.isNetworkSecurityEnabled = isNetworkSecurityEnabled;
        return this;
    }

    public WinDeviceHealthInfoDTO setProductStatus(Integer productStatus) {
        this.productStatus = productStatus;
        return this;
    }

    public WinDeviceHealthInfoDTO setIsQuickScanOverDue(Boolean isQuickScanOverDue) {
        this.isQuickScanOverDue = isQuickScanOverDue;
        return this;
    }

    public WinDeviceHealthInfoDTO setQuickScanSignatureVersion(String quickScanSignatureVersion) {
        this.quickScanSignatureVersion = quickScanSignatureVersion;
        return this;
    }

    public WinDeviceHealthInfoDTO setQuickScanTime(String quickScanTime) {
        this.quickScanTime = quickScanTime;
        return this;
    }

    public WinDeviceHealthInfoDTO setRebootRequired(Boolean rebootRequired) {
        this.rebootRequired = rebootRequired;
        return this;
    }

    public WinDeviceHealthInfoDTO setRtpEnabled(Boolean rtpEnabled) {
        this.rtpEnabled = rtpEnabled;
        return this;
    }

    public WinDeviceHealthInfoDTO setIsSignatureOutOfDate(Boolean isSignatureOutOfDate) {
        this.isSignatureOutOfDate = isSignatureOutOfDate;
        return this;
    }

    public WinDeviceHealthInfoDTO setSignatureVersion(String signatureVersion) {
        this.signatureVersion = signatureVersion;
        return this;
    }

    public WinDeviceHealthInfoDTO setTamperProtectionEnabled(Boolean tamperProtectionEnabled) {
        this.tamperProtectionEnabled = tamperProtectionEnabled;
        return this;
    }

    public WinDeviceHealthInfoDTO setSecureBootState(Integer secureBootState) {
        this.secureBootState = secureBootState;
        return this;
    }

    public Integer getComputerState() {
        return computerState;
    }

    public Boolean getIsDefenderEnabled() {
        return isDefenderEnabled;
    }

    public String getDefenderVersion() {
        return defenderVersion;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public Boolean getIsFullScanOverDue() {
        return isFullScanOverDue;
    }

    public Boolean getIsFullScanRequired() {
        return isFullScanRequired;
    }

    public String getFullScanSignatureVersion() {
        return fullScanSignatureVersion;
    }

    public String getFullScanTime() {
        return fullScanTime;
    }

    public Boolean getIsNetworkSecurityEnabled() {
        return isNetworkSecurityEnabled;
    }

    public Integer getProductStatus() {
        return productStatus;
    }

    public Boolean getIsQuickScanOverDue() {
        return isQuickScanOverDue;
    }

    public String getQuickScanSignatureVersion() {
        return quickScanSignatureVersion;
    }

    public String getQuickScanTime() {
        return quickScanTime;
    }

    public Boolean getRebootRequired() {
        return rebootRequired;
    }

    public Boolean getRtpEnabled() {
        return rtpEnabled;
    }

    public Boolean getIsSignatureOutOfDate() {
        return isSignatureOutOfDate;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    public Boolean getTamperProtectionEnabled() {
        return tamperProtectionEnabled;
    }

    public Integer getSecureBootState() {
        return secureBootState;
    }

    /**
     * Builds an instance from the stored health row of the given resource, or throws when the
     * resource has no row, so callers never receive null.
     */
    public static WinDeviceHealthInfoDTO loadForResource(Long resourceID) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("MdWindowsDeviceHealth"));
        // Selecting every column lets all of the setters below find their values in the one row
        // returned.
        Column allColumn = Column.getColumn("MdWindowsDeviceHealth","*");
        Column resourceColumn = Column.getColumn("MdWindowsDeviceHealth", "RESOURCE_ID");
        Criteria resourceCriteria = new Criteria(resourceColumn, resourceID, QueryConstants.EQUAL);
        query.setCriteria(resourceCriteria);
        query.addSelectColumn(allColumn);
        DataObject dataObject = MDMUtil.getPersistenceLite().get(query);
        if (!dataObject.isEmpty()) {
            // Only the first row is used; if several rows matched the resource ID, the others are
            // ignored.
            Row deviceHealthRow = dataObject.getFirstRow("MdWindowsDeviceHealth");
            WinDeviceHealthInfoDTO winDeviceHealthInfoDTO = new WinDeviceHealthInfoDTO();
            // Each value is cast straight to the field type: a null column gives a null field,
            // while a column holding a different type fails with ClassCastException.
            winDeviceHealthInfoDTO.setComputerState((Integer) deviceHealthRow.get("COMPUTER_STATE"));
            winDeviceHealthInfoDTO.setIsDefenderEnabled((Boolean) deviceHealthRow.get("DEFENDER_ENABLED"));
            winDeviceHealthInfoDTO.setDefenderVersion((String) deviceHealthRow.get("DEFENDER_VERSION"));
            winDeviceHealthInfoDTO.setEngineVersion((String) deviceHealthRow.get("ENGINE_VERSION"));
            winDeviceHealthInfoDTO.setIsFullScanOverDue((Boolean) deviceHealthRow.get("FULL_SCAN_OVER_DUE"));
            winDeviceHealthInfoDTO.setIsFullScanRequired((Boolean) deviceHealthRow.get("FULL_SCAN_REQUIRED"));
            winDeviceHealthInfoDTO.setFullScanSignatureVersion((String) deviceHealthRow.get("FULL_SCAN_SIG_VERSION"));
            winDeviceHealthInfoDTO.setFullScanTime((String) deviceHealthRow.get("FULL_SCAN_TIME"));
            winDeviceHealthInfoDTO.setIsNetworkSecurityEnabled((Boolean) deviceHealthRow.get("NIS_ENABLED"));
            winDeviceHealthInfoDTO.setProductStatus((Integer) deviceHealthRow.get("PRODUCT_STATUS"));
            winDeviceHealthInfoDTO.setQuickScanSignatureVersion((String) deviceHealthRow.get("QUICK_SCAN_SIG_VERSION"));
            winDeviceHealthInfoDTO.setQuickScanTime((String) deviceHealthRow.get("QUICK_SCAN_TIME"));
            winDeviceHealthInfoDTO.setIsQuickScanOverDue((Boolean) deviceHealthRow.get("QUICK_SCAN_OVERDUE"));
            winDeviceHealthInfoDTO.setRebootRequired((Boolean) deviceHealthRow.get("REBOOT_REQUIRED"));
            winDeviceHealthInfoDTO.setRtpEnabled((Boolean) deviceHealthRow.get("RTP_ENABLED"));
            winDeviceHealthInfoDTO.setIsSignatureOutOfDate((Boolean) deviceHealthRow.get("SIGNATURE_OUT_OF_DATE"));
            winDeviceHealthInfoDTO.setSignatureVersion((String) deviceHealthRow.get("SIGNATURE_VERSION"));
            winDeviceHealthInfoDTO.setTamperProtectionEnabled((Boolean) deviceHealthRow.get("TAMPER_PROTECTION_ENABLED"));
            winDeviceHealthInfoDTO.setSecureBootState((Integer) deviceHealthRow.get("SECURE_BOOT_STATE"));
            return winDeviceHealthInfoDTO;
        }else{
            // An empty result is logged at SEVERE and then reported as an APIHTTPException instead
            // of returning an empty instance.
            MDMInvDataPopulator.logger.log(Level.SEVERE, "Empty device health data");
            throw new APIHTTPException("SCN0002");
        }
    }


    public JSONObject toJSONObject() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        return new JSONObject(objectMapper.writeValueAsString(this));
    }

    /**
     * Upserts this instance's values into the row for resourceID, inserting when no row exists and
     * updating the first matching row otherwise.
     */
    public void persistForResource(Long resourceID) throws Exception {
        Criteria resourceCri = new Criteria(Column.getColumn("MdWindowsDeviceHealth", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        // The lookup by RESOURCE_ID decides the branch: an empty result means insert, anything
        // else means update.
        DataObject dataObject = MDMUtil.getPersistence().get("MdWindowsDeviceHealth", resourceCri);
        if(dataObject.isEmpty()) {
            Row deviceHealthRow = new Row("MdWindowsDeviceHealth");
            // RESOURCE_ID is set only on insert, because it is the key that links the new row to
            // the resource.
            deviceHealthRow.set("RESOURCE_ID", resourceID);
            // Every field is written even when null, so a null value in this instance stores null
            // in the column instead of leaving the old value.
            deviceHealthRow.set("COMPUTER_STATE", computerState);
            deviceHealthRow.set("DEFENDER_ENABLED", isDefenderEnabled);
            deviceHealthRow.set("DEFENDER_VERSION", defenderVersion);
            deviceHealthRow.set("ENGINE_VERSION", engineVersion);
            deviceHealthRow.set("FULL_SCAN_OVER_DUE", isFullScanOverDue);
            deviceHealthRow.set("FULL_SCAN_REQUIRED", isFullScanRequired);
            deviceHealthRow.set("FULL_SCAN_SIG_VERSION", fullScanSignatureVersion);
            deviceHealthRow.set("FULL_SCAN_TIME", fullScanTime);
            deviceHealthRow.set("NIS_ENABLED", isNetworkSecurityEnabled);
            deviceHealthRow.set("PRODUCT_STATUS", productStatus);
            deviceHealthRow.set("QUICK_SCAN_OVERDUE", isQuickScanOverDue);
            deviceHealthRow.set("QUICK_SCAN_SIG_VERSION", quickScanSignatureVersion);
            deviceHealthRow.set("QUICK_SCAN_TIME", quickScanTime);
            deviceHealthRow.set("REBOOT_REQUIRED", rebootRequired);
            deviceHealthRow.set("RTP_ENABLED", rtpEnabled);
            deviceHealthRow.set("SIGNATURE_OUT_OF_DATE", isSignatureOutOfDate);
            deviceHealthRow.set("SIGNATURE_VERSION", signatureVersion);
            deviceHealthRow.set("TAMPER_PROTECTION_ENABLED", tamperProtectionEnabled);
            deviceHealthRow.set("SECURE_BOOT_STATE", secureBootState);
            dataObject.addRow(deviceHealthRow);
            // The row is added to the same DataObject returned by the lookup, and that object is
            // then handed to add for insertion.
            MDMUtil.getPersistence().add(dataObject);
        }else{
            // The update branch changes the first matching row in place and leaves RESOURCE_ID
            // untouched.
            Row deviceHealthRow = dataObject.getFirstRow("MdWindowsDeviceHealth");
            deviceHealthRow.set("COMPUTER_STATE", computerState);
            deviceHealthRow.set("DEFENDER_ENABLED", isDefenderEnabled);
            deviceHealthRow.set("DEFENDER_VERSION", defenderVersion);
            deviceHealthRow.set("ENGINE_VERSION", engineVersion);
            deviceHealthRow.set("FULL_SCAN_OVER_DUE", isFullScanOverDue);
            deviceHealthRow.set("FULL_SCAN_REQUIRED", isFullScanRequired);
            deviceHealthRow.set("FULL_SCAN_SIG_VERSION", fullScanSignatureVersion);
            deviceHealthRow.set("FULL_SCAN_TIME", fullScanTime);
            deviceHealthRow.set("NIS_ENABLED", isNetworkSecurityEnabled);
            deviceHealthRow.set("PRODUCT_STATUS", productStatus);
            deviceHealthRow.set("QUICK_SCAN_OVERDUE", isQuickScanOverDue);
            deviceHealthRow.set("QUICK_SCAN_SIG_VERSION", quickScanSignatureVersion);
            deviceHealthRow.set("QUICK_SCAN_TIME", quickScanTime);
            deviceHealthRow.set("REBOOT_REQUIRED", rebootRequired);
            deviceHealthRow.set("RTP_ENABLED", rtpEnabled);
            deviceHealthRow.set("SIGNATURE_OUT_OF_DATE", isSignatureOutOfDate);
            deviceHealthRow.set("SIGNATURE_VERSION", signatureVersion);
            deviceHealthRow.set("TAMPER_PROTECTION_ENABLED", tamperProtectionEnabled);
            deviceHealthRow.set("SECURE_BOOT_STATE", secureBootState);
            // updateRow marks the changed row inside the fetched DataObject, and update then
            // writes that object back through the persistence layer.
            dataObject.updateRow(deviceHealthRow);
            MDMUtil.getPersistence().update(dataObject);
        }
    }
}
