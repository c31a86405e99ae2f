package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class PatchConfigUtil {
	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	
	/**
	 * Returns an empty list when the query fails, so callers cannot tell a failure from having no
	 * excluded tasks.
	 */
	public ArrayList getExcludedTaskIDForROScopeView(Long loginId) {
		ArrayList arrList = new ArrayList();
		try {
			SelectQuery subSQ = new SelectQueryImpl( Table.getTable("UserRemoteOfficeMapping"));
			subSQ.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
			Criteria userCrit =  new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			subSQ.setCriteria(userCrit);
			DerivedTable dtab = new DerivedTable("UserRemoteOfficeMapping", subSQ);
			SelectQuery query = new SelectQueryImpl( new Table("FilterToRemoteOfficeMap"));
			query.addJoin(new Join(Table.getTable("FilterToRemoteOfficeMap"), dtab, new String[] { "BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
		    query.addJoin(new Join("FilterToRemoteOfficeMap", "FilterToTask", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
 		    query.addJoin(new Join("FilterToTask", "APDTasks", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("APDTasks", "TASK_ID",  "TASK_ID"));
			// The left join leaves BRANCH_OFFICE_ID null where a filter's branch office is not
			// among this login's mappings, so only tasks outside the user's remote offices are
			// returned.
			Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_ID"), null, QueryConstants.EQUAL);
		    query.setCriteria(criteria);
		    DataObject dobj = SyMUtil.getPersistence().get(query);
			if(!dobj.isEmpty()){
				Iterator iter = dobj.getRows("APDTasks");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long taskId = (Long)row.get("TASK_ID");
		            arrList.add(taskId);
				}
			} 
		} catch (Exception e) { 
			logger.log(Level.WARNING,"Exception occured while getting collectionId for scope view ...  ", e);
		}
		return arrList;
	}

	/**
	 * Appends to the caller's list without clearing it. On failure the list keeps whatever was
	 * added before the exception.
	 */
	public void getTaskIdForDeletedUser(String mappingTableName,ArrayList taskIDList){
		try{
		   SelectQuery query1 = new SelectQueryImpl(new Table(mappingTableName));
		   query1.addJoin(new Join(mappingTableName, "FilterToTask", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
		   query1.addJoin(new Join("FilterToTask", "TaskToUserRel", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
		   query1.addJoin(new Join("TaskToUserRel", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		   query1.addSelectColumn(new Column("TaskToUserRel", "*"));
		   // After the left join, a null LOGIN_ID means the task's USER_ID has no AaaLogin row,
		   // and only those tasks are collected.
		   Criteria deleUserCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),null, QueryConstants.EQUAL);
		   query1.setCriteria(deleUserCrit);
		   DataObject dobj1 = SyMUtil.getPersistence().get(query1);
		   if(!dobj1.isEmpty()){
		       Iterator iter = dobj1.getRows("TaskToUserRel");
		       while(iter.hasNext()){
		    	   Row row = (Row)iter.next();
		    	   Long collectionID = (Long)row.get("TASK_ID");
		    	   taskIDList.add(collectionID);
		       }
		   }
		}catch(Exception ex){
			logger.log(Level.WARNING,"Exception occured while getting collectionId for deleted Users ...  ", ex);
		}

	}
	
	/**
	 * Returns 0, not null, when the task has no user row or the query fails.
	 */
	public Long getUserIdForTask(Long taskId){
		Long userID = 0l;
		try{
			Table baseTable = Table.getTable("TaskToUserRel");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addJoin(new Join("TaskToUserRel", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			DataObject dobj = SyMUtil.getPersistence().get(query);
			if(!dobj.isEmpty()){
				Row aaaLoginrow = dobj.getFirstRow("AaaUser");
				if(aaaLoginrow!=null){
					userID = (Long)aaaLoginrow.get("USER_ID");
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception Occured ",e);
		}
		return userID;
	}
	
	/**
	 * Maps ids 0 to 4 to localized names joined by ", " in input order and skips any other id. For
	 * example, {4, 1} gives the critical name, then the low name. A null array or element ends the
	 * loop through the caught exception, which returns what was built so far.
	 */
	public String getSeverityString(Integer[] severity){
		String severityStr ="";
		
		try{
			for(int i=0;i<severity.length;i++){
				String severityName="";
				int severityId=severity[i];
				if(severityId==1){
					severityName=I18N.getMsg("dc.common.LOW",new Object[0]);
				}else if(severityId==2){
					severityName=I18N.getMsg("dc.common.MODERATE",new Object[0]);
				}else if(severityId==3){
					severityName=I18N.getMsg("dc.common.IMPORTANT",new Object[0]);
				}else if(severityId==4){
					severityName=I18N.getMsg("dc.common.CRITICAL",new Object[0]);
				}else if(severityId==0){
					severityName=I18N.getMsg("dc.rep.patchreport.unrated",new Object[0]);
				}
				
				if(!severityName.equalsIgnoreCase("")){
					if(severityStr.equalsIgnoreCase("")){
						severityStr=severityName;
					}else{
						severityStr=severityStr+", "+severityName;
					}
				}
			}
	
		}catch(Exception ee){
			logger.log(Level.INFO,"Exception Occured ",ee);
		}
		
		return severityStr;
	}

	/**
	 * Returns FIRST_NAME, not a login name. Returns null when no row exists or the query fails.
	 */
	public String getUserNameForUserId(Long user_id){
		String loginName=null;
		
		try{
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id,QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("AaaUser",criteria);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("AaaUser");
				loginName =(String)row.get("FIRST_NAME");
			}
		}catch(Exception ee){
			logger.log(Level.INFO,"Exception Occured ",ee);
		}
		
		return loginName;
		
	}
	
	/**
	 * Returns 0 both for a collection with no patches and when the query fails.
	 */
	public int getTotalPatchesCountForColln(Long collId){
		Connection conn = null;
		DataSet ds = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			sq.addSelectColumn(Column.getColumn(null, "*", "COUNT").count());
			sq.setCriteria(new Criteria( Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL));
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			if(ds.next()){
				int  count = Integer.valueOf(ds.getInt(1));
				return count;
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception Occured ",e);
		}finally{
			// The data set is closed before the connection it was read from.
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception Occured ", e);
			}
		}
		return 0;
	}
	
	public JSONObject getDownloadDetailsForColln(Long collId){
		JSONObject jobj = new JSONObject();
		
		Connection conn = null;
		DataSet ds = null;
		try {
			Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collId);
			
			boolean isManualApprovedEnabled=PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			
			String PatchIDColumnAlias = "D_PATCHID";
			String patchAndDependencyIdColumnAlias = "PATCHID";
			String unionTable = "p";
			
			// Union of each patch's dependencies and the collection's own patches
			SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("PatchDependencies"));		
			// Dependency rows carry the owning patch as D_PATCHID and the dependency as PATCHID,
			// while the collection's own rows repeat one patch id in both columns. Joining on
			// D_PATCHID therefore yields every collection patch plus each of its dependencies
			// under PATCHID.
			subquery1.addSelectColumn(new Column("PatchDependencies","DEPENDENCYPATCHID",patchAndDependencyIdColumnAlias));
			subquery1.addSelectColumn(new Column("PatchDependencies","PATCHID",PatchIDColumnAlias));			
			
			SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));			
			subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",PatchIDColumnAlias));
			subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",patchAndDependencyIdColumnAlias));
			
			UnionQuery unionQuery = new UnionQueryImpl(subquery1, subQuery2 , false);
			
			DerivedTable dt = new DerivedTable(unionTable,unionQuery);
			
			query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			
			// Collection patches join on D_PATCHID, and everything below keys on the derived
			// PATCHID, so dependencies are filtered and counted like the patches themselves.
			Join join1 = new Join(Table.getTable("CollectionToPatch"),dt, new String[] {"PATCHID"}, new String[]{"D_PATCHID"},Join.INNER_JOIN);
			
			query.addJoin(join1);
			
			//join to customer and summary level status tables
			Criteria capsJoinCrit1 = new Criteria( Column.getColumn(dt.getTableAlias(), "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			Criteria capsJoinCrit2 = new Criteria( Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), 
					PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL);
			
			Join join = new Join(dt.getTableAlias(),"ScopeAffPatchStatus", capsJoinCrit1.and(capsJoinCrit2), Join.LEFT_JOIN );
			query.addJoin(join);
			
			Criteria cpsJoinCrit1 = new Criteria( Column.getColumn(dt.getTableAlias(), "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			Criteria cpsJoinCrit2 = new Criteria( Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), 
					customerId, QueryConstants.EQUAL);
			
			Join join2 = new Join(dt.getTableAlias(),"CustomerPatchStatus", cpsJoinCrit1.and(cpsJoinCrit2), Join.LEFT_JOIN );
			query.addJoin(join2);
			
			query.addJoin(new Join(dt.getTableAlias(),"Patch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
			query.addJoin(new Join(dt.getTableAlias(),"PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));

			String tableName = "PatchStoreLocation";
			Boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
			if(isDirectDownloadEnabled){
				tableName = "BODownloadStatus";
			}
			
			// As an inner join, this drops patches whose store or download row has a status
			// outside the IN list.
			Criteria pslJoinCrit1 = new Criteria( Column.getColumn(dt.getTableAlias(), "PATCHID"), Column.getColumn(tableName, "PATCHID"), QueryConstants.EQUAL);
			Criteria pslJoinCrit2 = new Criteria( Column.getColumn(tableName, "STATUS_ID"), 
					new Integer[]{223, 246, 224}, QueryConstants.IN);
			
			 Join join3 = new Join(dt.getTableAlias(), tableName, pslJoinCrit1.and(pslJoinCrit2), Join.INNER_JOIN);
			 query.addJoin(join3);
			
			Criteria cpsStatuCrit;
			
			// With manual approval on, only patches with no matching CustomerPatchStatus row (null
			// after the left join) are counted. Otherwise only rows whose STATUS_ID is -1 are
			// counted.
			if(isManualApprovedEnabled){
				cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), (Object)(null), QueryConstants.EQUAL);
			}else{
				cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), -1, QueryConstants.EQUAL);
			}
			
			Criteria collIdCrit = new Criteria(Column.getColumn("CollectionToPatch","COLLECTION_ID"), collId, QueryConstants.EQUAL);
			
			Criteria supersedeCrit=null;
			
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
				Join patchDetailsJoin = new Join("Patch","PatchDetails",new String[] {"PATCHID"}, new String[]{"PATCHID"},Join.INNER_JOIN);
				query.addJoin(patchDetailsJoin);
				supersedeCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
			}else{
				supersedeCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), 0, QueryConstants.EQUAL);
			}
			// Collection id, approval status and the supersede rule must all hold.
			query.setCriteria((cpsStatuCrit.and(collIdCrit)).and(supersedeCrit));
			Column selCol1 = new Column(dt.getTableAlias(),patchAndDependencyIdColumnAlias);
			selCol1 = selCol1.count();
			
			query.addSelectColumn(new Column(tableName, "STATUS_ID"));			
			query.addSelectColumn(selCol1);
			selCol1 = selCol1.distinct();
			query.addGroupByColumn(new Column(tableName, "STATUS_ID"));			
			
			// Direct download status is kept per branch office, so counts are limited to the test
			// group's remote offices and grouped by office as well.
			if(isDirectDownloadEnabled){
				ArrayList remoteOfficeList = TestGroupUtil.getROsForTestGroup(collId);
				Criteria crit = new Criteria(Column.getColumn(tableName, "BRANCH_OFFICE_ID"),remoteOfficeList.toArray(),QueryConstants.IN);
				crit = crit.and(query.getCriteria());
				query.setCriteria(crit);
				query.addSelectColumn(new Column(tableName, "BRANCH_OFFICE_ID"));			
				query.addGroupByColumn(new Column(tableName, "BRANCH_OFFICE_ID"));
			}
			
			String queryStr = RelationalAPI.getInstance().getSelectSQL(query);
			logger.log(Level.INFO,"Query for getting the download pending count in testgroup is ",(Object)queryStr);
			
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			// Rows for one status are summed into a single key because grouping may also split
			// them by BRANCH_OFFICE_ID. For example, status 223 with counts 2 and 3 gives
			// DLOAD_FAIL 5. Keys are absent when no row matches, and the object is empty on
			// failure.
			while (ds.next()) {
				Integer status = (Integer) ds.getValue(1);
				Integer count = (Integer) ds.getValue(2);
				if (status != null && status==221) {
					if (jobj.has("DLOAD_SUCCESS")) {
						count += (Integer) jobj.get("DLOAD_SUCCESS");
					}
					jobj.put("DLOAD_SUCCESS", count);
				} else if (status != null && (status==223 || status==246 || status==224)) {
					if (jobj.has("DLOAD_FAIL")) {
						count += (Integer) jobj.get("DLOAD_FAIL");
					}
					jobj.put("DLOAD_FAIL", count);
				}
					
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception Occured ",e);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception Occured ", e);
			}
		}
		return jobj;
	}
}
