/*
 * Customizes how the vulnerability and patch system report tables render their column headers and
 * cells, and decides which columns are shown. renderHeader puts the configured EOL day count into
 * two tooltip texts of a column's configuration. renderCell first lets the parent transformer
 * render, then matches the column's localized display name against I18N messages and rewrites
 * entries of the rendered attribute map (VALUE, PAYLOAD, CSS, ICON, ACTUAL_VALUE), mostly building
 * JSON payloads of navigation params for clickable counts. Request parameters, request and session
 * attributes and the view's unique id decide which branches apply and whether links are built.
 * checkIfColumnRendererable hides the checkbox column in some cases and shows the customer name
 * column only in MSP setups.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.patch.PatchTransformUtil;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.dc.vulnerability.core.factory.SMPAPIFactoryProvider;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The column branches in renderCell are independent if blocks, not an else chain. A cell whose
 * display name matches more than one branch therefore keeps whatever the last matching branch
 * wrote.
 */
public class VulSystemViewColumnTransformer extends NewViewRolecheckerTransformer
{
    /**
     * One logger is shared by all instances. The FINE messages mark entry to and exit from the
     * render methods.
     */
    static final Logger out = Logger.getLogger(VulSystemViewColumnTransformer.class.getName());

	/**
	 * Each instance has its own provider. Only its vulnerability API is used, to form resource
	 * URLs from patch counts in the VMP-product branches of renderCell.
	 */
	private final SMPAPIFactoryProvider smpapiFactoryProvider = new SMPAPIFactoryProvider();

	/**
	 * Runs the parent header rendering. Then, only for the three listed views, it rewrites the
	 * PROPERTIES text of the column config row so that the near-EOL and beyond-EOL tooltip keys
	 * become localized messages formatted with the EOL day setting. For example, with a setting of
	 * 30 days, the literal key vmp.vuln.near_eol_SW_toolTip inside PROPERTIES is replaced by that
	 * message with 30 as its argument.
	 */
	public void renderHeader(TransformerContext tableContext)
    { 
        out.log(Level.FINE, "Entered into VulSystemViewColumnTransformer.renderHeader()");
		// The parent's header rendering runs before the PROPERTIES edit below, so the parent sees
		// the unmodified config row on this call.
		super.renderHeader(tableContext);
		ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
		String isExport = request.getParameter("isExport");
		HashMap attribute = tableContext.getRenderedAttributes();
		String displayName = tableContext.getDisplayName();
		String viewName = tableContext.getViewContext().getUniqueId();
		// The EOL day setting is fetched on every header call, even for columns that end up not
		// being rewritten.
		int numberOfDays = VulUtil.getInstance().getEOLDaysSettings();
		Row row = tableContext.getColumnConfigRow();
		// The header text must contain the tooltip key as a literal substring. String.replace
		// leaves the text unchanged when the key is absent, and the row is still rewritten with
		// that same text.
		String header = (String)row.getOriginalValue("PROPERTIES");
		if((viewName != null && viewName.equalsIgnoreCase("systemPMViewTable")) || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.equalsIgnoreCase("riskySoftwareSystemView"))
		{
			// Columns are identified by their localized display name. The match therefore relies
			// on the display name having been produced with the same locale as this I18N lookup.
			if(I18N.getMsg("vmp.vuln.near_eol_SW").equals(displayName))
			{
				header = header.replace("vmp.vuln.near_eol_SW_toolTip",I18N.getMsg("vmp.vuln.near_eol_SW_toolTip",new Object[]{numberOfDays}));
				// Writes the substituted text back into the column config row.
				row.set("PROPERTIES",header);
			}
			else if(I18N.getMsg("vmp.vuln.greater_eol_SW").equals(displayName))
			{
				header = header.replace("vmp.vuln.greater_eol_SW_toolTip",I18N.getMsg("vmp.vuln.greater_eol_SW_toolTip",new Object[]{numberOfDays}));
				row.set("PROPERTIES",header);
			}
		}
		out.log(Level.FINE, "Finished Executing VulSystemViewColumnTransformer.renderHeader()");

    }

	/**
	 * Renders one cell. After the parent's rendering, it gathers request context, resolves the
	 * row's resource id and then goes through a sequence of column-specific branches keyed on the
	 * localized display name. Most branches replace VALUE with a count or label and set PAYLOAD to
	 * a JSON object whose params (resourceId, selectedTab, STATUS, patchType, severity and others)
	 * are read by the client. Any exception anywhere in the method, including one from the parent
	 * call, is caught, and the cell then shows '--'.
	 */
	public void renderCell(TransformerContext tableContext)
    {
        out.log(Level.FINE, "Entered into VulSystemViewColumnTransformer.renderCell()");
		try
		{
			// The parent renders first so that the branches below overwrite its attributes rather
			// than being overwritten. The shutdown remarks branch also reads the VALUE the parent
			// left in the map.
			super.renderCell(tableContext);
			ViewContext viewCtx = tableContext.getViewContext();
			HttpServletRequest request = viewCtx.getRequest();
			// Both ids come straight from the request. They are only copied into payloads for the
			// misconfiguration and web hardening columns.
			String hardeningId = request.getParameter("hardeningId");
			String misconfigId = request.getParameter("misconfigId");

			// Product and feature flags are resolved from the request once per cell.
			boolean isVMPProduct = TransformerUtils.isVMPProduct(request);
			boolean isVulnerabilityEnabled = TransformerUtils.isVulnerabilityEnabled(request);
			boolean isPMP = TransformerUtils.isPMP(request);

			Object data = tableContext.getPropertyValue();
			// This map is the shared output of the method: every branch writes its result into it.
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String displyColumn = tableContext.getDisplayName();
			String viewName = tableContext.getViewContext().getUniqueId();
			String resourceId = null;
			PatchTransformUtil patchTransformUtil = PatchTransformUtil.getInstance();
			// Takes the first non-null of four possible aliases, checked in this order, so a row
			// that carries several of them uses the ManagedComputer id. If none is present,
			// resourceId stays null, and the branches that call Long.parseLong on it then throw
			// into the outer catch.
			if (tableContext.getAssociatedPropertyValue("ManagedComputer.RESOURCE_ID") != null) {
				resourceId = tableContext.getAssociatedPropertyValue("ManagedComputer.RESOURCE_ID").toString();
			} else if (tableContext.getAssociatedPropertyValue("r.RESOURCE_ID") != null) {
				resourceId = tableContext.getAssociatedPropertyValue("r.RESOURCE_ID").toString();
			} else if (tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID") != null) {
				resourceId = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
			} else if (tableContext.getAssociatedPropertyValue("ResourceToMSSoftware.RESOURCE_ID") != null) {
				resourceId = tableContext.getAssociatedPropertyValue("ResourceToMSSoftware.RESOURCE_ID").toString();
			}

			// The scan status id is used only to colour the last scan status column at the end of
			// the method.
			Integer scanStatusId = null;
			if (tableContext.getAssociatedPropertyValue("PatchClientScanStatus.SCAN_STATUS_ID") != null) {
				scanStatusId = (Integer)tableContext.getAssociatedPropertyValue("PatchClientScanStatus.SCAN_STATUS_ID");
			}

			// selectedTab comes from the session attribute first. The request attribute is a
			// fallback only when that value is null. getSession() with no argument creates a
			// session when none exists.
			String selectedTab = "";
			if (request.getSession() != null) {
				selectedTab = (String)request.getSession().getAttribute("selectedTab");
			}
			if (selectedTab == null) {
				selectedTab = (String)request.getAttribute("selectedTab");
			}
			// These two views are always treated as opened from Reports. Since sysTab is never
			// 'Reports', fromVulSystems and selectedTreeElem are never added to params for them.
			if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch")){
				selectedTab = "Reports";
			}
			String isExport = request.getParameter("isExport");
			// Boolean form of the export flag, used only by the severity branch. Other branches
			// test the raw string: some treat any non-null value as export, and others treat only
			// 'true' as export.
			Boolean isexport = (isExport!=null && isExport.equalsIgnoreCase("true"))?true:false;
			String selectedTreeElem = "";
			// A request parameter, when present, overrides the request attribute of the same name.
			if (request.getAttribute("selectedTreeElem") != null) {
				selectedTreeElem = (String)request.getAttribute("selectedTreeElem");
			}
			if (request.getParameter("selectedTreeElem") != null) {
				selectedTreeElem = request.getParameter("selectedTreeElem"); 
			}
			// sysTab is the tab name whose rows get fromVulSystems and selectedTreeElem in their
			// params. PMP uses a different tab name and always reports the scanNetwork tree
			// element, whatever the request said.
			String sysTab = isPMP ? "PatchMgmt_Computer" : "PatchMgmt";
			if (isPMP)
				selectedTreeElem = "scanNetwork";

			// Builds computer name links for the listed views, plus any view whose id starts with
			// 'SS'. Links are built only when isExport is absent or 'false'.
			if (I18N.getMsg("dc.common.COMP_NAME").equals(displyColumn)) 
			{
				if((viewName.equalsIgnoreCase("systemPMHealthViewTable_Healthy") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.equalsIgnoreCase("systemPMHealthViewTable_Vul") || viewName.equalsIgnoreCase("systemPMHealthViewTable_HighVul") || viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("FailedMisconfiguredSystems") || viewName.equalsIgnoreCase("FailedUninstallSystems") || viewName.equalsIgnoreCase("deploymentFailedSystems") || viewName.equalsIgnoreCase("CriticalThreatSystemsView") || viewName.equalsIgnoreCase("riskySoftwareSystemView") || viewName.equalsIgnoreCase("SystemVulnMgmtViewTable") || viewName.equalsIgnoreCase("SysMisconfiguredSystems") || viewName.equalsIgnoreCase("WebServerMisconSystemsView") || viewName.startsWith("SS") || viewName.equalsIgnoreCase("SystemAntivirusReport") || viewName.equalsIgnoreCase("WinDefenderFirewallReport") || viewName.equalsIgnoreCase("TPFirewallReport")) && (isExport == null || isExport.equalsIgnoreCase("false"))) 
				{
					String rename = (String)data;
					// The id here is read as a Long straight from Resource.RESOURCE_ID, not from
					// the resolved resourceId string. The risky software view reads its own alias
					// instead.
					Long resourceID = (Long)tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
					if (viewName.equalsIgnoreCase("riskySoftwareSystemView")) {
						resourceID = (Long)tableContext.getAssociatedPropertyValue("ResourceToMSSoftware.RESOURCE_ID");
					}
					Object obj = tableContext.getPropertyValue();
					JSONObject payload = new JSONObject();
					columnProperties.put("VALUE", rename);
					// The payload object handed to the resource action renderer is the same object
					// that is filled with resourceAction, params and css afterwards and then
					// stored as PAYLOAD.
					SYMClientUtil.renderResourceActionEmber(tableContext,columnProperties,obj, String.valueOf(resourceID),payload);
					JSONObject params = new JSONObject();
					// Only rows reached from the patch systems tab carry fromVulSystems and the
					// tree element in their params.
					if (sysTab.equals(selectedTab)) {
						params.put("fromVulSystems", "true");
						params.put("selectedTreeElem", selectedTreeElem);
					}
					params.put("resourceId", String.valueOf(resourceID));
					params.put("selectedTab", selectedTab);
					payload.put("resourceAction", true);
					payload.put("params", params);
					payload.put("css", "anchor-text");
					columnProperties.put("PAYLOAD", payload);
				}
			}

			if (I18N.getMsg("dc.common.COMP_NAME").equals(displyColumn)) 
			{
				// For these two views, the name carries the computer summary route and ResMCView
				// unless the user has the report role. With the report role, the payload holds
				// only resourceId.
				if((viewName.equalsIgnoreCase("MCDeployedSystemsView") || viewName.equalsIgnoreCase("OpenPortInstanceView")) && (isExport == null || isExport.equalsIgnoreCase("false")))
				{
					String rename = data.toString();
					Long resourceID = (Long)tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
					JSONObject payload = new JSONObject();
					payload.put("resourceId", String.valueOf(resourceID));
					if(!TransformerUtils.isReportRole(viewName, request)){
						payload.put("route", "patch-mgmt.systems.computer.summary");
						payload.put("viewToOpen", "ResMCView");
					}
					columnProperties.put("PAYLOAD", payload);
					columnProperties.put("VALUE", rename);
				}
			}
			// Installed patch count. VALUE is always the raw count. The VMP URL is only computed
			// when there is no export parameter at all and the count is not '0'. When the selected
			// tab is Reports, a backRoute is appended to that URL.
			if (I18N.getMsg("dc.common.INSTALLED_PATCHES").equals(displyColumn)) {
				String installPatch = data.toString();
				String rename = installPatch;
				if (isExport == null && !installPatch.equals("0")) {
					String url = "";

					if (isVMPProduct) {
						Properties additionalProps = new Properties();
						additionalProps.put("STATUS", "Available");
						additionalProps.put("defaultView", "patch/installed-patches");
						// Long.parseLong requires resourceId to be set. A null id throws
						// NumberFormatException here, which the outer catch turns into '--'.
						url = smpapiFactoryProvider.getVulnerabilityAPI().formResourceURLFromCountsForEmber(tableContext, columnProperties, Long.parseLong(resourceId), additionalProps);

						if (selectedTab != null && selectedTab.equals("Reports")) {
							url = url + "&backRoute=reports.predefined";
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Converts an offset in minutes to a GMT label. For example, -330 gives offset/60 = -5
			// and offset%60 = -30, both made absolute, so the result is 'GMT-5:30'. Zero counts as
			// '+'. Minutes are not zero-padded, so 60 yields 'GMT+1:0'. Empty or '--' input stays
			// '--', while null data fails on toString and ends in the outer catch.
			if (I18N.getMsg("desktopcentral.common.Time_Zone").equals(displyColumn)) {
				String offsetValue = data.toString();
				String rename = "--";
				if ((offsetValue != null) && !offsetValue.equals("") && !offsetValue.equals("--")) {
					Integer offset = Integer.parseInt(offsetValue);
					rename = "GMT";
					if (offset >= 0) {
						rename += "+";
					} else {
						rename += "-";
					}
					String hours =  String.valueOf(Math.abs(offset/60));
					String minutes = String.valueOf(Math.abs(offset%60));
					rename += hours+":"+minutes;
				}

				columnProperties.put("VALUE", rename);
			}
			// Follows the installed patches branch, using STATUS Missing and the missing-patches
			// default view for the VMP URL.
			if (I18N.getMsg("dc.common.MISSING_PATCHES").equals(displyColumn)) {
				String missingPatch = data.toString();
				String rename = missingPatch;
				if (isExport == null && !missingPatch.equals("0")) {
					String url = "";

					if (isVMPProduct) {

						Properties additionalProps = new Properties();
						additionalProps.put("STATUS", "Missing");
						additionalProps.put("defaultView", "patch/missing-patches");
						url = smpapiFactoryProvider.getVulnerabilityAPI().formResourceURLFromCountsForEmber(tableContext, columnProperties, Long.parseLong(resourceId), additionalProps);
						if (selectedTab != null && selectedTab.equals("Reports")) {
							url = url + "&backRoute=reports.predefined";
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Null data shows '0'. A non-zero count on screen gets a red payload with patchType 1
			// for the two system views and SS views. Other views only compute the VMP URL and keep
			// the plain count.
			if (I18N.getMsg("dc.patch.xml.Missing_OS_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String missingPatch = data.toString();
					rename = missingPatch;
					if (isExport == null && !missingPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Missing");
							params.put("patchType", "1");
							payload.put("css", "text--red");
							payload.put("params", params);
							columnProperties.put("PAYLOAD", payload);
						} else {
							if (isVMPProduct) {
								String url = "";

								Properties additionalProps = new Properties();
								additionalProps.put("STATUS", "Missing");
								additionalProps.put("patchType", "1");
								additionalProps.put("defaultView", "patch/missing-patches");
								url = smpapiFactoryProvider.getVulnerabilityAPI().formResourceURLFromCountsForEmber(tableContext, columnProperties, Long.parseLong(resourceId), additionalProps);

								if (selectedTab != null && selectedTab.equals("Reports")) {
									url = url + "&backRoute=reports.predefined";
								}
							}
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Maps severity columns to codes: CRITICAL 4, IMPORTANT 3, MODERATE 2, LOW 1. The
			// severity code always goes into params. resourceId, STATUS, tab information and the
			// red css are added only for a non-zero count. The branch is skipped entirely on
			// export ('true') or when data is null.
			if((I18N.getMsg("dc.common.CRITICAL").equals(displyColumn)|| I18N.getMsg("dc.common.IMPORTANT").equals(displyColumn)|| I18N.getMsg("dc.common.MODERATE").equals(displyColumn)|| I18N.getMsg("dc.common.LOW").equals(displyColumn)) && !isexport && data != null) {
				JSONObject params= new JSONObject();
				JSONObject payload = new JSONObject();				
				String severity = "0";
				if (I18N.getMsg("dc.common.CRITICAL").equals(displyColumn)) severity = "4";
				else if (I18N.getMsg("dc.common.IMPORTANT").equals(displyColumn)) severity = "3";
				else if (I18N.getMsg("dc.common.MODERATE").equals(displyColumn)) severity = "2";
				else if (I18N.getMsg("dc.common.LOW").equals(displyColumn)) severity = "1";
				params.put("severity", severity);
				String missingCount = data.toString();
				if (!missingCount.equals("0")) {
					params.put("resourceId", resourceId);
					params.put("STATUS", "Missing");
					params.put("selectedTab", selectedTab);
					params.put("patchType", "0");

					// The three health summary views also flag fromHealthSummary in params.
					if(viewName.equalsIgnoreCase("systemPMHealthViewTable_Healthy") || viewName.equalsIgnoreCase("systemPMHealthViewTable_Vul") || viewName.equalsIgnoreCase("systemPMHealthViewTable_HighVul"))
						params.put("fromHealthSummary", "true");

					if (sysTab.equals(selectedTab)) {
						params.put("fromVulSystems", "true");
						params.put("selectedTreeElem", selectedTreeElem);
					}

					// An approveStatus request attribute is forwarded into params unless it is
					// empty or the view is systemPMViewTable.
					String appStatus = (String)request.getAttribute("approveStatus");
					if (appStatus != null && !appStatus.isEmpty() && !viewName.equalsIgnoreCase("systemPMViewTable")) {
						params.put("approveStatus", appStatus);
					}					
					columnProperties.put("VALUE", missingCount);
					payload.put("css", "text--red");
				}
				payload.put("params", params);
				// VALUE and PAYLOAD are set for zero counts too, so a zero cell still carries a
				// payload whose params hold only severity.
				columnProperties.put("VALUE", missingCount);
				columnProperties.put("PAYLOAD",payload);
			}

			// Same structure as the missing OS branch, but with patchType 2.
			if (I18N.getMsg("dc.patch.xml.Missing_TP_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String missingPatch = data.toString();
					rename = missingPatch;
					if (isExport == null  && !missingPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Missing");
							params.put("patchType", "2");
							payload.put("params", params);
							payload.put("css", "text--red");
							columnProperties.put("PAYLOAD", payload);
						} else {
							if (isVMPProduct) {
								String url = "";
								Properties additionalProps = new Properties();
								additionalProps.put("STATUS", "Missing");
								additionalProps.put("patchType", "2");
								additionalProps.put("defaultView", "patch/missing-patches");
								url = smpapiFactoryProvider.getVulnerabilityAPI().formResourceURLFromCountsForEmber(tableContext, columnProperties, Long.parseLong(resourceId), additionalProps);
								if (selectedTab != null && selectedTab.equals("Reports")) {
									url = url + "&backRoute=reports.predefined";
								}
							}
						}
					}
				}
				columnProperties.put("VALUE", rename);

			}

			// Uses patchType 3. Only the two system views and SS views get a payload; other views
			// keep just the count, with no VMP fallback.
			if (I18N.getMsg("dc.patch.xml.Missing_Driver_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String missingPatch = data.toString();
					rename = missingPatch;
					if (isExport == null && !missingPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							String url = "/webclient#/uems/patch-mgmt/systems/" + resourceId	+ "/system-summary?patchType=3";

							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Missing");
							params.put("patchType", "3");
							payload.put("css", "text--red");
							payload.put("params", params);
							columnProperties.put("PAYLOAD", payload);
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Uses patchType 4. The payload is built only for the two system views and SS views,
			// exactly as in the driver branch.
			if (I18N.getMsg("dc.patch.xml.Missing_Bios_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String missingPatch = data.toString();
					rename = missingPatch;
					if (isExport == null && !missingPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							String url = "/webclient#/uems/patch-mgmt/systems/" + resourceId	+ "/system-summary?patchType=4";

							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Missing");
							params.put("patchType", "4");
							payload.put("params", params);
							payload.put("css", "text--red");
							columnProperties.put("PAYLOAD", payload);
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Uses STATUS Installed with patchType 1 and no red css. The VMP fallback for other
			// views asks for STATUS Available and the installed-patches view.
			if (I18N.getMsg("dc.patch.xml.Installed_OS_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String installPatch = data.toString();
					rename = installPatch;
					if (isExport == null && !installPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch")  || viewName.startsWith("SS")) {
							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Installed");
							params.put("patchType", "1");
							payload.put("params", params);
							columnProperties.put("PAYLOAD", payload);
						} else {
							if (isVMPProduct) {
								String url = "";
								Properties additionalProps = new Properties();
								additionalProps.put("STATUS", "Available");
								additionalProps.put("patchType", "1");
								additionalProps.put("defaultView", "patch/installed-patches");
								url = smpapiFactoryProvider.getVulnerabilityAPI().formResourceURLFromCountsForEmber(tableContext, columnProperties, Long.parseLong(resourceId), additionalProps);
								if (selectedTab != null && selectedTab.equals("Reports")) {
									url = url + "&backRoute=reports.predefined";
								}
							}
						}
					}
				}
				columnProperties.put("VALUE",rename);
			}

			// Same as the installed OS branch, but with patchType 2.
			if (I18N.getMsg("dc.patch.xml.Installed_TP_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String installPatch = data.toString();
					rename = installPatch;
					if (isExport == null && !installPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Installed");
							params.put("patchType", "2");
							payload.put("params", params);
							columnProperties.put("PAYLOAD", payload);
						} else {
							if (isVMPProduct) {
								String url = "";
								Properties additionalProps = new Properties();
								additionalProps.put("STATUS", "Available");
								additionalProps.put("patchType", "2");
								additionalProps.put("defaultView", "patch/installed-patches");
								url = smpapiFactoryProvider.getVulnerabilityAPI().formResourceURLFromCountsForEmber(tableContext, columnProperties, Long.parseLong(resourceId), additionalProps);
								if (selectedTab != null && selectedTab.equals("Reports")) {
									url = url + "&backRoute=reports.predefined";
								} 
							}
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Uses patchType 3. Views other than the two system views and SS views keep only the
			// count.
			if (I18N.getMsg("dc.patch.xml.Installed_Driver_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String installPatch = data.toString();
					rename = installPatch;
					if (isExport == null && !installPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Installed");
							params.put("patchType", "3");
							payload.put("params", params);
							columnProperties.put("PAYLOAD", payload);
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Uses patchType 4. Views other than the two system views and SS views keep only the
			// count.
			if (I18N.getMsg("dc.patch.xml.Installed_Bios_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String installPatch = data.toString();
					rename = installPatch;
					if (isExport == null && !installPatch.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Installed");
							params.put("patchType", "4");
							payload.put("params", params);
							columnProperties.put("PAYLOAD", payload);
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// Null data counts as 0, which shows not scanned. Values 1 and 2 pick healthy and
			// vulnerable, and every other value, including negatives, shows highly vulnerable. A
			// non-Integer value throws ClassCastException into the outer catch.
			if (I18N.getMsg("dc.patch.xml.Health").equals(displyColumn)) {
				int status = 0;
				String value = "";
				if (data != null) {
					status = (Integer) data;
				}
				if (status == 0) {
					value = I18N.getMsg("dc.rep.vulTransformer.not_scanned");
				} else if (status == 1) {
					value = I18N.getMsg("dc.common.HEALTHY");
				} else if (status == 2) {
					value = I18N.getMsg("dc.common.VULNERABLE");
				} else {
					value = I18N.getMsg("dc.common.HIGHLY_VULNERABLE");
				}
				columnProperties.put("VALUE", value);
			}

			if (I18N.getMsg("dc.common.REMARKS").equals(displyColumn)) {				
				// Two output styles. Views outside this list get inline HTML spans. The listed
				// views (and SS views) get plain text with a CSS class and a description in
				// ACTUAL_VALUE.
				if (!viewName.startsWith("systemPMHealthViewTable_") && !viewName.equalsIgnoreCase("applicableSystemFilterView") && !viewName.equalsIgnoreCase("systemPMViewTable") && !viewName.equalsIgnoreCase("deploymentFailedSystems") && !viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") && !viewName.equalsIgnoreCase("SystemVulnMgmtViewTable")  && !viewName.startsWith("SS")) {
					Boolean isRebootRequired = (Boolean) tableContext.getAssociatedPropertyValue("ResourceToRebootDetails.REBOOT_REQ_STATUS");
					if (data != null) {
						// Once a deployment status exists, a missing reboot flag counts as false.
						if (isRebootRequired == null) {
							isRebootRequired = false;
						}
						int depStatusId = (Integer) data;
						String value = "--";
						String title = "";
						// Status 206 selects the deployment-failed messages, combined with the
						// reboot message when the reboot flag is also set. Any other status shows
						// only the reboot text, or '--' when no reboot is flagged.
						if (depStatusId == 206) {
							if (isRebootRequired) {
								value = I18N.getMsg("dc.rep.vulTransformer.dep_failed_rebootreq");
								title = I18N.getMsg("dc.rep.vulTransformer.dep_failed_rebootreq_desc");
							} else {
								value = I18N.getMsg("dc.rep.vulTransformer.dep_failed");
								title = I18N.getMsg("dc.rep.vulTransformer.dep_failed_desc");
							}
						} else {
							if (isRebootRequired) {
								value = I18N.getMsg("dc.rep.vulTransformer.reboot_required");
								title = I18N.getMsg("dc.rep.vulTransformer.reboot_desc");
							}
						}

						// Only on-screen output is wrapped in a red span whose title is the
						// description. Export keeps the plain text, and '--' is never wrapped.
						if (isExport == null && !value.equalsIgnoreCase("--")) {
							value = "<span class=\"bodyboldred\" title=\"" + title + "\">" + value + "</span>";
						}
						columnProperties.put("VALUE", value);
					} else {
						// Without a deployment status, the screen shows the reboot text only when
						// the flag is true. Any export parameter writes the reboot-required text
						// without checking the flag.
						String value = "--";
						if (isExport == null) {
							if(isRebootRequired != null && isRebootRequired){
								value = I18N.getMsg("dc.rep.vulTransformer.reboot_required");
								String title = I18N.getMsg("dc.rep.vulTransformer.reboot_desc");
								value = "<span class=\"bodyboldred\" title=\"" + title + "\">" + value + "</span>";
							}
						} else {
							value = I18N.getMsg("dc.rep.vulTransformer.reboot_required");
						}
						columnProperties.put("VALUE", value);
					}
				} else {
					// A null flag counts as no reboot. Failure plus reboot takes precedence over
					// either condition alone. When neither applies, VALUE is '--' and the CSS
					// entry added just before is removed again.
					Boolean rebootRequiredVal = (Boolean) tableContext.getAssociatedPropertyValue("ResourceToRebootDetails.REBOOT_REQ_STATUS");
					boolean rebootRequired = rebootRequiredVal != null ? rebootRequiredVal.booleanValue() : false;
					boolean deploymentFailure = false;
					if (data != null && ((Integer)data).intValue() == 206) {
						deploymentFailure = true;
					}
					columnProperties.put("CSS", "text--red");
					if (deploymentFailure && rebootRequired) {
						columnProperties.put("VALUE", I18N.getMsg("dc.rep.vulTransformer.dep_failed_rebootreq"));
						columnProperties.put("ACTUAL_VALUE", I18N.getMsg("dc.rep.vulTransformer.dep_failed_rebootreq_desc"));
					} else if (deploymentFailure) {
						columnProperties.put("VALUE", I18N.getMsg("dc.rep.vulTransformer.dep_failed"));
						columnProperties.put("ACTUAL_VALUE", I18N.getMsg("dc.rep.vulTransformer.dep_failed_desc"));
					} else if (rebootRequired) {
						columnProperties.put("VALUE", I18N.getMsg("dc.rep.vulTransformer.reboot_required"));
						columnProperties.put("ACTUAL_VALUE", I18N.getMsg("dc.rep.vulTransformer.reboot_desc"));
					} else {
						columnProperties.put("VALUE", "--");
						columnProperties.remove("CSS");
					}
				}
			}
			if (I18N.getMsg("dc.common.LANGUAGE").equals(displyColumn)) {
				// The stored value is treated as an I18N key and shown as its localized message.
				columnProperties.put("VALUE", I18N.getMsg((String)data));
			}

			// Timestamp columns: null, -1 and 0 all show '--'. An export of 'true' formats with
			// Utils.getTime, and anything else uses Utils.getEventTime.
			if (I18N.getMsg("dc.common.LAST_SCAN").equals(displyColumn) || I18N.getMsg("dc.common.LAST_SUCCESSFUL_SCAN").equals(displyColumn) || I18N.getMsg("dc.common.LAST_BOOTUP_TIME").equals(displyColumn) || I18N.getMsg("dc.common.LAST_CONTACT_TIME").equals(displyColumn) || I18N.getMsg("dc.common.LAST_PATCHED_TIME").equals(displyColumn) || I18N.getMsg("vmp.common.last_deployed_time").equals(displyColumn) ||
					I18N.getMsg("dc.common.LAST_DS_CONTACT_TIME").equals(displyColumn))
			{
				String rename = "--";
				if (data != null) {
					Long date = (Long)data;
					if (date != -1 && date != 0) {
						if (isExport != null && isExport.equalsIgnoreCase("true")) {
							rename = Utils.getTime(date);
						} else {
							rename = Utils.getEventTime(date);
						}
					}
				}
				columnProperties.put("VALUE", rename);
			}

			// For these two views, the platform comes from the associated OS_PLATFORM_NAME column
			// rather than the cell data. Mac maps to 2, Linux to 3 and anything else to 1.
			if((viewName.equalsIgnoreCase("CriticalThreatVulnView") || viewName.equalsIgnoreCase("CVEDetailsView")) && I18N.getMsg("dc.som.allSoMComputers.os_platform").equals(displyColumn) ){
				String value = (String) tableContext.getAssociatedPropertyValue("OSPlatformType.OS_PLATFORM_NAME");
				Integer platformId = 1;
				if(value.equalsIgnoreCase("Mac"))
					platformId = 2;
				else if(value.equalsIgnoreCase("Linux"))
					platformId = 3;

				columnProperties.put("PAYLOAD",patchTransformUtil.getValuePayload(platformId, 1));
				columnProperties.put("VALUE", value);
			}

			// This branch runs after the previous one and can overwrite its PAYLOAD for the same
			// cell. It also sets an icon: Windows by default, replaced when the value matches Mac
			// or Linux case-insensitively.
			if(I18N.getMsg("dc.som.allSoMComputers.os_platform").equals(displyColumn) && isExport == null && data != null){

				String value = data.toString();
				Integer platformId = 1;
				columnProperties.put("ICON","/images/patchMgmt/windows.png");
				if(value.equalsIgnoreCase("Mac"))
				{
					platformId = 2;
					columnProperties.remove("ICON");
					columnProperties.put("ICON","/images/patchMgmt/mac_icon.png");

				}else if(value.equalsIgnoreCase("Linux")){
					platformId = 3;
					columnProperties.remove("ICON");
					columnProperties.put("ICON","/images/patchMgmt/linux_icon.png");
				}
				columnProperties.put("PAYLOAD",patchTransformUtil.getValuePayload(platformId, 1));
			}

			// Reads the operation code from the VALUE already in the map, not from the cell data.
			// Codes 1 to 6 map to logoff, shutdown, restart, hibernate, stand-by and lock.
			// ResourceShutdownStatus.STATUS 1, 2 or 3 picks the message key. For example,
			// operation 3 with status 2 gives the shutdn_success_at message filled with the
			// restart label and the formatted time.
			if(I18N.getMsg("dc.rc.addoreditshut.shutOrrestart_remarks").equals(displyColumn))
			{
				String value = "--";
				String key = "";
				String operation_str =(String) columnProperties.get("VALUE");
				// A non-numeric VALUE or a failed cast is caught here rather than in the outer
				// handler. VALUE is then set to whatever value held at that point, which is '--'
				// if parsing failed.
				try
				{
					if( operation_str!=null ) {
						int operation = Integer.parseInt(operation_str);
						if(operation==1)
						{
							value = I18N.getMsg("dc.rs.remShutViewTrans.logoff");
						}
						else if(operation==2)
						{
							value = I18N.getMsg("dc.common.SHUTDOWN");
						}
						else if(operation==3)
						{
							value = I18N.getMsg("dc.common.RESTART");
						}
						else if(operation==4)
						{	
							value = I18N.getMsg("dc.common.HIBERNATE");				
						}
						else if(operation==5)
						{
							value = I18N.getMsg("dc.common.STAND_BY");
						}
						else if(operation==6)
						{
							value = I18N.getMsg("dc.rs.remShutViewTrans.lock");
						}
						Integer status = (Integer) tableContext.getAssociatedPropertyValue("ResourceShutdownStatus.STATUS");
						if(status!=null)
						{
							if(status==1)
							{
								key = "dc.rc.shutdn_at";
							}else if(status==2){
								key = "dc.rc.shutdn_success_at";
							}else if(status==3){
								key = "dc.rc.shutdn_failed_at";
							}
						}
						Long datetime = (Long) tableContext.getAssociatedPropertyValue("ResourceShutdownStatus.LAST_ACTION_INITIATED_ON");
						// An unknown operation, an unknown or missing status, or a missing
						// timestamp all collapse to '--'.
						if(value.equalsIgnoreCase("--") || key.equalsIgnoreCase("") || datetime ==null)
						{
							value = "--";
						}
						else
						{
							// The initiation time is formatted with the fixed pattern dd MMM yyyy,
							// HH:mm:ss before being passed as the second message argument.
							String dateTime =  DateTime.longdateToString(datetime,"dd MMM yyyy, HH:mm:ss");
							value = I18N.getMsg(key,new Object[]{value,dateTime});
						}	
					}
				}catch(Exception ee)
				{
					ee.printStackTrace();
				}
				columnProperties.put("VALUE", value);
			}

			// patchType 0 is added only for the OS and TP totals; driver and BIOS totals omit it.
			// params is put into payload before patchType is added, but payload holds the same
			// JSONObject, so the later put still appears in PAYLOAD.
			if (I18N.getMsg("dc.patch.xml.Total_OS_Patches").equals(displyColumn) || I18N.getMsg("dc.patch.xml.Total_TP_Patches").equals(displyColumn) || I18N.getMsg("dc.patch.xml.Total_Driver_Patches").equals(displyColumn) || I18N.getMsg("dc.patch.xml.Total_Bios_Patches").equals(displyColumn)) {
				String rename = "0";
				if (data != null) {
					String totalPatch = data.toString();
					rename = totalPatch;
					if (isExport == null && !rename.equals("0")) {
						if (viewName.equalsIgnoreCase("systemPMViewTable") || viewName.equalsIgnoreCase("systemPMHealthViewTableSearch") || viewName.startsWith("SS")) {
							JSONObject payload = new JSONObject();
							JSONObject params= new JSONObject();
							if (sysTab.equals(selectedTab)) {
								params.put("fromVulSystems", "true");
								params.put("selectedTreeElem", selectedTreeElem);
							}
							params.put("resourceId", resourceId);
							params.put("selectedTab", selectedTab);
							params.put("STATUS", "Missing");
							payload.put("css", "text--red");
							payload.put("params", params);
							if(I18N.getMsg("dc.patch.xml.Total_OS_Patches").equals(displyColumn) || I18N.getMsg("dc.patch.xml.Total_TP_Patches").equals(displyColumn)){
								params.put("patchType", "0");
							}
							columnProperties.put("PAYLOAD", payload);
						}
					}
				}
				columnProperties.put("VALUE",rename);
			}
			// Reads the count from the total_patches_column associated value rather than from the
			// cell data. The payload is built unless the export flag is 'true'. It gets the red
			// css and full params only for a non-zero count; otherwise its params object is empty.
			if (I18N.getMsg("dc.common.TOTAL_PATCHES").equals(displyColumn)) {
				String totalCount = "0";
				totalCount = tableContext.getAssociatedPropertyValue("total_patches_column").toString();
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					JSONObject params= new JSONObject();
					JSONObject payload = new JSONObject();
					if(!totalCount.equals("0")) {
						params.put("resourceId", resourceId);
						params.put("STATUS", "Missing");
						params.put("selectedTab", selectedTab);
						params.put("patchType", "0");
						if (sysTab.equals(selectedTab)) {
							params.put("fromVulSystems", "true");
							params.put("selectedTreeElem", selectedTreeElem);
						}
						columnProperties.put("VALUE", totalCount);
						payload.put("css", "text--red");
					}
					payload.put("params", params);
					columnProperties.put("PAYLOAD", payload);
				}
				columnProperties.put("VALUE",totalCount);
			}
			// Applies only when the vulnerability feature is enabled. Each column maps to a client
			// viewType, and the misconfiguration and web hardening columns also forward the
			// request's misconfigId or hardeningId. On export or a zero count, PAYLOAD is an empty
			// object. VALUE is left as the parent set it.
			if ((I18N.getMsg("vmp.common.VULNERABILITIES").equals(displyColumn)  
						|| I18N.getMsg("vmp.common.SOFTWARE_VULNERABILITIES").equals(displyColumn) 
						|| I18N.getMsg("vmp.common.SERVER_VULNERABILITIES").equals(displyColumn) 
						|| I18N.getMsg("vmp.common.MISCONFIGURATION").equals(displyColumn) 
						|| I18N.getMsg("vmp.common.WEB_HARDENING").equals(displyColumn)
						|| I18N.getMsg("vmp.common.peer_to_peer").equals(displyColumn)
						|| I18N.getMsg("vmp.common.rds").equals(displyColumn) 
						|| I18N.getMsg("vmp.vuln.expired_SW").equals(displyColumn) 
						|| I18N.getMsg("vmp.vuln.near_eol_SW").equals(displyColumn) 
						|| I18N.getMsg("vmp.vuln.greater_eol_SW").equals(displyColumn)
						|| I18N.getMsg("vmp.dashboard.card.failedMisconfiguration").equals(displyColumn)
						|| I18N.getMsg("dc.patch.xml.Failed_Patches").equals(displyColumn)
						|| I18N.getMsg("vmp.dashboard.card.critical_threat_vulnerabilties").equals(displyColumn))
					&& isVulnerabilityEnabled ) {

				JSONObject payload = new JSONObject();
				String count = "0";
				if (data != null) {
					count = data.toString();
				}
				if ( isExport == null && !count.equals("0") ) {

					if (I18N.getMsg("vmp.common.VULNERABILITIES").equals(displyColumn)  
							|| I18N.getMsg("vmp.common.SOFTWARE_VULNERABILITIES").equals(displyColumn)) {
						payload.put("viewType", "allVulnerabilities");
					} else if (I18N.getMsg("vmp.common.SERVER_VULNERABILITIES").equals(displyColumn)) {
						payload.put("viewType", "serverVulnerabilities");
					}
					else if (I18N.getMsg("vmp.common.MISCONFIGURATION").equals(displyColumn)) {
						payload.put("viewType", "osMisconfig");
						if ( misconfigId!=null && !misconfigId.isEmpty() ) {
							payload.put("misconfigId", misconfigId );
						}
					}
					else if (I18N.getMsg("vmp.common.WEB_HARDENING").equals(displyColumn)) {
						payload.put("viewType", "webMisconfig");
						if ( hardeningId!=null && !hardeningId.isEmpty() ) {
							payload.put("hardeningId", hardeningId );
						}
					} 
					else if(I18N.getMsg("vmp.common.peer_to_peer").equals(displyColumn)){
						payload.put("viewType", "peerToPeer");
					}
					else if(I18N.getMsg("vmp.common.rds").equals(displyColumn)){
						payload.put("viewType", "remoteDesktopSharing");
					}
					else if(I18N.getMsg("vmp.vuln.expired_SW").equals(displyColumn)){
						// The expired and EOL columns also send a daysToExpire label alongside the
						// viewType. Both EOL columns share the eolSoftware viewType and differ
						// only by that label.
						payload.put("viewType", "expiredSoftware");
						payload.put("daysToExpire","Expired");
					}
					else if(I18N.getMsg("vmp.vuln.near_eol_SW").equals(displyColumn)){
						payload.put("viewType", "eolSoftware");
						payload.put("daysToExpire","Within 90days");
					}
					else if(I18N.getMsg("vmp.vuln.greater_eol_SW").equals(displyColumn)){
						payload.put("viewType", "eolSoftware");
						payload.put("daysToExpire","After 90days");
					}
					else if(I18N.getMsg("vmp.dashboard.card.failedMisconfiguration").equals(displyColumn)){
						payload.put("viewType", "securityMisconfig");
					}
					else if(I18N.getMsg("dc.patch.xml.Failed_Patches").equals(displyColumn)){
						payload.put("viewType", "failedPatches");
					}
					else if(I18N.getMsg("vmp.dashboard.card.critical_threat_vulnerabilties").equals(displyColumn)){
						payload.put("viewType", "criticalThreats");
					}
					payload.put("resourceId", resourceId);
				}
				columnProperties.put("PAYLOAD", payload);
			}
			// The cell must hold a Long. An export of 'true' formats it with the view context
			// through Utils.getDate, and the screen uses Utils.getEventDate.
			if(I18N.getMsg("vmp.common.DISCOVERED_DATE").equals(displyColumn)){
				String value = "--";
				if (isExport != null && isExport.equalsIgnoreCase("true")) 
					value = Utils.getDate(((Long)data).longValue(),viewCtx);
				else 
					value = Utils.getEventDate((Long)data);
				columnProperties.put("VALUE",value);
			}
			// Status codes: 0 shows disabled and 2 shows not installed, both in the failed colour;
			// 1 shows enabled in the success colour. Any other code keeps '--' with an empty
			// payload, and null data sets no PAYLOAD at all.
			if(I18N.getMsg("vmp.common.PROTECTION_STATUS").equals(displyColumn) || I18N.getMsg("vmp.firewall.DOMAIN_PROFILE_STATUS").equals(displyColumn) || I18N.getMsg("vmp.firewall.PRIVATE_PROFILE_STATUS").equals(displyColumn) || I18N.getMsg("vmp.firewall.PUBLIC_PROFILE_STATUS").equals(displyColumn) )
			{
				String value = "--";
				if(data != null){
					JSONObject payload = new JSONObject();
					int status = (Integer)data;
					if(status == 0){
						value = I18N.getMsg("dc.common.DISABLED");
						payload.put("textColor","table-status-text-failed");
					}
					else if(status == 1){
						value = I18N.getMsg("dc.common.ENABLED");
						payload.put("textColor","table-status-text-success");
					}
					else if(status == 2){
						value = I18N.getMsg("dc.common.NOT_INSTALLED");
						payload.put("textColor","table-status-text-failed");
					}
					columnProperties.put("PAYLOAD",payload);
				}
				columnProperties.put("VALUE", value);
			}

			// Status 1 shows updated in the success colour and 0 shows yet to be updated in the
			// failed colour. Other codes keep '--' with an empty payload.
			if(I18N.getMsg("dc.common.anti_virus_update_status").equals(displyColumn) || I18N.getMsg("vmp.firewall.FIREWALL_UPDATE_STATUS").equals(displyColumn) )
			{
				String value = "--";
				if(data != null){
					JSONObject payload = new JSONObject();
					int status = (Integer)data;
					if(status == 1){
						value = I18N.getMsg("vmp.reports.status.updated");
						payload.put("textColor","table-status-text-success");
					}
					else if(status == 0){
						value = I18N.getMsg("vmp.reports.status.yet_to_be_updated");
						payload.put("textColor","table-status-text-failed");
					}
					columnProperties.put("PAYLOAD",payload);
				}
				columnProperties.put("VALUE", value);
			}
			// transformI18N translates the stored status. Null data instead shows not scanned in
			// the ready colour. With data, scan status ids 226, 227 and 228 choose the failed,
			// in-progress and success colours, and any other id leaves the payload empty.
			if(I18N.getMsg("dc.patch.xml.Last_Scan_Status").equals(displyColumn)) {
				JSONObject payload = new JSONObject();
				String value = PatchTransformUtil.getInstance().transformI18N(data);
				if(data == null){
					value = I18N.getMsg("vmp.common.COMPLIANCE_NOT_SCANNED");
					payload.put("textColor","table-status-text-ready");
				}
				columnProperties.put("VALUE",value);
				if(data != null && scanStatusId != null) {
					if(scanStatusId == 226)
						payload.put("textColor","table-status-text-failed");
					else if(scanStatusId == 227)
						payload.put("textColor","table-status-text-in-progress");
					else if(scanStatusId == 228)
						payload.put("textColor","table-status-text-success");
				}
				columnProperties.put("PAYLOAD", payload);
			}

		}
		catch (Exception ex)
		{
			// Any failure while rendering, including a bad cast, a null value or a parse error, is
			// logged and the cell falls back to '--' rather than failing the whole table.
			out.log(Level.WARNING, "Exception occured while rendering cell value for downloadedpatchscan view ");
			ex.printStackTrace();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
    }


    /**
     * Decides whether a column is rendered at all. It resolves selectedTab the same way as
     * renderCell, except that a non-null request attribute finally overrides the session value.
     * The checkbox column survives only when there is no export parameter and the selected tab
     * equals sysTab, ignoring case. Every other column passes this first test and goes on to the
     * checks below.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
		ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
		String displyColumn= tableContext.getDisplayName();
		String columnalias=tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		boolean isPMP = TransformerUtils.isPMP(request);
		String sysTab = isPMP ? "PatchMgmt_Computer" : "PatchMgmt";

		String selectedTab = "";
		if (request.getSession() != null) {
			selectedTab = (String)request.getSession().getAttribute("selectedTab");
		}
		if (selectedTab == null) {
			selectedTab = (String)request.getAttribute("selectedTab");
		}
		// Unlike renderCell, the request attribute here takes precedence over the session
		// attribute whenever it is present.
		String attr =(String)request.getAttribute("selectedTab");
		if (attr != null) {
			selectedTab = attr;
		}

		if((isExport==null && sysTab.equalsIgnoreCase(selectedTab)) || !(displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN"))) ){   
			// The customer name column is hidden unless the installation is MSP; this check
			// applies before the parent's own checks.
			if("CustomerInfo.CUSTOMER_NAME".equalsIgnoreCase(columnalias)){

				if(!CustomerInfoUtil.getInstance().isMSP()){
					return false;
				}
			}

			// Columns that pass the local checks still have to pass the parent's checks.
			return super.checkIfColumnRendererable(tableContext);
		}
        // Reached only for the checkbox column during export or outside the patch systems tab.
        return false;
    }

}
