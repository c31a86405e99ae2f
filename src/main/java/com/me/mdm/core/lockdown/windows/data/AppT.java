package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Each property maps to an attribute, and a null field writes no attribute at all rather than an
 * empty one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "app_t")
public class AppT {

    /**
     * These two attributes carry no namespace, unlike AutoLaunch and AutoLaunchArguments below.
     * Keep each as declared, because the namespace is part of the attribute name written.
     */
    @XmlAttribute(name = "AppUserModelId")
    protected String appUserModelId;
    @XmlAttribute(name = "DesktopAppPath")
    protected String desktopAppPath;
    /**
     * A boxed Boolean lets an unset value (null, attribute omitted) differ from an explicit false.
     */
    @XmlAttribute(name = "AutoLaunch", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config")
    protected Boolean autoLaunch;
    @XmlAttribute(name = "AutoLaunchArguments", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config")
    protected String autoLaunchArguments;

    /**
     * Gets the value of the appUserModelId property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAppUserModelId()
    {
        return appUserModelId;
    }

    /**
     * Sets the value of the appUserModelId property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setAppUserModelId(String value)
    {
        this.appUserModelId = value;
    }

    /**
     * Gets the value of the desktopAppPath property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDesktopAppPath()
    {
        return desktopAppPath;
    }

    /**
     * Sets the value of the desktopAppPath property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDesktopAppPath(String value)
    {
        this.desktopAppPath = value;
    }

     /**
     * Gets the value of the autoLaunch property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAutoLaunch() {
        // May return null, and unboxing that to boolean throws NullPointerException.
        return autoLaunch;
    }

    /**
     * Sets the value of the autoLaunch property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoLaunch(Boolean value) {
        this.autoLaunch = value;
    }
    /**
     * Gets the value of the autoLaunchArguments property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAutoLaunchArguments() {
        return autoLaunchArguments;
    }

    /**
     * Sets the value of the autoLaunchArguments property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAutoLaunchArguments(String value) {
        this.autoLaunchArguments = value;
    }

}
