package com.adventnet.sym.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.Properties;

/**
 * The display settings of the patch module's charts (PatchChartJSONGeneratorImpl): the same look
 * as the console's other charts — font sizes, axis labels, grid, pie and bar options and the text
 * shown when a chart has no data.
 */
public class PatchChartPropertiesImpl {

    public Properties getDefaultChartProperties() {
        return ZohoChartJSONGeneratorImpl.getDefaultChartProperties();
    }
}
