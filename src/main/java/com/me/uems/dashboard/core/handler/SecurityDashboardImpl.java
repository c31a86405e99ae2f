/*
 * Repositions two dashboard cards for users whose roles include vulnerability read but neither
 * patch read nor report read, and only while the vulnerability add-on reports itself enabled. The
 * card is matched by comparing its title, ignoring case, with localized message texts. New
 * coordinates are only collected inside the try block and are written to the card after it, so a
 * failure while reading roles or the title leaves the card as it was.
 */
package com.me.uems.dashboard.core.handler;

import com.me.dc.common.api.utils.I18N;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityDashboardImpl implements DashboardHandler
{
	public static final Logger LOGGER = Logger.getLogger(SecurityDashboardImpl.class.getName());
	@Override
	public void customizeCardBean(String dashboardName, DashCardBean cardBean) {
		// Null means "keep the card's current value"; only the values set below are copied onto
		// the card at the end.
		Integer displayOrder = null, xPos = null, yPos = null;
		VMPApplicationAddOnHandler vmpApplicationAddOnHandler=new VMPApplicationAddOnHandler();
		// This call is outside the try block, so an exception here reaches the caller instead of
		// being logged.
		Boolean isVulnerabilityEnabled=VMPApplicationAddOnHandler.isVulnerabilityEnabled();
		try{
			List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
			Boolean vmpReadRole = roles.contains("VulnerabilityMgmt_Read");
			Boolean isReportRead = roles.contains("Report_Read");
			Boolean patchReadRole = roles.contains("PatchMgmt_Read"); 
			if(isVulnerabilityEnabled !=null && isVulnerabilityEnabled)
			{
				if(cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("vmp.patch.deployment_failed_systems"))){
				// Example: roles containing only VulnerabilityMgmt_Read move this card to x 9, y
				// 3; its display order is left unchanged.
				if(!patchReadRole && vmpReadRole && !isReportRead){
					xPos = 9;
					yPos = 3;
				}
			}else if(cardBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.patch.graph.windows10_computers"))){
				// Same role combination as above; here the display order is also set, to 9.
				if(!patchReadRole && vmpReadRole && !isReportRead){
					xPos = 6;
					yPos = 11;
					displayOrder = 9;
				}
			}
		}

		}catch (Exception e){
			LOGGER.log(Level.WARNING, "exception occurred during repositioning and resizing card" , e);
		}
		// Each position field is set only when a matching branch assigned it, so cards with other
		// titles or other roles pass through untouched.
		if (xPos != null) {
			cardBean.setxPos(xPos);
		}
		if (yPos != null) {
			cardBean.setyPos(yPos);
		}
		if (displayOrder != null) {
			cardBean.setDisplayOrder(displayOrder);
		}
	}
}
