package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output sequence: version, bundleId, dict, presentation, license. Reordering
 * it changes the XML written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "version",
    "bundleId",
    "dict",
    "presentation",
    "license"
})
@XmlRootElement(name = "managedAppConfiguration")
public class ManagedAppConfiguration {

    // This is a primitive, so a missing version element reads as 0 and version is always written
    // on output.
    protected int version;
    // required is not enforced when unmarshalling without a schema, so bundleId and dict can still
    // be null.
    @XmlElement(required = true)
    protected java.lang.String bundleId;
    @XmlElement(required = true)
    protected Dict dict;
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Presentation presentation;
    // This is typed as Object, so callers must check the runtime type before using it.
    protected Object license;

    /**
     * Gets the value of the version property.
     * 
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(int value) {
        this.version = value;
    }

    /**
     * Gets the value of the bundleId property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public java.lang.String getBundleId() {
        return bundleId;
    }

    /**
     * Sets the value of the bundleId property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setBundleId(java.lang.String value) {
        this.bundleId = value;
    }

    /**
     * Gets the value of the dict property.
     * 
     * @return
     *     possible object is
     *     {@link Dict }
     *     
     */
    public Dict getDict() {
        return dict;
    }

    /**
     * Sets the value of the dict property.
     * 
     * @param value
     *     allowed object is
     *     {@link Dict }
     *     
     */
    public void setDict(Dict value) {
        this.dict = value;
    }

    /**
     * Gets the value of the presentation property.
     * 
     * @return
     *     possible object is
     *     {@link Presentation }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Presentation getPresentation() {
        return presentation;
    }

    /**
     * Sets the value of the presentation property.
     * 
     * @param value
     *     allowed object is
     *     {@link Presentation }
     *     
     */
    public void setPresentation(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Presentation value) {
        this.presentation = value;
    }

    /**
     * Gets the value of the license property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getLicense() {
        return license;
    }

    /**
     * Sets the value of the license property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setLicense(Object value) {
        this.license = value;
    }

}
