package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.EolSystemsViewFilterHandler;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class PatchConfigUtil {

        // Builds the scan status graph data: applies the filter criteria and joins to a query
        // and counts the managed computers in each scan status.
        public HashMap<String, Long> updateScanSystemGraphByFilters(java.util.List dcViewFilterCriteriaList) throws Exception{
                HashMap<String, Long> scanSystemGraphData = new HashMap<String, Long>();
                long scan_success_count = 0;
                long scan_failed_count = 0;
                long not_scanned_count = 0;
                long scan_inprogress_count = 0;
                long totalCount = 0;
                SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                Join join1 = new Join("ManagedComputer","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                // A left join keeps computers that have no scan status row. Their SCAN_STATUS_ID
                // comes back null and is counted as not scanned. An inner join would drop them
                // from every count.
                Join join2 = new Join("ManagedComputer","PatchClientScanStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                Join join3 = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
                // The inner join to Resource is what the customer criteria filters on, so every
                // counted computer belongs to the current customer.
                Join custJoin = new Join("Computer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Join custFieldsJoin = new Join("ManagedComputer", "ManagedComputerCustomFields", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                query.addJoin(join1);
                query.addJoin(join2);
                query.addJoin(join3);
                query.addJoin(custJoin);
                query.addJoin(custFieldsJoin);
                Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);

                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                // Users without the All_Managed_Computer role are limited by an inner join to the
                // computers mapped to their login in UserResourceMapping.
                if(!isAdmin) {
                    Join urmJoin = new Join("ManagedComputer","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                    query.addJoin(urmJoin);
                    Criteria urmCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                    crit = crit.and(urmCriteria);
                }

                long customer_id = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object) Long.valueOf(customer_id), QueryConstants.EQUAL);
                crit = crit.and(custCriteria);

                // With an empty list, only the base managed, user and customer criteria apply.
                for(int i=0; i < dcViewFilterCriteriaList.size(); i ++){
                DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria)dcViewFilterCriteriaList.get(i);
                JSONObject columnDetails  = new JSONObject();
                String columnID          = dcViewFilterCriteria.getColumnID().toString();
                // Each filter needs a non-null column ID that has known details. With an empty
                // JSONObject, the get calls below throw JSONException.
                if (columnID != null && (columnID != "")) {
                    columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
                }
                
                String col_type          = columnDetails.get("dataType").toString();
                String tableName         = columnDetails.get("tableName").toString();
                String columnName        = columnDetails.get("columnName").toString();
                String condition         = dcViewFilterCriteria.getLogicalOperator();
                boolean isJoinPresent    = true; 
                Criteria c = null;
                String tableFromQuery;
                // Matching is by the referenced alias of joins already on the query. If the
                // filter's table is already joined, only the criteria is built, and isJoinPresent
                // is cleared so no second join is added below.
                for(Iterator it = query.getJoins().iterator(); it.hasNext();) {
                    Join join                = (Join)it.next();
                    tableFromQuery           = join.getReferencedTableAlias();
                    if(tableFromQuery.equalsIgnoreCase(tableName)){
                        String value = null;
                        String valueTemp="";
                        List listValue = dcViewFilterCriteria.getSearchValue();
                        if(listValue != null && !listValue.isEmpty()){
                            value = (String)listValue.get(0);
                            // "between" uses the first two search values as the bounds. Any extra
                            // values are ignored.
                            if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")){
                                valueTemp = (String)listValue.get(1);
                            }else{
                                // For anything but "between", all search values are joined with
                                // "$@$" into one string. The 229 check below is a substring test
                                // on that string.
                                value = (String)listValue.stream().collect(Collectors.joining("$@$"));
                            }
                        }
                        // The criteria itself comes from addCriteria. The value read above is used
                        // only for the 229 test.
                        c = this.addCriteria(dcViewFilterCriteria);
                        // 229 is the "not scanned" status; such computers may have no scan status row
                        if ((value != null) && (value.contains(String.valueOf(229)))) {
                        Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), null, QueryConstants.EQUAL);
                        c = c.or(criteria);
                        }
                        isJoinPresent = false;
                        break;
                    }
                }
                
                // A new join is added only for the table and column pairs listed here. For any
                // other table that is not already joined, c stays null when it is combined below.
                if(isJoinPresent){
                    if((columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME") ) &&(tableName.equalsIgnoreCase("BranchOfficeDetails"))){
                        Join join4 = new Join("ManagedComputer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                        query.addJoin(join4);
                        Join join4_1 = new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN);
                        query.addJoin(join4_1);
                     c = this.addCriteria(dcViewFilterCriteria);
                    } else if (columnName.equalsIgnoreCase("DOMAIN_NETBIOS_NAME") && tableName.equalsIgnoreCase("Resource")) {
                        Join domainJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        query.addJoin(domainJoin);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if(columnName.equalsIgnoreCase("GROUP_RESOURCE_ID") && (tableName.equalsIgnoreCase("CustomGroupMemberRel"))){
                        Join join5 = new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);    
                        query.addJoin(join5);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }
                    else if((tableName.equalsIgnoreCase("CustomGroupMemberRel_Alias"))){
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if(columnName.equalsIgnoreCase("HEALTH_STATUS") && (tableName.equalsIgnoreCase("PMResHealthStatus"))){
                        Join join5 = new Join("ManagedComputer","PMResHealthStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);	
                        query.addJoin(join5);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("STATUS") && (tableName.equalsIgnoreCase("ResourceLiveStatus"))){
                        Join join6 = new Join("ManagedComputer","ResourceLiveStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);	
                        query.addJoin(join6);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("OS_PLATFORM_ID") && (tableName.equalsIgnoreCase("OSPlatformType"))) {
                        Join join7 = new Join("Computer", "OSPlatformType", new String[] { "OS_PLATFORM" },new String[] { "OS_PLATFORM_ID" }, Join.INNER_JOIN);
                        query.addJoin(join7);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("OS_NAME") && (tableName.equalsIgnoreCase("PatchMgmtOSInfo")) || (columnName.equalsIgnoreCase("SERVICE_PACK")) && (tableName.equalsIgnoreCase("PatchMgmtOSInfo"))) {
                        Join join8 = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                        query.addJoin(join8);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("LAST_BOOTUP_TIME") && (tableName.equalsIgnoreCase("AgentContact")) || (columnName.equalsIgnoreCase("LAST_CONTACT_TIME")) && (tableName.equalsIgnoreCase("AgentContact"))) {
                        Join join9 = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                        query.addJoin(join9);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }
                }

                // Computer is always joined, so the loop above has already set c for this column.
                // The EoL criteria are combined onto it: OR'ed across values for "equal", AND'ed
                // with the flag false otherwise.
                if ((columnName.equalsIgnoreCase("OS_NAME") && (tableName.equalsIgnoreCase("Computer")))){
                    EolSystemsViewFilterHandler eolSystem = new EolSystemsViewFilterHandler();
                    HashMap<String,String> criteriaHashMap = new HashMap<String,String>()
                    {{ put("0", "windows_10");put("1", "legacy"); put("2","windows_11"); }};
                    String comparator = dcViewFilterCriteria.getComparator();
                    List searchValue = dcViewFilterCriteria.getSearchValue();
                        if("OS_NAME".equalsIgnoreCase((String) columnDetails.get("columnName"))) {
                            if(comparator.equalsIgnoreCase("equal")){
                                for (Object search: searchValue) {
                                   if(c == null){
                                       c = EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),true);
                                   }else {
                                       c = c.or(EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),true));
                                   }
                                }
                            }else{
                                for (Object search : searchValue) {
                                    if(c == null){
                                        c = EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),false);
                                    }else{
                                        c = c.and(EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),false));
                                    }
                                }
                            }
                    }
                }
                // Each filter is folded into the running criteria in list order, so grouping is
                // left to right. For filters f1 "and", then f2 "or", the result is (base AND f1)
                // OR f2.
                if((condition.trim()).equalsIgnoreCase("and")){
                    crit = crit.and(c);
                }else{
                    crit = crit.or(c);
                }
            }
            // This runs once, on the fully combined criteria, after every filter has been added.
            crit = PatchUtil.getInstance().setLinuxCriteria(crit);
            query.setCriteria(crit);
            // Select order matters: column 1 is the per-group count and column 2 is the status ID
            // read below. There is one row per distinct SCAN_STATUS_ID, including a null group.
            query.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID").count());
	    query.addSelectColumn(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"));
            query.addGroupByColumn(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"));


            // The data set and connection are closed in finally, whether the query succeeds or
            // throws.
            Connection conn = null;
            DataSet ds=null;
            try{
                    int count=0;
                    conn = RelationalAPI.getInstance().getConnection();
                    ds = RelationalAPI.getInstance().executeQuery(query, conn);
                  
                    while(ds!=null && ds.next())
                    {
                            // The count is read as an Integer and widened into the long buckets.
                            count = (Integer)ds.getValue(1);
                            Integer statusId1 = (Integer)ds.getValue(2);
                            // no scan status row counts as not scanned (229)
                            if(statusId1==null)
                            {
                                statusId1=229;
                            }
                            int statusId=statusId1.intValue();
                                    // 228 succeeded, 226 failed, 227 in progress, anything else not scanned
                                    if(statusId==228)
                                    {
                                            scan_success_count = count;
                                    }
                                    else if(statusId==226)
                                    {
                                            scan_failed_count = count;
                                    }
                                    else if(statusId==227)
                                    {
                                            scan_inprogress_count = count;
                                    }
                                    else 
                                    {
                                            // This bucket adds rather than assigns because both
                                            // the null group and any other status ID, 229
                                            // included, land here. For example, groups null=5 and
                                            // 229=3 give 8.
                                            not_scanned_count = not_scanned_count+count;
                                    }
                                }
			}
			catch(Exception e){
				// counts read so far are kept when the query fails
			}finally {
				if(ds!=null)
				{
					ds.close();
				}
				if(conn!=null)
				{
					conn.close();
				}
			}
		
		// TOTAL is the sum of the four buckets. Its value is therefore the number of computers
		// returned by the grouped query.
		totalCount =  scan_failed_count + scan_inprogress_count + scan_success_count + not_scanned_count ;
		
                scanSystemGraphData.put("scan_success", scan_success_count);
                scanSystemGraphData.put("scan_inprogress", scan_inprogress_count);
                scanSystemGraphData.put("scan_failed", scan_failed_count); 
                scanSystemGraphData.put("not_scanned", not_scanned_count);
                scanSystemGraphData.put("TOTAL", totalCount);

                return scanSystemGraphData;
        }

}
