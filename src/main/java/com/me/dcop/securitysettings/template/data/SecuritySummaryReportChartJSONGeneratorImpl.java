/*
 * Builds the JSON for the dial charts in the security summary report by taking the parent chart
 * generator's output and overriding parts of it. The chart name picks one of three percentages:
 * security_summary_oa, security_summary_bs or security_summary_as. Series data comes from
 * SecuritySummaryReportGraphDataProducerImpl as one row per chart. The dial colour is picked from
 * a fresh lookup of the customer's security settings and appended to the inherited colourArray.
 * The metadata gains a column whose data index matches the percentage's position in that row.
 */
package com.me.dcop.securitysettings.template.data;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SecuritySummaryReportChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl {

    private static Logger logger = Logger.getLogger("REPORTENGINELOGGER");

    @Override
    public JSONObject constructCanvasData() {
        // The title is hidden and the chart title is shown in the subtitle instead, bold at size
        // 24, centred, aligned to the bottom and offset by -80.
        logger.log(Level.FINE, "Start of construct CanvasData for SS Dashboard for graph - " + this.chartName);
        JSONObject canvasData = super.constructCanvasData();
        JSONObject title = new JSONObject();
        title.put("show", false);
        canvasData.put("title", title);
        JSONObject subTitle = new JSONObject();
        subTitle.put("show", true);
        subTitle.put("text", this.getChartTitle());
        subTitle.put("hAlign", "center");
        subTitle.put("fontSize", "24");
        subTitle.put("fontWeight", "bold");
        subTitle.put("marginTop", -80);
        subTitle.put("fontColor", "#000000");
        subTitle.put("vAlign", "bottom");
        canvasData.put("subtitle", subTitle);
        logger.log(Level.FINE, "End of constructCanvasDataSS for graph - " + this.chartName);
        return canvasData;
    }

    /**
     * Maps a percentage to one of five colours by upper bound. For example, 24 gives red, 25 and
     * 50 fall into the orange and yellow bands, 99 gives sky blue, and 100 or more gives green. A
     * null argument throws NullPointerException on unboxing.
     */
    private String getSSChartColor(Long securePercentage) {
        String color;
        if (securePercentage <= 24) {
            color = "#ba1d26"; //red
        } else if (securePercentage <= 49) {
            color = "#d77021"; //orange
        } else if (securePercentage <= 74) {
            color = "#e3b909"; //yellow
        } else if (securePercentage <= 99) {
            color = "#40ccc7"; //sky blue
        } else {
            color = "#1aa746"; //green
        }
        return color;
    }

    /**
     * Appends exactly one colour to colourArray on each call, so calling it twice adds two
     * entries.
     */
    private void setSSChartColor() {
        try {
            SecuritySettingsService securitySettingsService = ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            // When no customer ID is set, customer 1 is used, the same as in the graph data
            // producer.
            if (custId == null) {
                custId = 1L;
            }
            Map securitySettingsDetail = securitySettingsService.getSecuritySettingsDetails(custId);
            // An unmatched chart name leaves this at 0, which maps to red.
            Long securePercentage = 0L;
            if (chartName.equals("security_summary_oa")) {
                // A missing key gives null, and a value of another type throws ClassCastException;
                // in both cases the exception handler below appends the fallback colour instead.
                securePercentage = (Long) securitySettingsDetail.get("securePercentage");
            } else if (chartName.equals("security_summary_bs")) {
                securePercentage = (Long) securitySettingsDetail.get("basicSettingsSecurePercentage");
            } else if (chartName.equals("security_summary_as")) {
                securePercentage = (Long) securitySettingsDetail.get("advancedSettingsSecurePercentage");
            }

            colourArray.add(this.getSSChartColor(securePercentage));
        } catch (Exception ex) {
            SecuritySummaryReportChartJSONGeneratorImpl.logger.log(Level.INFO, "Exception occured while setting colour of the Chart ", ex);
            colourArray.add("#4fbcbe");
        }
    }

    @Override
    public JSONObject constructChartData() {
        logger.log(Level.INFO, "Retrieving chart data for SS Dashboard for graph - " + this.chartName);
        HashMap<String, String> jsFunction = new HashMap<String, String>();
        // The parent's chart object is edited in place and then put back under "chart".
        JSONObject chartData = super.constructChartData();

        JSONObject chartObj = (JSONObject) chartData.get("chart");
        JSONObject axesObj = new JSONObject();
        JSONObject eventObj = new JSONObject();
        eventObj.put("click", "redirectToURL");
        eventObj.put("doubleclick", "redirectToURL");
        JSONObject noDataHandler = new JSONObject();
        noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
        noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));
        JSONObject plotObj = new JSONObject();
        JSONObject xAxis = new JSONObject();
        JSONArray categories = new JSONArray();
        categories.add("Low");
        xAxis.put("categories", categories);
        axesObj.put("xaxis", xAxis);
        JSONArray yAxisArray = new JSONArray();
        JSONObject yAxisObj = new JSONObject();
        yAxisObj.put("show", false);
        // With the y-axis max at 100 and labels shown as percent, the dial reads the value on a 0
        // to 100 scale.
        yAxisObj.put("maxRange", 100);
        yAxisArray.add(yAxisObj);
        axesObj.put("yaxis", yAxisArray);
        JSONObject dataLabelObj = new JSONObject();
        dataLabelObj.put("fontSize", 22);
        dataLabelObj.put("showAs", "percent");
        JSONObject plotOptionObj = new JSONObject();
        JSONObject dialObj = new JSONObject();
        dialObj.put("startAngle", "0");
        dialObj.put("maxRadius", "100");
        dialObj.put("endAngle", "6.28");
        dialObj.put("innerRadius", "75%");
        JSONObject needleObj = new JSONObject();
        needleObj.put("show", false);
        needleObj.put("width", 10);
        needleObj.put("padding", 5);

        dialObj.put("needle", needleObj);
        dialObj.put("datalabels", dataLabelObj);
        JSONObject minMaxLable = new JSONObject();
        minMaxLable.put("show", false);
        dialObj.put("minmaxlabels", minMaxLable);
        plotOptionObj.put("dial", dialObj);
        plotObj.put("plotoptions", plotOptionObj);
        chartObj.put("plot", plotObj);
        chartObj.put("axes", axesObj);
        // The colour is added here, after the plot and axes are set, and the method does not read
        // it afterwards.
        setSSChartColor();
        // These values replace the no-data text taken from the chart properties a few lines above.
        noDataHandler.put("text", "No user has installed the software yet");
        noDataHandler.put("imageUrl", "sd::no-user-installation");
        chartData.put("chart", chartObj);
        JSONObject legendObj = this.constructLegendJSON(this.chartName);
        legendObj.put("hAlign", "left");
        legendObj.put("vAlign", "bottom");
        chartData.put("legend", legendObj);
        chartData.put("noDataHandler", noDataHandler);
        chartData.put("jsFunctions", jsFunction);
        logger.log(Level.FINE, "End of construct chart Data for SS Dashboard for graph - " + this.chartName);
        return chartData;
    }

    @Override
    public JSONObject constructSeriesData() {
        logger.log(Level.FINE, "Start of construct series Data for SS Dashboard for graph - " + this.chartName);
        // On success the result is {"chartdata":[{"type":"dial","data":[[["i1",pct]]]}]}, because
        // getGraphData already wraps each row in an outer array and it is wrapped once more here.
        JSONObject seriesData = new JSONObject();
        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type", "dial");
        JSONArray dataArray = new JSONArray();
        SecuritySummaryReportGraphDataProducerImpl ssReportGraphDataProducer = new SecuritySummaryReportGraphDataProducerImpl();
        try {
            dataArray = ssReportGraphDataProducer.getGraphData(this.chartName, parameterMap);
            JSONArray dataArrOuter = new JSONArray();
            dataArrOuter.add(dataArray);

            chartObj.put("data", dataArrOuter);
            chartDataArray.add(chartObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in construct series Data for SS Dashboard for graph - " + this.chartName + ". Message :: " + e.getMessage(), e);
        }

        seriesData.put("chartdata", chartDataArray);
        logger.log(Level.FINE, "End of construct series Data for SS Dashboard for graph - " + this.chartName);
        return seriesData;
    }

    @Override
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
        try {
            logger.log(Level.FINE, "Start of construct meta Data for SS Dashboard for graph - " + this.chartName);
            JSONObject metaData = super.constructMetaData(xAxisLabel, yAxisLabel);
            JSONArray columns = (JSONArray) metaData.get("columns");
            org.json.JSONObject countValue = new org.json.JSONObject();
            countValue.put("dataindex", 1);
            // The data index 1 points to the second element of each row from getGraphData, which
            // holds the percentage.
            countValue.put("columnname", "Security Percentage");
            columns.add(countValue);
            logger.log(Level.FINE, "End of construct meta Data for SS Dashboard for graph - " + this.chartName);
            return metaData;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in construct meta Data for SS Dashboard for graph - " + this.chartName + ". Message :: " + e.getMessage(), e);
        }
        // Reached only after an exception; it returns fresh parent metadata without the added
        // column.
        return super.constructMetaData(xAxisLabel, yAxisLabel);
    }
}
