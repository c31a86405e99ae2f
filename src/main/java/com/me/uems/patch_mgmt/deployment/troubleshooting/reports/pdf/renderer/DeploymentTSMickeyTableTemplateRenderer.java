/*
 * Draws one deployment troubleshooting table into an iText PdfPTable from a JSONObject model
 * holding viewName, messageResponse (an array of row objects) and reportStatus. The column list
 * for the view comes from DeploymentTroubleshootingUtil. One localized header cell is added per
 * column, then one body cell per column for each row, or a single placeholder row when there are
 * no rows. After the table is filled the shared report status is updated, and row and cell counts
 * are logged whether or not rendering succeeds.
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
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeploymentTSMickeyTableTemplateRenderer extends TemplateRendererItext {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    @Override
    public void renderTemplate(Document document, PdfWriter writer, Element element, Object model) throws Exception {
        String sourceMethod = "renderTemplate";
        long totalRowsRendered = 0L;
        long totalColumnsRendered = 0L;
        PdfPTable table = (PdfPTable) element;
        JSONObject renderModel = (JSONObject) model;
        String viewName = (String) renderModel.get("viewName");
        JSONArray messageResponse = (JSONArray) renderModel.get("messageResponse");
        // Runs before the try, so a failure here reaches the caller as it is rather than wrapped
        // in a PDFException.
        List<String> viewColumns = DeploymentTroubleshootingUtil.getInstance().getTroubleShootExportViewColumns(viewName);

        try {
            // For views listed by getDSNameExportViews, a localized label in the header font is
            // added to the document itself, ahead of the table, not as a table cell.
            if(DeploymentTroubleshootingUtil.getInstance().getDSNameExportViews().contains(viewName)) {
                Phrase dsPhrase = new Phrase();
                Font bodyDSFont = (Font) getPdfTemplate().getTemplateParam("headerFont");
                dsPhrase.setFont(bodyDSFont);
                dsPhrase.add(I18N.getMsg("dc.admin.RO.DS_DistributionServer"));
                document.add(dsPhrase);
            }
            // Header cells take the table's default cell settings; one is added per view column,
            // in the list's order.
            for (String column : viewColumns) {
                Phrase headerPhrase = new Phrase();
                Font headerFont = (Font) getPdfTemplate().getTemplateParam("headerFont");
                headerPhrase.setFont(headerFont);
                headerPhrase.add(I18N.getMsg(column));
                table.addCell(headerPhrase);
            }
            // A null messageResponse fails here and ends as a PDFException through the outer
            // catch.
            if (!messageResponse.isEmpty()) {
                for ( Object row : messageResponse) {
                    JSONObject tableRow = (JSONObject) row;
                    for (String columnData : viewColumns) {
                        // A failing cell is logged and replaced with a blank cell. iText fills
                        // cells in sequence, so later cells keep their positions.
                        try {
                            Phrase bodyPhrase = new Phrase();
                            // Copying the default cell keeps the table's default cell settings for
                            // each body cell while giving it its own phrase.
                            PdfPCell bodyCell = new PdfPCell(table.getDefaultCell());
                            Font bodyFont = (Font) getPdfTemplate().getTemplateParam("bodyFont");
                            bodyPhrase.setFont(bodyFont);
                            // Row values are keyed by the camel-cased English column label
                            bodyPhrase.add((String) tableRow.get(DeploymentTroubleshootingUtil.getInstance().convertToCamel(I18NUtil.getMsgFromLocale(Locale.ENGLISH, columnData))));
                            bodyCell.setPhrase(bodyPhrase);
                            table.addCell(bodyCell);
                            // Counts successful body cells across all rows, so 10 rows of 4
                            // columns with no failures end at 40.
                            totalColumnsRendered++;
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception in construction rows in DeploymentTSMickeyTableTemplaterenderer",e);
                            table.addCell("");
                        }
                    }
                    // Counted even when some of the row's cells fell back to blanks.
                    totalRowsRendered++;
                }
            } else {
                // One cell per column keeps the placeholder row as wide as the header: with 3
                // columns the cells are the no-data message, then two empty cells.
                for(int column = 0; column < viewColumns.size(); column++) {
                    Phrase bodyPhrase = new Phrase();
                    PdfPCell bodyCell = new PdfPCell(table.getDefaultCell());
                    Font bodyFont = (Font) getPdfTemplate().getTemplateParam("bodyFont");
                    bodyPhrase.setFont(bodyFont);
                    bodyPhrase.add((column == 0 ? I18N.getMsg("dc.conf.resbrowser.no_data_avil") : ""));
                    bodyCell.setPhrase(bodyPhrase);
                    table.addCell(bodyCell);
                }
                // The placeholder row is counted, so an empty view logs one row rendered and zero
                // columns.
                totalRowsRendered++;

            }
            // Reached only when all cells were added; this is the status object
            // DeploymentTSMickeyTableDataProvider puts into the model, and a missing one fails the
            // render with a PDFException.
            DeploymentTSReportStatus deploymentTSReportStatus = (DeploymentTSReportStatus)renderModel.get("reportStatus");
            deploymentTSReportStatus.updateGeneratedReportProgress();
            logger.log(Level.INFO,"Deployment TS Report=> Rendered view name: {0}",viewName );
        }catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod);
            throw new PDFException("Exception in rendering  data for view name " + viewName, ex);
        } finally {
            // Runs after both success and failure, so the counts show how far rendering got before
            // any exception.
            logger.log(Level.SEVERE,"Deployment TS Report (pdf) => View Name :"+ viewName +">>>> Total rows rendered " +totalRowsRendered  + " Total columns rendered "+totalColumnsRendered);
        }
    }
}
