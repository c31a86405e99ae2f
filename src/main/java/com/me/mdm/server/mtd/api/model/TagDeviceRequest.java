/*
 * One request shape serves both adding and removing tags on devices: tags are named by string and
 * devices by id, and the insertion flag tells the two operations apart. The customer id and other
 * base values come from BaseAPIModel.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

/**
 * Tags named in tagList are added to or removed from the listed devices; insertion is set by the
 * controller, not the body.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagDeviceRequest extends BaseAPIModel {
    @JsonProperty(value = "tags")
    private List<String> tagList;
    @JsonProperty(value = "devices")
    private List<Long> deviceList;
    /**
     * Never read from the body. As a primitive it stays false until setInsertion(true) is called.
     */
    @JsonIgnore
    private boolean insertion;

    public List<String> getTagList() {
        return tagList;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }

    public List<Long> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Long> deviceList) {
        this.deviceList = deviceList;
    }

    public boolean isInsertion() {
        return insertion;
    }

    public void setInsertion(boolean insertion) {
        this.insertion = insertion;
    }

    @Override
    public String toString() {
        // Prints the tag and device lists in full, so the text grows with the size of the request.
        return "TagDeviceRequest{tags=" + tagList + ", devices=" + deviceList + ", insertion=" + insertion + ", customerId=" + getCustomerId() + "}";
    }
}
