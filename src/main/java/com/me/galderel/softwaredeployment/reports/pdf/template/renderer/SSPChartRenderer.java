/*
 * Renders one chart into the PDF document: it reads the module and chart names from the model map,
 * falling back to defaults, and takes the chart data map. Any "jsFunctions" entry is split off,
 * and the rest goes to SSPExportUtil.exportChartAsImage, which writes a PNG. The PNG path is
 * stored as the "generatedChart" template parameter, loaded as an image, styled by the template
 * options and added to the document.
 */
package com.me.galderel.softwaredeployment.reports.pdf.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;
import com.me.galderel.server.reports.phantomjs.PhantomUtils;
import com.me.galderel.softwaredeployment.utils.SSPExportUtil;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;

import java.util.HashMap;

public class SSPChartRenderer extends TemplateRendererItext {

    @Override
	public void renderTemplate(Document document, PdfWriter pdfWriter, Element element, Object model) throws Exception {
		HashMap chartModel = (HashMap) model;
		
        String moduleName = (String) PDFUtils.getOrDefault(chartModel, "moduleName", PhantomUtils.getModuleName());
        
        String chartName = (String) PDFUtils.getOrDefault(chartModel, "chartName", "Chart");
        
        HashMap chartData = (HashMap) chartModel.get("chartData");
        HashMap jsFunction = null;
        
        // Removing the function map before export keeps it out of the text that exportChartAsImage
        // splices into the script as chart data; this changes the caller's map in place.
        if (chartData.containsKey("jsFunctions")) {
            jsFunction = (HashMap) chartData.get("jsFunctions");
            chartData.remove("jsFunctions");
        }
        
        String generatedChart = SSPExportUtil.exportChartAsImage(chartName, moduleName, chartData, jsFunction);
        getPdfTemplate().addTemplateParam("generatedChart", generatedChart);
        
    	//creating the image from the generated chart file
    	Image image = Image.getInstance(generatedChart);

    	PDFiTextTemplate pdfTemplate = getPdfTemplate();
		// Template options are applied before document.add, so they take effect on the image that
		// is written.
		pdfTemplate.getTemplateOptionsHandler().applyTemplateOptions(image, pdfTemplate.getTemplateConfig(), null);
    	
    	document.add(image);
	}

}
