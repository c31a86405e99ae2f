/*
 * Maps a profile reference, written as a single Id attribute.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to a profile by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profileId_t")
public class ProfileIdT {

    /**
     * Must equal the Id of a ProfileT in the same configuration.
     */
    @XmlAttribute(name = "Id", required = true)
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
