/*
 * Builds the model for one chart in a deployment troubleshooting PDF report. It starts from the
 * template data produced by TemplateDataProvider.fetchModel and replaces the title key with its
 * localized text. It then fetches the chart data string for the collection in the PDF metadata and
 * the current login, parses it as JSON and stores it under chartData. Any failure, including a
 * missing graphName, is logged and rethrown as a PDFException.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.reports.pdf.dataprovider;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.parser.JSONParser;

public class DeploymentTSChartDataProvider extends TemplateDataProvider {

    private static String sourceClass = DeploymentTSChartDataProvider.class.getName();

    private Logger logger = Logger.getLogger("PatchManagementLogger");

    @Override
    public Object fetchModel(PDFViewContext context, HashMap templateConfig) throws PDFException {
        String sourceMethod = "fetchModel";
        Long collectionID = (Long) context.getPdfMeta().get("collectionID");
        // The parent's model must be a HashMap holding graphName and title, since both are read
        // from it and the same map is returned with extra entries.
        HashMap templateData=(HashMap)super.fetchModel(context,templateConfig);
        String graphName = (String) templateData.get("graphName");
        String chartTitle = (String) templateData.get("title");
        HashMap logData = new HashMap();
        try {
            Long loginId = (ApiFactoryProvider.getAuthUtilAccessAPI()).getLoginID();
            String chartTileI18N =  I18N.getMsg(chartTitle);
            templateData.put("title",chartTileI18N);
            Properties graphProperties = new Properties();
            graphProperties.put("viewName",graphName);
            graphProperties.put("decodeChartData",true);
            // The chart data is requested for this collection together with the current login id.
            String chartDataString = DeploymentTroubleshootingUtil.getTroubleShootChartData(collectionID, loginId);
            JSONParser parser = new JSONParser();
            // json-simple returns a JSONObject, which extends HashMap, for a top-level object; a
            // top-level array would fail this cast and end in the catch below.
            HashMap chartData = (HashMap) parser.parse(chartDataString);
            templateData.put("chartData", chartData);

            // This check runs after the chart data is fetched, and the PDFException it throws is
            // caught below and wrapped again as the cause of a new one.
            if (graphName == null) {
                throw new PDFException("graphName cannot be empty!");
            }

            logData.put("graphName",graphName);
            logData.put("title", chartTileI18N);
            logData.put("collectionId",collectionID);
            logger.log(Level.INFO,"Deployment TS Report=> {0}",logData);
            return templateData;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod);
            // Every exception, including a PDFException from the check above, leaves as a new
            // PDFException naming the graph and keeping the original as its cause.
            throw new PDFException("Exception in fetching model for chart" + graphName, ex);
        }
    }

}
