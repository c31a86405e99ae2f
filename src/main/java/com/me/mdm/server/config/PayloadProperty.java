package com.me.mdm.server.config;

/**
 * One column of a payload row while a form bean maps a submitted form to it: the column name and
 * the value that is to be stored. A form bean may replace the value before it is written.
 */
public class PayloadProperty {

    public String name;
    public Object value;

    public PayloadProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
