/*
 * Server-side alert helpers built on the framework AlertsUtil and reached through a lazily created
 * shared instance. addAlert stores an alert row, plus optional links to an endpoint and a task, in
 * one add. getCustomerList reads per-customer license-percentage rows for an alert type. The
 * AlertSettings methods read, store and delete settings keyed by alert name plus ALERT_PARAM_ID.
 * deleteAlert removes the schedule behind a frequency alert and then its settings. Several methods
 * log exceptions and return null or nothing instead of throwing.
 */
package com.adventnet.sym.server.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class AlertsUtil extends com.me.devicemanagement.framework.server.alerts.AlertsUtil {
	
	private String className = AlertsUtil.class.getName();
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static AlertsUtil alertsUtil = null;
	
	/**
	 * creates instance of <code>AlertsUtil</code> class.
	 * 
	 * @return instance of <code>AlertsUtil</code> class.
	 */
	public static AlertsUtil getInstance(){
		if(alertsUtil == null){
			alertsUtil = new AlertsUtil();
		}
		return alertsUtil;
	}
	
	/**
	 * adds Alert into database.
	 * 
	 * @param alertType <code>Long</code> alert type
	 * @param alertRemarks <code>String</code> alert remarks
	 * @param resourceID <code>Long</code> resource id
	 * @param taskID <code>Long</code> task id
	 * @return <code>Long</code> alert id
	 */
	public Long addAlert(Long alertType, String alertRemarks, Long resourceID, Long taskID){
		String methodName = "addAlert";
		Long alertID = null;
		SyMLogger.info(logger, className, methodName, "Going to add alert for alert type "+alertType);
		// Both the type and the remarks are required; the resource and task links are optional.
		if(alertType == null || alertRemarks == null){
			SyMLogger.warning(logger, className, methodName, "Alert Type or Alert Remarks is null.  Could not add alert.  Returning null");
			return null;
		}
		try{
			Row alertRow 	= getAlertRow(alertType, alertRemarks);
			DataObject dobj = SyMUtil.getPersistence().constructDataObject();
			dobj.addRow(alertRow);
			
			if (resourceID != null) {
				// The relation rows take the alert row's ALERT_ID before anything is stored, so
				// all rows are written together in the single add below.
				Row alertsToComputerRelRow = getAlertsToEndpointRelRow(alertRow.get("ALERT_ID"), resourceID);
				if(alertsToComputerRelRow != null) {
					dobj.addRow(alertsToComputerRelRow);
				}
			}

			if(taskID != null){
				Row alertsToTaskRelRow = getAlertsToTaskRel(alertRow.get("ALERT_ID"), taskID);
				if(alertsToTaskRelRow != null){
					dobj.addRow(alertsToTaskRelRow);
				}
			}
			// The ID is read back from the object returned by add rather than from the row built
			// earlier.
			dobj = SyMUtil.getPersistence().add(dobj);
			alertRow = dobj.getRow("DCAlert");
			alertID = (Long)alertRow.get("ALERT_ID");
		}
		catch(DataAccessException ex){
			SyMLogger.error(logger,className,methodName,"Exception occured while adding alerts for alert type "+alertType,ex);
		}
		catch(Exception ex){
			SyMLogger.error(logger,className,methodName,"Exception occured while adding alerts for alert type "+alertType,ex);
		}
		// Null means the alert was not stored, either because input was missing or because the add
		// failed.
		return alertID;
	}
	
	public ArrayList getCustomerList(int alertType){
		String methodName = "getCustomerList";
		HashMap customerDetailsHash = null;
		ArrayList customerList=null;
		Connection conn = null;
		DataSet ds = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicPercent"));
			Join cusJoin = new Join("InvLicPercent","CustomerInfo",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},2);
			query.addJoin(cusJoin);
			Column cusIDCol=new Column("InvLicPercent","CUSTOMER_ID");
			Column percentCol=new Column("InvLicPercent","LIC_PERCENTAGE");
			Column cusNameCol=new Column("CustomerInfo","CUSTOMER_NAME");
			query.addSelectColumn(cusIDCol);
			query.addSelectColumn(cusNameCol);
			query.addSelectColumn(percentCol);
			// Only rows for the given alert type are read.
			Criteria criAlertType=new Criteria(Column.getColumn("InvLicPercent","ALERT_TYPE_ID"), alertType, 0);
			query.setCriteria(criAlertType);
			// The list is created only after the query is built, so a failure before this point
			// returns null, while a failure while reading rows returns the customers read so far.
			customerList = new ArrayList();
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query,conn);
			while(ds.next()){
				// The casts expect CUSTOMER_ID as Long and LIC_PERCENTAGE as Integer; each row
				// becomes a map with the keys customerId, customerName and alertpercent.
				long customerId=(Long)ds.getValue("CUSTOMER_ID");
				int alertpercent =(Integer) ds.getValue("LIC_PERCENTAGE");
				String customerName=(String) ds.getValue("CUSTOMER_NAME");
				customerDetailsHash = new HashMap();
				customerDetailsHash.put("customerId",customerId);
				customerDetailsHash.put("customerName",customerName);
				customerDetailsHash.put("alertpercent",alertpercent);
				customerList.add(customerDetailsHash);
			}
		}catch(Exception ex){
			SyMLogger.error(logger, className, methodName, "Exception occured at AlertsUtil-getCustomerList  ", ex);
		}finally{
			// The data set is closed before the connection, each in its own try, so a failure
			// closing one still lets the other close.
			try{
				if(ds != null){
					ds.close();
				}
			}catch(Exception ex){
				SyMLogger.error(logger, className, methodName, "Exception occured while closing data set in AlertsUtil-getCustomerList  ", ex);
			}
			try{
				if(conn != null){
					conn.close();
				}
			}catch(Exception ex){
				SyMLogger.error(logger, className, methodName, "Exception occured while closing connection in AlertsUtil-getCustomerList  ", ex);
			}
		}
		return customerList;
	}

	/**
	 * Removes the task/collection in which frequency alert was configured
	 **/
	public void removeFrequencyAlert(String paramName, Long paramValue){
		String methodName = "removeFrequencyAlert";
		try {
			Long alertTaskId = null;
                        // Each known parameter name finds the schedule's task ID in its own way;
                        // any other name leaves it null, and nothing is removed.
                        if(AlertConstants.ALERT_PARAM_NAME_FOR_APD.equals(paramName)) {
                            Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDFromInput(paramName, paramValue.toString());
                            if(schedulerClassID != null){
                                    alertTaskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassID);
                            }
                        } else if(AlertConstants.CONFIG_ALERT_PARAM_NAME.equals(paramName)) {
                            alertTaskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(paramValue);
                        }

			if(alertTaskId !=null){
				SchedulerInfo.getInstance().removeScheduleForTask(alertTaskId);
			}
		}
		catch (Exception e) {
			SyMLogger.error(logger, className, methodName, "Exception while getting the variables for paramName "+paramName+" and paramValue "+paramValue, e);
		}
	}
	
	/**
	 * Method to get the AlertParam Name for the AlertParamID 
	 */
	public String getAlertParamNameforParamID(String alertName){
		String paramName = null;
		// Maps an alert name to the parameter name that removeFrequencyAlert understands. Three
		// names share the config parameter, and any unknown name returns null.
		if(alertName.equals("apd-task-alert")){
			paramName=AlertConstants.ALERT_PARAM_NAME_FOR_APD;
		}
		else if(alertName.equals("config-alert") || alertName.equals(AlertConstants.COMPLIACE_ALERT_NAME) 
				|| alertName.equals(AlertConstants.QUARANTINE_COMPLIANCE_ALERT_NAME)){
			paramName=AlertConstants.CONFIG_ALERT_PARAM_NAME;
		}
		else if(alertName.equals("apd-alert")){
			paramName=AlertConstants.APD_ALERT_PARAM_NAME;
		}
		else if(alertName.equals("apd-daily-alert")){
			paramName=AlertConstants.APD_DAILY_ALERT_PARAM_NAME;
		}

		return paramName;
	}

	private static Criteria getAlertSettingCriteria(String alertName, Long paramValue) {
		// A row matches only when both the alert name and the parameter ID are equal.
		Criteria criteria = new Criteria(Column.getColumn("AlertSettings", "ALERT_NAME"), alertName, 0);
		return criteria.and(new Criteria(Column.getColumn("AlertSettings", "ALERT_PARAM_ID"), paramValue, 0));
	}

	/**
	 * The alert settings (AlertSettings) of the alert for the task or collection paramValue.
	 */
	public static DataObject getAlertSettingDO(String alertName, Long paramValue) throws DataAccessException {
		return SyMUtil.getPersistence().get("AlertSettings", getAlertSettingCriteria(alertName, paramValue));
	}

	/**
	 * Stores how often (periodicTime) and for how many days (enabledDays) the alert of the task or
	 * collection paramValue is mailed, and to whom; the row is added when there is none yet.
	 */
	public void addOrUpdateAlertSettings(Long paramValue, String alertName, int periodicTime, int enabledDays, String emailAddr) {
		String methodName = "addOrUpdateAlertSettings";
		try {
			DataObject alertDO = getAlertSettingDO(alertName, paramValue);
			Row row = alertDO.getRow("AlertSettings");
			// Whether the row already existed decides between add and update below, so a second
			// call changes the row instead of adding another.
			boolean isNew = row == null;
			if (isNew) {
				row = new Row("AlertSettings");
				row.set("ALERT_NAME", alertName);
				row.set("ALERT_PARAM_ID", paramValue);
			}
			row.set("PERIODIC_TIME", periodicTime);
			row.set("ENABLED_DAYS", enabledDays);
			row.set("EMAIL_ADDR", emailAddr);
			if (isNew) {
				alertDO.addRow(row);
				SyMUtil.getPersistence().add(alertDO);
			} else {
				alertDO.updateRow(row);
				SyMUtil.getPersistence().update(alertDO);
			}
		} catch (Exception e) {
			SyMLogger.error(logger, className, methodName, "Exception while storing the settings of alert "+alertName+" for "+paramValue, e);
		}
	}

	/**
	 * Removes the alert settings of the alert for the task or collection paramValue.
	 */
	public void removeAlertSettings(Long paramValue, String alertName) throws DataAccessException {
		// Deletes every AlertSettings row matching both the alert name and the parameter ID.
		SyMUtil.getPersistence().delete(getAlertSettingCriteria(alertName, paramValue));
	}

	public void deleteAlert(String alertName, Long paramValue) {
		String methodName = "deleteAlert";
		try {
			DataObject configNotifyDO = getAlertSettingDO(alertName, paramValue);
			// Nothing is removed unless settings exist for this alert and parameter.
			if(configNotifyDO != null && configNotifyDO.size("AlertSettings") > 0) {
				String paramName = getAlertParamNameforParamID(alertName);
				// The schedule is removed first; removeFrequencyAlert logs its own failures, so
				// the settings are deleted even if removing the schedule fails.
				removeFrequencyAlert(paramName, paramValue);
				removeAlertSettings(paramValue, alertName);
			}
		}catch (Exception e) {
			SyMLogger.error(logger, className, methodName, "Exception while getting the variables for alertName "+alertName+" and paramValue "+paramValue, e);
		}
	}

}
