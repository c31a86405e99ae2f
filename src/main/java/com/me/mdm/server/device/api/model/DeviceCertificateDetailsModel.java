/*
 * Response holding two certificate lists for a device, one managed and one unmanaged. Both start
 * as empty lists, so each key is serialized as an empty array when nothing is added, unless a
 * setter replaces the list with null.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceCertificateDetailsModel {

    /**
     * The JSON keys are lowercase with no separator, unlike the underscore keys used in other
     * models.
     */
    @JsonProperty("managedcertificates")
    private List<CertifcateDetailsModel> managedCertificates = new ArrayList<>();

    @JsonProperty("unmanagedcertificates")
    private List<CertifcateDetailsModel> unManagedCertificates = new ArrayList<>();

    public List<CertifcateDetailsModel> getManagedCertificates() {
        return managedCertificates;
    }

    public void setManagedCertificates(List<CertifcateDetailsModel> managedCertificates) {
        this.managedCertificates = managedCertificates;
    }

    public List<CertifcateDetailsModel> getUnManagedCertificates() {
        return unManagedCertificates;
    }

    public void setUnManagedCertificates(List<CertifcateDetailsModel> unManagedCertificates) {
        this.unManagedCertificates = unManagedCertificates;
    }
}
