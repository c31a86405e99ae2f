/*
 * Adjusts user-administration table cells after the parent has rendered them. For LastLogonTime,
 * it looks up the row's first name in a request-scoped map of logon times and formats the time, or
 * shows "--" when there is none. The domain column shows "Local" in place of "-". Header rendering
 * and the renderability check are passed to the parent unchanged.
 */
package com.adventnet.sym.webclient.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.authentication.EmberUserAdministrationColumnTransformer;

import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class DCUserAdministrationTransformer extends EmberUserAdministrationColumnTransformer {
	@Override
	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String displayColumn = tableContext.getPropertyName();
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest srvRequest = viewContext.getRequest();
		if (displayColumn.equalsIgnoreCase("LastLogonTime")) {
			String value = null;
			// Needs the UserLastLogon attribute to be set on the request before rendering. It is
			// keyed by first name, and each value must be a numeric string, because it is parsed
			// with Long.valueOf.
			Hashtable<String, String> userLogonDetail = (Hashtable) srvRequest.getAttribute("UserLastLogon");
			String userName = (String) tableContext.getAssociatedPropertyValue("AaaUser.FIRST_NAME");
			value = userLogonDetail.get(userName);
			columnProperties.put("VALUE", value == null ? "--" : Utils.getEventTime(Long.valueOf(value)));
		}
		// Matched case-sensitively, unlike LastLogonTime. A value of "-" in any case is shown as
		// "Local".
		if (displayColumn.equals("AaaLogin.DOMAINNAME")) {
			String value = columnProperties.get("VALUE").toString();
			columnProperties.put("VALUE", value.equalsIgnoreCase("-") ? "Local" : value);
		}
	}
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		return super.checkIfColumnRendererable(tableContext);
	}
}
