package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A default value of a integer key; null when no value element is present.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerValueType", propOrder = {
    "value"
})
public class IntegerValueType {

    protected java.lang.Integer value;

    public java.lang.Integer getValue() {
        return value;
    }

    public void setValue(java.lang.Integer value) {
        this.value = value;
    }

}
