/*
 * Carries a list of manufacturer names as the JSON field manufacturers, read and written by
 * Jackson; when the list is null, the field is left out of the output.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EnrollmentSettingRestrictionsManufacturerSearchModel extends BaseAPIModel {
    @JsonProperty("manufacturers")
    private List<String> manufacturers;

    public void setManufacturers(List<String> manufacturers) {
        this.manufacturers = manufacturers;
    }

    public List<String> getManufacturers() {
        return manufacturers;
    }
}
