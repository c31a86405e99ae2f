/*
 * Builds the chart JSON for the SSP dashboard bar graphs by taking each object the parent
 * generator produces and editing it for the current chartName. Three groups of chart names get
 * their own styling: horizontal percentage bars (user_installation_count,
 * package_installation_count, most_installed_packages), monthly trend columns, and
 * most_installed_users. Any other name keeps the parent's output plus the shared title, legend and
 * no-data settings. Series rows come from SSPReportGraphDataProducerImpl, and the metadata columns
 * and label settings added here point at positions 1 to 3 in those rows. The isExportPdf request
 * parameter switches to larger fonts and attaches JavaScript label formatters.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The inherited chartName must be non-null before constructChartData or constructMetaData runs,
 * since both call equalsIgnoreCase on it.
 */
public class SSPReportChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl {
    /**
     * All four overrides log their start, end and failures to this one named logger.
     */
    private static Logger logger = Logger.getLogger("SSPUsageReportLogger");

    /**
     * Adds the chart title and an intelligence.dataCount.datalabels limit of 2000 on top of the
     * parent's canvas object; any title or intelligence keys the parent set are replaced, not
     * merged.
     */
    @Override
    public JSONObject constructCanvasData() {
        logger.log(Level.FINE, "Start of construct CanvasData for SSP Dashboard for graph - " + this.chartName);
        JSONObject canvasData = super.constructCanvasData();

        JSONObject titleText = new JSONObject();
        titleText.put("text", super.getChartTitle());
        canvasData.put("title", titleText);

        JSONObject dataCount = new JSONObject();
        dataCount.put("datalabels", 2000);

        JSONObject intelligence = new JSONObject();
        intelligence.put("dataCount", dataCount);

        canvasData.put("intelligence", intelligence);

        logger.log(Level.FINE, "End of constructCanvasDataSSP Dashboard for graph - " + this.chartName);
        return canvasData;
    }

    @Override
    public JSONObject constructChartData() {
        logger.log(Level.INFO, "Retrieving chart data for SSP Dashboard for graph - " + this.chartName);

        HashMap<String,String> jsFunction = new HashMap<>();
        // Only the text true, in any letter case, turns on PDF mode; a missing key or another
        // value such as 1 or yes leaves it off.
        boolean isExportPdf = this.parameterMap.containsKey("isExportPdf") && this.parameterMap.get("isExportPdf").equalsIgnoreCase("true");
        // fontSize is 20 for PDF and 15 otherwise; the monthly trend branch uses it only in PDF
        // mode and keeps 13 on screen.
        int fontSize = isExportPdf ? 20 : 15;

        // The chart and axes objects read below are live parts of this result, so every edit to
        // them changes chartData directly.
        JSONObject chartData = super.constructChartData();

        JSONObject chartObj = (JSONObject) chartData.get("chart");
        JSONObject axesObj = (JSONObject) chartObj.get("axes");

        // These click handlers only reach the output in the two rotated-bar branches, where this
        // object becomes plot.events.
        JSONObject eventObj = new JSONObject();
        eventObj.put("click", "redirectToURL");
        eventObj.put("doubleclick", "redirectToURL");

        // Starts from the configured no-data text and font size; the monthly trend branch may
        // overwrite the text and add an image.
        JSONObject noDataHandler = new JSONObject();
        noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
        noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));

        JSONObject plotObj = new JSONObject();
        // Horizontal percentage bars: the data label prints row value 3 and the level marker uses
        // row value 2, matching the columns constructMetaData adds for the same chart names.
        if(chartName.equalsIgnoreCase("user_installation_count") || chartName.equalsIgnoreCase("package_installation_count") || chartName.equalsIgnoreCase("most_installed_packages")) {
            JSONObject plotOptionObj = new JSONObject();
            JSONObject barObj = new JSONObject();
            eventObj.put("init","TickAlignLeft");
            plotObj.put("events", eventObj);

            JSONObject seriesData = (JSONObject) chartData.get("seriesdata");
            JSONArray seriesChartData = (JSONArray) seriesData.get("chartdata");
            // Only the first series is coloured; if the seriesdata chartdata array is empty,
            // get(0) throws IndexOutOfBoundsException.
            JSONObject colorData = (JSONObject) seriesChartData.get(0);
            if(chartName.equalsIgnoreCase("most_installed_packages")){
                colorData.put("color","#ffd20c");
            }else{
                colorData.put("color","#78cf43");
            }

            barObj.put("maxBandWidth", 7);
            JSONObject dataLabelFixedTopObj = new JSONObject();
            dataLabelFixedTopObj.put("fontSize", fontSize);
            dataLabelFixedTopObj.put("show", true);
            dataLabelFixedTopObj.put("labelPos", "fixedTop");
            dataLabelFixedTopObj.put("padding", 10);
            dataLabelFixedTopObj.put("showAs", "{{val(3)}}");
            barObj.put("datalabels", dataLabelFixedTopObj);
            JSONObject levelMarker = new JSONObject();
            levelMarker.put("enabled",true);
            levelMarker.put("dataindex", 2);
            JSONObject border = new JSONObject();
            border.put("show", true);
            border.put("radius",4);
            barObj.put("border",border);
            barObj.put("levelMarker", levelMarker);
            barObj.put("outerPadding", 0.000000001);
            plotOptionObj.put("bar", barObj);
            plotObj.put("plotoptions", plotOptionObj);

            // Rotating the axes puts categories down the side; the value axis, yaxis here, is
            // hidden, and xaxis is reversed to flip the category order.
            axesObj.put("rotated", true);
            JSONArray yAxisArray = (JSONArray) axesObj.get("yaxis");
            JSONObject showObject = (JSONObject) yAxisArray.get(0);
            showObject.put("show", false);

            JSONObject xAxisObj = (JSONObject) axesObj.get("xaxis");
            ((JSONObject) xAxisObj.get("ticklabel")).put("fontSize", fontSize);
            // In PDF mode the tick label is drawn by the named function, whose source is stored in
            // jsFunction under the same key, so the two names must match.
            if(isExportPdf){
                ((JSONObject) xAxisObj.get("ticklabel")).put("showAs","leftAlignFunc");
                jsFunction.put("leftAlignFunc", getJsFunctionForLeftAlignLabel());
            }
            xAxisObj.put("reversed", true);
            JSONObject axisLineObj = new JSONObject();
            axisLineObj.put("show", false);
            xAxisObj.put("axisline", axisLineObj);
            JSONObject xAxisLabelObj = (JSONObject) xAxisObj.get("label");
            xAxisLabelObj.put("show", false);

            JSONObject dataLabels = new JSONObject();
            JSONObject boundBox = new JSONObject();
            boundBox.put("show",true);
            // White stroke and fill give the data labels a plain white box behind them.
            String boundBoxColor="white";
            boundBox.put("strokeColor", boundBoxColor);
            boundBox.put("fillColor", boundBoxColor);
            boundBox.put("padding", 7);
            boundBox.put("radius", 5);
            dataLabels.put("boundBox", boundBox);

            // A fixed category thickness of 40 with automatic width sizes the chart by the number
            // of categories.
            JSONObject scrollObj = new JSONObject();
            scrollObj.put("categoryThickness", 40);
            plotObj.put("datalabels", dataLabels);

            chartObj.put("plot", plotObj);
            chartObj.put("scroll", scrollObj);
            chartObj.put("width", "auto");

        }else if(chartName.equalsIgnoreCase("monthly_trend_user") || chartName.equalsIgnoreCase("monthly_trend_package") || chartName.equalsIgnoreCase("monthly_trend_user_packagewise")) {
            // Monthly trend charts stay vertical: grid lines and axis titles are hidden, labels
            // sit on top of each bar, and bars are capped at a band width of 50.
            JSONObject plotOptionObj = new JSONObject();
            JSONObject barObj = new JSONObject();

            JSONArray yAxisArray = (JSONArray) axesObj.get("yaxis");
            JSONObject showObject = (JSONObject) yAxisArray.get(0);
            ((JSONObject) showObject.get("grid")).put("show", false);
            ((JSONObject) showObject.get("label")).put("show", false);

            JSONObject xAxisObj = (JSONObject) axesObj.get("xaxis");
            ((JSONObject) xAxisObj.get("label")).put("show", false);
            ((JSONObject) xAxisObj.get("ticklabel")).put("fontSize", 13);
            JSONObject dataLabelObj = new JSONObject();
            dataLabelObj.put("fontSize", 13);
            dataLabelObj.put("show", true);
            dataLabelObj.put("labelPos", "top");

            // Only in PDF mode do the tick and data labels switch from 13 to fontSize, which is 20
            // here.
            if(isExportPdf){
                ((JSONObject) xAxisObj.get("ticklabel")).put("fontSize", fontSize);
                dataLabelObj.put("fontSize", fontSize);
            }

            barObj.put("maxBandWidth", 50);
            barObj.put("datalabels", dataLabelObj);

            plotOptionObj.put("bar", barObj);
            plotObj.put("plotoptions", plotOptionObj);

            chartObj.put("plot", plotObj);

            // Appends to the inherited colour list rather than replacing it, so this colour comes
            // after any colours already in it.
            colourArray.add("#92c6ef");

            // User-based trends and the package trend each get their own no-data message and
            // image.
            if(chartName.equalsIgnoreCase("monthly_trend_user") || chartName.equalsIgnoreCase("monthly_trend_user_packagewise")){
                noDataHandler.put("text", I18N.getMsg("dc.sd.ssp.dashboard.no_package_installed_by_user"));
                noDataHandler.put("imageUrl", "sd::no-user-installation");
            }else if(chartName.equalsIgnoreCase("monthly_trend_package")){
                noDataHandler.put("text", I18N.getMsg("dc.sd.ssp.dashboard.no_package_installed"));
                noDataHandler.put("imageUrl", "sd::no-package-installed");
            }
        }else if(chartName.equalsIgnoreCase("most_installed_users")){

            // most_installed_users resembles the first branch, but bars are transparent
            // (fillOpacity 0) with their events off and white borders, labels show the plain
            // value, and PDF labels use the two-line formatter.
            JSONObject plotOptionObj = new JSONObject();
            JSONObject barObj = new JSONObject();
            JSONObject barEventObj = new JSONObject();
            eventObj.put("init","TickAlignLeft");
            plotObj.put("events", eventObj);

            JSONObject seriesData = (JSONObject) chartData.get("seriesdata");
            JSONArray seriesChartData = (JSONArray) seriesData.get("chartdata");
            JSONObject colorData = (JSONObject) seriesChartData.get(0);
            colorData.put("color","#78cf43");

            barObj.put("maxBandWidth", 7);
            barObj.put("fillOpacity", 0);
            JSONObject dataLabelFixedTopObj = new JSONObject();
            dataLabelFixedTopObj.put("fontSize", fontSize);
            dataLabelFixedTopObj.put("show", true);
            dataLabelFixedTopObj.put("labelPos", "fixedTop");
            dataLabelFixedTopObj.put("padding", 10);
            barEventObj.put("enabled", false);
            barObj.put("datalabels", dataLabelFixedTopObj);
            barObj.put("events",barEventObj);
            JSONObject border = new JSONObject();
            border.put("show", true);
            border.put("radius",4);
            border.put("color","white");
            barObj.put("border",border);
            barObj.put("outerPadding", 0.000000001);
            plotOptionObj.put("bar", barObj);
            plotObj.put("plotoptions", plotOptionObj);

            axesObj.put("rotated", true);
            JSONArray yAxisArray = (JSONArray) axesObj.get("yaxis");
            JSONObject showObject = (JSONObject) yAxisArray.get(0);
            showObject.put("show", false);

            JSONObject xAxisObj = (JSONObject) axesObj.get("xaxis");
            ((JSONObject) xAxisObj.get("ticklabel")).put("fontSize", fontSize);
            // PDF tick labels go through the two-line formatter registered under multiLineFunc.
            if(isExportPdf){
                ((JSONObject) xAxisObj.get("ticklabel")).put("showAs","multiLineFunc");
                jsFunction.put("multiLineFunc", getJsFunctionForMultilineLabel());
            }
            xAxisObj.put("reversed", true);
            JSONObject axisLineObj = new JSONObject();
            axisLineObj.put("show", false);
            xAxisObj.put("axisline", axisLineObj);
            JSONObject xAxisLabelObj = (JSONObject) xAxisObj.get("label");
            xAxisLabelObj.put("show", false);

            JSONObject dataLabels = new JSONObject();
            JSONObject boundBox = new JSONObject();
            boundBox.put("show",true);
            String strokeColor="white";
            // Unlike the percentage charts, this bound box has a light blue fill inside its white
            // stroke.
            String boundBoxColor="#B6F5FE";
            boundBox.put("strokeColor", strokeColor);
            boundBox.put("fillColor", boundBoxColor );
            boundBox.put("padding", 7);
            boundBox.put("radius", 5);
            dataLabels.put("boundBox", boundBox);

            JSONObject scrollObj = new JSONObject();
            scrollObj.put("categoryThickness", 40);
            plotObj.put("datalabels", dataLabels);

            chartObj.put("plot", plotObj);
            chartObj.put("scroll", scrollObj);
            chartObj.put("width", "auto");
        }

        chartData.put("chart", chartObj);

        // The legend and noDataHandler are set for every chart name, including names that match no
        // branch.
        chartData.put("legend", this.constructLegendJSON(chartName));

        chartData.put("noDataHandler", noDataHandler);

        // jsFunctions is added only for PDF export; for monthly trend charts the map is empty.
        if(isExportPdf){
           chartData.put("jsFunctions", jsFunction);
        }

        logger.log(Level.FINE, "End of construct chart Data for SSP Dashboard for graph - " + this.chartName);
        return chartData;
    }

    /**
     * Wraps the producer's rows as one bar series, {chartdata:[{type:bar, data:[rows]}]}, so the
     * rows sit one level deeper inside data. If fetching fails, the error is logged and chartdata
     * is left as an empty array.
     */
    @Override
    public JSONObject constructSeriesData() {
        logger.log(Level.FINE, "Start of construct series Data for SSP Dashboard for graph - " + this.chartName);

        JSONObject seriesData = new JSONObject();

        JSONArray chartDataArray = new JSONArray();

        JSONObject chartObj = new JSONObject();
        chartObj.put("type", "bar");

        JSONArray dataArray = new JSONArray();

        SSPReportGraphDataProducerImpl sspReportGraphDataProducer = new SSPReportGraphDataProducerImpl();
        try {
            dataArray = sspReportGraphDataProducer.getGraphData(this.chartName, this.parameterMap);

            JSONArray dataArrOuter = new JSONArray();
            dataArrOuter.add(dataArray);

            chartObj.put("data", dataArrOuter);
            chartDataArray.add(chartObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in construct series Data for SSP Dashboard for graph - " + this.chartName
                    + ". Message :: " + e.getMessage(), e);
        }

        seriesData.put("chartdata", chartDataArray);
        logger.log(Level.FINE, "End of construct series Data for SSP Dashboard for graph - " + this.chartName);
        return seriesData;
    }

    /**
     * For the three percentage charts, column 1 is repointed at row value 3 with a % suffix and
     * moved to the end, then Percentage (row value 2) and Distribution (row value 1) are appended.
     * Example: parent columns [A, B] become [A, B', Percentage, Distribution], and [A, B, C]
     * become [A, C, B', Percentage, Distribution].
     */
    @Override
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
        try {
            logger.log(Level.FINE, "Start of construct meta Data for SSP Dashboard for graph - " + this.chartName);
            if (chartName.equalsIgnoreCase("user_installation_count") || chartName.equalsIgnoreCase("package_installation_count") || chartName.equalsIgnoreCase("most_installed_packages")) {
                JSONObject metaData = super.constructMetaData(xAxisLabel, yAxisLabel);
                JSONArray columns = (JSONArray) metaData.get("columns");
                JSONObject resCol = (JSONObject) columns.get(1);

                resCol.put("dataindex", 3);
                JSONObject numericObj = (JSONObject) resCol.get("numeric");
                JSONObject formatObj = (JSONObject) numericObj.get("format");
                formatObj.put("suffix","%");

                // parameterMap is shared with the rest of the generator, so XML_NAME stays in it
                // for any later call.
                this.parameterMap.put("XML_NAME", this.xmlFileName);
                this.graphDataProducer.getChartProps(this.chartName, this.parameterMap);

                String totalLabelName = "Percentage";
                String percentageLabel = "Distribution";
                JSONObject totalPercentage = new JSONObject();
                JSONObject percentageValue = new JSONObject();

                totalPercentage.put("dataindex", 2);
                totalPercentage.put("columnname", totalLabelName);

                percentageValue.put("dataindex", 1);
                percentageValue.put("columnname", percentageLabel);

                // Removing and re-adding the same column object moves it to the end; the order of
                // these four lines sets the final column order.
                columns.remove(1);
                columns.add(resCol);
                columns.add(totalPercentage);
                columns.add(percentageValue);

                logger.log(Level.FINE, "End of construct meta Data for SSP Dashboard for graph - " + this.chartName);
                return metaData;
            }else if(this.chartName.equalsIgnoreCase("most_installed_users")){
                logger.log(Level.FINE, "Start of construct meta Data for SSP Dashboard for graph - " + this.chartName);
                JSONObject metaData = super.constructMetaData(xAxisLabel, yAxisLabel);

                JSONArray columns = (JSONArray) metaData.get("columns");

                // most_installed_users appends an Installation Count column reading row value 1;
                // this entry is an org.json object, unlike the simple-json objects around it.
                org.json.JSONObject countValue = new org.json.JSONObject();
                countValue.put("dataindex", 1);
                countValue.put("columnname", "Installation Count");
                columns.add(countValue);

                logger.log(Level.FINE, "End of construct meta Data for SSP Dashboard for graph - " + this.chartName);
                return metaData;
            }
        }catch (Exception e){
            // Any failure, such as a missing column or a cast mismatch, is logged and falls
            // through to a fresh call of the parent method, so the caller gets the unmodified
            // metadata; chart names outside both branches also end there.
            logger.log(Level.SEVERE, "Error in construct meta Data for SSP Dashboard for graph - " + this.chartName + ". Message :: " + e.getMessage(), e);
        }
        return super.constructMetaData(xAxisLabel, yAxisLabel);
    }

    /**
     * Both lines are anchored at x -200 and the second sits 30 lower; a label without '###' leaves
     * splitData[1] undefined, so the browser prints undefined on the second line.
     */
    private String getJsFunctionForMultilineLabel(){
        // Splits the label at '###' into a bold first line and a grey second line
        return "function(data, options, columnInfo, chartObj){\n" +
                "                      var splitData = data.split('###');\n" +
                "                      return [\"<tspan x='-200' style='font-weight:bold' text-anchor='start'>\"+splitData[0]+\"</tspan>\",\n" +
                "                              \"<tspan x='-200' y='30' style='color:grey' text-anchor='start'>\"+splitData[1]+\"</tspan>\"]\n" +
                "                    }";
    }

    /**
     * Breaks a label into 30-character lines anchored at x -400: labels of up to 30 characters
     * stay on one line, 31 to 120 fill four lines, and longer ones are cut at 120 with ...
     * appended. Example: a 75-character label gives lines of 30, 30 and 15 characters and an empty
     * fourth line.
     */
    private String getJsFunctionForLeftAlignLabel(){
        return "function(data, options, columnInfo, chartObj){\n" +
                "\tif(data.length<=30) {\n" +
                "\t\treturn \"<tspan x='-400' text-anchor='start'>\"+data.slice(0,30)+\"</tspan>\";\n" +
                "\t}\n" +
                "\tif(data.length>120) {\n" +
                "\t\treturn [\"<tspan x='-400' y='-25' text-anchor='start'>\"+data.slice(0,30)+\"</tspan>\","+
                "\"<tspan x='-400' y='0' text-anchor='start'>\"+data.slice(30,60)+\"</tspan>\","+
                "\"<tspan x='-400' y='20' text-anchor='start'>\"+data.slice(60,90)+\"</tspan>\","+
                "\"<tspan x='-400' y='40' text-anchor='start'>\"+data.slice(90,120)+\"...\"+\"</tspan>\"];\n" +
                "\t}\n" +
                "\treturn [\"<tspan x='-400' y='-25' text-anchor='start'>\"+data.slice(0,30)+\"</tspan>\","+
                "\"<tspan x='-400' y='0' text-anchor='start'>\"+data.slice(30,60)+\"</tspan>\","+
                "\"<tspan x='-400' y='20' text-anchor='start'>\"+data.slice(60,90)+\"</tspan>\","+
                "\"<tspan x='-400' y='40' text-anchor='start'>\"+data.slice(90,120)+\"</tspan>\"];\n" +
                "}";
    }

    private String getJsFunctionForBorder(){
        return "function(e, chartObj) {\n" +
                "                let phase = chartObj.phase;\n" +
                "\t\t\t\t\tif(!(!phase || phase === \"redraw\")){return;}\n" +
                "                    \n" +
                "                    let ele = chartObj.container.selectAll(\"div.chart-border\").node();\n" +
                "                    ele.style.width = chartObj.plotarea.width + \"px\";\n" +
                "                    ele.style.height = chartObj.plotarea.height + \"px\";\n" +
                "                    ele.style.border = \"1px solid grey\"\n" +
                "                }";
    }

}
