/*
 * Supplies configuration dashboard figures: four counts from ConfigCoreUtil and per-category
 * collection counts from the configuration data utility, each filtered by the caller's query map.
 */
package com.me.dc.configuration.api.v1.service;

import com.me.dc.configuration.core.ConfigCoreUtil;
import com.me.dc.configuration.factory.ConfigFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigDashboardService {
	private ConfigCoreUtil configUtil = ConfigCoreUtil.getInstance();
	private static Logger configLogger = Logger.getLogger("ConfigLogger");

	/**
	 * Counts all configurations, those with type criteria 1 and 2, and user-defined templates
	 * (template flag true), each narrowed to int. If one count throws, the error is logged and the
	 * counts stored so far are returned, so the map may be partial.
	 */
	public HashMap getTopCountDetails(HashMap queryMap) {
		HashMap<String, Integer> topCountDetails = new HashMap<String, Integer>();
		try {
			topCountDetails.put("totalConfigurations",
					(int) configUtil.getConfigurationsCount(null, queryMap, false));
			topCountDetails.put("computerBasedConfigurations", (int) configUtil
					.getConfigurationsCount(configUtil.getConfigurationTypeCriteria(1), queryMap, false));
			topCountDetails.put("userBasedConfigurations", (int) configUtil
					.getConfigurationsCount(configUtil.getConfigurationTypeCriteria(2), queryMap, false));
			topCountDetails.put("userDefinedTemplates",
					(int) configUtil.getConfigurationsCount(null, queryMap, true));
		} catch (Exception e) {
			configLogger.log(Level.SEVERE, "Exception while getting top count", e);
		}
		return topCountDetails;
	}

	/**
	 * On failure the error is logged and an empty list is returned.
	 */
	public List<HashMap> getTopConfigurationCategory(HashMap queryMap) {
		List<HashMap> topConfigurationCategory = new ArrayList<HashMap>();
		try {
			topConfigurationCategory = ConfigFactoryProvider.getConfigDataUtilImpl()
					.getTopCollectionCountBasedOnCategory(queryMap);
		} catch (Exception e) {
			configLogger.log(Level.SEVERE, "Exception while getting TopConfigurationCategory ", e);
		}
		return topConfigurationCategory;
	}
}
