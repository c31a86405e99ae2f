package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means marshalling reads hiddenId directly. An unset value is left out of the XML
 * even though getHiddenId reports the fallback.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "autologon_account_t")
public class AutologonAccountT {

    @XmlAttribute(name = "HiddenId")
    protected String hiddenId;
    @XmlAttribute(name = "DisplayName", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config")
    protected String displayName;

    /**
     * Gets the value of the hiddenId property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getHiddenId()
    {
        // Falls back to a fixed identifier when none is set, so this getter never returns null.
        if(this.hiddenId == null)
        {
            return "{74331115-F68A-4DF9-8D2C-52BA2CE2ADB1}";
        }
        return hiddenId;
    }

    /**
     * Sets the value of the hiddenId property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setHiddenId(String value)
    {
        this.hiddenId = value;
    }

    /**
     * Gets the value of the displayName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDisplayName(String value)
    {
        this.displayName = value;
    }

}
