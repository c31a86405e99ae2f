package com.me.dc.common.api.v1.model;

import com.me.devicemanagement.framework.webclient.graphs.GraphBean;

/**
 * A graph of the graphs API (DCGraphController) and of the PDF charts: the graph framework's bean,
 * set with the graph's definition and parameters by DCGraphService; its data comes from
 * getEncodedGraphData.
 */
public class DCGraph extends GraphBean {
}
