package com.me.ems.report.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by all templates while one PDF is generated: the report's data and meta data, the
 * PDF being written, and the fonts registered by name.
 *
 * @param <F> the font type of the PDF library in use
 */
public class PDFViewContext<F> {

    private HashMap pdfData;
    private HashMap pdfMeta;
    private PDF pdfObject;
    private final Map<String, F> fonts = new HashMap<>();

    public HashMap getPdfData() {
        return this.pdfData;
    }

    public void setPdfData(HashMap pdfData) {
        this.pdfData = pdfData;
    }

    public HashMap getPdfMeta() {
        return this.pdfMeta;
    }

    public void setPdfMeta(HashMap pdfMeta) {
        this.pdfMeta = pdfMeta;
    }

    public void setPdfObject(PDF pdfObject) {
        this.pdfObject = pdfObject;
    }

    public PDF getPdfObject() {
        return this.pdfObject;
    }

    /** Registers the font under the name; a later font under the same name replaces it. */
    public void addFont(String fontName, F font) {
        this.fonts.put(fontName, font);
    }

    /** The font registered under the name, or null. */
    public F getFont(String fontName) {
        return this.fonts.get(fontName);
    }
}
