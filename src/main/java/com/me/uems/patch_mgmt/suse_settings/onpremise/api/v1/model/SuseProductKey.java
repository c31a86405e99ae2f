/*
 * Carries one SUSE registration code and its OS edition between the REST API and the service;
 * NON_NULL leaves a null code or edition out of the JSON written for it.
 */
package com.me.uems.patch_mgmt.suse_settings.onpremise.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A SUSE registration code (product key) and the OS edition it registers, e.g. SLES.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SuseProductKey {

    private String productKey;
    private String osEdition;

    /**
     * Lets Jackson create the object before filling it through the setters.
     */
    public SuseProductKey() {
    }

    public SuseProductKey(String productKey, String osEdition) {
        this.productKey = productKey;
        this.osEdition = osEdition;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getOsEdition() {
        return osEdition;
    }

    public void setOsEdition(String osEdition) {
        this.osEdition = osEdition;
    }
}
