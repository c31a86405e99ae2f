/*
 * Turns raw values of a custom inventory report into display text, one column at a time, keyed on
 * the column's property name. The parent InventoryTransformer renders first, then the matching
 * branch overwrites the VALUE entry of the rendered-attribute map. Numeric codes become localized
 * labels, true/false flags become Yes/No, and offsets, byte counts and costs are formatted.
 * Columns with no matching branch keep whatever the parent rendered. There is no catch here, so a
 * number that fails to parse propagates out of renderCell.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.HashMap;

public class InvCustomReportTransformer extends InventoryTransformer{
	public void renderHeader(TransformerContext tableContext){
		super.renderHeader(tableContext);
	}

	public void renderCell(TransformerContext tableContext) throws Exception{
		super.renderCell(tableContext);
		String displayName 	= (String)tableContext.getDisplayName();
		String columnName 	= (String)tableContext.getPropertyName();
		// value holds the raw property value as text and stays null when the column has none; many
		// branches then leave the parent's VALUE untouched, while the time-zone, license and cost
		// branches put -- instead.
		String value		= null;
		if(tableContext.getPropertyValue() != null) {
			value 	= tableContext.getPropertyValue().toString();
		}
		HashMap columnProperties 	= (HashMap) tableContext.getRenderedAttributes();
		if(columnName.equals("InvClientScanStatus.SCAN_STATUS")) {
			if(value != null) {
				int status	= Integer.parseInt(value);
				String statusStr	= "";
				// Codes 1 and 5 both read as in progress; any code not listed, such as 3, leaves
				// statusStr empty, so the cell shows nothing.
				switch (status) {
				case 0: statusStr	= I18N.getMsg("dc.common.FAILURE"); break;
				case 1: statusStr	= I18N.getMsg("dc.common.status.in_progress"); break;
				case 2: statusStr	= I18N.getMsg("dc.common.SUCCESS"); break;
				case 5: statusStr	= I18N.getMsg("dc.common.status.in_progress"); break;
				case -1: statusStr	= I18N.getMsg("dc.common.NOT_AVAILABLE"); break;
				case 4: statusStr	= I18N.getMsg("dc.common.AGENT_CONNECTION_FAILED"); break;
				}
				columnProperties.put("VALUE",statusStr);
			}
		}
		else if(columnName.equals("InvClientScanStatus.REMARKS")) {
			if(value != null) {
				// The stored remark is itself a message key and is looked up as such; compliance
				// descriptions, usage types and category names below are handled the same way.
				columnProperties.put("VALUE",I18N.getMsg(value));
			}
		}
		else if(columnName.equals("InvPrinter.DEFAULT")) {
			if(value!=null) {
				// Only the exact string true counts as yes; any other non-null text, including
				// TRUE, shows No. The printer and user flags below follow the same rule.
				if(value.equals("true")) {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.YES"));
				}
				else {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.NO"));
				}
			}
		}
		else if(columnName.equals("InvPrinter.NETWORK")) {
			if(value!=null) {
				if(value.equals("true")) {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.NETWORK_PRINTER"));
				}
				else {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.LOCAL_PRINTER"));
				}
			}
		}
		else if(columnName.equals("InvSystemUsers.IS_DISABLED")) {
			if(value!=null) {
				if(value.equals("true")) {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.YES"));
				}
				else {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.NO"));
				}
			}
		}
		else if(columnName.equals("InvSystemUsers.IS_PASSWORD_CHANGEABLE")) {
			if(value!=null) {
				if(value.equals("true")) {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.YES"));
				}
				else {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.NO"));
				}
			}
		}
		else if(columnName.equals("InvSystemUsers.PASSWORD_EXPIRES")) {
			if(value!=null) {
				if(value.equals("true")) {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.YES"));
				}
				else {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.NO"));
				}
			}
		}
		else if(columnName.equals("InvSystemUsers.IS_LOCAL_ACCOUNT")) {
			if(value!=null) {
				if(value.equals("true")) {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.YES"));
				}
				else {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.NO"));
				}
			}
		}
		else if(columnName.equals("InvSystemUsers.IS_PASSWORD_REQUIRED")) {
			if(value!=null) {
				if(value.equals("true")) {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.YES"));
				}
				else {
					columnProperties.put("VALUE",I18N.getMsg("dc.common.NO"));
				}
			}
		}
		else if(columnName.equals("InvSWComplianceType.DESCRIPTION")) {
			if(value!=null) {
				
				columnProperties.put("VALUE",I18N.getMsg(value));
			}
		}
		else if(columnName.equals("InvSharePermissions.READ")) {
			String columnValue = "";
			// READ comes from the already rendered VALUE rather than the raw value, while WRITE
			// and FULL_CONTROL come from associated properties; each counts only when it equals
			// Allow exactly.
			String read = (String)columnProperties.get("VALUE");
			String write = (String)tableContext.getAssociatedPropertyValue("InvSharePermissions.WRITE");
			String fullControl = (String)tableContext.getAssociatedPropertyValue("InvSharePermissions.FULL_CONTROL");
			if(read != null && read.equals("Allow")) {
				if(!columnValue.equals("")) {
					columnValue += ",";
				}
				// Read is always added first, so the separator check before it never adds
				// anything. For example, Allow, Allow, Deny gives Read, Write; three Allows give
				// Read, Write, Full Control; none gives an empty cell.
				columnValue += "Read";
			}
			if(write != null && write.equals("Allow")) {
				if(!columnValue.equals("")) {
					columnValue += ", ";
				}
				columnValue += "Write";
			}
			if(fullControl != null && fullControl.equals("Allow")) {
				if(!columnValue.equals("")) {
					columnValue += ", ";
				}
				columnValue += "Full Control";
			}
			columnProperties.put("VALUE",columnValue);
		}
		else if(columnName.equals("InvFirewallStatus.FIREWALL_NAME")){
			String columnValue = (String)columnProperties.get("VALUE");
			// A firewall name already rendered is kept. When it is missing and the computer ID is
			// present, an OS type of 1 from InvDBUtil fills in Windows Firewall; otherwise VALUE
			// is put back as null.
			if(columnValue == null){
				long resID =0;
				if(tableContext.getAssociatedPropertyValue("InvWindowsFirewallStatus.COMPUTER_ID") != null){
					resID = Long.parseLong(tableContext.getAssociatedPropertyValue("InvWindowsFirewallStatus.COMPUTER_ID").toString());
					int osPlatform = InvDBUtil.getOSType(resID);  
					if(osPlatform == 1){
						columnValue = "Windows Firewall";
					}
				}
			}
			columnProperties.put("VALUE",columnValue);
		}
		else if(columnName.equals("InvTPM.IS_ACTIVATED") || columnName.equals("InvTPM.IS_ENABLED") || columnName.equals("InvTPM.IS_OWNED")){
			if(value!=null) {
				int status = Integer.parseInt(value);
				String statusStr = "dc.common.UNKNOWN";
				// Shared by the three TPM flags: 1 is Yes, 0 is No, and any other number shows as
				// unknown.
				if(status == 1){
					statusStr = "dc.common.YES";
				}else if(status == 0){
					statusStr = "dc.common.NO";
				}
				statusStr = I18N.getMsg(statusStr);
				columnProperties.put("VALUE",statusStr);
			}
		}
		else if(columnName.equals("ResourceLiveStatus.STATUS")) {
			if(value!=null) {
				int status = Integer.parseInt(value);
				String statusStr = null; 
				// 1 shows live, 2 uses the server-down label, and every other code is unknown.
				switch(status){
				
					case 1: statusStr = I18N.getMsg("dc.common.live");break;
					case 2: statusStr = I18N.getMsg("dc.admin.fos.server_down");break;
					default: statusStr = I18N.getMsg("dc.rep.computerReportGraph.unknown");
				}
				columnProperties.put("VALUE",statusStr);
			}
		}
		else if(columnName.equals("InvSWUsageType.SW_USAGE_TYPE")) {
			if(value!=null) {
				columnProperties.put("VALUE",I18N.getMsg(value));
			}
		}
		else if(columnName.equals("InvSWCategory.SW_CATEGORY_NAME")) {
			if(value!=null) {
				columnProperties.put("VALUE",I18N.getMsg(value));
			}
		}
		else if(columnName.equals("InvDeviceDriver.PROBLEM_CODE")) {
			if(value!=null) {
				Integer status = Integer.parseInt(value);
				String statusStr = I18N.getMsg("dc.inv.driver.WORKING");
				// Zero means the driver is working; any other code is passed as the argument to
				// the error-code message, so 28 yields that message filled with 28.
				if(status != 0){
					statusStr = I18NUtil.transformRemarks("dc.inv.driver.ERROR_CODE", status.toString());
				}
				columnProperties.put("VALUE", statusStr);
			}
		}
		else if(columnName.equals("Computer.TIMEZONE_OFFSET")){
			String offsetValue = value;
			String timeZone = "--";
			// Same minute-offset formatting as the computer view: 330 gives GMT+5:30 and -300
			// gives GMT-5:0, while null, empty or -- stays --.
			if(offsetValue!=null && !offsetValue.equals("") && !offsetValue.equals("--")){
				Integer offset = Integer.parseInt(offsetValue);
				timeZone = "GMT";
				if (offset >= 0) {
					timeZone=timeZone+"+";
				} else {
					timeZone=timeZone+"-";
				}
				String hours = String.valueOf(Math.abs(offset / 60));
				String minutes = String.valueOf(Math.abs(offset % 60));
				timeZone=timeZone+hours+":"+minutes;
				
			}
			columnProperties.put("VALUE",timeZone);
		}
		else if(columnName.equals("InvPhysicalMemory.CAPACITY")){
			if(value!=null) {
				long capacityInBytes = Long.parseLong(value);
				// Three integer divisions by 1024 truncate to whole gigabytes: 8589934592 bytes
				// gives 8, and anything under 1073741824 bytes gives 0.
				long capacityInGB = (((capacityInBytes/1024)/1024)/1024);
				String capacity = Long.toString(capacityInGB);
				columnProperties.put("VALUE",capacity);
			}
		}
		else if(columnName.equals("InvSWLicenseEdition.LICENSE_METRIC")) {
			// Codes 1 to 6 map to license metric labels; a null value or any other code leaves the
			// -- placeholder.
			int licenseMetric = -1;
			String licenseMetricText = "--";
			if(value!=null) {
				licenseMetric = Integer.parseInt(value);
				switch(licenseMetric){
					case 1: licenseMetricText = I18N.getMsg("dc.inv.license.single_user");break;
					case 2: licenseMetricText = I18N.getMsg("dc.inv.license.multiple_user");break;
					case 3: licenseMetricText = I18N.getMsg("dc.inv.license.per_device");break;
					case 4: licenseMetricText = I18N.getMsg("dc.inv.license.per_processor");break;
					case 5: licenseMetricText = I18N.getMsg("dc.inv.license.per_core");break;
					case 6: licenseMetricText = I18N.getMsg("dc.inv.license.per_installation");break;
				}
			}
			columnProperties.put("VALUE",licenseMetricText);
		}
		else if(columnName.equals("InvSWLicenseEdition.LICENSE_TYPE")) {
			// Codes 1 to 4 map to subscription type labels; a null value or any other code leaves
			// the -- placeholder.
			int licenseSubscriptionType = -1;
			String licenseSubscriptionTypeText = "--";
			if(value!=null) {
				licenseSubscriptionType = Integer.parseInt(value);
				switch(licenseSubscriptionType){
					case 1: licenseSubscriptionTypeText = I18N.getMsg("dc.inv.license.subscription");break;
					case 2: licenseSubscriptionTypeText = I18N.getMsg("dc.inv.license.perpetual");break;
					case 3: licenseSubscriptionTypeText = I18N.getMsg("dc.inv.license.free_license");break;
					case 4: licenseSubscriptionTypeText = I18N.getMsg("dc.inv.license.trail");break;
				}
			}
			columnProperties.put("VALUE",licenseSubscriptionTypeText);
		}
		else if(columnName.equals("InvSWLicenseDetails.COST")) {
			// A missing cost shows --; otherwise the raw value gets a fixed USD suffix, so 250.5
			// shows as 250.5 USD.
			if(value==null){
				columnProperties.put("VALUE","--");
			}
			else{
				columnProperties.put("VALUE", value+" "+"USD");
			}
		}
	}
}
