/*
 * Connects the template tree to iText. Every template reaches the same Document and PdfWriter
 * through the PDFiText held in the shared view context. Its renderer and options handler get a
 * back link to the template when set. render hands the element and model to the renderer. flush
 * applies the page options and, on the root, finishes the document, so the root's flush must come
 * after everything else is written.
 */
package com.me.ems.report.pdf.itext.template;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.itext.PDFiText;
import com.me.ems.report.pdf.itext.PDFiTextUtils;
import com.me.ems.report.pdf.itext.template.optionshandler.TemplateOptionsHandlerItext;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;
import com.me.ems.report.pdf.template.PDFTemplate;

/**
 * A template written with iText into the document of the report's {@link PDFiText}. Its element
 * (set in init) is rendered by its renderer, or added as it is when none is configured. The root
 * template writes the table of contents set up by its renderer last, moves its pages to where it
 * was set up, and closes the document.
 */
public class PDFiTextTemplate extends PDFTemplate {

    private Element element;

    @Override
    public void render(Object model) throws Exception {
        TemplateRendererItext renderer = this.getTemplateRenderer();
        // A template without a configured renderer gets a base TemplateRendererItext, linked back
        // to it as a configured one would be.
        if (renderer == null) {
            renderer = new TemplateRendererItext();
            renderer.setPdfTemplate(this);
        }
        renderer.renderTemplate(this.getDocument(), this.getPdfWriter(), this.getElement(), model);
    }

    @Override
    public void flush() throws Exception {
        if (this.getTemplateOptionsHandler() != null) {
            this.getTemplateOptionsHandler().applyPageOptions(this.getTemplateConfig());
        }
        if (this.getParentTemplate() == null) {
            // Without a "tocTemplate" param, the root only closes the document.
            PDFTemplate tocTemplate = (PDFTemplate) this.getTemplateParam("tocTemplate");
            if (tocTemplate != null) {
                Document document = this.getDocument();
                // The table of contents starts on a fresh page.
                document.newPage();
                // The writer's page number is the page now open, so one less is the last page
                // before the table of contents. Example: a new page 12 gives beforeTOC 11.
                int beforeTOC = this.getPdfWriter().getPageNumber() - 1;
                tocTemplate.writeToDocument();
                // The pages of the table of contents are moved to the position kept as
                // "tocOffset"; this has to happen before the close below.
                PDFiTextUtils.getInstance().reorderPages(this.getPdfWriter(), document, (Integer) this.getTemplateParam("tocOffset"), beforeTOC);
            }
            this.getDocument().close();
        }
    }

    public Document getDocument() {
        // Casts to PDFiText, so these templates work only when the view context holds the iText
        // PDF, and both getters return null before its addPDFProperties has run.
        return ((PDFiText) this.getViewContext().getPdfObject()).getDocument();
    }

    public PdfWriter getPdfWriter() {
        return ((PDFiText) this.getViewContext().getPdfObject()).getPdfWriter();
    }

    public Element getElement() {
        return this.element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    @Override
    public TemplateRendererItext getTemplateRenderer() {
        return (TemplateRendererItext) super.getTemplateRenderer();
    }

    @Override
    public void setTemplateRenderer(Object templateRenderer) {
        super.setTemplateRenderer(templateRenderer);
        // The back link lets the renderer reach the document, the writer and the child templates
        // through this template.
        if (templateRenderer != null) {
            ((TemplateRendererItext) templateRenderer).setPdfTemplate(this);
        }
    }

    @Override
    public TemplateOptionsHandlerItext getTemplateOptionsHandler() {
        return (TemplateOptionsHandlerItext) super.getTemplateOptionsHandler();
    }

    @Override
    public void setTemplateOptionsHandler(Object templateOptionsHandler) {
        super.setTemplateOptionsHandler(templateOptionsHandler);
        if (templateOptionsHandler != null) {
            ((TemplateOptionsHandlerItext) templateOptionsHandler).setPdfTemplate(this);
        }
    }
}
