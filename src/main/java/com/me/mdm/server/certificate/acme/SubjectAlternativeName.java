package com.me.mdm.server.certificate.acme;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * The subject alternative names an ACME certificate asks for, kept as JSON (AcmeConfiguration.SUBJECT_ALTERNATIVE_NAME) under the keys the Apple ACME payload reads: rfc822Name, dns, uri and ntp (NT principal name).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectAlternativeName {
    @JsonProperty("rfc822Name")
    private List<String> rfc822Name;
    @JsonProperty("dns")
    private List<String> dns;
    @JsonProperty("uri")
    private List<String> uri;
    @JsonProperty("ntp")
    private List<String> ntp;

    public List<String> getRfc822Name() {
        return rfc822Name;
    }

    public void setRfc822Name(List<String> rfc822Name) {
        this.rfc822Name = rfc822Name;
    }

    public List<String> getDns() {
        return dns;
    }

    public void setDns(List<String> dns) {
        this.dns = dns;
    }

    public List<String> getUri() {
        return uri;
    }

    public void setUri(List<String> uri) {
        this.uri = uri;
    }

    public List<String> getNtp() {
        return ntp;
    }

    public void setNtp(List<String> ntp) {
        this.ntp = ntp;
    }
}
