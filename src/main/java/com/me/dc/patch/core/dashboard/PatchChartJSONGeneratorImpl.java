/*
 * Builds the JSON configuration for patch dashboard charts by extending the generic chart
 * generator. Each construct method first takes the parent's output, then adds or replaces parts
 * depending on graph type and chart name. Pie and bar charts get plot options and click events
 * from zohoChartProps, while heatmaps get their own column metadata, axes, colour legend and
 * series rows. Heatmap rows come from a PatchGraphDataProducerImpl created reflectively in
 * initialiseZohoChartJSONGenerator, so that method has to run before constructSeriesData. The two
 * missing-patch matrix cards also get five fixed severity categories and a 25-entry colour band.
 */
package com.me.dc.patch.core.dashboard;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.me.dc.patch.core.constants.PatchDashboardConstants;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PatchChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl{
    
    /**
     * The class name serves both as the logger name and as the source class passed to SyMLogger
     * calls.
     */
    private static String sourceClass = PatchChartJSONGeneratorImpl.class.getName();
    private static Logger logger = Logger.getLogger(sourceClass);
    /**
     * Source of heatmap rows. It stays null if initialisation fails, and constructSeriesData
     * absorbs that by returning empty chart data.
     */
    protected PatchGraphDataProducerImpl patchGraphDataProducer;
    
    @Override
    public void initialiseZohoChartJSONGenerator(Properties chartProps){
        try
        {
            // If the parent call throws, the reflective load on the next line is skipped and
            // patchGraphDataProducer stays null.
            super.initialiseZohoChartJSONGenerator(chartProps);
            // Instantiates the class named by generatorClass through its no-argument constructor
            // and casts it. A class that is not a PatchGraphDataProducerImpl throws
            // ClassCastException, which is logged below and leaves the field null.
            patchGraphDataProducer = (PatchGraphDataProducerImpl) Class.forName(generatorClass).newInstance();
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception in PatchChartJSONGeneratorImpl::initialiseZohoChartJSONGenerator", e);
            
            
        } 
    }
    
    @Override
    public JSONObject constructChartData(){
        String sourceMethod = "constructChartData";
        
        // Starts from the parent's JSON and edits its nested chart object in place. The parent
        // output has to contain a chart entry; otherwise chartObj is null and the put calls below
        // throw out of this method.
        JSONObject chartData = super.constructChartData();
        JSONObject  chartObj = (JSONObject)chartData.get("chart");
        // The same click and double-click handler is attached to the plot of pie, bar and heatmap
        // charts. Other graph types keep the parent's chart object without it.
        JSONObject eventObj = new JSONObject();
        eventObj.put("click", "redirectToURL");
        eventObj.put("doubleclick", "redirectToURL");
        if(graphType.equalsIgnoreCase("pie") || graphType.equalsIgnoreCase("bar")){
            JSONObject plotObj = new JSONObject();
            JSONObject plotOptionObj = new JSONObject();
            JSONObject pieInnerLabelObj = new JSONObject();
            JSONObject dataLabelObj = new JSONObject();
            JSONObject pieObj = new JSONObject();
            JSONObject barObj = new JSONObject();
            
            // For the system compliance graph only, the label entry of the parent's metadata axes
            // is replaced by one template string built from val(1) and per(1). This requires the
            // parent to have produced metadata containing an axes object.
            if(chartName.equalsIgnoreCase("system_compliance_graph")){
                JSONObject metaData = (JSONObject)chartData.get("metadata");
                JSONObject axes = (JSONObject)metaData.get("axes");
                JSONArray jsonArray = new JSONArray();
                jsonArray.add("{{val(1)}} ({{per(1)}})");
                axes.put("label", jsonArray);
            }
            
            // These settings are copied unchanged from zohoChartProps by key, so a missing key
            // puts a null value into the JSON instead of failing.
            pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));
            pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));
            pieInnerLabelObj.put("fontSize", zohoChartProps.get("plotPieInnerLableFont"));
            
            dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
            dataLabelObj.put("innerLabel", pieInnerLabelObj);
            dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));
            dataLabelObj.put("show", zohoChartProps.get("plotPieDataLableShow"));
            dataLabelObj.put("fontSize", zohoChartProps.get("plotPieDataLableFont"));
            
            // Pie and bar options are both written whichever of the two graph types is being
            // drawn.
            pieObj.put("datalabels", dataLabelObj);
            pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
            pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));
            
            barObj.put("maxBandWidth", zohoChartProps.get("PlotMaxBandwidth"));
            
            plotOptionObj.put("bar", barObj);
            plotOptionObj.put("pie", pieObj);
            
            plotObj.put("plotoptions", plotOptionObj);
            plotObj.put("events", eventObj);
            chartObj.put("plot", plotObj);
        } else if(graphType.equalsIgnoreCase("heatmap")){
            JSONObject axesObj = new JSONObject();
            JSONObject xAxis = new JSONObject();
            JSONArray yAxisArray = new JSONArray();
            JSONObject yAxisObj = new JSONObject();
            JSONArray categories = new JSONArray();
            
            // For the two missing-patch matrix cards, axis labels are hidden through one shared
            // label object, the x axis is placed on top, and the x categories are the five
            // severities from Critical to Unrated. For any other heatmap the categories array
            // stays empty and the axes keep their default labels.
            if(chartName.equalsIgnoreCase(PatchDashboardConstants.CARD_NAME_MISSING_PATCHES_BY_APPROVAL_TIME_MATRIX) || chartName.equalsIgnoreCase(PatchDashboardConstants.CARD_NAME_MISSING_PATCHES_BY_RELEASED_TIME_MATRIX)){
                JSONObject labelObj = new JSONObject();
                labelObj.put("show", false);
                xAxis.put("label", labelObj);
                xAxis.put("orient", "top");
                yAxisObj.put("label", labelObj);
                categories.add("Critical");
                categories.add("Important");
                categories.add("Moderate");
                categories.add("Low");
                categories.add("Unrated");
            }
            
            // The y axis is an array holding a single axis object, which stays empty unless the
            // matrix branch above added its label setting.
            xAxis.put("categories", categories);
            yAxisArray.add(yAxisObj);
            
            JSONObject plotObj = new JSONObject();
            JSONObject plotOptions = new JSONObject();
            JSONObject heatMap = new JSONObject();
            JSONObject dataLabelsObj = new JSONObject();
            JSONObject animationObj = new JSONObject();
            
            // Heatmap cell labels reuse the x-axis label font size from zohoChartProps.
            dataLabelsObj.put("fontSize", zohoChartProps.get("xAxisLabelFontSize"));
            heatMap.put("datalabels", dataLabelsObj);
            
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
        
        // Puts back the same chartObj, already edited in place, then adds the legend and a no-data
        // message whose text and font size come from zohoChartProps.
        chartData.put("chart", chartObj);
        chartData.put("legend", constructLegendJSON(chartName));
        JSONObject noDataHandler = new JSONObject();
        noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
        noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));
        chartData.put("noDataHandler", noDataHandler);
        return chartData;
    }
    
    @Override
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel)
    {   
        String sourceMethod = "constructMetaData";
        SyMLogger.info(logger, sourceClass, sourceMethod, "In PatchChartJSONGeneratorImpl::constructMetaData");
        try
        {
            // Only heatmaps get metadata built here. Every other type, and any heatmap whose
            // construction throws, falls through to the parent's version at the end.
            if (graphType.equalsIgnoreCase("heatmap"))
            {   
                JSONObject metaData = new JSONObject();
                JSONArray columns = new JSONArray();
                JSONObject xAxisColumn = new JSONObject();
                JSONObject yAxisColumn = new JSONObject();
                JSONObject clrAxisColumn = new JSONObject();
                JSONObject labelAxisColumn = new JSONObject();
                JSONObject linkAxisColumn = new JSONObject();
                JSONObject axes = new JSONObject();
                JSONArray yAxesIndex = new JSONArray();
                JSONArray xAxesIndex = new JSONArray();
                JSONArray yAxesIndex2 = new JSONArray();
                JSONArray clrIndex = new JSONArray();
                JSONArray labelIndex = new JSONArray();
                JSONArray toolTip = new JSONArray();
                
                // Column indexes work as follows: 0 feeds the x axis and 1 the y axis, nested as
                // one y axis holding column 1. Column 2 sets the colour, 3 the cell label, and the
                // tooltip shows columns 0 and 1. A series row therefore has to list its values as
                // x, y, colour key, label, link. Column 4 is declared in columns but mapped to no
                // axis.
                yAxesIndex2.add(1);
                yAxesIndex.add(yAxesIndex2); 
                xAxesIndex.add(0);
                clrIndex.add(2);
                labelIndex.add(3);
                toolTip.add(0);
                toolTip.add(1);

                
                axes.put("x", xAxesIndex); 
                axes.put("y", yAxesIndex); 
                axes.put("clr", clrIndex); 
                axes.put("label", labelIndex); 
                axes.put("tooltip", toolTip); 

                // Adds XML_NAME to the shared parameterMap before asking the data producer for
                // chart properties. The entry stays in the map, so constructSeriesData later
                // passes it to the heatmap producer as well.
                parameterMap.put("XML_NAME", this.xmlFileName);
                HashMap<String,String> chartProps = this.graphDataProducer.getChartProps(this.chartName, parameterMap);
                // The xaxislabel and yaxislabel properties are treated as i18n message keys and
                // resolved with no arguments to give the x and y column names.
                String xAxisLabelName = I18N.getMsg(chartProps.get("xaxislabel"),new Object[0]);
                String yAxisLabelName = I18N.getMsg(chartProps.get("yaxislabel"),new Object[0]);
                
                xAxisColumn.put("dataindex", 0);
                xAxisColumn.put("columnname", xAxisLabelName);
                xAxisColumn.put("datatype", "ordinal");
                
                yAxisColumn.put("dataindex", 1);
                yAxisColumn.put("columnname", yAxisLabelName);
                yAxisColumn.put("datatype", "ordinal");
                
                clrAxisColumn.put("dataindex", 2);
                clrAxisColumn.put("columnname", "clrAxis");
                clrAxisColumn.put("datatype", "ordinal");
                
                labelAxisColumn.put("dataindex", 3);
                labelAxisColumn.put("columnname", "labelAxis");
                labelAxisColumn.put("datatype", "ordinal");
            
                linkAxisColumn.put("dataindex", 4);
                linkAxisColumn.put("columnname", "linkAxis");
                linkAxisColumn.put("datatype", "ordinal");


                columns.add(xAxisColumn);
                columns.add(yAxisColumn);
                columns.add(clrAxisColumn);
                columns.add(labelAxisColumn);
                columns.add(linkAxisColumn);
                
                metaData.put("columns", columns);
                metaData.put("axes", axes);
                
                SyMLogger.info(logger, sourceClass, sourceMethod, "End of PatchChartJSONGeneratorImpl::constructMetaData for heatmap"+metaData);
                return metaData;
            }
        }catch(Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in PatchChartJSONGeneratorImpl::constructMetaData", e);
        }
        
        return super.constructMetaData(xAxisLabel, yAxisLabel);
    }

    
    /**
     * Adds nothing to the parent's canvas data.
     */
    @Override
    public JSONObject constructCanvasData(){
        JSONObject canvasData = super.constructCanvasData();
        
        return canvasData;
    }
    
    @Override
    public JSONObject constructLegendJSON(String chartName){
        // Takes the parent's legend and sets enabled from the LegendEnable property. For heatmaps
        // it then adds a colour band centred at the bottom, choosing the matrix colours by the
        // chartName field rather than by the parameter.
        JSONObject legendObj = super.constructLegendJSON(chartName);
        legendObj.put("enabled", zohoChartProps.get("LegendEnable"));
        if(graphType.equalsIgnoreCase("heatmap")){
            JSONArray colorArray = new JSONArray();
            JSONArray colorRanges = new JSONArray();
            JSONObject rangeObj = new JSONObject();
            // Each range is a one-element array holding a key made of a severity name followed by
            // a band word, from One Hundred and Twenty down to Zero. Range n is paired with colour
            // n, so both lists have to keep the same 25-entry order.
            if(this.chartName.equalsIgnoreCase(PatchDashboardConstants.CARD_NAME_MISSING_PATCHES_BY_APPROVAL_TIME_MATRIX) || this.chartName.equalsIgnoreCase(PatchDashboardConstants.CARD_NAME_MISSING_PATCHES_BY_RELEASED_TIME_MATRIX)){
                JSONArray criticalFourMonths = new JSONArray();
                JSONArray importantFourMonths = new JSONArray();
                JSONArray moderateFourMonths = new JSONArray();
                JSONArray lowFourMonths = new JSONArray();
                JSONArray unratedFourMonths = new JSONArray();
                
                JSONArray criticalNinety = new JSONArray();
                JSONArray importantNinety = new JSONArray();
                JSONArray moderateNinety = new JSONArray();
                JSONArray lowNinety = new JSONArray();
                JSONArray unratedNinety = new JSONArray();
                
                JSONArray criticalSixty = new JSONArray();
                JSONArray importantSixty = new JSONArray();
                JSONArray moderateSixty = new JSONArray();
                JSONArray lowSixty = new JSONArray();
                JSONArray unratedSixty = new JSONArray();
                
                JSONArray criticalThirty = new JSONArray();
                JSONArray importantThirty = new JSONArray();
                JSONArray moderateThirty = new JSONArray();
                JSONArray lowThirty = new JSONArray();
                JSONArray unratedThirty = new JSONArray();
                
                JSONArray criticalZero = new JSONArray();
                JSONArray importantZero = new JSONArray();
                JSONArray moderateZero = new JSONArray();
                JSONArray lowZero = new JSONArray();
                JSONArray unratedZero = new JSONArray();
                
                criticalFourMonths.add("CriticalOne Hundred and Twenty");
                importantFourMonths.add("ImportantOne Hundred and Twenty");
                moderateFourMonths.add("ModerateOne Hundred and Twenty");
                lowFourMonths.add("LowOne Hundred and Twenty");
                unratedFourMonths.add("UnratedOne Hundred and Twenty");
                
                criticalNinety.add("CriticalNinety");
                importantNinety.add("ImportantNinety");
                moderateNinety.add("ModerateNinety");
                lowNinety.add("LowNinety");
                unratedNinety.add("UnratedNinety");
                
                criticalSixty.add("CriticalSixty");
                importantSixty.add("ImportantSixty");
                moderateSixty.add("ModerateSixty");
                lowSixty.add("LowSixty");
                unratedSixty.add("UnratedSixty");
                
                criticalThirty.add("CriticalThirty");
                importantThirty.add("ImportantThirty");
                moderateThirty.add("ModerateThirty");
                lowThirty.add("LowThirty");
                unratedThirty.add("UnratedThirty");
                
                criticalZero.add("CriticalZero");
                importantZero.add("ImportantZero");
                moderateZero.add("ModerateZero");
                lowZero.add("LowZero");
                unratedZero.add("UnratedZero");
                
                // The order is band first, then severity within each band (Critical, Important,
                // Moderate, Low, Unrated), matching the x-axis category order. For example, index
                // 7 is ModerateNinety.
                colorRanges.add(criticalFourMonths);
                colorRanges.add(importantFourMonths);
                colorRanges.add(moderateFourMonths);
                colorRanges.add(lowFourMonths);
                colorRanges.add(unratedFourMonths);
                colorRanges.add(criticalNinety);
                colorRanges.add(importantNinety);
                colorRanges.add(moderateNinety);
                colorRanges.add(lowNinety);
                colorRanges.add(unratedNinety);
                colorRanges.add(criticalSixty);
                colorRanges.add(importantSixty);
                colorRanges.add(moderateSixty);
                colorRanges.add(lowSixty);
                colorRanges.add(unratedSixty);
                colorRanges.add(criticalThirty);
                colorRanges.add(importantThirty);
                colorRanges.add(moderateThirty);
                colorRanges.add(lowThirty);
                colorRanges.add(unratedThirty);
                colorRanges.add(criticalZero);
                colorRanges.add(importantZero);
                colorRanges.add(moderateZero);
                colorRanges.add(lowZero);
                colorRanges.add(unratedZero);
                
                // The first ten colours repeat the same five values, so the One Hundred and Twenty
                // and Ninety bands share a colour for each severity. For example, index 0
                // (CriticalOne Hundred and Twenty) and index 5 (CriticalNinety) both get the first
                // colour.
                colorArray.add("#E54C4C");
                colorArray.add("#e57e4c");
                colorArray.add("#e5b14c");
                colorArray.add("#e5d14c");
                colorArray.add("#999999");
                colorArray.add("#E54C4C");
                colorArray.add("#e57e4c");
                colorArray.add("#e5b14c");
                colorArray.add("#e5d14c");
                colorArray.add("#999999");
                
                // The remaining fifteen colours give the Sixty, Thirty and Zero bands their own
                // value per severity. For example, index 12 (ModerateSixty) takes the third entry
                // of this group.
                colorArray.add("#fb6060");
                colorArray.add("#fb9760");
                colorArray.add("#fac65f");
                colorArray.add("#fae55f");
                colorArray.add("#b3b3b3");
                colorArray.add("#fc9393");
                colorArray.add("#fcbd93");
                colorArray.add("#fcd992");
                colorArray.add("#fcee92");
                colorArray.add("#d9d9d9");
                colorArray.add("#ffbcbc");
                colorArray.add("#ffe3bd");
                colorArray.add("#fff0d3");
                colorArray.add("#fff6bd");
                colorArray.add("#f2f2f2");
            }
            // Written for every heatmap, so a heatmap that is not a matrix card gets empty colour
            // and range lists.
            rangeObj.put("ranges", colorRanges);
            legendObj.put("colors", colorArray);
            legendObj.put("colorBand", rangeObj);
            legendObj.put("hAlign", "center");
            legendObj.put("vAlign", "bottom");
            legendObj.put("maxWidth", "100%");
        }
        return legendObj;
    }
    
    @Override
    public JSONObject constructSeriesData()
    {   
        String sourceMethod = "constructSeriesData";
        SyMLogger.info(logger, sourceClass, sourceMethod, "In PatchChartJSONGeneratorImpl::constructSeriesData");
        
        if(graphType.equalsIgnoreCase("heatmap")){
            JSONObject seriesData = new JSONObject();
            JSONArray chartData = new JSONArray();
            
            // Heatmap rows come from patchGraphDataProducer with the same chartName and
            // parameterMap. Any failure, including a null producer after failed initialisation,
            // yields an empty chartdata array instead of an exception.
            try{
                chartData = patchGraphDataProducer.getGraphDataForHeatMap(chartName, parameterMap);
            } catch(Exception ex){
                chartData = new JSONArray();
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while constructing Patch chart series data for heatmap", ex);
            }
            seriesData.put("chartdata", chartData);
            return seriesData;
        }
        // Series data for every non-heatmap chart is produced entirely by the parent.
        return super.constructSeriesData();
    }
}
