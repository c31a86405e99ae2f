// Stand-in for the maker's view framework: the export model filled from a fetched data set.
package com.adventnet.client.components.table.web;

import com.adventnet.ds.query.DataSet;

public class ExportTableViewModel extends ExportTableModel {

    /** Takes the data set's columns and rows; a null data set leaves the model empty. */
    public void updateModel(DataSet ds) throws Exception {
        if (ds == null) {
            return;
        }
        int columns = ds.getColumnCount();
        for (int i = 1; i <= columns; i++) {
            columnNames.add(ds.getColumnName(i));
        }
        while (ds.next()) {
            Object[] row = new Object[columns];
            for (int i = 1; i <= columns; i++) {
                row[i - 1] = ds.getValue(i);
            }
            rows.add(row);
        }
    }
}
