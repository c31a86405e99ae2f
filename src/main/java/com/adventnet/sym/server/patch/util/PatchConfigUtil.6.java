package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class PatchConfigUtil {
	
		private static Logger logger = Logger.getLogger("PatchManagementLogger");
	
	public boolean isAVInstalled() throws Exception {
		String sourceClass = PatchConfigUtil.class.getSimpleName();
        String sourceMethod = "isAVInstalled";
		String avApplications = PatchUtil.getInstance().getPatchCrawlerParameter("AV_APPLICATIONS");
		// With no AV_APPLICATIONS parameter, no product counts as installed.
		if(avApplications == null){
			return false;
		}
		String[] avAppArray = avApplications.split(",");
		// Each comma-separated entry must be a plain integer with no spaces. A bad entry throws
		// NumberFormatException out of this method, because parsing happens before the try block.
		int[] avProdIds = Arrays.stream(avAppArray).mapToInt(Integer::parseInt).toArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
		Criteria crit = new Criteria(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"), avProdIds, 8);
		selectQuery.setCriteria(crit);
		Column productIdCol = Column.getColumn("ResourceToMSSoftware", "PRODUCTID");
		// Counts distinct product ids, so the query returns a single row. For example, with the
		// list "5,9" and product 5 found on three machines, the count is 1 and the method returns
		// true.
		productIdCol = productIdCol.distinct();
		productIdCol = productIdCol.count();
		selectQuery.addSelectColumn(productIdCol);
		Connection conn = null;
        DataSet ds = null;
        int recordCount = 0;
        RelationalAPI relapi = RelationalAPI.getInstance();

        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);

            while (ds.next()) {
                Object value = ds.getValue(1);
                if(value != null){
					recordCount = (Integer) value;
				}
            }

        } catch (Exception exp) {
            // A failed query is only logged, and the method then returns false. Only a failure
            // while closing raises SyMException 1001.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while executing query for av application count : ", exp);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (SQLException ex) {
                throw new SyMException(1001, "Exception occured while getting av application count", ex);
            }
        }
		return recordCount > 0;
	}
	
	public String supportedAVList() throws Exception {
		String avApp = "";
		String avApplications = PatchUtil.getInstance().getPatchCrawlerParameter("AV_APPLICATIONS");
		if(avApplications != null){
			String[] avAppArray = avApplications.split(",");
			for(int i = 0; i < avAppArray.length; i++){
				String productIdStr = avAppArray[i];
				Integer productId = Integer.parseInt(productIdStr);
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Product"));
				Column idColumns = Column.getColumn("Product", "PRODUCTID");
				Column nameColumns = Column.getColumn("Product", "NAME");
				selectQuery.addSelectColumn(idColumns);
				selectQuery.addSelectColumn(nameColumns);
				// Each id reads every Product id and name. The name for this id is then picked out
				// of that result.
				DataObject productDo = SyMUtil.getPersistence().get(selectQuery);
				String productName = EPMPatchUtil.getInstance().getProductNameFromDO(productDo, productId);
				// The first name gets no separator, so ids "12,40" give "name12, name40" in
				// parameter order. With no AV_APPLICATIONS parameter the result is the empty
				// string.
				if(avApp.equals("")){
					avApp = productName;
				} else {
					avApp += ", " + productName;
				}
			}		
		}
		return avApp;
	}
	
	/**
     * Patch health graph data for the given filter criteria.
     *
     * @param dcViewFilterCriteriaList filter criteria to apply
     * @return counts per health status, or null when every count is zero
     */
	public HashMap<String, Long> updateHealthGraphByFilters(List dcViewFilterCriteriaList) throws Exception{
        HashMap<String, Long> healthGraphData = new HashMap<String, Long>();
        // Counts are gathered as int from the Integer aggregate values and widened to Long only
        // when the map is filled.
        int hsysValue = 0, vsysValue = 0, hvsValue = 0, hnvValue = 0;
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Column c1 = new Column("Resource", "RESOURCE_ID");
            Column c2 = new Column("PMResHealthStatus", "HEALTH_STATUS");
            Table t1 = new Table("ManagedComputer");
            SelectQuery query1 = new SelectQueryImpl(t1);
            //Joins
            Criteria mainJoinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), 0);
            // Left joins keep computers that have no health-status row. These fall into the null
            // HEALTH_STATUS group and are counted as health not available.
            Join mainJoin = new Join("ManagedComputer", "Resource", mainJoinCriteria, Join.LEFT_JOIN);
            query1.addJoin(mainJoin);
            Criteria joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("PMResHealthStatus", "RESOURCE_ID"), 0);
            Join join1 = new Join("Resource", "PMResHealthStatus", joinCriteria, Join.LEFT_JOIN);
            query1.addJoin(join1);
            //Restricting to the resources mapped to the user unless the user manages all computers
            Long user = DMUserHandler.getLoginId("PatchMgmt");
            // Users without the All_Managed_Computer role see only resources mapped to their
            // login. The inner join drops every other computer.
            if (!DMUserHandler.isUserInRole(user, "All_Managed_Computer")) {
                Criteria joinc1 = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), user, 0);
                Criteria joinc3 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), 0);
                joinc1 = joinc1.and(joinc3);
                Join join2 = new Join("Resource", "UserResourceMapping", joinc1, Join.INNER_JOIN);
                query1.addJoin(join2);
            }
            //Adding Computer, OS family and custom field tables for the other filters
            Join computerJoin = new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            query1.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
            query1.addJoin(osFamilyJoin);
            Join customFieldsJoin = new Join("ManagedComputer", "ManagedComputerCustomFields", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            query1.addJoin(customFieldsJoin);

            //Criteria
            Criteria managedSysCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            managedSysCriteria = PatchUtil.getInstance().setLinuxCriteria(managedSysCriteria);
            Criteria mainCriteria = managedSysCriteria;
            Criteria filterCriteria = null;
            JSONObject columnDetails;     
            for (int i = 0; i < dcViewFilterCriteriaList.size(); i++) {
                boolean addJoin = true;
                Criteria c = null;
                DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria) dcViewFilterCriteriaList.get(i);
                columnDetails = new JSONObject();
                String columnID = dcViewFilterCriteria.getColumnID().toString();
                if(columnID != null && columnID != ""){
					columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
                }                          
             	// fails early when the column details lack a data type
             	columnDetails.get("dataType").toString();
 		        String tableName = columnDetails.get("tableName").toString();
				String columnName = columnDetails.get("columnName").toString();
                String logicalOperator = dcViewFilterCriteria.getLogicalOperator();

				// If an earlier join, including one added for a previous filter, already reaches
				// the filter's table, only the criterion is added. This keeps a second filter on
				// the same table from adding a duplicate join.
				for (Iterator it = query1.getJoins().iterator(); it.hasNext();) {
						Join join = (Join) it.next();
						String table = join.getReferencedTableAlias();
						if(table.equalsIgnoreCase(tableName)){
							c = addCriteria( dcViewFilterCriteria);
							addJoin = false;
							break;
						}
				}			
			   // Each branch adds the joins that lead from the base tables to the filter's table
			   // and then builds the criterion. A new filterable table needs its own branch here.
			   if(addJoin){
					if(columnName.equalsIgnoreCase("OS_PLATFORM_ID") && tableName.equalsIgnoreCase("OSPlatformType")){
						Join join3 = new Join("Computer", "OSPlatformType", new String[] {"OS_PLATFORM"}, new String[] { "OS_PLATFORM_ID"}, Join.LEFT_JOIN);
						query1.addJoin(join3);

 						c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("DOMAIN_NETBIOS_NAME") && tableName.equalsIgnoreCase("Resource")){
 							Join join4 = new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.INNER_JOIN);
							query1.addJoin(join4);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME") && tableName.equalsIgnoreCase("BranchOfficeDetails")){
							Join join5 = new Join("ManagedComputer", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join5);
							Join join4 = new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] { "BRANCH_OFFICE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join4);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("OS_NAME") && tableName.equalsIgnoreCase("PatchMgmtOSInfo")){
							Join join6 = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join6);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("STATUS") && tableName.equalsIgnoreCase("ResourceLiveStatus")){
							Join join7 = new Join("ManagedComputer", "ResourceLiveStatus", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join7);
								c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("LANGUAGEID") && tableName.equalsIgnoreCase("OSLanguage")){
							Join join8 = new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							Join join9 = new Join("PatchMgmtOSInfo", "OSLanguage", new String[] {"LANGUAGEID"}, new String[] { "LANGUAGEID"}, Join.LEFT_JOIN);
							query1.addJoin(join8);
							query1.addJoin(join9);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("SERVICE_PACK") && tableName.equalsIgnoreCase("PatchMgmtOSInfo")){
							Join join = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if((columnName.equalsIgnoreCase("DEPLOY_STATUS_ID") && tableName.equalsIgnoreCase("ResourceDeploymentStatus") )|| ( columnName.equalsIgnoreCase("LAST_PATCHED_TIME") && tableName.equalsIgnoreCase("ResourceDeploymentStatus"))) {
							Join join11 = new Join("Resource", "ResourceDeploymentStatus", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join11);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if((columnName.equalsIgnoreCase("LAST_BOOTUP_TIME") && tableName.equalsIgnoreCase("AgentContact")) || ( columnName.equalsIgnoreCase("LAST_CONTACT_TIME") && tableName.equalsIgnoreCase("AgentContact"))) {

							Join join5 = new Join("ManagedComputer", "AgentContact", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join5);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("LAST_SCAN_TIME") && tableName.equalsIgnoreCase("PatchClientScanStatus")){
							Join join12 = new Join("Resource", "PatchClientScanStatus", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join12);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("REBOOT_REQ_STATUS") && tableName.equalsIgnoreCase("ResourceToRebootDetails")){
							Join join13 = new Join("Resource", "ResourceToRebootDetails", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join13);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("NAME") && (tableName.equalsIgnoreCase("CustomResource") || tableName.equalsIgnoreCase("CustomResource_Alias"))  ){
							Join join14 = new Join("Resource", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] { "MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join14);
							// The second Resource join is aliased "CustomResource", the name
							// group-name filters use. It reaches the group's own row rather than
							// the member computer's row.
							Join join16 = new Join("CustomGroupMemberRel", "Resource" , new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"},"CustomGroupMemberRel", "CustomResource", Join.LEFT_JOIN);
							query1.addJoin(join16);
							c = addCriteria( dcViewFilterCriteria);
						
					}

				}	
				// The first filter's criterion seeds the combination and its logical operator is
				// not used. Later filters are folded in left to right with no precedence, so A, OR
				// B, AND C becomes (A or B) and C.
				if(i == 0){
				    filterCriteria = c;
				}else{
				    if(logicalOperator.trim().equalsIgnoreCase("and")){
					    filterCriteria = filterCriteria.and(c);
				    }else{
					    filterCriteria = filterCriteria.or(c);
				    }
				}	

            }
            // The managed-status and platform criteria always apply. The user's filters can only
            // narrow the result further.
            mainCriteria = mainCriteria.and(filterCriteria);
            query1.setCriteria(mainCriteria);
            query1.addSelectColumn(c2);
            // Counting distinct resource ids keeps a computer from being counted twice when
            // one-to-many joins, such as custom group membership, repeat its row.
            query1.addSelectColumn(c1.distinct().count());
            List groupList = new ArrayList();
            groupList.add(new Column("PMResHealthStatus", "HEALTH_STATUS"));
            GroupByClause gr = new GroupByClause(groupList);
            query1.setGroupByClause(gr);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query1, conn);
            while (dataSet.next()) {
                // Status values map as follows: null or 0 to not available, 1 to healthy, 2 to
                // vulnerable and 3 to highly vulnerable. Null and 0 form separate groups, so both
                // are added together. Any other value is ignored.
                Integer val = (Integer) dataSet.getValue(1);
                if (val == null || val.intValue() == 0) {
                    hnvValue = hnvValue + (Integer) dataSet.getValue(2);
                } else if (val.intValue() == 3) {
                    hvsValue = (Integer) dataSet.getValue(2);
                } else if (val.intValue() == 2) {
                    vsysValue = (Integer) dataSet.getValue(2);
                } else if (val.intValue() == 1) {
                    hsysValue = (Integer) dataSet.getValue(2);
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The method still returns whatever counts were read before
            // the failure, which is null if no row was read.
            logger.log(Level.INFO, "EXCEPTION:::::::::::::" + e);
            logger.log(Level.INFO, "Exception Occured ", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Occured ", e);
            }
        }
        // When all four counts are zero, whether from no matching computers or from a failed
        // query, callers get null instead of a map of zeros.
        if (Long.valueOf(hnvValue) <= 0 && Long.valueOf(hsysValue) <= 0 && Long.valueOf(vsysValue) <= 0 && Long.valueOf(hvsValue) <= 0) {
            return null;
        } else {
            healthGraphData.put("health_not_available", Long.valueOf(hnvValue));
            healthGraphData.put("healthy_systems", Long.valueOf(hsysValue));
            healthGraphData.put("vulnerable_systems", Long.valueOf(vsysValue));
            healthGraphData.put("highly_vulnerable_systems", Long.valueOf(hvsValue));
        }
        return healthGraphData;
    }
	
}
