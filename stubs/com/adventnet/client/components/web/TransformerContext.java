// Stand-in for the maker's view framework: what a column transformer sees of the cell it renders.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class TransformerContext {

    protected ViewContext viewContext;
    protected HttpServletRequest request;
    protected String propertyName;
    protected Object propertyValue;
    protected String displayName;
    protected Row columnConfigRow;
    protected HashMap renderedAttributes = new HashMap();
    protected int rowIndex = -1;
    protected int columnIndex = -1;

    public TransformerContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return request != null ? request : (viewContext == null ? null : viewContext.getRequest());
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /** The alias of the column being rendered. */
    public String getPropertyName() {
        return propertyName;
    }

    /** The fetched value of the cell being rendered. */
    public Object getPropertyValue() {
        return propertyValue;
    }

    /** The fetched value of another column of the same row, by its alias; null here, tables answer it. */
    public Object getAssociatedPropertyValue(String columnAlias) {
        return null;
    }

    /** What the transformer renders; "VALUE" is the value shown, "TRIMMED_VALUE" a shortened one. */
    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The ACColumnConfiguration row of the column being rendered. */
    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    /** The column's configuration as a data object holding its ACColumnConfiguration row. */
    public DataObject getColumnConfiguration() throws Exception {
        WritableDataObject configuration = new WritableDataObject();
        if (columnConfigRow != null) {
            configuration.addRow(columnConfigRow);
        }
        return configuration;
    }

    /** Takes the column's configuration from the first ACColumnConfiguration row of the data object. */
    public void setColumnConfiguration(DataObject columnConfiguration) throws Exception {
        this.columnConfigRow = columnConfiguration == null ? null : columnConfiguration.getFirstRow("ACColumnConfiguration");
        if (columnConfigRow != null) {
            propertyName = (String) columnConfigRow.get("COLUMNALIAS");
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }
}
