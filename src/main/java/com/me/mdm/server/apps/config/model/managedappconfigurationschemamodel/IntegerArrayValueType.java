package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerArrayValueType", propOrder = {
    "value"
})
public class IntegerArrayValueType {

    // Each entry becomes one value element in list order, and an empty list writes none.
    @XmlElement(type = java.lang.Integer.class)
    protected List<java.lang.Integer> value;

    /**
     * Gets the value of the value property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the value property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link java.lang.Integer }
     * 
     * 
     */
    public List<java.lang.Integer> getValue() {
        // The list is created on first access, so it is never null. After that, an absent default
        // and an empty one look the same.
        if (value == null) {
            value = new ArrayList<java.lang.Integer>();
        }
        return this.value;
    }

}
