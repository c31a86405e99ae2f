/*
 * Implements the report API; only the dynamic-value substitution does real work, while the other
 * methods return fixed null or false results.
 */
package com.me.dc.server.report;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.adventnet.sym.webclient.reports.ReportAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ReportImpl implements ReportAPI {

	@Override
	public DataObject fetchDynamicColumnDetails(String tableName, String columnName, String searchChar) {
		return null;
	}

	@Override
	public Object updateDynamicValues(String value) {
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

			// Null values and values without the $NO_OF_DAYS marker come back unchanged.
			if (value != null && value.indexOf("$NO_OF_DAYS") != -1) {
				try {
					// In MSP mode the marker is not substituted; the text is cut at its first
					// period, so "Since $NO_OF_DAYS. More" becomes "Since $NO_OF_DAYS".
					if (!isMSP) {
						Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
						UserLogonUtil logonUtil = UserLogonUtil.getInstance();
						long availableFromTime = logonUtil.getDataAvailableFromTime(customerID);
						Date dt = new Date(availableFromTime);
						String date_Format = "MMM dd,yyyy hh:mm:ss a";
						SimpleDateFormat dateFormat = new SimpleDateFormat(date_Format);
						String dateVal = dateFormat.format(dt);
	
						// Only the first marker is replaced, with the default customer's
						// data-available-from time formatted by the pattern above.
						int index = value.indexOf("$NO_OF_DAYS");
						String substr = value.substring(0, index);
						String remainingStr = value.substring(index + "$NO_OF_DAYS".length());
						value = substr + dateVal + remainingStr;
							
					} else 
						value = value.split("\\.")[0];
					}
				  catch (Exception e) {
					// Any failure is printed, and the value is returned as it stood before the
					// failing step.
					e.printStackTrace();
				}
		}

		return value;
	}

	@Override
	public Boolean isOldMSSQL() {
		return false;
	}

	@Override
	public HashMap renderChart(String chartName, HashMap data) throws Exception {
		return null;
	}

}
