/*
 * A Jackson bean for one page of ACME configurations. It leaves null fields out when written and
 * ignores unknown keys when read.
 */
package com.me.mdm.server.certificate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.server.certificate.acme.AcmeConfig;
import com.me.mdm.server.device.api.model.MetaDataModel;
import java.util.List;

/**
 * One page of the customer's ACME configurations with the total count.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcmeConfigList {
    @JsonProperty("acme_configs")
    private List<AcmeConfig> acmeConfigs;
    /**
     * The field is named metadataModel, but this annotation writes it and reads it under the key
     * metadata.
     */
    @JsonProperty("metadata")
    private MetaDataModel metadataModel;

    public List<AcmeConfig> getAcmeConfigs() {
        return acmeConfigs;
    }

    /**
     * The list is stored as given, with no copy made.
     */
    public void setAcmeConfigs(List<AcmeConfig> acmeConfigs) {
        this.acmeConfigs = acmeConfigs;
    }

    public MetaDataModel getMetadataModel() {
        return metadataModel;
    }

    public void setMetadataModel(MetaDataModel metadataModel) {
        this.metadataModel = metadataModel;
    }
}
