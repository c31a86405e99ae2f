/*
 * Holds the AllowedApps element of a kiosk profile.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The apps a multi-app kiosk profile allows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "allappslist_t", propOrder = {"allowedApps"})
public class AllappslistT {

    // A required element, written in the package's assigned access namespace.
    @XmlElement(name = "AllowedApps", required = true)
    protected AllowedappsT allowedApps;

    public AllowedappsT getAllowedApps() {
        return allowedApps;
    }

    public void setAllowedApps(AllowedappsT value) {
        this.allowedApps = value;
    }
}
