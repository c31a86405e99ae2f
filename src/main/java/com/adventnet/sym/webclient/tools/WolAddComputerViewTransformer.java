/*
 * Adjusts how a wake-on-LAN computer table renders. The header pass blanks the labels of the
 * checkbox and action columns. The cell pass blanks those columns' cells and removes every cell's
 * link. It also redraws name cells with an action widget when the request has no isExport
 * parameter. A last check decides whether the checkbox and resource-id columns appear at all,
 * based on the export flag and the user's roles. Each render method runs the superclass first and
 * then overwrites entries in the shared rendered-attributes map, so its changes win over the base
 * output.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WolAddComputerViewTransformer extends ToolsTransformer {

	private static Logger out = Logger.getLogger("WakeonLanLogger");
	
   @Override
   public void renderHeader(TransformerContext tableContext)
    {
   	   // The superclass must fill the attribute map first; the puts below overwrite its VALUE
   	   // entry rather than being overwritten by it.
   	   super.renderHeader(tableContext);
	   java.util.HashMap headerProperties = tableContext.getRenderedAttributes();
	   String uniqueId = tableContext.getViewContext().getUniqueId();
	   ViewContext viewCtx = tableContext.getViewContext();
	   HttpServletRequest request = viewCtx.getRequest();
	   String displayName=tableContext.getDisplayName();
	   String isExport=request.getParameter("isExport");
	   // The null check must come first so equalsIgnoreCase is never called on a missing
	   // parameter. The action header is blanked only when the WOLAddComputers view is exported.
	   if(isExport!=null && uniqueId.equalsIgnoreCase("WOLAddComputers") && isExport.equalsIgnoreCase("true") && displayName.equals(I18N.getMsg("dc.common.ACTION"))){
		   	headerProperties.put("VALUE","");
	   }
	   String checkbox = tableContext.getDisplayName();
	   // Unlike the action header, the checkbox header is blanked on every request, exported or
	   // not.
	   if(checkbox.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN")))
	   {
		   headerProperties.put("VALUE","");
	   }
    }
    	
	@Override
	public void renderCell(TransformerContext tableContext)
    { 
		String viewName = tableContext.getViewContext().getUniqueId();
		// Any exception, including a wrong-typed cast below, is only logged with the view id. The
		// cell keeps whatever attributes were set before the failure.
		try{
	    	super.renderCell(tableContext);
	    	ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
	    	java.util.HashMap columnProperties = tableContext.getRenderedAttributes();
	    	String displyColumn=tableContext.getDisplayName();
	    	String columnalias = tableContext.getPropertyName();
	    	// Every column loses its LINK here; name cells get their clickable content from
	    	// SYMClientUtil further down instead.
	    	columnProperties.remove("LINK");
	    	// Columns are matched by localized display name, so a change to these I18N messages
	    	// changes which columns get blanked.
	    	if( I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn) || I18N.getMsg("dc.common.ACTION").equals(displyColumn))
	    	{
	    		columnProperties.put("VALUE", "");
	    	}
	    	if(I18N.getMsg("dc.common.MAC_ADDRESS").equals(displyColumn))
	    	{
	    		String macValue = (String) columnProperties.get("VALUE");
	    		if(macValue !=null && !macValue.equals("") && !macValue.equals("--"))
	    		{
	    			columnProperties.put("VALUE", macValue);
	    		}
	    	}
	    	// Name columns match either by one of two localized labels or, whatever the label, by
	    	// the ContainerADObjectRel.NAME property alias.
	    	if( I18N.getMsg("dc.common.NAME").equals(displyColumn) || I18N.getMsg("dc.common.COMP_NAME").equals(displyColumn) || columnalias.equals("ContainerADObjectRel.NAME"))
	        {
	        	String isExport=request.getParameter("isExport");
	          	// Only a completely absent parameter counts as not exporting; isExport=false still
	          	// skips the widget and leaves the plain value.
	          	if(isExport==null)
	          	{
	          		Object data = tableContext.getPropertyValue();
	          		String resource_id = null;
	          		// The resource id comes from the row's associated Resource.RESOURCE_ID value,
	          		// and null is passed on when the row has none.
	          		Long resIdLong = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
	          		resource_id = resIdLong == null ? null : resIdLong.toString();
	          		JSONObject payload = new JSONObject();
	          		SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, resource_id,  payload);
				  }
	        }
	    	if( I18N.getMsg("dc.common.IP_ADDRESS").equals(displyColumn))
	    	{
	    		String ipValue = (String) columnProperties.get("VALUE");
	    		if(ipValue !=null && !ipValue.equals("") && !ipValue.equals("--"))
	    		{
	    			columnProperties.put("VALUE", ipValue);
	    		}
	    	}
	    	if( I18N.getMsg("dc.wol.waketask.broadcast").equals(displyColumn))
	    	{
	    		String subValue = (String) columnProperties.get("VALUE");
	    		if(subValue !=null && !subValue.equals("") && !subValue.equals("--"))
	    		{
	    			columnProperties.put("VALUE", subValue);
	    		}
	    	}
	    	if( I18N.getMsg("dc.common.SUBNET_MASK").equals(displyColumn))
	    	{
	    		String subValue = (String) columnProperties.get("VALUE");
	    		if(subValue !=null && !subValue.equals("") && !subValue.equals("--"))
	    		{
	    			columnProperties.put("VALUE", subValue);
	    		}
	    	}
		}catch(Exception e)
		{
			out.log(Level.WARNING,"Wol Exception while generating view : "+viewName,e);
		}
    }
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext vc = tableContext.getViewContext();
    	HttpServletRequest request = vc.getRequest();
    	String columnalias = tableContext.getPropertyName();
    	String isExport=request.getParameter("isExport");
    	// The checkbox column is hidden only when isExport equals "true" ignoring case. For
    	// example, "TRUE" hides it, while "no" or a missing parameter shows it.
    	if (columnalias.equalsIgnoreCase("checkbox")) {
    		if(isExport==null || !isExport.equalsIgnoreCase("true")){
    			return true;
    		}
    		else{
    			return false;
    		}
    	}
    	else if(columnalias.equalsIgnoreCase("WakeOnNowResource.RESOURCE_ID")){
    		// The resource-id column appears only if the user holds at least one of these seven
    		// roles.
    		return request.isUserInRole("Tools_Write") || request.isUserInRole("Tools_Common_Write") || request.isUserInRole("Tools_Admin") || request.isUserInRole("Tools_Common_Admin") || request.isUserInRole("CA_Write") || request.isUserInRole("Tools_PM_Admin") || request.isUserInRole("Tools_PM_Write");
    	}
		// Every other column falls through to the parent's rule.
		return super.checkIfColumnRendererable(tableContext);
	}
}
