/*
 * Request body for the Chrome redirect URL endpoint. It inherits the customer and user fields of
 * BaseAPIModel, which the controller fills, and adds one optional flag.
 */
package com.me.mdm.api.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChromeURLRequestModel extends BaseAPIModel {

    /**
     * Boolean, so an omitted flag stays null rather than false.
     */
    @JsonProperty("dir_integ")
    private Boolean dir_integ;

    public Boolean getDir_integ() {
        return dir_integ;
    }

    public void setDir_integ(Boolean dir_integ) {
        this.dir_integ = dir_integ;
    }
}
