/*
 * Adds product-specific behaviour on top of the default home-page handler: a fixed notification
 * title and description, a narrowed summary query when CustomerInfoUtil.isPMP() holds, and extra
 * response flags and message toggles. setHomePageMessagesAndDetails lets the parent fill the
 * response first, then adds firewallAndDCOMStatus and checkForModernManagementStatus and shows or
 * hides stored messages through MessageProvider. The static setCoreHomePageMessages holds the
 * message toggling that needs no user, so it can be called without a handler instance.
 */
package com.me.dc.home.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.authorization.RoleHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.home.core.DefaultHomePageHandler;
import com.me.ems.framework.home.core.HomePageHandler;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;

public class DCCoreHomePageHandler extends DefaultHomePageHandler implements HomePageHandler {
	
	@Override
    public Map<String, Object> getNotificationMsgContent() throws Exception{
		Map<String, Object> notificationMessageContent = new HashMap<>();
        // Both texts come from I18N resource keys with no format arguments, so the map always
        // holds exactly the keys title and description.
        notificationMessageContent.put("title", I18N.getMsg("dc.common.INFORMATION", new Object[0]));
        notificationMessageContent.put("description", I18N.getMsg("desktopcentral.api.mdm.freelicenseMsg.description", new Object[0]));
        return notificationMessageContent;
    } 
	
	@Override
	public SelectQuery handleSummarySelectQuery(SelectQuery selectQuery) throws Exception {
		// The parent's adjustments run first; the PMP filter below is then ANDed onto whatever
		// criteria the parent left on the query.
		selectQuery = super.handleSummarySelectQuery(selectQuery);
		
		if (CustomerInfoUtil.isPMP()) {
			RoleHandler roleHandler = new RoleHandler();
			long moduleId = roleHandler.getDCModuleId("PatchMgmt_Read");
			// When getDCModuleId returns 0 the filter is skipped and the query keeps only the
			// parent's criteria.
			if (moduleId != 0L) {
				Criteria licenseCriteria = new Criteria(Column.getColumn("UMModule", "DC_MODULE_ID"), Long.valueOf(moduleId), 0);
				// and() is invoked on this value, so this step relies on the query already
				// carrying criteria after the parent's call.
				Criteria existingCriteria = selectQuery.getCriteria();
				existingCriteria = existingCriteria.and(licenseCriteria);
				selectQuery.setCriteria(existingCriteria);
			}
		}
		
		return selectQuery;
	}

	@Override
	public void setHomePageMessagesAndDetails(User loginUser, final Map<String, Object> response) throws Exception {
		// The parent populates the response first; keys put below come afterwards and so replace
		// any entry of the same name.
		super.setHomePageMessagesAndDetails(loginUser, response);
		
		final MessageProvider messageProvider = MessageProvider.getInstance();
		final LicenseProvider instance = LicenseProvider.getInstance();

		final int firewallAndDCOMStatus = SoMUtil.getInstance().getFirewallAndDCoMStatus();

		final boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
		final String licenseType = instance.getLicenseType();
		final String productType = instance.getProductType();
		final String licenseVersion = instance.getLicenseVersion();
		
		// True only for license type R with product type and license version both Enterprise,
		// outside demo mode, and when the user's exploreUEM parameter reads as true; parseBoolean
		// gives false for null or for any text other than true, ignoring case.
		final boolean checkForModernManagementStatus = licenseType.equals("R") && productType.equals("Enterprise") && licenseVersion.equals("Enterprise") && !isDemoMode && Boolean.parseBoolean(SyMUtil.getUserParameter(loginUser.getUserID(), "exploreUEM"));
        // Its negation is passed to checkAndShowHTTPSAlerts below.
        boolean isUserMessageClosed = SoMUtil.getInstance().isUserClosedMessage("HTTP_NO_REVERT_ALERT_MESSAGE_HOME", "DC_HOMEPAGE_MSG");
        boolean isWinXPMachinesManaged = SoMUtil.isWinXPMachinesManaged();

		// Runs on every home-page load, before the response keys are put, so the port and
		// unification messages are refreshed each time.
		setCoreHomePageMessages();

		response.put("firewallAndDCOMStatus", firewallAndDCOMStatus);
		response.put("checkForModernManagementStatus", checkForModernManagementStatus);
        SecurityUtil.checkAndShowHTTPSAlerts(!isUserMessageClosed);
        // The legacy-machine message follows the current WinXP state on each call: it is unhidden
        // while such machines are managed and hidden otherwise, so it goes away once none remain.
        if(isWinXPMachinesManaged){
        	messageProvider.unhideMessage("LEGACY_MACHINE_MANAGED_MESSAGE_HOME");
        }else{
        	messageProvider.hideMessage("LEGACY_MACHINE_MANAGED_MESSAGE_HOME");
        }
	}
	
	/**
	 * Toggles message state held by MessageProvider; the SoM unification messages are handled only
	 * when CustomerInfoUtil.isDC() holds, using the current customer id.
	 */
	public static void setCoreHomePageMessages() throws Exception{
		if(CustomerInfoUtil.isDC()){
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			SoMUtil.getInstance().showHideSoMUnificationMessages(customerID);
		}
		
		final int firewallAndDCOMStatus = SoMUtil.getInstance().getFirewallAndDCoMStatus();
		// A status of -1 hides PORT_BLOCKED; any other value, such as 0 or 1, unhides it.
		if (firewallAndDCOMStatus == -1) {
			MessageProvider.getInstance().hideMessage("PORT_BLOCKED");
		} else {
			MessageProvider.getInstance().unhideMessage("PORT_BLOCKED");
		}
		// Runs last, after PORT_BLOCKED has been hidden or unhidden.
		SoMUtil.checkPortBlockedMessageDisabled();		
	}
}
