/*
 * Narrows the alerts table query using filter values kept in the view state, then hands the query
 * to the parent retriever. setCriteria first scopes rows to the current customer when the
 * ManagedComputer table is in the query. It then ANDs in module, date, alert-type and level
 * filters, each only when its state value is present and not "all". getTimeCriteria and
 * getTimeDaysCriteria turn date strings into inclusive bounds on DCAlert.ALERT_TIMESTAMP, and
 * every filter adds to one local Criteria that is written to the query at the end.
 */
package com.adventnet.sym.webclient.audit;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCTableRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.webclient.audit.EventViewerTRAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCAlertsTRAction extends DCTableRetrieverAction{
	
	static String className=DCAlertsTRAction.class.getName();

	static Logger logger = Logger.getLogger(className);	 
	
	/**
	 * super.setCriteria is called last so the parent sees the finished criteria; an empty view
	 * state with no customer ID leaves criteria null.
	 */
	public void setCriteria( SelectQuery selectQuery, ViewContext viewCtx) {
		logger.log(Level.FINE, "DC Alerts : setCriteria in DCAlertsTRAction");
		viewCtx.getRequest();
		Criteria criteria = null;		
		boolean managedResourceTableCheck =  selectQuery.getTableList().contains(new Table("ManagedComputer"));
			
		if(managedResourceTableCheck) {							
			// Without a customer ID no join or customer filter is added, so rows are not scoped by
			// customer.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			if(customerID != null){
				selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
				Criteria levelCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
				if(criteria != null) {
					criteria = criteria.and(levelCrit);
				} else {
					criteria = levelCrit;
				}
			} 
		}
		
		// Any exception here, such as a non-numeric days or alertType value, is logged and skips
		// the remaining filters, while those already built are still applied below.
		try {
			String alertTypeStr = (String) SYMClientUtil.getStateValue(viewCtx, "alertType");
			String modules = (String) SYMClientUtil.getStateValue(viewCtx, "moduleIDs");
			String days = (String) SYMClientUtil.getStateValue(viewCtx, "days");
			String startDate = (String) SYMClientUtil.getStateValue(viewCtx, "startDate");
			String endDate = (String) SYMClientUtil.getStateValue(viewCtx, "endDate");
			String alertLevel = (String) SYMClientUtil.getStateValue(viewCtx, "level");
			
			if(modules != null && !modules.equals("") && !modules.equals("all")){
				// Module IDs arrive as one semicolon-separated string, so "1;4" becomes an IN
				// filter on IDs 1 and 4.
				String[] module = modules.split(";");
				Criteria moduleCrit = new Criteria(Column.getColumn("DCModule","MODULE_ID"), module, QueryConstants.IN);
				if(criteria != null) {
					criteria = criteria.and(moduleCrit);
				} else {
					criteria = moduleCrit;
				}
				selectQuery.setCriteria(criteria);	
			}
			
			// An explicit start and end date take priority; the days window is used only when
			// either date is missing.
			if(startDate != null && !startDate.equals("") && endDate != null && !endDate.equals("")){				
				Criteria crit = getTimeCriteria(startDate, endDate);
				if(criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}	
				selectQuery.setCriteria(criteria);
			}
			else if (days != null && !days.equals("")){
				long noOfDayL = Long.parseLong(days);				
				long timeNow;
				// With a startDate the window ends at 23:59:58 of that day, 86,398,000 ms after
				// its start; otherwise it ends now.
				if(startDate != null && !startDate.equalsIgnoreCase(""))
				{
					// end of the given day, two seconds before midnight
					timeNow = DateTimeUtil.dateInLonginUserTimeZone(startDate, EventViewerTRAction.dateFormat) + 24*60*60*1000 - 2*1000;
				}
				else
				{
					timeNow =  System.currentTimeMillis();
				}				
				// noOfDayL is a long, so this product is computed in long; days=7 with no
				// startDate gives timeBefore = now minus 604,800,000 ms.
				long timePeriod = noOfDayL * 24 * 60 * 60 * 1000;
				long timeBefore = timeNow - timePeriod;
				// timeBefore becomes the lower bound on ALERT_TIMESTAMP, and the upper bound comes
				// from startDate inside getTimeDaysCriteria.
				Criteria crit = getTimeDaysCriteria(startDate, timeBefore);
				if(criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}			
				selectQuery.setCriteria(criteria);
			}	
			
			if(alertTypeStr != null && !"all".equals(alertTypeStr)) {
				// A non-integer alertType throws NumberFormatException, which is caught below, so
				// the level filter is skipped too.
				Integer alertType = new Integer(alertTypeStr);				
				Criteria typeCrit = new Criteria(Column.getColumn("DCAlertType","ALERT_TYPE_ID"),alertType,QueryConstants.EQUAL);
				if(criteria != null) {
					criteria = criteria.and(typeCrit);
				} else {
					criteria = typeCrit;
				}				
			}

			if(alertLevel != null && !"all".equals(alertLevel)) {				
				Criteria levelCrit = new Criteria(Column.getColumn("DCAlertType","ALERT_LEVEL"),alertLevel,QueryConstants.EQUAL);
				if(criteria != null) {
					criteria = criteria.and(levelCrit);
				} else {
					criteria = levelCrit;
				}	
					
			}						
		}catch(Exception ex){
			logger.log(Level.WARNING,"Exception occured while setting criteria for alerts view",ex);			
		}
		
		selectQuery.setCriteria(criteria);
		super.setCriteria(selectQuery, viewCtx);
	}
		
	
	/**
	 * Builds an inclusive range from the start of startDateStr's day to 23:59:58 of endDateStr's
	 * day, parsed with EventViewerTRAction.dateFormat in the user's time zone; a parsed value of
	 * -1 drops that bound, and if both are -1 the result is null.
	 */
	private Criteria getTimeCriteria(String startDateStr, String endDateStr) {
		Long startDate = null;
		Long endDate = null;
			startDate = DateTimeUtil.dateInLonginUserTimeZone(startDateStr, EventViewerTRAction.dateFormat);
			endDate = DateTimeUtil.dateInLonginUserTimeZone(endDateStr, EventViewerTRAction.dateFormat);
			Criteria crit = null;
			if(startDate != -1) {
				crit = new Criteria(Column.getColumn("DCAlert","ALERT_TIMESTAMP"),startDate,QueryConstants.GREATER_EQUAL);
			}
			if(endDate != -1) {
				Criteria criteria = new Criteria(Column.getColumn("DCAlert","ALERT_TIMESTAMP"),endDate + 24*60*60*1000 - 2*1000,QueryConstants.LESS_EQUAL);
				if(crit != null) {
					crit = crit.and(criteria);
				} else {
					crit = criteria;
				}
			}
		return crit;
	}
	
	/**
	 * endTime is used as the lower bound (>=); the upper bound is 23:59:58 of startDateStr's day
	 * and is dropped when that date parses to -1.
	 */
	private Criteria getTimeDaysCriteria(String startDateStr, Long endTime) {
		Long startDate = null;
			startDate = DateTimeUtil.dateInLonginUserTimeZone(startDateStr, EventViewerTRAction.dateFormat);
			Criteria crit = null;
			if(startDate != -1) {
				crit = new Criteria(Column.getColumn("DCAlert","ALERT_TIMESTAMP"),startDate + 24*60*60*1000 - 2*1000,QueryConstants.LESS_EQUAL);
			}
			if(endTime != null) {
				Criteria criteria = new Criteria(Column.getColumn("DCAlert","ALERT_TIMESTAMP"),endTime,QueryConstants.GREATER_EQUAL);
				if(crit != null) {
					crit = crit.and(criteria);
				} else {
					crit = criteria;
				}
			}
		return crit;
	}

}
