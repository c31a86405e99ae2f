/*
 * Builds a one-page summary for a PDF report from a map model and the template's styling
 * configuration. It writes a borderless two-column header with a logo beside the date and
 * timezone. Below it come the title, an optional effective-from date, an optional total-savings
 * block and the applied filters, then it starts a new page. Each paragraph gets styling from a
 * sub-map of the template config's "options" entry.
 */
package com.me.dc.softwaredeployment.reports.pdf.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.dc.common.api.utils.I18N;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.PDFiTextUtils;
import com.me.ems.report.pdf.itext.template.optionshandler.TemplateOptionsHandlerItext;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;

import java.util.HashMap;

public class SSPInfoRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element rootElement, Object model) throws Exception {
        // The model must be a HashMap; any other type fails this cast with a ClassCastException
        // before anything is written.
        HashMap templateModel = (HashMap) model;
        TemplateOptionsHandlerItext optionsHandler = this.getPdfTemplate().getTemplateOptionsHandler();
        HashMap templateConfig = this.getPdfTemplate().getTemplateConfig();
        // Each options lookup falls back to a new empty map, so a config without an "options"
        // entry or one of its sections still passes a non-null map to applyTemplateOptions.
        HashMap options = (HashMap)PDFUtils.getOrDefault(templateConfig,"options",new HashMap());
        HashMap dateOptions = (HashMap) PDFUtils.getOrDefault(options, "date", new HashMap());
        HashMap titleOption = (HashMap) PDFUtils.getOrDefault(options,"title",new HashMap());
        HashMap subtitleOption = (HashMap) PDFUtils.getOrDefault(options,"subtitle",new HashMap());
        HashMap filterOption = (HashMap) PDFUtils.getOrDefault(options,"filterData",new HashMap());

        // Cells are filled left to right in the order added: the logo cell first, then the date
        // and timezone cell.
        PdfPTable logoAndSummaryTable = new PdfPTable(2);

        PdfPCell logoCell = new PdfPCell();
        logoCell.setBorder(Rectangle.NO_BORDER);
        PdfPCell summaryImage = new PdfPCell();
        summaryImage.setBorder(Rectangle.NO_BORDER);
        summaryImage.setPaddingLeft(15.0f);
        summaryImage.setPaddingTop(10.0f);
        summaryImage.setVerticalAlignment(Element.ALIGN_MIDDLE);

        String contentAreaWidth = PDFiTextUtils.getContentAreaWidth(document);
        logoAndSummaryTable.setLockedWidth(true);
        // The content width arrives as a string and is parsed, so a non-numeric value throws
        // NumberFormatException; a width of 535 gives a locked table width of 505 points.
        logoAndSummaryTable.setTotalWidth(Float.parseFloat(contentAreaWidth) - 30.0f);
        logoAndSummaryTable.setSpacingAfter(40.0f);

        String stringLogoPath=(String)templateModel.get("logoPath");
        // A logo that cannot be loaded from this path throws out of renderTemplate, and nothing is
        // added to the document yet.
        Image logo = Image.getInstance(stringLogoPath);
        logoCell.addElement(logo);
        logoAndSummaryTable.addCell(logoCell);

        // The value stored under "timezone" is printed on the line below the date.
        String emailId=(String)templateModel.get("timezone");
        String date=(String)templateModel.get("date");
        Paragraph emailIdPara = new Paragraph();
        // Options are applied before text is added, so the styling covers the added text.
        optionsHandler.applyTemplateOptions(emailIdPara, dateOptions, null);
        emailIdPara.add(date+"\n"+emailId);
        summaryImage.addElement(emailIdPara);
        logoAndSummaryTable.addCell(summaryImage);

        document.add(logoAndSummaryTable);

        String title=(String)templateModel.get("title");
        Paragraph titlePara = new Paragraph();
        optionsHandler.applyTemplateOptions(titlePara, titleOption, null);
        titlePara.add(title);
        document.add(titlePara);

        // The effective date appears only when the model has this key, and it uses the same
        // styling as the filter text.
        if(templateModel.containsKey("effectiveFromDate")){
            String effectiveFromDate = (String)templateModel.get("effectiveFromDate");
            Paragraph effectiveDate = new Paragraph();
            optionsHandler.applyTemplateOptions(effectiveDate, filterOption, null);
            effectiveDate.add(effectiveFromDate);
            document.add(effectiveDate);
        }

        // The heading is a localized message, and the savings text below it shares the filter
        // styling.
        if(templateModel.containsKey("summaryData")){
            String summaryTitle = I18N.getMsg("dc.sd.ssp.dashboard.total_savings");
            Paragraph summaryTitlePara = new Paragraph();
            optionsHandler.applyTemplateOptions(summaryTitlePara, subtitleOption, null);
            summaryTitlePara.add(summaryTitle);
            document.add(summaryTitlePara);
            String summaryData = (String)templateModel.get("summaryData");
            Paragraph summaryDataPara = new Paragraph();
            optionsHandler.applyTemplateOptions(summaryDataPara, filterOption, null);
            summaryDataPara.add(summaryData);
            document.add(summaryDataPara);
        }

        String filterTitle = I18N.getMsg("dc.sd.ssp.dashboard.filters_applied");
        Paragraph filterTitlePara = new Paragraph();
        optionsHandler.applyTemplateOptions(filterTitlePara, subtitleOption, null);
        filterTitlePara.add(filterTitle);
        document.add(filterTitlePara);

        Paragraph filterPara = new Paragraph();
        optionsHandler.applyTemplateOptions(filterPara, filterOption, null);
        // "filterData" is required: if the key is missing, toString on null throws a
        // NullPointerException after the earlier blocks are already in the document.
        String filterInfo = templateModel.get("filterData").toString();
        filterPara.add(filterInfo);
        document.add(filterPara);

        // Content rendered after this template starts on a fresh page.
        document.newPage();
    }
}
