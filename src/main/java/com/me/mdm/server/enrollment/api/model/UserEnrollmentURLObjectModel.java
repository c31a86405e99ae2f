package com.me.mdm.server.enrollment.api.model;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;

import java.util.Objects;

import javax.ws.rs.core.UriBuilder;

/**
 * One server entry of the Apple account-driven user enrollment discovery JSON: its version
 * ("mdm-byod") and the enrollment URL of the template, where the device fetches its enrollment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserEnrollmentURLObjectModel {

    @JsonProperty("Version")
    private String version;

    @JsonProperty("BaseURL")
    private String baseUrl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The enrollment URL of the template: this server's device address, /mdm/client/v1/enroll, with
     * the token of the template (of the template group given, the first of the group's templates).
     */
    public void setBaseUrlUsingTemplateId(Long templateId, Long customerId) throws Exception {
        String templateToken = EnrollmentTemplateHandler.getTemplateTokenForTemplateOrGroup(templateId, customerId);
        this.baseUrl = UriBuilder.fromUri(MDMEnrollmentUtil.getServerBaseURL())
                .path("/mdm/client/v1/enroll")
                .queryParam("templateToken", templateToken)
                .build().toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserEnrollmentURLObjectModel)) {
            return false;
        }
        UserEnrollmentURLObjectModel other = (UserEnrollmentURLObjectModel) obj;
        return Objects.equals(version, other.version) && Objects.equals(baseUrl, other.baseUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, baseUrl);
    }
}
