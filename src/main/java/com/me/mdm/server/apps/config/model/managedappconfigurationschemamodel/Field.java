/*
 * Binds a field element: label, description and options child elements in that order, plus keyName
 * and type attributes. Any child element left out stays null, so callers check before reading it.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How one dictionary key is shown to the administrator: its control type, label, description
 * and, for choice controls, its options. keyName ties it to the key in the dict.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "label",
    "description",
    "options"
})
@XmlRootElement(name = "field")
public class Field {

    protected Label label;
    protected Description description;
    // Null when the field element has no options child, which is how a field without choices
    // arrives.
    protected Options options;
    @XmlAttribute(name = "keyName", required = true)
    protected java.lang.String keyName;
    // A free string: nothing here checks it against a set of control types, so code that branches
    // on it must handle values it does not expect.
    @XmlAttribute(name = "type", required = true)
    protected java.lang.String type;

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label value) {
        this.label = value;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description value) {
        this.description = value;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options value) {
        this.options = value;
    }

    public java.lang.String getKeyName() {
        return keyName;
    }

    public void setKeyName(java.lang.String value) {
        this.keyName = value;
    }

    public java.lang.String getType() {
        return type;
    }

    public void setType(java.lang.String value) {
        this.type = value;
    }

}
