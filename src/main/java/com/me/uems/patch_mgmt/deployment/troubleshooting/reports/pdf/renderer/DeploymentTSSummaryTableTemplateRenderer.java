/*
 * Draws a label and value summary table into an iText PdfPTable from a HashMap model. orderData
 * maps Integer positions to label message keys, renderData holds the values, headerData optionally
 * supplies header cells and dataType only names the summary in log and error messages. For each
 * position a localized label cell and then a value cell are added, with the row at position 1
 * shaded light gray. When the model carries a report status its progress is updated after the
 * table is filled, and any failure is rethrown as a PDFException.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.reports.pdf.renderer;

import com.adventnet.i18n.I18N;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.template.optionshandler.TemplateOptionsHandlerItext;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTSSummaryTableTemplateRenderer extends TemplateRendererItext {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    @Override
    public void renderTemplate(Document document, PdfWriter writer, Element element, Object model) throws Exception {
        String sourceMethod ="renderTemplate";
        HashMap renderModel = (HashMap) model;
        HashMap<String,String> renderData = (HashMap) renderModel.get("renderData");
        // orderData keys have to be Integer objects, since each is cast to Integer in the loop
        // below.
        HashMap orderData = (HashMap) renderModel.get("orderData");
        String dataType = (String) renderModel.get("dataType");
        PdfPTable table = (PdfPTable) element;
        int numberOfColumns = orderData.size();
        String firstRowColor = "240,240,240";

        try {
            // Header cells are plain strings added with the table's default cell settings and are
            // not localized here.
            if(renderModel.get("headerData") != null) {
                ArrayList<String> headerData = (ArrayList) renderModel.get("headerData");
                for (String data : headerData) {
                    Phrase headerPhrase = new Phrase();
                    Font headerFont = (Font) getPdfTemplate().getTemplateParam("headerFont");
                    headerPhrase.setFont(headerFont);
                    headerPhrase.add(data);
                    table.addCell(headerPhrase);
                }
            }
            // Rows follow the HashMap's key iteration order, not a sort of the positions.
            for (Object orderKey : orderData.keySet()) {
                Integer order = (Integer) orderKey;
                // Positions whose label is null add no cells at all, so they leave no gap in the
                // table.
                if (orderData.get(order) != null) {
                    Phrase labelPhrase = new Phrase();
                    Font bodyFont = (Font) getPdfTemplate().getTemplateParam("bodyFont");
                    labelPhrase.setFont(bodyFont);
                    labelPhrase.add(I18N.getMsg((String) orderData.get(order)));
                    PdfPCell labelCell = new PdfPCell(table.getDefaultCell());
                    PdfPCell valueCell = new PdfPCell(table.getDefaultCell());
                    // order is an Integer, so this comparison unboxes it; position 1 marks the
                    // first summary row, whose label and value cells both get the shade.
                    if (order == 1) {
                        // getBaseColor receives the red, green and blue parts as separate strings,
                        // here 240, 240 and 240.
                        labelCell.setBackgroundColor(TemplateOptionsHandlerItext.getBaseColor(firstRowColor.split(",")));
                        valueCell.setBackgroundColor(TemplateOptionsHandlerItext.getBaseColor(firstRowColor.split(",")));
                    }
                    labelCell.setPhrase(labelPhrase);
                    table.addCell(labelCell);
                    Phrase valuePhrase = new Phrase();
                    valuePhrase.setFont(bodyFont);
                    // Values are looked up by the localized label first, then by the raw key
                    String renderedValue = renderData.get(I18N.getMsg((String) orderData.get(order)));
                    String value = renderedValue != null ? renderedValue : renderData.get(orderData.get(order));
                    // The found value is itself treated as a message key, so values stored as
                    // message keys appear localized.
                    valuePhrase.add(I18N.getMsg(value));
                    // Only value cells get extra top padding of 5 points; label cells keep the
                    // default.
                    valueCell.setPaddingTop(5F);
                    valueCell.setPhrase(valuePhrase);
                    table.addCell(valueCell);
                }
            }
            // Unlike the view table renderer, a missing report status is allowed here and simply
            // skips the progress update.
            if (renderModel.get("reportStatus") != null) {
                DeploymentTSReportStatus deploymentTSReportStatus = (DeploymentTSReportStatus) renderModel.get("reportStatus");
                deploymentTSReportStatus.updateGeneratedReportProgress();
            }
            logger.log(Level.INFO, "Deployment TS Report=> Rendered summary data of type: {0}" ,dataType);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod);
            throw new PDFException("Exception in rendering  summary data for type" + dataType, ex);
        }
    }
}
