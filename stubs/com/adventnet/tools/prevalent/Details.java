// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The product part of a licence: the product's name, version, category and type, and its components. */
public class Details {

    private String productName;
    private String productVersion;
    private String productCategory;
    private String productLicenseType;
    private final List<Component> components = new ArrayList<>();

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public String getProductLicenseType() {
        return productLicenseType;
    }

    public List<Component> getComponents() {
        return components;
    }

    public void addComponent(Component component) {
        components.add(component);
    }

    /** The properties of the component of that name, or null when the licence has no such component. */
    public Properties getComponentProperties(String componentName) {
        for (Component component : components) {
            if (component.getName().equals(componentName)) {
                Properties props = new Properties();
                List<String> list = component.getProperties();
                for (int i = 0; i + 1 < list.size(); i += 2) {
                    props.setProperty(list.get(i), list.get(i + 1));
                }
                return props;
            }
        }
        return null;
    }
}
