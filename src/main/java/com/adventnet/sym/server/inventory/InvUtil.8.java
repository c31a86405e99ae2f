package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inventory helpers for crawler parameters, disk space alert flags and one-off table cleanups.
 */
public class InvUtil {
  private static Logger logger = Logger.getLogger("InventoryLog");
  
    /**
     * Returns PARAM_VALUE of the InvParams row named paramKey, or null.
     */
    public static String getCrawlerDBParameter(String paramKey)
    {

        try
        {
            
            Column col = Column.getColumn("InvParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, (Object)paramKey, 0, false);
            DataObject crawlerDO = DataAccess.get("InvParams", criteria);
            // With no matching row the result is null. With several, only the first is read.
            if(crawlerDO == null || crawlerDO.isEmpty()) {
                return null;
            }
            Row sfrow = crawlerDO.getFirstRow("InvParams");
            return (String) sfrow.get("PARAM_VALUE");
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING,
                       "Caught exception while retrieving Inventory Crawler Parameter:"+paramKey+" from DB.", ex);
           
            // Any failure also yields null, so callers cannot tell a missing parameter from an
            // error.
            return null;
        }
    }
    
    /**
     * For one computer, marks disk space alerts as not sent when free space is now above the
     * customer's threshold. Exceptions from the updates propagate.
     */
    public static void checkAndResetDiskSpaceAlerts(Long resourceID, Long customerID) throws DataAccessException
    {
        // Alert type 66: free space of the whole computer
        int specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, 66L);
        // -1 skips this alert type.
        if (specifiedPercent != -1) {
            Hashtable diskInfo = InvAlertsUtil.getInstance().getComputerDiskInfo(resourceID);
            if (diskInfo != null && diskInfo.containsKey("percentFree")) {
                Float freePercent = (Float) diskInfo.get("percentFree");
                // The comparison is strict. With a threshold of 10, a free space of 10.0 keeps the
                // flag and 10.5 clears it.
                if (freePercent > specifiedPercent) {
                    Criteria criteria = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), new Long(66L), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
                    UpdateQuery updateQuery = new UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
                    updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", Boolean.FALSE);
                    updateQuery.setCriteria(criteria);
                    // Only existing status rows are changed. With no matching row, nothing
                    // happens.
                    DataAccess.update(updateQuery);
                }
            }
        }

        // Alert type 67: free space per local logical drive
        specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, 67L);
        // -1 skips the per-drive check.
        if (specifiedPercent != -1) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
            selectQuery.addJoin(new Join("InvLogicalDisk", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), resourceID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "DRIVE_TYPE"), "Local Disk", 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "FREE_PERCENTAGE"), new Integer(specifiedPercent), 5));
            criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "SIZE"), new Long(0), 5));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iter = dobj.getRows("InvLogicalDisk");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    // A null NAME throws NullPointerException and stops the remaining drives.
                    String logicalDrive = row.get("NAME").toString();
                    Criteria criteria1 = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), new Long(67L), 0));
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "DRIVE_NAME"), logicalDrive, 0, false));
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
                    UpdateQuery updateQuery = new UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
                    updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", Boolean.FALSE);
                    updateQuery.setCriteria(criteria1);
                    DataAccess.update(updateQuery);
                }
            }
        }
    }
    
    /**
     * Collapses DCAlert to one row per remark and args pair with native SQL. It also rebuilds the
     * relation and DSAlert tables, and stores before and after counts and a status as inventory
     * parameters. Failures of the script are logged, not thrown.
     */
    public static void dcAlertCleanup(){
      // If a count fails, it stays 0, and that 0 is still stored as the initial count.
      int initialDcalertCount = 0,initialComputerrelCount = 0,initialTaskrelCount = 0;

      logger.info("Fetching DCAlert Row Count....");
      try {
        initialDcalertCount = DBUtil.getRecordActualCount("DCAlert", "ALERT_ID",null);
        initialComputerrelCount = DBUtil.getRecordActualCount("DCAlertsToComputerRel", "ALERT_ID",null);
        initialTaskrelCount =  DBUtil.getRecordActualCount("DCAlertsToTaskRel", "ALERT_ID",null);
      } catch (Exception e) {
        logger.log(Level.WARNING, "Exception occurred while retrieving row count..", e);
      }
      
      InvDBUtil.updateInvParameter("DCALERT_INITIAL_COUNT", String.valueOf(initialDcalertCount));
      InvDBUtil.updateInvParameter("DCALERTSTOCOMPUTERREL_INITIAL_COUNT", String.valueOf(initialComputerrelCount));
      InvDBUtil.updateInvParameter("DCALERTSTOTASKREL_INITIAL_COUNT", String.valueOf(initialTaskrelCount));
      
      logger.log(Level.INFO, "Row Count in DCAlert table before cleanup: "+initialDcalertCount);
      logger.log(Level.INFO, "Row Count in DCAlertsToComputerRel table before cleanup: "+initialComputerrelCount);
      logger.log(Level.INFO, "Row Count in DCAlertsToTaskRel table before cleanup: "+initialTaskrelCount);
      
      logger.info("Initiating DcAlert Cleanup from InventoryCleanupTask....");
      Long startTime = new Long(System.currentTimeMillis());
      logger.log(Level.INFO, "********** DCALERT Cleanup Query is invoked at "+startTime+" **********");
      String dbName = DBUtil.getActiveDBName();
      // For any database other than postgres or mssql, sql stays null and is passed on as is.
      String sql = null;
      Connection connection = null;
      // Keeps one alert per distinct remark/args pair and rebuilds the dependent tables
      if(dbName.equals("postgres")){
         // MAX is taken per column, so a kept row pairs its group's highest alert_id with the
         // highest type id and timestamp, which may come from other rows. For example, alerts 5
         // and 9 with equal remarks and args leave only 9, and the relation and dsalert rows of 5
         // are not copied back. INSERT ... SELECT * needs dcalert to have exactly these five
         // columns in this order.
         sql="SET LOCAL WORK_MEM = '64MB'; "
                 +"CREATE TABLE dcalert_tmp as( SELECT MAX(alert_id) AS alert_id,MAX(alert_type_id) as alert_type_id,MAX(alert_timestamp)"
                 + " as alert_timestamp,alert_remarks,alert_remarks_args FROM dcalert GROUP BY alert_remarks,alert_remarks_args); "
                 +"CREATE TABLE dcalertstocomputerrel_tmp as(SELECT * FROM dcalertstocomputerrel WHERE dcalertstocomputerrel.alert_id IN"
                 + " (SELECT alert_id FROM dcalert_tmp)); " 
                 +"CREATE TABLE dcalertstotaskrel_tmp as(SELECT * FROM dcalertstotaskrel WHERE dcalertstotaskrel.alert_id IN"
                 + " (SELECT alert_id FROM dcalert_tmp)); "
                 +"CREATE TABLE dsalert_tmp as(SELECT * FROM dsalert WHERE dsalert.alert_id IN (SELECT alert_id FROM dcalert_tmp)); "  
                 +"TRUNCATE TABLE dcalert CASCADE; "
                 +"INSERT INTO dcalert SELECT * from dcalert_tmp;"
                 +"INSERT INTO dcalertstocomputerrel select * from dcalertstocomputerrel_tmp; "
                 +"INSERT INTO dcalertstotaskrel select * from dcalertstotaskrel_tmp; "
                 +"INSERT INTO dsalert select * from dsalert_tmp; "
                 +"DROP TABLE dcalert_tmp; "
                 +"DROP TABLE dcalertstocomputerrel_tmp; "
                 +"DROP TABLE dcalertstotaskrel_tmp; "
                 +"DROP TABLE dsalert_tmp;";
      }
      else if(dbName.equals("mssql")){
        // SQL Server refuses TRUNCATE on a table referenced by a foreign key, so the three
        // constraints are dropped before the truncates and re-added after the reload. The
        // constraint names here must match the schema.
        sql="SELECT MAX(alert_id) AS alert_id,MAX(alert_type_id) as alert_type_id,MAX(alert_timestamp) as alert_timestamp,alert_remarks,alert_remarks_args into dcalert_tmp FROM dcalert GROUP BY alert_remarks,alert_remarks_args; "
                +"SELECT * into dcalertstocomputerrel_tmp FROM dcalertstocomputerrel WHERE dcalertstocomputerrel.alert_id IN (SELECT alert_id FROM dcalert_tmp); "
                +"SELECT * into dcalertstotaskrel_tmp FROM dcalertstotaskrel WHERE dcalertstotaskrel.alert_id IN (SELECT alert_id FROM dcalert_tmp); "   
                +"SELECT * into dsalert_tmp FROM dsalert WHERE dsalert.alert_id IN (SELECT alert_id FROM dcalert_tmp); "
                +"ALTER TABLE DCAlertsToComputerRel DROP CONSTRAINT DCAlertsToComputerRel_FK1; "
                +"ALTER TABLE DCAlertsToTaskRel DROP CONSTRAINT DCAlertsToTaskRel_FK1; "
                +"ALTER TABLE DSAlert DROP CONSTRAINT DSAlert_FK1; "
                +"TRUNCATE TABLE DCAlert; "
                +"TRUNCATE TABLE DCAlertsToComputerRel; "
                +"TRUNCATE TABLE DCAlertsToTaskRel; "
                +"TRUNCATE TABLE DSALERT; "
                +"INSERT INTO dcalert SELECT * from dcalert_tmp; "
                +"INSERT INTO dcalertstocomputerrel select * from dcalertstocomputerrel_tmp; "
                +"INSERT INTO dcalertstotaskrel select * from dcalertstotaskrel_tmp; "
                +"INSERT INTO dsalert SELECT * from dsalert_tmp; "
                +"ALTER TABLE [dbo].[DCAlertsToComputerRel] WITH CHECK ADD CONSTRAINT [DCAlertsToComputerRel_FK1] FOREIGN KEY([ALERT_ID]) REFERENCES [dbo].[DCAlert] ([ALERT_ID]) "
                +"ALTER TABLE [dbo].[DCAlertsToComputerRel] CHECK CONSTRAINT [DCAlertsToComputerRel_FK1]; "
                +"ALTER TABLE [dbo].[DCAlertsToTaskRel] WITH CHECK ADD CONSTRAINT [DCAlertsToTaskRel_FK1] FOREIGN KEY([ALERT_ID]) REFERENCES [dbo].[DCAlert] ([ALERT_ID]) "
                +"ALTER TABLE [dbo].[DCAlertsToTaskRel] CHECK CONSTRAINT [DCAlertsToTaskRel_FK1]; "
                +"ALTER TABLE [dbo].[DSAlert] WITH CHECK ADD CONSTRAINT [DSAlert_FK1] FOREIGN KEY([ALERT_ID]) REFERENCES [dbo].[DCAlert] ([ALERT_ID]) "
                +"ALTER TABLE [dbo].[DSAlert] CHECK CONSTRAINT [DSAlert_FK1]; "
                +"DROP TABLE dcalert_tmp; "
                +"DROP TABLE dcalertstocomputerrel_tmp; "
                +"DROP TABLE dcalertstotaskrel_tmp; "
                +"DROP TABLE dsalert_tmp;";
      }
      try{
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        logger.log(Level.INFO, "Going to execute the Cleanup query : "+ sql);
        // The whole script is sent as one statement string, so the driver must accept several
        // statements in a single execute.
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        preparedStatement.execute();
        // Success is recorded before the final counts are read. If a count then throws, the catch
        // overwrites the status with INVCLEANUP_FAIL even though the script ran.
        InvDBUtil.updateInvParameter("DCALERT_CLEANUP_STATUS", "INVCLEANUP_SUCCESS");
        Long endTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO,"********** DCALERT Cleanup Query completed execution at "+endTime+" **********");
        int finalDcalertCount = DBUtil.getRecordActualCount("DCAlert", "ALERT_ID",null);
        int finalComputerrelCount = DBUtil.getRecordActualCount("DCAlertsToComputerRel", "ALERT_ID",null);
        int finalTaskrelCount =  DBUtil.getRecordActualCount("DCAlertsToTaskRel", "ALERT_ID",null);
        InvDBUtil.updateInvParameter("DCALERT_FINAL_COUNT", String.valueOf(finalDcalertCount));
        InvDBUtil.updateInvParameter("DCALERTSTOCOMPUTERREL_FINAL_COUNT", String.valueOf(finalComputerrelCount));
        InvDBUtil.updateInvParameter("DCALERTSTOTASKREL_FINAL_COUNT", String.valueOf(finalTaskrelCount));
        logger.log(Level.INFO, "Row Count in DCAlert table after cleanup: "+finalDcalertCount);
        logger.log(Level.INFO, "Row Count in DCAlertsToComputerRel table after cleanup: "+finalComputerrelCount);
        logger.log(Level.INFO, "Row Count in DCAlertsToTaskRel table after cleanup: "+finalTaskrelCount);
      }catch(Exception e){
        logger.log(Level.WARNING, "Exception occurred while executing the Cleanup query..",e);
        InvDBUtil.updateInvParameter("DCALERT_CLEANUP_STATUS", "INVCLEANUP_FAIL");
      }finally{
        if (connection != null) {
          try {
            connection.close();
          } catch (SQLException e) {
            logger.log(Level.WARNING, "Unable to close Connection ");
          }
        }
      }
      
    }
    
    /**
     * Collapses InvSWExtn to one row per software and architecture with native SQL. It stores
     * before and after counts and a status as inventory parameters.
     */
    public static void invSwExtnCleanup() {
      
      // If the count fails, it stays 0, and that 0 is still stored as the initial count.
      int initialInvSwExtnCount = 0;

      logger.info("Fetching InvSwExtn Row Count....");
      try {
        initialInvSwExtnCount = DBUtil.getRecordActualCount("InvSWExtn", "SOFTWARE_EXTN_ID",null);
      } catch (Exception e) {
        logger.log(Level.WARNING, "Exception occurred while retrieving row count..", e);
      }
      
      InvDBUtil.updateInvParameter("INVSWEXTN_INITIAL_COUNT", String.valueOf(initialInvSwExtnCount));
      
      logger.log(Level.INFO, "Row Count in invswextn table before cleanup: "+initialInvSwExtnCount);
      
      logger.info("Initiating invswextn Cleanup from InventoryCleanupTask....");
      
      Long startTime = new Long(System.currentTimeMillis());
      logger.log(Level.INFO, "********** INVSWEXTN Cleanup Query is invoked at "+startTime+" **********");
      
      String dbName = DBUtil.getActiveDBName();
      String sql = null;
      Connection connection = null;
      
      // Keeps one row per software and architecture pair
      if(dbName.equals("postgres")){
        // Keeps the highest software_extn_id of each software_id and architecture pair, with
        // db_updated_time the latest of that group. The insert relies on invswextn having these
        // four columns in this order.
        sql="SET LOCAL WORK_MEM = '64MB';"
                + "create table invswextn_temp as "
                + "(select max(software_extn_id) as software_extn_id , max(software_id) as software_id , max(architecture) as architecture , max(db_updated_time)"
                + " as db_updated_time from invswextn i group by software_id ,architecture);"
                + "TRUNCATE TABLE invswextn CASCADE;"
                + "insert into invswextn select * from invswextn_temp;"
                + "drop table invswextn_temp ;";
      }
      else if(dbName.equals("mssql")){
        sql= "SELECT MAX(software_extn_id) AS software_extn_id,MAX(software_id) "
                + "as software_id,MAX(architecture) as architecture,max(db_updated_time) "
                + "as db_updated_time into invswextn_temp FROM invswextn GROUP BY software_id,architecture; "
                + "TRUNCATE TABLE invswextn; "
                + "INSERT INTO invswextn SELECT * from invswextn_temp; "
                + "DROP TABLE invswextn_temp;";
      }
      try{
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        logger.log(Level.INFO, "Going to execute the Cleanup query : "+ sql);
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        preparedStatement.execute();
        // Success is recorded before the final count. If that count throws, the catch overwrites
        // the status with INVCLEANUP_FAIL.
        InvDBUtil.updateInvParameter("INVSWEXTN_CLEANUP_STATUS", "INVCLEANUP_SUCCESS");
        Long endTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO,"********** INVSWEXTN Cleanup Query completed execution at "+endTime+" **********");
        int finalInvSwExtnCount = DBUtil.getRecordActualCount("InvSWExtn", "SOFTWARE_EXTN_ID",null);
        InvDBUtil.updateInvParameter("INVSWEXTN_FINAL_COUNT", String.valueOf(finalInvSwExtnCount));
        logger.log(Level.INFO, "Row Count in invswextn table after cleanup: "+finalInvSwExtnCount);
      }catch(Exception e){
        logger.log(Level.WARNING, "Exception occurred while executing the Cleanup query..",e);
        InvDBUtil.updateInvParameter("INVSWEXTN_CLEANUP_STATUS", "INVCLEANUP_FAIL");
      }finally{
        if (connection != null) {
          try {
            connection.close();
          } catch (SQLException e) {
            logger.log(Level.WARNING, "Unable to close Connection ");
          }
        }
      }
    }
}
