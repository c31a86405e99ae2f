/*
 * Binds the XML `string` element: an optional default value and an optional constraint, written in
 * that order, plus a required keyName attribute. Because this class is itself named String, every
 * text field and parameter is spelled java.lang.String so it does not resolve to this type.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "constraint"
})
@XmlRootElement(name = "string")
public class String {

    // Unannotated fields map to child elements named after the field under FIELD access.
    protected StringValueType defaultValue;
    protected StringConstraintType constraint;
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;

    public StringValueType getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(StringValueType value) {
        this.defaultValue = value;
    }

    public StringConstraintType getConstraint() {
        return constraint;
    }

    public void setConstraint(StringConstraintType value) {
        this.constraint = value;
    }

    public java.lang.String getKeyName() {
        return keyName;
    }

    public void setKeyName(java.lang.String value) {
        this.keyName = value;
    }

}
