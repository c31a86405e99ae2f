/*
 * Builds the model for an SSP chart in a PDF. graphName and a title key come from the base
 * template data, and the filters in the PDF data become a parameter string. DCGraphService returns
 * the graph bean, whose encoded data is decoded with Encoder and parsed as JSON into chartData,
 * beside the localized title. Any failure while localizing, fetching, decoding or parsing is
 * rethrown as a PDFException naming the graph.
 */
package com.me.dc.softwaredeployment.reports.pdf.template.dataprovider;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.v1.model.DCGraph;
import com.me.dc.common.api.v1.service.DCGraphService;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.HashMap;

import org.json.simple.parser.JSONParser;

public class SSPChartDataProvider extends TemplateDataProvider {

    @Override
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        HashMap templateData = (HashMap) super.fetchModel(viewContext, templateConfig);
        String graphName = (String) templateData.get("graphName");
        String chartTitle = (String) templateData.get("title");
        HashMap<String, String> pdfData = viewContext.getPdfData();
        // Every chart is requested as a bar graph, whatever its name.
        String graphType = "bar";

        String roFilter = pdfData.get("roFilter");
        String durationFilter = pdfData.get("durationFilter");
        String packageId = pdfData.get("packageID");
        String isAscending = null;
        // Only the user and package installation graphs read an ascending flag, each from its own
        // key; for other graphs isAscending stays null and is left out of the parameters.
        if(graphName.equalsIgnoreCase("user_installation_count")){
            isAscending = pdfData.get("isUserInstallationFilterAscending");
        }else if(graphName.equalsIgnoreCase("package_installation_count")) {
            isAscending = pdfData.get("isPackageInstallationFilterAscending");
        }
        String customerID = pdfData.get("customerID");

        // Optional filters are added only when non-empty, and graphType, customerID and
        // isExportPdf always follow. For example, roFilter "1,2", no duration or package,
        // ascending "true" and customerID "5" give
        // "roFilter=1,2;isAscending=true;graphType=bar;customerID=5;isExportPdf=true;".
        StringBuilder params = new StringBuilder();
        if (roFilter != null && !roFilter.isEmpty()) {
            params.append("roFilter").append("=").append(roFilter).append(";");
        }
        if (durationFilter != null && !durationFilter.isEmpty()) {
            params.append("durationFilter").append("=").append(durationFilter).append(";");
        }
        if (packageId != null && !packageId.isEmpty()) {
            params.append("packageID").append("=").append(packageId).append(";");
        }
        if (isAscending != null && !isAscending.isEmpty()) {
            params.append("isAscending").append("=").append(isAscending).append(";");
        }
        params.append("graphType").append("=").append(graphType).append(";");
        // A missing customerID is appended as the text null, since StringBuilder writes a null
        // String that way.
        params.append("customerID").append("=").append(customerID).append(";");
        params.append("isExportPdf").append("=").append("true").append(";");

        try {
            // The title key from the template data is replaced by its localized text.
            templateData.put("title", I18N.getMsg(chartTitle));
            HashMap<String, Object> graphDetails = DCGraphService.getGraphDetails(graphName);
            DCGraph dcGraph = DCGraphService.getGraphBean(graphDetails, params.toString());
            String chartDataString = Encoder.convertFromBase(dcGraph.getEncodedGraphData());
            JSONParser parser = new JSONParser();
            // The decoded text must be a JSON object, because json-simple parses objects into a
            // HashMap subtype; an array or other value fails the cast and is wrapped by the catch
            // below.
            HashMap chartData = (HashMap) parser.parse(chartDataString);
            templateData.put("chartData", chartData);
            if(graphName == null){
                throw new PDFException("graphName cannot be empty!");
            }
        } catch (Exception ex) {
            throw new PDFException("Exception in fetching model for chart" + graphName, ex);
        }
        return templateData;
    }

}
