package com.me.mdm.server.windows.profile.payload.content.lockdown;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of a Windows handheld lockdown configuration (HandheldLockdown, with its schema
 * version), as the lockdown payload writes it.
 */
@XmlRootElement(name = "HandheldLockdown")
@XmlAccessorType(XmlAccessType.FIELD)
public class HandheldLockdown {

    @XmlAttribute(name = "version")
    private String version = "1.0";
}
