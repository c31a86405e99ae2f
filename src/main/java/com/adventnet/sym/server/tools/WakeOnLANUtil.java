/*
 * Helper routines for Wake on LAN: reading a task's OS platform, computing broadcast addresses,
 * building request attributes, resolving the per-customer WOL directory, and staging resources for
 * an immediate wake-up. Staging runs through updateResInWakeUpNow, which resets or inserts
 * WakeOnNowResource rows. It continues with executeWakeUpOperation, which marks those rows and
 * passes a parameter map to WolTaskExecutor. Most methods catch exceptions, log them and return a
 * default, while executeWakeUpOperation lets exceptions reach the caller. One lazily created
 * instance is shared through getInstance.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WakeOnLANUtil {
	private static String sourceClass = WakeOnLANUtil.class.getSimpleName();
        private static Logger logger = Logger.getLogger("WakeonLanLogger");
        /**
         * Holds the shared instance; it is set on the first getInstance call.
         */
        private static WakeOnLANUtil wolUtil = null;
	
	/**
	 * Creates the instance on the first call and returns the same object on later calls.
	 */
	public static WakeOnLANUtil getInstance(){
            if(wolUtil==null){
                wolUtil = new WakeOnLANUtil();
            }
            return wolUtil;
        }
        
        /**
         * Returns TASK_OS_PLATFORM from the task's WakeOnConfiguration row. It falls back to 1
         * when the task has no row or the lookup throws; a null column value is returned as null.
         */
        public Integer identifyTaskPlatformType(Long taskID){
            Integer taskPlatform = 1;
            try {
                Criteria criteria = new Criteria(Column.getColumn("WakeOnConfiguration", "TASK_ID"), taskID, QueryConstants.EQUAL);
                DataObject newFilterDO = SyMUtil.getPersistence().get("WakeOnConfiguration", criteria);
                if(newFilterDO!=null&&!newFilterDO.isEmpty()) {
                    Row taskRow = newFilterDO.getRow("WakeOnConfiguration");
                    if(taskRow!=null){
                        taskPlatform = (Integer) taskRow.get("TASK_OS_PLATFORM");
                    } 
                }
                logger.log(Level.INFO," Task Patform is - {0}", taskPlatform);
            }catch(Exception ex) {
                logger.log(Level.INFO, "Exception in identifyTaskPlatformType() - {0}",ex);
            }
            return taskPlatform;
        }
        
    public String calculateBroadcastAddress(String ipAddress, String subnetAddress) {
        String tempIP = ipAddress;
        String tempSubnetMsk = subnetAddress;
        String bcAddr = "--";

        if (tempIP != null && tempSubnetMsk != null && !(tempIP.equals("--")) && !(tempSubnetMsk.equals("--"))) {
            String[] ipAddressArray = tempIP.split(",");
            String[] subnetMaskArray = tempSubnetMsk.split(",");

            for (int i = 0; i < subnetMaskArray.length && i < ipAddressArray.length; i++) {
                // The first pair clears the "--" default; each later pair is preceded by a comma.
                if (i == 0) {
                    bcAddr = "";
                } else {
                    bcAddr = bcAddr + ",";
                }
                String[] splitIP = (ipAddressArray[i]).split("\\.");
                String[] splitMsk = (subnetMaskArray[i]).split("\\.");

                try {
                    for (int cnt = 0; cnt < splitIP.length; cnt++) {
                        // Integer.decode accepts decimal, hex with 0x and octal with a leading 0,
                        // so an octet written as 010 is read as 8.
                        int tempBuff = 255 - Integer.decode(splitMsk[cnt]).intValue();
                        int tempAddr = Integer.decode(splitIP[cnt]).intValue() | tempBuff;
                        if (cnt > 0) {
                            bcAddr = bcAddr + "." + tempAddr;
                        } else {
                            bcAddr = bcAddr + tempAddr;
                        }
                    }

                } catch (NumberFormatException e) {
                    // A non-numeric octet replaces the whole result, including earlier pairs, with
                    // "--"; the loop then continues and appends any later pairs after it.
                    bcAddr = "--";
                    logger.log(Level.WARNING, "Exception in getting subnet addr from inv tables ->" + tempIP, e);
                }
            }
        }
        return bcAddr;
    }
        
        
    /**
     * Builds the attributes sent with a request. isLinuxEnabled is added only when the cached
     * Linux setting for the current customer is non-null. The OS platform details are added only
     * when that setting is exactly the lowercase string true. On error the object built so far is
     * returned.
     */
    public JSONObject setDefaultRequestAttributes() {
        String domainsAdded = "false";
        JSONObject defaultReqAttributes = new JSONObject();
        try
        {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            AgentSettingsUtil agentSettingsUtil = new AgentSettingsUtil();
            String isLinuxEnabled = agentSettingsUtil.getLinuxSettingsfromCache(customerID);
            if (isLinuxEnabled != null) {
                defaultReqAttributes.put("isLinuxEnabled", Boolean.valueOf(isLinuxEnabled));
            }
            if ("true".equals(isLinuxEnabled)) {
                defaultReqAttributes.put("osPlatformDetails", updateOsPlatformDetails());
            }
            
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while setDefaultRequestAttributes ", ex);
        }
        
        return defaultReqAttributes;
    }
    
    /**
     * Copies the list size, ID list and name list from SoMUtil.getOsPlatformDetails into a JSON
     * object; if a lookup or cast fails, keys already put remain and the rest are absent.
     */
    public JSONObject updateOsPlatformDetails(){
        JSONObject platformJSON = new JSONObject();
        try {
            Map<String, Object> platformDetails = SoMUtil.getOsPlatformDetails();
            platformJSON.put("osPlatformListSize", (Integer) platformDetails.get("os_list_size"));
            platformJSON.put("osIDList", (List) platformDetails.get("os_ids"));
            platformJSON.put("osPlatformList", (List) platformDetails.get("os_list"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in upadating os platform details ", ex);
        }
        return platformJSON;

    }
	
	/**
	 * Returns the customer's client data directory followed by wol and a trailing separator,
	 * creating the directory when it does not exist. If resolving the base directory throws, an
	 * empty string is returned. If only the existence check or the creation throws, the path is
	 * still returned.
	 */
	public String getWOLClientPath(Long custId) {
		String baseDir = "";
		try {
			baseDir = DCMetaDataUtil.getInstance().getClientDataDir(custId);
			String fs = File.separator;
			baseDir += fs + "wol" + fs;
			if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(baseDir)) {
				ApiFactoryProvider.getFileAccessAPI().createDirectory(baseDir);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "WakeOnLANUtil::getWOLClientPath -> Exception occured getting wol xml log directory :", ex);
		}
		return baseDir;
	}
        
    /**
     * Public entry for staging resources: existing rows are reset and missing ones inserted, with
     * no extra filter.
     */
    public void updateResInWakeUpNow(List selectedResourceIdList) {
        updateResourceInWakeUpNow(selectedResourceIdList);
    }	
    private void updateResourceInWakeUpNow(List selectedResourceIdList) {
        updateResourceInWakeUpNow(selectedResourceIdList, (Criteria) null, false);
    }
    /**
     * Loads WakeOnNowResource rows for the given IDs, optionally narrowed by an extra criteria,
     * and edits them in one DataObject. A found row gets WOL_STATUS 1, empty REMARKS and
     * USED_OR_NOT 0, plus STATUS_UPDATE_TIME -1 unless updateOnly is set. A missing ID gets a new
     * row holding only RESOURCE_ID, but only when updateOnly is false. The single update call at
     * the end persists both changed and added rows.
     */
    private void updateResourceInWakeUpNow(List selectedResourceIdList,Criteria criteria, boolean updateOnly) {            
        try {
            logger.log(Level.INFO, "Resources in wake up now table : {0}", selectedResourceIdList);
                
            Object[] resource_ids=selectedResourceIdList.toArray();
            Criteria crt=new Criteria(new Column("WakeOnNowResource","RESOURCE_ID"),resource_ids,QueryConstants.IN);
            
            if(criteria != null) {
                crt = crt.and(criteria);
            }
            
            DataObject data=SyMUtil.getPersistence().get("WakeOnNowResource", crt);
            
            for(Object resourceId : selectedResourceIdList) {
                Criteria idCriteria = new Criteria(new Column("WakeOnNowResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                
                // Each ID is matched within the already loaded DataObject, so no query runs per
                // resource.
                Row row = data.getRow("WakeOnNowResource", idCriteria);
                if(row!=null){
                    row.set("WOL_STATUS", new Integer(1));
                    row.set("REMARKS", "");
                    if(!updateOnly) {
                        row.set("STATUS_UPDATE_TIME", new Long(-1L));
                    }
                    row.set("USED_OR_NOT", new Integer(0));
                    data.updateRow(row);
                } else if(!updateOnly) {
                    Row newRow = new Row("WakeOnNowResource");
                    newRow.set("RESOURCE_ID",resourceId);
                    data.addRow(newRow);
                }
            }
            SyMUtil.getPersistence().update(data);
        } catch(Exception e) {
            logger.log(Level.WARNING, "Exceptin in adding resource to wake up now table...", e);
        }
    }

    /**
     * Marks the WakeOnNowResource rows for the given IDs with WOL_STATUS 1 and saves them before
     * handing the parameter map to WolTaskExecutor.executeTaskNow, so the status is stored before
     * execution starts. The map carries the execute-now flag, resource IDs, login, admin flag and
     * current customer ID. Any exception reaches the caller.
     */
    public void executeWakeUpOperation(Long[] resourceIdsLong,Long loginID, boolean isAdmin) throws Exception {
        HashMap hm=new HashMap();
        hm.put("isExecuteNow", "true");
        hm.put("resourceIds", resourceIdsLong);
        hm.put("loginId", loginID);
        hm.put("isAdminUser",isAdmin);
        hm.put("customerID",CustomerInfoUtil.getInstance().getCustomerId());
        
        Criteria crt=new Criteria(new Column("WakeOnNowResource","RESOURCE_ID"),resourceIdsLong,QueryConstants.IN);
        DataObject data=SyMUtil.getPersistence().get("WakeOnNowResource", crt);
        data.set("WakeOnNowResource", "WOL_STATUS", new Integer(1));
        SyMUtil.getPersistence().update(data);
        
        WolTaskExecutor.executeTaskNow(hm);
    }
    
    /**
     * Counts distinct Wake on LAN tasks of the current customer whose filter component value ID
     * equals the given group ID, restricted to TaskDetails TYPE 101 and WAKE_ON_TYPE 2. Because
     * every join is inner, a task counts only when it has rows in all joined tables. Returns 0
     * when nothing matches or any step throws.
     */
    public int getCGDeploymentsCount(Long customerGroupID) {
            
            int deploymentCount = 0;
            try {
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WakeOnConfiguration"));

                    Join taskDetailsJoin = new Join("WakeOnConfiguration", "TaskDetails", new String[] {"TASK_ID"}, new String[] {"TASK_ID"},
                                    Join.INNER_JOIN);

                    Join taskToUserJoin = new Join("WakeOnConfiguration", "TaskToUserRel", new String[] {"TASK_ID"},
                                    new String[] {"TASK_ID"}, Join.INNER_JOIN);    

                    Join taskToCustomerJoin = new Join("WakeOnConfiguration", "TaskToCustomerRel", new String[] {"TASK_ID"},
                                    new String[] {"TASK_ID"}, Join.INNER_JOIN);

                    Join filterToTaskJoin = new Join("WakeOnConfiguration", "FilterToTask", new String[] {"TASK_ID"},new String[] {"TASK_ID"},
                                    Join.INNER_JOIN);

                    Join filterToExpressionJoin = new Join("FilterToTask", "FilterExpression", new String[] {"FILTER_ID"},
                                    new String[] {"FILTER_ID"}, Join.INNER_JOIN);

                    Join filterCompExprToFilterExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[] {"FILTER_EXPRESSION_ID"},
                                    new String[] {"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);

                    Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[] {"FILTER_COMP_EXPR_ID"},
                                    new String[] {"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);

                    selectQuery.addJoin(taskDetailsJoin);
                    selectQuery.addJoin(taskToUserJoin);
                    selectQuery.addJoin(taskToCustomerJoin);
                    selectQuery.addJoin(filterToTaskJoin);
                    selectQuery.addJoin(filterToExpressionJoin);
                    selectQuery.addJoin(filterCompExprToFilterExprJoin);
                    selectQuery.addJoin(filterCompValueJoin);

                    // The customer ID here comes from the admin package's CustomerInfoUtil, not
                    // the framework class imported at the top.
                    Long customerID = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
                    Criteria criteria = new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);

                    // The group ID is compared as its decimal string, for example 305 as "305".
                    Criteria customGroupCriteria = new Criteria(Column.getColumn("FilterComponentValue", "ID"), String.valueOf(customerGroupID), QueryConstants.EQUAL);
                    criteria = criteria.and(customGroupCriteria);

                    Criteria taskTypeCriteria = new Criteria(Column.getColumn("TaskDetails", "TYPE"), Integer.valueOf(101), QueryConstants.EQUAL);
                    criteria = criteria.and(taskTypeCriteria);

                    Criteria wakeOnConfCriteria = new Criteria(Column.getColumn("WakeOnConfiguration", "WAKE_ON_TYPE"),
                                    Integer.valueOf(2), QueryConstants.EQUAL);
                    criteria = criteria.and(wakeOnConfCriteria);


                    Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

                    Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();

                    String role = DMUserHandler.getRoleForUser(loginID);

                    // Users whose role is not Administrator (case-insensitive) see only tasks they
                    // own; when no user ID is available, no owner filter is added.
                    if (userID != null && !(role.equalsIgnoreCase("Administrator"))) {
                            Criteria userCriteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
                            criteria = criteria.and(userCriteria);
                    }

                    selectQuery.setCriteria(criteria);

                    Column wolTaskAlias = new Column("WakeOnConfiguration", "TASK_ID");
                    wolTaskAlias.setColumnAlias("WOLCount");

                    selectQuery.addSelectColumn(wolTaskAlias);

                    // Selecting distinct task IDs keeps a task matched through several filter
                    // values from being counted more than once.
                    selectQuery.setDistinct(true);

                    DataObject dataObject = DataAccess.get(selectQuery);
                    // The count is the number of WakeOnConfiguration rows in the result, which
                    // with the distinct TASK_ID selection is one per task.
                    deploymentCount = !dataObject.isEmpty() ? dataObject.size("WakeOnConfiguration") : 0;
            } catch (Exception exp) {
                    logger.log(Level.WARNING, "WakeOnLANUtil : Exception in getCGDeploymentsCount -> {0}", new Object[]{exp});
            }
            return deploymentCount;
    }
}
