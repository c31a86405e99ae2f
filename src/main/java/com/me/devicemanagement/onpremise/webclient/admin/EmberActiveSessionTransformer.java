/*
 * Fills cells of an active-session table for an Ember client, adding to the default rendering for
 * three columns picked by property name. The Action column gets a JSON payload saying whether the
 * row is the viewer's own session, with the session id for other sessions outside demo mode. The
 * host column shows the client address, masked in demo mode. The Duration column shows elapsed
 * time for closed sessions and a localized Active label otherwise.
 */
package com.me.devicemanagement.onpremise.webclient.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EmberActiveSessionTransformer extends DefaultTransformer {

	@Override
	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);
	}

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The default rendering runs first, so the attributes map read next already holds its
		// output and the puts below overwrite or add to it.
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String DisplayColumn = tableContext.getPropertyName();
		String ResultVal = "";
		ViewContext viewContext = tableContext.getViewContext();

		if (DisplayColumn.equalsIgnoreCase("Action")) {
			String DemoMode = String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode());
			HttpServletRequest request = viewContext.getRequest();
			Credential credential = (Credential) WebclientAPIFactoryProvider.getSessionAPI()
					.getSessionAttribute(request, "com.adventnet.authentication.Credential");
			// Long.equals below compares values, so boxed ids from the credential and the row
			// match even when they are different objects.
			Long currentSession = (Long) credential.getSessionId();
			Long sessionId = Long
					.parseLong(tableContext.getAssociatedPropertyValue("AaaAccSession.SESSION_ID").toString());
			JSONObject payLoad = new JSONObject();
			if (sessionId.equals(currentSession)) {
				payLoad.put("currentSession", Boolean.TRUE);
			} else if (!DemoMode.equalsIgnoreCase("true")) {
				payLoad.put("currentSession", Boolean.FALSE);
				payLoad.put("sessionID", sessionId);
			}
			columnProperties.put("PAYLOAD", payLoad);
		}
		if (DisplayColumn.equalsIgnoreCase("AaaAccSession.USER_HOST")) {
			String location = tableContext.getAssociatedPropertyValue("AaaAccSession.USER_HOST").toString();
			boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
			if (isDemoMode) {
				ResultVal = "xxx.xxx.xxx.xxx";
			} else {
				String colon = ":";
				String one = "1";
				// the IPv6 loopback address is shown as the IPv4 loopback address
				if (location.equalsIgnoreCase(colon.concat(colon).concat(one))) {
					String ipWorkAround = "127";
					String ipWorkAround1 = ".0";
					ResultVal = ipWorkAround.concat(ipWorkAround1).concat(ipWorkAround1).concat(".1");
				} else {
					ResultVal = location;
				}
			}
			columnProperties.put("VALUE", ResultVal);
		}
		if (DisplayColumn.equalsIgnoreCase("Duration")) {
			StringBuilder Duration = new StringBuilder();
			StringBuilder temp = new StringBuilder();
			Long openTime = Long.parseLong(tableContext.getAssociatedPropertyValue(
					"AaaAccSession.OPENTIME").toString());
			Long closeTime = Long.parseLong(tableContext.getAssociatedPropertyValue(
					"AaaAccSession.CLOSETIME").toString());
			ResultVal = I18N.getMsg("dc.common.Active");
			// A close time of zero or less means the session is still open, so the Active label is
			// kept.
			if (closeTime > 0) {
				Long diff = new Date(closeTime).getTime() - new Date(openTime).getTime();
				// Example: a diff of 90061000 ms gives 1 sec, 1 min, 1 hr and 1 day, since each
				// unit is taken modulo the next larger one.
				Long sec = (diff / 1000L) % 60L;
				Long mins = (diff / (1000L * 60L)) % 60L;
				Long hrs = (diff / (1000L * 60L * 60L)) % 24L;
				Long days = diff / (1000L * 60L * 60L * 24L);
				// Each unit is appended only when positive, so a diff under one second yields an
				// empty string.
				temp.append(days > 0 ? Duration.append(days).append(" days").append(" ") : "");
				temp.append(hrs > 0 ? Duration.append(hrs).append(" hrs").append(" ") : "");
				temp.append(mins > 0 ? Duration.append(mins).append(" min ").append(" ") : "");
				temp.append(sec > 0 ? Duration.append(sec).append(" sec") : "");
				ResultVal = Duration.toString();
			}
			columnProperties.put("VALUE", ResultVal);
		}
	}
}
