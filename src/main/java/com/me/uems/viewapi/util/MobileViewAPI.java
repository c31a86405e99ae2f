package com.me.uems.viewapi.util;

/**
 * An extra value a view API row carries for the mobile client: the view's associated property
 * (table alias and column, e.g. "Resource.RESOURCE_ID") written under the given column name.
 */
public class MobileViewAPI {

    private final String columnName;
    private final String propertyName;

    public MobileViewAPI(String columnName, String propertyName) {
        this.columnName = columnName;
        this.propertyName = propertyName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
