// Stand-in for the maker's view framework: the rows a view exports, with the columns to
// redact.
package com.adventnet.client.components.table.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ExportTableModel {

    protected final List<String> columnNames = new ArrayList<>();
    protected final List<Object[]> rows = new ArrayList<>();
    protected Properties piiColumnConfig = new Properties();

    public List<String> getColumnNames() {
        return columnNames;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** Column alias to redact type; the export writes those columns redacted. */
    public void setPIIColumnConfig(Properties piiColumnConfig) {
        this.piiColumnConfig = piiColumnConfig == null ? new Properties() : piiColumnConfig;
    }

    public Properties getPIIColumnConfig() {
        return piiColumnConfig;
    }
}
