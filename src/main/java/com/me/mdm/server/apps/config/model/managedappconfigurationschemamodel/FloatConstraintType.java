package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only values is an element. max, min and nullable are attributes and fall outside propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "floatConstraintType", propOrder = {
    "values"
})
public class FloatConstraintType {

    // This is null when no values element was read. A values element that is present but empty
    // gives an empty list instead.
    protected com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType.Values values;
    // These are Float bounds, unlike the Integer bounds of FloatArrayConstraintType. Null means
    // the attribute was absent, so unboxing needs a check.
    @XmlAttribute(name = "max")
    protected java.lang.Float max;
    @XmlAttribute(name = "min")
    protected java.lang.Float min;
    // This is null when the attribute is absent. The boxed result of isNullable must be checked
    // before unboxing.
    @XmlAttribute(name = "nullable")
    protected java.lang.Boolean nullable;

    /**
     * Gets the value of the values property.
     * 
     * @return
     *     possible object is
     *     {@link FloatConstraintType.Values }
     *     
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType.Values getValues() {
        return values;
    }

    /**
     * Sets the value of the values property.
     * 
     * @param value
     *     allowed object is
     *     {@link FloatConstraintType.Values }
     *     
     */
    public void setValues(com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType.Values value) {
        this.values = value;
    }

    /**
     * Gets the value of the max property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.Float }
     *     
     */
    public java.lang.Float getMax() {
        return max;
    }

    /**
     * Sets the value of the max property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.Float }
     *     
     */
    public void setMax(java.lang.Float value) {
        this.max = value;
    }

    /**
     * Gets the value of the min property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.Float }
     *     
     */
    public java.lang.Float getMin() {
        return min;
    }

    /**
     * Sets the value of the min property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.Float }
     *     
     */
    public void setMin(java.lang.Float value) {
        this.min = value;
    }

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


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}value" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Values {

        // The element type is stated because generic list types are erased at runtime. Each entry
        // is one value element, kept in list order.
        @XmlElement(type = java.lang.Float.class)
        protected List<java.lang.Float> value;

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
         * {@link java.lang.Float }
         * 
         * 
         */
        public List<java.lang.Float> getValue() {
            // The list is created lazily so callers can add to it directly. The getter never
            // returns null.
            if (value == null) {
                value = new ArrayList<java.lang.Float>();
            }
            return this.value;
        }

    }

}
