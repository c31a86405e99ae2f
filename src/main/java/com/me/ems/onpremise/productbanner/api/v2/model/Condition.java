/*
 * Models one banner display rule, a property key, a comparison operator and a value, built from
 * JSON through the annotated constructor. Each key and comparator constant carries a camel-case
 * property name string next to its enum name.
 */
package com.me.ems.onpremise.productbanner.api.v2.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Condition<T>
{

    private final Key key;
    private final Comparator comparator;
    private final T value;

    /**
     * Jackson matches each JSON field to a parameter by its annotated name; the type of value is
     * not checked against the key or comparator, so any pairing is accepted.
     */
    public Condition(@JsonProperty("key") Key key, @JsonProperty("comparator") Comparator comparator, @JsonProperty("value") T value)
    {
        this.key = key;
        this.comparator = comparator;
        this.value = value;
    }

    public Key getKey()
    {
        return key;
    }

    public Comparator getComparator()
    {
        return comparator;
    }

    public T getValue()
    {
        return value;
    }

    public enum Key
    {
        /**
         * Each key is an input a rule can test, with a property name string held next to the
         * constant name.
         */
        LICENSE_TYPE("licenseType"),
        PRODUCT_TYPE("productType"),
        PRODUCT_CODE("productCode"),
        COMPUTER_COUNT("computerCount"),
        MOBILE_DEVICE_COUNT("mobileDeviceCount");

        private final String propertyName;

        Key(String key)
        {
            this.propertyName = key;
        }

        public String getPropertyName()
        {
            return this.propertyName;
        }
    }

    public enum Comparator
    {
        /**
         * The first six compare one value; IN and NOT_IN are named for set membership.
         */
        EQUALS("equals"),
        NOT_EQUALS("notEquals"),
        GREATER_THAN("greaterThan"),
        LESS_THAN("lessThan"),
        GREATER_THAN_EQUALS("greaterThanEquals"),
        LESS_THAN_EQUALS("lessThanEquals"),
        IN("in"),
        NOT_IN("notIn");

        private final String propertyName;

        Comparator(String key)
        {
            this.propertyName = key;
        }

        public String getPropertyName()
        {
            return this.propertyName;
        }
    }
}
