// Stand-in for the maker's view framework: helpers of table views.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewConfigModel;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.persistence.Row;

public class TableUtil {

    /** A search value for a LIKE pattern: the pattern characters % and _ and the escape \\ escaped. */
    public static String escapeSpecialCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** Adds the column that the configuration row names (COLUMNALIAS) to the view. */
    public static void addDynamicColumnInView(String viewName, ColumnDefinition columnDefinition, Row columnConfigRow) throws Exception {
        ViewConfigModel model = WebViewAPI.getConfigModel(viewName, false);
        if (model == null) {
            throw new IllegalArgumentException("No such view: " + viewName);
        }
        model.addDynamicColumn((String) columnConfigRow.get("COLUMNALIAS"), columnConfigRow);
    }
}
