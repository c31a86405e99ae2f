/*
 * Carries a parent string, a template type and a template id for a web token enrollment request.
 * Because of NON_NULL, parent and template_id are left out of the serialized JSON whenever they
 * are null.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GoogleWebtokenEnrollmentModel extends BaseAPIModel {
    
    @JsonProperty("parent")
    private String parent;
    
    /**
     * A primitive int, so it can never be null and is always written, as 0 when never set.
     */
    @JsonProperty("template_type")
    private int template_type;
    
    @JsonProperty("template_id")
    private Long template_id;

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getTemplateType() {
        return template_type;
    }

    public void setTemplateType(int template_type) {
        this.template_type = template_type;
    }

    public Long getTemplateId() {
        return template_id;
    }

    public void setTemplateId(Long template_id) {
        this.template_id = template_id;
    }
}
