/*
 * Binds the schema's special group type strings to enum constants for JAXB; value() gives the XML
 * text and fromValue() maps it back.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "specialGroupType_t")
@XmlEnum
public enum SpecialGroupTypeT {

    @XmlEnumValue("Visitor")
    VISITOR("Visitor"),
    @XmlEnumValue("DeviceOwner")
    DEVICE_OWNER("DeviceOwner");
    private final String value;

    private SpecialGroupTypeT(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    public static SpecialGroupTypeT fromValue(String v)
    {
        for (SpecialGroupTypeT c : SpecialGroupTypeT.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any other string, including a case variant or null, throws, with that string as the
        // message.
        throw new IllegalArgumentException(v);
    }

}
