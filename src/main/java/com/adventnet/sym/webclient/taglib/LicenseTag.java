/*
 * JSP conditional tag that hides features by the edition stored in the HTTP session. It reads the
 * productType and SoftwarePackage session attributes and checks them against either a module name
 * or a numeric config ID. When moduleName is set, it alone decides the result; otherwise configID
 * is checked, and a missing productType or configID shows the body. Any failure is rethrown as a
 * JspTagException.
 */
package com.adventnet.sym.webclient.taglib;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

public class LicenseTag extends ConditionalTagSupport {
	
	private String moduleName;
	private Integer configID;
	
	
	public LicenseTag()	{
		this.init();
	}
	
	@Override
    public void release() {
        super.release();
        // Resetting the attributes keeps a reused tag handler from carrying the previous use's
        // module name or config ID.
        this.init();
    }


	@Override
	protected boolean condition() throws JspTagException {
		try {
			ServletRequest request= this.pageContext.getRequest();
			HttpServletRequest httpReq = (HttpServletRequest)request;
			// getSession() creates a session when none exists, so on a fresh session productType
			// is null and the tag renders its body.
			HttpSession session = httpReq.getSession();
			String licenseType = (String)session.getAttribute("licenseType");
			String productType = (String)session.getAttribute("productType");
			String swPackage =  (String) session.getAttribute("SoftwarePackage");
			if(productType == null) {
				return true;
			}
			//checking for the module name
			if(this.moduleName != null) {
				if(productType.equals("Standard") && this.moduleName.equalsIgnoreCase("patch")) {
                	return false;
                }
				else if(productType.equals("Standard") && this.moduleName.equalsIgnoreCase("inventory"))
                {
                	return false;
                }   
                else if(productType.equals("Standard") && this.moduleName.equalsIgnoreCase("softwareinstall") && swPackage != null && swPackage.equalsIgnoreCase("false"))
                {
                	return false;
                }
				else if(productType.equals("Professional") && this.moduleName.equalsIgnoreCase("wmischeduler"))
                {
                	return false;
                }	
                else
				return true;				
			}			
			// Only these editions skip the config ID rules below. Example: Standard with config ID
			// 401 reaches the final check and returns false, while Standard with 124 and
			// SoftwarePackage true matches no rule and returns true.
			if(productType.equals("Professional") || productType.equalsIgnoreCase("Enterprise") || productType.equalsIgnoreCase("UEM") || productType.equals("Patch") ){
				return true;
			}
			if(this.configID == null) {
				return true;
			}
			else if(swPackage == null && this.configID.intValue() == 124){
				return true;
			}
			else if(swPackage != null && swPackage.equals("false") && this.configID.intValue() == 124) {
				return false;
			}
			else if(productType.equals("Standard") && ((this.configID.intValue() == 151) || (this.configID.intValue() == 401) || 
					(this.configID.intValue() == 153) || (this.configID.intValue() == 800))){
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspTagException("Exception occured while processing authorization view");
		}
	}
	
	public void setModuleName(String moduleName) {
		  this.moduleName = moduleName;
	}
	public void setConfigID(Integer configID) {
		  this.configID = configID;
	}
	
	private void init() {
		this.moduleName = null;
		this.configID = null;
	}

}
