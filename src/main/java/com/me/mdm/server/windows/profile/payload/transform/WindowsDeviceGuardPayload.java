/*
 * Builds a payload for Device Guard policies under the Policy/Config path. Each of the three
 * setters appends a replace item holding its Integer as text, tagged "int". setDeletePayload
 * appends delete targets for those same three nodes.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.me.mdm.server.windows.profile.payload.WindowsPayload;

public class WindowsDeviceGuardPayload extends WindowsPayload {

    String baseURI = "./Device/Vendor/MSFT/Policy/Config/DeviceGuard/";

    public void setSystemGuardLaunch(Integer value) {
        // The empty-string prefix turns the Integer into text, so 2 becomes "2" and null becomes
        // "null".
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "ConfigureSystemGuardLaunch", "" + value, "int"));
    }

    public void setVBS(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "EnableVirtualizationBasedSecurity", "" + value, "int"));
    }

    public void setCredentialGuard(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "LsaCfgFlags", "" + value, "int"));
    }

    public void setDeletePayload(){
        // Each node is deleted by its own full path rather than through the DeviceGuard parent,
        // matching the three settings the setters write.
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement(this.baseURI + "ConfigureSystemGuardLaunch"));
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement(this.baseURI + "EnableVirtualizationBasedSecurity"));
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement(this.baseURI + "LsaCfgFlags"));
    }
}
