// Stand-in for the maker's persistence framework (dynamic values of data files given as a select); no registry serves it.
package com.adventnet.persistence.xml;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * A value in a data file given as SQL text (properties key "sql", or the value itself): the column
 * value is the first column of the first row the select gives; written back, the value is its text.
 */
public class SQLDynamicValueHandler implements DynamicValueHandler {
    private Object xmlAttrValue;

    @Override
    public void set(Object xmlAttrValue) {
        this.xmlAttrValue = xmlAttrValue;
    }

    @Override
    public DataObject get() {
        return null;
    }

    @Override
    public String getAttributeValue(String tableName, String columnName, Properties properties, Object columnValue) {
        return columnValue == null ? null : String.valueOf(columnValue);
    }

    @Override
    public Object getColumnValue(String tableName, String columnName, Properties properties, String xmlAttrValue)
            throws DynamicValueHandlingException {
        String sql = properties != null && properties.getProperty("sql") != null ? properties.getProperty("sql") : xmlAttrValue;
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        } catch (SQLException e) {
            throw new DynamicValueHandlingException("Cannot get the value of " + tableName + "." + columnName, e);
        }
    }
}
