/*
 * Mutable holder for one collection request, filled field by field by ToolsCollectionUtil and then
 * read to build the configuration DataObjects.
 */
package com.me.dc.tools.announcement.api.v1.model;

import com.me.dc.tools.announcement.core.SingleToolsConfiguration;

import java.util.LinkedHashMap;

public class ToolsCommonCollection {

	//Collection Base Properties
	public String label = "";
	public String description = "";
	public String configType = "";
	public int platform = 1;
	/**
	 * Defaults to true, but setCollnBaseProperties overwrites it with false.
	 */
	public Boolean iSTools = true;
	public Boolean isConfigCollection = false;
	public Boolean isSingleConfig = true;
	public int collectionType;
	public Long customerId;
	
	//Individual Configataion Details
	public SingleToolsConfiguration[] configurationArray;
	
	//Target Details
	public LinkedHashMap targetDataMap;
	public String targetData;

	//Scheduler Details
	public LinkedHashMap schedularMap;
	
}
