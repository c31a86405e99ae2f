// Stand-in for the maker's view framework: renders a fetched table view through its column
// transformers into JSON.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSRTableDataUtil {

    static ColumnTransformer getTransformer(String className) throws Exception {
        String name = className == null || className.isEmpty() ? DefaultTransformer.class.getName() : className;
        return (ColumnTransformer) Class.forName(name).getDeclaredConstructor().newInstance();
    }

    /**
     * {"name", "headers": [{"columnName", "displayName"}], "rows": [{alias: rendered value}],
     * "totalRecords"}, the same again under "TableModel". A column whose transformer declines
     * it is left out of the headers and the rows. A cell of a column that no query fetches (such as
     * Action) that renders no value but a PAYLOAD (the data from which the screen draws the
     * column's links) answers the payload. A view whose
     * controller fetched no rows (it refused the request) answers none.
     */
    public static JSONObject getTableViewModelAsJson(ViewContext viewContext) throws Exception {
        TableViewModel model = (TableViewModel) viewContext.getViewModel();
        if (model == null) {
            return table(viewContext, new JSONArray(), new JSONArray(), 0);
        }
        TableTransformerContext context = model.getTableTransformerContext();
        TableIterator iterator = model.getNewTableIterator();
        int columns = model.getColumnCount();
        ColumnTransformer[] transformers = new ColumnTransformer[columns];
        boolean[] shown = new boolean[columns];
        JSONArray headers = new JSONArray();
        for (int c = 0; c < columns; c++) {
            iterator.setCurrentColumn(c - 1);
            iterator.nextColumn();
            transformers[c] = getTransformer((String) context.getColumnConfigRow().get("TRANSFORMER"));
            shown[c] = transformers[c].canRenderColumn(context);
            if (shown[c]) {
                transformers[c].renderHeader(context);
                JSONObject header = new JSONObject();
                header.put("columnName", context.getPropertyName());
                header.put("displayName", valueOf(context));
                headers.put(header);
            }
        }
        JSONArray rows = new JSONArray();
        iterator.setCurrentRow(-1);
        while (iterator.nextRow()) {
            JSONObject row = new JSONObject();
            iterator.setCurrentColumn(-1);
            for (int c = 0; c < columns; c++) {
                iterator.nextColumn();
                if (!shown[c]) {
                    continue;
                }
                transformers[c].initCellRendering(context);
                transformers[c].renderCell(context);
                boolean changed = context.getRenderedAttributes().containsKey("VALUE") || context.getRenderedAttributes().containsKey("TRIMMED_VALUE");
                Object cell = changed ? valueOf(context) : context.getPropertyValue() == null ? JSONObject.NULL : context.getPropertyValue();
                Object payload = context.getRenderedAttributes().get("PAYLOAD");
                row.put(context.getPropertyName(), cell == JSONObject.NULL && payload != null && model.isUnfetched(c) ? JSONObject.wrap(payload) : cell);
            }
            rows.put(row);
        }
        long total = model.getNavigationConfig() == null ? model.getRowCount() : model.getNavigationConfig().getTotalRecords();
        return table(viewContext, headers, rows, total);
    }

    private static JSONObject table(ViewContext viewContext, JSONArray headers, JSONArray rows, long total) {
        JSONObject tableModel = new JSONObject();
        tableModel.put("headers", headers);
        tableModel.put("rows", rows);
        tableModel.put("totalRecords", total);
        JSONObject result = new JSONObject();
        result.put("name", viewContext.getUniqueId());
        result.put("headers", headers);
        result.put("rows", rows);
        result.put("totalRecords", total);
        result.put("TableModel", tableModel);
        return result;
    }

    /**
     * The trimmed value where the transformer gave one (a TRIMMED_VALUE that is null or empty gives none, as the
     * transformers that put their text in VALUE leave it), else the value; the fetched value itself while the value is
     * still its text (so numbers stay numbers); JSON null for none.
     */
    private static Object valueOf(TransformerContext context) {
        Map props = context.getRenderedAttributes();
        Object trimmed = props.get("TRIMMED_VALUE");
        Object value = trimmed != null && !"".equals(trimmed) ? trimmed : props.get("VALUE");
        Object fetched = context.getPropertyValue();
        if (fetched != null && !(fetched instanceof String) && value instanceof String && value.equals(String.valueOf(fetched))) {
            return fetched;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
