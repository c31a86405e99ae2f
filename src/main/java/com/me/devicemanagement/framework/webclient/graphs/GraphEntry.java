package com.me.devicemanagement.framework.webclient.graphs;

/**
 * One column (bar or slice) of a graph: its name, the label shown for it, its value, its colour and the page its
 * click opens.
 */
public class GraphEntry {

    private String name;
    private String label;
    private long value;
    private String color;
    private String actionLink;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getActionLink() {
        return actionLink;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }
}
