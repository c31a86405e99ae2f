package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.i18n.I18N;

import java.util.Properties;

/**
 * The display settings of the patch module's charts (PatchChartJSONGeneratorImpl): the same look
 * as the console's other charts — font sizes, axis labels, grid, pie and bar options and the text
 * shown when a chart has no data.
 */
public class PatchChartPropertiesImpl {

    public Properties getDefaultChartProperties() {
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
}
