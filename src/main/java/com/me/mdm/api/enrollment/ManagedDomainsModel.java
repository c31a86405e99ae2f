/*
 * Jackson wrapper that carries a list of ManagedDomainModel entries under the single key
 * "managed_domains".
 */
package com.me.mdm.api.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ManagedDomainsModel {

    /**
     * Package-private and null until set; a null list is omitted from serialized output.
     */
    @JsonProperty("managed_domains")
    List<ManagedDomainModel> managed_domains;

    public List<ManagedDomainModel> getManaged_domains() {
        return managed_domains;
    }

    public void setManaged_domains(List<ManagedDomainModel> managed_domains) {
        this.managed_domains = managed_domains;
    }
}
