package com.me.dcop.securitysettings.template.dataprovider;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.v1.model.DCGraph;
import com.me.dc.common.api.v1.service.DCGraphService;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.webclient.graphs.GraphBean;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.parser.JSONParser;

public class SecuritySummaryChartDataProvider extends TemplateDataProvider
{

    private static Logger logger = Logger.getLogger("REPORTENGINELOGGER");


    @Override
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        // The base provider's map is changed in place and returned, so any keys it already holds
        // pass through alongside "chartData".
        HashMap templateData = (HashMap)super.fetchModel(viewContext,templateConfig);
        String graphName = (String)templateData.get("graphName");
        Properties graphProperties = new Properties();
        setGraphProperties(graphProperties);
        graphProperties.put("viewName",graphName);
        graphProperties.put("decodeChartData",true);


        HashMap graphHash = new HashMap();
        graphHash.put("GRAPH_NAME",graphName);
        graphHash.put("GEN_CLASS", "com.me.dcop.securitysettings.template.data.SecuritySummaryReportGraphDataProducerImpl");
        graphHash.put("XML_FILE","");
        graphHash.put("CHART_IMPL","com.me.dcop.securitysettings.template.data.SecuritySummaryReportChartJSONGeneratorImpl");
        graphHash.put("HIDE_TOGGLE", false);
        graphHash.put("GRAPH_TYPE", "pie");
        // For customer 5 this builds "graphType=pie;customerID=5;isExportPdf=true;"; a null
        // customer id is appended as the text "null".
        StringBuilder params = new StringBuilder();
        params.append("graphType").append("=").append("pie").append(";");
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        params.append("customerID").append("=").append(customerID).append(";");
        params.append("isExportPdf").append("=").append("true").append(";");
        try {
            GraphBean graphBean = new GraphBean();
            graphBean.setGraphValues(graphName, (String) graphHash.get("XML_FILE"), (String) graphHash.get("GEN_CLASS"), (String) graphHash.get("CHART_IMPL"), params.toString());
            HashMap<String,Object> graphDetails = DCGraphService.getGraphDetails(graphName);
            DCGraph dcGraph = DCGraphService.getGraphBean(graphDetails,params.toString()) ;
            // The graph data arrives encoded; it is converted back to a JSON string and parsed
            // with json-simple, whose objects are HashMaps, so a top-level JSON array would fail
            // the cast and end up in the catch below.
            String chartDataString = Encoder.convertFromBase(dcGraph.getEncodedGraphData());
            JSONParser parser =new JSONParser();
            HashMap chartData = (HashMap)parser.parse(chartDataString);
            templateData.put("chartData",chartData);
        } catch(Exception ex) {
            // Any failure, including parse errors, is logged and rethrown as a PDFException whose
            // message ends with the graph name.
            logger.log(Level.SEVERE, "Exception occured while fetching chart data : ",ex);
            throw new PDFException("Exception in fetching model for chart"+graphName,ex);
        }

        return templateData;
    }

    /**
     * Reads "viewParams" from the PDF meta of this template's view context, defaulting to an empty
     * map, and stores each entry as a string; a null value would make toString throw, so every
     * view parameter must be non-null.
     */
    public void setGraphProperties(Properties graphProperties) {
        HashMap reportMeta = this.getPdfTemplate().getViewContext().getPdfMeta();
        HashMap viewParams = (HashMap)PDFUtils.getOrDefault(reportMeta, "viewParams", new HashMap());
        Iterator<String> keysItr = viewParams.keySet().iterator();
        while(keysItr.hasNext())
        {
            String key = keysItr.next();
            Object value = viewParams.get(key);
            graphProperties.put(key,value.toString());
        }
    }
}
