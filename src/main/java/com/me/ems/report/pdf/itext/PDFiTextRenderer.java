/*
 * Lists, for each template type, the full class names that the iText renderer uses by default.
 * These are the template, renderer, data provider and options handler, all under PACKAGE and its
 * renderer, dataprovider and optionshandler subpackages.
 */
package com.me.ems.report.pdf.itext;

import com.me.ems.report.pdf.helper.PDFRendererHelper;

import java.util.HashMap;

/**
 * Renders a report's templates with iText. The template types a report's definition may use
 * without naming their classes: "master" (the root), "chapter", "chart", "table" (a view's rows)
 * and "footer".
 */
public class PDFiTextRenderer extends PDFRendererHelper {

    private static final String PACKAGE = "com.me.ems.report.pdf.itext.template.";

    /**
     * Builds one type's entry; a null argument leaves its key out, so a lookup of that key returns
     * null. Example: ("ChartTemplate", "ChartRenderer", null, "ImageOptionsHandler") maps template
     * to PACKAGE + "ChartTemplate", renderer to PACKAGE + "renderer.ChartRenderer", optionsHandler
     * to PACKAGE + "optionshandler.ImageOptionsHandler", and sets no dataProvider.
     */
    private static HashMap<String, String> templateImpl(String template, String renderer, String dataProvider, String optionsHandler) {
        HashMap<String, String> impl = new HashMap<>();
        impl.put("template", PACKAGE + template);
        if (renderer != null) {
            impl.put("renderer", PACKAGE + "renderer." + renderer);
        }
        if (dataProvider != null) {
            impl.put("dataProvider", PACKAGE + "dataprovider." + dataProvider);
        }
        if (optionsHandler != null) {
            impl.put("optionsHandler", PACKAGE + "optionshandler." + optionsHandler);
        }
        return impl;
    }

    @Override
    public HashMap getDefaultTemplateImpl() {
        // A new map on each call, so a caller may change the result without affecting later calls.
        HashMap<String, HashMap> defaults = new HashMap<>();
        defaults.put(PDFConstants.MASTER, templateImpl("PDFiTextTemplate", "MasterTemplateRenderer", null, null));
        defaults.put(PDFConstants.CHAPTER, templateImpl("ChapterTemplate", "ChapterTemplateRenderer", null, null));
        defaults.put("chart", templateImpl("ChartTemplate", "ChartRenderer", null, "ImageOptionsHandler"));
        defaults.put("table", templateImpl("MickeyTableTemplate", "MickeyTableRenderer", "MickeyTableDataProvider", "TableOptionsHandler"));
        // The footer reuses the plain template class and differs only in its renderer.
        defaults.put("footer", templateImpl("PDFiTextTemplate", "FooterTemplateRenderer", null, null));
        return defaults;
    }
}
