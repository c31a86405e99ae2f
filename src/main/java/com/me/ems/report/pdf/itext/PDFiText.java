/*
 * Creates and opens the iText Document and PdfWriter for one report, and exposes both so the iText
 * templates can write into them. addPDFProperties must run before any template asks for the
 * document or writer, since both stay null until then. The document is opened here and closed by
 * the root template's flush.
 */
package com.me.ems.report.pdf.itext;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.PDF;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.event.PDFEvent;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * The iText PDF of a report: an A4 document written to the "outputStream" of the PDF meta data,
 * with the page margins of the report's "config" block ("marginLeft", "marginRight", "marginTop",
 * "marginBottom"), an "art" box over the content area and a {@link PDFEvent} for page numbers.
 */
public class PDFiText implements PDF {

    private Document document;
    private PdfWriter pdfWriter;

    @Override
    public void addPDFProperties(HashMap pdfData, HashMap pdfMeta) throws PDFException {
        // Checked first, so a missing stream fails before any config is read.
        OutputStream outputStream = (OutputStream) pdfMeta.get("outputStream");
        if (outputStream == null) {
            throw new PDFException("No output stream to write the PDF to");
        }
        HashMap templateConfig = (HashMap) PDFUtils.getOrDefault(pdfData, "templateConfig", new HashMap());
        HashMap pdfConfig = (HashMap) PDFUtils.getOrDefault(templateConfig, "config", new HashMap());
        // String.valueOf accepts a margin given as a number or a string; a non-numeric value
        // throws NumberFormatException before the document exists. Example: marginLeft 50 with the
        // others absent gives margins of 50, 36, 36 and 36 points.
        float marginLeft = Float.parseFloat(String.valueOf(PDFUtils.getOrDefault(pdfConfig, "marginLeft", "36")));
        float marginRight = Float.parseFloat(String.valueOf(PDFUtils.getOrDefault(pdfConfig, "marginRight", "36")));
        float marginTop = Float.parseFloat(String.valueOf(PDFUtils.getOrDefault(pdfConfig, "marginTop", "36")));
        float marginBottom = Float.parseFloat(String.valueOf(PDFUtils.getOrDefault(pdfConfig, "marginBottom", "36")));
        try {
            this.document = new Document(PageSize.A4, marginLeft, marginRight, marginTop, marginBottom);
            this.pdfWriter = PdfWriter.getInstance(this.document, outputStream);
            Rectangle pageSize = this.document.getPageSize();
            // The art box covers the content area. On A4 (595 by 842 points) with the default
            // 36-point margins it runs from (36, 36) to (559, 806).
            this.pdfWriter.setBoxSize("art", new Rectangle(marginLeft, marginBottom, pageSize.getWidth() - marginRight, pageSize.getHeight() - marginTop));
            this.pdfWriter.setPageEvent(new PDFEvent());
            // Opening here lets templates add content at once.
            this.document.open();
        } catch (Exception e) {
            throw new PDFException("Exception in creating the PDF document", e);
        }
    }

    public Document getDocument() {
        return this.document;
    }

    public PdfWriter getPdfWriter() {
        return this.pdfWriter;
    }
}
