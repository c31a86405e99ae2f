/*
 * Carries one ACME certificate template between the JSON API and the DAO: Jackson binds each field
 * to its snake_case property, and the class annotation leaves null reference fields out of the
 * output, while primitive ints and booleans are always written. AcmeConfigDAO copies the object to
 * and from an AcmeConfiguration row. AcmeConfigManager reads the customer, login and user ids,
 * which are not declared here and so come from the base model.
 */
package com.me.mdm.server.certificate.acme;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AcmeConfig extends BaseAPIModel {

    /**
     * Filled from the AcmeConfiguration row on read. On write the DAO ignores it and sets the row
     * key from the certificate resource id instead.
     */
    @JsonProperty("acme_config_id")
    private Long acmeConfigId;

    /**
     * Not a column of AcmeConfiguration: the DAO fills it from the SCEPServers row joined through
     * SCEPServerToTemplate, and addAcmeConfig takes the server id as a separate argument.
     */
    @JsonProperty("acme_server_id")
    private Long acmeServerId;

    @JsonProperty("name")
    private String acmeConfigName;

    @JsonProperty("directory_url")
    private String directoryUrl;

    /**
     * Starts as this literal, so a config built with the no-arg constructor, or deserialized
     * without client_identifier, still stores a value. The two-argument constructor and the setter
     * replace it, and a config rebuilt from a row takes the column value even when that is null.
     */
    @JsonProperty("client_identifier")
    private String clientIdentifier = "%clientIdentifier%";

    @JsonProperty("extended_key_usage")
    private String extendedKeyUsage;

    @JsonProperty("hardware_bound")
    private boolean isHardwareBound;

    @JsonProperty("key_type")
    private int keyType;

    @JsonProperty("key_size")
    private int keySize;

    @JsonProperty("subject")
    private String subject;

    @JsonProperty("key_usage")
    private int keyUsage;

    @JsonProperty("attest")
    private boolean isAttestationNeeded;

    /**
     * Not persisted by the DAO. modifyAcmeConfig reads it to decide whether republished profiles
     * are pushed to devices, and a config rebuilt from a row always has false here.
     */
    @JsonProperty("redistribute_profiles")
    private boolean isProfileRedistributionNeeded = false;

    @JsonProperty("subject_alt_name")
    private SubjectAlternativeName subjectAlternativeName;

    public AcmeConfig() {

    }

    /**
     * Sets only the URL and the client identifier; every other field keeps its default of null,
     * zero or false.
     */
    public AcmeConfig(String url, String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
        this.directoryUrl = url;
    }

    public Long getAcmeConfigId() {
        return acmeConfigId;
    }

    public void setAcmeConfigId(Long acmeConfigId) {
        this.acmeConfigId = acmeConfigId;
    }

    public void setDirectoryUrl(String directoryUrl) {
        this.directoryUrl = directoryUrl;
    }

    public void setClientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public String getAcmeConfigName() {
        return acmeConfigName;
    }

    public void setAcmeConfigName(String acmeConfigName) {
        this.acmeConfigName = acmeConfigName;
    }

    public String getDirectoryUrl() {
        return directoryUrl;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public String getExtendedKeyUsage() {
        return extendedKeyUsage;
    }

    public void setExtendedKeyUsage(String extendedKeyUsage) {
        this.extendedKeyUsage = extendedKeyUsage;
    }

    public boolean isHardwareBound() {
        return isHardwareBound;
    }

    public void setIsHardwareBound(boolean hardwareBound) {
        isHardwareBound = hardwareBound;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public boolean isAttestationNeeded() {
        return isAttestationNeeded;
    }

    public void setIsAttestationNeeded(boolean isAttestationNeeded) {
        this.isAttestationNeeded = isAttestationNeeded;
    }

    public boolean isProfileRedistributionNeeded() {
        return isProfileRedistributionNeeded;
    }

    public void setProfileRedistributionNeeded(boolean profileRedistributionNeeded) {
        isProfileRedistributionNeeded = profileRedistributionNeeded;
    }

    public SubjectAlternativeName getSubjectAlternativeName() { return subjectAlternativeName; }

    public void setSubjectAlternativeName(SubjectAlternativeName subjectAlternativeName) {
        this.subjectAlternativeName = subjectAlternativeName;
    }

    public Long getAcmeServerId() {
        return acmeServerId;
    }

    public void setAcmeServerId(Long acmeServerId) {
        this.acmeServerId = acmeServerId;
    }
}
