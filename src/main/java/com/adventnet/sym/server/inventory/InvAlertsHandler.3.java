package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds hardware alert queries and raises software installed, uninstalled and newly detected
 * alerts and notifications for one audit. Instances carry per-run state in alertsEnabledList and
 * isNewAlertsFlow.
 */
public class InvAlertsHandler implements SdpRequestConstants{

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    public ArrayList<Long> alertsEnabledList;
    /**
     * When true, technician ids passed in are target ids, mapped to login ids through
     * TemplatesUtil.
     */
    public boolean isNewAlertsFlow;
    public static ArrayList globallyExcludedList = new ArrayList();
    // Hardware types whose rows are merged into a single alert entry per type
    public static final List<Integer> stateChangeHWTypes = Arrays.asList(4, 13, 27);

    private SelectQuery getHWAlertQuery(Long auditID,int operType,Long customerID,Long technicianID,Long resID) throws Exception{
        try{
            Column col1=Column.getColumn("InvAuditHistory","AUDIT_ID");
            Criteria crit1=new Criteria(col1,auditID,QueryConstants.EQUAL);
            Column col2=Column.getColumn("InvAuditHistory","OPERATION_TYPE");
            Criteria crit2;
            if(operType == 1) {
            	// Installed (1) also matches newly detected (4) rows, so one query covers both.
            	// Other types match exactly.
            	crit2 = new Criteria(col2, new Integer[] {1, 4}, QueryConstants.IN);
            } else {
            	crit2=new Criteria(col2,operType,QueryConstants.EQUAL);
            }
             Criteria criteria=crit1.and(crit2).and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));

               String id1="INV_AUDIT_HISTORY_ID";
             SelectQuery query=new SelectQueryImpl(Table.getTable("InvAuditHistory"));
             query.addJoin(new Join("InvAuditHistory","InvHWAuditHistory",new String[]{id1},new String[]{id1},Join.INNER_JOIN));
             query.addJoin(new Join("InvAuditHistory","InvComputer",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
             query.addJoin(new Join("InvComputer","Resource",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
             query.addSelectColumn(Column.getColumn("InvAuditHistory","COMPUTER_ID"));
             query.addSelectColumn(Column.getColumn("InvComputer","CAPTION"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory","HARDWARE_NAME"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory","HARDWARE_TYPE"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_DESC"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "COMPONENT_ID"));
             query.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
             query.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID"));
             query.addSelectColumn(Column.getColumn("Resource","NAME"));
             boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
             // Technicians who don't manage all computers see only resources mapped to their login
             // through the inner join on UserResourceMapping.
             if(technicianID!=null && !isAdmin){
                 query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                 criteria=criteria.and(new Criteria(Column.getColumn( "UserResourceMapping","LOGIN_ID" ),technicianID,QueryConstants.EQUAL));
             }


             // A non-null resID narrows the query to one computer. Null covers every computer of
             // the customer in this audit.
             if(resID!=null){
                  criteria=criteria.and(new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resID,QueryConstants.EQUAL));
             }

             query.setCriteria(criteria);
             return query;
         }
        catch(Exception ex){
            throw ex;
        }
    }

    public List getHWAlertData(SelectQuery query) throws Exception{
        String sourceMethod="getHWAlertData";
        try{
            List arrList=new ArrayList();
            RelationalAPI relapi=RelationalAPI.getInstance();
            Connection conn=null;
            try{
                conn=relapi.getConnection();
                DataSet ds=relapi.executeQuery(query,conn);
                HashMap<Integer, Object[]> hwValues = new HashMap();
                while(ds.next()){
                	// getValue is 1-based over the select list built in getHWAlertQuery: 1
                	// computer id, 3 hardware name, 4 type, 5 description, 6 component id, 7
                	// domain, 8 customer id, 9 resource name. Column 2 (caption) is never read.
                	// Reordering the addSelectColumn calls shifts every slot here. Unboxing throws
                	// if HARDWARE_TYPE is null.
                	int hwType = (Integer) ds.getValue(4);
                	// Keyed by hardware type alone, so rows of these types from every computer in
                	// the result fold into the entry started by the first such row. That entry
                	// keeps the first row's computer id, name, domain and customer.
                	if(stateChangeHWTypes.contains(hwType)) { 
                		Object[] value = new Object[8];
                		// Merge rules: names "A" then "B" give "A, B". A description is appended
                		// only if it is not already a substring of the joined text. Component ids
                		// 10 then 11 give "10,11" with no space. A null in any of these columns
                		// throws on toString.
                		if (hwValues.containsKey(hwType)) {
                			value= hwValues.get(hwType);
                			value[2] = value[2].toString().concat(", "+ds.getValue(3).toString());
                			if(!value[4].toString().contains(ds.getValue(5).toString())) {
                				value[4] = value[4].toString().concat(", "+ds.getValue(5).toString());
                			}
                			value[5] = value[5].toString().concat(","+ds.getValue(6).toString());
                			hwValues.put(hwType, value);
                			continue;
                		}
                		// Entry layout, shared with the branch below: [0] computer id, [1]
                		// resource name, [2] hardware name, [3] type, [4] description, [5]
                		// component id, [6] domain, [7] customer id.
                		value[0]=ds.getValue(1);
                		value[1]= ds.getValue(9);
                		value[2]=ds.getValue(3);
                		value[3]=ds.getValue(4);
                		value[4]= ds.getValue(5);
                		value[5]=ds.getValue(6);
                		value[6]=ds.getValue(7);
                		value[7]=ds.getValue(8);
                		hwValues.put(hwType, value);
                	}
                	else {
	                    Object[] value=new Object[8];
	                    value[0]=ds.getValue(1);
	                    value[1]= ds.getValue(9);
	                    value[2]=ds.getValue(3);
	                    value[3]=ds.getValue(4);
	                    value[4]= ds.getValue(5);
	                    value[5]=ds.getValue(6);
	                    value[6]=ds.getValue(7);
	                    value[7]=ds.getValue(8);
	                    arrList.add(value);
                	}
                }
                // Merged entries go after all per-row entries, in the list order 4, 13, 27,
                // whatever order their rows arrived in.
                stateChangeHWTypes.forEach((type)->{
                	if (hwValues.containsKey(type)) {
                		arrList.add(hwValues.get(type));
                	}
                });
                ds.close();
                }catch(Exception ex){
                    throw ex;
                }
                finally
                {
                // Close failures are only logged, so they don't replace the query's result or its
                // exception.
                try{ if(conn!=null){conn.close();}}catch(Exception ex2){logger.log( Level.SEVERE," Exception while closing conneciton ",ex2);} 
                }
            return arrList;
            }
        catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Both relation rows go into one DataObject, so a single add persists them together. Failures
     * are logged and swallowed, so callers never see them despite the throws clause.
     */
    private void relateCurrAlertsToResource(Long resid,Long taskID,Long eventLogID,int alertType) throws  DataAccessException, Exception{

        String sourceMethod="relateCurrAlertsToResource";
        try{
            // Relating alert with task

                Row alertRelRow1=new Row("AlertsToTaskRel");
                alertRelRow1.set("EVENT_LOG_ID",eventLogID);
                alertRelRow1.set("TASK_ID",taskID);
                alertRelRow1.set("ALERT_TYPE",new Integer(alertType));

        SyMLogger.debug(logger,sourceClass,sourceMethod,"Alert relation row : "+alertRelRow1);

                DataObject dobj = SyMUtil.getPersistence().constructDataObject();
                dobj.addRow(alertRelRow1);
            // relating the event with resourceID
            if(resid!=null){
                    Row alertRelRow2=new Row("AlertsToResourceRel");
                    alertRelRow2.set("EVENT_LOG_ID",eventLogID);
                    alertRelRow2.set("RESOURCE_ID",resid);
                    dobj.addRow(alertRelRow2);
                    }

                    synchronized(dobj)
                    {
                    SyMUtil.getPersistence().add(dobj);
                    }

        }catch(DataAccessException ex1){
            SyMLogger.error(logger,sourceClass, sourceMethod,"DataAccessException while relating current alerts with resource.\n",ex1);
            // Exception should not be thrown further;
        }
        catch(Exception ex2){
            SyMLogger.error(logger,sourceClass, sourceMethod,"Exception while relating current alerts with resource.\n",ex2);

        }
    }

    public void generateSWAlert(Long taskID,Row auditIDRow,Long customerID,Long technicianID,String loggedOnUser,Long resID) throws SyMException
    {
         String sourceMethod="generateSWAlert";
          TemplatesUtil templatesUtil = new TemplatesUtil();
         try
         {
        	 // In the new flow technicianID is a target id. The queries need the mapped login id,
        	 // while the alert-enabled lookup and the per-row handling still receive the raw
        	 // target id.
        	 Long techID= isNewAlertsFlow ? InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)) : technicianID;
           // Fetched once per handler instance. An empty list counts as not fetched and is
           // reloaded on every call.
           if(alertsEnabledList == null|| alertsEnabledList.size()==0 )  // ie., to ensure that the alerts is fetched only once
           {
        	   if(isNewAlertsFlow) {
        		   alertsEnabledList=getAlertsEnabledListForTarget(technicianID,customerID);   
        	   } else {
        		   alertsEnabledList=getAlertsEnabledList(technicianID,customerID);
        	   }
           }
         // Falls back to the database on a cache miss and puts the list back on every call, so
         // generateInstallUninstallSWAlert finds it in the cache. This local shadows the static
         // field.
         ArrayList globallyExcludedList=(ArrayList)ApiFactoryProvider.getCacheAccessAPI().getCache("globallyExcludedList",2);
         if(globallyExcludedList == null)
             globallyExcludedList=InvDBUtil.getGloballyExcludedComputers();
         ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList",globallyExcludedList,2);
         Long auditID=(Long)auditIDRow.get("AUDIT_ID");
         Long detectedTime=(Long)auditIDRow.get("AUDIT_START_TIME");
         List validSoftwareList = getValidSoftwareList(auditID, resID);
         // Operation types: 4 = newly detected, 1 = installed, 3 = uninstalled
         generateInstallUninstallSWAlert(taskID,auditID,getSWAlertQuery(auditID,4,customerID,techID,resID,validSoftwareList),4,technicianID,loggedOnUser);
         generateInstallUninstallSWAlert(taskID,auditID,getSWAlertQuery(auditID,1,customerID,techID,resID,validSoftwareList),1,technicianID,loggedOnUser);
         generateInstallUninstallSWAlert(taskID,auditID,getSWAlertQuery(auditID,3,customerID,techID,resID,validSoftwareList),3,technicianID,loggedOnUser);
         }
         catch(Exception ex){
             SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occured : ",ex);
             // A failure in any operation pass stops the remaining passes and is rethrown as
             // SyMException 1001.
             throw new SyMException(1001,ex);
        }

    }

    public void generateInstallUninstallSWAlert(Long taskID,Long auditID,SelectQuery query,int operType,Long technicianID,String loggedOnUser) throws Exception{
            String sourceMethod="generateInstallUninstallSWAlert";
            // Read once before the loop. Alert records are added only while the audit is not yet
            // completed, but notifications below are sent either way. Reprocessing a completed
            // audit therefore notifies again without adding records.
            boolean isAuditCompleted=InvAuditPopulator.getAuditCompletionStatus(auditID);
            TemplatesUtil templatesUtil = new TemplatesUtil();
        try{
            // One Properties object is reused for every row, and each row overwrites the keys it
            // sets. Properties rejects null values, so a null domain, version or name throws and
            // ends the whole batch.
            Properties invDetails=new Properties();
            String alertString=null;
            if(operType==1){
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Function called for SW Installation alert generation.");
                alertString="dc.inv.sw.INSTALLED_IN";
            }
            else if(operType==3){
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Function called for SW Removed alert generation.");
                alertString="dc.inv.sw.UNINSTALLED_FROM";
            }
            else if(operType==4){
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Function called for SW Newly Detected generation.");
                alertString="dc.inv.sw.NEWLY_DETECTED_IN";
            }
            List arrList=getSWAlertData(query);

            if(arrList !=null && arrList.size()>0)
            {
            int size=arrList.size();
            for(int i=0;i<size;i++){

                    // Row layout from getSWAlertData: [0] resource id, [1] computer, [2] software
                    // name, [3] prohibited flag, [4] domain, [5] version, [6] customer id, [7]
                    // software type, [8] software id.
                    Object temp[]=(Object[])arrList.get(i);
                    Long resid=(Long)temp[0];
                    invDetails.put("$isNewFlowEnabled$", isNewAlertsFlow);
                    invDetails.put("$resource_id$",resid);
                    String computer=(String)temp[1];
                    String swName=(String)temp[2];
                    String swVersion=(String)temp[5];
                    Integer isProhibited=(Integer)temp[3]; // 2 for prohibited softwares, 1 for allowed softwares
                    String domainName=(String)temp[4];
                    Long softwareID=(Long)temp[8];
                    if(isNewAlertsFlow) {
                    	invDetails.put("$target_id$",technicianID);
                    	invDetails.put("$tech_id$",InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)));
                    }
                    else {
                    	invDetails.put("$tech_id$",technicianID);
                    }
                    invDetails.put("$customer_id$",(Long)temp[6]);
                    int softwareType=(Integer)temp[7];
                    invDetails.put("$software_id$", (Long)temp[8]);
                    invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                    int prohibiteColvalue=isProhibited.intValue();
                    // Remarks are joined with "@@@", e.g. "Foo@@@1.2@@@PC01" for name Foo, version
                    // 1.2 and computer PC01.
                    Object remarksArgs=new StringBuilder().append(swName).append("@@@").append(swVersion).append("@@@").append(computer).toString();

                    invDetails.put("$computer_name$",computer);
                    invDetails.put("$software_name$",swName);
                    invDetails.put("$software_version$",swVersion);
                    invDetails.put("$domain_name$",domainName);
                    invDetails.put("$application.manufacturer",getSoftwareManufactureName(softwareID));
                    Properties systemUsersProps = getInvSystemUsersRow(resid,softwareID);                   
                    // "-" marks no user record. String.valueOf turns a missing NAME or DOMAIN key
                    // into the text "null".
                    String installedUserName = "-",installedDomainName = "-";
                    if(systemUsersProps.size() != 0) {
                    	installedUserName = String.valueOf(systemUsersProps.get("NAME"));
                    	installedDomainName = String.valueOf(systemUsersProps.get("DOMAIN"));
                    }
                    invDetails.put("$application.installeduseracc$",installedUserName);
                    invDetails.put("$application.installeduserdomain$",installedDomainName);
                    invDetails.put("$device.customername$",CustomerInfoUtil.getInstance().getCustomerName((Long)temp[6]));
                    invDetails.put("$device.ipaddress$",getComputerIPAddress(resid));
                    invDetails.put("$device.platform$",getOSPlatform(resid));
                    invDetails.put("$device.agentversion$",getAgentVersion(resid));
                    // Only the first iteration changes this, turning null into "--".
                    loggedOnUser=(loggedOnUser==null) ? "--" : loggedOnUser;
                    SyMLogger.debug(logger,sourceClass,sourceMethod, I18NUtil.transformRemarks(alertString,remarksArgs.toString()));


                    if(operType==1 || operType == 4){
                        if(!isAuditCompleted){
                            SyMLogger.info(logger,sourceClass, sourceMethod,"First time generating Installed Software alerts for the Audit ID: "+auditID);
                            // Precedence is prohibited, then commercial (software type 1), then
                            // allowed, then plain installed. A prohibited commercial title is
                            // recorded as prohibited.
                            if(prohibiteColvalue == 2){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.PROHIBITED_SW_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(softwareType == 1){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(prohibiteColvalue == 1){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.ALLOWED_SOFTWARE_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else{
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.SOFTWARE_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                        }
                        String installedUsers=getInstalledUsers(resid,(Long)invDetails.get("$software_id$"));
                        // Placeholders "-" and "--" count as no installed user, so the caller's
                        // logged-on user is used instead.
                        if(installedUsers==null || "-".equalsIgnoreCase(installedUsers) || "--".equalsIgnoreCase(installedUsers)){
                            installedUsers=loggedOnUser;
                        }
                        invDetails.put("$users_logged_on$",installedUsers);
                            // If the cache entry is gone, no computer is treated as globally
                            // excluded here. Names are compared in lower case.
                            ArrayList globallyExcludedList = (ArrayList)ApiFactoryProvider.getCacheAccessAPI().getCache("globallyExcludedList",2);
                            if(globallyExcludedList == null)
                                globallyExcludedList = new ArrayList();
                        // With the general install alert on, prohibited and commercial titles get
                        // their own notification and everything else, allowed titles included,
                        // gets the general one. Prohibited notifications are also suppressed for
                        // computers excluded for that software.
                        if(isAlertEnabled(InvAlertConstants.SOFTWARE_INSTALLED))
                        {
                            if(prohibiteColvalue == 2){
                                if(!globallyExcludedList.contains(computer.toLowerCase()))
                                {
                                if(!InvDBUtil.getComputersExcludedForSW(softwareID,computer.toLowerCase()))
                                    sendInventoryAlert(invDetails , InvAlertConstants.PROHIBITED_SW_INSTALLED);
                                }
                            }
                            else if(softwareType == 1){
                                sendInventoryAlert(invDetails , InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED);
                            }
                            else{
                                sendInventoryAlert(invDetails , InvAlertConstants.SOFTWARE_INSTALLED);
                            }
                        }
                        else
                        {
                            // With the general install alert off, only prohibited and commercial
                            // titles are notified, each under its own flag. Allowed and plain
                            // titles send nothing.
                            if(prohibiteColvalue == 2){
                                if(isAlertEnabled(InvAlertConstants.PROHIBITED_SW_INSTALLED))
                                {
                                    if(!globallyExcludedList.contains(computer.toLowerCase()))
                                    {

                                    if(!InvDBUtil.getComputersExcludedForSW(softwareID,computer.toLowerCase()))
                                        sendInventoryAlert(invDetails , InvAlertConstants.PROHIBITED_SW_INSTALLED);
                                    }
                                }
                            }
                            else if(softwareType == 1){
                                if(isAlertEnabled(InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED))
                                    sendInventoryAlert(invDetails , InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED);
                            }
                        }
                    }
                    else if(operType==3){

                         String loggedOnUsers=getLoggedOnUsers(resid);
                         // Unlike the install branch, the caller's logged-on user wins here. The
                         // resource's current logged-on users are used only when it is "-" or
                         // "--".
                         String usersLoggedOn=(loggedOnUser==null || "-".equalsIgnoreCase(loggedOnUser) || "--".equalsIgnoreCase(loggedOnUser)) ? loggedOnUsers : loggedOnUser;
                         invDetails.put("$users_logged_on$",usersLoggedOn);
                        if(!isAuditCompleted){
                            SyMLogger.info(logger,sourceClass, sourceMethod,"First time generating Uninstalled Software alerts for the Audit ID: "+auditID);
                            if(prohibiteColvalue == 2){
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.PROHIBITED_SW_UN_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(softwareType == 1){
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(prohibiteColvalue == 1){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.ALLOWED_SOFTWARE_UN_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else{
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.SOFTWARE_UNINSTALLED,alertString,remarksArgs,resid,taskID);

                            }
                        }
                        // Prohibited removals have no notification of their own. With the general
                        // flag on they go out as plain uninstalls; otherwise nothing is sent.
                        // Exclusion lists are not checked for removals.
                        if(isAlertEnabled(InvAlertConstants.SOFTWARE_UNINSTALLED))
                        {
                            if(softwareType == 1){
                                sendInventoryAlert(invDetails,InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED);
                            }
                            else{
                                sendInventoryAlert(invDetails , InvAlertConstants.SOFTWARE_UNINSTALLED);
                            }
                        }
                        else
                        {
                            if(softwareType == 1){
                                 if(isAlertEnabled(InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED))
                                    sendInventoryAlert(invDetails,InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED);
                            }
                        }
                    }
            }
            }
            else
            {
                SyMLogger.info(logger,sourceClass, sourceMethod,"received list is empty so not going to generate alert");
            }

        }
            catch(Exception ex2){
                SyMLogger.error(logger,sourceClass, sourceMethod,"Caught exception while generating install/uninstall sw alerts : ", ex2);
                // Rethrown after logging, so a failure on one row skips the remaining rows and the
                // later operation passes in generateSWAlert.
                throw ex2;
            }
    }

}
