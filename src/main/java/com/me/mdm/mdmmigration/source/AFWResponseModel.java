package com.me.mdm.mdmmigration.source;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer to an AFWRequestModel: the details asked for, as JSON text.
 */
public class AFWResponseModel {

    @JsonProperty("data")
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
