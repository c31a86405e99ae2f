package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A default value of a float key; null when no value element is present.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "floatValueType", propOrder = {
    "value"
})
public class FloatValueType {

    protected java.lang.Float value;

    public java.lang.Float getValue() {
        return value;
    }

    public void setValue(java.lang.Float value) {
        this.value = value;
    }

}
