/*
 * JAXB model of a stringArray element. With field access, defaultValue and constraint bind as
 * child elements in propOrder order, and keyName binds as the attribute. The accessors only read
 * and write the fields, with no checks.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The stringArray element of a managed app configuration: a key of the app's dictionary with its default
 * value and constraint. Both stay null when their elements are absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "constraint"
})
@XmlRootElement(name = "stringArray")
public class StringArray {

    // This field is unannotated, so with FIELD access it binds to the child element named after
    // the field, written before constraint.
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringArrayValueType defaultValue;
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringConstraintType constraint;
    // required=true is declared on the binding only: setKeyName still accepts null, and nothing
    // here checks that the attribute was present.
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;

    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringArrayValueType getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringArrayValueType value) {
        this.defaultValue = value;
    }

    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringConstraintType getConstraint() {
        return constraint;
    }

    public void setConstraint(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringConstraintType value) {
        this.constraint = value;
    }

    public java.lang.String getKeyName() {
        return keyName;
    }

    public void setKeyName(java.lang.String value) {
        this.keyName = value;
    }

}
