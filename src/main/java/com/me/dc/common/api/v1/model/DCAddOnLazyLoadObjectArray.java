package com.me.dc.common.api.v1.model;

/**
 * One option of a filter the add-on page loads on demand: the value sent back and the label shown.
 */
public class DCAddOnLazyLoadObjectArray {

	private int value;

	private String label;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
