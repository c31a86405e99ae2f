/*
 * JSP conditional tag that decides whether its body renders from two checks. The first is whether
 * the named addon is enabled by feature flag and not disabled by SecurityAddonHandlerUtil. The
 * second is whether the current product matches the given product code. condition() joins the two
 * with OR, and the applicable attribute picks whether that result or its inverse is returned.
 */
package com.adventnet.sym.webclient.taglib;

import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

public class AddonApplicableTag extends ConditionalTagSupport{
	
	private String addonName;
	private String applicable;
	private String productCode;
	
	public AddonApplicableTag() {
		
		this.init();
	}
	
	private void init() {
		this.addonName = null;
		this.applicable = null;
		this.productCode = null;
	}	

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


	/**
	 * @return the applicable
	 */
	public String getApplicable() {
		return applicable;
	}


	/**
	 * @param applicable the applicable to set
	 */
	public void setApplicable(String applicable) {
		this.applicable = applicable;
	}


	/**
	 * @return the productCode
	 */
	public String getProductCode() {
		return productCode;
	}


	/**
	 * @param productCode the productCode to set
	 */
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	
	@Override
	protected boolean condition() throws JspTagException {
		// The product check runs before the applicable attribute is validated, so it is evaluated
		// even when the tag then throws.
		boolean isProductCodeApplicable = isProductCodeApplicable(this.productCode);
		boolean isAddOnApplicable = false; 
		// With no addonName the addon check stays false, so only the product code can make the
		// combined result true.
		if(this.addonName != null){
			SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
			SecurityAddOnFlags securityAddonFlag = SecurityAddOnFlags.getInstance();
			isAddOnApplicable = securityAddonFlag.isAddonApplicable(this.addonName) && !addonHandlerUtil.isAddonDisabled(this.addonName);
		}
		
		if(this.applicable != null){
			// Only the exact string YES selects the positive sense; any other non-null value, such
			// as NO or yes, inverts it. Example: applicable NO, the addon not applicable and
			// productCode DCP on a matching product gives false OR true = true, so the body is
			// skipped.
			if(this.applicable.equals("YES")){
				return isAddOnApplicable || isProductCodeApplicable ? true : false;
			}else{
				return isAddOnApplicable || isProductCodeApplicable ? false : true;
			}
		}else{
			throw new JspTagException("Applicable condition should not be null");
		}
		
	}



	private boolean isProductCodeApplicable(String productCode) {
		boolean isApplicable = false;
		// A null or unrecognised code leaves the result false, so on its own it never enables the
		// body.
		if(productCode != null){
			if(productCode.equals("VMP")){
				isApplicable = CustomerInfoUtil.isVMPProduct();
			}
			else if(productCode.equals("ACP")){
				isApplicable = CustomerInfoUtil.isACPProduct();
			}
			else if(productCode.equals("BMP")){
				isApplicable = CustomerInfoUtil.isBSPProduct();
			}		
			else if(productCode.equals("DCP")){
				isApplicable = CustomerInfoUtil.isDCPProduct();
			}
			else if(productCode.equals("DLP")){
				isApplicable = CustomerInfoUtil.isDLPProduct();
			}
		}		
		return isApplicable;
	}

}
