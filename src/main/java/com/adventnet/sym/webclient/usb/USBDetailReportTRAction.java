/*
 * Adds filters for the USB device detail report from request parameters (device type,
 * manufacturer, insertion-time range, domain and custom group), ANDs each onto the query's
 * existing criteria, and then logs the resulting SQL. Any exception while the filters are built is
 * logged and swallowed, and the superclass setCriteria runs regardless with the query as it was
 * left. updateViewModel blocks the same view with IAMSecurityException when the USB configuration
 * feature flag is off, and otherwise delegates to the superclass.
 */
package com.adventnet.sym.webclient.usb;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.core.featureflags.ConfigurationFeatureFlags;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class USBDetailReportTRAction extends DCViewRetrieverAction{

    private static Logger logger = Logger.getLogger(USBConstants.LOG_USB_REPORT);
    
        
    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) {
    	logger.log(Level.FINE,"Entered into USBDetailReportTRAction.setCriteria()");    	
    	// Nothing inside this try escapes. For instance, a failed group-ID parse skips the
    	// setCriteria call at the end, so the query keeps its original criteria.
    	try{
    		HttpServletRequest request = viewCtx.getRequest();  		
    		String viewUnique = viewCtx.getUniqueId();
    		
    		Criteria criteria = selectQuery.getCriteria();
    		
    		
			// Only USBReportDetailsView, matched ignoring case, gets filters; for any other view
			// the original criteria are written back unchanged.
			if(viewUnique.equalsIgnoreCase("USBReportDetailsView"))
			{
				String deviceType = request.getParameter("deviceFilter");
				// Empty, "-", "--" and exactly "all" mean no filter; the "all" check is
				// case-sensitive, so "ALL" would be matched literally as a device name.
				if( (deviceType != null) && !(deviceType.equals("")) && !(deviceType.equals("-")) && !(deviceType.equals("--")) && (!"all".equals(deviceType))) 
				{
					Criteria deviceCrit = new Criteria(Column.getColumn("USBDeviceType","DEVICENAME"), deviceType, QueryConstants.EQUAL);
					if (criteria != null){
						criteria = criteria.and(deviceCrit);
					}
					else{
						criteria = deviceCrit;
					}
				}
				
				String manuType = request.getParameter("manufacturerFilter");
				if( (manuType != null) && !(manuType.equals("")) && !(manuType.equals("-")) && !(manuType.equals("--")) && (!"all".equals(manuType))) 
				{
					Criteria manufactCrit = new Criteria(Column.getColumn("InvUSBDeviceDetails","DEVICE_MANUFACTURER"), manuType, QueryConstants.EQUAL);
					if (criteria != null){
						criteria = criteria.and(manufactCrit);
					}
					else{
						criteria = manufactCrit;
					}
				}
				
				String fromDateValue = request.getParameter("fromDate");
				String toDateValue = request.getParameter("toDate");

				// Both bounds must be present. An empty, "null" or "all" value in either one
				// (case-insensitive) drops the date filter entirely, so a single bound is never
				// applied.
				if ((fromDateValue != null && toDateValue != null)
						&& (!fromDateValue.equals("") && !toDateValue.equals(""))
						&& (!fromDateValue.equalsIgnoreCase("null")
								&& !toDateValue.equalsIgnoreCase("null"))
						&& (!fromDateValue.equalsIgnoreCase("all")
								&& !(toDateValue.equalsIgnoreCase("all")))) {
					
					String[] durationdate = { fromDateValue.toString(),toDateValue.toString() };
					// BETWEEN is given both values as the raw request strings, in from-then-to
					// order.
					Criteria fromcrit = new Criteria(Column.getColumn("InvUSBDeviceEvents", "DEVICE_INSERTED_TIME"),durationdate, QueryConstants.BETWEEN);
					if (criteria != null){
						criteria = criteria.and(fromcrit);
					}else{
						criteria = fromcrit;
					}
				}
				
			    String domainName = request.getParameter("domain");
			    	// Unlike the other filters, the domain value has no "all" or dash placeholder,
			    	// so any non-empty value is applied.
			    	if( (domainName  != null) && !(domainName .equals(""))) {										
						Column dnCol	=	Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");						
						Criteria domainCrit = new Criteria(dnCol, domainName, QueryConstants.EQUAL, false);
						if (criteria != null){
							criteria = criteria.and(domainCrit);
						}else{
							criteria = domainCrit;
						}
					}
				
				 String customGroup = request.getParameter("customGroup");
	             Criteria customGpCriteria=null;
	             Long customGroupID= null;
	                if ( (customGroup != null) && (!customGroup.equals("")) &&  (!"all".equals(customGroup)))
	                {
	                    // A non-numeric group ID throws NumberFormatException here, before the
	                    // join is added; the catch logs it and the query criteria stay as they
	                    // were.
	                    customGroupID = new Long(customGroup);

	                    // The left join pairs each resource with its group memberships. The
	                    // equality on GROUP_RESOURCE_ID then keeps only rows whose membership is
	                    // in the chosen group, so group 5 keeps only members of group 5.
	                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] {"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));
	                    customGpCriteria= new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL, false);
	                    
	                    if (criteria != null) {                    
	                        if (customGpCriteria != null){
	                        	criteria = criteria.and(customGpCriteria);
	                        }
	                    }
	                    else{
	                    	criteria = customGpCriteria;
	                    }
	                }
							
			}
			selectQuery.setCriteria(criteria);   			
            String querytest = RelationalAPI.getInstance().getSelectSQL(selectQuery);  
            logger.log(Level.FINE, "Inventory Computer Details : Software report Query : "+querytest);   			
            
            logger.log(Level.FINE,"Finished Executing InvComputerDetailsTRAction.setCriteria()");  			
    	}catch(Exception ex){
    		logger.log(Level.WARNING, "Exception occured while setting criteria for inventory software detail report  ",ex);
    	}        
        // Runs even after a caught exception.
        super.setCriteria(selectQuery,viewCtx); 
    }
    
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception{
    	String viewName = viewCtx.getUniqueId();
    	HttpServletRequest request = viewCtx.getRequest(); 
    	
    	 // Only this view is gated by the feature flag; every other view goes straight to the
    	 // superclass.
    	 if (viewName.equalsIgnoreCase("USBReportDetailsView")
    			 && !ConfigurationFeatureFlags.getInstance().isUSBAllowed()) {
    		 logger.log(Level.INFO, "Authorization for USB Usage Reports access is restricted for the loginId: "+SYMClientUtil.getLoginId(request));
	        	throw new IAMSecurityException("UNAUTHORISED");
	     }else{
	    	 super.updateViewModel(viewCtx);
	     }    	     	
    }
    
  
}
