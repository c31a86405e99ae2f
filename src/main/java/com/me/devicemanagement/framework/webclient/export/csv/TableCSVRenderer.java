package com.me.devicemanagement.framework.webclient.export.csv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a table view as CSV: the view is run for the request (its controller fetches the rows and its
 * transformers render them, as for the console), then a line of the shown columns' display names and
 * a line a row, UTF-8.
 */
public class TableCSVRenderer {

    /** Writes the view's rows for the request to the stream (left open). */
    public void generateCSVInOutputStream(String viewName, HttpServletRequest request, OutputStream out) throws Exception {
        ViewContext viewCtx = ViewContext.getViewContext(viewName, request);
        if (viewCtx == null) {
            throw new IllegalArgumentException("No such view: " + viewName);
        }
        ViewController controller = viewCtx.getModel().getController();
        controller.processPreRendering(viewCtx, request, null, null);
        JSONObject model = controller.getModelAsJSON(viewCtx);
        JSONArray headers = model.getJSONArray("headers");
        JSONArray rows = model.getJSONArray("rows");
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (int c = 0; c < headers.length(); c++) {
            writer.write((c > 0 ? "," : "") + csvValue(headers.getJSONObject(c).opt("displayName")));
        }
        writer.write("\r\n");
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            for (int c = 0; c < headers.length(); c++) {
                writer.write((c > 0 ? "," : "") + csvValue(row.opt(headers.getJSONObject(c).getString("columnName"))));
            }
            writer.write("\r\n");
        }
        writer.flush();
    }

    private static String csvValue(Object value) {
        String text = value == null || value == JSONObject.NULL ? "" : value.toString();
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
