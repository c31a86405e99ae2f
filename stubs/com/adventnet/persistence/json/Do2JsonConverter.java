// Stand-in for the maker's persistence framework (data object to JSON); no registry serves it.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/** A data object as JSON: {"Table": [{"COLUMN": value, ...}, ...], ...}; Json2DoConverter reads it back. */
public class Do2JsonConverter {
    private Do2JsonConverter() {
    }

    public static JSONObject getSerializedJSONObject(DataObject dataObject) throws Exception {
        JSONObject o = new JSONObject();
        for (Object t : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            Iterator<Row> it = dataObject.getRows((String) t);
            while (it.hasNext()) {
                rows.put(it.next().getAsJSON());
            }
            o.put((String) t, rows);
        }
        return o;
    }

    public static String getSerializedJsonString(DataObject dataObject) throws Exception {
        return getSerializedJSONObject(dataObject).toString();
    }

    public static String getJsonString(DataObject dataObject) throws Exception {
        return getSerializedJsonString(dataObject);
    }

    /** Writes the JSON to the file. */
    public static void transform(DataObject dataObject, String fileName) throws Exception {
        try (OutputStream os = new FileOutputStream(fileName)) {
            os.write(getJsonString(dataObject).getBytes(StandardCharsets.UTF_8));
        }
    }
}
