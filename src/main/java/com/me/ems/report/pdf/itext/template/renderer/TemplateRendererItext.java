package com.me.ems.report.pdf.itext.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;

/**
 * Writes a template's element into the document. This default applies the template's options to
 * the element and adds it; a template without an element writes nothing. Named by class in the
 * template config under "renderer".
 */
public class TemplateRendererItext {

    private PDFiTextTemplate pdfTemplate;

    public void renderTemplate(Document document, PdfWriter pdfWriter, Element element, Object model) throws Exception {
        if (element == null) {
            return;
        }
        if (this.pdfTemplate.getTemplateOptionsHandler() != null) {
            this.pdfTemplate.getTemplateOptionsHandler().applyTemplateOptions(element, this.pdfTemplate.getTemplateConfig(), null);
        }
        document.add(element);
    }

    public PDFiTextTemplate getPdfTemplate() {
        return this.pdfTemplate;
    }

    public void setPdfTemplate(PDFiTextTemplate pdfTemplate) {
        this.pdfTemplate = pdfTemplate;
    }
}
