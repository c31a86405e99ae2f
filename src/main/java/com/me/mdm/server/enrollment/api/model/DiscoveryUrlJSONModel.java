/*
 * Maps the "Servers" array of a discovery JSON document to a list of URL models. Two instances are
 * equal when their server lists are equal.
 */
package com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoveryUrlJSONModel {
    @JsonProperty("Servers")
    private List<UserEnrollmentURLObjectModel> servers;

    public List<UserEnrollmentURLObjectModel> getServers() {
        return servers;
    }

    public void setServers(List<UserEnrollmentURLObjectModel> servers) {
        this.servers = servers;
    }

    /**
     * Compares the lists with List.equals, so the elements must match in the same order under
     * their own equals. The receiver's list must be non-null, or the call throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DiscoveryUrlJSONModel)) {
            return false;
        }
        DiscoveryUrlJSONModel m = (DiscoveryUrlJSONModel) obj;
        return this.getServers().equals(m.getServers());
    }
}
