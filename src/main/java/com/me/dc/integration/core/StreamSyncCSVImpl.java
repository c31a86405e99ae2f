/*
 * Streams the result of a SelectQuery to a CSV file with a header row through the StreamSyncCsvApi
 * base class. fetchData stores the query's column names in the columnNames field, then builds the
 * configuration and runs the stream. construct turns each DataSet row into values in that column
 * order, so fetchData must set columnNames before any row is built.
 */
package com.me.dc.integration.core;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.me.dc.integration.analyticsplus.summaryserver.StreamSyncUtil;
import com.me.devicemanagement.framework.webclient.reports.ReportBIUtil;
import com.me.uem.scalability.streamsync.Configuration;
import com.me.uem.scalability.streamsync.StreamSyncCsvApi;
import com.me.uem.scalability.streamsync.model.StreamResult;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class StreamSyncCSVImpl extends StreamSyncCsvApi {

	/**
	 * This field is shared between fetchData and construct on the same instance, and it is null
	 * until fetchData runs.
	 */
	protected String[] columnNames = null;

	protected static Logger logger = Logger.getLogger(StreamSyncCSVImpl.class.getName());

	public Map<String, Object> fetchData(SelectQuery selectQuery, String fileName, String filePath, int pageLimit, Long tableID) throws Exception {
		Map<String, Object> resultMap = null;
		OutputStream streamingContent = new ByteArrayOutputStream();
		Function<OutputStream, StreamResult> streamingOutput = null;
		try {
			
			columnNames = ReportBIUtil.getColumnsForSelectQuery(selectQuery);
			Configuration configuration = new Configuration.ConfigBuilder().SelectQuery(selectQuery).FileName(fileName).FilePath(filePath).PageLimit(pageLimit)
					.csvDataFormat().withHeaders(true).And().build();
			streamingOutput = run(configuration);
			// run returns a function, and applying it to the in-memory stream produces the
			// StreamResult. StreamSyncUtil then turns that result into the returned map.
			StreamResult streamResult = streamingOutput.apply(streamingContent);
			resultMap = StreamSyncUtil.modifyStreamingOutput(streamResult);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in writing data for the file .", e);
			// Failures are logged, then rethrown wrapped in a new Exception.
			throw new Exception(e);
		}
		return resultMap;
	}

	@Override
	public List<Object> construct(DataSet dataSet) {
		List<Object> dataList = IntStream.range(0, columnNames.length).mapToObj(i -> {
			Object dataValue = null;
			try {
				dataValue = dataSet.getValue(columnNames[i]);
				// Null and the placeholders "--NA--", "--" and "-" become empty strings, so those
				// cells are blank in the CSV.
				if(dataValue == null || "--NA--".equals(dataValue) || "--".equals(dataValue) || "-".equals(dataValue)) //No I18N
				{
					dataValue="";
				}
			} catch (SQLException e) {
				// On a read error the value stays null in the list, which keeps the row's column
				// count.
				logger.log(Level.SEVERE,"Exception in modifying data value ..",e);
			}
			return dataValue;
		}).collect(Collectors.toList());
		return dataList;
	}

}
