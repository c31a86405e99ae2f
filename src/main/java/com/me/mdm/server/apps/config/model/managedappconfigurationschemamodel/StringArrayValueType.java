/*
 * Models the stringArrayValueType XML type as one list in document order, mixing literal `value`
 * strings with userVariable and deviceVariable elements.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringArrayValueType", propOrder = {
    "valueOrUserVariableOrDeviceVariable"
})
public class StringArrayValueType {

    // An entry's Java type shows which element it came from: java.lang.String for value, otherwise
    // UserVariable or DeviceVariable.
    @XmlElements({
        @XmlElement(name = "value", type = java.lang.String.class),
        @XmlElement(name = "userVariable", type = UserVariable.class),
        @XmlElement(name = "deviceVariable", type = DeviceVariable.class)
    })
    protected List<Object> valueOrUserVariableOrDeviceVariable;

    // Creates the list on first use; there is no setter, so entries are added to the returned live
    // list.
    public List<Object> getValueOrUserVariableOrDeviceVariable() {
        if (valueOrUserVariableOrDeviceVariable == null) {
            valueOrUserVariableOrDeviceVariable = new ArrayList<Object>();
        }
        return this.valueOrUserVariableOrDeviceVariable;
    }

}
