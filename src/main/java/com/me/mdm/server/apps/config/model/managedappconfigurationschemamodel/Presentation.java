/*
 * Maps the XML `presentation` element through JAXB field access. Child `fieldGroup` and `field`
 * elements share one list in document order, and the required `defaultLocale` attribute is read as
 * an xs:language value with its whitespace collapsed.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fieldGroupOrField"
})
@XmlRootElement(name = "presentation")
public class Presentation {

    // One list keeps fieldGroup and field children interleaved as they appear, so callers must
    // check each entry's runtime type (FieldGroup or Field).
    @XmlElements({
        @XmlElement(name = "fieldGroup", type = FieldGroup.class),
        @XmlElement(name = "field", type = Field.class)
    })
    protected List<Object> fieldGroupOrField;
    @XmlAttribute(name = "defaultLocale", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "language")
    protected java.lang.String defaultLocale;

    // Creates the list on first use, so the result is never null; with no setter, entries are
    // added through the returned live list.
    public List<Object> getFieldGroupOrField() {
        if (fieldGroupOrField == null) {
            fieldGroupOrField = new ArrayList<Object>();
        }
        return this.fieldGroupOrField;
    }

    public java.lang.String getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(java.lang.String value) {
        this.defaultLocale = value;
    }

}
