/*
 * Adjusts how inventory software-license report tables are drawn, on top of the parent inventory
 * transformer. checkIfColumnRendererable decides, per view and column, whether a column gets
 * custom rendering. renderHeader blanks the multiple-license icon header. renderCell lets the
 * parent fill each cell first, then overwrites the VALUE attribute, and sometimes PAYLOAD, for
 * file attachments, license metric and type codes, cost, dates, compliance status and name
 * columns. Columns are matched partly by property alias and partly by the localized display name,
 * and the isExport request parameter switches several cells between screen and export forms.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InvLicenseViewsTransformer extends InventoryTransformer
{
	static String className = InvLicenseViewsTransformer.class.getName();
	static Logger logger = Logger.getLogger(className);
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
		// displayName and columnAlias both come from getPropertyName, so all three checks below
		// compare the property name, not the visible column label.
		String viewName = tableContext.getViewContext().getUniqueId();
		String displayName = tableContext.getPropertyName();
		String columnAlias=tableContext.getPropertyName();
		// Boolean.parseBoolean returns false for a missing parameter, so a plain page load counts
		// as a screen render.
		boolean isExport =Boolean.parseBoolean(tableContext.getViewContext()
				.getRequest().getParameter("isExport"));
		// The Action column of these compliance views never gets custom rendering, whatever the
		// parent would decide.
		if (("InvLicByComplianceTemp".equalsIgnoreCase(viewName) && "Action".equalsIgnoreCase(displayName))) {
			return false;
		}
		else if (("InvMngLicViewTemp".equalsIgnoreCase(viewName) && "icons_column".equalsIgnoreCase(displayName)) && !isExport){
			return true;
		}
		else if (("InvLicByComplianceSearch".equalsIgnoreCase(viewName) && columnAlias.equalsIgnoreCase("Action"))) {
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}

	@Override
	public void renderHeader(TransformerContext tableContext){

		logger.log(Level.FINE, "Inventory Management : Inside Render Header for license report views");
		// The parent runs first so the rendered attributes map is populated before this method
		// overrides its VALUE.
		super.renderHeader(tableContext);
		HashMap headerProperties = tableContext.getRenderedAttributes();
		String displayName = (String) tableContext.getDisplayName();

		// Matching is done against the translated label, so the comparison follows the active
		// locale rather than a fixed key.
		if (displayName.equals(I18N.getMsg("dc.inv.views.common.MultiLic_Icon", new Object[0]))) {
			String val="  ";
			// Two spaces leave the icon column header visually empty while still giving it a
			// value.
			headerProperties.put("VALUE",val);
		}

		logger.log(Level.FINE, "Inventory Management : Finished Render Header for license report views");
	}
	@Override
	public void renderCell(TransformerContext tableContext){
		logger.log(Level.FINE, "Inventory Management : Inside Render Cell for license report views");
		try {
			// Every branch below only overwrites keys in the parent's attributes, so a cell no
			// branch matches keeps the parent's rendering.
			super.renderCell(tableContext);
			String viewName = tableContext.getViewContext().getUniqueId();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			ViewContext viewContext =  tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			String isExport = request.getParameter("isExport");
			String columnAlias =tableContext.getPropertyName();
			boolean export = false;
			// Only the exact string "true" sets export here, while the date branches further down
			// test the raw parameter with equalsIgnoreCase.
			if(isExport!=null && "true".equals(isExport)) {
				export = true;
			}
			String displyColumn = tableContext.getDisplayName();
			// These defaults address the details table; the three views checked below read the
			// same fields through a subquery alias instead.
			String licenseFileName = "InvSWLicenseDetails.LICENSE_FILE_NAME";
			String licenseFilePath = "InvSWLicenseDetails.LICENSE_CANONICAL_PATH";
			String invoiceFileName = "InvSWLicenseDetails.INVOICE_FILE_NAME";
			String poFileName = "InvSWLicenseDetails.PO_FILE_NAME";
			String poFilePath = "InvSWLicenseDetails.PO_CANONICAL_PATH";
			String invoiceFilePath = "InvSWLicenseDetails.INVOICE_CANONICAL_PATH";
			String purchaseDate = "InvSWLicenseDetails.PURCHASE_DATE";
			String expiryDate = "InvSWLicenseDetails.EXPIRY_DATE";
			// These views read license details through the LICENSESUBQUERY alias
			if(viewName.equals("InvMngLicViewTemp") || viewName.equals("InvLicByComplianceTemp") || viewName.equals("InvLicByComplianceSearch")){
				licenseFileName = "LICENSESUBQUERY.LICENSE_FILE_NAME";
				licenseFilePath = "LICENSESUBQUERY.LICENSE_CANONICAL_PATH";
				invoiceFileName = "LICENSESUBQUERY.INVOICE_FILE_NAME";
				invoiceFilePath = "LICENSESUBQUERY.INVOICE_CANONICAL_PATH";
				poFileName = "LICENSESUBQUERY.PO_FILE_NAME";
				poFilePath = "LICENSESUBQUERY.PO_CANONICAL_PATH";
				purchaseDate = "LICENSESUBQUERY.PURCHASE_DATE";
				expiryDate = "LICENSESUBQUERY.EXPIRY_DATE";
			}
			// For attachment columns on screen, the alias variables are reused to hold the fetched
			// name and path. A path of null or "--" means there is no attachment, so the parent
			// value stays. Otherwise VALUE is emptied and the name and path go into PAYLOAD for
			// the client to draw.
			if (I18N.getMsg("dc.common.LICENSE_FILE", new Object[0]).equals(displyColumn) && !(export)){
				licenseFileName  = (String)tableContext.getAssociatedPropertyValue(licenseFileName);
				licenseFilePath  = (String)tableContext.getAssociatedPropertyValue(licenseFilePath);
				if(licenseFilePath!=null && !"--".equals(licenseFilePath))
				{
					JSONObject payload = new JSONObject();
					payload.put("licenseFileName", licenseFileName);
					payload.put("licenseFilePath", licenseFilePath);
					columnProperties.put("VALUE", "");
					columnProperties.put("PAYLOAD", payload);
				}
			}
			if (I18N.getMsg("dc.common.INVOICE_FILE", new Object[0]).equals(displyColumn) && !(export)){
				invoiceFileName  = (String)tableContext.getAssociatedPropertyValue(invoiceFileName);
				invoiceFilePath  = (String)tableContext.getAssociatedPropertyValue(invoiceFilePath);
				if(invoiceFilePath!=null && !"--".equals(invoiceFilePath))
				{
					JSONObject payload = new JSONObject();
					payload.put("invoiceFilePath", invoiceFilePath);
					payload.put("invoiceFileName", invoiceFileName);
					columnProperties.put("VALUE", "");
					columnProperties.put("PAYLOAD", payload);
				}
			}
			if (I18N.getMsg("dc.inv.common.License_Purchase_Order_Copy", new Object[0]).equals(displyColumn) && !(export)){
				poFileName  = (String)tableContext.getAssociatedPropertyValue(poFileName);
				poFilePath  = (String)tableContext.getAssociatedPropertyValue(poFilePath);
				if(poFilePath!=null && !"--".equals(poFilePath))
				{
					JSONObject payload = new JSONObject();
					payload.put("poFilePath", poFilePath);
					payload.put("poFileName", poFileName);
					columnProperties.put("VALUE", "");
					columnProperties.put("PAYLOAD", payload);
				}
			}
			// Metric codes map to labels 1 to 6; for example, code 3 gives the per-device label.
			// Any other non-null code yields an empty VALUE, and null leaves the parent's value
			// untouched.
			if(columnAlias.equalsIgnoreCase("InvSWLicenseEdition.LICENSE_METRIC") || columnAlias.equalsIgnoreCase("LICENSESUBQUERY.LICENSE_METRIC")){
				Integer licenseEditionMetric = (Integer)tableContext.getAssociatedPropertyValue(columnAlias);
				if(licenseEditionMetric != null){
					String licenseEditionMetricText = "";
					if(licenseEditionMetric.intValue() == 1){
						licenseEditionMetricText =I18N.getMsg("dc.inv.license.single_user", new Object[0]);
					}else if(licenseEditionMetric.intValue() == 2){
						licenseEditionMetricText =I18N.getMsg("dc.inv.license.multiple_user", new Object[0]);
					}else if(licenseEditionMetric.intValue() == 3){
						licenseEditionMetricText =I18N.getMsg("dc.inv.license.per_device", new Object[0]);
					}else if(licenseEditionMetric.intValue() == 4){
						licenseEditionMetricText =I18N.getMsg("dc.inv.license.per_processor", new Object[0]);
					}else if(licenseEditionMetric.intValue() == 5){
						licenseEditionMetricText =I18N.getMsg("dc.inv.license.per_core", new Object[0]);
					}else if(licenseEditionMetric.intValue() == 6){
						licenseEditionMetricText =I18N.getMsg("dc.inv.license.per_installation", new Object[0]);
					}
					columnProperties.put("VALUE", licenseEditionMetricText);					
				}
			}
			// The "--" default only shows for a non-null code outside 1 to 4, because VALUE is
			// written only when the code is non-null.
			if(columnAlias.equalsIgnoreCase("InvSWLicenseEdition.LICENSE_TYPE") || columnAlias.equalsIgnoreCase("LICENSESUBQUERY.LICENSE_TYPE")){
				Integer licenseSubscriptionType = (Integer)tableContext.getAssociatedPropertyValue(columnAlias);
				String licenseSubscriptionTypeText="--";
				if(licenseSubscriptionType != null){
					if(licenseSubscriptionType.intValue() == 1){
						licenseSubscriptionTypeText = I18N.getMsg("dc.inv.license.subscription", new Object[0]);
					}else if(licenseSubscriptionType.intValue() == 2){
						licenseSubscriptionTypeText =I18N.getMsg("dc.inv.license.perpetual", new Object[0]);
					}else if(licenseSubscriptionType.intValue() == 3){
						licenseSubscriptionTypeText =I18N.getMsg("dc.inv.license.free_license", new Object[0]);
					}else if(licenseSubscriptionType.intValue() == 4){
						licenseSubscriptionTypeText =I18N.getMsg("dc.inv.license.trail", new Object[0]);
					}
					columnProperties.put("VALUE", licenseSubscriptionTypeText);					
				}
			}
			// BigDecimal's toString keeps the stored scale, so a cost of 149.50 renders as "149.50
			// USD". A null cost renders as "--".
			if(columnAlias.equalsIgnoreCase("InvSWLicenseDetails.COST") || columnAlias.equalsIgnoreCase("LICENSESUBQUERY.COST")){
				BigDecimal licenseCost = (BigDecimal)tableContext.getAssociatedPropertyValue(columnAlias);
				if(licenseCost == null){
					columnProperties.put("VALUE", "--");
				}else{
					columnProperties.put("VALUE", licenseCost+" USD");
				}
			}
			// The icon column shows the multiple-license label only when IS_MULTIPLE is present
			// and true; null or false gives an empty VALUE.
			if (I18N.getMsg("dc.inv.views.common.MultiLic_Icon", new Object[0]).equals(displyColumn)  && !(export) ) {
				String rename="";
				if(tableContext.getAssociatedPropertyValue("InvSWLicense.IS_MULTIPLE") !=null){
					boolean multiLic = false;
					multiLic=(Boolean)tableContext.getAssociatedPropertyValue("InvSWLicense.IS_MULTIPLE");
					if(multiLic){
						rename = I18N.getMsg("dc.wc.inv.lic.Having_Multiple_Lic", new Object[0]);
					}
				}
				columnProperties.put("VALUE", rename);
			}
			// Dates, masking of per-license fields, compliance status, software name and installed
			// copies are rewritten only for these six license views.
			if(viewName.equals("InvLicToRenewTemp") || viewName.equals("InvMngLicViewTemp") || viewName.equals("InvLicByComplianceTemp") || viewName.equals("InvLicByComplianceDetails") || viewName.equals("InvLicByComplianceReport") || viewName.equals("InvLicByComplianceSearch")){
				boolean isMutiple = false;
				if(tableContext.getAssociatedPropertyValue("InvSWLicense.IS_MULTIPLE") !=null){
					isMutiple = (Boolean)tableContext.getAssociatedPropertyValue("InvSWLicense.IS_MULTIPLE");
				}
				if(I18N.getMsg("dc.common.PURCHASE_DATE", new Object[0]).equals(displyColumn) ){
					// Dates are stored as epoch-style longs with 0 meaning no date, which renders
					// as "--". Export formats through Utils.getDate with the view context, and the
					// screen uses Utils.getEventDate.
					long longDate = (Long)tableContext.getAssociatedPropertyValue(purchaseDate);
					if(longDate != 0){
						if(isExport!=null && isExport.equalsIgnoreCase("true")){
							columnProperties.put("VALUE",Utils.getDate(longDate, viewContext));
						}else{
							columnProperties.put("VALUE",Utils.getEventDate(longDate));
						}
					}else{
						columnProperties.put("VALUE", "--");
					}
				}
				if(I18N.getMsg("dc.common.EXPIRY_DATE", new Object[0]).equals(displyColumn) ){
					long longDate = (Long)tableContext.getAssociatedPropertyValue(expiryDate);
					if(longDate !=0){
						if(isExport != null && isExport.equalsIgnoreCase("true")){
							columnProperties.put("VALUE",Utils.getDate(longDate, viewContext));
						}else{
							columnProperties.put("VALUE",Utils.getEventDate(longDate));
						}
					}else{
						columnProperties.put("VALUE","--");
					}
				}
				// This runs after the date and file branches, so for a license flagged as multiple
				// it replaces their output with "--" in every listed view except Details and
				// Search. Moving it earlier would let those per-license values show through.
				if(!viewName.equals("InvLicByComplianceDetails") && !viewName.equals("InvLicByComplianceSearch") && isMutiple && ((I18N.getMsg("dc.common.LICENSED_TO", new Object[0]).equals(displyColumn)) || (I18N.getMsg("dc.common.LICENSE_FILE", new Object[0]).equals(displyColumn)) || (I18N.getMsg("dc.common.PURCHASE_DATE", new Object[0]).equals(displyColumn)) || (I18N.getMsg("dc.common.REMARKS", new Object[0]).equals(displyColumn)) || (I18N.getMsg("dc.common.EXPIRY_DATE", new Object[0]).equals(displyColumn)) || (I18N.getMsg("dc.common.INVOICE_FILE", new Object[0]).equals(displyColumn)) || (I18N.getMsg("dc.common.LICENSE_KEY", new Object[0]).equals(displyColumn)))){

					columnProperties.put("VALUE","--");
				}
				// DESCRIPTION holds an i18n key, which is resolved to localized text. The screen
				// and export branches produce the same result.
				if(I18N.getMsg("dc.inv.common.COMPLIANCE_STATUS", new Object[0]).equals(displyColumn) && !(export) ){
					String complainceStatus =(String)tableContext.getAssociatedPropertyValue("InvSWComplianceType.DESCRIPTION");
					String rename = I18N.getMsg(complainceStatus, new Object[0]);
					columnProperties.put("VALUE",rename);
				}
				else if (I18N.getMsg("dc.inv.common.COMPLIANCE_STATUS", new Object[0]).equals(displyColumn) && (export) ){
					String complainceStatus =(String)tableContext.getAssociatedPropertyValue("InvSWComplianceType.DESCRIPTION");
					String rename = I18N.getMsg(complainceStatus, new Object[0]);
					columnProperties.put("VALUE",rename);
				}
				// On screen the software name is written as plain text from the row's
				// DISPLAY_NAME.
				if(columnAlias.equalsIgnoreCase("InvSW.DISPLAY_NAME") && !(export)){
					long softID= Long.parseLong(tableContext.getAssociatedPropertyValue("InvSW.SOFTWARE_ID").toString());
					String value = tableContext.getAssociatedPropertyValue("InvSW.DISPLAY_NAME").toString();
					String url = "";
					logger.log(Level.INFO, "viewname is "+viewName);
					columnProperties.put("VALUE", value);
				}
				// Installed copies are written as their string form on screen.
				if(columnAlias.equalsIgnoreCase("InvSWLicenseUsage.INSTALLED_COPIES") && !(export)){
					String value = tableContext.getAssociatedPropertyValue("InvSWLicenseUsage.INSTALLED_COPIES").toString();

					columnProperties.put("VALUE", value);
				}
			}
			else{
				// Outside the six license views, only the Action column is touched, and it is
				// emptied on screen.
				if(I18N.getMsg("dc.common.ACTION", new Object[0]).equals(displyColumn) && !(export)){
					columnProperties.put("VALUE", "");
				}
			}
		}
		catch(Exception ex){
			// Any failure, such as an unexpected type in one of the casts above, is logged and the
			// cell falls back to "--" so the table still renders.
			logger.log(Level.WARNING, "Inventory Management : Exception occured while rendering cell value for inventory license view ", ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}

		logger.log(Level.FINE, "Inventory Management : Finished Render Cell for license report views");
	}
}
