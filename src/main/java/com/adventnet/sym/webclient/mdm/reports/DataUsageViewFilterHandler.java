/*
 * Turns a report's view-filter selection into a query Criteria for usage-percentage bands.
 * getDCViewFilterCriteria resolves the filter's column to an alias and, only for the total usage
 * percentage alias, maps each selected option code to a range and ORs the ranges together. Every
 * other column yields null, and so does the native variant.
 */
package com.adventnet.sym.webclient.mdm.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataUsageViewFilterHandler implements DCViewFilterHandler {

	Logger logger = Logger.getLogger("MDMLogger");

	@Override
	public String getNativeDCViewFilterCriteria(
			DCViewFilterCriteria dcViewFilterCriteria) {
		return null;
	}

	@Override
	public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		Criteria criteria = null;
		JSONObject columnDetails = new JSONObject();
		Integer value = null;
		try {
			Long columnID = dcViewFilterCriteria.getColumnID();
			if(columnID != null){
				// With no column ID, the empty JSONObject is passed to getColumnAliasName, and the
				// alias it returns decides whether any criteria is built.
				columnDetails = MDMUtil.getInstance().getColumnDetails(columnID);
			}
			String columnAlias = MDMUtil.getInstance().getColumnAliasName(columnDetails);

			if(columnAlias != null && !columnAlias.equals("")) {
				List searchValue = dcViewFilterCriteria.getSearchValue();
				if(searchValue != null && !searchValue.isEmpty()){

					if("DataTrackingSummaryTotal.TotalUsagePercentage".equalsIgnoreCase(columnAlias)){
						// Each selected code adds one band by OR. Code 1 is at least 100, code 2
						// is from 80 up to but not including 100, and code 3 is below 80. For
						// example, ["1","3"] gives >=100 OR <80. Any other code is ignored.
						for (int i = 0; i < searchValue.size(); i++) {
							// A non-numeric or non-String value throws here. The exception is
							// logged below and whatever criteria was built before that value is
							// returned.
							value = Integer.parseInt((String) searchValue.get(i));
							switch(value) {
								case 1 :
									criteria = criteria == null ? new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(100),QueryConstants.GREATER_EQUAL) : criteria.or(new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(100),QueryConstants.GREATER_EQUAL));
									break;
								case 2 :
									criteria = criteria == null ? new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(80),QueryConstants.GREATER_EQUAL).and(new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(100),QueryConstants.LESS_THAN)):criteria.or(new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(80),QueryConstants.GREATER_EQUAL).and(new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(100),QueryConstants.LESS_THAN)));
									break;
								case 3 :
									criteria = criteria == null ? new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(80),QueryConstants.LESS_THAN):criteria.or(new Criteria(Column.getColumn("DataTrackingSummaryTotal","TotalUsagePercentage"),Integer.valueOf(80),QueryConstants.LESS_THAN));
									break;
								default:
									break;
							}
						}
					}	
				}
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in DataUsageViewFilterHandler", ex);
		}
		// The result is null when the alias does not match, there are no search values, or no
		// recognised code was given.
		return criteria;
	}

}
