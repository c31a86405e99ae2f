package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Output order follows propOrder, defaultValue before constraint. Both are optional and stay null
 * when their elements are absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "constraint"
})
@XmlRootElement(name = "floatArray")
public class FloatArray {

    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayValueType defaultValue;
    // Array constraints use their own type. Its min and max are Integer, not the Float bounds of
    // FloatConstraintType.
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayConstraintType constraint;
    // required is not checked when unmarshalling without a schema, so keyName can still be null.
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link FloatArrayValueType }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayValueType getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link FloatArrayValueType }
     *     
     */
    public void setDefaultValue(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayValueType value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the constraint property.
     * 
     * @return
     *     possible object is
     *     {@link FloatArrayConstraintType }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayConstraintType getConstraint() {
        return constraint;
    }

    /**
     * Sets the value of the constraint property.
     * 
     * @param value
     *     allowed object is
     *     {@link FloatArrayConstraintType }
     *     
     */
    public void setConstraint(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayConstraintType value) {
        this.constraint = value;
    }

    /**
     * Gets the value of the keyName property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public java.lang.String getKeyName() {
        return keyName;
    }

    /**
     * Sets the value of the keyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setKeyName(java.lang.String value) {
        this.keyName = value;
    }

}
