/*
 * Adjusts how the software metering inventory table renders. It hides admin-only columns from
 * users without the Inventory_Admin role, rewrites some headers, and post-processes each cell
 * after the inherited renderer has filled it. Cell rules cover a status flag, usage durations,
 * discovered counts, a metering-enabled payload for tool 2191 and not-available text on view 2480.
 * The view is taken from the toolID parameter and defaults to 2481, and export requests, marked by
 * the isExport parameter, skip the display-only changes.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InvSoftwareMeteringViewTransformer extends InventoryTransformer {

	private static String className = InvSoftwareMeteringViewTransformer.class.getName();
	private static Logger logger = Logger.getLogger(className);

	public InvSoftwareMeteringViewTransformer() {
		super();
	}
	
	@Override
	public void renderHeader(TransformerContext tableContext) {
		
		super.renderHeader(tableContext);
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		HashMap headerProperties = tableContext.getRenderedAttributes();
		String headerName = tableContext.getDisplayName();
		// A non-numeric toolID throws NumberFormatException here, outside any catch.
		int viewID =2481;
		String toolID = request.getParameter("toolID");   
		if (toolID!=null && !"".equals(toolID)) {
			viewID =Integer.parseInt(toolID);
		}
		if (I18N.getMsg("dc.common.ACTION").equals(headerName) && ("true".equals(isExport))) {
			headerProperties.put("VALUE", "");
		}
		// The help text replaces the user-domain header only when isExport is absent entirely,
		// whereas the Action header is blanked only when isExport equals "true".
		if ((I18N.getMsg("dc.common.USER_DOMAIN").equalsIgnoreCase(headerName)) && (viewID == 2481) && isExport ==null) {
			headerName = I18N.getMsg("dc.inv.common.USER_DOMAIN_HELP");
			headerProperties.put("VALUE", headerName);
		}
	}


	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		
		ViewContext vc = tableContext.getViewContext();
		HttpServletRequest httpServletRequest = vc.getRequest();
		String columnalias = tableContext.getPropertyName();
		// Checkbox and Action columns, matched ignoring case, are hidden from users without the
		// Inventory_Admin role; all other columns defer to the inherited check.
		if((columnalias.equalsIgnoreCase("checkbox") || columnalias.equalsIgnoreCase("Action")) && !httpServletRequest.isUserInRole("Inventory_Admin")) {
			return false;
		}
			return super.checkIfColumnRendererable(tableContext);
	}
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		
		// The inherited renderer runs first, so the rules below override its VALUE. Any exception,
		// such as a null property value, replaces the cell with "--".
		try{
		super.renderCell(tableContext);
		
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		CustomerInfoUtil.getInstance().isMSP();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		int viewID =2481;
		JSONObject payload= new JSONObject();
		String isMeteringDisabled = request.getParameter("isDisabled");
		if("2191".equalsIgnoreCase(request.getParameter("toolID"))) {
		// The payload reports metering as enabled unless isDisabled equals true, ignoring case.
		if (isMeteringDisabled != null && isMeteringDisabled.equalsIgnoreCase("true")) {
			payload.put("isSWMeteringEnabled",false);
		} else {
			payload.put("isSWMeteringEnabled",true);
		}
		columnProperties.put("PAYLOAD", payload);
		}

		String toolID = request.getParameter("toolID");   
		if (toolID!=null && !"".equals(toolID)) {
			viewID =Integer.parseInt(toolID);
		}

		String displayColumn = tableContext.getDisplayName();
		if (I18N.getMsg("dc.common.STATUS").equals(displayColumn)) {
			Object status = tableContext.getAssociatedPropertyValue("AppDefDetailsToCustomerRel.APP_DEFINITION_STATUS");
			// Only a Boolean true shows as enabled; any other value shows as disabled, and a null
			// status throws into the catch.
			if(status.equals(true)){
				columnProperties.put("VALUE",I18N.getMsg("dc.common.ENABLED"));
				}
				else{
					columnProperties.put("VALUE",I18N.getMsg("dc.common.DISABLED"));
				}
			}
		if (I18N.getMsg("dc.common.ACTION").equals(displayColumn) && ("true".equals(isExport))) {
			columnProperties.put("VALUE", "");
		}

		if (displayColumn.contains(I18N.getMsg("dc.inv.views.common.Usage_Duration"))) {
			String colName = tableContext.getPropertyName();
			logger.log(Level.FINE,"Column Name = " + colName);
			String colValue= tableContext.getAssociatedPropertyValue(colName).toString();
			Long value = Long.valueOf(colValue);
			// Example: 93784 seconds give 26 whole hours, which become 1 day and 2 hours, and the
			// remainder of 184 gives 3 minutes, shown as "01 days, 02 hours, 03 minutes".
			int hours = ((int) (value / 3600));
			int days = hours/24;
		    hours = hours%24;
		    int remainder = ((int) (value % 3600));
			int minutes = remainder / 60;
			int seconds = remainder % 60;
			colValue = String.format("%02d", days) + " "+ I18N.getMsg("dc.common.DAYS")+", "+String.format("%02d", hours) + " "+ I18N.getMsg("desktopcentral.configurations.details.schedulerDetails.hours")+", "+String.format("%02d", minutes) + " "+I18N.getMsg("dc.systools.taskwizardsum.minutes");
			columnProperties.put("VALUE", colValue);
		}
		
	
		// Outside exports the cell shows the raw SWM_DISCOVERED_COUNT value.
		if (I18N.getMsg("dc.inv.views.common.Discovered_Count").equals(displayColumn) && isExport == null) {
			String colName= "InvSWMeteringRulesSummary.SWM_DISCOVERED_COUNT";
			String value= tableContext.getAssociatedPropertyValue(colName).toString();
			columnProperties.put("VALUE", value);
		}
		
		if (I18N.getMsg("dc.common.COMP_NAME").equals(displayColumn) && isExport ==null) {

			String compDisplayName=(String)columnProperties.get("VALUE");
          	columnProperties.put("VALUE", compDisplayName);
		}
		
		if (viewID ==2480) {
		
			String compDisplayName=(String)columnProperties.get("VALUE");
		
		
		if(I18N.getMsg("dc.common.MODIFIED_BY").equals(displayColumn) || (I18N.getMsg("dc.mdm.view.Added_Time").equals(displayColumn)) || (I18N.getMsg("dc.mdm.view.Added_Time").equals(displayColumn)) ) {
			
			// On view 2480, modified-by and added-time cells that are null, blank, "--" or "-1"
			// show the not-available message.
			if((compDisplayName ==null ||compDisplayName.equalsIgnoreCase("--")||compDisplayName.trim().length()==0 || String.valueOf(-1L).equalsIgnoreCase(compDisplayName))){
				compDisplayName=I18N.getMsg("dc.conf.mod_list.not_avail");
				columnProperties.put("VALUE", compDisplayName);
			}
		}
		
		}
	
		}catch(Exception ex) {
			logger.log(Level.WARNING,"Inventory Management : Exception occured while rendering cell value for inventory software metering view",ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
		logger.log(Level.FINE,"Inventory Management : Finished Render Cell for software metering view");
	}
	
	
}
