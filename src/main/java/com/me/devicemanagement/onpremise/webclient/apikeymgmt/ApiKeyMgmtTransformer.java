/*
 * Renders cells of an API-key table. It hides the Action column on export, turns status and
 * scope-group ids into localized labels, masks each credential using the request attribute
 * API_KEY_MAP, and builds a JSON payload of allowed actions. Each column is matched by its alias
 * ignoring case, and writes VALUE and/or PAYLOAD into the cell's rendered attributes. The key map
 * must already be on the request when cells render; ApiKeyMgmtViewController.postModelFetch puts
 * it there. Any exception while rendering a cell is logged, and the cell keeps only what was set
 * before the failure.
 */
package com.me.devicemanagement.onpremise.webclient.apikeymgmt;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.akm.onpremise.AKMConstants;
import com.me.akm.onpremise.AKMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyActionsModel;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ApiKeyMgmtTransformer extends DefaultTransformer {
	private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

	/**
	 * Returns false for the Action column only when the isExport parameter equals "true" in any
	 * case, so exports leave out the action data; every other column falls back to the default
	 * check.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {

		String columnalias = tableContext.getPropertyName();
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExportStr = request.getParameter("isExport");
		boolean isExport = isExportStr != null && isExportStr.equalsIgnoreCase("true") ? true : false;
		if (columnalias.equalsIgnoreCase("Action") && isExport) {
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}


	@Override
	public void renderCell(TransformerContext tablecontext) {

		try {
			LOGGER.log(Level.FINE, "Entered ApiKeyMgmtTransformer renderCell");
			HttpServletRequest request;
			ViewContext viewcontext;
			viewcontext = tablecontext.getViewContext();
			request = viewcontext.getRequest();
			HashMap<String, Object> columnProperties = tablecontext.getRenderedAttributes();
			String columnalais = tablecontext.getPropertyName();
			if (columnalais.equalsIgnoreCase("APICredentials.STATUS")) {
				// The property value must be an Integer to unbox; a null or other type throws, and
				// the catch below logs it with no VALUE set.
				int statusId = (int) tablecontext.getPropertyValue();
				String messageKey = "--";
				int statusCode= -1;
				AKMConstants.Status apiKeyStatus = AKMConstants.Status.getStatus(statusId);
				Long validUpto = (Long) tablecontext.getAssociatedPropertyValue("APICredentialProperties.VALID_UPTO");
				// requireNonNull turns a null status into an exception that the catch logs. Any
				// status other than ACTIVE or INACTIVE, such as EXPIRED, keeps the key "--" and
				// code -1.
				switch (Objects.requireNonNull(apiKeyStatus)) {
					case ACTIVE:
						messageKey = "ems.user.apikey.status_active";
						statusCode = AKMConstants.Status.ACTIVE.getValue();
						// A stored ACTIVE key whose VALID_UPTO has passed is shown as expired with
						// EXPIRED's code, though the stored status stays ACTIVE.
						if (AKMUtil.isAPIKeyExpired(validUpto)) {
							messageKey = "ems.user.apikey.status_expired";
							statusCode = AKMConstants.Status.EXPIRED.getValue();
						}
						break;
					case INACTIVE:
						messageKey = "ems.user.apikey.status_inactive";
						statusCode = AKMConstants.Status.INACTIVE.getValue();
						break;
				}
				String message = I18N.getMsg(messageKey);
				columnProperties.put("VALUE", message);

				// The payload carries both the label and the numeric code. For example, an active
				// key past VALID_UPTO gives the expired label together with EXPIRED's value.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("apiKeyStatus", message);
				jsonObject.put("apiKeyStatusCode", statusCode);
				columnProperties.put("PAYLOAD", jsonObject);
			}
			if (columnalais.equalsIgnoreCase("APIScopeGroup.SCOPEGROUP_TYPE")) {
				int scopeGroupTypeId = (int) tablecontext.getPropertyValue();
				String messageKey = "--";
				ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(scopeGroupTypeId);
				// Scope groups not listed keep the "--" key, and a null scope group makes the
				// switch throw, which the catch logs.
				switch (scopeGroup) {
					case SPLUNK:
					case SDP_AUTOMATIC:
					case USER_AUTOMATIC:
					case MOBILE_APPS_AUTOMATIC:
						messageKey = "ems.user.apikey.key_type_automatic";
						break;
					case SDP_MANUAL:
					case ANALYTIC_PLUS_MANUAL:
					case CUSTOM_INTEGRATION:
						messageKey = "ems.user.apikey.key_type_manual";
						break;
				}
				columnProperties.put("VALUE", I18N.getMsg(messageKey));
			}
			if (columnalais.equalsIgnoreCase("APICredentials.API_CREDENTIAL_ID")) {

				String value = "--";
				// The map goes from credential id to the raw key and is looked up with this cell's
				// value, so a missing map or unknown id shows "--".
				HashMap<Long, String> hashMap = (HashMap<Long, String>) tablecontext.getViewContext().getRequest().getAttribute("API_KEY_MAP");
				if (hashMap != null && hashMap.containsKey(tablecontext.getPropertyValue())) {
					value = hashMap.get(tablecontext.getPropertyValue());
					if (value != null) {
						// Only a masked form of the key reaches the cell; a null entry in the map
						// leaves VALUE null.
						value = APIKeyMgmtUtil.maskPartialValue(value);
					}
				}
				columnProperties.put("VALUE", value);
			}

			if (columnalais.equalsIgnoreCase("Action")) {
				// Properties rejects null values, so if any of these associated values is null the
				// put throws and the cell gets no PAYLOAD.
				Properties properties = new Properties();
				properties.put("LOGIN_ID", tablecontext.getAssociatedPropertyValue("APICredentialLoginRel.LOGIN_ID"));
				properties.put("TYPE", tablecontext.getAssociatedPropertyValue("IntegrationDetails.TYPE"));
				properties.put("SCOPEGROUP_TYPE", tablecontext.getAssociatedPropertyValue("APIScopeGroup.SCOPEGROUP_TYPE"));
				properties.put("STATUS", tablecontext.getAssociatedPropertyValue("APICredentials.STATUS"));
				properties.put("VALID_UPTO", tablecontext.getAssociatedPropertyValue("APICredentialProperties.VALID_UPTO"));

				// Allowed actions depend on the current login and on the Common_Write role, which
				// is treated as admin here.
				Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				boolean isAdmin = request.isUserInRole("Common_Write");
				ApiKeyActionsModel apiKeyActionsModel = APIKeyMgmtUtil.getAPIKeyActionDetails(loginId, properties, isAdmin);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("isModify", apiKeyActionsModel.isModify());
				jsonObject.put("isRegenerate", apiKeyActionsModel.isRegenerate());
				jsonObject.put("isInActive", apiKeyActionsModel.isInActive());
				jsonObject.put("isDelete", apiKeyActionsModel.isDelete());
				columnProperties.put("PAYLOAD", jsonObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ApiKeyMgmtTransformer :: Exception while rendering cell value in ApiKeyMgmt transformer for - {0} :: {1}",
					new Object[] {tablecontext.getPropertyName(), e});
		}
	}
}
