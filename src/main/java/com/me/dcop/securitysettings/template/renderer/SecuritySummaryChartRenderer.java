/*
 * Renders a chart image from a map model. The security summary API exports the chart and returns a
 * path, which is recorded as the template parameter "generatedChart". The image is then loaded
 * from that path, styled by the template's options handler and added to the document.
 */
package com.me.dcop.securitysettings.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;
import com.me.galderel.server.reports.phantomjs.PhantomUtils;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;
import com.me.ems.report.pdf.itext.template.optionshandler.TemplateOptionsHandlerItext;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;

import java.util.HashMap;

public class SecuritySummaryChartRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter writer, Element element, Object model) throws Exception {
        HashMap chartModel = (HashMap) model;
        // When the model lacks a "moduleName" entry, the module name falls back to
        // PhantomUtils.getModuleName(). The chart name defaults to "Chart".
        String moduleName = (String) PDFUtils.getOrDefault(chartModel, "moduleName", PhantomUtils.getModuleName());
        String chartName = (String) PDFUtils.getOrDefault(chartModel, "chartName", "Chart");
        // chartData has no default, so a model without it passes null to the export.
        HashMap chartData = (HashMap) chartModel.get("chartData");

        // The chart is requested at 380 by 380. The returned string is used below both as a
        // template parameter and as the image location.
        String generatedChart = ApiFactoryProvider.getSecuritySummaryAPI().exportChartAsImage(chartName, moduleName, chartData, 380.0,380.0);
        this.getPdfTemplate().addTemplateParam("generatedChart",generatedChart);
        // Image.getInstance(String) treats the string as a file name or URL, so the export must
        // have produced a readable image there.
        Image image = Image.getInstance(generatedChart);
        PDFiTextTemplate chartTemplate = getPdfTemplate();
        TemplateOptionsHandlerItext chartOptionsHandler = chartTemplate.getTemplateOptionsHandler();
        chartOptionsHandler.applyTemplateOptions(image, chartTemplate.getTemplateConfig(), null);
        document.add(image);
    }
}
