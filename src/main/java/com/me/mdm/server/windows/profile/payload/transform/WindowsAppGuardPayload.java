/*
 * Builds a Windows device-management payload for Application Guard settings. Each setter appends
 * one item to the replace command, pairing a path under baseURI with the value as text and a
 * format tag: "int" for numbers, "chr" for the thumbprint string. Items pile up in call order, so
 * callers invoke only the setters for the settings they want sent. setDeletePayload fills the
 * delete command instead.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.me.mdm.server.windows.profile.payload.WindowsPayload;

public class WindowsAppGuardPayload extends WindowsPayload {

    /**
     * The root path ends in a slash, so setters append relative names such as
     * "Settings/AllowPersistence" directly, and baseURI + "Settings" yields
     * ".../WindowsDefenderApplicationGuard/Settings".
     */
    String baseURI = "./Device/Vendor/MSFT/WindowsDefenderApplicationGuard/";

    public void setAuditLevel(Integer auditLevel) {
        // Concatenation with an empty string turns the Integer into text, so 1 becomes "1" and a
        // null Integer becomes "null".
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Audit/AuditApplicationGuard", auditLevel + "","int"));
    }

    public void setAllowMicCamera(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/AllowCameraMicrophoneRedirection", value + "","int"));
    }

    public void setAllowPersistence(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/AllowPersistence", value + "","int"));
    }

    public void setAllowGPU(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/AllowVirtualGPU", value + "","int"));
    }

    public void setAllowDefender(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/AllowWindowsDefenderApplicationGuard", value + "","int"));
    }

    public void setBlockNonEnterprise(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/BlockNonEnterpriseContent", value + "","int"));
    }

    public void setCerts(String value) {
        // The string is passed unchanged with the "chr" format, unlike the other setters, which
        // convert an Integer and tag it "int".
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/CertificateThumbprints", value ,"chr"));
    }

    public void setClipboardType(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/ClipboardFileType", value + "","int"));
    }

    public void setClipboardSettings(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/ClipboardSettings", value + "","int"));
    }

    public void setPrintSettings(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/PrintingSettings", value + "","int"));
    }

    public void setSaveFileToHost(Integer value) {
        this.getReplacePayloadCommand().addRequestItem(this.createCommandItemTagElement(this.baseURI + "Settings/SaveFilesToHost", value + "","int"));
    }

    public void setDeletePayload(){
        // Three delete targets are appended in order: the Application Guard root, the
        // NetworkIsolation policy node outside baseURI, then the Settings node under the root.
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement(this.baseURI));
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement("./Device/Vendor/MSFT/Policy/Config/NetworkIsolation"));
        this.getDeletePayloadCommand().addRequestItem(this.createTargetItemTagElement(this.baseURI + "Settings"));
    }
}
