/*
 * Describes a module's quick links for one page: the module name, the page number, a show/hide
 * status kept as text, and the grouped link content.
 */
package com.me.dc.common.api.v1.model;

import java.util.List;

public class DCQuickLink {

	private String moduleName;
	private Long pageNumber;
	private String showHideStatus;
	/**
	 * Starts null, so getQuickLinkContent returns null until a list is set.
	 */
	private List<DCQuickLinkGroup> quickLinkContent;
	
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getShowHideStatus() {
		return showHideStatus;
	}
	public void setShowHideStatus(String showHideStatus) {
		this.showHideStatus = showHideStatus;
	}
	public List<DCQuickLinkGroup> getQuickLinkContent() {
		return quickLinkContent;
	}
	public void setQuickLinkContent(List<DCQuickLinkGroup> quickLinkContent) {
		this.quickLinkContent = quickLinkContent;
	}
	public Long getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(Long pageNumber) {
		this.pageNumber = pageNumber;
	}
}
