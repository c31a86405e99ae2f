/*
 * Supplies the data behind the inventory dashboard charts. getChartProps returns a localized title
 * and axis labels for each named chart. getGraphValues returns a map of names to counts for the
 * summary graphs. getGraphColumnsWithValues returns an ordered list of GraphEntry objects. For the
 * filtered charts it first reads the branch, domain and custom-group filters from the request,
 * where "all" means no filter, and then hands them to a query helper. Most helpers join
 * ManagedComputer, Resource and the inventory tables, limit the rows to the given customers and,
 * for technicians who do not manage every computer, to their UserResourceMapping rows. Each result
 * row becomes a colored entry, sometimes with a drill-down link. Graph names not handled here go
 * to GraphDataProducer.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.activedir.ADDataProvider;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvFileScanUtil;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.admin.dpo.DPODashboardUtil;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class InvGraphDataProducerImpl extends GraphDataProducer {
    
    /**
     * Only the two Windows 11 helpers log through this logger, using SyMLogger; the other methods
     * print stack traces instead.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Class name passed to SyMLogger.error together with the calling method's name.
     */
    private static String sourceClass = "InvGraphDataProducerImpl";
    
    @Override
    public HashMap<String,String> getChartProps(String name, HashMap parameterMap) throws Exception{
        HashMap<String,String> chartProps =null;
        if(name.equalsIgnoreCase("computer_by_manufacturer")){
            chartProps = new HashMap<>();
            chartProps.put("title", I18N.getMsg("dc.inv.rep.COMPUTERS_BY_MANU"));
            chartProps.put("xaxislabel", I18N.getMsg("dc.wc.inv.common.Computer_Manufacturer"));
            chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_COMPUTERS"));
        } else if(name.equalsIgnoreCase("computer_by_age")){
            chartProps = new HashMap<>();
            chartProps.put("title", I18N.getMsg("dc.inv.rep.COMPUTERS_BY_AGE"));
            chartProps.put("xaxislabel", I18N.getMsg("dc.common.YEAR_OF_INSTALLATION"));
            chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_COMPUTERS"));
        } else if(name.equalsIgnoreCase("computer_by_os")){
            chartProps = new HashMap<>();
            chartProps.put("title", I18N.getMsg("dc.inv.rep.COMPUTERS_BY_OS"));
            chartProps.put("xaxislabel", I18N.getMsg("dc.common.OPERATING_SYSTEM"));
            chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_COMPUTERS"));
        } else if(name.equalsIgnoreCase("windows_11_compatibility")){
            chartProps = new HashMap<>();
            // The x axis here names the incompatible hardware categories built by
            // getWin11GraphEntries, and the y axis counts devices rather than computers.
            chartProps.put("title", I18N.getMsg("dc.inv.win11.not_supportable_devices"));
            chartProps.put("xaxislabel", I18N.getMsg("dc.inv.common.Incompatible"));
            chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_DEVICES"));
        } else if(name.equalsIgnoreCase("win_11_os")){
            chartProps = new HashMap<>();
            chartProps.put("title", I18N.getMsg("dc.inv.win11.supported_devices"));
            chartProps.put("xaxislabel", I18N.getMsg("dc.common.OPERATING_SYSTEM"));
            chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_DEVICES"));
        } else {
            chartProps = super.getChartProps(name, parameterMap);
        }
        return chartProps;
    }
    
    @Override
    public HashMap<String,Long> getGraphValues(String graphName,HashMap parameterMap){
        HashMap<String,Long> data = new HashMap<>();
        try{
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long technicianID = DMUserHandler.getLoginId();
            if(graphName.equalsIgnoreCase("computer_by_os")){
                    
                String domainName = (String) parameterMap.get("domain");
                String branch = (String) parameterMap.get("branch");
                String group = (String) parameterMap.get("group");
				Long branchID  = null;
				Long customGroupID  = null;
				// The literal "all" for domain, branch or group means no filter. Any other branch
				// or group value must parse as a long, or new Long throws NumberFormatException
				// and the method returns the still-empty map.
				if("all".equals(domainName)){
					domainName=null;
				}
				if("all".equals(branch)){
					branch=null;
				}
				if("all".equals(group)){
					group=null;
				}
				if(branch!=null){
					branchID =new Long(branch);
				}
				if(group!=null){
					customGroupID =new Long(group);
				}
				// Without a custom group the plain OS count query runs. With a group, a different
				// InvDBUtil method takes the group id, and its argument order puts the branch id
				// before the domain.
				if (customGroupID==null){
						data = InvDBUtil.getComputerByOSCount(domainName,branchID,customerID,technicianID);
				}else{
						data = InvDBUtil.getComputerCountByOSGraph(branchID,domainName,customGroupID,customerID,technicianID);
				}
            } else if(graphName.equalsIgnoreCase("computer_audit_summary")){
                    // Whether the technician manages all computers decides both the fallback
                    // database query and which stored summary the event-based path reads.
                    boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
                    String isEventSummary  = InvDBUtil.getInvParameter("EVENT_BASED_SUMMARY");
                    // Only the value "1", in any case, selects the event-based path. A null or any
                    // other value makes the summary come straight from the database.
                    boolean isNewFlow = (isEventSummary != null && isEventSummary.equalsIgnoreCase("1"));
                    if(!isNewFlow) {
                        data = InvDBUtil.getComputerAuditSummary(technicianID,customerID,isAdmin);
                    }
                    else {
                        Long techID = technicianID;
                        if(isAdmin)
                        {
                            // Technicians who manage all computers share one summary, stored under
                            // the id held in the Redis hash field "adminID". If that field is
                            // missing or not numeric, parseLong throws and the outer catch returns
                            // an empty map.
                            techID = Long.parseLong(ApiFactoryProvider.getRedisHashMap().get("adminID",2));
                        }
                        String techSummary = InvPostPopulationHandler.getStringFromRedisStorage(techID);
                        // Without a stored summary, all four keys are still filled with zero, so
                        // the chart always receives the full set of categories.
                        if(techSummary == null) {
                            data.put("scan_success",0L);
                            data.put("scan_failed", 0L);
                            data.put("not_scanned", 0L);
                            data.put("in_progress", 0L);
                        }else {
                            // stored as managed*success*failed*notScanned
                            String[] result = techSummary.split("\\*");
                            // The stored string needs at least four integer fields separated by
                            // "*". Fewer fields, or a field that does not parse, raises an
                            // exception that leaves data partly filled or empty.
                            int managedComputer = Integer.parseInt(result[0]);
                            int scanSuccessCnt = Integer.parseInt(result[1]);
                            int scanFailedCnt = Integer.parseInt(result[2]);
                            int scanNotDoneCnt = Integer.parseInt(result[3]);
                            // In progress is whatever remains of the managed total. For example,
                            // "100*60*10*20" gives 100 - (60 + 10 + 20) = 10 computers in
                            // progress.
                            int scanInProgress = managedComputer - (scanSuccessCnt + scanFailedCnt + scanNotDoneCnt);
                            data.put("scan_success", (long)scanSuccessCnt);
                            data.put("scan_failed", (long)scanFailedCnt);
                            data.put("not_scanned", (long)scanNotDoneCnt);
                            data.put("in_progress",(long) scanInProgress);
                        }
                    }
            }else if(graphName.equalsIgnoreCase("computer_by_memory")){
                    
                // The branch filter is read from branchID, and from branchOffice only when
                // branchID is absent. Domain and group use the same keys as computer_by_os.
                String branch = (String) parameterMap.get("branchID");
                if(branch == null)
                    branch = (String) parameterMap.get("branchOffice");

                String domain = (String) parameterMap.get("domain");
                String group = (String) parameterMap.get("group");
				Long branchID  = null;
				Long customGroupID  = null;
				if("all".equals(domain)){
					domain=null;
				}
				if("all".equals(branch)){
					branch=null;
				}
				if("all".equals(group)){
					group=null;
				}
				if(branch!=null){
					branchID =new Long(branch);
				}
				if(group!=null){
					customGroupID =new Long(group);
				}

                // The buckets are requested by codes 1 to 5. The keys written below pair code 1
                // with less_than_2_gb through code 5 with greater_than_32_gb. No customer id is
                // passed to these counts.
                long le2gb_Count = InvDBUtil.getComputerCountByMemory(1,branchID,domain,customGroupID,technicianID);
                long gt2gb_le8gb_Count = InvDBUtil.getComputerCountByMemory(2,branchID,domain,customGroupID,technicianID);
                long gt8gb_le16gb_Count = InvDBUtil.getComputerCountByMemory(3,branchID,domain,customGroupID,technicianID);
                long gt16gb_le32gb_Count = InvDBUtil.getComputerCountByMemory(4,branchID,domain,customGroupID,technicianID);
                long gt32gb_Count = InvDBUtil.getComputerCountByMemory(5,branchID,domain,customGroupID,technicianID);
                
                // TOTAL is the sum of the five bucket counts. For example, counts 3, 10, 5, 2 and
                // 0 give TOTAL 20.
                long total = le2gb_Count + gt2gb_le8gb_Count + gt8gb_le16gb_Count + gt16gb_le32gb_Count + gt32gb_Count;
                
                data.put("less_than_2_gb",le2gb_Count);
                data.put("2_gb_to_8_gb",gt2gb_le8gb_Count);
                data.put("8_gb_to_16_gb",gt8gb_le16gb_Count);
                data.put("16_gb_to_32_gb",gt16gb_le32gb_Count);
                data.put("greater_than_32_gb",gt32gb_Count);
                data.put("TOTAL",total);
                
            }else if(graphName.equalsIgnoreCase("ad_computer_report")){
                    
                String domainName = null;
                // parameterMap may be null for this graph. domainName then stays null and is
                // passed to ADDataProvider unchanged.
                if(parameterMap != null)
                domainName = (String)parameterMap.get("domainName");
                long totalCount = ADDataProvider.getComputerCount(domainName,null);
                // TOTAL keeps the unfiltered count. totalCount is reduced by each named category
                // so that what is left at the end becomes "other".
                long allOSCount = totalCount;
                data.put("TOTAL",allOSCount);
                
                long count = ADDataProvider.getComputerCount(domainName,"Windows 2000 Professional");
                data.put("windows_2000_pro",count);
                totalCount -= count;
                
                count = ADDataProvider.getComputerCount(domainName,"XP");
                data.put("windows_xp",count);
                totalCount -= count;

                count = ADDataProvider.getComputerCount(domainName,"Vista");
                data.put("windows_vista",count);
                totalCount -= count;
                
                count = ADDataProvider.getComputerCount(domainName,"Server");
                data.put("server",count);
                totalCount -= count;
                
                count = ADDataProvider.getComputerCount(domainName,"Windows 7");
                data.put("windows_7",count);
                totalCount -= count;

                count = ADDataProvider.getComputerCount(domainName,"Windows 8");
                data.put("windows_8",count);
                totalCount -= count;

                count = ADDataProvider.getComputerCount(domainName,"Windows 10");
                data.put("windows_10",count);
                totalCount -= count;
                
                count = ADDataProvider.getComputerCount(domainName,"Windows 11");
                data.put("windows_11",count);
                totalCount -= count;

                count = ADDataProvider.getComputerCount(domainName,"CentOS");
                data.put("CentOS",count);
                totalCount -= count;

                count = ADDataProvider.getComputerCount(domainName,"Ubuntu");
                data.put("Ubuntu",count);
                totalCount -= count;

                count = ADDataProvider.getComputerCount(domainName,"Fedora");
                data.put("Fedora",count);
                totalCount -= count;

                count = ADDataProvider.getComputerCount(domainName,"Mac OS X");
                data.put("Mac_OS_X",count);
                totalCount -= count;

                // Two placeholder OS values, "--" and "-", are added together into the single
                // unknown bucket.
                count = ADDataProvider.getComputerCount(domainName,"--");
                count += ADDataProvider.getComputerCount(domainName,"-");
                data.put("unknown",count);
                totalCount -= count;

                // For example, a total of 50 with named categories that add up to 45 leaves 5 in
                // other.
                data.put("other",totalCount);
            }else if(graphName.equalsIgnoreCase("computer_disk_usage")){
                // resourceID must be present. A missing key makes toString throw
                // NullPointerException, which the outer catch absorbs, returning an empty map.
                Long resourceID =  Long.parseLong(parameterMap.get("resourceID").toString());
                long usedSpace = 0L, freeSpace = 0L, totalSpace = 0L;
                List<Long> resourceIDS = new ArrayList<>();
                resourceIDS.add(resourceID);
                // Disk figures are fetched only when the current technician manages this resource.
                // Otherwise all three values are sent as zero.
                boolean isComputersManaged = InvUtil.checkIfResourceManaged(resourceIDS, technicianID);
                if(isComputersManaged) {
                    Hashtable diskInfo = new InvReportsUtil().getDiskInfo(resourceID);
                    
                    // The Hashtable values are cast to int and then widened to long, so
                    // getDiskInfo must store Integer values under usedSpace, freeSpace and
                    // totalSize. totalSize is sent to the chart as TOTAL.
                    usedSpace = (int)diskInfo.get("usedSpace"); freeSpace = (int)diskInfo.get("freeSpace"); totalSpace = (int)diskInfo.get("totalSize");
                }
                data.put("used_space",usedSpace);
                data.put("free_space",freeSpace);
                data.put("TOTAL",totalSpace);
            }else if(graphName.equalsIgnoreCase("antivirus_status_details")){
                // The map is replaced wholesale by DPODashboardUtil's result. parameterMap is not
                // used for this graph.
                data = DPODashboardUtil.getAntivirusStatus();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return data;
    }
    
    @Override
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception{
        LinkedList<GraphEntry> graphEntries = new LinkedList<>();
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomers();
        Long technicianID = DMUserHandler.getLoginId();
        if(graphName.equalsIgnoreCase("computer_by_manufacturer") || graphName.equalsIgnoreCase("computer_by_age") || graphName.equalsIgnoreCase("computer_by_os") || graphName.equalsIgnoreCase("win_11_os")){
                
            // Here the group filter is read from customGroup. The branch is read from branch, with
            // branchOffice as the fallback, so the keys differ from those used in getGraphValues.
            String branch  = (String) parameterMap.get("branch");
            if(branch == null)
                branch = (String) parameterMap.get("branchOffice");

            String domain = (String) parameterMap.get("domain");
            String group = (String) parameterMap.get("customGroup");
            Long branchID  = null;
            Long customGroupID  = null;

            if("all".equals(domain)){
                domain=null;
            }
            if("all".equals(branch)){
                branch=null;
            }
            if("all".equals(group)){
                group=null;
            }
            if(branch != null){
                branchID = new Long(branch);
            }
            if(group != null){
                customGroupID = new Long(group);
            }
            if(graphName.equalsIgnoreCase("computer_by_manufacturer")){
                graphEntries = getComputerCountByManufacturer(branchID, domain, customGroupID,technicianID,customerIDs);
            } else if(graphName.equalsIgnoreCase("computer_by_age")){
                graphEntries = getComputerByAge(branchID, domain, customGroupID,technicianID,customerIDs);
            } else if(graphName.equalsIgnoreCase("computer_by_os")){
                graphEntries = getComputerByOSCount(branchID, domain, customGroupID,customerIDs,technicianID); 
            } else if(graphName.equalsIgnoreCase("win_11_os")){
                // win_11_os receives the raw branch string rather than the parsed id, and it
                // ignores the custom-group filter.
                graphEntries = getWin11CompOSCount(domain, branch, customerIDs, technicianID);
            }
        }else if(graphName.equalsIgnoreCase("computer_file_type_info")){
            Long resourceID =  Long.parseLong(parameterMap.get("resourceID").toString());
            String logicalDrive =  (String)parameterMap.get("logicalDrive");
            List<Long> resourceIDS = new ArrayList<>();
            resourceIDS.add(resourceID);
            // A technician who does not manage the resource gets an empty list. logicalDrive is
            // null when the key is absent and is passed on as is.
            boolean isComputersManaged = InvUtil.checkIfResourceManaged(resourceIDS, technicianID);
            if(isComputersManaged) {
                InvFileScanUtil ifsc = new InvFileScanUtil();
                graphEntries = ifsc.getComputerFileTypeInfoGraphEntries(resourceID, logicalDrive);
            }
        } else if(graphName.equalsIgnoreCase("windows_11_compatibility")){
            // Zero, the default when the key is absent, asks for all five hardware categories.
            // Values 1 to 5 ask for a single category.
            int inCompatibleHW = 0;
            if(parameterMap.containsKey("inCompatibleHW")) {
                inCompatibleHW = Integer.parseInt(parameterMap.get("inCompatibleHW").toString());
            }
            graphEntries = getWin11GraphEntries(inCompatibleHW);
        } else {
            graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
        }
        return graphEntries ;
    }
    
    public LinkedList<GraphEntry> getComputerByAge(Long branchID, String domain, Long customGroupID, Long technicianID,Long[] customerIDs){
        // Counts managed computers per BIOS year of installation, in ascending year order. On any
        // failure it returns the entries built so far, possibly none.
        LinkedList<GraphEntry> compByAge = new LinkedList<>();
        SelectQuery selectQuery = null;
        Connection conn = null;
        DataSet ds = null;
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        try{
            selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            // The inner joins down to InvBios count only managed computers that have inventory,
            // component and BIOS rows.
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "InvComputer", new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvComputer","InvComponent",new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvComponent","InvBios",new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
            // The UserResourceMapping join must be added whenever the LOGIN_ID criteria below is
            // added, because that criteria refers to a column of this table.
            if (technicianID != null && !isAdmin) {
                selectQuery.addJoin(new Join("Resource","UserResourceMapping",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            }
            if (branchID != null) {
                // The branch and group tables are left-joined, but the equality criteria added
                // below on their columns discard unmatched rows, so only members of the branch or
                // group are counted.
                selectQuery.addJoin(new Join("Resource","BranchMemberResourceRel",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            }
            if (customGroupID != null) {
                selectQuery.addJoin(new Join("Resource","CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.LEFT_JOIN));
            }

            Column year = Column.getColumn("InvBios", "YEAR_OF_INSTALLATION");
            Column compCount = new Column("InvComputer","COMPUTER_ID").count();
            selectQuery.addSelectColumn(year);
            selectQuery.addSelectColumn(compCount);
            selectQuery.setCriteria(SoMUtil.getInstance().getScopeCriteria());
            List groupColList = new ArrayList();
            groupColList.add(year);
    		GroupByClause  groupByClause = new GroupByClause(groupColList);
    		selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSortColumn(new SortColumn(year,true));

            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
            // Limits rows to resources that belong to any of the given customer ids.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIDs, QueryConstants.IN));
            if (technicianID != null && !isAdmin) {
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            }		
            if (domain != null) {
                Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
                criteria = criteria.and(domainCrit);
            }		
            if (branchID != null) {
                Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), (Object) branchID, QueryConstants.EQUAL);
                criteria = criteria.and(branchCrit);
            }

            if (customGroupID != null) {
                Criteria groupCrit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), (Object) customGroupID, QueryConstants.EQUAL);
                criteria = criteria.and(groupCrit);
            }

            selectQuery.setCriteria(criteria);      
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            long total = 0l;
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            // Column 1 holds the year and column 2 the count. The count is cast to Integer, so any
            // other numeric type raises ClassCastException and ends the loop with the entries
            // added so far.
            while(ds.next()){
                String yearOfinstln = ds.getValue(1).toString();
                long count = ((Integer) ds.getValue(2)).intValue();
                total += count;
                GraphEntry gEntry=new GraphEntry();
                gEntry.setName(yearOfinstln);
                gEntry.setLabel(yearOfinstln);
                gEntry.setValue(count);
                // The year is appended as-is as the year parameter of the drill-down link.
                gEntry.setActionLink("/webclient#/uems/reports/inventory/reports/1114?year="+yearOfinstln);
                // Colors follow row position, so the earliest year gets color 0, the next gets
                // color 1, and so on.
                gEntry.setColor(util.getColorFromColorMap(index++));				
                compByAge.add(gEntry);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if(ds != null)
                    ds.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                if(conn != null)
                    conn.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return compByAge;
    }
    
    public LinkedList<GraphEntry> getComputerCountByManufacturer(Long branchID, String domain, Long customGroupID,Long technicianID, Long[] customerIDs){		
        // Uses the same customer, technician, domain, branch and group filtering as
        // getComputerByAge, but groups by manufacturer name and adds no sort column. Entry order
        // is whatever the database returns.
        LinkedList<GraphEntry> compManCountHash = new LinkedList<>();	
        Connection conn = null;
        DataSet ds = null;
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "InvComputer", new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            // The inner join to InvManufacturer leaves out computers that have no manufacturer
            // row.
            selectQuery.addJoin(new Join("InvComputer","InvManufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.INNER_JOIN));

            if(technicianID!=null && !isAdmin){
                selectQuery.addJoin(new Join("Resource","UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            }
            if(branchID  != null){
                selectQuery.addJoin(new Join("Resource","BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            }
            if(customGroupID!=null){
                selectQuery.addJoin(new Join("Resource","CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.LEFT_JOIN));
            }

            Column manufacturer = Column.getColumn("InvManufacturer", "MANUFACTURER_NAME");
            Column compCount = new Column("InvComputer","COMPUTER_ID").count();
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIDs, QueryConstants.IN));
            if(technicianID!=null && !isAdmin){
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),technicianID,QueryConstants.EQUAL));		
            }

            selectQuery.addSelectColumn(manufacturer);
            selectQuery.addSelectColumn(compCount);
            List groupColList = new ArrayList();
            groupColList.add(manufacturer);
            GroupByClause  groupByClause = new GroupByClause(groupColList);
            selectQuery.setGroupByClause(groupByClause);

            if(domain != null){
                Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain,QueryConstants.EQUAL);
                criteria = criteria.and(domainCrit);
            }
            if(customGroupID!=null){
                Criteria groupCrit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), (Object)customGroupID,QueryConstants.EQUAL);
                criteria = criteria.and(groupCrit);
            }

            if(branchID != null){
                Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), (Object)branchID,QueryConstants.EQUAL);
                criteria = criteria.and(branchCrit);		
            }
            selectQuery.setCriteria(criteria);		
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery,conn);
            long total=0l;
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            while(ds.next()){
                // The manufacturer name serves as the entry name, the label and the manufacturer
                // parameter of the drill-down link.
                String manufact = (String)ds.getValue(1);
                long count = ((Integer) ds.getValue(2)).intValue();
                total += count;
                GraphEntry gEntry=new GraphEntry();
                gEntry.setName(manufact);
                gEntry.setLabel(manufact);
                gEntry.setValue(count);
                gEntry.setColor(util.getColorFromColorMap(index++));
                gEntry.setActionLink("/webclient#/uems/reports/inventory/reports/1111?manufacturer="+manufact);
                compManCountHash.add(gEntry);
            }
        }catch(Exception exp){
            exp.printStackTrace();
        }finally{
            // The DataSet and connection are closed in separate try blocks so that one failed
            // close does not skip the other.
            try{
                if(ds != null)
                    ds.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                conn.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return compManCountHash;	
    }
    
    public LinkedList<GraphEntry> getComputerByOSCount(Long branchID, String domain, Long customGroupID, Long[] customerIDs, Long technicianID){
        // Turns the OS count map from InvDBUtil into chart entries. Drill-down links are attached
        // only for users who hold the Inventory_Read or Report_Read role.
        LinkedList<GraphEntry> computerByOSEntries = new LinkedList();
        // Report_Read is checked only when Inventory_Read is missing. Either role is enough to get
        // the links.
        boolean isInvUser = DMUserHandler.isUserInRole(technicianID, "Inventory_Read");
        if(!isInvUser) {
            isInvUser = DMUserHandler.isUserInRole(technicianID, "Report_Read");
        }
        try{
            HashMap graphData;
            if (customGroupID==null){
                graphData = InvDBUtil.getComputerByOSCount(domain,branchID ,customerIDs,technicianID);
            }else{
                // With a custom group, only the first customer id is passed. An empty array throws
                // ArrayIndexOutOfBoundsException, which is caught below and yields an empty list.
                graphData = InvDBUtil.getComputerCountByOSGraph(branchID ,domain,customGroupID,customerIDs[0],technicianID);
            }
            int summaryCnt = 0;
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            // Entries follow the key iteration order of the returned map.
            ArrayList<String> osList = new ArrayList(graphData.keySet());
            for(int i=0; i < osList.size();i++){
                String osName = osList.get(i);
                // Each value goes through toString and Integer.valueOf, so any numeric type works
                // as long as its text is a whole number that fits in an int.
                int osCount = Integer.valueOf(graphData.get(osName).toString());
                // Zero counts and the total key, in any case, are skipped. For example, {A=4, B=0,
                // TOTAL=4} yields a single entry for A. The color index advances only for kept
                // entries, so colors run 0, 1, 2 without gaps.
                if(osCount > 0 && !osName.equalsIgnoreCase("total")){
                    summaryCnt = summaryCnt + osCount;
                    GraphEntry gEntry = new GraphEntry();
                    gEntry.setName(osName);
                    gEntry.setLabel(osName);
                    gEntry.setValue(Long.valueOf(String.valueOf(osCount)));
                    gEntry.setColor(util.getColorFromColorMap(index++));
                    if(isInvUser) {
                        gEntry.setActionLink("/webclient#/uems/reports/inventory/reports/1110?osName="+osName);
                    }
                    computerByOSEntries.add(gEntry);	
                }
            }
        }catch(Exception exp){
            exp.printStackTrace();
        }
        return computerByOSEntries;
    }

    public LinkedList<GraphEntry> getWin11GraphEntries(int inCompatibleHW) {
        // With 0, builds five entries in a fixed order with colors 0 to 4. With k from 1 to 5,
        // builds one entry for category k, colored k-1, which is the same color it has in the full
        // chart. Any other value goes outside hwNames; the exception is logged and an empty list
        // is returned.
        String sourceMethod = "getWin11GraphEntries";
        LinkedList<GraphEntry> win11GraphEntries = new LinkedList<>();
        // Insertion order is kept, so the entries come out in the order the categories are put
        // into the map.
        LinkedHashMap<String, Long> win11Data = new LinkedHashMap<>();
        // This order must match codes 1 to 5 passed to getWindows11NonCompatibilityCount below,
        // because single-category mode looks up the label at index code minus 1.
        String[] hwNames = new String[] {"dc.inv.win11.ram","dc.inv.win11.total_disk_space","dc.inv.win11.tpm_version","dc.inv.win11.firmware_type","dc.inv.win11.processor"};
        try {
            if(inCompatibleHW == 0) {
                win11Data.put(I18N.getMsg("dc.inv.win11.ram"),InvDBUtil.getWindows11NonCompatibilityCount(1));
                win11Data.put(I18N.getMsg("dc.inv.win11.total_disk_space"),InvDBUtil.getWindows11NonCompatibilityCount(2));
                win11Data.put(I18N.getMsg("dc.inv.win11.tpm_version"),InvDBUtil.getWindows11NonCompatibilityCount(3));
                win11Data.put(I18N.getMsg("dc.inv.win11.firmware_type"),InvDBUtil.getWindows11NonCompatibilityCount(4));
                win11Data.put(I18N.getMsg("dc.inv.win11.processor"),InvDBUtil.getWindows11NonCompatibilityCount(5));
            }else {
                // For example, inCompatibleHW 3 picks hwNames[2] and asks for the count with code
                // 3.
                int index = inCompatibleHW - 1;
                win11Data.put(I18N.getMsg(hwNames[index]),InvDBUtil.getWindows11NonCompatibilityCount(inCompatibleHW));
            }
            GraphUtil util = GraphUtil.getInstance();
            ArrayList<String> win11Values = new ArrayList(win11Data.keySet());
            for(int i=0; i < win11Values.size();i++){
                String hwName = win11Values.get(i);
                long machineCount = win11Data.get(hwName);
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName(hwName);
                gEntry.setLabel(hwName);
                gEntry.setValue(machineCount);
                if(inCompatibleHW == 0) {
                    gEntry.setColor(util.getColorFromColorMap(i));
                }else {
                    gEntry.setColor(util.getColorFromColorMap(inCompatibleHW - 1));
                }
                win11GraphEntries.add(gEntry);
            }
        }catch(Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating graph for Windows 11 compatibility report", e);
        }
        return win11GraphEntries;
    }

    public LinkedList<GraphEntry> getWin11CompOSCount(String domain, String branch, Long[] customerIDs, Long technicianID) {
        // Filters the Windows 11 OS count map the same way getComputerByOSCount does, dropping
        // zero counts and the total key. It sets no drill-down links, applies no group filter, and
        // logs failures through SyMLogger.
        LinkedList<GraphEntry> win11CompOSCount = new LinkedList<>();
        String sourceMethod = "getWin11CompOSCount";
        try {
            HashMap graphData = InvDBUtil.getWin11CompOSCount(domain, branch, customerIDs, technicianID);
            int summaryCnt = 0;
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            ArrayList<String> osList = new ArrayList(graphData.keySet());
            for(int i=0; i < osList.size();i++){
                String osName = osList.get(i);
                int osCount = Integer.valueOf(graphData.get(osName).toString());
                // Zero counts and the total key are skipped. Colors are numbered only over the
                // entries that are kept.
                if(osCount > 0 && !osName.equalsIgnoreCase("total")){
                    summaryCnt = summaryCnt + osCount;
                    GraphEntry gEntry = new GraphEntry();
                    gEntry.setName(osName);
                    gEntry.setLabel(osName);
                    gEntry.setValue(Long.valueOf(String.valueOf(osCount)));
                    gEntry.setColor(util.getColorFromColorMap(index++));
                    win11CompOSCount.add(gEntry);
                }
            }
        }catch(Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating graph data for Windows 11 compatible device graph",e);
        }
        return win11CompOSCount;
    }
}
