// Stand-in for the maker's view framework: one view's definition as loaded from
// views/<viewName>.properties (shipped with the main code), its configuration and its controller.
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ViewConfigModel {

    private final String viewName;
    private final Properties definition;
    private ViewController controller;
    private DataObject viewConfiguration;
    private Object state;

    /** Columns added while the server runs, by view name; they outlast a reload of the definition. */
    private static final Map<String, Map<String, Row>> DYNAMIC_COLUMNS = new ConcurrentHashMap<>();
    private final Map<String, Row> dynamicColumns;

    ViewConfigModel(String viewName, Properties definition) {
        this.viewName = viewName;
        this.definition = definition;
        this.dynamicColumns = DYNAMIC_COLUMNS.computeIfAbsent(viewName, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Reads views/<viewName>.properties from the class path; null when the view is not defined. */
    static ViewConfigModel load(String viewName) throws Exception {
        if (viewName == null || !viewName.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        try (InputStream in = ViewConfigModel.class.getClassLoader().getResourceAsStream("views/" + viewName + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            return new ViewConfigModel(viewName, props);
        }
    }

    public String getViewName() {
        return viewName;
    }

    public String getProperty(String key) {
        String value = definition.getProperty(key);
        return value == null ? null : value.trim();
    }

    /** The select columns of the definition, as Table.COLUMN aliases, in order. */
    public List<String> getColumnAliases() {
        List<String> aliases = new ArrayList<>();
        String columns = getProperty("columns");
        if (columns != null) {
            for (String c : columns.split(",")) {
                if (!c.trim().isEmpty()) {
                    aliases.add(c.trim());
                }
            }
        }
        aliases.addAll(dynamicColumns.keySet());
        return aliases;
    }

    /** Adds a column, with its ACColumnConfiguration row, to the view for as long as the server runs. */
    public synchronized void addDynamicColumn(String alias, Row columnConfigRow) {
        dynamicColumns.put(alias, columnConfigRow);
        viewConfiguration = null;
    }

    public synchronized ViewController getController() {
        try {
            return getControllerChecked();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized ViewController getControllerChecked() throws Exception {
        if (controller == null) {
            String className = getProperty("controller");
            controller = (ViewController) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        return controller;
    }

    /**
     * The definition as rows: ViewConfiguration (VIEWNAME, CONTROLLER, TYPE), ACTableViewConfig
     * (SORTCOLUMN, SORTORDER, PAGELENGTH) and one ACColumnConfiguration row a column.
     */
    public synchronized DataObject getViewConfiguration() {
        try {
            return getViewConfigurationChecked();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized DataObject getViewConfigurationChecked() throws Exception {
        if (viewConfiguration == null) {
            WritableDataObject dobj = new WritableDataObject();
            Row viewRow = new Row("ViewConfiguration");
            viewRow.set("VIEWNAME", viewName);
            viewRow.set("CONTROLLER", getProperty("controller"));
            viewRow.set("TYPE", getProperty("type"));
            dobj.addRow(viewRow);
            Row tableRow = new Row("ACTableViewConfig");
            tableRow.set("SORTCOLUMN", getProperty("sortColumn"));
            tableRow.set("SORTORDER", getProperty("sortOrder"));
            tableRow.set("PAGELENGTH", getProperty("pageLength"));
            dobj.addRow(tableRow);
            for (String alias : getColumnAliases()) {
                dobj.addRow(getColumnConfigRow(alias));
            }
            viewConfiguration = dobj;
        }
        return viewConfiguration;
    }

    /** ACColumnConfiguration row of one column: COLUMNALIAS, DISPLAYNAME, TRANSFORMER, TRIM_LENGTH. */
    public Row getColumnConfigRow(String alias) throws Exception {
        if (dynamicColumns.containsKey(alias)) {
            return dynamicColumns.get(alias);
        }
        Row row = new Row("ACColumnConfiguration");
        row.set("COLUMNALIAS", alias);
        String displayName = getProperty("column." + alias + ".displayName");
        row.set("DISPLAYNAME", displayName == null ? alias : displayName);
        String transformer = getProperty("column." + alias + ".transformer");
        row.set("TRANSFORMER", transformer == null ? getProperty("transformer") : transformer);
        String trim = getProperty("column." + alias + ".trimLength");
        row.set("TRIM_LENGTH", trim == null ? null : Integer.valueOf(trim));
        return row;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }
}
