/*
 * Supplies the on-premise versions of three report hooks. One builds a criteria to fetch dynamic
 * column metadata and one detects older MSSQL servers from the database server properties. The
 * third renders a chart to an image through a headless Chrome exporter and returns its path.
 */
package com.me.galderel.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.report.ReportImpl;
import com.me.galderel.server.reports.HeadlessChrome.ChromeExportUtil;
import com.me.galderel.server.reports.phantomjs.PhantomUtils;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.ems.report.pdf.PDFUtils;

import java.util.HashMap;
import java.util.Map;

public class ReportOnPremiseImpl extends ReportImpl
{
	@Override
	public DataObject fetchDynamicColumnDetails(String tableName,
			String columnName, String searchChar) {// No I18N
		Criteria tableNameCrit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);//No I18N
		Criteria columnNameCrit = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);//No I18N
		Criteria isDynamic = new Criteria(Column.getColumn("ColumnDetails", "IS_DYNAMIC"), true, QueryConstants.EQUAL);//No I18N
		// Gives table name AND (column name AND dynamic flag), the same as requiring all three.
		tableNameCrit = tableNameCrit.and(columnNameCrit.and(isDynamic));
		// A null searchChar skips the default-value filter; otherwise searchChar is used as the
		// LIKE pattern as given.
		if (searchChar != null) {
			Criteria defaultValueCrit = new Criteria(Column.getColumn("ColumnDetails", "DEFAULT_VALUE"), searchChar,QueryConstants.LIKE,false);//No I18N
			tableNameCrit = tableNameCrit.and(defaultValueCrit);
		}
		return SyMUtil.getColumnDetailsForColumn(tableNameCrit);
	}

	@Override
	public Boolean isOldMSSQL(){
		Boolean isOldMSSQL = false;
		Map dbParams = DBUtil.getDBServerProperties();
		if(dbParams != null){
			String dbName = (String) dbParams.get("db.name");
			String dbVersion = (String) dbParams.get("db.version");
			// Only the version prefix is checked, for example "10.50.1600" or "9.00.1399" give
			// true, while "11.0.2100" gives false.
			if(dbName != null && dbName.equalsIgnoreCase("mssql") && dbVersion != null && (dbVersion.startsWith("10") || dbVersion.startsWith("9"))){
				isOldMSSQL = true;
			}
		}
		return isOldMSSQL;
	}
	
	@Override
	public HashMap renderChart(final String chartName,final HashMap chartModel) throws Exception {
		HashMap chartOutData = new HashMap();
		// A moduleName entry in the chart model wins; without it the PhantomUtils module name is
		// used.
		String moduleName = (String) PDFUtils.getOrDefault(chartModel,"moduleName",PhantomUtils.getModuleName());

		ChromeExportUtil exportChart = ChromeExportUtil.getInstance();
		String generatedChart =  exportChart.exportChartAsImage(chartName,moduleName,(HashMap) chartModel.get("chartData"));
		// Callers read the generated image path under the key chartOutPath.
		chartOutData.put("chartOutPath",generatedChart);
		return chartOutData;
	}
}
