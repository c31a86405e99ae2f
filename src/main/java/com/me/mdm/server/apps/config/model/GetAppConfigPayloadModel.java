/*
 * API model extending BaseAPIModel that carries one payload's type, name and items, with null
 * fields omitted when serialized.
 */
package com.me.mdm.server.apps.config.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetAppConfigPayloadModel extends BaseAPIModel {

    @JsonProperty("payload_type")
    private Long payloadType;

    @JsonProperty("payload_name")
    private String payloadName;

    /**
     * Raw List with no element type, so Jackson binds incoming JSON objects as generic maps rather
     * than typed beans.
     */
    @JsonProperty("payloaditems")
    private List payloadItems;

    public Long getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(Long payloadType) {
        this.payloadType = payloadType;
    }

    public String getPayloadName() {
        return payloadName;
    }

    public void setPayloadName(String payloadName) {
        this.payloadName = payloadName;
    }

    public List getPayloadItems() {
        return payloadItems;
    }

    public void setPayloadItems(List payloadItems) {
        this.payloadItems = payloadItems;
    }
}
