/*
 * Builds chart JSON for software deployment charts. It logs series construction, then replaces the
 * parent's plot section with pie and bar options taken from the chart property map, plus click
 * handlers. It sets legend visibility from the LegendEnable property and adds a no-data message.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class SDChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl{

	private static Logger swLogger = Logger.getLogger("SWDeploymentLogger");
	private static String sourceClass = SDChartJSONGeneratorImpl.class.getName();
	protected SDGraphDataProducerImpl sdGraphDataProducer = new SDGraphDataProducerImpl();	
	
	public JSONObject constructSeriesData() {
		String sourceMethod = "constructSeriesData";
		// Only logs before delegating to the parent.
		SyMLogger.info(swLogger, sourceClass, sourceMethod, "In SDChartJSONGeneratorImpl::constructSeriesData");
		return super.constructSeriesData();
	}
	
	public JSONObject constructChartData() {
		String sourceMethod = "constructChartData";
		JSONObject chartData = super.constructChartData();
		// Relies on the parent having put a "chart" object; if it is absent, the put on it below
		// throws.
		JSONObject chart = (JSONObject) chartData.get("chart");
		//events
		JSONObject eventObj = new JSONObject();
		// Both click and double click name the same client-side handler.
		eventObj.put("click", "redirectToURL");
		eventObj.put("doubleclick", "redirectToURL");
		
		JSONObject plotObj = new JSONObject();
		JSONObject plotOptionObj = new JSONObject();
		JSONObject pieInnerLabelObj = new JSONObject();
		JSONObject dataLabelObj = new JSONObject();
		JSONObject pieObj = new JSONObject();
		JSONObject barObj = new JSONObject();
		
		//plot start
		pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));
		pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));
		pieInnerLabelObj.put("fontSize", zohoChartProps.get("plotPieInnerLableFont"));
		
		dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
		dataLabelObj.put("innerLabel", pieInnerLabelObj);
		dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));
		dataLabelObj.put("show", zohoChartProps.get("plotPieDataLableShow"));
		dataLabelObj.put("fontSize", zohoChartProps.get("plotPieDataLableFont"));
		
		pieObj.put("datalabels", dataLabelObj);
		pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
		pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));

		barObj.put("maxBandWidth", zohoChartProps.get("PlotMaxBandwidth"));
		plotOptionObj.put("bar", barObj);
		plotOptionObj.put("pie", pieObj);
		
		plotObj.put("plotoptions", plotOptionObj);
		plotObj.put("events", eventObj);
		
		// Replaces any plot object the parent built, so the parent's plot settings are discarded.
		chart.put("plot", plotObj);
		chartData.put("chart", chart);		
		
		//legend	
		chartData.put("legend", constructLegendJSON(chartName));

		// no data handler
		
		JSONObject noDataHandler = new JSONObject();
		noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
		noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));
		chartData.put("noDataHandler", noDataHandler);
		return chartData;
	}
	
	public JSONObject constructLegendJSON(String chartName) {
		
		JSONObject legendObj = super.constructLegendJSON(chartName);
		legendObj.put("enabled",zohoChartProps.get("LegendEnable"));
	    return legendObj;
	}
	 
}
