/*
 * Holds a user enrollment template's status, its domain names and the per-domain details as JSON.
 * Domain names are read from input only, and the setter keeps just the names that match the
 * handler's domain-name regex, so a stored list never holds a name that fails it.
 */
package com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.core.enrollment.AppleAccountDrivenUserEnrollmentHandler;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppleUserEnrollmentTemplateModel {

    @JsonProperty("template_status")
    private Long templateStatus;
    /**
     * WRITE_ONLY means Jackson fills this from incoming JSON but leaves it out when the model is
     * written back.
     */
    @JsonProperty(value = "domains", access = JsonProperty.Access.WRITE_ONLY)
    private List<String> domains;
    @JsonProperty("domain_details")
    private List<DomainInfoModel> domainDetails;

    /**
     * @return the templateStatus
     */
    public Long getTemplateStatus() {
        return templateStatus;
    }

    /**
     * @param templateStatus the templateStatus to set
     */
    public void setTemplateStatus(Long templateStatus) {
        this.templateStatus = templateStatus;
    }


    /**
     * @return the domains
     */
    public List<String> getDomains() {
        return domains;
    }

    /**
     * @param domains the domains to set
     */
    public void setDomains(List<String> domains) {
        // The list must not be null, because it is streamed directly. The filtered copy is stored
        // and the caller's list is left as it was: for example, a list of three names where one
        // fails the regex stores a new list of two.
        domains = domains.stream().filter(each -> (Pattern.matches(AppleAccountDrivenUserEnrollmentHandler.domainNameRegex, each))).collect(Collectors.toList());
        this.domains = domains;
    }

    /**
     * @return the domainDetails
     */
    public List<DomainInfoModel> getDomainDetails() {
        return domainDetails;
    }

    /**
     * @param domainDetails the domainDetails to set
     */
    public void setDomainDetails(List<DomainInfoModel> domainDetails) {
        this.domainDetails = domainDetails;
    }
}
