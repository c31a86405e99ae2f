package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

/**
 * Moves managed devices from one customer to another (MSP), optionally into a group of the new
 * customer. Without device ids every managed device of the old customer moves. The controller reads
 * the fields back after the move, with noOfDeviceMigrated filled in.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MspDeviceMigrationModel extends BaseAPIModel {
    @JsonProperty("old_customer_name")
    public String oldCustomerName;
    @JsonProperty("new_customer_name")
    public String newCustomerName;
    @JsonProperty("new_user_name")
    public String newUserName;
    @JsonProperty("new_group_name")
    public String newGroupname;
    @JsonProperty("device_ids")
    public List<Long> deviceIds;
    @JsonProperty("no_of_devices_migrated")
    public int noOfDeviceMigrated;
}
