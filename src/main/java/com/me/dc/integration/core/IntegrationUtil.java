/*
 * Answers which integrations the running server may offer and reports which of them are switched
 * on. The instance checks combine the server's role (probe, summary, standalone, SAS) with
 * settings read through SolutionUtil. getIntegrationStatusList gathers flags from SolutionUtil,
 * the report BI consent, the BSP add-on, a SyM parameter and three plugin parameters into one
 * Hashtable under fixed key names.
 */
package com.me.dc.integration.core;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.ReportBIDataCollector;
import com.me.dc.integration.bsp.BSPIntegrationUtil;

import java.util.Hashtable;

public class IntegrationUtil
{
	public boolean isAPIKeyGenerationAvailable()
	{
		// Disable the API Key generation for probe and summary instances
		return !SyMUtil.isProbeInstance() && !SyMUtil.isSummaryInstance();
	}

	public boolean isIntegrationAvailable()
	{
		// Disable the integration when the INTEGRATION_DISABLED param is set to true
		String integModuleDisabled = SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATION_DISABLED");
		// Only a value equal to "true", in any case, disables integration. Null, empty or any
		// other text leaves it available.
		if (integModuleDisabled != null && !integModuleDisabled.isEmpty() && integModuleDisabled.equalsIgnoreCase("true"))
		{
			return false;
		}
		return true;
	}

	public boolean isAPIExplorerAvailable()
	{
		// Requires the MultipleAppAccountAPIExplorer setting to be on and a server that is neither
		// a probe nor a summary instance.
		if (!SolutionUtil.getInstance().MultipleAppAccountAPIExplorer())
		{
			return false;
		}
		if (!SyMUtil.isProbeInstance() && !SyMUtil.isSummaryInstance())
		{
			return true;
		}
		return false;
	}

	public boolean isjiraExplorerAvailable(){
		// Uses the same setting as the API explorer, but is also limited to standalone instances.
		if (!SolutionUtil.getInstance().MultipleAppAccountAPIExplorer())
		{
			return false;
		}
		return SyMUtil.isStandaloneInstance();
	}
	
	public boolean isZohoFlowAvailable()
	{
		return !SyMUtil.isProbeInstance() && !SyMUtil.isSummaryInstance();
	}

	public boolean isServiceDeskPlusAvailable()
	{
		// SAS and on-premise use different role checks. SAS excludes summary and probe instances,
		// while on-premise excludes only probe servers through isProbeServerOP.
		if(CustomerInfoUtil.isSAS())
		{
			return !SyMUtil.isSummaryInstance() && !SyMUtil.isProbeInstance();
		}
		return !SyMUtil.isProbeServerOP();
	}
	
	public static Hashtable getIntegrationStatusList() throws Exception
	{
		Hashtable integrationStatusList = new Hashtable();
		try
		{
			boolean bServiceDeskEnabled= SolutionUtil.getInstance().isIntegrationMode();
			integrationStatusList.put( "isServiceDeskPlusEnabled", bServiceDeskEnabled);
			
			boolean bserviceDeskODEnabled= SolutionUtil.getInstance().isSDPODIntegrationMode();
			integrationStatusList.put( "isServiceDeskPlusODEnabled", bserviceDeskODEnabled);
			
			boolean bAssetExplorerEnabled= SolutionUtil.getInstance().isAEIntegrationMode();
			integrationStatusList.put( "isAssetExplorerEnabled", bAssetExplorerEnabled);
			

			boolean isAnalyticPlusEnabled = ReportBIDataCollector.getInstance().getReportBIConsent();
			integrationStatusList.put("isAnalyticPlusEnabled", isAnalyticPlusEnabled);
			
			// Runs on-premise only, and the BSP mode is stored as a String, unlike the Boolean
			// flags. Hashtable rejects null values, so a null mode, or a null API from
			// BSPIntegrationUtil, ends in an exception that the catch below wraps.
			if (!CustomerInfoUtil.isSAS()) 
			{
				String isBSPIntegrationEnabled = BSPIntegrationUtil.getBspIntegrationAPI().getBSPIntegrationMode();
				integrationStatusList.put("isBSPEnabled", isBSPIntegrationEnabled);
			}
			
			// SPICEWORKS INTEGRATION SPECIFIC CODE - Start
			
			String spiceworksEnabled = SyMUtil.getSyMParameter("isSpiceworksEnabled");
			
			// The key is set to true only for "enabled" and to false only for the exact value
			// tested in the else branch. Null, empty or any other value leaves isSpiceWorkEnabled
			// out of the table.
			if ((spiceworksEnabled != null) && (!spiceworksEnabled.isEmpty()) && (spiceworksEnabled.equals("enabled"))) {
				
				integrationStatusList.put("isSpiceWorkEnabled", true);
				
			} else if((spiceworksEnabled != null) && (!spiceworksEnabled.isEmpty()) && (spiceworksEnabled.equals("disbled"))) {
				
				integrationStatusList.put("isSpiceWorkEnabled", false);
				
			}
			
			// SPICEWORKS INTEGRATION SPECIFIC CODE - End
			
			// ServiceNow INTEGRATION SPECIFIC CODE - Start
			String servicenowEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled");
			
			// Boolean.parseBoolean gives true only for "true" ignoring case, so "yes" or "1"
			// yields false, and a missing or empty parameter also yields false. The Zendesk and
			// Jira blocks below follow the same rule.
			if ((servicenowEnabled != null) && (!servicenowEnabled.isEmpty())) {
				
				integrationStatusList.put("isServiceNowEnabled", Boolean.parseBoolean(servicenowEnabled));
				
			} else {
				
				integrationStatusList.put("isServiceNowEnabled", false);
				
			}
			
			// ServiceNow INTEGRATION SPECIFIC CODE - End
			
			// Zendesk INTEGRATION SPECIFIC CODE - Start
			String zendeskEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Zendesk_Plugin_Enabled");
			
			if ((zendeskEnabled != null) && (!zendeskEnabled.isEmpty())) {
				
				integrationStatusList.put("isZendeskEnabled", Boolean.parseBoolean(zendeskEnabled));
				
			} else {
				
				integrationStatusList.put("isZendeskEnabled", false);
				
			}
			
			// Zendesk INTEGRATION SPECIFIC CODE - End
			
			// Jira INTEGRATION SPECIFIC CODE - Start
			String jiraEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Jira_Plugin_Enabled");
			
			if ((jiraEnabled != null) && (!jiraEnabled.isEmpty())) {
				
				integrationStatusList.put("isJiraEnabled", Boolean.parseBoolean(jiraEnabled));
				
			} else {
				
				integrationStatusList.put("isJiraEnabled", false);
				
			}
			
			// Jira INTEGRATION SPECIFIC CODE - End
			
			return integrationStatusList;
		}
		catch (Exception e)
		{
			// Any failure, including a NullPointerException from the BSP step, reaches the caller
			// wrapped with this message, and no partial table is returned.
			throw new Exception("Exception occurred while getting the integrated applications status ", e);
		}
	}
}
