package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Builds inventory summaries: recent software installs, the single complete-summary row,
 * per-branch and per-domain summary rows, domain lookups, and prohibited-software counts. Failures
 * are logged through the shared logger and never rethrown.
 */
public class InvSummaryGenerator {
    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");

    private static String sourceClass =  "InvSummaryGenerator";

    private static List getRecentSoftwareDetails(Long customerID, Long technicianID) {
        String sourceMethod = "getRecentSoftwareDetails";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails started");
        List recentSWDetails = new ArrayList();
        Connection conn = null;
        DataSet ds = null;

        try  {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
            // All five joins share the same join type and the same key layout:
            // InvComputer.COMPUTER_ID against each table's RESOURCE_ID or COMPUTER_ID. Only InvSW
            // hangs off InvSWInstalled instead.
            selectQuery.addJoin(new Join("InvComputer","ManagedComputer",new String[] {"COMPUTER_ID"},new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("InvComputer","UserResourceMapping",new String[] {"COMPUTER_ID"},new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("InvComputer","InvSWInstalled",new String[] {"COMPUTER_ID"},new String[] {"COMPUTER_ID"},2));
            selectQuery.addJoin(new Join("InvComputer","Resource",new String[] {"COMPUTER_ID"},new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("InvSWInstalled","InvSW",new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},2));

            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource","NAME"));
            Column installedDate = new Column("InvSWInstalled","INSTALLED_DATE");
            // The maximum install date is selected under an alias, so each software and computer
            // pair yields one row carrying its latest install date.
            Column installedDateMax = installedDate.maximum();
            installedDateMax.setColumnName("Installed_Date_Maximum");
            installedDateMax.setColumnAlias("Installed_Date_Maximum");
            selectQuery.addSelectColumn(installedDateMax);

            Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"), Long.valueOf("1"),  5);
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),customerID,0));
            selectQuery.setCriteria(criteria);

            // The group-by columns must match the non-aggregate select columns, otherwise the
            // database rejects the MAX in the select list.
            List groupColList = new ArrayList();
            groupColList.add(Column.getColumn("InvSW","SOFTWARE_ID"));
            groupColList.add(Column.getColumn("InvSW","SOFTWARE_NAME"));
            groupColList.add(Column.getColumn("Resource","NAME"));
            GroupByClause groupByClause = new GroupByClause(groupColList);
            selectQuery.setGroupByClause(groupByClause);

            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWInstalled","INSTALLED_DATE").maximum(),false);
            selectQuery.addSortColumn(sortColumn);
            // The range caps the result, so callers get only the top few rows of the date
            // ordering, not every installed software.
            Range range = new Range(1,5);
            selectQuery.setRange(range);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to recent sw installed : "+selectQuery);

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);

            // ds.getValue is indexed by select-column position: 1 SOFTWARE_ID, 3 Resource NAME, 4
            // the maximum install date. Adding, removing or reordering select columns above shifts
            // these indexes.
            while (ds.next()) {
                Long swID = (Long)ds.getValue(1);
                Long date = (Long)ds.getValue(4);
                String computerName = ds.getValue(3).toString();
                Hashtable recentSWHash = new Hashtable();
                recentSWHash.put("SOFTWARE_ID",swID);
                recentSWHash.put("INSTALLED_TIME",date);
                recentSWHash.put("INSTALLED_COMPUTER",computerName);
                recentSWDetails.add(recentSWHash);
            }

        }
        catch(QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        }
        catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        }
         finally {
            // A failure while closing is logged and swallowed, so the list is still returned.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                  ds.close();
                }
            }
            catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails ended returning "+recentSWDetails);
        return recentSWDetails;
    }
    /**
    * Populates the InvCompleteSummary table with the given counts, adding the row if it does not exist yet.
    * @param completeSummaryHash
    * A hashtable mapping column names to Integer counts.
    */
    private void populateCompleteSummaryTable(Hashtable completeSummaryHash)
    {
        String sourceMethod = "populateCompleteSummaryTable";
        try
        {
            // InvCompleteSummary is treated as a single-row table: all rows are fetched and only
            // the first is updated. If the table is empty, a new row is added.
            DataObject dobj = SyMUtil.getPersistence().get("InvCompleteSummary",(Criteria)null);
            boolean summaryExists = true;
            Row summaryRow = null;
            if(dobj.containsTable("InvCompleteSummary"))
            {
                summaryRow = dobj.getFirstRow("InvCompleteSummary");
            }
            if(summaryRow == null)
            {
                summaryExists = false;
                summaryRow = new Row("InvCompleteSummary");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary Row before updation : "+summaryRow);

            Enumeration keys = completeSummaryHash.keys();

            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                // Every value must be an Integer and every key a column of InvCompleteSummary.
                // Anything else throws before anything is written.
                Integer value = (Integer)completeSummaryHash.get(key);
                summaryRow.set(key,value);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary Row after updation : "+summaryRow);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary data object before updation : "+dobj);
            if(summaryExists)
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to update inventory complete summary info");
                // DB_UPDATED_TIME is stamped on both paths, so an empty hash still writes a row
                // and refreshes the timestamp.
                summaryRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
                dobj.updateRow(summaryRow);
            }
            else
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to add inventory complete summary info ");
                summaryRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
                dobj.addRow(summaryRow);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary data object after updation : "+dobj);
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary info has been updated successfully");
        }
        catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating InvCompleteSummary table", ex);
        }
    }

    /**
    * Populates the InvBranchSummary row of one branch with the given counts, adding the row if it does not exist yet.
    * @param summaryInfoHash
    * A hashtable mapping column names to Integer counts, with the branch id under BRANCH_OFFICE_ID.
    */
    private static void populateBranchSummaryTable(Hashtable summaryInfoHash)
    {
        String sourceMethod = "populateBranchSummaryTable";
        try
        {
            // The branch id must be present and be a Long. It selects the existing row, and a
            // missing row leads to adding a new one.
            Long branchID = (Long)summaryInfoHash.get("BRANCH_OFFICE_ID");
            Criteria criteria = new Criteria(Column.getColumn("InvBranchSummary", "BRANCH_OFFICE_ID"), branchID, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvBranchSummary",criteria);
            boolean summaryExists = true;
            Row summaryRow = null;
            if(dobj.containsTable("InvBranchSummary"))
            {
                summaryRow = dobj.getFirstRow("InvBranchSummary");
            }
            if(summaryRow == null)
            {
                summaryExists = false;
                summaryRow = new Row("InvBranchSummary");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Branch Summary Row before updation : "+summaryRow);

            // The key is set before the counts so that a newly created row carries its branch id
            // when it is added.
            summaryRow.set("BRANCH_OFFICE_ID",branchID);

            Enumeration keys = summaryInfoHash.keys();

            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                // BRANCH_OFFICE_ID holds a Long, so the Integer cast below would throw
                // ClassCastException for it. It was already set above, so it is skipped here.
                if(!"BRANCH_OFFICE_ID".equals(key))
                {
                    Integer value = (Integer)summaryInfoHash.get(key);
                    summaryRow.set(key,value);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Branch Summary Row after updation : "+summaryRow);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Branch Summary data object before updation : "+dobj);
            if(summaryExists)
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to update inventory branch summary info");
                dobj.updateRow(summaryRow);
            }
            else
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to add inventory complete summary info ");
                dobj.addRow(summaryRow);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary data object after updation : "+dobj);
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary info has been updated successfully");
        }
        catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating InvCompleteSummary table", ex);
        }
    }

   /**
   * Populates the InvDomainSummary row of one domain with the given counts, adding the row if it does not exist yet.
   * @param summaryInfoHash
   * A hashtable mapping column names to Integer counts, with the domain id under RESOURCE_ID.
   */
    private static void populateDomainSummaryTable(Hashtable summaryInfoHash,String domainName){

        String sourceMethod = "populateDomainSummaryTable";
        try
        {
            // The domain id must be present and be a Long. It selects the existing row, and a
            // missing row leads to adding a new one.
            Long domainID = (Long)summaryInfoHash.get("RESOURCE_ID");
            Criteria criteria = new Criteria(Column.getColumn("InvDomainSummary", "RESOURCE_ID"), domainID, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvDomainSummary",criteria);
            boolean summaryExists = true;
            Row summaryRow = null;
            if(dobj.containsTable("InvDomainSummary"))
            {
                summaryRow = dobj.getFirstRow("InvDomainSummary");
            }
            if(summaryRow == null)
            {
                summaryExists = false;
                summaryRow = new Row("InvDomainSummary");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary Row before updation : "+summaryRow);

            summaryRow.set("RESOURCE_ID",domainID);

            Enumeration keys = summaryInfoHash.keys();

            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                // RESOURCE_ID holds a Long and was already set above. It is skipped so the Integer
                // cast does not throw.
                if(!"RESOURCE_ID".equals(key))
                {
                    Integer value = (Integer)summaryInfoHash.get(key);
                    summaryRow.set(key,value);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary Row after updation : "+summaryRow);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary data object before updation : "+dobj);
            if(summaryExists)
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to update inventory domain summary info");
                dobj.updateRow(summaryRow);
            }
            else
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to add inventory domain summary info ");

                dobj.addRow(summaryRow);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary data object after updation : "+dobj);
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "domain Summary info has been updated successfully");
        }
        catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating InvCompleteSummary table", ex);
        }
    }
    public List getDomainDetails(List lisDomains)
    {
        String sourceMethod = "getDomainDetails";

        List domainDetails = null;
        try
        {
            // The method returns null, not an empty list, for a null or empty input, when no
            // Resource rows match, or when an exception occurs first.
            if(lisDomains != null && lisDomains.size() != 0)
            {
                int size = lisDomains.size();
                String[] domains = new String[size];

                for(int i=0;i<size;i++)
                {
                    domains[i] = (String)lisDomains.get(i);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "domains to give in criteria "+domains);
                SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
                query.addJoin(new Join("ManagedDomain","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                query.addSelectColumn(Column.getColumn(null,"*"));
                // The names are copied into a String array for the criteria. A non-String element
                // throws ClassCastException, which the catch turns into a null or partial result.
                Criteria criteria = new Criteria(Column.getColumn("Resource","NAME"),domains,8);
                query.setCriteria(criteria);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "query to obtain domain details "+query);
                DataObject dobj = SyMUtil.getPersistence().get(query);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "dataObject retrieved "+dobj);
                if(dobj.containsTable("Resource"))
                {
                    Iterator dobjIter = dobj.getRows("Resource");
                    domainDetails = new ArrayList();
                    while(dobjIter.hasNext())
                    {
                        Row row = (Row)dobjIter.next();
                        Long resourceId = (Long)row.get("RESOURCE_ID");
                        String domainName = (String)row.get("NAME");
                        // Properties extends Hashtable and rejects null values. A row with a null
                        // NAME ends the loop through the catch below, keeping the entries built so
                        // far.
                        Properties domainProps = new Properties();
                        domainProps.put("RESOURCE_ID",resourceId);
                        domainProps.put("DOMAIN_NETBIOS_NAME",domainName);
                        domainDetails.add(domainProps);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "domain properties"+domainProps);
                    }
                }
            }
        }
        catch(Exception exp)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting domain details", exp);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getDomainDetails returning "+domainDetails);
        return domainDetails;
    }

    public List getDomainDetailsFromResource(List lisResoueceID)
    {
        String sourceMethod = "getDomainDetailsFromResource";

        List domainDetails = null;
        try
        {
            // This returns null for a null or empty input or when nothing joins. Input elements
            // must be Long, or the cast throws and is caught below.
            if(lisResoueceID != null && lisResoueceID.size() != 0)
            {
                int size = lisResoueceID.size();
                Long[] resources = new Long[size];

                for(int i=0;i<size;i++)
                {
                    resources[i] = (Long)lisResoueceID.get(i);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "domains to give in criteria "+resources);
                SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
                // self join: the computer's domain name matches the domain resource's name
                query.addJoin(new Join("Resource","Resource",new String[]{"DOMAIN_NETBIOS_NAME"},new String[]{"NAME"},"Resource","ResourceDomain",2));
                query.addSelectColumn(Column.getColumn(null,"*"));
                Criteria criteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resources,8);
                query.setCriteria(criteria);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "query to obtain domain details "+query);
                DataObject dobj = SyMUtil.getPersistence().get(query);
                SyMLogger.info(logger, sourceClass, sourceMethod, "dataObject retrieved "+dobj);
                if(dobj.containsTable("ResourceDomain"))
                {
                    Iterator dobjIter = dobj.getRows("ResourceDomain");
                    domainDetails = new ArrayList();
                    while(dobjIter.hasNext())
                    {
                        Row row = (Row)dobjIter.next();
                        Long resourceId = (Long)row.get("RESOURCE_ID");
                        String domainName = (String)row.get("NAME");
                        Properties domainProps = new Properties();
                        domainProps.put("RESOURCE_ID",resourceId);
                        domainProps.put("DOMAIN_NETBIOS_NAME",domainName);
                        domainDetails.add(domainProps);
                        SyMLogger.info(logger, sourceClass, sourceMethod, "domain properties"+domainProps);
                    }
                }
            }
        }
        catch(Exception exp)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting domain details", exp);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getDomainDetails returning "+domainDetails);
        return domainDetails;
    }

    public void generateProhibitedSWCounts(){
        String sourceMethod = "generateProhibitedSWCounts";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Prohibited SW related Counts for the network");

        try {
            // Only managed computers inside the current scope criteria are counted.
            DataObject dObj = SyMUtil.getPersistence().get("ManagedComputer",SoMUtil.getInstance().getScopeCriteria());
            Iterator iter = dObj.getRows("ManagedComputer");

            DataObject dobj = DataAccess.constructDataObject();

            while(iter.hasNext()) {
            Row row = (Row)iter.next();
            Long resID = (Long)row.get("RESOURCE_ID");

            // The first non-empty per-computer result replaces the empty holder; later results are
            // merged into it. An empty result leaves the holder empty, so the next computer
            // replaces it again.
            if (dobj != null && dobj.isEmpty()) {
                dobj = new InvProhibitedSWReqUtil().updateProhibitedSWSummary(resID);
                continue;
            } 
            DataObject newDo = new InvProhibitedSWReqUtil().updateProhibitedSWSummary(resID);
            dobj.merge(newDo);
            }
            // All per-computer changes are written in one update at the end. An exception part way
            // through the loop writes nothing, and an empty result writes nothing.
            if (!dobj.isEmpty()) {
            DataAccess.update(dobj);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating prohibited sw count ", ex);
        }

        SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating prohibited sw count");
    }
    private ArrayList getUnusedSoftwareList(){
        ArrayList list = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        selectQuery.addJoin(new Join("InvSW","InvSWSummary",new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
        selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
        // The criteria compares the joined InvSWSummary SOFTWARE_ID with null, so only software
        // ids without a matching summary row are kept.
        selectQuery.setCriteria(new Criteria(Column.getColumn("InvSWSummary","SOFTWARE_ID"),null,0));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            java.util.Iterator<Row> iterator = dataObject.getRows("InvSW");
            while(iterator.hasNext()){
                Row row = iterator.next();
                list.add(row.get("SOFTWARE_ID"));
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, "getUnusedSoftwareList", "Error while getting list of unused softwares ", e);
        }
        SyMLogger.debug(logger, sourceClass, "getUnusedSoftwareList", "Final list = "+list);
        return list;
    }

    /**
     * This joins the elements' string forms with commas and no spaces, for example [12, 40, 7]
     * gives "12,40,7". An empty list gives an empty string, and a null element appears as "null".
     */
    private String getUnusedSWCri(List list){
        String criteria = "";
        for(int i = 0; i < list.size(); i ++){
            if(i != 0){
                criteria += ",";
            }
            criteria += list.get(i);
            }
        SyMLogger.debug(logger, sourceClass, "getUnusedSoftwareList", "Final Criteria = "+criteria);
        return criteria;
    }
}
