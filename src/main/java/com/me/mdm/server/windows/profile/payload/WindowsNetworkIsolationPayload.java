package com.me.mdm.server.windows.profile.payload;

import java.util.List;

/**
 * Network isolation settings of the Policy CSP (the enterprise network that Application Guard and
 * other features trust). Each list goes out as one chr value: cloud resources joined with "|",
 * the other lists with ",".
 */
public class WindowsNetworkIsolationPayload extends WindowsPayload {

    String baseURI = "./Device/Vendor/MSFT/Policy/Config/NetworkIsolation/";

    public void setEnterpriseCloudResources(List<String> values) {
        addSetting("EnterpriseCloudResources", String.join("|", values));
    }

    public void setEnterpriseIPRange(List<String> values) {
        addSetting("EnterpriseIPRange", String.join(",", values));
    }

    public void setEnterpriseNetworkDomainNames(List<String> values) {
        addSetting("EnterpriseNetworkDomainNames", String.join(",", values));
    }

    public void setNeutralResources(List<String> values) {
        addSetting("NeutralResources", String.join(",", values));
    }

    public void setInternalProxyResources(List<String> values) {
        addSetting("EnterpriseInternalProxyServers", String.join(",", values));
    }

    public void setProxyServer(List<String> values) {
        addSetting("EnterpriseProxyServers", String.join(",", values));
    }

    private void addSetting(String nodeName, String value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + nodeName, value, "chr"));
    }
}
