package com.adventnet.sym.server.admin;

/**
 * Hands out the object that creates and deletes custom groups.
 */
public class CustomGroupFactory {

    private static CustomGroupingHandler customGroupingHandler = null;

    public static synchronized CustomGroupingHandler getCGObject() {
        if (customGroupingHandler == null) {
            customGroupingHandler = new CustomGroupingHandler();
        }
        return customGroupingHandler;
    }
}
