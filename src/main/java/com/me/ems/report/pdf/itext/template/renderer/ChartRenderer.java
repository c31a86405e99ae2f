/*
 * Renders one chart into the PDF. The model map is handed to the report API to draw the chart, and
 * the resulting image gets the template's options before it is appended to the document.
 */
package com.me.ems.report.pdf.itext.template.renderer;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;

import java.util.HashMap;

public class ChartRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element root, Object model) throws Exception {

        // The model must be a HashMap; any other type fails here with a ClassCastException.
        HashMap chartModel = (HashMap) model;

        String chartName = (String) PDFUtils.getOrDefault(chartModel, "chartName", "Chart");

        HashMap renderedChartDetails = DCApiFactoryProvider.getReportAPI().renderChart(chartName, chartModel);

        com.lowagie.text.Image chartImage = null;

        // Outside SAS mode the chart is read back from the file at chartOutPath, and that path is
        // also stored as the generatedChart template parameter. In SAS mode the rendered Image
        // object is taken straight from the map.
        if (!CustomerInfoUtil.isSAS()) {
            getPdfTemplate().addTemplateParam(
                "generatedChart",
                String.valueOf(renderedChartDetails
                    .get("chartOutPath")));

            chartImage = com.lowagie.text.Image
                .getInstance(String.valueOf(renderedChartDetails
                    .get("chartOutPath")));
        }
        else {
            chartImage = (com.lowagie.text.Image) renderedChartDetails
                .get("chartImage");
        }
        // A null image is skipped without error, so no chart is added to the document.
        if (chartImage != null) {
            PDFiTextTemplate pdfTemplate = getPdfTemplate();
            pdfTemplate.getTemplateOptionsHandler().applyTemplateOptions(chartImage,
                pdfTemplate.getTemplateConfig(), null);
            document.add(chartImage);
        }
    }
}
