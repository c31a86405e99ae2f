/*
 * Supplies the SCRITERIA view variable for the template SQL view. It combines a tag_name filter
 * from the "tagName" request parameter with the parent's criterion, depending on the user's
 * configuration, config-feature and patch read roles. Any other variable gets the parent's value,
 * with null turned into an empty string.
 */
package com.adventnet.sym.webclient.configurations.templates;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TemplateSqlViewController extends DMSqlViewRetrieverAction{

	private Logger logger = Logger.getLogger(
										TemplateSqlViewController.class.getName());

    public String getVariableValue(ViewContext viewCtx, String variableName){

        String scrit = super.getVariableValue(viewCtx, variableName);
        HttpServletRequest request = viewCtx.getRequest();

       if (variableName.equals("SCRITERIA")) {

	String reqValue = viewCtx.getRequest().getParameter("tagName");
        // The requested tag is encoded before being placed inside the quoted SQL literal below; a
        // null result becomes an empty string.
        reqValue = DMIAMEncoder.encodeSQLForNonPatternContext(reqValue);
        if(reqValue == null) {
			reqValue = "";
        }
		String[] allowedTagNames ={
			"dc.config.common.CTRL_PANEL",
			"dc.common.USER_MANAGEMENT",
			"dc.common.SECURITY",
			"dc.conf.template.XP_Firewall_Management",
			"dc.conf.template.Restrict_Media",
			"dc.conf.template.Hard_Disk_Maintenance",
			"dc.common.INTERNET_EXPLORER", 
            "dc.common.SYSTEM_TOOLS",
			"dc.conf.template.USB_Security",
			"dc.common.PATCH_MANAGEMENT",
            "dc.common.POWER_MANAGEMENT",
            "dc.common.NETWORK",
                        "dc.common.PROXY_CONFIGURATION"
		};
		String crit = " tag_name = '"+reqValue+"'";

        boolean configRead = request.isUserInRole("Configurations_Read");
		boolean patchRead = request.isUserInRole("PatchMgmt_Read");
		boolean configFeatureRead = request.isUserInRole("ConfigFeaturesCommon_Read");

		// Users who can read patches but neither configuration role are pinned to the
		// patch-management tag, whatever tag they asked for.
		if(patchRead && (!configRead && !configFeatureRead)){
			crit = " tag_name = 'dc.common.PATCH_MANAGEMENT'";
		}

		if(scrit != null){
			// Config-feature readers without Firewall_Write have the parent criterion limited to
			// this tag list, which leaves out the XP firewall template tag present in
			// allowedTagNames.
			if (configFeatureRead && !request.isUserInRole("Firewall_Write")) {
				String firewallFeatureCrit = "tag_name in ('dc.config.common.CTRL_PANEL','dc.common.USER_MANAGEMENT','dc.common.SECURITY', 'dc.conf.template.Restrict_Media','dc.conf.template.Hard_Disk_Maintenance' ,'dc.common.INTERNET_EXPLORER', 'dc.common.SYSTEM_TOOLS', 'dc.conf.template.USB_Security', 'dc.common.PATCH_MANAGEMENT', 'dc.common.POWER_MANAGEMENT', 'dc.common.NETWORK', 'dc.common.PROXY_CONFIGURATION')";
                                scrit = scrit + " and " + firewallFeatureCrit;
                   }
			// The tag filter is kept only for a listed tag, or for users without either
			// configuration read role; e.g. tagName "dc.common.NETWORK" gives " tag_name =
			// 'dc.common.NETWORK' and " followed by the parent criterion. Otherwise the parent
			// criterion is used alone.
			if((!reqValue.equals("") && Arrays.asList(allowedTagNames).contains(reqValue)) || (!configRead && !configFeatureRead) ){
				crit = crit+ " and "+ scrit;
			}else{
				crit = scrit;			
			}
		}
		
		// With no tagName, or with "All", Configurations_Read users get only the parent criterion,
		// which is null here if the parent returned null.
		if(viewCtx.getRequest().getParameter("tagName") == null || reqValue.equals("All")){
			if(configRead)
				crit = scrit;				
			
		}
		logger.log(Level.INFO, "Criteria :"+crit);
		return crit;
	 }
                // Non-SCRITERIA variables never return null.
                scrit = (scrit == null? "" : scrit);
                return scrit;

	}


}
