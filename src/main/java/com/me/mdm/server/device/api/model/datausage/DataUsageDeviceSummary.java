/*
 * Holds four Integer counts that Jackson writes under the keys above100, 80to100, less80 and
 * noLimit, set and read through plain accessors. Because of NON_NULL inclusion, any count that was
 * never set is left out of the JSON instead of being written as null.
 */
package com.me.mdm.server.device.api.model.datausage;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataUsageDeviceSummary extends BaseAPIModel {
    @JsonProperty("above100")
    private Integer above100;
    /**
     * A Java name cannot begin with a digit, so the field is called _80To100 and the annotation
     * supplies the JSON key 80to100.
     */
    @JsonProperty("80to100")
    private Integer _80To100;
    @JsonProperty("less80")
    private Integer less80;
    @JsonProperty("noLimit")
    private Integer noLimit;

    public void setAbove100(Integer above100) {
        this.above100 = above100;
    }

    public Integer getAbove100() {
        return above100;
    }

    public void set_80To100(Integer _80To100) {
        this._80To100 = _80To100;
    }

    public Integer get_80To100() {
        return _80To100;
    }

    public void setLess80(Integer less80) {
        this.less80 = less80;
    }

    public Integer getLess80() {
        return less80;
    }

    public void setNoLimit(Integer noLimit) {
        this.noLimit = noLimit;
    }

    public Integer getNoLimit() {
        return noLimit;
    }
}
