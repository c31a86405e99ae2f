package com.me.mdm.core.lockdown.windows.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profile_list_t", propOrder = {
    "profile"
})
public class ProfileListT {

    // There is no setter, so profiles are added through getProfile.
    @XmlElement(name = "Profile", required = true)
    protected List<ProfileT> profile;

    /**
     * Gets the value of the profile property.
     *
     * Objects of the following type(s) are allowed in the list {@link ProfileT }
     *
     *
     * @return the live list of {@link ProfileT }
     */
    public List<ProfileT> getProfile()
    {
        // The list is created lazily, so the getter never returns null, and the returned list is
        // live. The required flag is not checked here.
        if (profile == null) {
            profile = new ArrayList<ProfileT>();
        }
        return this.profile;
    }

}
