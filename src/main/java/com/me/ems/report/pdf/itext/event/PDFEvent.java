package com.me.ems.report.pdf.itext.event;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Page event of an iText PDF; keeps the number of the page being written, which the footer
 * templates print.
 */
public class PDFEvent extends PdfPageEventHelper {

    private int pageNumber = 0;

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        this.pageNumber = writer.getPageNumber();
    }

    public int getPageNumber() {
        return this.pageNumber;
    }
}
