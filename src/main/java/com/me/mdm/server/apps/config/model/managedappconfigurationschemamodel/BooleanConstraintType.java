package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanConstraintType")
public class BooleanConstraintType {

    /**
     * This is a wrapper rather than a boolean, so null means the attribute was absent. Unboxing
     * the result of isNullable without a null check throws.
     */
    @XmlAttribute(name = "nullable")
    protected java.lang.Boolean nullable;

    /**
     * Gets the value of the nullable property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.Boolean }
     *     
     */
    public java.lang.Boolean isNullable() {
        return nullable;
    }

    /**
     * Sets the value of the nullable property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.Boolean }
     *     
     */
    public void setNullable(java.lang.Boolean value) {
        this.nullable = value;
    }

}
