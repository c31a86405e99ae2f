// Stand-in for the maker's view framework: the transformer context of a table view's cells; reads
// the cell at the table iterator's current row and the context's column.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

public class TableTransformerContext extends TransformerContext {

    private final TableViewModel model;

    public TableTransformerContext(ViewContext viewContext, TableViewModel model) {
        super(viewContext);
        this.model = model;
    }

    /** Points the context at one column of the current row, with fresh rendered attributes. */
    void setColumn(int columnIndex) {
        this.columnIndex = columnIndex;
        this.rowIndex = model.getIterator().getCurrentRow();
        this.renderedAttributes = new java.util.HashMap();
        this.propertyName = model.getColumnAlias(columnIndex);
        this.columnConfigRow = model.getColumnConfigRow(columnIndex);
        this.displayName = columnConfigRow == null ? propertyName : com.adventnet.i18n.I18N.getMsg((String) columnConfigRow.get("DISPLAYNAME"));
    }

    /** A column the model does not hold keeps the configuration it was given. */
    @Override
    public void setColumnIndex(int columnIndex) {
        if (columnIndex >= 0 && columnIndex < model.getColumnCount()) {
            setColumn(columnIndex);
        } else {
            this.columnIndex = columnIndex;
            this.renderedAttributes = new java.util.HashMap();
        }
    }

    @Override
    public Object getPropertyValue() {
        int row = model.getIterator().getCurrentRow();
        if (row < 0 || columnIndex < 0 || columnIndex >= model.getColumnCount() || row >= model.getRowCount()) {
            return getAssociatedPropertyValue(propertyName);
        }
        return model.getValueAt(row, columnIndex);
    }

    @Override
    public Object getAssociatedPropertyValue(String columnAlias) {
        int row = model.getIterator().getCurrentRow();
        int col = model.getColumnIndex(columnAlias);
        if (row < 0 || row >= model.getRowCount() || col < 0) {
            return null;
        }
        return model.getValueAt(row, col);
    }

    /** The Java type of the cell's value (Object when the value is null). */
    public Class getDataType() {
        Object value = getPropertyValue();
        return value == null ? Object.class : value.getClass();
    }

    /** Whether the column goes into exports; false only where its configuration says EXPORTABLE false. */
    public boolean isExportable() {
        Object exportable = columnConfigRow == null ? null : columnConfigRow.get("EXPORTABLE");
        return exportable == null || !"false".equalsIgnoreCase(String.valueOf(exportable));
    }
}
