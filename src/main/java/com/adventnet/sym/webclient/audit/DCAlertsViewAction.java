/*
 * Builds the criteria for the alerts list view from view-state filters, role checks and product
 * flags, then passes the query to DMViewRetrieverAction. setCriteria scopes ManagedComputer rows
 * by customer, picks default modules, hides BitLocker alerts when that module is off, and ANDs in
 * module, date, type and level filters. The result is then ANDed with the role-based criteria left
 * on the query by DCViewRetrieverAction.getRBCAQuery. A request attribute records whether SoM
 * alerts are requested. The date helpers parse with Utils.getTime, and module IDs are
 * comma-separated.
 */
package com.adventnet.sym.webclient.audit;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.summaryserver.common.SSCloudFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DCAlertsViewAction extends DMViewRetrieverAction{
	
	static String className=DCAlertsViewAction.class.getName();

	static Logger logger = Logger.getLogger(className);	 
	
	public void setCriteria( SelectQuery selectQuery, ViewContext viewCtx) {
		// Stays true unless an explicit module list without the SoM module narrows the query.
		boolean isSoMReq = true;
		logger.log(Level.FINE, "DC Alerts : setCriteria in DCAlertsTRAction");
		HttpServletRequest request = viewCtx.getRequest();
		Criteria criteria = null;
		boolean managedResourceTableCheck =  selectQuery.getTableList().contains(new Table("ManagedComputer"));
		boolean isAdmin = SYMClientUtil.isUserInAdminRole(request);
		if(managedResourceTableCheck) {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			try{
				// An MSP setup with a known customer gets a single-customer filter; otherwise
				// non-admins are limited to the IDs from getCustomerIdList, and admins get no
				// customer filter. A failure here is logged and leaves criteria null.
				if(customerID != null && CustomerInfoUtil.getInstance().isMSP()){
					selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
					criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
				}else if(!isAdmin){
					// non-admin users only see the customers assigned to them
					selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
					criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),CustomerInfoUtil.getInstance().getCustomerIdList().toArray(),QueryConstants.IN);
				}
			}catch(Exception e){
				logger.log(Level.WARNING,"Exception in setTechnicianScopeCriteria ",e);
			}
		}
		
		try {
		
			String alertTypeStr = (String) SYMClientUtil.getStateValue(viewCtx, "alertType");
			String modules = (String) SYMClientUtil.getStateValue(viewCtx, "moduleIDs");
			// Only a missing or "all" module list gets a default: isPMP() or isVMPProduct()
			// selects the remote office and SoM modules, and a summary-app cloud account selects
			// SoM only, overriding the first default because it is checked second.
			if(modules == null || modules.equals("all")){
				if(CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()){
					modules = AlertConstants.REMOTE_OFFICE_MODULE_ID +"," +AlertConstants.SOM_MODULE_ID;
				}
				SSCloudFactoryProvider ssCloudFactoryProvider = (SSCloudFactoryProvider) ApiFactoryProvider.getImplClassInstance("DM_SS_CLOUD_IMPL_CLASS");
				if( ssCloudFactoryProvider != null && ssCloudFactoryProvider.isSummaryAppAccountCloud()){
					modules = String.valueOf(AlertConstants.SOM_MODULE_ID);
				}
			}
			String days = (String) SYMClientUtil.getStateValue(viewCtx, "days");
			String startDate = (String) SYMClientUtil.getStateValue(viewCtx, "startDate");
			String endDate = (String) SYMClientUtil.getStateValue(viewCtx, "endDate");
			String alertLevel = (String) SYMClientUtil.getStateValue(viewCtx, "level");
			// hide BitLocker alerts when that module is not enabled
			if(!CustomerInfoUtil.isBLMEnabled()) {
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("DCModule","MODULE_ID"), AlertConstants.BITLOCKER_MODULE_ID,QueryConstants.NOT_EQUAL));
				} else{
					criteria = new Criteria(Column.getColumn("DCModule","MODULE_ID"), AlertConstants.BITLOCKER_MODULE_ID,QueryConstants.NOT_EQUAL);
				}
			}
			if(modules != null && !modules.equals("") && !modules.equals("all")){
				// This is a substring test on the raw list string.
				isSoMReq = modules.contains(""+AlertConstants.SOM_MODULE_ID);
				// Comma is the separator here, matching the defaults built above.
				String[] module = modules.split(",");
				Criteria moduleCrit = new Criteria(Column.getColumn("DCModule","MODULE_ID"), module, QueryConstants.IN);
				if(criteria == null){
					criteria = moduleCrit;
				}else{
					criteria = criteria.and(moduleCrit);
				}
				selectQuery.setCriteria(criteria);	
			}
			
			// Unlike the module filter, the date, type and level filters reach the query only at
			// the end, after the role-based rewrite.
			if(startDate != null && !startDate.equals("") && endDate != null && !endDate.equals("")){				
				Criteria crit = getTimeCriteria(startDate, endDate);
				if(criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}	
			}
			else if (days != null && !days.equals("")){
				// For example, days=7 with startDate D ends the window at Utils.getTime(D) +
				// 86,398,000 ms and starts it 604,800,000 ms earlier; a non-numeric days value
				// throws, is logged, and skips the type and level filters.
				long noOfDayL = Long.parseLong(days);				
				long timeNow;
				if(startDate != null && !startDate.equalsIgnoreCase(""))
				{
					// end of the given day, two seconds before midnight
					timeNow =  Utils.getTime(startDate) +24*60*60*1000 - 2*1000;
				}
				else
				{
					timeNow =  System.currentTimeMillis();
				}				
				long timePeriod = noOfDayL * 24 * 60 * 60 * 1000;
				long timeBefore = timeNow - timePeriod;
				Criteria crit = getTimeDaysCriteria(startDate, timeBefore);
				if(criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}			
			}	
			
			if(alertTypeStr != null && !"all".equals(alertTypeStr)) {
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
		
		// getRBCAQuery runs after all filters are built, and its criteria are combined with them
		// instead of being replaced. For admins the OR with a null ManagedComputer.RESOURCE_ID is
		// applied before the AND, so alerts with no computer pass the role check but must still
		// match the filters.
		selectQuery = new DCViewRetrieverAction().getRBCAQuery(selectQuery, viewCtx);
		Criteria userAdminAlertCriteria = selectQuery.getCriteria();
		// admins also see alerts that are not tied to a managed computer
		if(isAdmin) {
			userAdminAlertCriteria = userAdminAlertCriteria.or(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, QueryConstants.EQUAL));
		}
		criteria = userAdminAlertCriteria.and(criteria);
		selectQuery.setCriteria(criteria);
		// The request attribute records whether SoM alerts were requested.
		viewCtx.getRequest().setAttribute("isSoMAlertRequest",isSoMReq);
		super.setCriteria(selectQuery, viewCtx);
	}
		
	
	/**
	 * Builds an inclusive range from the start of startDateStr's day to 23:59:58 of endDateStr's
	 * day, both parsed with Utils.getTime.
	 */
	private Criteria getTimeCriteria(String startDateStr, String endDateStr) {
		Long startDate = null;
		Long endDate = null;
		startDate = Utils.getTime(startDateStr);
		endDate = Utils.getTime(endDateStr) + 24*60*60*1000 - 2*1000;
		Criteria crit = null;
		if(startDate != null) {
			crit = new Criteria(Column.getColumn("DCAlert","ALERT_TIMESTAMP"),startDate,QueryConstants.GREATER_EQUAL);
		}
		if(endDate != null) {
			Criteria criteria = new Criteria(Column.getColumn("DCAlert","ALERT_TIMESTAMP"),endDate,QueryConstants.LESS_EQUAL);
			if(crit != null) {
				crit = crit.and(criteria);
			} else {
				crit = criteria;
			}
		}
		return crit;
	}
	
	/**
	 * endTime is the lower bound (>=); a null or empty startDateStr leaves only that bound,
	 * otherwise the upper bound is 23:59:58 of that day.
	 */
	private Criteria getTimeDaysCriteria(String startDateStr, Long endTime) {
		Long startDate = null;
		startDate = (startDateStr == null || startDateStr.equals("")) ? null : Utils.getTime(startDateStr) + 24*60*60*1000 - 2*1000;
		Criteria crit = null;
		if(startDate != null) {
			crit = new Criteria(Column.getColumn("DCAlert","ALERT_TIMESTAMP"),startDate,QueryConstants.LESS_EQUAL);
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
