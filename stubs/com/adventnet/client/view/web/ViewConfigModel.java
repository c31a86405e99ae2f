// Stand-in for the maker's view framework: one view's definition as loaded from views/<viewName>.properties (shipped
// with the main code) or built for a saved report, its configuration and its controller; also puts the defined views
// into the framework's view tables (ViewConfiguration, ACTableViewConfig ...).
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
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
    private boolean savedReport;

    /** Columns added while the server runs, by view name; they outlast a reload of the definition. */
    private static final Map<String, Map<String, Row>> DYNAMIC_COLUMNS = new ConcurrentHashMap<>();
    private final Map<String, Row> dynamicColumns;

    ViewConfigModel(String viewName, Properties definition) {
        this.viewName = viewName;
        this.definition = definition;
        this.dynamicColumns = DYNAMIC_COLUMNS.computeIfAbsent(viewName, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /**
     * Reads views/<viewName>.properties from the class path, else the view of the saved report of that name
     * (SavedReportDefinition); null when the view is not defined.
     */
    static ViewConfigModel load(String viewName) throws Exception {
        if (viewName == null) {
            return null;
        }
        if (viewName.matches("[A-Za-z0-9_]+")) {
            try (InputStream in = ViewConfigModel.class.getClassLoader().getResourceAsStream("views/" + viewName + ".properties")) {
                if (in != null) {
                    Properties props = new Properties();
                    props.load(in);
                    return new ViewConfigModel(viewName, props);
                }
            }
        }
        Properties saved = SavedReportDefinition.load(viewName);
        if (saved == null) {
            return null;
        }
        ViewConfigModel model = new ViewConfigModel(viewName, saved);
        model.savedReport = true;
        return model;
    }

    /** The same view for one request: its own controller, which keeps what it reads from that request only. */
    ViewConfigModel forRequest() {
        ViewConfigModel model = new ViewConfigModel(viewName, definition);
        model.savedReport = savedReport;
        return model;
    }

    /** Whether the view is a saved report's, whose definition follows the report as it is changed or deleted. */
    boolean isSavedReport() {
        return savedReport;
    }

    /** The names of the views defined on the class path (views/NAME.properties, in folders or jars). */
    public static TreeSet<String> definedViewNames() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> folders = ViewConfigModel.class.getClassLoader().getResources("views");
        while (folders.hasMoreElements()) {
            URL folder = folders.nextElement();
            if ("file".equals(folder.getProtocol())) {
                String[] files = new File(folder.toURI()).list();
                for (String file : files == null ? new String[0] : files) {
                    if (file.endsWith(".properties")) {
                        names.add(file.substring(0, file.length() - ".properties".length()));
                    }
                }
            } else if ("jar".equals(folder.getProtocol())) {
                JarFile jar = ((JarURLConnection) folder.openConnection()).getJarFile();
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith("views/") && entry.endsWith(".properties") && entry.indexOf('/', 6) < 0) {
                        names.add(entry.substring(6, entry.length() - ".properties".length()));
                    }
                }
            }
        }
        return names;
    }

    /**
     * Puts every defined view into the framework's tables, as the database population does: ViewConfiguration
     * (VIEWNAME_NO, VIEWNAME), ACColumnConfigurationList (NAME_NO, NAME: one list a view, numbered as the view),
     * ACTableViewConfig (NAME: the view's number, COLUMNCONFIGLIST, SORTCOLUMN, SORTORDER, PAGELENGTH) and one
     * ACColumnConfiguration row a column of the list (a column without a transformer gets the default one).
     * A view's rows are brought up to its definition on each call.
     */
    public static void populateTables(Connection c) throws Exception {
        for (String name : definedViewNames()) {
            ViewConfigModel model = WebViewAPI.getConfigModel(name, false);
            if (model == null) {
                continue;
            }
            long viewNo = WebViewAPI.getViewNameNo(name);
            try (PreparedStatement view = c.prepareStatement("INSERT INTO ViewConfiguration (VIEWNAME_NO, VIEWNAME) VALUES (?, ?) ON CONFLICT (VIEWNAME_NO) DO UPDATE SET VIEWNAME = EXCLUDED.VIEWNAME");
                 PreparedStatement list = c.prepareStatement("INSERT INTO ACColumnConfigurationList (NAME_NO, NAME) VALUES (?, ?) ON CONFLICT (NAME_NO) DO UPDATE SET NAME = EXCLUDED.NAME");
                 PreparedStatement table = c.prepareStatement("INSERT INTO ACTableViewConfig (NAME, COLUMNCONFIGLIST, SORTCOLUMN, SORTORDER, PAGELENGTH) VALUES (?, ?, ?, ?, ?) "
                     + "ON CONFLICT (NAME) DO UPDATE SET COLUMNCONFIGLIST = EXCLUDED.COLUMNCONFIGLIST, SORTCOLUMN = EXCLUDED.SORTCOLUMN, SORTORDER = EXCLUDED.SORTORDER, PAGELENGTH = EXCLUDED.PAGELENGTH");
                 PreparedStatement column = c.prepareStatement("INSERT INTO ACColumnConfiguration (CONFIGNAME, COLUMNALIAS, COLUMNINDEX, DISPLAYNAME, TRANSFORMER, TRIM_LENGTH) VALUES (?, ?, ?, ?, ?, ?) "
                     + "ON CONFLICT (CONFIGNAME, COLUMNALIAS) DO UPDATE SET COLUMNINDEX = EXCLUDED.COLUMNINDEX, DISPLAYNAME = EXCLUDED.DISPLAYNAME, TRANSFORMER = EXCLUDED.TRANSFORMER, TRIM_LENGTH = EXCLUDED.TRIM_LENGTH");
                 PreparedStatement stale = c.prepareStatement("DELETE FROM ACColumnConfiguration WHERE CONFIGNAME = ? AND NOT (COLUMNALIAS = ANY (?))")) {
                view.setLong(1, viewNo);
                view.setString(2, name);
                view.executeUpdate();
                list.setLong(1, viewNo);
                list.setString(2, name);
                list.executeUpdate();
                table.setLong(1, viewNo);
                table.setLong(2, viewNo);
                table.setString(3, model.getProperty("sortColumn"));
                table.setString(4, model.getProperty("sortOrder"));
                table.setObject(5, model.getProperty("pageLength") == null ? null : Integer.valueOf(model.getProperty("pageLength")), java.sql.Types.INTEGER);
                table.executeUpdate();
                List<String> aliases = model.getColumnAliases();
                for (int i = 0; i < aliases.size(); i++) {
                    Row row = model.getColumnConfigRow(aliases.get(i));
                    column.setLong(1, viewNo);
                    column.setString(2, aliases.get(i));
                    column.setInt(3, i);
                    column.setString(4, (String) row.get("DISPLAYNAME"));
                    column.setString(5, row.get("TRANSFORMER") == null ? com.adventnet.client.components.table.web.DefaultTransformer.class.getName() : (String) row.get("TRANSFORMER"));
                    column.setObject(6, row.get("TRIM_LENGTH"), java.sql.Types.INTEGER);
                    column.executeUpdate();
                }
                stale.setLong(1, viewNo);
                stale.setArray(2, c.createArrayOf("varchar", aliases.toArray()));
                stale.executeUpdate();
            }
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
     * (SORTCOLUMN, SORTORDER, PAGELENGTH; no view here is a scrolling table, so ISSCROLLENABLED is false and its
     * INITIALFETCHEDROWS is the page length) and one ACColumnConfiguration row a column.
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
            Row viewRow = new Row("ViewConfiguration") {
                /** A column of the framework's view configuration that the definition does not hold (such as a personalization) is unset. */
                @Override
                public Object get(int columnIndex) {
                    try {
                        return super.get(columnIndex);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
            };
            viewRow.set("VIEWNAME", viewName);
            viewRow.set("CONTROLLER", getProperty("controller"));
            viewRow.set("TYPE", getProperty("type"));
            dobj.addRow(viewRow);
            Row tableRow = new Row("ACTableViewConfig") {
                /** The framework's positions that the controllers read by number: 2 the custom view, 12 the page length, 13 the sort column, 14 the sort order, 20 advanced search. */
                @Override
                public Object get(int columnIndex) {
                    String name = columnIndex == 2 ? "CVNAME" : columnIndex == 12 ? "PAGELENGTH" : columnIndex == 13 ? "SORTCOLUMN"
                            : columnIndex == 14 ? "SORTORDER" : columnIndex == 20 ? "ISADVANCEDSEARCH" : null;
                    return name != null ? get(name) : super.get(columnIndex);
                }
            };
            tableRow.set("SORTCOLUMN", getProperty("sortColumn"));
            tableRow.set("SORTORDER", getProperty("sortOrder"));
            tableRow.set("PAGELENGTH", getProperty("pageLength") == null ? null : Integer.valueOf(getProperty("pageLength")));
            tableRow.set("ISADVANCEDSEARCH", Boolean.FALSE);
            tableRow.set("ISSCROLLENABLED", Boolean.FALSE);
            tableRow.set("INITIALFETCHEDROWS", tableRow.get("PAGELENGTH"));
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
