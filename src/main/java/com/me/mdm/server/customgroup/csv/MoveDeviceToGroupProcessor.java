/*
 * Declares the CSV import processor for moving devices between groups by overriding three
 * CSVProcessor hooks: the operation label, a header check and the column table details.
 * validateCSVHeader rejects a header that lacks every device identifier column, or either
 * group-name column, by throwing a SyMException with a localized message. generateTableDetails
 * maps each of the five accepted column names to details built by generateColumnDetailsJSON from a
 * size argument and one of the IS_*_IN_CSV keys.
 */
package com.me.mdm.server.customgroup.csv;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class MoveDeviceToGroupProcessor extends CSVProcessor {

	
    public static final String OPERATION_LABEL = "MoveDevicesToGroup";//no i18n
			
	private static Logger logger = Logger.getLogger("MDMLogger");
	
	/**
	 * Keys paired one-to-one with the five columns in generateTableDetails; each is passed to
	 * generateColumnDetailsJSON with its column name.
	 */
	public static final String IS_UDID_IN_CSV = "MoveDeviceToGroup_IsUdidInCSV";// No I18N
	public static final String IS_IMEI_IN_CSV = "MoveDeviceToGroup_IsIMEIInCSV";// No I18N
	public static final String IS_SERIAL_NUMBER_IN_CSV = "MoveDeviceToGroup_IsSerialNoInCSV";// No I18N
	public static final String IS_SRC_GROUP_NAME_IN_CSV = "MoveDeviceToGroup_IsSrcGroupNameInCSV";// No I18N
	public static final String IS_TARGET_GROUP_NAME_IN_CSV = "MoveDeviceToGroup_IsTargetGroupNameInCSV";// No I18N
	
	@Override
	protected String getOperationLabel() {
		return OPERATION_LABEL;
	}

	@Override
	protected void validateCSVHeader(List<String> columnsInCSV) throws Exception {
		try {
			// Any one identifier column is enough: a header of SERIAL_NUMBER, SOURCE_GROUP_NAME,
			// TARGET_GROUP_NAME passes both checks.
			if (!(columnsInCSV.contains("IMEI") || columnsInCSV.contains("SERIAL_NUMBER") || 
					columnsInCSV.contains("UDID"))) {
				logger.log(Level.INFO, "IMEI or serial number or udid is not available in the first row of csv file");//No I18N
				throw new SyMException(51017, I18N.getMsg("dc.mdm.device_mgmt.error_no_device_identifier_for_move"), null);
			}
			// Runs only after the identifier check, so a header missing both kinds fails with code
			// 51017, not 51018.
			if (!(columnsInCSV.contains("SOURCE_GROUP_NAME") && columnsInCSV.contains("TARGET_GROUP_NAME"))) {
				logger.log(Level.INFO, "Source group name and target group name's are mandatory");//No I18N
				throw new SyMException(51018, I18N.getMsg("dc.mdm.device_mgmt.error_no_group_identifier_for_move"), null);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while processing csv file columns :", e);//No I18N
			throw e;
		}
	}

	@Override
	protected JSONObject generateTableDetails() throws Exception {
		try {
			JSONObject tableDetails = new JSONObject();
			tableDetails.put("UDID", generateColumnDetailsJSON(250, IS_UDID_IN_CSV));
			tableDetails.put("IMEI", generateColumnDetailsJSON(250, IS_IMEI_IN_CSV));
			tableDetails.put("SERIAL_NUMBER", generateColumnDetailsJSON(250, IS_SERIAL_NUMBER_IN_CSV));
			tableDetails.put("SOURCE_GROUP_NAME", generateColumnDetailsJSON(200, IS_SRC_GROUP_NAME_IN_CSV));
			tableDetails.put("TARGET_GROUP_NAME", generateColumnDetailsJSON(200, IS_TARGET_GROUP_NAME_IN_CSV));
			return tableDetails;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while generating table details  :", e);//No I18N
			throw e;
		}
	}

}
