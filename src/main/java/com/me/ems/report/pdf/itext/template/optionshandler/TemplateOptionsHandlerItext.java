package com.me.ems.report.pdf.itext.template.optionshandler;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.PDFConstants;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;

import java.awt.Color;
import java.util.HashMap;

/**
 * Applies the "options" of a template config to an iText element. Named by class in the template
 * config under "optionsHandler".
 */
public abstract class TemplateOptionsHandlerItext {

    private PDFiTextTemplate pdfTemplate;

    public abstract void applyTemplateOptions(Element element, HashMap templateConfig, HashMap extraParams) throws Exception;

    /**
     * Page options, applied once a template is written: "newPage" "true" starts a new page; a
     * "threshold" (points) starts one when less room than that is left on the page.
     */
    public void applyPageOptions(HashMap templateConfig) throws Exception {
        HashMap options = (HashMap) PDFUtils.getOrDefault(templateConfig, "options", new HashMap());
        Document document = this.pdfTemplate.getDocument();
        if (Boolean.parseBoolean(String.valueOf(options.get(PDFConstants.NEW_PAGE)))) {
            document.newPage();
        } else if (options.get(PDFConstants.THRESHOLD) != null) {
            PdfWriter writer = this.pdfTemplate.getPdfWriter();
            float threshold = Float.parseFloat(String.valueOf(options.get(PDFConstants.THRESHOLD)));
            if (writer.getVerticalPosition(true) - document.bottom() < threshold) {
                document.newPage();
            }
        }
    }

    /** "center", "right", "justify" or "middle"; anything else is left. */
    public int getAlignmentValue(String alignment) {
        if (PDFConstants.CENTER.equalsIgnoreCase(alignment)) {
            return Element.ALIGN_CENTER;
        }
        if (PDFConstants.RIGHT.equalsIgnoreCase(alignment)) {
            return Element.ALIGN_RIGHT;
        }
        if (PDFConstants.JUSTIFY.equalsIgnoreCase(alignment)) {
            return Element.ALIGN_JUSTIFIED;
        }
        if (PDFConstants.MIDDLE.equalsIgnoreCase(alignment)) {
            return Element.ALIGN_MIDDLE;
        }
        return Element.ALIGN_LEFT;
    }

    /** The color of red, green and blue parts, for example {"255", " 0", "0"}. */
    public static Color getBaseColor(String[] rgb) {
        return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
    }

    public PDFiTextTemplate getPdfTemplate() {
        return this.pdfTemplate;
    }

    public void setPdfTemplate(PDFiTextTemplate pdfTemplate) {
        this.pdfTemplate = pdfTemplate;
    }
}
