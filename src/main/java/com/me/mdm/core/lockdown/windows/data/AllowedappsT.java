package com.me.mdm.core.lockdown.windows.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "allowedapps_t", propOrder = {
    "app"
})
public class AllowedappsT {

    // There is no setter, so callers add apps through getApp.
    @XmlElement(name = "App", required = true)
    protected List<AppT> app;

    /**
     * Gets the value of the app property.
     *
     * Objects of the following type(s) are allowed in the list {@link AppT }
     *
     *
     * @return the live list of {@link AppT }
     */
    public List<AppT> getApp()
    {
        // The list is created lazily, so the getter never returns null. Edits to the returned list
        // change this object, and an empty list writes no App elements.
        if (app == null) {
            app = new ArrayList<AppT>();
        }
        return this.app;
    }

}
