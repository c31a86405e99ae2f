/*
 * Fills a PdfPTable from a table view's model, reading each cell through the view model's
 * transformer context while a TableIterator walks columns and rows. renderTableHeader adds the
 * header cells and marks them as the header row, so it has to run before renderTemplate appends
 * the body. Both methods use the same exportable test, so each body row has as many cells as the
 * header.
 */
package com.me.ems.report.pdf.itext.template.renderer;

import com.adventnet.client.components.table.web.TableIterator;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes a view into a table template's PdfPTable: a header row of the display names, then one row
 * a view row, of the exportable columns only, in the template's "headerFont" and "bodyFont".
 */
public class MickeyTableRenderer extends TemplateRendererItext {

    public void renderTableHeader(PdfPTable table, ViewContext vc) throws Exception {
        TableViewModel viewModel = (TableViewModel) vc.getViewModel();
        TableTransformerContext transformerContext = viewModel.getTableTransformerContext();
        Font headerFont = (Font) this.getPdfTemplate().getTemplateParam("headerFont");
        TableIterator tableIterator = viewModel.getNewTableIterator();
        while (tableIterator.nextColumn()) {
            if (transformerContext.isExportable()) {
                table.addCell(this.newPhrase(transformerContext.getDisplayName(), headerFont));
            }
        }
        // One header row, the display names just added; iText repeats it when the table runs onto
        // a new page.
        table.setHeaderRows(1);
    }

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element element, Object model) throws Exception {
        PdfPTable table = (PdfPTable) element;
        TableViewModel viewModel = (TableViewModel) ((ViewContext) model).getViewModel();
        TableTransformerContext transformerContext = viewModel.getTableTransformerContext();
        Font bodyFont = (Font) this.getPdfTemplate().getTemplateParam("bodyFont");
        TableIterator tableIterator = viewModel.getNewTableIterator();
        while (tableIterator.nextRow()) {
            // Moves the column cursor back before the first column, so nextColumn walks this row's
            // columns from the start again.
            tableIterator.setCurrentColumn(-1);
            while (tableIterator.nextColumn()) {
                if (transformerContext.isExportable()) {
                    Object value = transformerContext.getPropertyValue();
                    // A null value gives an empty cell rather than the text "null".
                    table.addCell(this.newPhrase(value == null ? "" : String.valueOf(value), bodyFont));
                }
            }
        }
    }

    /**
     * With no font in the template params, the phrase takes iText's default font.
     */
    private Phrase newPhrase(String text, Font font) {
        return font == null ? new Phrase(text) : new Phrase(text, font);
    }
}
