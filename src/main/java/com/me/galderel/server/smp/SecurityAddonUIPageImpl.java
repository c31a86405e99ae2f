/*
 * Decides whether the security add-on UI page applies, from license types, a free-edition
 * parameter, the initial installed build and whether the customer is MSP.
 * isSecurityAddonUIApplicable combines the base license type, a non-security-edition check and
 * showtab(), stores "Yes" or "No" in SECURITY_ADDON_UI_PAGE_APPLICABLE, then reads that parameter
 * back. Both methods log any exception and return false.
 */
package com.me.galderel.server.smp;

import com.me.dc.server.addons.license.SecurityAddOnLicenseImpl;
import com.me.devicemanagement.framework.server.api.SecurityAddonLicenseAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import java.util.logging.Level;

public class SecurityAddonUIPageImpl extends SecurityAddOnLicenseImpl implements SecurityAddonLicenseAPI {
	public boolean showtab() throws Exception {
		final String methodName = "showTab";
		try {
			final SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
			final String securityFree = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
			final boolean isSecurityRegistered = securityAddOnFlags.getLicenseType().equalsIgnoreCase("R");
			final boolean isDCRegistered = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R");
			final boolean isSecurityFreeEdition = securityFree != null && securityFree.equalsIgnoreCase("true");
			boolean showTab;
			// Installations whose initial build is below this threshold always show the tab.
			if(ApiFactoryProvider.getUtilAccessAPI().getInitialInstalledBuild() >= 112231401){
				// MSP customers from the later build threshold see the tab only when both license
				// types are "R".
				if (CustomerInfoUtil.getInstance().isMSP() && ApiFactoryProvider.getUtilAccessAPI().getInitialInstalledBuild() >= 113242802) {
					showTab = isDCRegistered && isSecurityRegistered;
				}else{
					// The tab is hidden only when the base license is "R", the add-on license is
					// not, and the free-edition flag is not "true"; for example, base "R", add-on
					// of another type and a null flag give false.
					showTab = !isDCRegistered || isSecurityRegistered || isSecurityFreeEdition;
				}
			}else{
				showTab = true;
			}
			return showTab;
		} catch (final Exception e) {
			logger.log(Level.INFO, "Exception in method" + methodName, e);
			return false;
		}
	}
	
	public boolean isSecurityAddonUIApplicable() {
		final String methodName = "isSecurityAddonUIApplicable";
		try {
			logger.log(Level.INFO, "Entered " + methodName);
			final boolean isDCRegistered = LicenseProvider.getInstance().getLicenseType()
					.equalsIgnoreCase("R");
			boolean isSecurityUiApplicable;
			// showtab() is evaluated last, so it runs only for an "R" base license that is not a
			// security edition.
			if (isDCRegistered && (!LicenseProvider.getGeneralLicenseAPI().isSecurityEdition())
					&& showtab()) {
				SyMUtil.updateSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE", "Yes");
			} else {
				SyMUtil.updateSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE",
						"No");
			}
			// The result comes from the stored parameter, not the condition, and a null read
			// counts as applicable.
			final String securityAddonUIApplicable = SyMUtil.getSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE");
			isSecurityUiApplicable = (securityAddonUIApplicable == null)
					|| securityAddonUIApplicable.equalsIgnoreCase("Yes");
			return isSecurityUiApplicable;
		} catch (final Exception e) {
			logger.log(Level.INFO, "Exception in method" + methodName, e);
			return false;
		}
	}
}
