/*
 * Maps one Config element. JAXB writes Account, then AutoLogonAccount, then DefaultProfile,
 * following propOrder, and leaves out any element whose field is null.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Which account gets which profile: a named account, or an account the device creates and signs in
 * automatically.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "config_t", propOrder = {"account", "autoLogonAccount", "defaultProfile"})
public class ConfigT {

    // Optional, so a config that uses an auto-logon account can leave it null.
    @XmlElement(name = "Account")
    protected String account;

    // Unlike its siblings, this element is written in the 201810 namespace, not the package
    // default.
    @XmlElement(name = "AutoLogonAccount", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config")
    protected AutologonAccountT autoLogonAccount;

    // Refers by id to a profile of the same configuration.
    @XmlElement(name = "DefaultProfile", required = true)
    protected ProfileIdT defaultProfile;

    public String getAccount() {
        return account;
    }

    public void setAccount(String value) {
        this.account = value;
    }

    public AutologonAccountT getAutoLogonAccount() {
        return autoLogonAccount;
    }

    public void setAutoLogonAccount(AutologonAccountT value) {
        this.autoLogonAccount = value;
    }

    public ProfileIdT getDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(ProfileIdT value) {
        this.defaultProfile = value;
    }
}
