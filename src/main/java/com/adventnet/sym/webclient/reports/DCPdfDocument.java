package com.adventnet.sym.webclient.reports;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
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
        document.add(getVerticalTable(section));
        document.add(new Paragraph(" ", PDFUtil.black_text_small));
    }

    /** Adds the sections side by side, in the order given, each in the width it asks for. */
    public void addMultipleVerticalPdfSection(DCPdfVerticalSection[] sections) throws Exception {
        if (sections == null || sections.length == 0) {
            return;
        }
        PdfPTable outer = new PdfPTable(sections.length);
        float[] widths = new float[sections.length];
        float total = 0f;
        for (int i = 0; i < sections.length; i++) {
            widths[i] = sections[i].sectionWidth;
            total += sections[i].sectionWidth;
        }
        outer.setWidths(widths);
        outer.setWidthPercentage(Math.min(100f, total));
        outer.setHorizontalAlignment(Element.ALIGN_LEFT);
        for (DCPdfVerticalSection section : sections) {
            PdfPTable inner = getVerticalTable(section);
            inner.setWidthPercentage(100f);
            PdfPCell cell = new PdfPCell(inner);
            cell.setBorder(0);
            cell.setPadding(2f);
            outer.addCell(cell);
        }
        document.add(outer);
        document.add(new Paragraph(" ", PDFUtil.black_text_small));
    }

    /**
     * Adds the section as a table: its title, a header row of the columns (the values of
     * columnDetails, in order), then a row for each list of valuesList, its values matched to the
     * columns by position. A value of a date column (dateColumns names the headers) given as epoch
     * milliseconds is written as a date; "--" stands for a missing value.
     */
    public void addHorizontalPdfSection(DCPdfHorizontalSection section) throws Exception {
        List headers = section.columnDetails == null ? new ArrayList() : new ArrayList(section.columnDetails.values());
        int columns = Math.max(1, headers.size());
        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100f);
        if (section.title != null) {
            PdfPCell titleCell = new PdfPCell(new Phrase(new Chunk(section.title, PDFUtil.white_text_small)));
            titleCell.setColspan(columns);
            titleCell.setBackgroundColor(PDFUtil.rowheadercolor);
            table.addCell(titleCell);
        }
        for (Object header : headers) {
            PdfPCell headerCell = new PdfPCell(new Phrase(String.valueOf(header), PDFUtil.black_text_bold));
            headerCell.setBackgroundColor(PDFUtil.oddrowcolor);
            table.addCell(headerCell);
        }
        if (section.valuesList != null) {
            for (Object rowObject : section.valuesList) {
                List row = (List) rowObject;
                for (int i = 0; i < columns; i++) {
                    Object value = i < row.size() ? row.get(i) : null;
                    boolean isDate = section.dateColumns != null && i < headers.size() && section.dateColumns.contains(headers.get(i));
                    table.addCell(new PdfPCell(new Phrase(cellText(value, isDate), PDFUtil.black_text_small)));
                }
            }
        }
        document.add(table);
        document.add(new Paragraph(" ", PDFUtil.black_text_small));
    }

    private static String cellText(Object value, boolean isDate) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return "--";
        }
        if (isDate && (value instanceof Number || String.valueOf(value).matches("\\d{9,}"))) {
            long time = Long.parseLong(String.valueOf(value));
            return time <= 0 ? "--" : new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(time));
        }
        return String.valueOf(value);
    }

    private PdfPTable getVerticalTable(DCPdfVerticalSection section) throws Exception {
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
        return table;
    }
}
