/*
 * Builds a resource-scoped filter chain for the software and USB usage report views from request
 * parameters, then defers to the base retriever. When RESOURCE_ID, resourceID (for
 * InvSWDetailslive) or resID yields a resource id, setCriteria starts from a match on that id. It
 * then AND-s usage, installed user, shared InvReportsUtil software filters, architecture, access
 * type, software type, category, and USB device, manufacturer and duration filters. No login-based
 * restriction, OS platform filter or InvUserSpecificSW handling is applied here. Without a
 * resource, the query's criteria are left as they were apart from the family filter added by
 * setSoftwareFamilyCriteria.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.dcViewFilter.DurationFilter;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvComputerDetailsTableAction extends DCViewRetrieverAction {

    static String className = InvComputerDetailsTableAction.class.getName();
    static Logger logger = Logger.getLogger(className);

    /**
     * Exceptions, including NumberFormatException from any numeric parameter, are logged and
     * rethrown as RuntimeException, so super.setCriteria runs only after all filters are built.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINE, "Inventory Management : Entered into InvComputerDetailsTRAction.setCriteria()");
        try {
            //Retrieve the values from the request.
            HttpServletRequest request = viewCtx.getRequest();
            String viewName = viewCtx.getUniqueId();
			String resource = request.getParameter("RESOURCE_ID");

			// InvSWDetailslive always reads resourceID, even if RESOURCE_ID was sent; resID is the
			// fallback whenever the result is still null.
			if (viewName.equals("InvSWDetailslive")) {
				resource = request.getParameter("resourceID");
			}
            if (resource == null) {
                resource = request.getParameter("resID");
            }
            if (resource != null) {
                long resourceID = Long.parseLong(resource);
                Column col = null;
    			// USB usage matches Resource.RESOURCE_ID; all other views match
    			// InvSWInstalled.COMPUTER_ID.
    			if(viewName.equalsIgnoreCase("InvUSBUsageView")){
    				col= Column.getColumn("Resource", "RESOURCE_ID");
    			}else{
    				col= Column.getColumn("InvSWInstalled", "COMPUTER_ID");
    			}
                Criteria criteria = new Criteria(col, resourceID, 0 );
                String usage = request.getParameter("usage");
                if (usage != null && !"all".equals(usage)) {
                    int swUsageID = Integer.parseInt(usage);
                    Criteria usageCrit = new Criteria(Column.getColumn("InvSWInstalled", "SW_USAGE_ID"), swUsageID, 0);
                    criteria = criteria.and(usageCrit);
                }
                String installedUser = request.getParameter("installedUser");
                if ((installedUser != null) && (!installedUser.equalsIgnoreCase("all"))) {
                    logger.log(java.util.logging.Level.INFO, "check if filter is for system or users");
                    //installed user of software sent as userComponentID for user and -1 for system.
                    long userComponentID = Long.parseLong(installedUser);
                    // A value of -1 denotes system installs: every SW_INSTALLED_ID in
                    // InvSWInstalledToUserRel is loaded on each call, and COMPONENT_ID is compared
                    // with that array using comparator 9; for example, stored ids 11 and 12 give
                    // {11, 12}.
                    if (userComponentID != -1) {
                        Criteria userComponent = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), userComponentID, 0);
                        criteria = criteria.and(userComponent);
                    } else {
                        List idList = InvDBUtil.getColumnValuesAsList("InvSWInstalledToUserRel", "SW_INSTALLED_ID");
                        Criteria anotherCriteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), idList.toArray(), 9);
                        criteria = criteria.and(anotherCriteria);
                    }
                }
                // A fresh InvReportsUtil supplies the shared software filters; its result replaces
                // the local chain before the view-specific filters are added.
                criteria = new InvReportsUtil().getSoftwareCriteria(request, criteria);
				// The two detail views get distinct rows and an osArchitecture filter, and no OS
				// platform filter is added in this class.
				if(viewName.equalsIgnoreCase("InvSWDetails") || viewName.equalsIgnoreCase("InvMetroAppDetails")){
					 selectQuery.setDistinct(true);
					 String architecture = request.getParameter("osArchitecture");
			            if ((architecture != null) && (!"all".equals(architecture))) {
			                Criteria swArchitectureCrit = new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, 0, false);
			                criteria = criteria.and(swArchitectureCrit);
					 }
				}
				String accessTypeStr = request.getParameter("accessType");
				Boolean isScheduleReport = false;
				// parseBoolean yields false for null or anything but "true" ignoring case, so
				// access type is filtered unless isScheduledReport is true.
				isScheduleReport = Boolean.parseBoolean(request.getParameter("isScheduledReport"));
				if (isScheduleReport == null || !isScheduleReport) {
					logger.log(java.util.logging.Level.INFO, "Inventory Management : Access type is to be added:{0}", accessTypeStr);
					if ((accessTypeStr != null) && (!"all".equals(accessTypeStr))) {
						int accessType = Integer.parseInt(accessTypeStr);
						Criteria accessTypeCrit = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), new Integer(accessType), 0);
						criteria = criteria.and(accessTypeCrit);
					}
				}
                // Detail views read swType and others read type. Type 3 on InvSWDetails filters
                // license relation rows for this resourceID, with LICENSE_DETAILS_ID compared with
                // null via comparator 1, instead of matching SW_TYPE.
                String type = (!("InvSWDetails".equals(viewName) || "InvMetroAppDetails".equals(viewName))) ? request.getParameter("type") : request.getParameter("swType");
                if ((type != null) && (!"all".equals(type))) {
					int swType = Integer.parseInt(type);
                    if (swType == 3 && ("InvSWDetails").equals(viewName)) {
						Criteria swTypeCrit = new Criteria(Column.getColumn("InvSWLicToResourceRel", "LICENSE_DETAILS_ID"), null, 1)
												.and(new Criteria(Column.getColumn("InvSWLicToResourceRel", "RESOURCE_ID"), resourceID, 0));
                        criteria = criteria.and(swTypeCrit);
                    } else {
                        Criteria swTypeCrit = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), new Integer(swType), 0);
                        criteria = criteria.and(swTypeCrit);
                    }
                }
                String swCategoryStr = request.getParameter("category");
                if (swCategoryStr != null && !"all".equals(swCategoryStr)) {
                    Criteria categoryCrit = null;
                    // notAssigned compares SW_CATEGORY_ID with null; other values must parse as a
                    // long.
                    if ("notAssigned".equals(swCategoryStr)) //Category Not Assigned
                    {
                        categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), null, 0);
                    } else {
                        Long categoryID = new Long(swCategoryStr);
                        categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), categoryID, 0);
                    }
                    criteria = criteria.and(categoryCrit);
                }
                if(viewName.equalsIgnoreCase("InvUSBUsageView")){
                	String deviceType  = request.getParameter("deviceFilter");
                	if(deviceType != null && !"all".equals(deviceType)){
                		Criteria deviceCrit = new Criteria(Column.getColumn("USBDeviceType", "DEVICENAME"), deviceType, 0);
                        criteria = criteria.and(deviceCrit);
                	}
                	String manuType  = request.getParameter("MANUFACTURER_FILTER");
                	if(manuType != null && !"all".equals(manuType)){
                		Criteria manufactCrit = new Criteria(Column.getColumn("InvUSBDeviceDetails", "DEVICE_MANUFACTURER"), manuType, 0);
                        criteria = criteria.and(manufactCrit);
                	}
					DurationFilter durationFilter = new DurationFilter();
					String preDefined = request.getParameter("preDefined");
					String filterYear = request.getParameter("filterYear");
					String fromDate = request.getParameter("fromDate");
					String toDate = request.getParameter("toDate");
					String filterDuration = null;
					// preDefined wins over filterYear, which wins over a fromDate/toDate pair.
					// preDefined=all disables the duration filter even if other duration
					// parameters are present, and a year without filterMonth adds nothing.
					if (preDefined != null) {
						if (!preDefined.equalsIgnoreCase("all")) {
							filterDuration = durationFilter.lastSelectedValue(preDefined);
						}	
					}else if(filterYear != null){
						if (!filterYear.equalsIgnoreCase("all") && !filterYear.equalsIgnoreCase("allValue")) {
							String filterMonth = request.getParameter("filterMonth");
							if (filterMonth != null) {
								filterDuration = durationFilter.monthyear(Integer.parseInt(filterYear), Integer.parseInt(filterMonth));
							}
						}	
					}else if(fromDate != null && toDate != null){
							filterDuration = durationFilter.customDate(fromDate,toDate);
					}
					if(filterDuration != null){
						// The comma-separated DurationFilter result becomes an array compared with
						// DEVICE_INSERTED_TIME under comparator 14.
						String[] duration = filterDuration.split(",");
						Criteria durationCriteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "DEVICE_INSERTED_TIME"), duration, 14);
						criteria = criteria.and(durationCriteria);
					}	
                }
                selectQuery.setCriteria(criteria);
                // Logs the generated SQL at INFO level whenever a resource id was given.
                logger.log(Level.INFO, "Inventory Management : Inventory Computer Details : Software report Query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            }

            //Form Criteria and set it to the query
            
            setSoftwareFamilyCriteria(viewName, selectQuery);
            logger.log(java.util.logging.Level.FINE, "Inventory Management : Finished Executing InvComputerDetailsTRAction.setCriteria()");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while setting criteria for inventory software detail report : ", ex);
            throw new RuntimeException(ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Runs whether or not a resource was found. It appends SW_FAMILY compared with 1 for
     * InvSWDetails, or 3 for InvMetroAppDetails, to the query's current criteria, or uses that
     * filter alone when there is none; other views get their criteria written back unchanged.
     */
    private void setSoftwareFamilyCriteria(String viewName, SelectQuery selectQuery) {
        Criteria criteria = selectQuery.getCriteria();
        if ("InvSWDetails".equalsIgnoreCase(viewName)) {
			Criteria familyCri = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(1), 0);
			if (criteria != null) {
				criteria = criteria.and(familyCri);
			} else {
				criteria = familyCri;
			}
		} else if ("InvMetroAppDetails".equalsIgnoreCase(viewName)) {
			Criteria familyCri = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(3), 0);
			if(criteria != null) {
				criteria = criteria.and(familyCri);
			} else {
				criteria = familyCri;
			}
        }
		selectQuery.setCriteria(criteria);
    }
    private Criteria getSWArchitectureCriteria(HttpServletRequest request, Criteria criteria) throws Exception{
    	String architecture = request.getParameter("architecture");
        if ((architecture != null) && (!"all".equals(architecture))) {
            Criteria swArchitectureCrit = new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, 0, false);
            if(criteria != null) {
                criteria = criteria.and(swArchitectureCrit);
			} else {
				criteria = swArchitectureCrit;
			}
        }
        return criteria;
    }

}
