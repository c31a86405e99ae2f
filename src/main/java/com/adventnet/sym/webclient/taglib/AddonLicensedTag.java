/*
 * JSP conditional tag that renders its body when the license provider has module properties for
 * the named addon, and falls back to the Security module when it does not.
 */
package com.adventnet.sym.webclient.taglib;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

public class AddonLicensedTag extends ConditionalTagSupport{
	
	private String addonName;

	/**
	 * @return the addonName
	 */
	public String getAddonName() {
		return addonName;
	}

	/**
	 * @param addonName the addonName to set
	 */
	public void setAddonName(String addonName) {
		this.addonName = addonName;
	}
	
	public AddonLicensedTag() {
		
		this.init();
	}
	
	private void init() {
		this.addonName = null;
	}

	@Override
	protected boolean condition() throws JspTagException {
		if(this.addonName != null){
			boolean isLicened = Boolean.FALSE;
			// A module counts as licensed whenever the provider returns non-null properties for
			// it.
			isLicened = LicenseProvider.getInstance().getModuleProperties(this.addonName) != null ? true : false;
			//Check for vulnerability special case
			if (this.addonName.equalsIgnoreCase("vulnerability") && !isLicened) {
				isLicened = LicenseProvider.getInstance().getModuleProperties("vulnerability") != null ? true : false;
			}
			if(!isLicened){
				isLicened = LicenseProvider.getInstance().getModuleProperties("Security") != null ? true : false;
			}
			return isLicened;
		}else{
			throw new JspTagException("Addon Name is null.");
		}
	}

	


}
