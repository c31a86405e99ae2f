/*
 * Binds a platform type and a list of restriction value entries to the JSON keys platform_type and
 * models, so the Java names differ from the wire names. Unknown keys in incoming JSON are skipped
 * rather than failing the read, and null fields are dropped when writing.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentSettingRestrictionsModel extends BaseAPIModel {
    @JsonProperty("platform_type")
    private Integer platformType;
    @JsonProperty("models")
    private List<EnrollmentSettingRestrictionValuesModel> modelsList;

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    public List<EnrollmentSettingRestrictionValuesModel> getModelsList() {
        return modelsList;
    }

    public void setModelsList(List<EnrollmentSettingRestrictionValuesModel> modelsList) {
        this.modelsList = modelsList;
    }
}
