/*
 * Narrows the select query behind the configuration report views, choosing the conditions by the
 * view's unique ID: a task list, computer and user summaries, and per-resource detail views.
 * Request parameters such as configType, domainFilter, period and RESOURCE_ID add further
 * conditions, and a missing value or "All" means no filter. Exceptions while building criteria are
 * logged rather than thrown, and the parent's setCriteria runs afterwards in every case.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ConfigReportTRAction extends DCViewRetrieverAction
{
    static String className = ConfigReportTRAction.class.getName();
    static Logger logger = Logger.getLogger(className);//No I18N
    
    //Sets the view specific criteria on the select query of the view.
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        logger.log(Level.FINE, " setCriteria in ConfigReportTRAction"); //NO I18N
        HttpServletRequest request = viewCtx.getRequest();
        String uniqueID = viewCtx.getUniqueId();
        CustomerInfoUtil.getInstance().getCustomerId();
        try{
            // The task list keeps only config collections whose COLLECTION_STATE is 0 and that are
            // flagged SHOW_IN_VIEW.
            if(uniqueID.equals("ConfigReportTasks")){
                Criteria crit = null;
                crit = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, QueryConstants.EQUAL); 
                crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, QueryConstants.EQUAL));
                
                String configType = request.getParameter("configType"); //No I18N
                // configType holds colon-separated numeric config IDs, so "3:5" becomes [3, 5] and
                // an IN condition. A non-numeric piece makes parseInt throw, which skips the rest
                // of this branch, so selectQuery.setCriteria is never reached.
                if(configType != null && !configType.equals("All")){ //No I18N                            
                    String[] categArray = configType.split(":");
                    Integer[] configIDArray = new Integer[categArray.length];
                    for(int i=0 ; i< categArray.length ; i++){
                        configIDArray[i] = Integer.parseInt(categArray[i]);
                    }
                    crit = crit.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configIDArray, QueryConstants.IN));                        
                }
                // Config IDs in CollectionUtil.MC_CONFIGS are excluded from the task list whatever
                // configType selected.
                Criteria excludeMCConfigCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), CollectionUtil.MC_CONFIGS.toArray(),QueryConstants.NOT_IN);
               
                crit = crit.and(excludeMCConfigCriteria);

                selectQuery.setCriteria(crit);
            }
            else if(uniqueID.equals("ConfigComputerReportTasks") || uniqueID.equals("ConfigUserReportTasks")){
                List list = new ArrayList();
                // Rows are sorted by resource ID, ascending.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource","RESOURCE_ID"), true));
                Criteria crit=null;
                Criteria countCrit=null;
                crit=new Criteria(Column.getColumn("Collection","IS_CONFIG_COLLECTION"),Boolean.TRUE,QueryConstants.EQUAL);
                // RESOURCE_TYPE 1 is matched for the computer view and 2 for the user view.
                if(uniqueID.equals("ConfigComputerReportTasks")){
                    countCrit=new Criteria(Column.getColumn("Resource","RESOURCE_TYPE"),new Integer(1),QueryConstants.EQUAL);
                }else{
                    countCrit=new Criteria(Column.getColumn("Resource","RESOURCE_TYPE"),new Integer(2),QueryConstants.EQUAL);
                }
                crit=crit.and(countCrit);
                // Domain, config type and period filters from the request are ANDed on top; see
                // getFilterCriteria.
                crit = getFilterCriteria(request, crit);
                if(uniqueID.equals("ConfigComputerReportTasks")) {
                    // Only the computer view inner-joins ManagedComputer, so rows without a
                    // matching managed computer drop out. It also keeps only MANAGED_STATUS 61,
                    // excludes the fixed config IDs from getSecurityConfigs and adds the
                    // computer's friendly name as a select column.
                    list=getSecurityConfigs();
                    selectQuery.addJoin(new Join("Resource", "ManagedComputer",
                            new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                            Join.INNER_JOIN));
                    crit=crit.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL)); //No I18N
                    crit=crit.and(new Criteria(Column.getColumn("ConfigurationParams", "CONFIG_ID"), list.toArray(), QueryConstants.NOT_IN));
                    selectQuery.addSelectColumn(Column.getColumn("ManagedComputer","FRIENDLY_NAME","ManagedComputer.FRIENDLY_NAME"));
                }
                selectQuery.setCriteria(crit);
            }
            else if(uniqueID.equals("ConfigCompDetailTasks") || uniqueID.equals("ConfigUserDetailTasks")){
                Criteria crit = null;
                int resourceValue=0;
                // A missing or empty RESOURCE_ID leaves the value at 0, so the query matches
                // resource ID 0. A non-numeric one throws and is caught below before any criteria
                // are set.
                String resourceID=request.getParameter("RESOURCE_ID");
                if(resourceID!=null && !resourceID.equals(""))
                    resourceValue=Integer.parseInt(resourceID);
                
                crit = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, QueryConstants.EQUAL); 
                crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
                Criteria countCrit=new Criteria(Column.getColumn("Resource","RESOURCE_ID"),new Long(resourceValue),QueryConstants.EQUAL);
                crit=crit.and(countCrit);
                String configType = request.getParameter("configType"); //No I18N
                
                if(configType != null && !configType.equals("All")){ //No I18N
                    // Here configType is compared as a single value with EQUAL and is not split on
                    // colons as it is for the task list.
                    Criteria configTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configType, QueryConstants.EQUAL, false);
                    crit = crit.and(configTypeCrit);
                }
                selectQuery.setCriteria(crit);
            }
            // Building the SQL text for this log line happens after the criteria are applied, and
            // a failure here is also caught.
            logger.log(Level.INFO,"##INSIDE setCriteria method.., Unique id :"+viewCtx.getUniqueId()+" \n selectQuery : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
        }catch(Exception ex){
            logger.log(Level.WARNING," Exception occured while setting criteria for configuration report views",ex);
        }
        // Kept outside the try so the parent's criteria handling runs even when building the
        // view-specific criteria failed.
        super.setCriteria(selectQuery, viewCtx);
    }
    
    /**
     * Returns the given criteria ANDed with any domain, config type and period filters present in
     * the request. If an exception occurs, it returns whatever had been combined up to that point.
     */
    private Criteria getFilterCriteria(HttpServletRequest request, Criteria crit){
        try{
            String domainName = request.getParameter("domainFilter"); //No I18N
            if(domainName != null && !domainName.equals("All")){ //No I18N
                Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
                crit = crit.and(domainCrit);
            }            
            String configType = request.getParameter("configType"); //No I18N            
            if(configType != null && !configType.equals("All")){ //No I18N
                Criteria configTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configType, QueryConstants.EQUAL, false );               
                crit = crit.and(configTypeCrit);
            }            
            String period = request.getParameter("period"); //No I18N            
            if(period != null && !period.equals("All")){ //No I18N
                // Utils.getStartAndEndDates turns the period name into a Hashtable whose startDate
                // and endDate entries are read as Long values.
                Hashtable periodValuesHash = Utils.getStartAndEndDates(period,Boolean.valueOf(true));
                Long startDate = null;
                Long endDate = null;
                Criteria periodCrit = null;
                if(periodValuesHash != null) {
                    startDate = (Long) periodValuesHash.get("startDate"); //No I18N
                    // The end is pulled back by 1000 so the inclusive LESS_EQUAL bound stops short
                    // of it; for example, an end of 5000 gives an upper bound of 4000.
                    long enddateVal = (Long) periodValuesHash.get("endDate") - 1000;                    
                    endDate = (Long)enddateVal;
                }                
                // Either bound may be absent. The range uses whichever bounds exist and joins them
                // with AND when both are present.
                if(startDate != null){
                    periodCrit = new Criteria(Column.getColumn("AppliedConfigHistory", "APPLIED_TIME"), startDate, QueryConstants.GREATER_EQUAL); //NO I18N
                }                
                if(endDate != null){
                    Criteria criteria = new Criteria(Column.getColumn("AppliedConfigHistory", "APPLIED_TIME"), endDate, QueryConstants.LESS_EQUAL); //NO I18N
                    if(periodCrit != null){
                        periodCrit = periodCrit.and(criteria);
                    }
                    else{
                        periodCrit = criteria;
                    }
                }                
                crit = crit.and(periodCrit);
            }           
        }catch(Exception ex){
            logger.log(Level.WARNING," Exception occured while setting filter criteria for configuration report views",ex);
        }
        return crit;
    }    
    /**
     * Builds the fixed list of config IDs that the computer summary view excludes, creating a new
     * list on each call.
     */
    private List getSecurityConfigs() {
        List secConfigId=new ArrayList();
        secConfigId.add(new Integer(1010));
        secConfigId.add(new Integer(2000));
        secConfigId.add(new Integer(1020));
        secConfigId.add(new Integer(1000));
        secConfigId.add(new Integer(3001));
        return secConfigId;
    }
}
