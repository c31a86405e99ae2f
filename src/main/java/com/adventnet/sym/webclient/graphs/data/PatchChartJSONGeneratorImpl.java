/*
 * Builds the chart configuration JSON for patch graphs on top of the shared chart generator.
 * initialiseZohoChartJSONGenerator must run first: it reads the chart properties, creates the data
 * producer from its class name, parses the params string into parameterMap and loads default
 * styling into zohoChartProps. constructChartData then either checks the user's access for the
 * vulnerable_computers_dpo chart and adds a tooltip width, or, for other charts, fills in canvas,
 * series, metadata, axes, plot options, legend and a no-data message from those defaults. Both
 * methods log or print exceptions instead of throwing them.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.response.DCAPIErrorCodes;
import com.me.dc.patch.core.graphs.GraphAuthorizationUtil;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PatchChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl {

	private static Logger logger = Logger.getLogger(PatchChartJSONGeneratorImpl.class.getName());

	/**
	 * Keys missing from chartProps leave their fields null, except graphType, which falls back to
	 * "BAR". If a step throws, such as an unknown generatorClass, the error is only logged, and
	 * fields set after that step keep their earlier values.
	 */
	@Override
	public void initialiseZohoChartJSONGenerator(Properties chartProps) {
		logger.log(Level.FINE, "In ZohoChartJSONGeneratorImpl-initialiseZohoChartJSONGenerator");
		try {
			String chartName = (String) chartProps.get("chartName");
			String xmlFileName = (String) chartProps.get("xmlFileName");
			String generatorClass = (String) chartProps.get("generatorClass");
			String chartType = (String) chartProps.get("graphType");
			String params = (String) chartProps.get("params");
			this.chartName = chartName;
			this.xmlFileName = xmlFileName;
			this.generatorClass = generatorClass;
			this.parameterMap = new HashMap<String, String>();
			this.colourArray = new JSONArray();
			if (chartType == null) {
				chartType = "BAR";
			}
			this.graphType = chartType;

			// instantiate the data producer named in the chart properties
			this.graphDataProducer = (GraphDataProducer) Class.forName(generatorClass).newInstance();
			if (params != null && !params.equalsIgnoreCase("")) {
				// Params use the form "key=value;key=value", so "a=1;b=2" gives {a=1, b=2}. A
				// later duplicate key replaces the earlier one. A segment without '=' makes
				// pair[1] throw, which stops parsing and skips loading the default properties.
				String[] arr$ = params.split(";");
				for (String parameter : arr$) {
					String[] pair = parameter.split("=");
					this.parameterMap.put(pair[0], pair[1]);
				}
			}
			PatchChartPropertiesImpl chartPropObj = new PatchChartPropertiesImpl();
			// constructChartData reads its fonts, margins, colours and plot settings from these
			// defaults.
			zohoChartProps = chartPropObj.getDefaultChartProperties();

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in ZohoChartJSONGeneratorImpl-initialiseZohoChartJSONGenerator", ex);
		}
		logger.log(Level.FINE, "End of ZohoChartJSONGeneratorImpl-initialiseZohoChartJSONGenerator");
	}

	/**
	 * Returns whatever was built before any exception. For vulnerable_computers_dpo, an
	 * unauthorized user's exception is caught here, so an empty object comes back. A null
	 * chartName also ends in an empty object.
	 */
	@Override
	public JSONObject constructChartData() {
		JSONObject chartData = new JSONObject();
		try {
			if (chartName.equalsIgnoreCase("vulnerable_computers_dpo")) {
				GraphAuthorizationUtil graphCommonUtil = new GraphAuthorizationUtil();
				boolean validUser = graphCommonUtil.checkIfValidUser(chartName);
				if (!validUser) {
					throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "Access denied", new String[0]);
				}
				chartData = super.constructChartData();
				JSONObject toolTip = new JSONObject();
				toolTip.put("maxWidth", "90%");
				chartData.put("tooltip", toolTip);
			} else {
				chartData = super.constructChartData();
				// parameterMap is the instance's own map, so XML_NAME stays in it for later calls.
				parameterMap.put("XML_NAME", xmlFileName);
				HashMap<String, String> chartProps = graphDataProducer.getChartProps(chartName, parameterMap);
				// The producer returns message keys, which I18N turns into display text.
				String xAxisLabelName = I18N.getMsg(chartProps.get("xaxislabel"));
				String yAxisLabelName = I18N.getMsg(chartProps.get("yaxislabel"));
				// These puts replace any values the parent stored under the same keys.
				chartData.put("canvas", constructCanvasData());
				chartData.put("seriesdata", constructSeriesData());
				chartData.put("metadata", constructMetaData(xAxisLabelName, yAxisLabelName));

				JSONObject chartObj = new JSONObject();
				JSONObject axesObj = new JSONObject();
				JSONObject eventObj = new JSONObject();
				JSONObject xAxesObj = new JSONObject();
				JSONObject tickLabel = new JSONObject();
				JSONObject yAxesObj = new JSONObject();
				JSONObject xAxisLabel = new JSONObject();
				JSONObject yAxisLabel = new JSONObject();
				JSONArray yAxesArr = new JSONArray();
				JSONObject pieInnerLabelObj = new JSONObject();
				JSONObject dataLabelObj = new JSONObject();
				JSONObject pieObj = new JSONObject();
				JSONObject barObj = new JSONObject();
				JSONObject plotOptionObj = new JSONObject();
				JSONObject plotObj = new JSONObject();
				JSONObject yGridObj = new JSONObject();

				xAxisLabel.put("text", xAxisLabelName);
				xAxisLabel.put("fontSize", zohoChartProps.get("xAxisLabelFontSize"));
				xAxisLabel.put("marginTop", zohoChartProps.get("xAxisLabelMarginTop"));
				// Click and double click both take the same xAxisLabelClick value.
				eventObj.put("click", zohoChartProps.get("xAxisLabelClick"));
				eventObj.put("doubleclick", zohoChartProps.get("xAxisLabelClick"));

				yAxisLabel.put("text", yAxisLabelName);
				yAxisLabel.put("fontSize", zohoChartProps.get("yAxisLabelFontSize"));
				yAxisLabel.put("marginRight", zohoChartProps.get("yAxisLabelMarginRight"));
				xAxesObj.put("label", xAxisLabel);

				tickLabel.put("alignMode", zohoChartProps.get("xAxisRotation"));
				tickLabel.put("fontSize", zohoChartProps.get("TickLabelFontSize"));
				tickLabel.put("events", eventObj);
				xAxesObj.put("ticklabel", tickLabel);

				yAxesObj.put("label", yAxisLabel);
				yGridObj.put("color", zohoChartProps.get("yAxesGridColor"));
				yGridObj.put("strokeWidth", zohoChartProps.get("yAxesGridStrokeWidth"));
				yAxesObj.put("grid", yGridObj);

				// Fresh objects are needed because the x-axis tick label already holds the earlier
				// ones, and changing them would alter the x-axis output.
				tickLabel = new JSONObject();
				eventObj = new JSONObject();
				eventObj.put("cursor", zohoChartProps.get("yAxisLabelCursorType"));
				tickLabel.put("events", eventObj);
				yAxesObj.put("ticklabel", tickLabel);
				yAxesArr.add(yAxesObj);

				axesObj.put("xaxis", xAxesObj);
				// The y-axis is sent as an array holding a single axis object.
				axesObj.put("yaxis", yAxesArr);

				chartObj.put("axes", axesObj);

				pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));
				pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));
				dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
				dataLabelObj.put("innerLabel", pieInnerLabelObj);
				dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));
				pieObj.put("datalabels", dataLabelObj);
				pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
				pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));

				barObj.put("maxBandWidth", zohoChartProps.get("PlotMaxBandwidth"));
				plotOptionObj.put("bar", barObj);
				plotOptionObj.put("pie", pieObj);

				plotObj.put("plotoptions", plotOptionObj);

				chartObj.put("plot", plotObj);
				chartData.put("chart", chartObj);

				chartData.put("legend", constructLegendJSON(chartName));
				// Walks back down to the pie data labels and overwrites showAs and type. The
				// plotPieDataLableShowAs and plotPieDataLableType defaults set above therefore
				// never reach the output.
				JSONObject chart = (JSONObject) chartData.get("chart");
				JSONObject plot = (JSONObject) chart.get("plot");
				JSONObject plotOptions = (JSONObject) plot.get("plotoptions");
				JSONObject pie = (JSONObject) plotOptions.get("pie");
				JSONObject dataLabels = (JSONObject) pie.get("datalabels");
				dataLabels.put("showAs", "x");
				dataLabels.put("type", "circular");

				// no data handler

				JSONObject noDataHandler = new JSONObject();
				// Text and font size shown when the chart has no data.
				noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
				noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));
				chartData.put("noDataHandler", noDataHandler);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chartData;
	}

	/**
	 * Keeps the inherited legend settings but always sets enabled to false. The else branch of
	 * constructChartData uses this for its legend.
	 */
	@Override
	public JSONObject constructLegendJSON(String chartName) {
		JSONObject legendJSON = super.constructLegendJSON(chartName);
		legendJSON.put("enabled", false);
		return legendJSON;
	}
}
