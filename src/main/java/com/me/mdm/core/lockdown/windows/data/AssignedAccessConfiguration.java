package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The assigned access configuration of a kiosk payload: its profiles (what the kiosk runs) and its configs
 * (which account gets which profile). The lockdown handlers add their entries to the lists the getters hand
 * out, which are created on first use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profiles", "configs"})
@XmlRootElement(name = "AssignedAccessConfiguration")
public class AssignedAccessConfiguration {

    @XmlElement(name = "Profiles", required = true)
    protected ProfileListT profiles;

    @XmlElement(name = "Configs", required = true)
    protected ConfigListT configs;

    public ProfileListT getProfiles() {
        if (profiles == null) {
            profiles = new ProfileListT();
        }
        return profiles;
    }

    public void setProfiles(ProfileListT value) {
        this.profiles = value;
    }

    public ConfigListT getConfigs() {
        if (configs == null) {
            configs = new ConfigListT();
        }
        return configs;
    }

    public void setConfigs(ConfigListT value) {
        this.configs = value;
    }
}
