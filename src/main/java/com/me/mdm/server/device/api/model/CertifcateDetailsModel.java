package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One certificate installed on a device (an entry of DeviceCertificateDetailsModel's managed or unmanaged
 * list): its name, serial number, issuer and subject names and validity (milliseconds). Any value never set
 * is left out of the JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertifcateDetailsModel {
    @JsonProperty("certificate_name")
    private String certificateName;
    @JsonProperty("serial_number")
    private String serialNumber;
    @JsonProperty("issuer_dn")
    private String issuerDn;
    @JsonProperty("subject_dn")
    private String subjectDn;
    @JsonProperty("not_before")
    private Long notBefore;
    @JsonProperty("not_after")
    private Long notAfter;
}
