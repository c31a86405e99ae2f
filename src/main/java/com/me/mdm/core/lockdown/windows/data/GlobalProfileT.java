package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The profile every account not named in a config gets, by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "globalProfile_t", namespace = "http://schemas.microsoft.com/AssignedAccess/2020/config")
public class GlobalProfileT {

    @XmlAttribute(name = "Id", required = true)
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
