package com.me.devicemanagement.framework.webclient.graphs;

import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.Properties;

/**
 * A graph as the web client gets it: its name, its type and its chart JSON in the stored (encoded) form. It is set
 * with the graph's definition (setGraphValues: name, definition file, producer class, chart generator class, the
 * request's parameters "k1=v1;k2=v2"); the chart generator (ZohoChartJSONGeneratorImpl when none is named) makes the
 * chart from the producer's data each time the data is read.
 */
public class GraphBean {

    private String graphName;
    private String graphType;
    private ZohoChartJSONGeneratorImpl chartGenerator;

    public String getGraphName() {
        return graphName;
    }

    public String getGraphType() {
        return graphType;
    }

    public void setGraphType(String graphType) {
        this.graphType = graphType;
    }

    /** Makes the graph's chart generator, set with the graph's definition, type and parameters. */
    public void setGraphValues(String graphName, String xmlFileName, String generatorClass, String chartImpl, String params) throws Exception {
        this.graphName = graphName;
        String generator = chartImpl == null || chartImpl.trim().isEmpty() ? ZohoChartJSONGeneratorImpl.class.getName() : chartImpl.trim();
        ZohoChartJSONGeneratorImpl chart = (ZohoChartJSONGeneratorImpl) Class.forName(generator).getDeclaredConstructor().newInstance();
        Properties chartProps = new Properties();
        put(chartProps, "chartName", graphName);
        put(chartProps, "xmlFileName", xmlFileName);
        put(chartProps, "generatorClass", generatorClass);
        put(chartProps, "graphType", graphType);
        put(chartProps, "params", params);
        chart.initialiseZohoChartJSONGenerator(chartProps);
        this.chartGenerator = chart;
    }

    private static void put(Properties props, String key, String value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    /** The graph's chart JSON, encoded as the server stores values (Encoder.convertFromBase reads it back). */
    public String getEncodedGraphData() {
        if (chartGenerator == null) {
            throw new IllegalStateException("The graph's values are not set");
        }
        return Encoder.convertToNewBase(chartGenerator.constructChartData().toJSONString());
    }
}
