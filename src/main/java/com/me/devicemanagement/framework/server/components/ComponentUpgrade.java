/*
 * Keeps a registry of component names and the ComponentVersionsAPI handler for each. The registry
 * lives in static fields, so every instance returned by getInstance sees the same data.
 * setMultiVersionSupportComponents stores a handler and appends its name to the ordered list,
 * while setComponentList appends a name only.
 */
package com.me.devicemanagement.framework.server.components;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

public class ComponentUpgrade {

    Logger logger = Logger.getLogger("ComponentLogger");
    private static ComponentUpgrade componentUpgrade = null;
    private static LinkedHashMap<String, ComponentVersionsAPI> multiVersionSupportComponents = new LinkedHashMap<>();
    private static LinkedList<String> componentList = new LinkedList<>();

    public static ComponentUpgrade getInstance() {
        if (componentUpgrade == null) {
            return new ComponentUpgrade();
        } else {
            return componentUpgrade;
        }
    }

    public LinkedList<String> getComponentList() {
        return componentList;
    }

    public void setComponentList(String component) {
        componentList.add(component);
    }

    public LinkedHashMap<String, ComponentVersionsAPI> getMultiVersionSupportedComponents() {

        return multiVersionSupportComponents;
    }

    public void setMultiVersionSupportComponents(String component, ComponentVersionsAPI componentAPI) {

        ComponentUpgrade.multiVersionSupportComponents.put(component, componentAPI);
        // Registering the same name again replaces its map entry but appends the name a second
        // time, so the list can hold duplicates.
        componentList.add(component);
    }

    public static ComponentVersionsAPI getComponentDetailsAPI(String component) {
        // Returns null for any name that has no registered handler.
        return multiVersionSupportComponents.get(component);

    }


}
