package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A default value of a date key; null when no value element is present.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dateValueType", propOrder = {
    "value"
})
public class DateValueType {

    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar value;

    public XMLGregorianCalendar getValue() {
        return value;
    }

    public void setValue(XMLGregorianCalendar value) {
        this.value = value;
    }

}
