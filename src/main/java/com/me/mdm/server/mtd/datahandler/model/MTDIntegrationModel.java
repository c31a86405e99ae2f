/*
 * Describes one threat-defence integration in both directions. Jackson reads and writes every
 * field that carries a JSON name, while customerId and userId stay server-side and must be filled
 * in code. TYPE maps the stored numeric code to a service. The copy constructor lets a subtype
 * start from an already loaded base instance and add its own fields.
 */
package com.me.mdm.server.mtd.datahandler.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.server.user.model.User;

/**
 * A customer's integration with a mobile threat defence service (a row of MTDIntegration), as the MTD REST
 * jobs take and answer it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MTDIntegrationModel {

    /**
     * The services integrated with; the code is the TYPE stored with the integration.
     */
    public enum TYPE {
        CHECKPOINT(1);

        private final int code;

        TYPE(int code) {
            this.code = code;
        }

        public Integer getCode() {
            return this.code;
        }

        /**
         * The service of the code; null for a code of no service.
         */
        public static TYPE get(Integer code) {
            // A null code returns null at once; checking first also keeps the unboxing in the
            // comparison below from throwing.
            if (code != null) {
                for (TYPE type : values()) {
                    // The Integer is unboxed here, so the match is numeric. With only CHECKPOINT
                    // defined, get(1) gives CHECKPOINT and get(2) falls through to null.
                    if (type.code == code) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    @JsonProperty("mtd_integration_id")
    private Long mtdIntegrationId;

    @JsonProperty("name")
    private String name;

    /**
     * With no JsonValue marker on the enum, Jackson writes the constant name, such as CHECKPOINT,
     * and not the numeric code.
     */
    @JsonProperty("type")
    private TYPE type;

    @JsonProperty("status")
    private String status;

    @JsonProperty("created_time")
    private Long createdTime;

    @JsonProperty("modified_time")
    private Long modifiedTime;

    @JsonProperty("sync_time")
    private Long syncTime;

    @JsonProperty("created_by")
    private User createdBy;

    @JsonProperty("modified_by")
    private User modifiedBy;

    /**
     * Kept out of JSON in both directions, so a request body cannot choose the customer; it has to
     * be set through setCustomerId.
     */
    @JsonIgnore
    private Long customerId;

    @JsonIgnore
    private Long userId;

    /**
     * Jackson needs this no-argument constructor to build the object from a body.
     */
    public MTDIntegrationModel() {
    }

    /**
     * A copy of the integration's values.
     */
    public MTDIntegrationModel(MTDIntegrationModel other) {
        // Copies field by field. The User objects are shared with the source, not cloned, and a
        // null argument throws a NullPointerException on this first read.
        this.mtdIntegrationId = other.mtdIntegrationId;
        this.name = other.name;
        this.type = other.type;
        this.status = other.status;
        this.createdTime = other.createdTime;
        this.modifiedTime = other.modifiedTime;
        this.syncTime = other.syncTime;
        this.createdBy = other.createdBy;
        this.modifiedBy = other.modifiedBy;
        this.customerId = other.customerId;
        this.userId = other.userId;
    }

    public Long getMtdIntegrationId() {
        return this.mtdIntegrationId;
    }

    public void setMtdIntegrationId(Long mtdIntegrationId) {
        this.mtdIntegrationId = mtdIntegrationId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TYPE getType() {
        return this.type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The created and modified times and users have setters but no getters here; the JsonProperty
     * on each field still puts them in the output.
     */
    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getSyncTime() {
        return this.syncTime;
    }

    public void setSyncTime(Long syncTime) {
        this.syncTime = syncTime;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public void setModifiedBy(User modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Leaves out the created and modified times and users.
        return "MTDIntegrationModel{id=" + this.mtdIntegrationId + ", name=" + this.name + ", type=" + this.type + ", status=" + this.status
                + ", customerId=" + this.customerId + ", syncTime=" + this.syncTime + "}";
    }
}
