package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Output order follows propOrder, defaultValue then constraint. Both stay null when their elements
 * are absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "constraint"
})
@XmlRootElement(name = "integerArray")
public class IntegerArray {

    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArrayValueType defaultValue;
    // Integer arrays share IntegerConstraintType rather than having an array-specific constraint
    // class as FloatArray does.
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerConstraintType constraint;
    // required only affects a generated schema. Without schema validation, keyName may still be
    // null after unmarshalling.
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link IntegerArrayValueType }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArrayValueType getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link IntegerArrayValueType }
     *     
     */
    public void setDefaultValue(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArrayValueType value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the constraint property.
     * 
     * @return
     *     possible object is
     *     {@link IntegerConstraintType }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerConstraintType getConstraint() {
        return constraint;
    }

    /**
     * Sets the value of the constraint property.
     * 
     * @param value
     *     allowed object is
     *     {@link IntegerConstraintType }
     *     
     */
    public void setConstraint(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerConstraintType value) {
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
