package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the patch dashboard counts for the current customer and login. Every public getter logs
 * its exceptions and returns whatever it has gathered so far, so an empty or partial map means a
 * failure, not just missing data.
 */
public class PatchConfigUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
	
	/**
	 * Maps each OS_NAME to the number of managed systems that have that name. A login that does
	 * not manage all computers only sees resources mapped to it through UserResourceMapping. If
	 * the query fails, the map is empty or partial.
	 */
	private HashMap<String,Integer> getSystemCountByOS()
	{
		HashMap<String,Integer> sysCountByOS = new HashMap<String, Integer>();
    	Connection conn = null;
    	DataSet ds = null;
		try {
 			Long loginID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isAllManagedTech = DMUserHandler.isUserManagingAllComputers(loginID);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Computer", "OSFamily", new String[] {"OSFAMILY_ID"}, new String[] {"OSFAMILY_ID"}, Join.INNER_JOIN));
			Criteria crit =  new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61, 0);
			crit = PatchUtil.getInstance().setLinuxCriteria(crit);
			crit=crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));
			// The extra join must be added before the criteria refer to
			// UserResourceMapping.LOGIN_ID. Otherwise the criteria name a table that is not part
			// of the query.
			if(!isAllManagedTech)
			{
				query.addJoin(new Join("PatchMgmtOSInfo", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
			}
			crit = PatchUtil.getInstance().setLinuxCriteria(crit);
			query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo","OS_NAME"));
			Column funCol = new Column("PatchMgmtOSInfo","RESOURCE_ID").count();
			query.addSelectColumn(funCol);
			query.setCriteria(crit);
			List groupByColList = new ArrayList();
			groupByColList.add(new Column("PatchMgmtOSInfo", "OS_NAME"));
			GroupByClause groupByClause = new GroupByClause(groupByColList);
			query.setGroupByClause(groupByClause);
			conn=RelationalAPI.getInstance().getConnection();
	      	ds = RelationalAPI.getInstance().executeQuery(query,conn);
			while(ds.next())
			{
				// Column 1 is OS_NAME and column 2 is the count, following the order of the
				// addSelectColumn calls. If the count comes back as a type other than Integer, the
				// cast throws and only the rows read before that point are kept.
				sysCountByOS.put((String)ds.getValue(1),(Integer)ds.getValue(2));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception Occured ",e);
	   	}
    	finally
    	{
    	    try {
    	        if (ds != null) ds.close();
    	        if (conn != null && !conn.isClosed()) {
    	            conn.close();
    	            }
    	    } catch (Exception e) {
                  SyMLogger.error(logger, "PatchConfigUtil","getSystemCountByOS", "Exception when closing streams : " , e);
              }
    	}
		return sysCountByOS;
	
	}
	
	/**
	 * Returns the number of rows the query yields, not the value of any count column. The caller's
	 * GROUP BY decides what one row stands for. It returns 0 when the query fails, and 0 is also
	 * the result for an empty result set.
	 */
	public int getCount(SelectQuery sq)
	{
		RelationalAPI relationalAPI = null;;
    	Connection conn = null;
    	DataSet ds = null;
    	int countVal=0;
		try {
			relationalAPI = RelationalAPI.getInstance();
	        conn = relationalAPI.getConnection();
	        
			ds = relationalAPI.executeQuery(sq, conn);
			while (ds.next()){
				countVal++;
	            
			}
		} 
		catch (SQLException e) {
			SyMLogger.error(logger, "PatchConfigUtil", "getCount", "SQLException : ", e);
		}
		catch (QueryConstructionException e) {
			SyMLogger.error(logger, "PatchConfigUtil", "getCount", "QueryConstructionException : ", e);
		} finally {
            // The connection is closed here even if reading failed. If getConnection itself threw,
            // conn is null and the resulting exception is only logged by this catch.
            try {
                if (ds != null) ds.close();
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, "PatchConfigUtil","getCount", "Exception when closing streams : " , e);
            }
        }
		return countVal;
	}
	

    /**
     * Maps each Windows 10 version label to its system count. Labels come from
     * getWindows10VersionList, so "(x64)" variants share one entry.
     */
    public HashMap<String,Long> getWin10SystemsGraphbyOS(){
        HashMap<String,Long> data = new HashMap<String,Long>();
        try{
            ArrayList<String> label = new ArrayList<String>();
            label = getWindows10VersionList();
            for(int i=0;i<label.size();i++){
                data.put(label.get(i),getwin10SystemCountForVersion(label.get(i)));
            }
        }
        catch(Exception e)
		{
			logger.log(Level.INFO,"Exception Occured ",e);
	   	}
        return data;
    }
	
    /**
     * Returns distinct version labels with "(x64)" removed and the ends trimmed. For example,
     * "1607 (x64)" and "1607" become the single label "1607". Labels that parse as numbers come
     * first, then the others, and each group is sorted as strings. Because of the string sort,
     * "999" would come after "1511".
     */
    private ArrayList getWindows10VersionList()
    {
        ArrayList verList= new ArrayList();
        try{
            ArrayList win10List = new ArrayList();
            ArrayList spList = new ArrayList();
            win10List = getWin10SPListFromTable();
            for(int i=0;i<win10List.size();i++)
            {
                String verName = (String)win10List.get(i);
                verName = verName.replace("(x64)","").trim();
                // This dedupe is needed because the source list has one entry per resource, so the
                // same version shows up once for every machine.
                if(!spList.contains(verName))
                {
                    spList.add(verName);
                }
            }
            ArrayList numberStr = new ArrayList();
            ArrayList wordStr = new ArrayList();
            for(int i=0;i<spList.size();i++)
            {
                String s =(String) spList.get(i);
                if(isNumeric(s))
                    numberStr.add(s);
                else
                    wordStr.add(s);
            }
            Collections.sort(numberStr);
            Collections.sort(wordStr);
            verList.addAll(numberStr);
            verList.addAll(wordStr);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception Occured ",e);    
        }
        
        return verList;
    }
	
    /**
     * Returns SERVICE_PACK for every managed resource of the current customer that matches the
     * "Windows" criterion. Duplicates across resources are expected and are removed by the caller.
     * It returns an empty list when nothing matches or the query fails.
     */
    private ArrayList getWin10SPListFromTable()
    {
        ArrayList verList= new ArrayList();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria crit =  new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61, 0);
            crit=crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));
            crit = crit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"), "Windows", 12));         
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"));
            query.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PatchMgmtOSInfo");
                while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        String sp = (String)r.get("SERVICE_PACK");
                        verList.add(sp);
                }
           }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception Occured ",e);    
        }
        
        return verList;
    }
    
    /**
     * Tells numeric version labels apart from the rest. Double.parseDouble also accepts forms such
     * as "1e3", "NaN" and values with surrounding spaces. A null argument throws
     * NullPointerException rather than returning false.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
        Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
        return false;
        }
        return true;
    }
	/**
	 * Counts the systems whose SERVICE_PACK matches win10Version. The login scoping is the same as
	 * in getSystemCountByOS.
	 */
	private long getwin10SystemCountForVersion(String win10Version)
	{
		long countinLong = 0l;
		try
		{
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        	boolean isadminorAllManageComp = DMUserHandler.isUserManagingAllComputers(loginID);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria crit =  new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61, 0);
            crit=crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));
			if(isadminorAllManageComp==false)
            {
            	query.addJoin(new Join("PatchMgmtOSInfo", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            	crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));

            }
			crit = crit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"),win10Version, 12));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"));
			Column funCol = Column.getColumn("PatchMgmtOSInfo","RESOURCE_ID").count();
			query.addSelectColumn(funCol);
            query.setCriteria(crit);
          	List groupByColList = new ArrayList();
			groupByColList.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK"));
			// Grouping by RESOURCE_ID as well gives one row per resource. getCount counts rows, so
			// its result is the number of distinct systems rather than a sum of the count column.
			groupByColList.add(new Column("PatchMgmtOSInfo", "RESOURCE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColList);
			query.setGroupByClause(groupByClause);
			int count = getCount(query);
			countinLong = new Long(count);
            
			
		}
        catch(Exception e)
		{
			logger.log(Level.INFO,"Exception Occured ",e);
	   	}
        
        return countinLong;
	}
    
    /**
     * Runs one query per bucket from getTimeIntervalSplitMap and counts distinct PATCHIDs by
     * PatchDetails.RELEASEDTIME. The result keys are the bucket names. A HashMap keeps no bucket
     * order.
     */
    public HashMap<String, Long> getMissingPatchesByReleaseTime(){
        HashMap<String, Long> data = new HashMap<String, Long>();
        try{
            Map<String, long[]> intervals = getTimeIntervalSplitMap();
            
            Long CustomerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            for (Map.Entry<String, long[]> entry : intervals.entrySet()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
                query.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[] {"SUMMARY_SCOPE_ID"}, new String[] {"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                Criteria crit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, 1);
                crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginId, 0));
                crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0));
                // When the deployment is MSP, the count is further limited to the summary scope of
                // the current customer.
                crit = crit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),8));
                if( CustomerInfoUtil.getInstance().isMSP()) {
                crit = crit.and(new Criteria(Column.getColumn("ScopeAffPatchStatus","SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerId), 0));
                }
                // The range buckets pass {value[1], value[0]}, which puts the older bound first
                // and the newer bound second. A key other than these five would get no time filter
                // at all.
                if(entry.getKey().equals("less_eq_30"))
                    crit = crit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), entry.getValue()[0], 4));
                else if(entry.getKey().equals("30_to_60") || entry.getKey().equals("60_to_90") || entry.getKey().equals("90_to_120"))
                    crit = crit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), new long[] {entry.getValue()[1],entry.getValue()[0]}, 14));
                else if(entry.getKey().equals("gt_120"))
                    crit = crit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), entry.getValue()[0], 7)); 
                
                query.setCriteria(crit);
                // Counting PATCHID distinctly keeps a patch that is missing in several scopes from
                // being counted more than once.
                query.addSelectColumn(Column.getColumn("Patch", "PATCHID").distinct().count());
                logger.log(Level.INFO,RelationalAPI.getInstance().getSelectSQL(query));
                Long count = getCountFromQuery(query);
                data.put(entry.getKey(),count);
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception occurred while fetching the data for Missing Patches By Release Time Graph. ",ex);
        }
        return data;
    }
    /**
     * This is the same bucketing as the release-time version, but it is keyed on
     * CustomerPatchStatus.UPDATED_TIME and restricted to patches with status 211 for the customer.
     */
    public HashMap<String, Long> getMissingPatchesByApprovedTime() {
        HashMap<String, Long> data = new HashMap<String, Long>();
        try{
            Map<String, long[]> intervals = getTimeIntervalSplitMap();
            Long CustomerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(CustomerId,"PATCH_APPROVAL");
            // When PATCH_APPROVAL is off and a customer id is present, the method returns
            // release-time buckets instead. A null CustomerId always takes the approved-time path.
            if(isManualApprovedEnabled||CustomerId==null){
            for (Map.Entry<String, long[]> entry : intervals.entrySet()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
                query.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[] {"SUMMARY_SCOPE_ID"}, new String[] {"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ScopeAffPatchStatus", "CustomerPatchStatus", new String[] {"PATCH_ID"}, new String[] {"PATCH_ID"}, Join.INNER_JOIN));
                Criteria crit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, 1);
                crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerId, 0));
                crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginId, 0));
                crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0));
                crit = crit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),8));
                crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), 211, 0));
                if( CustomerInfoUtil.getInstance().isMSP()) {
                crit = crit.and(new Criteria(Column.getColumn("ScopeAffPatchStatus","SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerId), 0));
                }
                if(entry.getKey().equals("less_eq_30"))
                    crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), entry.getValue()[0], 4));
                else if(entry.getKey().equals("30_to_60") || entry.getKey().equals("60_to_90") || entry.getKey().equals("90_to_120"))
                    crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), new long[] {entry.getValue()[1],entry.getValue()[0]}, 14));
                else if(entry.getKey().equals("gt_120"))
                    crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), entry.getValue()[0], 7)); 
                
                query.setCriteria(crit);
                query.addSelectColumn(Column.getColumn("Patch", "PATCHID").distinct().count());
                logger.log(Level.INFO,RelationalAPI.getInstance().getSelectSQL(query));
                Long count = getCountFromQuery(query);
                data.put(entry.getKey(),count);
            }
            }else{
            return getMissingPatchesByReleaseTime();
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception occurred while fetching the data for Missing Patches By Release Time Graph. ",ex);
        }
        return data;
    }
    
    /**
     * Splits time into 30-day buckets counting back from now. In each array, index 0 is the newer
     * boundary and index 1 is the older one.
     */
    public Map<String, long[]> getTimeIntervalSplitMap(){
        Map<String, long[]> intervals = new HashMap<String, long[]>();
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // Each add is applied to the already shifted calendar, so the boundaries land at 30, 60,
        // 90 and 120 days back. Calendar.DATE keeps the local time of day, so a step that crosses
        // a daylight-saving change is not exactly 30×24 hours.
        cal.add(cal.DATE, -30);
        long past_30_days = cal.getTimeInMillis();
        cal.add(cal.DATE, -30);
        long past_60_days = cal.getTimeInMillis();
        cal.add(cal.DATE, -30);
        long past_90_days = cal.getTimeInMillis();
        cal.add(cal.DATE, -30);
        long past_120_days = cal.getTimeInMillis();
        
        intervals.put("less_eq_30", new long []{past_30_days});
        // The +1 ms keeps neighbouring buckets from sharing a boundary instant. For example, if
        // now = 1,000,000,000,000 ms and 30 days = 2,592,000,000 ms, then 30_to_60 =
        // {997,408,000,001, 994,816,000,000}.
        intervals.put("30_to_60", new long []{past_30_days+1,past_60_days});
        intervals.put("60_to_90", new long []{past_60_days+1,past_90_days});
        intervals.put("90_to_120", new long []{past_90_days+1,past_120_days});
        intervals.put("gt_120", new long []{past_120_days});
        return intervals;
    }
    
}
