// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

import java.util.ArrayList;

/** A licensed component: its name and its properties as a flat list of alternating keys and values. */
public class Component {

    private String name;
    private final ArrayList<String> properties = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProperty(String key, String value) {
        properties.add(key);
        properties.add(value);
    }

    public ArrayList<String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Component Name:" + name + "\nComponent Properties:" + properties + "\nComponent Groups:[]";
    }
}
