package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.CreatorUtil;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class InvSWUtils {
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static Logger softwareGroupLogger = Logger.getLogger("SoftwareGroupLogger");
	private static String sourceClass = "InvSWUtils";

	/**
	 * Posts all given records in one multi-record request to the BlockExecutable form. Only after
	 * a successful post are the app IDs recorded in BlockExecutableDetails. Failures are logged
	 * and not rethrown.
	 */
	private static void postBlockExeDataToCreator(List<List<Object>> valuesList, List<String> fieldList, ArrayList appList) {
		String sourceMethod = "postBlockExeDataToCreator";
		String formName = "BlockExecutable";
		Map<String, String> apiProps = new HashMap<>();
		apiProps.put("zcOwnerName", "creator-owner-placeholder");
		apiProps.put("appLinkName", "creator-app-placeholder");
		apiProps.put("formLinkName", formName);
		List<JSONObject> formData = new ArrayList<>();
		for(List<Object> list : valuesList){
			JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
			formData.add(formRecord);
		}
		try {
			CreatorUtil creatorUtil = new CreatorUtil();
			creatorUtil.setMultiRecordFormData(formData);
			boolean result = creatorUtil.creatorDataPost(apiProps, 1);
			if(result){
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Status code obtained is 200.. Modifying Mail status to SENT");
				InvSWUtils.getInstance().updateBlockExeMailDetails(appList);
			}else{
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Error Code obtained while posting data to creator : "+creatorUtil.getReturnCode());
			}
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}

	/**
	 * Inserts one BlockExecutableDetails row per app ID in a single DataAccess.add call. An empty
	 * list adds nothing, and any exception is only logged.
	 */
	public void updateBlockExeMailDetails(ArrayList appList)
	{
		String sourceMethod = "updateBlockExeMailDetails";
		try{
			if(!(appList.isEmpty())) {
				DataObject dobj = new WritableDataObject();

				for(int i=0 ; i < appList.size(); i++) {
					Row row = new Row("BlockExecutableDetails");
					row.set("APP_ID",appList.get(i));
					dobj.addRow(row);
				}
					DataAccess.add(dobj);
			}
			else
			{
				SyMLogger.info(logger,sourceClass,sourceMethod,"Data Object obtained is empty..");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
		}
	}


	public void sendSoftwareGroupDetails(){
		String sourceMethod = "sendSoftwareGroupDetails()";
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
		Join manufacturerJoin = new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2);
		Join groupRelJoin = new Join("InvSW", "SoftwareGroupRel" ,new String[]{"SOFTWARE_ID"}, new String[]{"INVSW_ID"}, 1);
		query.addJoin(manufacturerJoin);
		query.addJoin(groupRelJoin);
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
		query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
		query.addSelectColumn(Column.getColumn("InvSW", "EDITION_TYPE"));
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
		query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
		query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
		query.addSelectColumn(Column.getColumn("SoftwareGroupRel", "INVSW_ID"));
		query.addSelectColumn(Column.getColumn("SoftwareGroupRel", "SOFTWARE_ID"));
		try{
			DataObject softGroupDO = DataAccess.get(query);
			Integer size = softGroupDO.size("InvSW");
			SyMLogger.info(softwareGroupLogger,sourceClass, sourceMethod,"Total Inventory Software to be sent to Creator is {0}", new Object[]{size});

			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			// One timestamp is taken per run, so every batch in this run carries the same
			// Date_Field.
			String submittedDate = dateFormat.format(date);

			Iterator iter = softGroupDO.getRows("InvSW");
			// The order of fieldList must match the order values are added to each row list below.
			// zipListsToMap pairs them by position.
			ArrayList<String> fieldList = new ArrayList<String>();
			fieldList.add("Crawler_Software_ID");
			fieldList.add("Software_Name");
			fieldList.add("Software_Version");
			fieldList.add("Edition_Type");
			fieldList.add("Manufacturer");
			fieldList.add("Date_Field");
			fieldList.add("ME_Tracking_ID");
			List<List<Object>> valuesList = new ArrayList<List<Object>>();
			String customerName = "--";
			String meTrackID = METrackParamManager.getMEDCTrackId();

			while(iter.hasNext()){
				List<Object> list = new ArrayList<Object>();
				Row swRow = (Row) iter.next();
				Long invSWID = (Long) swRow.get("SOFTWARE_ID");
				Long manufacturerID = (Long)swRow.get("MANUFACTURER_ID");
				// manRow is dereferenced with no null check. Each InvSW row is expected to have
				// its manufacturer row present in softGroupDO.
				Row manRow = softGroupDO.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
				// Only one SoftwareGroupRel row is read per software. When none exists, the
				// crawler ID is sent as "--".
				Row relRow = softGroupDO.getRow("SoftwareGroupRel", new Criteria(Column.getColumn("SoftwareGroupRel", "INVSW_ID"), invSWID, 0));
				// String.valueOf turns a null column value into the text "null", not a null field.
				String manufacturerName = String.valueOf(manRow.get("MANUFACTURER_NAME")).trim();
				String swName = String.valueOf(swRow.get("SOFTWARE_NAME")).trim();
				String swVersion = String.valueOf(swRow.get("SOFTWARE_VERSION")).trim();
				String swEdition = String.valueOf(swRow.get("EDITION_TYPE")).trim();
				String crawlerID = ((relRow == null) ? "--" : String.valueOf(relRow.get("SOFTWARE_ID")));
				list.add(crawlerID);
				list.add(swName);
				list.add(swVersion);
				list.add(swEdition);
				list.add(manufacturerName);
				list.add(submittedDate);
				list.add(meTrackID);
				valuesList.add(list);
				// The batch is flushed every 50 rows and a fresh list is started, so each post
				// carries at most 50 records. With 120 rows, the posts carry 50, 50 and then 20
				// records after the loop.
				if(valuesList.size()%50==0) { // posting to creator for 50 records at a time
					postSoftGroupDataToCreator(valuesList,fieldList);
					valuesList = new ArrayList<List<Object>>();
				}
			}
			// This also runs when valuesList is empty, for example with zero InvSW rows or exactly
			// 100 rows. In that case an empty batch is posted.
			postSoftGroupDataToCreator(valuesList,fieldList);
		}catch(Exception ex){
			SyMLogger.error(softwareGroupLogger, sourceClass, "sendSoftwareGroupDetails", "Exception Occurred : ", ex);
		}
		softwareGroupLogger.log(Level.INFO, "sendSoftwareGroupDetails completed");
	}

	public void sendCommercialSWDetails() {
		String sourceMethod = "sendCommercialSWDetails";
		OutputStream outStream = null;
		try {
			DataObject dobj = null;
			SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
			query.addJoin(new Join("InvSW", "InvCommercialSWDetails", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
			query.addJoin(new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
			query.addJoin(new Join("InvSW", "SoftwareDetails", new String[]{"SOFTWARE_NAME"}, new String[]{"SOFTWARE_NAME"}, 1));
			query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
			query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
			query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
			query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
			query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
			Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), 1, 0);
			Criteria criteria2 = new Criteria(Column.getColumn("InvCommercialSWDetails", "MAIL_SENT"), 1, 0);
			Criteria criteria3 = new Criteria(Column.getColumn("SoftwareDetails", "SOFTWARE_TYPE"), 1 , 1);
			// The null check on SoftwareDetails.SOFTWARE_NAME keeps InvSW rows with no
			// SoftwareDetails row at all, alongside those matching the SOFTWARE_TYPE criterion.
			criteria3 = criteria3.or(new Criteria(Column.getColumn("SoftwareDetails", "SOFTWARE_NAME"), null , 0));
			query.setCriteria(criteria1.and(criteria2).and(criteria3));
			query.setDistinct(true);
			dobj = DataAccess.get(query);

			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			String submittedDate = dateFormat.format(date);

			Iterator iter = dobj.getRows("InvSW");
			ArrayList<String> fieldList = new ArrayList<String>();
			fieldList.add("Customer_Name");
			fieldList.add("Software_Name");
			fieldList.add("Software_Version");
			fieldList.add("Manufacturer");
			fieldList.add("Date_field");
			fieldList.add("ME_Tracking_ID");
			List<List<Object>> valuesList = new ArrayList<List<Object>>();
			String customerName = "--";
			String meTrackID = METrackParamManager.getMEDCTrackId();

			ArrayList swList = new ArrayList();

			while(iter.hasNext()){
				List<Object> list = new ArrayList<Object>();
				Row row = (Row) iter.next();
				String manufacturerName = null;
				String swName = null;
				String swVersion = null;
        Long manufacturerID = (Long)row.get("MANUFACTURER_ID");
        Row manRow = dobj.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
				manufacturerName = String.valueOf(manRow.get("MANUFACTURER_NAME")).trim();
        swName = String.valueOf(row.get("SOFTWARE_NAME")).trim();
        swVersion = String.valueOf(row.get("SOFTWARE_VERSION")).trim();
        list.add(customerName);
        list.add(swName);
        list.add(swVersion);
        list.add(manufacturerName);
        list.add(submittedDate);
        list.add(meTrackID);
        // swList stays parallel to valuesList. Both are reset together, so each post only updates
        // the mail status of the software IDs in that same batch.
        swList.add(row.get("SOFTWARE_ID"));
				valuesList.add(list);
				if(valuesList.size()%50==0) { // posting to creator for 50 records at a time
					// If a batch post fails, those IDs are not passed to
					// updateCommercialSWMailDetails, so their mail status is left unchanged.
					postDataToCreator(valuesList,fieldList,swList);
					valuesList = new ArrayList<List<Object>>();
					swList = new ArrayList();
				}
			}
			postDataToCreator(valuesList,fieldList,swList);
		} catch(Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
			}
			catch (IOException ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
			}
		}
	}

	/**
	 * On a successful post, the software IDs of this batch are handed to
	 * updateCommercialSWMailDetails. A failed post leaves them untouched.
	 */
	private static void postDataToCreator(List<List<Object>> valuesList, List<String> fieldList,ArrayList swList) {
		String sourceMethod = "postDataToCreator";
		String formName = "Commercial_Software";
		Map<String, String> apiProps = new HashMap<>();
		apiProps.put("zcOwnerName", "creator-owner-placeholder");
		apiProps.put("appLinkName", "creator-app-placeholder");
		apiProps.put("formLinkName", formName);
		List<JSONObject> formData = new ArrayList<>();
		for(List<Object> list : valuesList){
			JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
			formData.add(formRecord);
		}
		try {
			CreatorUtil creatorUtil = new CreatorUtil();
			creatorUtil.setMultiRecordFormData(formData);
			boolean result = creatorUtil.creatorDataPost(apiProps, 1);
			if(result){
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Status code obtained is 200.. Modifying Mail status to SENT");
				InvSWUtils.getInstance().updateCommercialSWMailDetails(swList, 0);
			}else{
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Error Code obtained while posting data to creator : "+creatorUtil.getReturnCode());
			}
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}


	/**
	 * Unlike the other post methods, nothing is recorded after a successful post, so every run
	 * resends all software group rows.
	 */
	private static void postSoftGroupDataToCreator(List<List<Object>> valuesList, List<String> fieldList) {
		String sourceMethod = "postSoftGroupDataToCreator";
		String formName = "Software_Group";
		Map<String, String> apiProps = new HashMap<>();
		apiProps.put("zcOwnerName", "creator-owner-placeholder");
		apiProps.put("appLinkName", "creator-app-placeholder");
		apiProps.put("formLinkName", formName);
		List<JSONObject> formData = new ArrayList<>();
		for(List<Object> list : valuesList){
			JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
			formData.add(formRecord);
		}
		try {
			CreatorUtil creatorUtil = new CreatorUtil();
			creatorUtil.setMultiRecordFormData(formData);
			boolean result = creatorUtil.creatorDataPost(apiProps, 1);
			if(result){
				SyMLogger.debug(softwareGroupLogger,sourceClass, sourceMethod, "Status code obtained is 200 while posting data to creator");
			}else{
				SyMLogger.debug(softwareGroupLogger,sourceClass, sourceMethod, "Error Code obtained while posting data to creator : "+creatorUtil.getReturnCode());
			}
		}catch(Exception e){
			SyMLogger.error(softwareGroupLogger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}

  /**
   * synchronized on the instance, together with assignSWType, so concurrent callers cannot run
   * overlapping assignment passes.
   */
  public synchronized void autoAssignCSWDetails() {
		String sourceMethod = "autoAssignCSWDetails";
		try {
      boolean isUpdated = assignSWType();
      // CSW_LAST_UPDATED only moves when assignSWType finished without an exception.
      if(isUpdated) {
        updateCSWUpdateParameter();
      }
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
  }

  private synchronized boolean assignSWType() {
		String sourceMethod = "assignSWType";
    boolean success = false;
    try {
			SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
			Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),Column.getColumn("SoftwareDetails", "SOFTWARE_NAME"), 0,false);
			query.addJoin(new Join("InvSW","SoftwareDetails",criteria1,2));
			query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), new Integer(1), 1);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "UPDATE_TYPE"), new Integer(0), 1));
      criteria = criteria.and(new Criteria(Column.getColumn("SoftwareDetails","SOFTWARE_TYPE"),new Integer(1),0));
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), new Integer(3), 1));
			query.setCriteria(criteria);
			SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), true);
			query.addSortColumn(sortColumn);
			// The page size here has to match the 10000 threshold in the loop below. A full page
			// is taken to mean more rows may remain.
			query.setRange(new Range(0, 10000));
      SyMLogger.debug(logger, sourceClass, sourceMethod, "query to get InvSW details for auto update : " + RelationalAPI.getInstance().getSelectSQL(query));
			DataObject invSWDO = DataAccess.get(query);
			// re-fetch while a full page is returned, since updated rows drop out of the criteria
			for(int i = invSWDO.size("InvSW"); i >= 10000; i = invSWDO.size("InvSW")) {
				changeSWType(constructSWIDsList(invSWDO), 1, false);
				invSWDO = DataAccess.get(query);
			}
      // Handles the last partial page. It also handles the single-page case where the loop never
      // ran.
      if(!invSWDO.isEmpty()) {
        changeSWType(constructSWIDsList(invSWDO), 1, false);
      }
      success = true;
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
    }
    return success;
  }

  /**
   * Collects SOFTWARE_ID in the DataObject's row order. An empty DataObject gives an empty list.
   */
  private ArrayList constructSWIDsList(final DataObject invSWDO) throws DataAccessException {
    final ArrayList swList = new ArrayList();
    for (Iterator iterator = invSWDO.getRows("InvSW"); iterator.hasNext();) {
      final Row row = (Row) iterator.next();
      swList.add(row.get("SOFTWARE_ID"));
    }
    return swList;
  }

  private void updateCSWUpdateParameter() {
		String sourceMethod = "updateCSWUpdateParameter";
    try {
      InvDBUtil.updateInvParameter("CSW_LAST_UPDATED", String.valueOf(System.currentTimeMillis()));
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
    }
  }

  /**
   * A missing CSW_AUTO_ASSIGN parameter counts as enabled and is stored as "true" on first read.
   * Any exception yields false.
   */
  public synchronized boolean isAutoAssignEnabled() {
		String sourceMethod = "isAutoAssignEnabled";
    try{
      final String isEnabled = InvDBUtil.getInvParameter("CSW_AUTO_ASSIGN");
      if(isEnabled == null) {
        InvDBUtil.updateInvParameter("CSW_AUTO_ASSIGN", String.valueOf(true));
        return true;
      }
      // Boolean.valueOf is true only for "true" in any letter case. Any other stored text reads as
      // disabled.
      return Boolean.valueOf(isEnabled);
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
    }
    return false;
  }

	/**
	 * Stores the auto assign configuration. <br/>
	 * Runs the auto assignment when the previously stored setting was disabled,
	 * and resets the auto assigned software details when requested.
	 * @param autoAssign new auto assign setting
	 * @param deleteAutoAssigned whether to reset the auto assigned software details
	 */
  public void updateAutoAssignSettings(boolean autoAssign, boolean deleteAutoAssigned) {
		String sourceMethod = "updateAutoAssignSettings";
    try{
      // The old value must be read before the write below, because the assignment run depends on
      // what was stored previously.
      final String autoAssignSettings = InvDBUtil.getInvParameter("CSW_AUTO_ASSIGN");
      InvDBUtil.updateInvParameter("CSW_AUTO_ASSIGN", String.valueOf(autoAssign));
      if(autoAssignSettings!=null && autoAssignSettings.equalsIgnoreCase("false")) {
        getInstance().autoAssignCSWDetails();
      }
			if (deleteAutoAssigned) {
				InvDBUtil.resetSWUpdateType(null);
				// After the reset, CSW_LAST_UPDATED is set back to 0 to mark that no assignment
				// pass has been recorded.
				InvDBUtil.updateInvParameter("CSW_LAST_UPDATED", String.valueOf(0l));
			}
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}
	
	/**
	 * Builds TECH_ID = technicianID AND key = value for every entry in primaryColumns, then reads
	 * requiredColumn from the first matching row. For example, {RESOURCE_ID=5} gives TECH_ID =
	 * technicianID AND RESOURCE_ID = 5. An empty table filters on TECH_ID alone. Returns 0 when
	 * nothing matches or on any error.
	 */
	public int getCountForTechnician(String tableName, String requiredColumn, Long technicianID, Hashtable primaryColumns){
		String sourceMethod = "getCountForTechnician";
		int count=0;
		try{
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			List primaryKeys = Collections.list(primaryColumns.keys());
			Criteria criteria = new Criteria(Column.getColumn(tableName, "TECH_ID"),technicianID,0);
			for(int i=0;i<primaryKeys.size();i++){
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, (String)primaryKeys.get(i)),primaryColumns.get(primaryKeys.get(i)),0));
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query: " + RelationalAPI.getInstance().getSelectSQL(query));
			DataObject dobj = DataAccess.get(query);
			if(!dobj.isEmpty()){
				// The value goes through its text form, so a Long 12 becomes 12. A null value
				// ("null") or a number outside int range throws, and the caller gets 0.
				count = Integer.valueOf((String.valueOf(dobj.getFirstRow(tableName).get(requiredColumn))));
				SyMLogger.debug(logger,sourceClass, sourceMethod, "count: "+count);
			}
		} catch(DataAccessException e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);		
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
		return count;
	}
}
