package com.me.devicemanagement.framework.webclient.zohoCharts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Turns a graph's data into the chart JSON of the web client's charts. The graph's producer (generatorClass) gives the
 * columns (getGraphColumnsWithValues) and the chart's properties from the graph's definition (getChartProps, the
 * definition file under XML_NAME); this class lays them out as canvas, seriesdata, metadata, chart and legend. A module
 * generator extends it and changes the parts it needs.
 */
public class ZohoChartJSONGeneratorImpl {

    private static final Logger LOGGER = Logger.getLogger(ZohoChartJSONGeneratorImpl.class.getName());

    protected String chartName;
    protected String xmlFileName;
    protected String generatorClass;
    protected String graphType;
    /** The request's parameters ("k1=v1;k2=v2"), handed to the producer. */
    protected HashMap<String, String> parameterMap = new HashMap<String, String>();
    /** The colours of the series' points, in point order. */
    protected JSONArray colourArray = new JSONArray();
    protected GraphDataProducer graphDataProducer;
    /** Display settings of the chart (font sizes, pie and bar options, no-data text) that module generators read. */
    protected Properties zohoChartProps = getDefaultChartProperties();

    /** The display settings every chart starts with; a module generator may replace them with its own. */
    public static Properties getDefaultChartProperties() {
        Properties props = new Properties();
        props.put("nodataHandlerText", I18N.getMsg("dc.common.NO_DATA_AVAILABLE"));
        props.put("nodataHandlerFontSize", 14);
        props.put("LegendEnable", true);
        props.put("xAxisLabelFontSize", 12);
        props.put("xAxisLabelMarginTop", 10);
        props.put("xAxisLabelClick", "redirectToURL");
        props.put("xAxisRotation", "auto");
        props.put("TickLabelFontSize", 11);
        props.put("yAxisLabelFontSize", 12);
        props.put("yAxisLabelMarginRight", 10);
        props.put("yAxisLabelCursorType", "default");
        props.put("yAxesGridColor", "#e5e5e5");
        props.put("yAxesGridStrokeWidth", 1);
        props.put("plotPieMaxRadius", 100);
        props.put("PlotPieInnerRadius", 0);
        props.put("plotPieInnerLableShow", true);
        props.put("plotPieInnerLableShowAs", "percent");
        props.put("plotPieInnerLableFont", 11);
        props.put("plotPieDataLableShow", true);
        props.put("plotPieDataLableType", "circular");
        props.put("plotPieDataLableShowAs", "x");
        props.put("plotPieDataLableFont", 11);
        props.put("PlotMaxBandwidth", 40);
        return props;
    }

    /**
     * Takes the chart's name (chartName), definition file (xmlFileName), producer class (generatorClass), type
     * (graphType, BAR when unset) and parameters (params) and makes the producer.
     */
    public void initialiseZohoChartJSONGenerator(Properties chartProps) {
        try {
            this.chartName = (String) chartProps.get("chartName");
            this.xmlFileName = (String) chartProps.get("xmlFileName");
            this.generatorClass = (String) chartProps.get("generatorClass");
            String chartType = (String) chartProps.get("graphType");
            this.graphType = chartType == null ? "BAR" : chartType;
            this.parameterMap = new HashMap<String, String>();
            this.colourArray = new JSONArray();
            this.graphDataProducer = (GraphDataProducer) Class.forName(generatorClass).getDeclaredConstructor().newInstance();
            String params = (String) chartProps.get("params");
            if (params != null && !params.isEmpty()) {
                for (String parameter : params.split(";")) {
                    int eq = parameter.indexOf('=');
                    if (eq > 0) {
                        this.parameterMap.put(parameter.substring(0, eq), parameter.substring(eq + 1));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot initialise the chart generator for " + chartProps, ex);
        }
    }

    /**
     * The chart's properties from its definition (title, xaxislabel, yaxislabel, ...). A producer that refuses them
     * (a user without the graph's roles) stops the chart: the failure goes to the caller.
     */
    protected HashMap<String, String> getChartProps() {
        try {
            parameterMap.put("XML_NAME", xmlFileName);
            HashMap<String, String> props = graphDataProducer.getChartProps(chartName, parameterMap);
            return props == null ? new HashMap<String, String>() : props;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the chart properties of " + chartName, ex);
        }
    }

    private static String message(String key) {
        return key == null ? null : I18N.getMsg(key);
    }

    /** The chart's title: the definition's title, through the message bundle. */
    public String getChartTitle() {
        return message(getChartProps().get("title"));
    }

    /** The whole chart: canvas, seriesdata, metadata, chart (axes with their labels), legend. */
    public JSONObject constructChartData() {
        HashMap<String, String> chartProps = getChartProps();
        String xAxisLabel = message(chartProps.get("xaxislabel"));
        String yAxisLabel = message(chartProps.get("yaxislabel"));
        JSONObject chartData = new JSONObject();
        chartData.put("canvas", constructCanvasData());
        chartData.put("seriesdata", constructSeriesData());
        chartData.put("metadata", constructMetaData(xAxisLabel, yAxisLabel));

        JSONObject xAxisLabelObj = new JSONObject();
        xAxisLabelObj.put("text", xAxisLabel);
        JSONObject xAxis = new JSONObject();
        xAxis.put("label", xAxisLabelObj);
        xAxis.put("ticklabel", new JSONObject());
        JSONObject yAxisLabelObj = new JSONObject();
        yAxisLabelObj.put("text", yAxisLabel);
        JSONObject yAxis = new JSONObject();
        yAxis.put("label", yAxisLabelObj);
        JSONArray yAxes = new JSONArray();
        yAxes.add(yAxis);
        JSONObject axes = new JSONObject();
        axes.put("xaxis", xAxis);
        axes.put("yaxis", yAxes);
        JSONObject chart = new JSONObject();
        chart.put("axes", axes);
        chartData.put("chart", chart);
        chartData.put("legend", constructLegendJSON(chartName));
        return chartData;
    }

    /** The canvas: the chart's title. */
    public JSONObject constructCanvasData() {
        JSONObject title = new JSONObject();
        title.put("text", getChartTitle());
        JSONObject canvas = new JSONObject();
        canvas.put("title", title);
        return canvas;
    }

    /**
     * One series of the graph's type whose points are the producer's columns, each [label, value, actionLink]; each
     * column's colour goes to colourArray in the same order.
     */
    public JSONObject constructSeriesData() {
        colourArray.clear();
        JSONArray points = new JSONArray();
        try {
            LinkedList<GraphEntry> entries = graphDataProducer.getGraphColumnsWithValues(chartName, parameterMap);
            if (entries != null) {
                for (GraphEntry entry : entries) {
                    JSONArray point = new JSONArray();
                    point.add(entry.getLabel());
                    point.add(entry.getValue());
                    point.add(entry.getActionLink());
                    points.add(point);
                    colourArray.add(entry.getColor());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot get the values of the graph " + chartName, ex);
        }
        JSONArray data = new JSONArray();
        data.add(points);
        JSONObject series = new JSONObject();
        series.put("type", graphType.toLowerCase());
        series.put("data", data);
        JSONArray chartdata = new JSONArray();
        chartdata.add(series);
        JSONObject seriesData = new JSONObject();
        seriesData.put("chartdata", chartdata);
        return seriesData;
    }

    /** The columns of a point (0: the label on the x axis, 1: the value on the y axis) and the axes they go to. */
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
        JSONObject xColumn = new JSONObject();
        xColumn.put("dataindex", 0);
        xColumn.put("columnname", xAxisLabel);
        xColumn.put("datatype", "ordinal");
        JSONObject yColumn = new JSONObject();
        yColumn.put("dataindex", 1);
        yColumn.put("columnname", yAxisLabel);
        yColumn.put("datatype", "numeric");
        JSONObject numeric = new JSONObject();
        numeric.put("format", new JSONObject());
        yColumn.put("numeric", numeric);
        JSONArray columns = new JSONArray();
        columns.add(xColumn);
        columns.add(yColumn);

        JSONArray x = new JSONArray();
        x.add(0);
        JSONArray y = new JSONArray();
        JSONArray y0 = new JSONArray();
        y0.add(1);
        y.add(y0);
        JSONObject axes = new JSONObject();
        axes.put("x", x);
        axes.put("y", y);
        JSONObject metaData = new JSONObject();
        metaData.put("columns", columns);
        metaData.put("axes", axes);
        return metaData;
    }

    /** The legend, shown, with the points' colours. */
    public JSONObject constructLegendJSON(String chartName) {
        JSONObject legend = new JSONObject();
        legend.put("enabled", true);
        legend.put("colors", colourArray);
        return legend;
    }
}
