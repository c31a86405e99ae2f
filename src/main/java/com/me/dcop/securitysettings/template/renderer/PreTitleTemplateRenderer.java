/*
 * Turns a list of strings into one paragraph per entry, added to the document in list order. Each
 * paragraph is styled by the template's options handler, using the template config, before its
 * text is added. An empty list adds nothing.
 */
package com.me.dcop.securitysettings.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.itext.template.optionshandler.TemplateOptionsHandlerItext;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PreTitleTemplateRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter writer, Element element, Object model) throws Exception {
        ArrayList paraArray = (ArrayList) model;
        Iterator<String> paraIterator = paraArray.iterator();
        TemplateOptionsHandlerItext paragraphOptionsHandler = getPdfTemplate().getTemplateOptionsHandler();
        HashMap templateConfig = getPdfTemplate().getTemplateConfig();
        while (paraIterator.hasNext()) {
            Paragraph paragraph = new Paragraph();
            // The options are applied before the text is added, so that the string passed to add
            // takes the paragraph's font. extraParams is passed as null.
            paragraphOptionsHandler.applyTemplateOptions(paragraph, templateConfig, null);
            paragraph.add(paraIterator.next());
            document.add(paragraph);
        }
    }
}
