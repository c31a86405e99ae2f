/*
 * Scheduled cleanup that first purges old SSPUsageReport rows. It then deletes SWPackage rows that
 * have PACKAGE_STATE 2, were last changed on or before the end of the previous month, and have no
 * usage rows left. executeTask only logs around deleteRecordFromSSPUsageReport, which builds both
 * delete queries from cutoffs given by getTimeCriteriaForDeleteOp and runs them in that order.
 * When at least one package is removed, package data is regenerated per customer, for -1, and for
 * all customers.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoScopeUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSPUsageReportCleanupScheduler implements SchedulerExecutionInterface{
	
	private static Logger logger = Logger.getLogger("SSPDataPopulatorLogger");
	
	private SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();
	  
	   @Override
	   public void executeTask(Properties taskProps) {
		   logger.log(Level.INFO, "SSP report cleanup scheduler started");
		   deleteRecordFromSSPUsageReport();
		   logger.log(Level.INFO, "SSP report cleanup scheduler ended");
	   }
	   
	   public void deleteRecordFromSSPUsageReport() {
		    // The cutoff is the last moment of the month seven months back, in UTC. Example: a run
		    // in mid-March deletes usage rows launched on or before 31 August of the previous year
		    // at 23:59:59.998.
		    Timestamp deleteTime = sspUsageReportUtils.longToTimestamp(getTimeCriteriaForDeleteOp(-7));
		    Criteria dateCriteria = new Criteria(new Column("SSPUsageReport", "ACTION_LAUNCH_TIME"), deleteTime, QueryConstants.LESS_EQUAL);
		    logger.log(Level.INFO, "Deleting SSP Usage Date where time <= " + deleteTime.toString());
		    DeleteQuery sspUsageReport = new DeleteQueryImpl("SSPUsageReport");
		    sspUsageReport.setCriteria(dateCriteria);
		    // This one-month-back cutoff bounds PKG_STATE_MODIFIED_TIME; it is passed as epoch
		    // milliseconds rather than a Timestamp.
		    Long packageDeleteTime = getTimeCriteriaForDeleteOp(-1);	
		    Criteria packageCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), 2, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), packageDeleteTime, QueryConstants.LESS_EQUAL)); //NO I18N
		    DeleteQuery swPackageDelete = new DeleteQueryImpl("SWPackage");
		    // The left join plus the null check on SSPUsageReport.PACKAGE_ID keeps only packages
		    // that have no usage row.
		    swPackageDelete.addJoin(new Join("SWPackage", "SSPUsageReport", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
		    packageCriteria = packageCriteria.and(new Criteria(new Column("SSPUsageReport", "PACKAGE_ID"), null, QueryConstants.EQUAL));
		    swPackageDelete.setCriteria(packageCriteria);
		    try {
		    	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		    	int count = 0;
		    	// Usage rows are purged first, so packages whose only usage rows were just removed
		    	// qualify for the package delete in the same run.
		    	persistence.delete(sspUsageReport);
		    	count = persistence.delete(swPackageDelete);
		    	if(count > 0) {
		    		SWPackageHandler packageHandler = new SWPackageHandler();
		    		// Customer IDs come from getCxIdNameListByScope(1); each map's CUSTOMER_ID
		    		// must be a Long for the unboxing cast.
		    		ArrayList<HashMap> customerDetails = new CustomerInfoScopeUtil().getCxIdNameListByScope(1);
		    		for (HashMap customerData : customerDetails) {
		                  long customerId = (Long) customerData.get("CUSTOMER_ID");
		                  packageHandler.generateSWPackageData(customerId);
		              }
		    		packageHandler.generateSWPackageData(-1L); 
		    		packageHandler.updateDataForAllCustomers();
		    	}
		    } 
		    catch (DataAccessException e) {
		    	logger.log(Level.SEVERE, "DataAccessException while deleting rows from SSPUsageReport. Message :: "+e.getMessage(), e);
		    } 
		    catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while deleting rows from SSPUsageReport. Message :: "+e.getMessage(), e);
			}
		    logger.log(Level.INFO, "Successfully deleted old records from SSPUsageReport");
	   }
	   /**
	    * Returns epoch milliseconds for the end of the month shifted by the given count, in UTC.
	    * It moves to that month's last day, sets PM with the highest hour (11), minute and second,
	    * and sets the millisecond one below its maximum, giving 23:59:59.998.
	    */
	   private long getTimeCriteriaForDeleteOp(int month) {
			Calendar calendar = Calendar.getInstance();
		    calendar.setTimeZone(TimeZone.getTimeZone("UTC")); //No I18N
		    calendar.setTimeInMillis((new Date()).getTime());
		    calendar.add(Calendar.MONTH, month);
		    int actualMaxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		    calendar.set(Calendar.DAY_OF_MONTH, actualMaxDate);
		    int pmPeriod= Calendar.PM;
		    calendar.set(Calendar.AM_PM, pmPeriod);
		    
		    int hour= calendar.getActualMaximum(Calendar.HOUR);
		    calendar.set(Calendar.HOUR, hour);
		    
		    int minute= calendar.getActualMaximum(Calendar.MINUTE);
		    calendar.set(Calendar.MINUTE, minute);
		    
		    int second = calendar.getActualMaximum(Calendar.SECOND);
		    calendar.set(Calendar.SECOND, second);
	        
		    
		    int millisecond = calendar.getActualMaximum(Calendar.MILLISECOND);
		    millisecond = millisecond-1;
		    calendar.set(Calendar.MILLISECOND, millisecond);
			return calendar.getTimeInMillis();
		}

}
