package com.me.dc.integration.analyticsplus.summaryserver;

import com.adventnet.ds.query.DataSet;
import com.me.dc.integration.core.StreamSyncCSVImpl;
import com.me.devicemanagement.framework.webclient.reports.ReportBIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class DeletionBIDataStreamer extends StreamSyncCSVImpl {

	@Override
	public List<Object> construct(DataSet dataSet) {
		List<Object> delDataList = new ArrayList<>();		
		try {
			// The order of these adds fixes the column order of each output row; the third value
			// comes from ReportBIUtil.getPkColumnsAliasForArray over the deleted key columns,
			// table name and table id.
			delDataList.add(dataSet.getValue("REPORTBIDELETED_DATA_ID"));
			delDataList.add(dataSet.getValue("ANALYTICS_TABLE_ID"));
			// toString throws if any of these three values is null; the catch then returns only
			// the values added so far, here the first two.
			delDataList.add(ReportBIUtil.getPkColumnsAliasForArray(dataSet.getValue("DELETED_PRIMARY_KEY_COLUMN").toString(),dataSet.getValue("TABLE_NAME").toString(),dataSet.getValue("ANALYTICS_TABLE_ID").toString()));
			delDataList.add(dataSet.getValue("TABLE_NAME"));
			delDataList.add(dataSet.getValue("DELETED_PK_ID"));
			delDataList.add(dataSet.getValue("DB_UPDATED_TIME"));
			delDataList.add(dataSet.getValue("Probe ID"));
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in constructing the data list", e);
		}
		return delDataList;
	}
}
