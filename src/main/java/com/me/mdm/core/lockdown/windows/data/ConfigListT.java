package com.me.mdm.core.lockdown.windows.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes GlobalProfile before every Config element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "config_list_t", propOrder = {"globalProfile", "config"})
public class ConfigListT {

    // GlobalProfile uses the 2020 namespace while Config uses the default one. A null profile is
    // omitted.
    @XmlElement(name = "GlobalProfile", namespace = "http://schemas.microsoft.com/AssignedAccess/2020/config")
    protected GlobalProfileT globalProfile;

    @XmlElement(name = "Config")
    protected List<ConfigT> config;

    /**
     * Gets the value of the GlobalProfile property.
     *
     * @return possible object is
     * {@link GlobalProfileT }
     *
     */
    public GlobalProfileT getGlobalProfile()
    {
        return globalProfile;
    }

    /**
     * Sets the value of the GlobalProfile property.
     *
     * @param value allowed object is
     * {@link GlobalProfileT }
     *
     */
    public void setGlobalProfile(GlobalProfileT value)
    {
        this.globalProfile = value;
    }

    /**
     * Gets the value of the config property.
     *
     * Objects of the following type(s) are allowed in the list {@link ConfigT }
     *
     *
     * @return the live list of {@link ConfigT }
     */
    public List<ConfigT> getConfig()
    {
        // The list is created lazily, so the getter never returns null, and edits to the returned
        // list change this object.
        if (config == null) {
            config = new ArrayList<ConfigT>();
        }
        return this.config;
    }

}
