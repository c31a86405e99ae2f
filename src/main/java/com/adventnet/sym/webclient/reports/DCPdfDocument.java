package com.adventnet.sym.webclient.reports;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes the sections of a PDF report (images, label and value blocks) into an iText document in
 * the report look of {@link PDFUtil}.
 */
public class DCPdfDocument {

    private final Document document;

    public DCPdfDocument(Document document) {
        this.document = document;
    }

    /** The user's theme colour for the header rows of what is written next. */
    public void setThemeColorValue(HttpServletRequest request, Long userID) {
        PDFUtil.setThemeColorValue(request, userID);
    }

    /** Adds the image, scaled and aligned as the section says; nothing when it has no bytes. */
    public void addImage(DCPdfImageSection imageSection) throws Exception {
        if (imageSection.imageByteArrayStream == null || imageSection.imageByteArrayStream.size() == 0) {
            return;
        }
        Image image = Image.getInstance(imageSection.imageByteArrayStream.toByteArray());
        image.setAlignment(imageSection.horizontalAlignment | imageSection.verticalAlignment);
        image.scalePercent(imageSection.imageScalePercentage);
        document.add(image);
    }

    /** Adds the section: its title, then its label and value pairs, verticalColumnCount pairs to a row. */
    public void addVerticalPdfSection(DCPdfVerticalSection section) throws Exception {
        int pairs = Math.max(1, section.verticalColumnCount);
        PdfPTable table = new PdfPTable(pairs * 2);
        table.setWidthPercentage(section.sectionWidth);
        if (section.columnWidths != null && section.columnWidths.length == pairs * 2) {
            table.setWidths(section.columnWidths);
        }
        if (section.title != null) {
            PdfPCell titleCell = new PdfPCell(new Phrase(new Chunk(section.title, PDFUtil.white_text_small)));
            titleCell.setColspan(pairs * 2);
            titleCell.setBackgroundColor(PDFUtil.rowheadercolor);
            table.addCell(titleCell);
        }
        int cells = 0;
        if (section.sectionDetails != null) {
            for (Iterator it = section.sectionDetails.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                PdfPCell labelCell = new PdfPCell(new Phrase(String.valueOf(entry.getKey()), PDFUtil.black_text_bold));
                labelCell.setBackgroundColor(PDFUtil.oddrowcolor);
                table.addCell(labelCell);
                table.addCell(new PdfPCell(new Phrase(entry.getValue() == null ? "--" : String.valueOf(entry.getValue()), PDFUtil.black_text_small)));
                cells += 2;
            }
        }
        while (cells % (pairs * 2) != 0) {
            table.addCell(new PdfPCell(new Phrase("", PDFUtil.black_text_small)));
            cells++;
        }
        document.add(table);
        document.add(new Paragraph(" ", PDFUtil.black_text_small));
    }
}
