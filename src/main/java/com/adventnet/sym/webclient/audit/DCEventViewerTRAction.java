/*
 * Builds the filter for the audit event log view from request parameters and product and add-on
 * settings, then passes the query on to the parent action. setCriteria starts with a module
 * filter, either chosen by the product edition for "all" or taken from a comma-separated list. It
 * then excludes modules whose add-ons are off and, for non-admin users, restricts rows to the
 * user's customers or the user's own events. An OSD product swaps in a fixed module list, certain
 * event IDs are always excluded, and SIEM API calls are re-sorted and paged by event log ID.
 */
package com.adventnet.sym.webclient.audit;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.EncKeyMaskingUtil;
import com.me.ems.summaryserver.common.SSCloudFactoryProvider;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DCEventViewerTRAction extends EventViewerTRAction {

	/**
	 * Instance logger that records the incoming parameters and the final masked SQL for each view
	 * request.
	 */
	Logger logger = Logger.getLogger(DCEventViewerTRAction.class.getName());
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			String sourceMethod = "DCEventViewerTRAction::setCriteria";
			HttpServletRequest request = viewCtx.getRequest();
			String resourceIDStr = request.getParameter("resourceID");
			String eventModule = request.getParameter("eventModule");
			String user = request.getParameter("user");
			String days = request.getParameter("days");
			String startDate = request.getParameter("startDate");
			String endDate = request.getParameter("endDate");
			logger.log(Level.INFO, sourceMethod + " -->  eventModule : "+eventModule+" , user : "+user+" , days : "+days+" , startDate : "+startDate+" , endDate : "+endDate+" , resourceID : "+resourceIDStr);
			// Accumulates the filter. It stays null when no module parameter is given, and each
			// exclusion below either starts it or is ANDed onto it.
			Criteria criteria = null;

			String isSummaryPage = CustomerInfoThreadLocal.getSummaryPage();
			// On a summary page the thread-local flag turns off customer filtering for later
			// queries on this thread.
			if (isSummaryPage != null && isSummaryPage.equals("true")) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			}
			if (eventModule != null && !eventModule.equals("")) {
				// For "all", the product checks run in sequence and each match overwrites
				// criteria, so the last matching check decides the module list. The summary cloud
				// check at the end overrides every product list.
				if (eventModule.equals("all")) {
					new VMPApplicationAddOnHandler(); 
					CustomerInfoUtil.getInstance(); 
					if (CustomerInfoUtil.isPMP()) {
						String[] module = {"Schedule","General","User Management","Configuration","Patch Mgmt","SoM","Database Backup","Custom Group","Wake On LAN","Remote Shutdown","Privacy Settings","Maintenance Window","Integrations","Forwarding Server"};
						criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
								module, QueryConstants.IN);
					}
					if (VMPApplicationAddOnHandler.isVulnerabilityEnabled()) { 
						String[] module = {"Schedule","General","User Management","Configuration","Patch Mgmt","SoM","Database Backup","Custom Group","Wake On LAN","Privacy Settings","Maintenance Window","Vulnerability", "Misconfiguration", "Web Server Misconfiguration","Forwarding Server"};
						criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
								module, QueryConstants.IN);
					}
					if (CustomerInfoUtil.isDCPProduct()) {// DCP product
						String[] module = {"Schedule","General","User Management","Configuration","SoM","Database Backup","Custom Group","Privacy Settings","Maintenance Window","Device Control","Forwarding Server"};
						criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
								module, QueryConstants.IN);
					}
					if (CustomerInfoUtil.isACPProduct()) {// ACP product
						String[] module = {"Schedule","General","User Management","Configuration","SoM","Database Backup","Custom Group","Privacy Settings","Application Control","Forwarding Server"};
						criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
								module, QueryConstants.IN);
					}
					if (CustomerInfoUtil.isBSPProduct()) {// BSP product
						String[] module = {"Schedule","General","BMP","User Management","SoM","Database Backup","Privacy Settings","Custom Group","Security Settings","Forwarding Server"};
						criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
								module, QueryConstants.IN);
					}
					if (CustomerInfoUtil.isDLPProduct()) {// DLP product
						String[] module = {"Schedule","General","User Management","Configuration","SoM","Database Backup","Database Backup","Custom Group","Privacy Settings","Maintenance Window","Custom Group", "DLP","Forwarding Server"};
						criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), module, QueryConstants.IN);
					}	
					SSCloudFactoryProvider ssCloudFactoryProvider = (SSCloudFactoryProvider)ApiFactoryProvider.getImplClassInstance("DM_SS_CLOUD_IMPL_CLASS");
					if (ssCloudFactoryProvider != null && ssCloudFactoryProvider.isSummaryAppAccountCloud()){
						String[] module ={"User Management", "SoM"};
						criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), module, QueryConstants.IN);			
					}
				}
				else {
					// Any value other than "all" is treated as a comma-separated module list, for
					// example "Patch Mgmt, SoM" becomes ["Patch Mgmt", "SoM"] after the trim.
					String[] module=eventModule.split(",");
					for(int i=0;i<module.length;i++) {
						module[i] = module[i].trim();
					}														
					criteria = new Criteria(Column.getColumn("EventCode",
							"EVENT_MODULE"), module, QueryConstants.IN);
				}
			}
			// Each of these blocks hides one module's events when its product or add-on is not
			// active. Because they are ANDed, a module named in eventModule is still dropped if
			// its add-on is off.
			if (!CustomerInfoUtil.isVMPProduct()) {//VMP
				if (criteria != null) {
					Criteria criteriaForNetworkDevice = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
							"Network Device", QueryConstants.NOT_EQUAL);
					criteria = criteria.and(criteriaForNetworkDevice);
				} else {
					criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), "Network Device",
							QueryConstants.NOT_EQUAL);
				}
			}
			if (!CustomerInfoUtil.isBLMEnabled()) { //BLM
				if (criteria != null) {
					Criteria criteriaForBLM = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
						"BitLocker Management", QueryConstants.NOT_EQUAL);
					criteria = criteria.and(criteriaForBLM);
				} else {
					criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), "BitLocker Management",
							QueryConstants.NOT_EQUAL);
				}
			}
			if (!CustomerInfoUtil.isDCPAddonEnabled()) {//DCP Add-on
				if (criteria != null) {
					Criteria criteriaForDC = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
						"Device Control", QueryConstants.NOT_EQUAL);
					criteria = criteria.and(criteriaForDC);
				} else {
					criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), "Device Control",
							QueryConstants.NOT_EQUAL);
				}
			}
			if (!CustomerInfoUtil.isACPAddonEnabled()) {//ACP Add-on
				if (criteria != null) {
					Criteria criteriaForAC = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"),
						"Application Control", QueryConstants.NOT_EQUAL);
					criteria = criteria.and(criteriaForAC);
				} else {
					criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), "Application Control",
							QueryConstants.NOT_EQUAL);
				}
			}
			if (!CustomerInfoUtil.isDLPAddonEnabled()) {//DLP Add-on
				if (criteria != null) {
					Criteria criteriaForDC = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), "DLP",
							QueryConstants.NOT_EQUAL);
					criteria = criteria.and(criteriaForDC);
				}
				else {
					criteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), "DLP",
							QueryConstants.NOT_EQUAL);
				}
			}
			SSCloudFactoryProvider ssCloudFactoryProvider = (SSCloudFactoryProvider)ApiFactoryProvider.getImplClassInstance("DM_SS_CLOUD_IMPL_CLASS");
			if (ssCloudFactoryProvider != null && ssCloudFactoryProvider.isSummaryAppAccountCloud()){
				// This applies only when no module filter was requested. For "all" the same User
				// Management and SoM list was already set in the branch above.
				if (eventModule == null || eventModule.equals("")) {
					String[] module ={"User Management", "SoM"};
					criteria = (criteria!=null) ? criteria.and(new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), module, QueryConstants.IN)) : new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), module, QueryConstants.IN);			
				}
			}
			
			// Kept apart from criteria so the OSD branch below can reattach the customer
			// restriction after replacing the module filters.
			Criteria customerCriteria = null;
			// Admins and SIEM API requests (marked by the SiemApi attribute) skip this restriction
			// and see events for every customer.
			if (!DMUserHandler.isUserInAdminRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()) && viewCtx.getRequest().getAttribute("SiemApi") == null) {
				ArrayList customerIdList = CustomerInfoUtil.getInstance().getCustomerIdList(); 
				Criteria cri = new Criteria(Column.getColumn("CustomerEventLog", "CUSTOMER_ID"), customerIdList.toArray(), QueryConstants.IN);
				String userName = request.getUserPrincipal().getName();
				// The OR keeps events logged by the current user visible even when they are not
				// linked to one of the user's customers.
				cri = cri.or(new Criteria(Column.getColumn("EventLog", "LOGON_USER_NAME"), userName, QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));//also include events logged by the current user
				customerCriteria = cri;
				criteria = (criteria == null) ? cri : criteria.and(cri);
			}

			// For OSD products, the next call replaces the module filters built above with a fixed
			// module list, keeping the customer restriction. The event-ID exclusion below still applies to it.
			selectQuery.setCriteria(criteria);
			if(CustomerInfoUtil.isOSDProduct())
		    {
		        selectQuery.setCriteria((customerCriteria != null) ? getOSDModules().and(customerCriteria) : getOSDModules()); 
		    }
		    // These event IDs are excluded for every product, and the exclusion is ANDed onto
		    // whatever criteria the query already holds, including the OSD list.
		    Integer [] patchStatusCodes = {105,106,221};
		    criteria = new Criteria(Column.getColumn("EventCode", "EVENT_ID"),patchStatusCodes, QueryConstants.NOT_IN);  
		    selectQuery.setCriteria((selectQuery.getCriteria()!=null) ? selectQuery.getCriteria().and(criteria) : criteria); 
		    
			super.setCriteria(selectQuery, viewCtx);
			if(viewCtx.getRequest().getAttribute("SiemApi") != null && viewCtx.getRequest().getAttribute("SiemApi").equals("true")){
				// Columns are removed from the last index downward so the remaining indexes stay
				// valid. This clears any sort order the parent added.
				for (int i = selectQuery.getSortColumns().size() - 1; i >= 0; i--){
		  		    selectQuery.removeSortColumn(i); 
		  	    }
			    selectQuery.addSortColumn(new SortColumn(Column.getColumn("EventLog", "EVENT_LOG_ID"), true)); 
			    // eventLogId works as a cursor: only rows with a larger EVENT_LOG_ID are returned.
			    // Together with the sort, this lets SIEM callers fetch events incrementally.
			    if(viewCtx.getRequest().getAttribute("eventLogId") != null){
			    	Criteria c = new Criteria(Column.getColumn("EventLog", "EVENT_LOG_ID"), viewCtx.getRequest().getAttribute("eventLogId"), QueryConstants.GREATER_THAN); 
			    	Criteria cri = (selectQuery.getCriteria() != null) ? selectQuery.getCriteria().and(c) : c;
			    	selectQuery.setCriteria(cri);
			     }
			}
			 logger.log(Level.INFO, "{0} --> Unique id : {1}\n selectQuery : {2}", new Object[]{sourceMethod, viewCtx.getUniqueId(), EncKeyMaskingUtil.getSQLQueryForLogging(selectQuery)});
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred while setting the criteria on user reports due to : ",ex);
		}
		METrackParamManager.incrementMETrackParams("ActionLogClickUsageCount");
	}
	 /**
	  * Fixed module list used for OSD products in place of the request-driven module filter.
	  */
	 private Criteria getOSDModules() {
	        String[] modules = new String[] {"Schedule","General","User Management","SoM","Database Backup","Privacy Settings","Maintenance Window","Remote DB Access","Forwarding Server","Security Settings","OS Deployer"};
	        Criteria cri = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), modules, QueryConstants.IN);
	        return cri;
	    }
}
