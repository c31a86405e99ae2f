// Stand-in for the maker's view framework: the column widths and visible columns each account
// chose for a view, kept while the server runs.
package com.adventnet.client.components.table.web;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TablePersonalizationUtil {

    private static final Map<String, Map<String, Integer>> WIDTHS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> VISIBLE = new ConcurrentHashMap<>();

    private static String key(String viewName, Long accountId) {
        return viewName + "/" + accountId;
    }

    public static void updateColumnWidthForUser(String viewName, Long accountId, Map<String, Integer> columnAliasVSColumnWidth) {
        WIDTHS.computeIfAbsent(key(viewName, accountId), k -> new HashMap<>()).putAll(columnAliasVSColumnWidth);
    }

    public static void updateColumnsListForView(String viewName, Long accountId, String[] visibleColumns, String[] hiddenColumns) {
        VISIBLE.put(key(viewName, accountId), visibleColumns);
    }

    public static Map<String, Integer> getColumnWidths(String viewName, Long accountId) {
        return WIDTHS.get(key(viewName, accountId));
    }

    public static String[] getVisibleColumns(String viewName, Long accountId) {
        return VISIBLE.get(key(viewName, accountId));
    }

    /** Forgets what the account chose for the view. */
    public static void removePersonalization(String viewName, Long accountId) {
        WIDTHS.remove(key(viewName, accountId));
        VISIBLE.remove(key(viewName, accountId));
    }
}
