/*
 * Holds the file explorer namespace restrictions element for JAXB: one allowed namespace plus two
 * child elements from the 2020 namespace, bound as untyped Object. The accessors only read and
 * write fields, with no defaults or checks, so an unset field stays null and is left out when
 * marshalled.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the child order on output: AllowedNamespace, then AllowRemovableDrives, then
 * NoRestriction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileExplorerNamespaceRestrictions_t", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config", propOrder = {
    "allowedNamespace",
    "allowRemovableDrives",
    "noRestriction"
})
public class FileExplorerNamespaceRestrictionsT {

    @XmlElement(name = "AllowedNamespace")
    protected AllowedFileExplorerNamespaceT allowedNamespace;

    // Declared as Object, so the value carries no fixed type and callers must check what the
    // getter returns before casting it.
    @XmlElement(name = "AllowRemovableDrives", namespace = "http://schemas.microsoft.com/AssignedAccess/2020/config")
    protected Object allowRemovableDrives;

    // Also declared as Object, so the same check applies before casting.
    @XmlElement(name = "NoRestriction", namespace = "http://schemas.microsoft.com/AssignedAccess/2020/config")
    protected Object noRestriction;

    public AllowedFileExplorerNamespaceT getAllowedNamespace()
    {
        return allowedNamespace;
    }

    public void setAllowedNamespace(AllowedFileExplorerNamespaceT value)
    {
        this.allowedNamespace = value;
    }

    public Object getAllowRemovableDrives()
    {
        return allowRemovableDrives;
    }

    public void setAllowRemovableDrives(Object value)
    {
        this.allowRemovableDrives = value;
    }

    public Object getNoRestriction()
    {
        return noRestriction;
    }

    public void setNoRestriction(Object value)
    {
        this.noRestriction = value;
    }

}
