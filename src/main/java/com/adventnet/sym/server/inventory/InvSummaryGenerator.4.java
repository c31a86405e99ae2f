package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class InvSummaryGenerator {

  private static Logger logger      = Logger.getLogger("InvSummaryGenerationLog");
  private static String sourceClass = "InvSummaryGenerator";
  
  
  private void getAuditSummaryCount(boolean isDomain, boolean isBranch, Long customerID){
    String sourceMethod = "getAuditSummaryCount";
    Connection conn = null;
    DataSet ds = null;
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
      query.addJoin(new Join("ManagedComputer","Resource", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
      // Left join so computers with no scan status row are still included.
      query.addJoin(new Join("Resource","InvClientScanStatus", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
      
      Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
      
      if(isBranch)
      {
        query.addJoin(new Join("Resource","BranchMemberResourceRel", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
      }
   
      if(customerID!=null){
        Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(customerCrit);
      }
     
      RelationalAPI relapi = RelationalAPI.getInstance();
      conn = relapi.getConnection();
      ds = relapi.executeQuery(query, conn);
      
    }
    catch(QueryConstructionException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
    }
    catch(SQLException ex){
    	SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
    }
    finally {
      try{
        if(conn!=null){
          conn.close();
        }
        if(ds!=null){
          ds.close();
        }
      }
      catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!",e);
      }
    }
  }
  

  /**
   * Builds a map of OS type to computer count for the given filters. A null filter argument is
   * ignored. When tableName is non-null, one row per OS type is also stored in that table. In
   * every case the map is returned. Exceptions are logged, not thrown, so after a failure the map
   * may be partial.
   */
  public static Hashtable generateOSSummary(String domainName, Long branchOfficeID, Long customerID, Long technicianID, Long customGroupID, String tableName, Hashtable primaryHash) throws Exception{

    String sourceMethod = "generateOSSummary";
    Long startTime = System.currentTimeMillis();
    DataSet ds = null;
    Connection conn = null;
    Hashtable osSummHash = new Hashtable();

    try {
    	RelationalAPI relapi = RelationalAPI.getInstance();
      conn = relapi.getConnection();
		SelectQuery selectQuery = getComputerCountByOS(domainName, branchOfficeID, customerID, technicianID, customGroupID);
      
      ds = relapi.executeQuery(selectQuery, conn);
      ArrayList osList = new ArrayList();
      
      osList.addAll(InvDBUtil.getDefaultOSList());
      
      // Removed so that no OS name matches "Unknown" directly. The remainder is computed after the
      // loop.
      osList.remove("Unknown");
      
      /**
       * Copy of the OS list without the plain "Server" entry, used to check whether an OS name that
       * contains "Server" already matches a more specific OS type.
       */
      ArrayList osListWithoutServer = new ArrayList();
      osListWithoutServer.addAll(osList);
      osListWithoutServer.remove("Server");
      
      int totalCnt = 0;
      int summaryCnt = 0;

      while(ds.next()){
        // String concatenation turns a null OS_NAME into the text "null" instead of throwing.
        String osType = ""+ds.getValue(1);
        // Column 2 is the per-OS computer count, because getComputerCountByOS selects OS_NAME
        // first and the count second.
        Integer count = (Integer)ds.getValue(2);
          totalCnt += count;
        osType = osType.toLowerCase();
        // Mac server must be tested before plain Mac, since the next branch takes any name
        // containing "mac".
        if((osType.contains("mac") || osType.contains("os x")) && osType.contains("server"))
        {
          osType = "Mac OS Server";
        }
        else if(osType.contains("mac") || (osType.contains("os x") && !osType.contains("server")))
        {
          osType = "Mac OS X";
        }
        else if(osType.toLowerCase().contains("red hat") || osType.toLowerCase().contains("redhat")){
          osType = "Redhat";
        }
        else if(osType.toLowerCase().contains("solaris")){
          osType = "Solaris";
        }
        //To Avoid Oracle and Solaris to merge like a case - Solaris and Solaris Oracle
        else if (osType.contains("oracle") && !osType.contains("solaris")){
        	osType = "Oracle";
        }
        
        // Entries are tried in list order and the first one that is not skipped takes the whole
        // count (see the break below). Each result row is counted toward at most one type, so list
        // order decides ties.
        for(int y=0;y<osList.size();y++){
          String type = (String)osList.get(y);
          
          if(osType.toLowerCase().contains(type.toLowerCase())){
                      
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking if its a server and if it is Mac..");
            
            String finalOsType = osType.toLowerCase();
            
            // Lower-cased entries other than the generic "Server" that occur in this OS name. When
            // any of them matches, the generic "Server" entry is skipped so a more specific entry
            // can take the row.
            ArrayList matchedElements = (ArrayList<String>)osListWithoutServer.stream().map(i -> i.toString().toLowerCase()).filter(str -> finalOsType.contains((CharSequence) str)).collect(Collectors.toList());
            
            // Skipping continues the scan instead of breaking, so a later and more specific entry
            // can still claim the row.
            if(type.equals("Server") && matchedElements.size() > 0){
              continue;
            }
            // An OS name containing "r2" must not count toward a Windows Server entry without
            // "r2". Plain substring matching would put "windows server 2008 r2" under "windows
            // server 2008" if that entry came first.
            if(type.toLowerCase().contains("windows server") && !type.toLowerCase().contains("r2") && osType.toLowerCase().contains("r2")){
              continue;
            }
            // The reverse rule: an R2 entry takes only OS names that contain "r2".
            if(type.toLowerCase().contains("windows server") && type.toLowerCase().contains("r2") && !osType.toLowerCase().contains("r2")){
              continue;
            }
           
            
            int oldCnt = 0;
            if(osSummHash.get(type)!=null){
              oldCnt = (Integer) osSummHash.get(type);
            }
            
            int tempCount = count.intValue() + oldCnt;
            
            osSummHash.put(type,tempCount);
            summaryCnt += count;
            break;
          }
        }
      }

      // Rows no entry claimed are counted as "Unknown", e.g. totalCnt 10 and summaryCnt 7 give
      // Unknown 3. "Unknown" was removed from osList, so it only ever arises here, and only when
      // the count is positive.
      int unknownCount = totalCnt - summaryCnt;
      if(unknownCount > 0){
        osSummHash.put("Unknown",unknownCount);
      }
      // primaryHash must map column names (String) to Long values. Every key is set on the stored
      // rows.
      if(tableName!=null){
        String primaryCol = "";
        Long primaryColVal = null;

          List primaryKeys = Collections.list(primaryHash.keys());
          Row newRow = new Row(tableName);

          for (int a=0; a<primaryKeys.size(); a++){
            primaryCol =  (String)primaryKeys.get(a);
            primaryColVal = (Long)primaryHash.get(primaryCol);
            newRow.set(primaryCol,primaryColVal);
          }


          List osTypes = Collections.list(osSummHash.keys());
          DataObject newAddDobj = DataAccess.constructDataObject();

          for (int a=0; a<osTypes.size(); a++){                
            Row addRow = newRow;
            String osType = (String) osTypes.get(a);
            int osCount = (Integer) osSummHash.get(osType);
            addRow.set("OS_TYPE",osType);
            addRow.set("OS_COUNT",osCount);
            newAddDobj.addRow(addRow);
            // Each OS type is written in its own add call with a fresh DataObject.
            DataAccess.add(newAddDobj);
            newAddDobj =  DataAccess.constructDataObject();
          }
      }
      else{
        return osSummHash;
      }
    }

    catch(DataAccessException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccess Exception", ex);
    }
    catch(QueryConstructionException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException", ex);
    }
    catch(SQLException ex){
    	SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException", ex);
    }catch (Exception e) {
      SyMLogger.error(logger, sourceClass, sourceMethod, "exception when trying to generate OS Summary for domain/branch : ", e);
    }
    finally {
      try{

         // Runs on failure too, so the elapsed time is always logged.
         SyMLogger.info(logger, sourceClass, sourceMethod, "time taken in ms : "+(System.currentTimeMillis()-startTime));

        if(ds!=null){
          ds.close();
        }
        if(conn!=null){
          conn.close();
        }
      
      }
      catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!",e);
      }
    }

     SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateOSSummary ended returning..");
    return osSummHash;

  }


  
  /**
   * Returns one row per distinct Computer.OS_NAME with the count of its resources. Each filter is
   * added only when its argument is non-null.
   */
  private static SelectQuery getComputerCountByOS(String domainName, Long branchOfficeID, Long customerID, Long technicianID, Long customGroupID) throws Exception{

	CustomerInfoUtil.getInstance().isMSP();
    String sourceMethod = "getComputerCountByOS";
    SyMLogger.debug(logger, sourceClass, sourceMethod, "method getComputerCountByOS started");

    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
    selectQuery.addJoin(new Join("ManagedComputer","Resource", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    selectQuery.addJoin(new Join("Resource","InvComputer", new String [] {"RESOURCE_ID"} , new String []{"COMPUTER_ID"} , Join.INNER_JOIN));
    selectQuery.addJoin(new Join("Resource","Computer", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    Criteria criteria = SoMUtil.getInstance().getScopeCriteria();

    if(domainName!=null){
      Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
      criteria = criteria.and(domainCrit);
    }

    if(branchOfficeID!=null){
      // The equality criterion on BRANCH_OFFICE_ID drops computers with no branch row, so despite
      // the left join only branch members are counted.
      selectQuery.addJoin(new Join("Resource","BranchMemberResourceRel", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
      Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
      criteria = criteria.and(branchCrit);
    }

    // Technicians who manage all computers get no resource mapping join, so they see every
    // computer in scope.
    if(technicianID!=null && !InvDBUtil.isUserManagingAllComputers(technicianID)){
    	selectQuery.addJoin(new Join("Resource","UserResourceMapping", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    	criteria=criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),technicianID,QueryConstants.EQUAL));
    }
    
    if(customGroupID != null){
      // As with the branch join, the GROUP_RESOURCE_ID criterion keeps only members of the given
      // custom group.
      selectQuery.addJoin(new Join("Resource","CustomGroupMemberRel", new String [] {"RESOURCE_ID"} , new String []{"MEMBER_RESOURCE_ID"} , Join.LEFT_JOIN));
      criteria=criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),customGroupID,QueryConstants.EQUAL));
    }
    Column softwareName = Column.getColumn("Computer", "OS_NAME");
    selectQuery.addSelectColumn(softwareName);

    List grpByCol = new ArrayList();
    grpByCol.add(softwareName);

    selectQuery.setGroupByClause(new GroupByClause(grpByCol));

    if(customerID!=null){
      Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
      criteria = criteria.and(customerCrit);
    }

    selectQuery.setCriteria(criteria);
    // Added after OS_NAME so the count is column 2 of the result.
    Column selectCol = new Column("Resource", "RESOURCE_ID").count();
    selectQuery.addSelectColumn(selectCol);
   

    return selectQuery;

  }
  
  /**
   * Fills TOTAL_SW, COMMERCIAL_SW, NON_COMMERCIAL_SW and PROHIBITED_SW. All four puts come after
   * all four counts, so if any count throws, none of the keys are added and the map is returned as
   * it came in.
   */
  private static Hashtable generateSWSummary(Hashtable summaryInfoHash, String domainName, Long branchOfficeID, Long customerID){
    String sourceMethod = "generateSWSummary";

    try{
    int totalSoftware = getSWCountbyType(domainName, branchOfficeID, null, customerID, null);
    int commercialSW = getSWCountbyType(domainName, branchOfficeID, 1, customerID, null);
    int nonCommSW = getSWCountbyType(domainName, branchOfficeID, 2, customerID, null);
    int prohibSW = getSWCountByAccessType(domainName, branchOfficeID, 2, customerID, null);

    summaryInfoHash.put("TOTAL_SW",new Integer(totalSoftware));
    summaryInfoHash.put("COMMERCIAL_SW",new Integer(commercialSW));
    summaryInfoHash.put("NON_COMMERCIAL_SW",new Integer(nonCommSW));
    summaryInfoHash.put("PROHIBITED_SW",new Integer(prohibSW));
}catch(Exception e){
  SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ",e);
}
    return summaryInfoHash;
  }

     /**
      * Counts distinct managed software on computers in scope, optionally filtered by
      * IS_USAGE_PROHIBITED. Query, SQL and close errors are logged and rethrown.
      */
     private static int getSWCountByAccessType(String domainName, Long branchOfficeID, Integer accessType, Long customerID, Long technicianID) throws Exception{

     boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    String sourceMethod = "getSWCountByAccessType";
    Connection conn = null;
    DataSet ds = null;

    SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountByAccessType started");
    int count = 0;

    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
      query.addJoin(new Join("ManagedComputer","Resource", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("Resource","InvSWInstalled", new String [] {"RESOURCE_ID"} , new String []{"COMPUTER_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("InvSWInstalled","InvSW", new String [] {"SOFTWARE_ID"} , new String []{"SOFTWARE_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("InvSW","InvManagedSW", new String [] {"SOFTWARE_ID"} , new String []{"SOFTWARE_ID"} , Join.INNER_JOIN));

      Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
      
      if(domainName!=null){
        Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
        criteria = criteria.and(domainCrit);
      }

      if(branchOfficeID!=null){
        query.addJoin(new Join("Resource","BranchMemberResourceRel", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
        Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
        criteria = criteria.and(branchCrit);
      }

      if(technicianID!=null){
    	  // With MSP, a technician is limited by the customers mapped to the login. Otherwise the
    	  // limit is the individual resources mapped to the login.
    	  if(isMSP){
        query.addJoin(new Join("Resource","LoginUserCustomerMapping", new String [] {"CUSTOMER_ID"} , new String []{"CUSTOMER_ID"} , Join.INNER_JOIN));

        query.addJoin(new Join("LoginUserCustomerMapping","AaaLogin", new String [] {"DC_USER_ID"} , new String []{"USER_ID"} , Join.INNER_JOIN));
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),technicianID,QueryConstants.EQUAL));
    	  }
    	  else{
    	    query.addJoin(new Join("Resource","UserResourceMapping", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    	    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),technicianID,QueryConstants.EQUAL));
    	  }
      }

      if(accessType!=null){
        Criteria swTypeCrit = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), accessType, QueryConstants.EQUAL);
        criteria = criteria.and(swTypeCrit);
      }
      
      if(customerID!=null){
        Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(customerCrit);
      }

      query.setCriteria(criteria);
      // Distinct so that software installed on many computers counts once.
      Column selectCol = new Column("InvManagedSW", "MANAGED_SW_ID").distinct().count();
      query.addSelectColumn(selectCol);

       SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get audit summary count : " + query);
      
      RelationalAPI relapi = RelationalAPI.getInstance();
      conn = relapi.getConnection();
      ds = relapi.executeQuery(query, conn);
      

      // An aggregate without GROUP BY gives a single row. If no row comes back, the count stays 0.
      if(ds.next()){
        count = (Integer) ds.getValue(1);
      }
      
       SyMLogger.debug(logger, sourceClass, sourceMethod, "count obtained after query : " + count);
    }
    catch(QueryConstructionException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
      throw ex;
    }
    catch(SQLException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
      throw ex;
    }
    finally {
      try{
        if(conn!=null){
          conn.close();
        }
        if(ds!=null){
          ds.close();
        }
      }
      catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!",e);
        throw e;
      }
    }

    SyMLogger.debug(logger, sourceClass, sourceMethod, "Software Count for ACCESS_TYPE = " + accessType + " is : " + count);
    
     SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountbyType ended returning " + count);

    return count;

  }

}
