package com.me.mdm.server.windows.profile.payload;

/**
 * Microsoft Defender settings for a Windows profile: settings of the Policy CSP's Defender area,
 * and settings of the Defender CSP's Configuration node. All values are sent as int.
 */
public class WindowsDefenderPayload extends WindowsPayload {

    String policyBaseURI = "./Device/Vendor/MSFT/Policy/Config/Defender/";

    String defenderBaseURI = "./Device/Vendor/MSFT/Defender/Configuration/";

    public void setDefenderPolicyCommand(String settingName, String value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.policyBaseURI + settingName, value, "int"));
    }

    public void setDefenderCommand(String settingName, String value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.defenderBaseURI + settingName, value, "int"));
    }

    public void setDefenderPolicyCSPDefenderPayload(String settingName) {
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement(this.policyBaseURI + settingName));
    }

    public void setDefenderDeletePayload(String settingName) {
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement(this.defenderBaseURI + settingName));
    }
}
