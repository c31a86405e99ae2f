/*
 * Adjusts how cells of the USB policy report tables are rendered, on top of the role-checking base
 * transformer. For the resource name and domain columns in the computer, user and user-to-computer
 * views, it replaces the rendered VALUE with the associated row value. Any failure while doing so
 * renders the cell as "--".
 */
package com.adventnet.sym.webclient.usb;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class USBPolicyReportTransformer extends RolecheckerTransformer {

	private static Logger logger = Logger.getLogger("USBReportLogger");
	
	@Override
	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);
		String uniqueId=tableContext.getViewContext().getUniqueId();
		ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		String isExport = request.getParameter("isExport");
		logger.log(Level.FINE, "Finished Executing usb summary report .renderHeader()");
	}
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HashMap  columnProperties=tableContext.getRenderedAttributes();
			Object columnValue = tableContext.getPropertyValue();
			String columnalais=tableContext.getPropertyName();
			String uniqueId=tableContext.getViewContext().getUniqueId();
			String functionToCall=null;
			Long resId = (Long)tableContext.getAssociatedPropertyValue("ResourceUSBDeviceDetails.RESOURCE_ID");
			// In the computer view only Resource.NAME is overridden; its rendered VALUE becomes
			// the plain resource name from the row.
			if (columnalais.equals("Resource.NAME") && uniqueId.equalsIgnoreCase("ComputerUSBPolicyReportView")) {
				columnValue = "";
				String resourceName = tableContext.getAssociatedPropertyValue("Resource.NAME").toString();
				columnProperties.put("VALUE", resourceName);
			}
			if(uniqueId.equalsIgnoreCase("UserUSBPolicyReportView") || uniqueId.equalsIgnoreCase("UserListOfComputerView")){
				if(columnalais.equals("Resource.NAME"))
				{
					columnProperties.put("VALUE", tableContext.getAssociatedPropertyValue("Resource.NAME").toString());
				}
				if(columnalais.equals("Resource.DOMAIN_NETBIOS_NAME"))
				{
					// Reads the domain under the unprefixed key DOMAIN_NETBIOS_NAME, unlike the
					// Resource.NAME lookup above.
					columnProperties.put("VALUE", tableContext.getAssociatedPropertyValue("DOMAIN_NETBIOS_NAME").toString());
				}

			}
		}catch (Exception ex) {
			// A null associated value or a resource ID that is not a Long ends up here, and the
			// cell shows "--" instead of failing the table.
			logger.log(Level.WARNING,"Exception occured while rendering cell value for usb summary report columns ",ex);
			HashMap  columnProperties=tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}

}
