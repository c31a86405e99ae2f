/*
 * Binds the schema's file explorer namespace values to a Java enum for JAXB; each constant keeps
 * its XML text, which value() returns and fromValue() maps back to the constant.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "allowedFileExplorerNamespaceValues_t", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config")
@XmlEnum
public enum AllowedFileExplorerNamespaceValuesT {

    @XmlEnumValue("Downloads")
    DOWNLOADS("Downloads");
    private final String value;

    private AllowedFileExplorerNamespaceValuesT(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    public static AllowedFileExplorerNamespaceValuesT fromValue(String v)
    {
        for (AllowedFileExplorerNamespaceValuesT c : AllowedFileExplorerNamespaceValuesT.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached when no constant matches exactly: equals is case-sensitive and false for null,
        // so "downloads" or null throws.
        throw new IllegalArgumentException(v);
    }

}
