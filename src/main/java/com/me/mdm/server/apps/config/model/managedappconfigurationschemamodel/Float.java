/*
 * JAXB binding for one float key of the configuration schema: unmarshalling fills the fields
 * directly, reading the defaultValue element before constraint and keyName from an attribute. This
 * class hides java.lang.Float inside the package, so code here that needs the number type spells
 * it java.lang.Float, as FloatValueType does.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The float element of a managed app configuration: a key of the app's dictionary with its default
 * value and constraint. Both stay null when their elements are absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "constraint"
})
@XmlRootElement(name = "float")
public class Float {

    // With field access and no annotation, the child element's name is the field name, so renaming
    // the field changes which XML element fills it.
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatValueType defaultValue;
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType constraint;
    // The required flag marks the attribute in the schema JAXB derives; unmarshalling without
    // validation still leaves keyName null when the attribute is missing.
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;

    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatValueType getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatValueType value) {
        this.defaultValue = value;
    }

    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType getConstraint() {
        return constraint;
    }

    public void setConstraint(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType value) {
        this.constraint = value;
    }

    public java.lang.String getKeyName() {
        return keyName;
    }

    public void setKeyName(java.lang.String value) {
        this.keyName = value;
    }

}
