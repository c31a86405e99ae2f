package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so element names come from field names. Renaming defaultValue or
 * constraint renames the XML element, and propOrder must be changed to match.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "constraint"
})
@XmlRootElement(name = "boolean")
public class Boolean {

    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanValueType defaultValue;
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanConstraintType constraint;
    // required only shapes a generated schema. Unmarshalling without a schema still leaves keyName
    // null when the attribute is missing.
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link BooleanValueType }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanValueType getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link BooleanValueType }
     *     
     */
    public void setDefaultValue(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanValueType value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the constraint property.
     * 
     * @return
     *     possible object is
     *     {@link BooleanConstraintType }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanConstraintType getConstraint() {
        return constraint;
    }

    /**
     * Sets the value of the constraint property.
     * 
     * @param value
     *     allowed object is
     *     {@link BooleanConstraintType }
     *     
     */
    public void setConstraint(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanConstraintType value) {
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
