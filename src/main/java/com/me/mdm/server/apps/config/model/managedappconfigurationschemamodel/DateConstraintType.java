/*
 * Binds the constraint element of a date key: an optional values wrapper that lists the allowed
 * dates, and a nullable attribute.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The constraint of a date key: whether it may be left empty, and the dates it may take.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dateConstraintType", propOrder = {
    "values"
})
public class DateConstraintType {

    protected DateConstraintType.Values values;
    // A Boolean wrapper, so a missing attribute gives null rather than false; isNullable returns
    // it unchanged, and callers decide what null means.
    @XmlAttribute(name = "nullable")
    protected java.lang.Boolean nullable;

    public DateConstraintType.Values getValues() {
        return values;
    }

    public void setValues(DateConstraintType.Values value) {
        this.values = value;
    }

    public java.lang.Boolean isNullable() {
        return nullable;
    }

    public void setNullable(java.lang.Boolean value) {
        this.nullable = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Values {

        // Each value element is parsed as an xs:dateTime into an XMLGregorianCalendar; the type
        // setting tells JAXB the item type of the list.
        @XmlElement(type = XMLGregorianCalendar.class)
        @XmlSchemaType(name = "dateTime")
        protected List<XMLGregorianCalendar> value;

        // Creates the list on first call and returns the live list, never null; with no setter,
        // callers add to or clear this list to change the allowed dates.
        public List<XMLGregorianCalendar> getValue() {
            if (value == null) {
                value = new ArrayList<XMLGregorianCalendar>();
            }
            return this.value;
        }

    }

}
