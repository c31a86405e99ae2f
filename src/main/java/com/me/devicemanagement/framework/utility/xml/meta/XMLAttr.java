/*
 * Abstract base holding one final text value set by subclass constructors.
 */
package com.me.devicemanagement.framework.utility.xml.meta;

public abstract class XMLAttr {

    public final String text;

    protected XMLAttr(String text) {
        this.text = text;
    }
}
