// Stand-in for the maker's persistence framework (JSON to data object); no registry serves it.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON as Do2JsonConverter writes it ({"Table": [{"COLUMN": value}]}) into a data object whose
 * rows are added (to be inserted). Values are converted to the column types of the tables in the database.
 */
public class Json2DoConverter {
    private Json2DoConverter() {
    }

    public static DataObject transform(JSONObject json, boolean serialized) throws Exception {
        DataObject d = DataAccess.constructDataObject();
        for (String table : json.keySet()) {
            JSONArray rows = json.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject ro = rows.getJSONObject(i);
                Row r = new Row(table);
                for (String col : ro.keySet()) {
                    Object v = ro.get(col);
                    if (v == JSONObject.NULL) {
                        v = null;
                    } else if (v instanceof Number || v instanceof String) {
                        v = convert(r, col, v);
                    }
                    r.set(col, v);
                }
                d.addRow(r);
            }
        }
        return d;
    }

    private static Object convert(Row r, String col, Object v) {
        String type = r.getColumnType(col);
        if (type == null) {
            return v;
        }
        String s = String.valueOf(v).trim();
        try {
            switch (type) {
                case "BIGINT": return Long.valueOf(s);
                case "INTEGER": case "TINYINT": return Integer.valueOf(s);
                case "BOOLEAN": return Boolean.valueOf(s);
                case "DOUBLE": return Double.valueOf(s);
                case "FLOAT": return Float.valueOf(s);
                case "DECIMAL": return new java.math.BigDecimal(s);
                case "CHAR": return String.valueOf(v);
                default: return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }
}
