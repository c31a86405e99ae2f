package com.me.uems.dashboard.api.v1.model;

import java.util.HashMap;

/**
 * The chart of a card: the graph's id, its encoded chart data and its meta data.
 */
public class GraphWrapperBean {

    private Long id;
    private String chartData;
    private HashMap meta;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChartData() {
        return this.chartData;
    }

    public void setChartData(String chartData) {
        this.chartData = chartData;
    }

    public HashMap getMeta() {
        return this.meta;
    }

    public void setMeta(HashMap meta) {
        this.meta = meta;
    }
}
