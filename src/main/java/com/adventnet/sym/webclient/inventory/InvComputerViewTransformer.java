/*
 * Renders header and cell values for inventory computer list views. The parent
 * InventoryTransformer fills in defaults first, and this class then overwrites the rendered VALUE
 * attribute for each column. Any isExport request parameter marks an export, which blanks checkbox
 * and action-icon cells; normal requests emit the resource ID plus a JSON payload carrying the
 * view name. Computer-name cells become escaped links to a summary page, and year and time-zone
 * columns become display text, while checkIfColumnRendererable drops some columns before
 * rendering.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.utils.TransformerUtils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InvComputerViewTransformer extends InventoryTransformer{
	
	static String className = InvComputerViewTransformer.class.getName();
	static Logger logger = Logger.getLogger(className);

	public void renderHeader(TransformerContext tableContext){
		logger.log(Level.FINE, "Entered into InvComputerViewTransformer.renderHeader()");
		// The parent renders first so the header map already holds its values; only the checkbox
		// column's VALUE is blanked, only for exports, and only in views other than the three
		// named here.
		super.renderHeader(tableContext);

		ViewContext viewCtx 				= (ViewContext)	tableContext.getViewContext();
		HttpServletRequest request 	= (HttpServletRequest) viewCtx.getRequest();
		String isExport = request.getParameter("isExport");
		HashMap headerProperties 	= (HashMap) tableContext.getRenderedAttributes(); 
		String displayName = (String) tableContext.getDisplayName();
		String viewName = viewCtx.getUniqueId();
		if(!viewName.equalsIgnoreCase("InvComputersSummary") && !viewName.equalsIgnoreCase("InvAllComputersSummary") &&
				!viewName.equalsIgnoreCase("ComputersCustomData") 
		  && displayName.equals(I18N.getMsg("dc.common.CHECKBOX_COLUMN")) && isExport!=null){
			// isExport!null is used for dealing with header for exports
			headerProperties.put("VALUE","");
		}
		logger.log(Level.FINE, "Finished Executing InvComputerViewTransformer.renderHeader()");
	}
	
	

	public void renderCell(TransformerContext tableContext) {
		logger.log(Level.FINE, "Entered into InvComputerViewTransformer.renderCell()");
		try{
			// Every branch below only overwrites VALUE (and PAYLOAD) in the map the parent filled,
			// and any exception thrown anywhere in this block lands in the catch, which blanks the
			// cell.
			super.renderCell(tableContext);
			ViewContext viewContext 			= (ViewContext) tableContext.getViewContext();
			HttpServletRequest request 	= (HttpServletRequest) viewContext.getRequest();
			boolean isPMP=TransformerUtils.isPMP(request);
			
			String isExport 					= request.getParameter("isExport"); //To check whether export or not.
			HashMap columnProperties 	= (HashMap) tableContext.getRenderedAttributes();
			// toString() needs a non-null RESOURCE_ID; a missing ID throws, and the catch turns
			// that into an empty cell.
			String resourceID 	= tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
			String compName 	= (String) tableContext.getAssociatedPropertyValue("Resource.NAME");
			String displayName 	= (String) tableContext.getDisplayName();
			String columnAlias 	= (String) tableContext.getPropertyName();
			String viewName 			= viewContext.getUniqueId();
			String toolID 				= request.getParameter("toolID");
			
			// Icon and checkbox cells carry the resource ID only when the user has the
			// Inventory_Write role and the request is not an export.
			boolean isInvWrite 		= TransformerUtils.isUserInRole(request,"Inventory_Write"); 
			
			
			//icons_column1 carries the view name in its payload.
			
			logger.log(Level.FINE, "Inventory Management : Render Cell For Computer : "+compName+" and Column : "+columnAlias);
			// A single-space header in the two summary views or the custom-data view is resolved
			// to its property name; blank headers in every other view go to the next branch, which
			// applies the same icon logic.
			if( (" ").equalsIgnoreCase(displayName) && (viewName.equalsIgnoreCase("InvComputersSummary") || 							
					viewName.equalsIgnoreCase("InvAllComputersSummary")|| viewName.equalsIgnoreCase("InvComputerCustomData"))) { 
				displayName = tableContext.getPropertyName(); 
				if(columnAlias.equalsIgnoreCase("icons_column1")) {//while exporting the icons are being removed
					if((isExport ==null) && isInvWrite ){
						// The payload nests the view name as {"view":{"name":<viewName>}} beside
						// the resource ID.
						columnProperties.put("VALUE", resourceID);
						JSONObject payload=new JSONObject();
						JSONObject viewobj=new JSONObject();
						viewobj.put("name",viewName);
						payload.put("view", viewobj);
						columnProperties.put("PAYLOAD",payload);
		       
		
					}else {
						columnProperties.put("VALUE", "");
					 }
				}
			}
			else if (" ".equalsIgnoreCase(displayName)){//while exporting the icons are being removed
				if(columnAlias.equalsIgnoreCase("icons_column1")) {
					if((isExport ==null) && isInvWrite ){
						columnProperties.put("VALUE", resourceID.toString());
						JSONObject payload=new JSONObject();
						JSONObject viewobj=new JSONObject();
						viewobj.put("name",viewName);
						payload.put("view", viewobj);
						columnProperties.put("PAYLOAD",payload);
		       
		
					}else {
						columnProperties.put("VALUE", "");
					}
				}
			}
			
			else if(columnAlias.equalsIgnoreCase("checkbox")) {
				if( (isExport ==null) && isInvWrite )  {
					columnProperties.put("VALUE", resourceID);
				}else {
					columnProperties.put("VALUE", "");	
				}
			}
			else if(columnAlias.equalsIgnoreCase("checkbox_column1")) {			
				// For checkbox_column1 only exports are touched; outside exports the parent's
				// rendered value stays.
				if(isExport !=null) {					
					columnProperties.put("VALUE", "");
				}
			}
			else if(I18N.getMsg("dc.common.COMP_NAME").equalsIgnoreCase(displayName) || I18N.getMsg("dc.common.COMPUTER").equalsIgnoreCase(displayName)) {
				String resID = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
				// The default link targets the inventory summary page; PMP requests switch to the
				// patch-management summary, so resource 42 gives
				// /webclient#/patch-mgmt/systems/42/system-summary.
				String url = "/webclient#/uems/inventory/computers/"+resID+"/summary?";
				if(isPMP) {
					url = "/webclient#/patch-mgmt/systems/"+resID+"/system-summary";
				}
				if(isExport == null){
					// The name is escaped before it goes into HTML so markup characters in a
					// computer name show as text; exports skip this block and keep the parent's
					// value.
					compName = escapeHtml(compName);
					if(!"ComputersCustomData".equalsIgnoreCase((viewName)) && !"InventoryComputersCustomDataSearch".equalsIgnoreCase((viewName)))
					compName = "<a href=\""+url+"\">"+compName+"</a>";
						columnProperties.put("VALUE", compName);
				} 
				logger.log(Level.INFO, "Computer name : url constructed : "+compName);
				
			}
			else if(I18N.getMsg("dc.common.YEAR_OF_INSTALLATION").equals(displayName)) {
				Integer yearOfInstall = (Integer)tableContext.getAssociatedPropertyValue("InvComputer.YEAR_OF_INSTALLATION");
				// Both null and zero count as unknown, so a stored 0 shows as Not Available rather
				// than a year.
				if(yearOfInstall != null && yearOfInstall.compareTo(0) !=0) { 
				columnProperties.put("VALUE", yearOfInstall);
				}else {
					columnProperties.put("VALUE","Not Available");
				}
				
			}
			else if(I18N.getMsg("desktopcentral.common.Time_Zone").equals(displayName)){
				String offsetValue = (String)tableContext.getAssociatedPropertyValue("Computer.TIMEZONE_OFFSET");
				String timeZone = "--";
				if(offsetValue!=null && !offsetValue.equals("") && !offsetValue.equals("--")){
					// The offset is read as signed minutes: 330 gives GMT+5:30, -90 gives
					// GMT-1:30, and minutes are not zero-padded, so 5 gives GMT+0:5. A non-numeric
					// string throws and the catch blanks the cell.
					Integer offset = Integer.parseInt(offsetValue);
					timeZone = "GMT";
					if (offset >= 0) { 
						timeZone=timeZone+"+"; 
					} else {
						timeZone=timeZone+"-";
					}
					String hours = String.valueOf(Math.abs(offset / 60)); 
					String minutes = String.valueOf(Math.abs(offset % 60));
					
					timeZone=timeZone+hours+":"+minutes;
				}
				columnProperties.put("VALUE",timeZone);
			}
		}catch(Exception ex) {
			logger.log(Level.WARNING,"Inventory Management : Exception occured while rendering cell value for inventory computers view ");
			ex.printStackTrace();
			// The map is fetched again because the one from the try block is out of scope here.
			HashMap columnProperties 	= (HashMap) tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "");
		}

	}
	
	/**
	 * Replaces the five HTML special characters, so "a&b" becomes "a&amp;b". Null input returns
	 * null.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()) {
			switch(c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returning false drops the column from output: the checkbox column and icons_column1 are
	 * skipped in exports, and the OU name column is skipped whenever the installation is MSP,
	 * export or not. Other columns fall through to the parent's check.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx 				= (ViewContext)	tableContext.getViewContext();
		HttpServletRequest request 	= (HttpServletRequest) viewCtx.getRequest(); 
		String displyColumn 		= (String) tableContext.getDisplayName();
		String isExport 			= request.getParameter("isExport");
		if(isExport != null && displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN"))){
			return false;
		}
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		if(isMSP && displyColumn.equalsIgnoreCase(I18N.getMsg("xml.report.OU_Name"))) {
			return false;
		}
		
		String columnAlias = tableContext.getPropertyName();
		if(isExport != null && columnAlias.equalsIgnoreCase("icons_column1")){
			return false;
		}
		
		
		
		return super.checkIfColumnRendererable(tableContext);
	}
	
}
