/*
 * Plain data holder for a system-tools collection request: public fields with defaults (empty
 * strings, platform 1, tools flag true, config and single-config flags false) plus an array of
 * per-tool configurations.
 */
package com.me.dc.tools.systemtools.api.v1.model;

import com.me.dc.tools.systemtools.core.SingleSysToolsConfiguration;

import java.util.LinkedHashMap;

public class SystemToolsCollection {
	public String label = "";
	public String description = "";
	public String configType = "";
	public int platform = 1;
	public int  rebootClientComputer;
	public Boolean   iSTools = true;
	public Boolean   isConfigCollection = false;
	public Boolean   isSingleConfig = false;
	public int  collectionType;
	public Long customerId;
	public SingleSysToolsConfiguration[] configurationArray;
	public String targetData = "";
	public LinkedHashMap schedularMap;
}
