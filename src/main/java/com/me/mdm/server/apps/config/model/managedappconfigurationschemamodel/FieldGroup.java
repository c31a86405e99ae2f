/*
 * Binds a fieldGroup element: a name element first, then any number of field elements in document
 * order.
 */
package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named group of presentation fields, shown together under the group's name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "name",
    "field"
})
@XmlRootElement(name = "fieldGroup")
public class FieldGroup {

    @XmlElement(required = true)
    protected FieldGroup.Name name;
    // With field access, each repeated child element named field becomes one entry of this list,
    // in the order the document gives them.
    protected List<Field> field;

    public FieldGroup.Name getName() {
        return name;
    }

    public void setName(FieldGroup.Name value) {
        this.name = value;
    }

    // Created on first call and returned live, never null: a group with no field elements yields
    // an empty list, and adding to it adds fields to the group.
    public List<Field> getField() {
        if (field == null) {
            field = new ArrayList<Field>();
        }
        return this.field;
    }

    /**
     * The group's name, one language element per locale.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "language"
    })
    public static class Name {

        // Same rule as the group's fields: getLanguage creates the list on first call and returns
        // it live, one entry per locale of the name.
        @XmlElement(required = true)
        protected List<Language> language;

        public List<Language> getLanguage() {
            if (language == null) {
                language = new ArrayList<Language>();
            }
            return this.language;
        }

    }

}
