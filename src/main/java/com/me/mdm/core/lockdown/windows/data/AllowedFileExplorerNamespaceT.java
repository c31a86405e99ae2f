package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so marshalling reads the name field rather than calling the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "allowedFileExplorerNamespace_t", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config")
public class AllowedFileExplorerNamespaceT {

    /**
     * Marked required, but nothing here checks it; a null name is left out of the XML.
     */
    @XmlAttribute(name = "Name", required = true)
    protected AllowedFileExplorerNamespaceValuesT name;

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link AllowedFileExplorerNamespaceValuesT }
     *
     */
    public AllowedFileExplorerNamespaceValuesT getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     * {@link AllowedFileExplorerNamespaceValuesT }
     *
     */
    public void setName(AllowedFileExplorerNamespaceValuesT value) {
        this.name = value;
    }

}
