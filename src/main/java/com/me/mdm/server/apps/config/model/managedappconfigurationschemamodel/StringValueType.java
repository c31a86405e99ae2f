/*
 * Models stringValueType: a default given as a literal value, a userVariable or a deviceVariable,
 * serialized in that order. The three fields are independent nullable properties, and nothing in
 * the class limits how many are set at once.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringValueType", propOrder = {
    "value",
    "userVariable",
    "deviceVariable"
})
public class StringValueType {

    // Field names become the child element names value, userVariable and deviceVariable.
    protected java.lang.String value;
    protected UserVariable userVariable;
    protected DeviceVariable deviceVariable;

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }

    public UserVariable getUserVariable() {
        return userVariable;
    }

    public void setUserVariable(UserVariable value) {
        this.userVariable = value;
    }

    public DeviceVariable getDeviceVariable() {
        return deviceVariable;
    }

    public void setDeviceVariable(DeviceVariable value) {
        this.deviceVariable = value;
    }

}
