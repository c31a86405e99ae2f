/*
 * Request body for one enrollment restriction setting: a model type, a restriction value string
 * and a list of manufacturer names. All three are null when their key is absent and are then
 * omitted on output; unknown keys are skipped when the body is read.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentSettingRestrictionValuesModel extends BaseAPIModel {

    //--------------------------- Request --------------------------//
    @JsonProperty("model_type")
    private Integer modelType;

    /**
     * Carried as a plain string; this class does not parse or check its format against the model
     * type.
     */
    @JsonProperty("restriction_value")
    private String restrictionValue;

    @JsonProperty("manufacturers")
    private List<String> manufacturers;

    public Integer getModelType() {
        return modelType;
    }

    public void setModelType(Integer modelType) {
        this.modelType = modelType;
    }

    public String getRestrictionValue() {
        return restrictionValue;
    }

    public void setRestrictionValue(String restrictionValue) {
        this.restrictionValue = restrictionValue;
    }

    public List<String> getManufacturers() {
        return manufacturers;
    }

    public void setManufacturers(List<String> manufacturers) {
        this.manufacturers = manufacturers;
    }
}
