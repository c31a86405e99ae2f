/*
 * Renders a chapter by having each of its child templates write itself, in list order, through the
 * chapter template linked to this renderer.
 */
package com.me.ems.report.pdf.itext.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.template.PDFTemplate;

import java.util.Iterator;

/**
 * Writes the child templates of a chapter, in order, after the chapter itself.
 */
public class ChapterTemplateRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element rootElement, Object model) throws Exception {
        // The children's order is the "children" order of the config, as the template factory
        // added them.
        Iterator<PDFTemplate> childIterator = this.getPdfTemplate().getChildTemplates().iterator();
        while (childIterator.hasNext()) {
            childIterator.next().writeToDocument();
        }
    }
}
