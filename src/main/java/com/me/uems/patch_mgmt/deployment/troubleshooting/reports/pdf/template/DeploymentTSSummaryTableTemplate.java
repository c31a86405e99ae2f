/*
 * Creates a two-column PDF table for the deployment troubleshooting summary, with one column for
 * labels and one for values. Before the model is fetched, it applies the header and body cell
 * options from the template config to the table's default cell.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.reports.pdf.template;

import com.lowagie.text.pdf.PdfPTable;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;
import com.me.ems.report.pdf.itext.template.optionshandler.TableOptionsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTSSummaryTableTemplate extends PDFiTextTemplate {

	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	@Override
	public void init() throws Exception {
		// One column for the label and one for its value
		PdfPTable table = new PdfPTable( 2);
		// The table becomes the template element that beforeModelFetch casts back to PdfPTable, so
		// init must run first.
		setElement(table);
		logger.log(Level.INFO, "Deployment TS Report=> Table constructed with column count" + 2 + "for deployment ts summary data");
	}

	@Override
	public void beforeModelFetch() throws Exception {
		TableOptionsHandler tableOptionsHandler = (TableOptionsHandler) getTemplateOptionsHandler();
		PdfPTable table = (PdfPTable) getElement();

		tableOptionsHandler.applyHeaderCellOptions(table.getDefaultCell(),getTemplateConfig());
		tableOptionsHandler.applyBodyCellOptions(table.getDefaultCell(),getTemplateConfig());
	}
}
