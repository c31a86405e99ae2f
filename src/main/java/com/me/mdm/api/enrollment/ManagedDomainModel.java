/*
 * Jackson data holder for one managed domain, mapping snake_case JSON keys onto same-named fields
 * through plain getters and setters.
 */
package com.me.mdm.api.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null fields are left out of serialized JSON, and keys with no matching field are skipped instead
 * of failing deserialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ManagedDomainModel {
    /**
     * The annotation fixes the JSON key, so renaming the field or its accessors leaves the wire
     * format unchanged.
     */
    @JsonProperty("esa_email_id")
    private String esa_email_id;
   
    @JsonProperty("domain_admin_email_id")
    private String domain_admin_email_id;

    @JsonProperty("managed_domain_name")
    private String managed_domain_name;

    /**
     * A Boolean wrapper rather than a primitive, so an absent value stays null and, under
     * NON_NULL, is omitted rather than written as false.
     */
    @JsonProperty("dir_integ")
    private Boolean dir_integ;

    @JsonProperty("are_scopes_insufficient")
    private Boolean are_scopes_insufficient;

    @JsonProperty("url")
    private String url;

    public String getEsa_email_id() {
        return esa_email_id;
    }

    public void setEsa_email_id(String esa_email_id) {
        this.esa_email_id = esa_email_id;
    }

    public String getDomain_admin_email_id() {
        return domain_admin_email_id;
    }

    public void setDomain_admin_email_id(String domain_admin_email_id) {
        this.domain_admin_email_id = domain_admin_email_id;
    }

    public String getManaged_domain_name() {
        return managed_domain_name;
    }

    public void setManaged_domain_name(String managed_domain_name) {
        this.managed_domain_name = managed_domain_name;
    }

    public Boolean getDir_integ() {
        return dir_integ;
    }

    public void setDir_integ(Boolean dir_integ) {
        this.dir_integ = dir_integ;
    }

    public Boolean getAre_scopes_insufficient() {
        return are_scopes_insufficient;
    }

    public void setAre_scopes_insufficient(Boolean are_scopes_insufficient) {
        this.are_scopes_insufficient = are_scopes_insufficient;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
