/*
 * Moves devices between custom groups in bulk, using rows stored for one customer in the
 * MoveDevicesToGroupInfo table, and records a remark on rows that fail or deletes rows whose
 * devices were handled. For each identifier column that the customer parameters flag as present,
 * rows are fetched in batches of up to 500 by joining the stored IMEI, serial number or UDID to
 * managed devices. Each batch is grouped by adjacent source and target group names, validated and
 * passed to GroupFacade.moveDevices. Outcomes are collected per device in the static
 * errorDeviceDetails map, which handleInvalidEntries turns into row updates or deletes and then
 * clears after each batch. After all columns, rows still without a remark are marked as matching
 * no device, and the failed count and a completed status are written to the customer parameters.
 */
package com.me.mdm.server.customgroup.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.csv.CSVTask;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customgroup.GroupFacade;
import com.me.mdm.server.onelinelogger.MDMOneLineLogger;
import com.me.mdm.server.role.RBDAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * CSV task run per customer, with customerID and userID coming from CSVTask. Its methods share the
 * instance field membersDMWrapper and the static errorDeviceDetails map, so fetch, grouping,
 * validation and row updates must run in the order moveDevicesToGroup(String) calls them.
 */
public class AsyncMoveDeviceToGroupTask extends CSVTask{
		
	private static Logger logger = Logger.getLogger("MDMLogger");		
	
	/**
	 * Page size for handleInvalidEntriesInDb; getMoveDeviceToGroupInfoDB uses the literal 500 for
	 * the same purpose.
	 */
	private final int range = 500;
	GroupFacade group= new GroupFacade();
	/**
	 * Current batch of joined rows, replaced by each call to getMoveDeviceToGroupInfoDB and read
	 * by moveDevicesToGroup(String); null until the first fetch.
	 */
	DMDataSetWrapper membersDMWrapper=null;
	/**
	 * Keys of errorDeviceDetails; handleInvalidEntries maps each one to an error remark, or, for
	 * movedDevice, to deleting the rows.
	 */
	private static  String groupNotFound="groupNotFound";
	private static  String deviceNotInGroup="deviceNotInGroup";
	private static  String movedDevice="movedDevices";
	private static  String userGroupType="userGroupType";
	private static  String emptyGroup="emptyGroup";
	private static  String groupNotEditable="groupNotEditable";
	/**
	 * Device IDs per outcome key for the current batch. Being static, it is shared by every
	 * instance of this task in the same class loader, and it is emptied only at the end of
	 * handleInvalidEntries.
	 */
	static HashMap<String, ArrayList<Long>> errorDeviceDetails = new HashMap<String, ArrayList<Long>>();
	/**
	 * Receives the result of each record-outcome ternary; Java does not allow a conditional
	 * expression as a statement, so the value must be assigned, and it is never read back.
	 */
	private static Object hashAdded;

	/**
	 * Entry point from the CSV framework; the JSON argument is not read, since all input comes
	 * from the database and the customer parameters.
	 */
	@Override
	protected void performOperation(JSONObject jsonObject) throws Exception {
		moveDevicesToGroup();
	}
	
	/**
	 * Runs the move once per flagged identifier column, in the fixed order IMEI, serial number,
	 * UDID, then closes out leftover rows and stores the failure count. Any exception, including
	 * one from the final steps, is logged and replaced by APIHTTPException COM0004, so the
	 * original cause only appears in the log.
	 */
	private void moveDevicesToGroup(){
		try{
			// Each flag is a string parameter; Boolean.parseBoolean turns a missing (null) value
			// or anything other than "true" in any case into false, so that column is skipped.
			boolean isIMEIInCSV= Boolean.parseBoolean((String) CustomerParamsHandler.getInstance().getParameterValue("MoveDeviceToGroup_IsIMEIInCSV", customerID));
			boolean isSerialNoInCSV = Boolean.parseBoolean((String) CustomerParamsHandler.getInstance().getParameterValue("MoveDeviceToGroup_IsSerialNoInCSV", customerID));
			boolean isUDIDInCSV = Boolean.parseBoolean((String) CustomerParamsHandler.getInstance().getParameterValue("MoveDeviceToGroup_IsUdidInCSV", customerID));	
				
			if(isIMEIInCSV){
				moveDevicesToGroup("IMEI");				
			}
			// A row already given a remark or deleted during an earlier column's pass is not
			// fetched again, because the fetch requires ERROR_REMARKS to be null.
			if(isSerialNoInCSV){
				moveDevicesToGroup("SERIAL_NUMBER");				
			}
			if(isUDIDInCSV){
				moveDevicesToGroup("UDID");				
			}
			// Must follow all column passes: any row still without a remark here matched no
			// managed device by any enabled identifier.
			handleInvalidEntriesInDb();
			// Runs after the remarks above are written, so rows marked as unmatched are included
			// in the failed count.
			setFailureCount(customerID);
		}catch(Exception ex){
			logger.log(Level.WARNING, "Error while checking columns from csv :", ex);
			throw new APIHTTPException("COM0004");
		}
	}

	/**
	 * Processes batches of up to 500 rows for one identifier column until a fetch returns nothing.
	 * The loop ends only when handleInvalidEntries has given a remark to, or deleted, the rows of
	 * each batch, so that the next null-remark fetch reaches other rows.
	 */
	private void moveDevicesToGroup(String primaryColumn)throws Exception{
		try {
			getMoveDeviceToGroupInfoDB(primaryColumn);
			// Maps a device resource ID to its input row id for handleInvalidEntries. It spans all
			// batches of this column, and a device found in two rows keeps the later row's id.
			HashMap<Long,Long> deviceIDToDeviceMoveId = new HashMap<Long,Long>();
			// Running total written to the processed-count parameter after each batch; it starts
			// again from zero for each identifier column.
			int completedCount=0;

			// Move Devices to Group
			if(membersDMWrapper.getSize()>0) {
				do {

					// Empty strings mean no group pair has been started yet in this batch.
					String source = "";
					String target = "";
					int processed = 0;
					ArrayList<Long> deviceList = new ArrayList<Long>();
					ArrayList<GroupsAndDevicesClass> groupAndDevices = new ArrayList<GroupsAndDevicesClass>();

					// Positions the wrapper on the first row; the inner loop reads that row before
					// advancing.
					membersDMWrapper.next();

					// Rows arrive sorted by source then target name, so rows with the same pair
					// are adjacent and collect into one list. Example: pairs (A,B), (A,B), (A,C)
					// give two entries, (A,B) with two devices and (A,C) with one.
					do {
						processed++;

						String sourceGroup = (String) membersDMWrapper.getValue("SOURCE_GROUP_NAME");
						String targetGroup = (String) membersDMWrapper.getValue("TARGET_GROUP_NAME");
						Long deviceID = (Long) membersDMWrapper.getValue("RESOURCE_ID");

						// Rows missing either name go to emptyGroup and are left out of every
						// move.
						if(!MDMStringUtils.isEmpty(sourceGroup) && !MDMStringUtils.isEmpty(targetGroup)) {
							if(source.equals(sourceGroup) && target.equals(targetGroup)) {
								deviceList.add(deviceID);
							}
							else if(processed<=1){
								source = sourceGroup;
								target = targetGroup;
								deviceList.add(deviceID);
							}
							else {
								groupAndDevices.add(new GroupsAndDevicesClass(source, target, deviceList));
								source = sourceGroup;
								target = targetGroup;
								deviceList = new ArrayList<Long>();
								deviceList.add(deviceID);
							}
						}
						else {
							hashAdded=errorDeviceDetails.containsKey(emptyGroup) ? errorDeviceDetails.get(emptyGroup).add(deviceID) : errorDeviceDetails.put(emptyGroup, new ArrayList<Long>(Arrays.asList(deviceID)));
						}

						// Recorded for every row, including empty-group rows, so their remarks can
						// be written later.
						deviceIDToDeviceMoveId.put(deviceID, (Long)membersDMWrapper.getValue("DEVICE_MOVE_ID"));

					} while (membersDMWrapper.next());

					// Closes the last pair, which the inner loop never closes because it ends by
					// running out of rows.
					groupAndDevices.add(new GroupsAndDevicesClass(source, target, deviceList));

					for(GroupsAndDevicesClass object : groupAndDevices) {
						// moveDevices returns only the devices actually handed to GroupFacade;
						// they are recorded as moved so that their rows are deleted.
						ArrayList<Long> movedDeviceList  = moveDevices(object);
						hashAdded=errorDeviceDetails.containsKey(movedDevice) ? errorDeviceDetails.get(movedDevice).addAll(movedDeviceList) : errorDeviceDetails.put(movedDevice, movedDeviceList);
					}

					// Writes remarks or deletes rows for this batch and clears errorDeviceDetails
					// before the next fetch.
					handleInvalidEntries(deviceIDToDeviceMoveId);
					getMoveDeviceToGroupInfoDB(primaryColumn);
					// Stores the cumulative number of rows read; for example, after batches of 500
					// and 120 rows the value becomes 620.
					CustomerParamsHandler.getInstance().addOrUpdateParameter(CSVProcessor.getProcessedLabel("MoveDevicesToGroup"), String.valueOf(completedCount+processed), customerID);
					completedCount = completedCount + processed;	
					groupAndDevices.clear();
				}while(membersDMWrapper.getSize()>0);
			}

		}catch (Exception e) {
			logger.log(Level.INFO,"Exception while processing rows : ",e);
			throw e;
		}
	}


	/**
	 * Validates one group pair, moves the devices that are still eligible and returns the IDs
	 * moved, or an empty list when nothing was moved. Changes to errorDeviceDetails and to the
	 * pair's deviceList come from validateGroup and validateDeviceandGroupRel.
	 */
	private ArrayList<Long> moveDevices(GroupsAndDevicesClass groupsAndDevicesObject) {
		Boolean moved = false;
		JSONObject logJson = new JSONObject();
		String remarks = "update-failed";
		ArrayList<Long> members = new ArrayList<Long>();
		try {
			JSONObject groupProps = validateGroup(groupsAndDevicesObject); 

			// An empty result means a group failed validation; getCustomGroupDetails records the
			// devices under an error key in the failure cases it detects.
			if(!groupProps.isEmpty()){
				Long srcGroupId= (Long)groupProps.get("sourceGroupId");
				Long targetGroupId =(Long)groupProps.get("targetGroupId");
				// The move uses the source group's type; the target group's type is not compared
				// here.
				int srcGroupType = (Integer)groupProps.get("GROUP_TYPE");

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("GROUP_TYPE", groupProps.get("GROUP_TYPE"));
				jsonObject.put("customer_id", customerID);

				//Validate Device and group mapping
				members=validateDeviceandGroupRel(srcGroupId,groupsAndDevicesObject.deviceList,targetGroupId);

				// members now holds only the devices that belong to the source group, and it is
				// empty when source and target are the same group.
				String sLoggedOnUserName;
				sLoggedOnUserName = DMUserHandler.getUserNameFromUserID(userID);
				// With no eligible members nothing is moved, but remarks still becomes
				// update-success and an empty list is returned.
				if (members.isEmpty()==false) {
					logger.log(Level.INFO, "move group, source group id:{0}, target group id:{1} and member ids:{2}",new Object[]{srcGroupId, targetGroupId,members});

					List targetgroupIds = Arrays.asList(targetGroupId);	
					Properties groupProperties = new Properties();
					groupProperties.put("targetGroupList", targetgroupIds);					
					// Resource IDs go to GroupFacade as a Long array, and the target is wrapped in
					// a one-element list.
					groupProperties.put("resource_list", members.toArray(new Long[members.size()]));
					groupProperties.put("customer_id", (Long) customerID);
					groupProperties.put("user_id", (Long) userID);
					groupProperties.put("sourceGroupId", (Long) groupProps.get("sourceGroupId"));
					groupProperties.put("user_name", sLoggedOnUserName);
					groupProperties.put("GROUP_TYPE",srcGroupType);
					group.moveDevices(groupProperties);
					moved = true;
				}
				remarks="update-success";
			}
		}catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while moving devices to group ",ex);
			// On failure the pair's remaining devices are recorded as not editable, so their rows
			// get the blocked-move remark.
			hashAdded=errorDeviceDetails.containsKey(groupNotEditable) ? errorDeviceDetails.get(groupNotEditable).addAll(groupsAndDevicesObject.deviceList) : errorDeviceDetails.put(groupNotEditable, new ArrayList<Long>(groupsAndDevicesObject.deviceList));
			// The return in finally discards this rethrown exception, so the caller receives an
			// empty list and carries on with the next pair.
			throw ex;
		}finally{
			// Logged on both success and failure; REMARKS stays update-failed unless group
			// validation passed.
			logJson.put("REMARKS", remarks);
			MDMOneLineLogger.log(Level.INFO,"MOVE_GROUP_MEMBER"+" action using csv status : ",logJson);
			return moved?members:new ArrayList<Long>();
		}
	}

	/*This method is used for handleing all error remarks*/
	private void handleInvalidEntries(HashMap<Long,Long> deviceIDToDeviceMoveId) throws Exception {
		// remarks and the two flags are set for each entry, and the flags are reset after use, so
		// a key matching none of the branches writes nothing.
		String remarks= "";
		boolean isUpdate = false;
		boolean isDelete = false;
		for(Map.Entry<String, ArrayList<Long>> entry: errorDeviceDetails.entrySet()){
			if(entry.getKey().equals(groupNotFound)){
				remarks = "dc.mdm.enroll.group_not_available";
				isUpdate = true;
			}else if(entry.getKey().equals(emptyGroup)){
				remarks = "dc.mdm.device_mgmt.error_no_group_identifier_for_move";
				isUpdate = true;
			}else if(entry.getKey().equals(deviceNotInGroup)){
				remarks = "dc.mdm.device_mgmt.device_not_belong_to_group";
				isUpdate = true;
			}else if(entry.getKey().equals(userGroupType)){
				remarks = "mdm.common.userGroup";
				isUpdate = true;
			}else if(entry.getKey().equals(movedDevice)){
				// Moved devices need no remark because their input rows are removed.
				remarks = null;
				isDelete = true;
			}else if(entry.getKey().equals(groupNotEditable)){
				remarks = "mdm.group.device_move_operation_blocked";
				isUpdate = true;
			}	
			ArrayList<Long> deviceMoveIDList = new ArrayList<Long>();
			// Device IDs are deduplicated, then each is turned into its input row id through the
			// map built while reading the batch.
			for (Long deviceId : new HashSet<Long>(entry.getValue())) {
				deviceMoveIDList.add(deviceIDToDeviceMoveId.get(deviceId));
			}
			// One IN query per key covers all rows with that outcome; for example, devices 11 and
			// 12 with row ids 7 and 9 give DEVICE_MOVE_ID IN (7, 9).
			Criteria baseCritria = new Criteria(Column.getColumn("MoveDevicesToGroupInfo","DEVICE_MOVE_ID"),deviceMoveIDList.toArray(),QueryConstants.IN);
			if(isUpdate){
				UpdateQuery updateQuery = new UpdateQueryImpl("MoveDevicesToGroupInfo");
				updateQuery.setCriteria(baseCritria);
				updateQuery.setUpdateColumn("ERROR_REMARKS", remarks);
				DataAccess.update(updateQuery);
				isUpdate = false;
			}
			if (isDelete) {
				DeleteQuery deleteQuery = new DeleteQueryImpl("MoveDevicesToGroupInfo");
				deleteQuery.setCriteria(baseCritria);
				DataAccess.delete(deleteQuery);
				isDelete = false;
			}
		}
		// Emptied here so that the next batch, column or task run starts with no outcomes.
		errorDeviceDetails.clear();		
	}

	/*
     move devices to group completed. For the given device identifier, got a list of devices but not associated db entries.
     Hence update error_remarks column in the db as corresponding device is not available
	 */

	private void handleInvalidEntriesInDb() throws Exception{
		// Marks every row of this customer that still has no remark, 500 at a time in
		// DEVICE_MOVE_ID order. Updated rows no longer match the null-remark criteria, so running
		// the same query again returns the next page from offset 0 until it comes back empty.
		try {
			SelectQuery sQuery = new SelectQueryImpl(new Table("MoveDevicesToGroupInfo"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "DEVICE_MOVE_ID"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "IMEI"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "SERIAL_NUMBER"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "UDID"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "SOURCE_GROUP_NAME"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "TARGET_GROUP_NAME"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "ERROR_REMARKS"));
			sQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "CUSTOMER_ID"));
			sQuery.setCriteria(new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "ERROR_REMARKS"),null,QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL)));
			sQuery.setRange(new Range(0, range));
			sQuery.addSortColumn((new SortColumn(Column.getColumn("MoveDevicesToGroupInfo", "DEVICE_MOVE_ID"),true)));

			DataObject dobj = MDMUtil.getPersistence().get(sQuery);

			// Because this is a do-while, the first result is handled even when empty; updating an
			// empty object changes nothing, and the second fetch ends the loop.
			do {
				Iterator iter = dobj.getRows("MoveDevicesToGroupInfo");
				while (iter.hasNext()) {
					Row r = (Row)iter.next();
					r.set("ERROR_REMARKS","dc.mdm.msg.inv.bulk_edit.no_md_to_move");
					dobj.updateRow(r);
				}

				MDMUtil.getPersistence().update(dobj);
				dobj = MDMUtil.getPersistence().get(sQuery);
			}while(!dobj.isEmpty());
			logger.log(Level.INFO,"Invalid Entries for device identification is handled");			
		}catch(Exception ex){
			logger.log(Level.WARNING, "Exception while parsing rows from table ", ex);
			throw ex;
		}
	}

	private void getMoveDeviceToGroupInfoDB(String primaryColumn)throws Exception{

		try{
			// Identifier values excluded from matching; despite its name, the array is applied to
			// the identifier column, not to remarks.
			String[] errorRemarks={"","--",null};
			SelectQuery inputQuery = new SelectQueryImpl(Table.getTable("Resource"));
			// Only rows not yet handled, meaning rows with no remark, are fetched.
			Criteria baseCriteria = new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "ERROR_REMARKS"), null, QueryConstants.EQUAL);
			inputQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "DEVICE_MOVE_ID"));
			inputQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "SOURCE_GROUP_NAME"));
			inputQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "TARGET_GROUP_NAME"));

			// Each branch joins managed devices to the table holding the identifier and then to
			// the input rows on customer and identifier equality. Only this customer's input rows
			// whose identifier matches a managed device are returned; the rest are left for
			// handleInvalidEntriesInDb.
			if(primaryColumn.equals("IMEI")){
				inputQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				inputQuery.addJoin(new Join("ManagedDevice","MdSIMInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				inputQuery.addJoin(new Join("MdSIMInfo","MoveDevicesToGroupInfo",new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("MdSIMInfo", "IMEI"),Column.getColumn("MoveDevicesToGroupInfo", "IMEI"),QueryConstants.EQUAL)), Join.INNER_JOIN));
				inputQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "IMEI"));
				// In this branch the RESOURCE_ID read by moveDevicesToGroup comes from MdSIMInfo;
				// in the other branches it comes from ManagedDevice.
				inputQuery.addSelectColumn(Column.getColumn("MdSIMInfo", "SIM_ID"));
				inputQuery.addSelectColumn(Column.getColumn("MdSIMInfo", "RESOURCE_ID"));
				inputQuery.addSelectColumn(Column.getColumn("MdSIMInfo", "SLOT"));
				inputQuery.addSelectColumn(Column.getColumn("MdSIMInfo", "IMEI"));
				inputQuery.setCriteria(baseCriteria.and(new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "IMEI"), errorRemarks, QueryConstants.NOT_IN)));
			}
			else if(primaryColumn.equals("SERIAL_NUMBER")){
				inputQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				inputQuery.addJoin(new Join("ManagedDevice","MdDeviceInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				inputQuery.addJoin(new Join("MdDeviceInfo","MoveDevicesToGroupInfo",new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER"),Column.getColumn("MoveDevicesToGroupInfo", "SERIAL_NUMBER"),QueryConstants.EQUAL)), Join.INNER_JOIN));
				inputQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "SERIAL_NUMBER"));
				inputQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
				inputQuery.setCriteria(baseCriteria.and(new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "SERIAL_NUMBER"), errorRemarks, QueryConstants.NOT_IN)));
			}
			else if(primaryColumn.equals("UDID")){
				inputQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				inputQuery.addJoin(new Join("ManagedDevice","MoveDevicesToGroupInfo",new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ManagedDevice", "UDID"),Column.getColumn("MoveDevicesToGroupInfo", "UDID"),QueryConstants.EQUAL)), Join.INNER_JOIN));
				inputQuery.addSelectColumn(Column.getColumn("MoveDevicesToGroupInfo", "UDID"));
				inputQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
				inputQuery.setCriteria(baseCriteria.and(new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "UDID"),errorRemarks,QueryConstants.NOT_IN)));
			}
			// Sorting by source then target name makes rows with the same pair adjacent, which the
			// grouping in moveDevicesToGroup(String) relies on.
			SortColumn srcGroupSorting = new SortColumn(Column.getColumn("MoveDevicesToGroupInfo", "SOURCE_GROUP_NAME"), true);
			SortColumn targetGroupSorting = new SortColumn(Column.getColumn("MoveDevicesToGroupInfo", "TARGET_GROUP_NAME"), true);
			inputQuery.addSortColumn(srcGroupSorting);
			inputQuery.addSortColumn(targetGroupSorting);
			// This is always the first 500 rows: handled rows drop out of the null-remark filter,
			// so offset 0 is the next page.
			inputQuery.setRange(new Range(0, 500));
			membersDMWrapper=DMDataSetWrapper.executeQuery(inputQuery);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while fetching device details : ",e);
			throw e;
		}
	}

	/**
	 * The parameter shadows the inherited customerID field, and the caller passes that same field.
	 */
	private void setFailureCount(long customerID)throws Exception{
		DMDataSetWrapper ds =null;
		try{
			SelectQuery sQuery = new SelectQueryImpl(new Table("MoveDevicesToGroupInfo"));
			// COUNT of the rows that have any remark, aliased so it is read back under
			// DEVICE_MOVE_ID. Rows deleted as moved are not counted.
			Column countColumn = (Column.getColumn("MoveDevicesToGroupInfo", "DEVICE_MOVE_ID")).count();
			countColumn.setColumnAlias("DEVICE_MOVE_ID");
			sQuery.addSelectColumn(countColumn);
			sQuery.setCriteria(new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "ERROR_REMARKS"),null,QueryConstants.NOT_EQUAL)		
			.and(new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL)));
			ds = DMDataSetWrapper.executeQuery(sQuery);
			// An aggregate query yields one row, so a single next() positions on the count.
			ds.next();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(CSVProcessor.getFailedLabel("MoveDevicesToGroup"), String.valueOf(ds.getValue("DEVICE_MOVE_ID")));
			jsonObj.put(CSVProcessor.getStatusLabel("MoveDevicesToGroup"), "COMPLETED");
			CustomerParamsHandler.getInstance().addOrUpdateParameters(jsonObj, customerID);
			logger.log(Level.INFO, "Persisted failure count in Customer Params");
		}catch(Exception ex){
			logger.log(Level.WARNING, "Exception occurred in setting failure count for device move :", ex);
			throw  ex;
		}
	}

	/*Here we will validate group and it's members. It will handle errors occurred while device move because of mismatch of group and members */
	private ArrayList<Long> validateDeviceandGroupRel(Long groupId, ArrayList<Long> members,Long targetGroupId) throws Exception {
		// Reads the source group's members, which the inner joins limit to managed devices that
		// have device and model info rows.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
		selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Resource","ManagedDevice",new String[]{"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ManagedDevice","MdDeviceInfo",new String[]{"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("MdDeviceInfo","MdModelInfo",new String[]{"MODEL_ID"},new String[] {"MODEL_ID"},Join.INNER_JOIN));		
		selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
		ArrayList<Long> validGroupMembers = new ArrayList<Long>();
		while(ds.next()) {
			validGroupMembers.add((Long) ds.getValue("MEMBER_RESOURCE_ID"));
		}
		// Example: members [11, 12, 13] against group members {11, 13} leaves 12 here, so 12 is
		// recorded as deviceNotInGroup and members becomes [11, 13]. The removal changes the
		// caller's list, which is the pair's deviceList.
		ArrayList<Long> notAvailableList = new ArrayList<Long>(members);
		notAvailableList.removeAll(validGroupMembers);
		if (!notAvailableList.isEmpty()) {
			hashAdded=errorDeviceDetails.containsKey(deviceNotInGroup) ? errorDeviceDetails.get(deviceNotInGroup).addAll(notAvailableList) : errorDeviceDetails.put(deviceNotInGroup, notAvailableList);
			members.removeAll(notAvailableList);
		}
		// A move within the same group counts as done: the remaining devices are recorded as moved
		// so their rows are deleted, and nothing is passed to GroupFacade.
		if(groupId.equals(targetGroupId)){
			// a copy is stored because members is cleared right after
			hashAdded=errorDeviceDetails.containsKey(movedDevice) ? errorDeviceDetails.get(movedDevice).addAll(members) : errorDeviceDetails.put(movedDevice, new ArrayList<Long>(members));
			members.clear();
		}
		return members;
	}
	/*This method is used to validate source group and target group*/
	private JSONObject validateGroup(GroupsAndDevicesClass moveDeviceDetails) {
		// Filled only when both groups resolve; an empty object tells moveDevices to skip the
		// pair.
		JSONObject groupProps=new JSONObject();
		try{		
			// Both lookups run even if the first fails, so the same devices can be recorded under
			// two keys; handleInvalidEntries then applies both, and the later update decides the
			// remark.
			JSONObject srcGroupDetails=getCustomGroupDetails(moveDeviceDetails.sourceGroupName,moveDeviceDetails.deviceList);
			JSONObject targetGroupDetails=getCustomGroupDetails(moveDeviceDetails.targetGroupName,moveDeviceDetails.deviceList);
			if (srcGroupDetails.isEmpty() == false && targetGroupDetails.isEmpty() == false) {
				Long srcGroupID = (Long)srcGroupDetails.get("RESOURCE_ID");
				Long targetGroupID = (Long)targetGroupDetails.get("RESOURCE_ID");
				groupProps.put("sourceGroupId", srcGroupID);
				groupProps.put("targetGroupId", targetGroupID);
				// The source group's type is the one that moveDevices passes on.
				groupProps.put("GROUP_TYPE",srcGroupDetails.get("GROUP_TYPE"));
			}
		}catch (Exception ex) {
			logger.log(Level.WARNING, "caught exception while validating group for moving devices ",ex);
			throw ex;
		}finally{
			// Returning from finally discards any exception, so callers always get an object.
			return groupProps; 
		}
	}
	
	/**
	 * Returns an empty object when the group is not found, is not an MDM group type, or cannot be
	 * edited by the user, and records the run's devices under the matching key. Exceptions are
	 * logged, the run's devices are recorded as not editable, and an empty object is returned.
	 */
	private JSONObject getCustomGroupDetails(String groupName ,ArrayList<Long> members) {
		JSONObject json = new JSONObject();
		try{
			// The running user's group write role and all-device-scope status decide below whether
			// the group may be edited.
			Long loginId = DMUserHandler.getLoginIdForUserId(userID);
			List<String> roles = DMUserHandler.getRoleNameListForLoginUser(loginId);
			Boolean isGroupWrite = roles.contains("MDM_GroupMgmt_Write");
			Boolean isMDMAdmin = RBDAUtil.hasUserAllDeviceScopeGroup(loginId, true);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
			// Matches groups by name within this customer only. The MDM group type is checked
			// afterwards on the fetched rows, so a non-MDM group with that name leads to
			// userGroupType instead of groupNotFound.
			Criteria nameCriteria = new Criteria(Column.getColumn("Resource", "NAME"), groupName, QueryConstants.EQUAL, false);
			Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), MDMGroupHandler.getMDMGroupType().toArray(),QueryConstants.IN);
			Criteria baseCriteria = nameCriteria.and(customerCriteria);
			selectQuery.setCriteria(baseCriteria);
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
			selectQuery=RBDAUtil.getRBDAQuery(selectQuery);
			DataObject dobj = MDMUtil.getPersistence().get(selectQuery);
			logger.log(Level.FINE,"DataObject Obtained : {0}",dobj);
			if(!dobj.isEmpty() && dobj.containsTable("CustomGroup") && dobj.containsTable("CustomGroupExtn")){
				// Picks a fetched group whose type is among the MDM group types; null means none
				// of the matches has such a type.
				Row row = dobj.getRow("CustomGroup", groupTypeCriteria);
				boolean isAuthorised = false;
				if(row!=null) {
					// The creator is looked up in CustomGroupExtn by the chosen group's resource
					// ID.
					Long createdByUserId = (Long) dobj.getRow("CustomGroupExtn", new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), row.get("RESOURCE_ID"), QueryConstants.EQUAL)).get("CREATED_BY");
					Long createdByLoginId = DMUserHandler.getLoginIdForUserId(createdByUserId);
					// An all-device-scope user may edit a group that has no creator login, that
					// they created, or that another all-device-scope user created; any other group
					// is recorded as not editable.
					if(isMDMAdmin) {
						Boolean isCreatedByMDMAdmin = RBDAUtil.hasUserAllDeviceScopeGroup(createdByLoginId, true);
						if(createdByLoginId!=null && !(createdByUserId.equals(userID) || isCreatedByMDMAdmin)) {
							hashAdded=errorDeviceDetails.containsKey(groupNotEditable) ? errorDeviceDetails.get(groupNotEditable).addAll(members) : errorDeviceDetails.put(groupNotEditable, members);
						}
						else isAuthorised=true;
					}
					else if(isGroupWrite) {
						// With only the group write role, the group must have no creator login or
						// must have been created by this same login.
						if(createdByLoginId!=null && !createdByLoginId.equals(loginId)) {
							hashAdded=errorDeviceDetails.containsKey(groupNotEditable) ? errorDeviceDetails.get(groupNotEditable).addAll(members) : errorDeviceDetails.put(groupNotEditable, members);
						}
						else isAuthorised=true;
					}
					// A user with neither role is not authorised, and no error key is recorded for
					// that case.
					if(isAuthorised) {
						// Callers read only RESOURCE_ID and GROUP_TYPE from this object.
						json.put("RESOURCE_ID", (Long) row.get("RESOURCE_ID"));
						json.put("GROUP_TYPE", (Integer) row.get("GROUP_TYPE"));
						json.put("GROUP_CATEGORY", (Integer) row.get("GROUP_CATEGORY"));
						json.put("DESCRIPTION", (String)row.get("DESCRIPTION"));
						json.put("IS_EDITABLE", (Boolean) row.get("IS_EDITABLE"));
					}
				}else{
					// Groups with that name exist, but none of them has an MDM group type.
					hashAdded=errorDeviceDetails.containsKey(userGroupType) ? errorDeviceDetails.get(userGroupType).addAll(members) : errorDeviceDetails.put(userGroupType, members);
				}
			}else{
				// No group with that name was returned for this customer.
				hashAdded=errorDeviceDetails.containsKey(groupNotFound) ?  errorDeviceDetails.get(groupNotFound).addAll(members) : errorDeviceDetails.put(groupNotFound, members);
			}
		}catch(Exception ex){
			logger.log(Level.WARNING,"exception while fetching custom group details : ",ex);
			hashAdded=errorDeviceDetails.containsKey(groupNotEditable) ? errorDeviceDetails.get(groupNotEditable).addAll(members) : errorDeviceDetails.put(groupNotEditable, new ArrayList<Long>(members));
		}finally{
			return json;
		}
	}
	
	/**
	 * One run of adjacent rows sharing a source and target group name, with their device IDs in
	 * read order. validateDeviceandGroupRel may shrink deviceList in place.
	 */
	class GroupsAndDevicesClass {
		String sourceGroupName;
		String targetGroupName; 
		ArrayList<Long> deviceList = new ArrayList<Long>();
		public GroupsAndDevicesClass(String sourceGroup, String targetGroup, ArrayList<Long> deviceList) {
			this.sourceGroupName = sourceGroup;
			this.targetGroupName = targetGroup; 
			this.deviceList = deviceList;
		}
	}
}
