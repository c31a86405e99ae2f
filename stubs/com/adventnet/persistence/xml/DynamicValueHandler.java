// Stand-in for the maker's persistence framework (dynamic values of data files); no registry serves it.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

import java.util.Properties;

/**
 * Turns a value written in a data file into the column value to store (getColumnValue), and a
 * stored value back into the text for the file (getAttributeValue).
 */
public interface DynamicValueHandler {
    void set(Object xmlAttrValue);

    DataObject get();

    String getAttributeValue(String tableName, String columnName, Properties properties, Object columnValue)
            throws DynamicValueHandlingException;

    Object getColumnValue(String tableName, String columnName, Properties properties, String xmlAttrValue)
            throws DynamicValueHandlingException;
}
