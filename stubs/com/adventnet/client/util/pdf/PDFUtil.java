// Stand-in for the maker's view framework: renders a view into a PDF table (with the
// served iText library).
package com.adventnet.client.util.pdf;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PDFUtil {

    /** The context of the named view for the request; IllegalArgumentException when no view has the name. */
    public static ViewContext getViewCtx(HttpReqWrapper request, String viewName) throws Exception {
        ViewContext viewCtx = ViewContext.getViewContext(viewName, request);
        if (viewCtx == null) {
            throw new IllegalArgumentException("No such view: " + viewName);
        }
        return viewCtx;
    }

    /** Writes the view's title and its rows, as its controller and transformers give them, as a PDF table. */
    public static void generatePDF(String viewName, HttpReqWrapper request, OutputStream out) throws Exception {
        ViewContext viewCtx = getViewCtx(request, viewName);
        JSONObject model = viewCtx.getModel().getController().getModelAsJSON(viewCtx);
        JSONArray headers = model.getJSONArray("headers");
        JSONArray rows = model.getJSONArray("rows");
        Document document = new Document(PageSize.A4.rotate());
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(viewName));
        PdfPTable table = new PdfPTable(Math.max(1, headers.length()));
        table.setHeaderRows(1);
        for (int c = 0; c < headers.length(); c++) {
            table.addCell(String.valueOf(headers.getJSONObject(c).opt("displayName")));
        }
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            for (int c = 0; c < headers.length(); c++) {
                Object value = row.opt(headers.getJSONObject(c).getString("columnName"));
                table.addCell(value == null || value == JSONObject.NULL ? "" : String.valueOf(value));
            }
        }
        document.add(table);
        document.close();
    }
}
