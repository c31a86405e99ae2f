/*
 * Chart JSON generator that changes its superclass's output for one heat map chart,
 * config_age_matrix, and adds plot options for pie and bar graphs. Each override starts from the
 * superclass's result or falls back to it, then adds or replaces keys. constructChartData also
 * calls constructLegendJSON to rebuild the legend. Heat map series come from this class's own
 * ConfigGraphDataProducerImpl, while heat map metadata reads chart properties through the
 * inherited graphDataProducer. For other charts, series and metadata are the superclass's output
 * unchanged.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConfigChartJSONGenratorImpl extends ZohoChartJSONGeneratorImpl{
	private static Logger configLogger = Logger.getLogger("ConfigLogger");
	private static String sourceClass = ConfigChartJSONGenratorImpl.class.getName();

	/**
	 * Used only for the heat map series; other charts get their data through the superclass.
	 */
	protected ConfigGraphDataProducerImpl configGraphDataProducer = new ConfigGraphDataProducerImpl();

	
	@Override
	public JSONObject constructSeriesData() {
		String sourceMethod = "constructSeriesData";
		SyMLogger.info(configLogger, sourceClass, sourceMethod, "In ConfigChartJSONGenratorImpl::constructSeriesData");
		if(chartName.equalsIgnoreCase("config_age_matrix")){
			JSONObject seriesData = new JSONObject();
			JSONArray chartData = new JSONArray();
			try {
				chartData =  this.configGraphDataProducer.getGraphDataForHeatMap(this.chartName, this.parameterMap);
			} 
			catch (Exception ex) {
				// If the producer throws, the series becomes an empty array so the result still
				// carries a chartdata key; the error is only logged.
				chartData = new JSONArray();
				SyMLogger.error(configLogger, sourceClass, sourceMethod, "Exception while constructing Config chart series data for heatmap",ex);
			}
			seriesData.put("chartdata", chartData);
			return seriesData;
		}
		return super.constructSeriesData();
	}
	@Override
	public JSONObject constructChartData() {
		String sourceMethod = "constructChartData";
		JSONObject chartData = super.constructChartData();
		// Edits go into the chart object the superclass built; this cast assumes its chart key
		// holds a JSONObject.
		JSONObject chartObj = (JSONObject) chartData.get("chart");
		// Click and double click both name the client-side handler redirectToURL; only the heat
		// map and pie/bar branches attach this object, so other graph types get no plot events
		// from here.
		JSONObject eventObj = new JSONObject();
		eventObj.put("click", "redirectToURL");
		eventObj.put("doubleclick", "redirectToURL");
		if(chartName.equalsIgnoreCase("config_age_matrix")){

			JSONObject axesObj = new JSONObject();

			JSONObject xAxis = new JSONObject();
			JSONArray yAxisArray = new JSONArray();
			JSONObject yAxisObj = new JSONObject();
			// One label object with show set to false is shared by the x axis and the single y
			// axis, so both hide their labels and any change to it affects both.
			JSONObject labelObj = new JSONObject();
			labelObj.put("show", false);
			xAxis.put("label", labelObj);
			xAxis.put("orient", "top");
			yAxisObj.put("label", labelObj);
			yAxisArray.add(yAxisObj);

			JSONObject plotObj = new JSONObject();
			JSONObject plotOptions = new JSONObject();
			JSONObject heatMap = new JSONObject();
			JSONObject dataLabelsObj = new JSONObject();
			JSONObject animationObj = new JSONObject();
			// Heat map cell labels reuse the x-axis label font size from the chart properties.
			dataLabelsObj.put("fontSize",this.zohoChartProps.get("xAxisLabelFontSize"));
			heatMap.put("datalabels",dataLabelsObj);
			animationObj.put("type", "fade");
			heatMap.put("animation", animationObj);
			plotOptions.put("heatmap", heatMap);
			plotObj.put("plotoptions", plotOptions);

			axesObj.put("xaxis", xAxis);
			axesObj.put("yaxis", yAxisArray);
			plotObj.put("events", eventObj);
			chartObj.put("plot", plotObj);
			chartObj.put("axes", axesObj);
		}

		else if(graphType.equalsIgnoreCase("pie") || graphType.equalsIgnoreCase("bar")){
			JSONObject plotObj = new JSONObject();
			JSONObject plotOptionObj = new JSONObject();
			JSONObject pieInnerLabelObj = new JSONObject();
			JSONObject dataLabelObj = new JSONObject();
			JSONObject pieObj = new JSONObject();
			JSONObject barObj = new JSONObject();

			pieInnerLabelObj.put("show", this.zohoChartProps.get("plotPieInnerLableShow"));
			pieInnerLabelObj.put("showAs", this.zohoChartProps.get("plotPieInnerLableShowAs"));
			pieInnerLabelObj.put("fontSize", this.zohoChartProps.get("plotPieInnerLableFont"));
			dataLabelObj.put("type", this.zohoChartProps.get("plotPieDataLableType"));
			dataLabelObj.put("innerLabel", pieInnerLabelObj);
			dataLabelObj.put("showAs", this.zohoChartProps.get("plotPieDataLableShowAs"));
			dataLabelObj.put("show", this.zohoChartProps.get("plotPieDataLableShow"));
			dataLabelObj.put("fontSize",this.zohoChartProps.get("plotPieDataLableFont"));
			pieObj.put("datalabels", dataLabelObj);
			pieObj.put("maxRadius",this.zohoChartProps.get("plotPieMaxRadius"));
			pieObj.put("innerRadius", this.zohoChartProps.get("PlotPieInnerRadius"));
			barObj.put("maxBandWidth", this.zohoChartProps.get("PlotMaxBandwidth"));
			plotOptionObj.put("bar", barObj);
			plotOptionObj.put("pie", pieObj);
			plotObj.put("plotoptions", plotOptionObj);
			plotObj.put("events", eventObj);
			chartObj.put("plot", plotObj);
		}
		chartData.put("chart",chartObj);
		// The legend is rebuilt through this class's override, replacing any the superclass set,
		// and every chart gets a no-data message with its font size.
		chartData.put("legend", this.constructLegendJSON(this.chartName));
		JSONObject noDataHandler  = new JSONObject();
		noDataHandler.put("text", this.zohoChartProps.get("nodataHandlerText"));
		noDataHandler.put("fontSize", this.zohoChartProps.get("nodataHandlerFontSize"));
		chartData.put("noDataHandler", noDataHandler);
		return chartData;
	}
	
	@Override
	public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
		String sourceMethod = "constructMetaData";
		SyMLogger.info(configLogger, sourceClass, sourceMethod, "In ConfigChartJSONGeneratorImpl::constructMetaData");
		try{
			if(chartName.equalsIgnoreCase("config_age_matrix")){
				JSONObject metaData = new JSONObject();
				JSONArray columns = new JSONArray();

				JSONObject xAxisColumn = new JSONObject(),yAxisColumn = new JSONObject(),clrAxisColumn = new JSONObject(),labelAxisColumn = new JSONObject(),linkAxisColumn = new JSONObject();


				JSONObject axes = new JSONObject();
				JSONArray yAxesIndex = new JSONArray(),xAxesIndex = new JSONArray(),yAxesIndex2 = new JSONArray(),clrIndex = new JSONArray(),labelIndex = new JSONArray(),toolTip = new JSONArray();

				// Axes point at columns by data index: x is column 0, y is column 1 wrapped in a
				// nested array as one y-axis group, colour comes from column 2, labels from column
				// 3, and tooltips show columns 0 and 1.
				yAxesIndex2.add(1);
				yAxesIndex.add(yAxesIndex2);
				xAxesIndex.add(0);
				clrIndex.add(2);
				labelIndex.add(3);
				toolTip.add(0);
				toolTip.add(1);
				axes.put("x", xAxesIndex);
				axes.put("y", yAxesIndex);
				axes.put("clr",clrIndex);
				axes.put("label", labelIndex);
				axes.put("tooltip", toolTip);

				// XML_NAME is written into the shared parameter map before chart properties are
				// read, so it stays in that map for later calls.
				parameterMap.put("XML_NAME", this.xmlFileName);
				HashMap<String, String> chartProps = this.graphDataProducer.getChartProps(chartName, parameterMap);
				// In this branch the column titles come from the xaxislabel and yaxislabel message
				// keys in the chart properties; the xAxisLabel and yAxisLabel arguments reach only
				// the superclass fallback.
				String xAxisLabelName = I18N.getMsg(chartProps.get("xaxislabel"), new Object[0]);
				String yAxisLabelName = I18N.getMsg(chartProps.get("yaxislabel"), new Object[0]);
				xAxisColumn.put("dataindex",0);
				xAxisColumn.put("columnname", xAxisLabelName);
				xAxisColumn.put("datatype", "ordinal");

				yAxisColumn.put("dataindex",1);
				yAxisColumn.put("columnname", yAxisLabelName);
				yAxisColumn.put("datatype", "ordinal");

				clrAxisColumn.put("dataindex",2);
				clrAxisColumn.put("columnname", "clrAxis");
				clrAxisColumn.put("datatype", "ordinal");

				labelAxisColumn.put("dataindex",3);
				labelAxisColumn.put("columnname", "labelAxis");
				labelAxisColumn.put("datatype", "ordinal");

				linkAxisColumn.put("dataindex",4);
				linkAxisColumn.put("columnname", "linkAxis");
				linkAxisColumn.put("datatype", "ordinal");

				columns.add(xAxisColumn);
				columns.add(yAxisColumn);
				columns.add(clrAxisColumn);
				columns.add(labelAxisColumn);
				columns.add(linkAxisColumn);
				metaData.put("columns", columns);
				metaData.put("axes", axes);
				SyMLogger.info(configLogger, sourceClass, sourceMethod, "End of ConfigChartJSONGeneratorImpl::constructMetaData for heatmap"+metaData);
				return metaData;
			}
		}catch(Exception e){
			// Any error in the heat map branch falls through to the superclass metadata, so no
			// half-built result is returned.
			SyMLogger.error(configLogger, sourceClass, sourceMethod, "Exception in ConfigChartJSONGeneratorImpl::constructMetaData",e);
		}
		return super.constructMetaData(xAxisLabel, yAxisLabel);
	}
	
	@Override
	public JSONObject constructLegendJSON(String chartName) {
		JSONObject legendObj = super.constructLegendJSON(chartName);
		// Legend visibility comes from the LegendEnable property for every chart, replacing
		// whatever the superclass set.
		legendObj.put("enabled", this.zohoChartProps.get("LegendEnable"));
		// This tests the field chartName; the argument is passed only to the superclass.
		if(this.chartName.equalsIgnoreCase("config_age_matrix")){
			JSONArray colorArray = new JSONArray();
			JSONArray colorRanges = new JSONArray();
			JSONObject rangeObj = new JSONObject();
			JSONArray retryInProgressNinety = new JSONArray();
			JSONArray inProgressNinety = new JSONArray();
			JSONArray executedNinety = new JSONArray();
			JSONArray readyToExecuteNinety = new JSONArray();
			JSONArray retryInProgressSixty = new JSONArray();
			JSONArray inProgressSixty = new JSONArray();
			JSONArray executedSixty = new JSONArray();
			JSONArray readyToExecuteSixty = new JSONArray();
			JSONArray retryInProgressThirty = new JSONArray();
			JSONArray inProgressThirty = new JSONArray();
			JSONArray executedThirty = new JSONArray();
			JSONArray readyToExecuteThirty = new JSONArray();
			JSONArray retryInProgressZero = new JSONArray();
			JSONArray inProgressZero = new JSONArray();
			JSONArray executedZero = new JSONArray();
			JSONArray readyToExecuteZero = new JSONArray();

			retryInProgressNinety.add("retryInProgressNinety");
			inProgressNinety.add("inProgressNinety");
			executedNinety.add("executedNinety");
			readyToExecuteNinety.add("readyToExecuteNinety");

			retryInProgressSixty.add("retryInProgressSixty");
			inProgressSixty.add("inProgressSixty");
			executedSixty.add("executedSixty");
			readyToExecuteSixty.add("readyToExecuteSixty");

			retryInProgressThirty.add("retryInProgressThirty");
			inProgressThirty.add("inProgressThirty");
			executedThirty.add("executedThirty");
			readyToExecuteThirty.add("readyToExecuteThirty");

			retryInProgressZero.add("retryInProgressZero");
			inProgressZero.add("inProgressZero");
			executedZero.add("executedZero");
			readyToExecuteZero.add("readyToExecuteZero");

			// Ranges run by age band (Ninety, Sixty, Thirty, Zero) and, within each band, by
			// status: retry in progress, in progress, executed, ready to execute; each range is a
			// one-name array.
			colorRanges.add(retryInProgressNinety);
			colorRanges.add(inProgressNinety);
			colorRanges.add(executedNinety);
			colorRanges.add(readyToExecuteNinety);

			colorRanges.add(retryInProgressSixty);
			colorRanges.add(inProgressSixty);
			colorRanges.add(executedSixty);
			colorRanges.add(readyToExecuteSixty);

			colorRanges.add(retryInProgressThirty);
			colorRanges.add(inProgressThirty);
			colorRanges.add(executedThirty);
			colorRanges.add(readyToExecuteThirty);

			colorRanges.add(retryInProgressZero);
			colorRanges.add(inProgressZero);
			colorRanges.add(executedZero);
			colorRanges.add(readyToExecuteZero);

			// Dark colors
			colorArray.add("#3F80C5");
			colorArray.add("#4AB7EE");
			colorArray.add("#5EB95E");
			colorArray.add("#F7F278");

			colorArray.add("#6599D0");
			colorArray.add("#6EC5F1");
			colorArray.add("#7EC77E");
			colorArray.add("#F8F493");

			colorArray.add("#8BB3DC");
			colorArray.add("#92D4F5");
			colorArray.add("#9ED59E");
			colorArray.add("#FAF7AE");

			colorArray.add("#B2CCE8");
			colorArray.add("#B6E2F8");
			colorArray.add("#BEE3BE");
			colorArray.add("#FCFAC9");

			// Colours and ranges pair up by position, so both lists must keep sixteen entries in
			// the same order; for example range 5, inProgressSixty, takes colour 5, #6EC5F1, and
			// each later band of four uses lighter shades of the same four hues.
			rangeObj.put("ranges", colorRanges);
			legendObj.put("colors", colorArray);
			legendObj.put("colorBand", rangeObj);
			// The heat map legend sits centred below the chart and may span its full width.
			legendObj.put("hAlign", "center");
			legendObj.put("vAlign", "bottom");
			legendObj.put("maxWidth", "100%");

		}
		return legendObj;
	}  
}
