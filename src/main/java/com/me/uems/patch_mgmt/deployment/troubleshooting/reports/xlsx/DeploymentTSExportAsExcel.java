/*
 * Builds a deployment troubleshooting report as a streamed XLSX workbook. It has one summary sheet
 * that collects label/value blocks stacked one below another, plus one sheet per troubleshoot view
 * with a header row and one row per JSON record. The instance holds shared state, so calls must
 * run in order. preProcessingXslx creates the workbook and opens a connection, and
 * initiateSummaryDataSheet creates the sheet that generateDeploymentTSSummaryXLS fills through
 * generateXlsx. renderDeploymentTSViewXlsx fetches view data for generateXLSViews,
 * writeSheetToOutPutStream writes the file, and postProcessingXslx closes the connection.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.reports.xlsx;

import com.adventnet.client.view.common.ExportUtils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.PersistenceException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.webclient.export.xsl.ExportAsExcel;
import com.me.ems.report.PersistenceUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeploymentTSExportAsExcel extends ExportAsExcel
{
	private static Logger logger = Logger.getLogger("PatchManagementLogger");
	/**
	 * Opened by preProcessingXslx and closed by postProcessingXslx; no other method here reads it.
	 */
	Connection              connection        = null;
	/**
	 * Created by preProcessingXslx; every sheet and style method writes into it, so it must exist
	 * before any of them run.
	 */
	SXSSFWorkbook sxssfWorkbook    = null;
	SXSSFSheet summaryDataSheet = null;
	/**
	 * Next free 0-based row on the summary sheet. Starting at 1 leaves row 0 empty, and
	 * generateXlsx advances it across calls so later blocks land below earlier ones.
	 */
	Integer summaryDataRowPointer = 1;
    /**
     *  Creates the summary data sheet with the localized title
     *
     */
	public void initiateSummaryDataSheet(String title)
	{
		// The title is a message key and its translation becomes the sheet name; this must run
		// before generateDeploymentTSSummaryXLS, which writes into this sheet.
		String titleI18N = I18N.getMsg(title);
		summaryDataSheet = sxssfWorkbook.createSheet(titleI18N);
		logger.log(Level.INFO, "Deployment TS Report=> Sheet created with title" + titleI18N);
	}
	/**
	 * Generates a sheet with the rows of the given troubleshoot view
	 * @param viewName
	 * @param viewDataJson
	 * @param sheetName
	 * @throws Exception
	 */

	public void generateXLSViews(String viewName,JSONObject viewDataJson,String sheetName) throws Exception{
		String methodName = "generateXLS";
		String viewTitle= sheetName;
		String viewTitleI18N = I18N.getMsg(viewTitle);
		// startRow is 1-based and each createRow uses startRow - 1. For a view listed by
		// getDSNameExportViews, row 0 holds the dc.admin.RO.DS_DistributionServer message, row 1
		// the headers and data starts at row 2; other views put headers at row 0 and data from row
		// 1.
		Integer startRow = 1;
		Long totalRowsRendered = 0L;
		Long totalColumnsRendered = 0L;
		try {
			SXSSFSheet sheet = sxssfWorkbook.createSheet(viewTitleI18N);
			XSSFCellStyle headerCellStyle = getStyleForHeaders(sxssfWorkbook);
			XSSFCellStyle dataCellStyle = getStyleForRows(sxssfWorkbook);
			// messageResponse must be a JSONArray of JSONObject rows; any other type throws and is
			// rethrown below as a PersistenceException.
			JSONArray messageResponse = (JSONArray) viewDataJson.get("messageResponse");
			// These column keys fix both the header order and which JSON field fills each data
			// column.
			List<String> viewColumns = DeploymentTroubleshootingUtil.getInstance().getTroubleShootExportViewColumns(viewName);
			/**
			 * Add DS Name
			 */
			if (DeploymentTroubleshootingUtil.getInstance().getDSNameExportViews().contains(viewName)) {
				SXSSFRow DSRow = sheet.createRow(startRow - 1);
					sheet.setColumnWidth(0, 10000);
				SXSSFCell cell = DSRow.createCell(0);
				cell.setCellStyle(headerCellStyle);
				cell.setCellValue(I18N.getMsg("dc.admin.RO.DS_DistributionServer"));
				startRow++;
			}
			int headerCellCount = 0;
			SXSSFRow headerRow = sheet.createRow(startRow - 1);
			for (String column : viewColumns) {
				// Width is in 1/256 of a character, so 10000 is about 39 characters per column.
				sheet.setColumnWidth(headerCellCount,10000);
				SXSSFCell cell = headerRow.createCell(headerCellCount);
				headerCellCount++;
				cell.setCellStyle(headerCellStyle);
				cell.setCellValue(I18N.getMsg(column));
			}
			startRow++;
			if (!messageResponse.isEmpty()) {
				for (Object rowData : messageResponse) {
					JSONObject tableRow = (JSONObject) rowData;
					int dataCellCount = 0;
					SXSSFRow dataRow = sheet.createRow(startRow - 1);
					for (String columnData : viewColumns) {
						try {
							SXSSFCell cell = dataRow.createCell(dataCellCount);
							// The counter advances before the value is set, so if the lookup or
							// cast fails the cell stays blank and later columns keep their
							// positions.
							dataCellCount++;
							// The JSON key is the English text of the column's message key
							// converted by convertToCamel; values must be strings, and a
							// non-string throws ClassCastException, which the per-cell handler
							// below only logs.
							cell.setCellValue((String) tableRow.get(DeploymentTroubleshootingUtil.getInstance().convertToCamel(I18NUtil.getMsgFromLocale(Locale.ENGLISH,columnData))));
							cell.setCellStyle(dataCellStyle);
							totalColumnsRendered++;
						} catch(Exception e){
							logger.log(Level.SEVERE,"Exception in construction rows in DeploymentTSMickeyTableTemplaterenderer",e);
						}
					}
					startRow++;
					totalRowsRendered++;
				}
			} else {
				// With no records, a single localized no-data message goes in the first column
				// under the header row.
				SXSSFRow emptyDataRow = sheet.createRow(startRow - 1);
				SXSSFCell cell = emptyDataRow.createCell(0);
				cell.setCellValue(I18N.getMsg("dc.conf.resbrowser.no_data_avil"));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception occurred in method" +methodName,ex);
			// Any failure while building the sheet is reported as PersistenceException carrying
			// the translated sheet name.
			throw new PersistenceException("Exception occurred in generating sheets for view name:" + viewTitleI18N,ex);
		} finally {
			logger.log(Level.SEVERE,"Deployment TS Report (xlsx)=> View Name :" + viewName + ">>>> Total rows rendered " + totalRowsRendered + " Total columns rendered " + totalColumnsRendered);
		}
	}
	public void writeSheetToOutPutStream(String outputFilePath)throws PersistenceException{
		String methodName = "writeSheetToOutPutStream";
		OutputStream os = null;
		try{
			// The target stream comes from the platform file access API for the given path.
			os = ApiFactoryProvider.getFileAccessAPI().writeFile(outputFilePath);
			POIFSFileSystem fs = new POIFSFileSystem();
			if (ExportUtils.isExportPasswordProtected()) {
				fs.writeFilesystem(os);
			} else {
				sxssfWorkbook.write(os);
				sxssfWorkbook.dispose();
			}
			os.flush();
			os.close();
			logger.log(Level.INFO, "Deployment TS Report=> writing sheet process completed");
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception occurred in method" +methodName,ex);
			throw new PersistenceException("Exception occurred while writing sheet",ex);
		} finally {
			// Closing again in finally also covers the paths where writing threw before the
			// explicit close.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Exception occurred while closing output stream",e);
				}
			}
		}
	}
	/**
	 * Initial Processing to make connecion and create the workbook
	 * @throws SQLException
	 */
	public void preProcessingXslx() throws SQLException {
		String methodName = "preProcessingXslx";
		try
		{
			// With a window of 100, SXSSF keeps only the latest 100 rows per sheet in memory and
			// flushes older ones to temporary files, so rows are written in ascending order and
			// not revisited.
			sxssfWorkbook    = new SXSSFWorkbook(100);
			connection = RelationalAPI.getInstance().getConnection();
			// Auto-commit stays off for the life of the report; postProcessingXslx switches it
			// back on.
			if(connection.getAutoCommit()){
				connection.setAutoCommit(false);
			}
			logger.log(Level.INFO, "Deployment TS Report=> Connection Established!!!");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception occured in method" +methodName,ex);
			// Any failure, including workbook creation, is reported as SQLException.
			throw new SQLException("Exception occurs while establishing connection",ex);
		}
	}

	/**
	 * Restores auto-commit and closes the database connection
	 * @throws SQLException
	 */
	public void postProcessingXslx() throws SQLException {
		String methodName = "postProcessingXslx";
    	try
		{
			// A null connection, when preProcessingXslx never ran or failed before connecting, is
			// skipped and the closing log line is still written.
			if(connection !=null)
			{
				if(!connection.getAutoCommit())
					connection.setAutoCommit(true);
				connection.close();
			}
			logger.log(Level.INFO, "Deployment TS Report=> Connection closed!!!");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occured in" +methodName,e);
			throw new SQLException("Exception occurs while closing connection",e);
		}
    }
	/**
	 * Renders a troubleshoot view into its own sheet
	 * @param properties
	 * @throws Exception
	 */
	public void renderDeploymentTSViewXlsx(HashMap properties) throws Exception {
		String methodName = "renderDeploymentTSViewXlsx";
		try{
			// properties must carry collectionID and customerID as Long, and viewName and
			// sheetName as String; a wrong type throws ClassCastException, which the catch below
			// absorbs.
			Long collectionID = (Long) properties.get("collectionID");
			String viewName = (String) properties.get("viewName");
			String sheetName = (String) properties.get("sheetName");
			Long customerID = (Long) properties.get("customerID");
			Long viewID = (long) PersistenceUtil.getViewId(viewName).intValue();
			HashMap troubleshootViewGroupIds = DeploymentTroubleshootingUtil.getTroubleShootViewGroupIDForPDF();
			JSONObject viewDataJson = (JSONObject) DeploymentTroubleshootingUtil.getInstance().fetchDeploymentTroubleshootViewData(collectionID,customerID,troubleshootViewGroupIds,viewName,viewID);
			logger.log(Level.INFO, "Deployment TS Report=> Xlsx generation view name:" + viewName);
			generateXLSViews(viewName,viewDataJson,sheetName);
		}catch (Exception ex){
			// Failures, including PersistenceException from generateXLSViews, are only logged, so
			// this method returns normally even when its sheet was not produced.
			logger.log(Level.INFO, "Exception while generating xlsx views in method Name:" + methodName,ex);
		}
	}

	/**
	 * Generate Summary data
	 * @param properties
	 * @throws Exception
	 */
	public void generateDeploymentTSSummaryXLS(HashMap properties,String dataType)throws Exception{
		String methodName = "generateDeploymentTSSummaryXLS";
		Long collectionID = (Long) properties.get("collectionID");
		Long loginId = (Long) properties.get("loginID");
		HashMap data = new HashMap();
		HashMap categoryData =null;
		ArrayList labelList = new ArrayList();
		labelList.add("Label");
		try{
			// dataType picks one of four sources. collectionData and categoryData use the single
			// "Label" header, which generateXlsx renders as a label/value block without a header
			// row, while the pre- and post-deployment summaries supply real headers. An unmatched
			// dataType leaves renderData and headerData unset.
			if (dataType.equalsIgnoreCase("collectionData")) {
				data.put("renderData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootCollectionDetails(collectionID));
				data.put("headerData", labelList);
			}
			if (dataType.equalsIgnoreCase("categoryData")) {
				categoryData = DeploymentTroubleshootingUtil.getInstance().getTroubleShootCategoryData(collectionID,loginId);
				data.put("renderData", categoryData);
				data.put("headerData", labelList);
			}
			if (dataType.equalsIgnoreCase("preDeploymentSummaryData")) {
				data.put("renderData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootSummaryData(collectionID,loginId, DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE));
				data.put("headerData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootHeaders("preDeploymentSummaryData"));
			}
			if (dataType.equalsIgnoreCase("postDeploymentSummaryData")) {
				data.put("renderData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootSummaryData(collectionID,loginId, DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE));
				data.put("headerData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootHeaders("postDeploymentSummaryData"));
			}
			// The column order is derived from the chosen renderData; categoryData is passed only
			// for the categoryData type and is null otherwise.
			data.put("orderData",DeploymentTroubleshootingUtil.getInstance().getTroubleShootExportColumnOrder(dataType, (HashMap) data.get("renderData"), categoryData));
			logger.log(Level.INFO, "Deployment TS Report=> Xlsx summary generation datatype:" + dataType);
		}catch (Exception e){
			logger.log(Level.INFO, "Exception while generating xlsx views in method Name:" + methodName);
			 // Data-fetch failures are wrapped in RuntimeException, so nothing is written to the
			 // summary sheet.
			 throw new RuntimeException(e);
		}
		// Both summary columns are set to the same 10000 width before each block is written.
		summaryDataSheet.setColumnWidth(0, 10000);
		summaryDataSheet.setColumnWidth(1, 10000);
		generateXlsx(data,sxssfWorkbook);
	}


	public void generateXlsx(HashMap data, SXSSFWorkbook sxssfWorkbook) throws Exception {
		String methodName = "generateXlsx";
		try{
			XSSFCellStyle labelStyle = getStyleForHeaders(sxssfWorkbook);
			XSSFCellStyle cellStyle = getStyleForRows(sxssfWorkbook);
			HashMap renderData =(HashMap) data.get("renderData");
			HashMap orderData =(HashMap) data.get("orderData");
			ArrayList<String> headerData = (ArrayList<String>) data.get("headerData");
			short headerIterator = 0;

			// A header row is written only when the first header is not "Label"
			// (case-insensitive); label-style blocks get no header row and show their first column
			// in bold instead.
			if(headerData!=null && !headerData.get(0).equalsIgnoreCase("label")) {
				SXSSFRow HeaderRow = summaryDataSheet.createRow(summaryDataRowPointer++);
				for (String header : headerData) {
					SXSSFCell cell = HeaderRow.createCell(headerIterator++);
					cell.setCellValue(header);
					cell.setCellStyle(labelStyle);
				}
			}
			// Each orderData entry, keyed by Integer, yields one row: column 0 holds the
			// translated label and column 1 the value. Example: starting at pointer 1 with three
			// Label entries, rows 1 to 3 are filled, the trailing increment leaves the pointer at
			// 5, and row 4 stays blank as a separator before the next block.
			for (Object orderKey : orderData.keySet()) {
				SXSSFRow row = summaryDataSheet.createRow(summaryDataRowPointer++);
				Integer orderKeyInt = (Integer) orderKey;
				String label = (String) orderData.get(orderKeyInt);
				String temp = I18N.getMsg(label);
				SXSSFCell cell = row.createCell(0);
				cell.setCellValue(temp);
				if(headerData.get(0).equalsIgnoreCase("label")) {
					cell.setCellStyle(labelStyle);
				}else{
					cell.setCellStyle(cellStyle);
				}
				// The value is looked up first by the raw label key and, if absent, by the
				// translated label; the result is itself passed through I18N.getMsg.
				String value =  (String) renderData.get(label);
				cell = row.createCell(1);
				cell.setCellValue(I18N.getMsg(value == null ? (String) renderData.get(temp) : value));
				cell.setCellStyle(cellStyle);
			}
			summaryDataRowPointer++;
			logger.log(Level.INFO, "Deployment TS Report=> Rendering XLSX data for sheet:" + summaryDataSheet.getSheetName());
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception while generating xlsx views in method Name:" + methodName,ex);
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Creates a style for rendering and returns a {@link XSSFCellStyle} Object
	 * @param wb
	 * @return
	 */
	@Override
	protected XSSFCellStyle getStyleForHeaders(SXSSFWorkbook wb) {
		// Each call creates a new bold Arial style and font in the workbook; generateXLSViews and
		// generateXlsx call it once per sheet or block.
		XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
		XSSFFont font = (XSSFFont) wb.createFont();
		font.setBold(true);
		font.setFontName("Arial");
		cellStyle.setFont(font);
		return cellStyle;
	}

	@Override
	protected XSSFCellStyle getStyleForRows(SXSSFWorkbook wb) {
		// Plain Arial style used for data cells, and in header-style summary blocks for the label
		// column too.
		XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
		XSSFFont font = (XSSFFont) wb.createFont();
		font.setFontName("Arial");
		cellStyle.setFont(font);

		return cellStyle;
	}
}
