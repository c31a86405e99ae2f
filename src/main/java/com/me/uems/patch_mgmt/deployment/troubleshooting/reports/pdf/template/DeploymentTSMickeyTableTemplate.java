/*
 * Builds the PDF table element for one deployment troubleshooting view. init reads the view name
 * from the template config's data map, records it as the template parameter viewName and sizes a
 * PdfPTable to that view's export column count. beforeModelFetch then applies the header and body
 * cell options to the table's default cell. flush adds the table to the document, marks it
 * complete and applies the page options.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.reports.pdf.template;

import com.lowagie.text.pdf.PdfPTable;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.template.MickeyTableTemplate;
import com.me.ems.report.pdf.itext.template.optionshandler.TableOptionsHandler;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTSMickeyTableTemplate extends MickeyTableTemplate
{

	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	@Override
	public void init() throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<String,Object> templateConfig = getTemplateConfig();
		Object data = templateConfig.get("data");
		// Fails with PDFException when the config has no data map or an empty one, so no table
		// element is set.
		if(data == null || ((HashMap<String,String>) data).isEmpty()) {
			throw new PDFException("Table data is null or empty");
		}
		HashMap tableData = (HashMap) data;
		final String viewName = (String) tableData.get("viewName");
		addTemplateParam("viewName", viewName);

		// Uses the same export column list that the XLSX export uses for this view, so a PDF row
		// has one cell per configured column.
		Integer columnCount = DeploymentTroubleshootingUtil.getInstance().getTroubleShootExportViewColumns(viewName).size();

		PdfPTable table = new PdfPTable(columnCount);
		setElement(table);
		logger.log(Level.INFO, "Deployment TS Report=> Table constructed with column count" + columnCount + "for view name" + viewName);
	}

	@Override
	public void beforeModelFetch() throws Exception {
		TableOptionsHandler tableOptionsHandler = (TableOptionsHandler) getTemplateOptionsHandler();
		PdfPTable table = (PdfPTable) getElement();

		tableOptionsHandler.applyHeaderCellOptions(table.getDefaultCell(),getTemplateConfig());
		tableOptionsHandler.applyBodyCellOptions(table.getDefaultCell(),getTemplateConfig());
	}

	@Override
	public void flush() throws Exception {
		if(getElement() != null) {
			getDocument().add((PdfPTable)getElement());
		}
		((PdfPTable)getElement()).setComplete(true);
		getTemplateOptionsHandler().applyPageOptions(getTemplateConfig());
	}

}
