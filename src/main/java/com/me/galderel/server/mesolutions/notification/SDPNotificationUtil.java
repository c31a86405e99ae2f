/*
 * Stores a collection's status in StatusNotificationInfo, but only for collections that have a row
 * in SDPCollectionToCallbackUrl, and then calls NotificationTaskUtil.sendCollectionStatusToSDP to
 * push statuses out. The status row is inserted when none exists for the collection ID and updated
 * otherwise, so the table keeps one current status per collection. A separate method registers a
 * recurring scheduler that runs the notification task class every 300 seconds, creating it only
 * when no schedule with that name exists yet.
 */
package com.me.galderel.server.mesolutions.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.notification.NotificationTaskUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPNotificationUtil extends com.me.devicemanagement.onpremise.server.mesolutions.notification.SDPNotificationUtil {
	private static Logger logger = Logger.getLogger("SDPIntegrationLog");
	private static String className = "SDPNotificationUtil | ";

	public static void updateNotificationStatusInDB(Long collectionID,int collectionStatus) throws SyMException  
	{
		try
		{
			DataObject  callBackDataObject= getSDPNotificationCallBackURLDO(collectionID);
			// An empty result means no callback is registered for this collection, so nothing is
			// stored or sent.
			if(callBackDataObject.isEmpty()){
				logger.log(Level.INFO, className +" This collection not blongs to SDP "+ collectionID);
				return;
			}
			DataObject dataObject = getSDPNotificationDO(collectionID);
			Row helpDeskNotificationRow=null;
			// If no status row exists, a new row is added. Otherwise the first matching row is
			// overwritten, so if several rows share this collection ID, only the first one
			// changes.
			if(dataObject.isEmpty())
			{
				helpDeskNotificationRow = new Row("StatusNotificationInfo");
				helpDeskNotificationRow = constructNotificationRow(helpDeskNotificationRow,collectionID,collectionStatus);
				dataObject.addRow(helpDeskNotificationRow);
				SyMUtil.getPersistence().add(dataObject);
				logger.log(Level.INFO, className +" Added Status updated in DB successfully  for ..: "+ collectionID);
			}
			else
			{
				helpDeskNotificationRow = dataObject.getFirstRow("StatusNotificationInfo");
				helpDeskNotificationRow = constructNotificationRow(helpDeskNotificationRow,collectionID,collectionStatus);
				dataObject.updateRow(helpDeskNotificationRow);
				SyMUtil.getPersistence().update(dataObject);
				logger.log(Level.INFO, className +" Updated Status in DB successfully  for ..: "+ collectionID);
			}
			// The send runs only after the add or update has finished, so it can read the status
			// that was just stored.
			NotificationTaskUtil.sendCollectionStatusToSDP();
			logger.log(Level.INFO, className + " updated successfully collectionID : "+collectionID+ " Status : "+collectionStatus);
		}
		catch (Exception ex) 
		{
			logger.log(Level.SEVERE, className + "Caught exception while add/update of StatusNotificationInfo. : "+collectionID );
			// Any failure, including one thrown by the send step, becomes SyMException 1002. When
			// the send fails, the database write has already been done.
			throw new SyMException(1002, ex);
		}
	}


	private static DataObject getSDPNotificationDO(Long collectionID) throws Exception{
		SelectQueryImpl query = new SelectQueryImpl(new Table("StatusNotificationInfo"));
		query.addSelectColumn(new Column("StatusNotificationInfo", "*"));
		// Both lookups filter on COLLECTION_ID with EQUAL and select all columns of their table.
		Criteria criteria = new Criteria(new Column("StatusNotificationInfo", "COLLECTION_ID"), collectionID,QueryConstants.EQUAL,false);           
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		logger.log(Level.FINEST, className + "Add  getSDPNotificationDO.......: ");
		return dataObject;
	}


	private static DataObject getSDPNotificationCallBackURLDO(Long collectionID) throws Exception{
		SelectQueryImpl query = new SelectQueryImpl(new Table("SDPCollectionToCallbackUrl"));
		query.addSelectColumn(new Column("SDPCollectionToCallbackUrl", "*"));
		Criteria criteria = new Criteria(new Column("SDPCollectionToCallbackUrl", "COLLECTION_ID"), collectionID,QueryConstants.EQUAL,false);           
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		logger.log(Level.FINEST, className + "Add  getSDPNotificationDO.......: ");
		return dataObject;
	}

	/**
	 * A null argument leaves that column as it is. From updateNotificationStatusInDB the int
	 * status is autoboxed, so STATUS is always set there.
	 */
	private static Row constructNotificationRow(Row sdpNotificationRow, Long collectionId,
			Integer collectionStatus) throws Exception{

		logger.log(Level.FINEST, className + "Add  constructNotification Row.......: ");
		if(collectionId!=null)
		{
			sdpNotificationRow.set("COLLECTION_ID", collectionId);
		}
		if(collectionStatus!=null)
		{
			sdpNotificationRow.set("STATUS", collectionStatus);
		}
		return sdpNotificationRow;
	}
	public static void createNotificationTask() {

		
		try{ 
			// The schedule name is checked first, so repeated calls do not create duplicate
			// schedules.
			Boolean isCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("sdpnotificationschedule");
			if(!isCreated){
				HashMap schedulerProps = new HashMap();
				schedulerProps.put("workflowName", "SDPNotificationTask");
				schedulerProps.put("operationType", String.valueOf(7002));
				schedulerProps.put("schedulerName", "sdpnotificationschedule");
				schedulerProps.put("taskName", "sdpnotificationschedule");
				schedulerProps.put("className","com.adventnet.sym.server.mesolutions.notification.NotificationTask");
				schedulerProps.put("description", "scheduled to execute every 300 seconds");
				schedulerProps.put("schType","Hourly");
				// The run interval comes from timePeriod together with unitOfTime, which gives 300
				// seconds, as the description string says.
				schedulerProps.put("timePeriod", "300");
				schedulerProps.put("unitOfTime", "seconds");
				schedulerProps.put("skip_missed_schedule", "true");
				ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
			}
		}
		catch (Exception ex) {
			// Errors are only logged here, and the caller carries on without a schedule. A later
			// call tries again, because the name check still finds no schedule.
			logger.log(Level.WARNING, className + " Exception in creating Task...: "+ex);
			ex.printStackTrace();
		}
	}
}
