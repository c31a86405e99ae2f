package com.me.ems.report.pdf.itext.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.itext.PDFConstants;
import com.me.ems.report.pdf.template.PDFTemplate;

import java.util.Iterator;

/**
 * Writes the child templates of the report's root template in order. A child of type "TOC" is
 * not written in its place: it is set up there, and the root template writes it last and moves
 * its pages to that place.
 */
public class MasterTemplateRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element rootElement, Object model) throws Exception {
        Iterator<PDFTemplate> childIterator = this.getPdfTemplate().getChildTemplates().iterator();
        while (childIterator.hasNext()) {
            PDFTemplate childTemplate = childIterator.next();
            if (PDFConstants.TOC.equals(childTemplate.getTemplateType())) {
                this.setUpTOC(childTemplate);
            } else {
                childTemplate.writeToDocument();
            }
        }
    }

    /** The TOC goes after the pages written so far. */
    public void setUpTOC(PDFTemplate tocTemplate) {
        Document document = this.getPdfTemplate().getDocument();
        document.newPage();
        this.getPdfTemplate().addTemplateParam("tocTemplate", tocTemplate);
        this.getPdfTemplate().addTemplateParam("tocOffset", Integer.valueOf(this.getPdfTemplate().getPdfWriter().getPageNumber() - 1));
    }
}
