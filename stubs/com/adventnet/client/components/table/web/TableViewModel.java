// Stand-in for the maker's view framework: the rows a table view fetched, with their columns'
// configuration, the iterator and the transformer context that walk them.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.rangenavigator.web.NavigationConfig;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class TableViewModel {

    private final List<String> columnAliases;
    private final List<Row> columnConfigRows;
    private final List<Object[]> rows;
    private final NavigationConfig navigationConfig;
    private final TableIterator iterator;
    private final TableTransformerContext transformerContext;
    private final Set<String> unfetched = new HashSet<>();

    public TableViewModel(ViewContext viewContext, List<String> columnAliases, List<Row> columnConfigRows, List<Object[]> rows, NavigationConfig navigationConfig) {
        this.columnAliases = columnAliases;
        this.columnConfigRows = columnConfigRows;
        this.rows = rows;
        this.navigationConfig = navigationConfig;
        this.iterator = new TableIterator(this);
        this.transformerContext = new TableTransformerContext(viewContext, this);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnAliases.size();
    }

    public String getColumnAlias(int column) {
        return columnAliases.get(column);
    }

    /** The position of the column with this alias (case ignored), -1 when the view has none. */
    public int getColumnIndex(String alias) {
        for (int i = 0; i < columnAliases.size(); i++) {
            if (columnAliases.get(i).equalsIgnoreCase(alias)) {
                return i;
            }
        }
        return -1;
    }

    /** Marks the columns that no query fetched (such as Action), which their transformers render. */
    void setUnfetched(List<String> aliases) {
        unfetched.addAll(aliases);
    }

    /** Whether the column is one that no query fetched. */
    boolean isUnfetched(int column) {
        return unfetched.contains(columnAliases.get(column));
    }

    public Row getColumnConfigRow(int column) {
        return columnConfigRows.get(column);
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }

    public TableModel getTableModel() {
        Vector<Vector<Object>> data = new Vector<>();
        for (Object[] row : rows) {
            data.add(new Vector<>(java.util.Arrays.asList(row)));
        }
        return new DefaultTableModel(data, new Vector<>(columnAliases));
    }

    public NavigationConfig getNavigationConfig() {
        return navigationConfig;
    }

    TableIterator getIterator() {
        return iterator;
    }

    public TableIterator getTableIterator() {
        return iterator;
    }

    /** A fresh walk over the rows. */
    public TableIterator getNewTableIterator() {
        iterator.reset();
        return iterator;
    }

    public TableTransformerContext getTableTransformerContext() {
        return transformerContext;
    }

    /** The ACColumnConfiguration rows of a view's configuration. */
    public static DataObject getColumnConfigDO(Object columnConfigName, DataObject viewConfiguration) throws Exception {
        WritableDataObject result = new WritableDataObject();
        Iterator it = viewConfiguration.getRows("ACColumnConfiguration");
        while (it.hasNext()) {
            result.addRow((Row) it.next());
        }
        return result;
    }
}
