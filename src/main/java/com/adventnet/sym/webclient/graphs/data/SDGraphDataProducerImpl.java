/*
 * Supplies graph counts for software deployment and configuration dashboards. getGraphValues
 * builds the install-software collection criteria and may narrow it by configuration type from a
 * dashboard filter. It adds the customer ID to the parameter map, then dispatches on the exact
 * graph name to SDCoreUtil or ConfigCoreUtil. Only the two configuration graphs use the criteria.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.ds.query.Criteria;
import com.me.dc.configuration.core.ConfigCoreUtil;
import com.me.dc.softwaredeployment.core.SDCoreUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.ems.framework.common.api.utils.DashboardUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDGraphDataProducerImpl extends GraphDataProducer{
	
	private SDCoreUtil sdCoreUtil = new SDCoreUtil();
	private ConfigCoreUtil configCoreUtil = ConfigCoreUtil.getInstance();
	private Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");
	
	public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception{
		
		// Stays null for an unknown graph name or when an exception is raised before assignment.
		HashMap<String, Long> data = null;
		// Built outside the try, so a failure here propagates to the caller.
		Criteria criteria = configCoreUtil.getInstallSoftwareCollectionCriteria();
		try {
			// Both keys must be present; their values must be numeric strings, or parsing throws
			// and the catch returns null.
			if (parameterMap.containsKey("filterID") && parameterMap.containsKey("filterValueID")) {
				String filterIdStr = (String) parameterMap.get("filterID");
				String filterName = DashboardUtil.getInstance().getFilterName(Long.parseLong(filterIdStr));
				if (filterName.equalsIgnoreCase("ConfigurationType")) {
					String filterValueId = (String) parameterMap.get("filterValueID");
					String filterValueName = DashboardUtil.getInstance().getValueName(Long.parseLong(filterIdStr), Long.parseLong(filterValueId));
					// A filter value of "0" leaves the criteria unnarrowed; any other value is
					// parsed as the type, for example "3" ANDs the criteria for type 3.
					if (!(filterValueName.equals("0"))) {
						criteria = criteria.and(configCoreUtil.getConfigurationTypeCriteria(Integer.parseInt(filterValueName)));
					}
				}
			}
		
			// Changes the caller's map, which then carries customerID into the util calls.
			parameterMap.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
			// Graph names are compared case-sensitively here.
			if(graphName.equals("licence_based_package_summary")){
				data = sdCoreUtil.getSWPackageDetailsBasedonLicenceType(parameterMap);
			}
			else if(graphName.equals("os_based_package_summary")){
				data = sdCoreUtil.getSWPackagesBasedonOS(parameterMap);
			}
			else if(graphName.equals("auto_update_package_summary")){
				data = sdCoreUtil.getAutoUpdatePackagesDetails(parameterMap);
			}else if (graphName.equals("sd_configuration_os_based_summary")){
				data = configCoreUtil.getConfigCountBasedOnOs(criteria, parameterMap);
			}else if (graphName.equals("sd_configuration_dashboard_summary")){
				data = configCoreUtil.getConfigurationSummaryDashboardData(criteria, parameterMap);
			}
		}
		catch(Exception e) {
			// The exception is logged at INFO, and the method returns null or whatever was
			// assigned before the failure.
			swDeployLogger.log(Level.INFO, "Exception while getting sd graph details", e);
		}
		return data;
	}
}
