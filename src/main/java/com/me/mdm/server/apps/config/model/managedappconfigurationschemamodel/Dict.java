package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "stringOrStringArrayOrInteger"
})
@XmlRootElement(name = "dict")
public class Dict {

    // Each element name maps to one model class, and the list keeps mixed entries in document
    // order. The list is typed Object, so the compiler accepts any class, but only the eight
    // listed here have an element name to marshal under.
    @XmlElements({
        @XmlElement(name = "string", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.String.class),
        @XmlElement(name = "stringArray", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringArray.class),
        @XmlElement(name = "integer", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Integer.class),
        @XmlElement(name = "integerArray", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArray.class),
        @XmlElement(name = "float", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Float.class),
        @XmlElement(name = "floatArray", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArray.class),
        @XmlElement(name = "date", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Date.class),
        @XmlElement(name = "boolean", type = com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Boolean.class)
    })
    protected List<Object> stringOrStringArrayOrInteger;

    /**
     * Gets the value of the stringOrStringArrayOrInteger property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stringOrStringArrayOrInteger property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStringOrStringArrayOrInteger().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * {@link StringArray }
     * {@link Integer }
     * {@link IntegerArray }
     * {@link FloatArray }
     * {@link Float }
     * {@link Date }
     * {@link Boolean }
     * 
     * 
     */
    public List<Object> getStringOrStringArrayOrInteger() {
        // The list is created on first access, so this getter never returns null. An absent list
        // and an empty one look the same to callers.
        if (stringOrStringArrayOrInteger == null) {
            stringOrStringArrayOrInteger = new ArrayList<Object>();
        }
        return this.stringOrStringArrayOrInteger;
    }

}
