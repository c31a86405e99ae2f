package com.me.ems.report.pdf.template.dataprovider;

import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.PDFTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the model a template renders. Named by class in the template's config under
 * "dataProvider" and created with its no-argument constructor.
 */
public abstract class TemplateDataProvider {

    private PDFTemplate pdfTemplate;

    /**
     * The template's configured data (the "data" of its config) as a new map the provider may add
     * to; empty when the config has none. Providers build their model on top of it.
     */
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        Object data = templateConfig == null ? null : templateConfig.get("data");
        return data instanceof Map ? new HashMap((Map) data) : new HashMap();
    }

    public PDFTemplate getPdfTemplate() {
        return this.pdfTemplate;
    }

    public void setPdfTemplate(PDFTemplate pdfTemplate) {
        this.pdfTemplate = pdfTemplate;
    }
}
