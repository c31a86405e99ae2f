/*
 * Holds the constraints of stringConstraintType: a nested list of allowed values plus max, min,
 * nullable and pattern attributes. Every attribute is boxed and stays null when absent from the
 * XML, so callers must null-check before unboxing. The nested Values type wraps the allowed
 * strings, and its getter creates the list on first use.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringConstraintType", propOrder = {
    "values"
})
public class StringConstraintType {

    protected StringConstraintType.Values values;
    // A null max or min means no bound was given; unboxing it directly throws
    // NullPointerException.
    @XmlAttribute(name = "max")
    protected java.lang.Integer max;
    @XmlAttribute(name = "min")
    protected java.lang.Integer min;
    @XmlAttribute(name = "nullable")
    protected java.lang.Boolean nullable;
    // The pattern is bound as anySimpleType, so its text is stored exactly as it appears in the
    // XML.
    @XmlAttribute(name = "pattern")
    @XmlSchemaType(name = "anySimpleType")
    protected java.lang.String pattern;

    public StringConstraintType.Values getValues() {
        return values;
    }

    public void setValues(StringConstraintType.Values value) {
        this.values = value;
    }

    public java.lang.Integer getMax() {
        return max;
    }

    public void setMax(java.lang.Integer value) {
        this.max = value;
    }

    public java.lang.Integer getMin() {
        return min;
    }

    public void setMin(java.lang.Integer value) {
        this.min = value;
    }

    // Returns the boxed value, which is null rather than false when the attribute is missing.
    public java.lang.Boolean isNullable() {
        return nullable;
    }

    public void setNullable(java.lang.Boolean value) {
        this.nullable = value;
    }

    public java.lang.String getPattern() {
        return pattern;
    }

    public void setPattern(java.lang.String value) {
        this.pattern = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Values {

        // Each string in the list corresponds to one repeated `value` child element.
        @XmlElement(required = true)
        protected List<java.lang.String> value;

        // Creates the list on first use, so it is never null and entries are added to it directly.
        public List<java.lang.String> getValue() {
            if (value == null) {
                value = new ArrayList<java.lang.String>();
            }
            return this.value;
        }

    }

}
