package com.me.ems.report.pdf.template.dataprovider;

import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.PDFTemplate;

import java.util.HashMap;

/**
 * Supplies the model a template renders. Named by class in the template's config under
 * "dataProvider" and created with its no-argument constructor.
 */
public abstract class TemplateDataProvider {

    private PDFTemplate pdfTemplate;

    public abstract Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException;

    public PDFTemplate getPdfTemplate() {
        return this.pdfTemplate;
    }

    public void setPdfTemplate(PDFTemplate pdfTemplate) {
        this.pdfTemplate = pdfTemplate;
    }
}
