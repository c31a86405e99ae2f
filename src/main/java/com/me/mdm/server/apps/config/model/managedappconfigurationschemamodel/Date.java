/*
 * JAXB binding for one date key of the configuration schema: unmarshalling fills the fields
 * directly, reading the defaultValue element before constraint and keyName from an attribute.
 * Date, Float and Integer in this package share this shape and differ only in the value and
 * constraint types they hold.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The date element of a managed app configuration: a key of the app's dictionary with its default
 * value and constraint. Both stay null when their elements are absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "constraint"
})
@XmlRootElement(name = "date")
public class Date {

    // With field access and no annotation, the child element's name is the field name, so renaming
    // the field changes which XML element fills it.
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.DateValueType defaultValue;
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.DateConstraintType constraint;
    // The required flag marks the attribute in the schema JAXB derives; unmarshalling without
    // validation still leaves keyName null when the attribute is missing.
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;

    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.DateValueType getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.DateValueType value) {
        this.defaultValue = value;
    }

    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.DateConstraintType getConstraint() {
        return constraint;
    }

    public void setConstraint(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.DateConstraintType value) {
        this.constraint = value;
    }

    public java.lang.String getKeyName() {
        return keyName;
    }

    public void setKeyName(java.lang.String value) {
        this.keyName = value;
    }

}
