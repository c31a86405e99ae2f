/*
 * Binds a description element made of language elements, kept in document order, each for one
 * locale.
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
 * The description of a presentation field, one language element per locale.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "language"
})
@XmlRootElement(name = "description")
public class Description {

    @XmlElement(required = true)
    protected List<Language> language;

    // Creates the list on first call and returns the live list, empty rather than null when no
    // language element was read; change it in place.
    public List<Language> getLanguage() {
        if (language == null) {
            language = new ArrayList<Language>();
        }
        return this.language;
    }

}
