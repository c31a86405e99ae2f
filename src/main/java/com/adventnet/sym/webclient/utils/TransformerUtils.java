/*
 * Answers per-request permission and product questions for web view transformers. Each answer is
 * cached as a servlet request attribute, so later checks in the same request skip the role or
 * product lookup. Role checks resolve the login id from the request and ask the user handler.
 * Product checks ask the customer info utility. Report view gating combines the current user's
 * role list with a view name, and the table helpers pull the first non-null column value from a
 * transformer context.
 */
package com.adventnet.sym.webclient.utils;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TransformerUtils {
	private static String sourceClass = TransformerUtils.class.getName();
	private static Logger logger = Logger.getLogger("DashboardLogger");
	private static List<String> roles = null;

	static {
		// Runs once, at class load; a failure is logged and leaves roles null, and nothing retries
		// the fetch.
		String sourceMethod = "rolesFetchStaticBlock";
		try {
			roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the roles ", ex);
		}
	}

	/**
	 * This method return whether the current user is a PatchMgmt_Write Role
	 * user.
	 *
	 * @param request
	 * @return true if the current user has a PatchMgmt_Write Role
	 */
	public static boolean isPatchMgmtWriteUser(HttpServletRequest request) {
		boolean isPatchMgmtWriteUser = false;
		// A null attribute means the answer is not yet computed for this request. The computed
		// Boolean is stored under the same key, and the cast in the else branch expects a Boolean
		// there.
		if (request.getAttribute("isPatchMgmtWriteUser") == null) {
			Long technicianID = SYMClientUtil.getLoginId(request);
			isPatchMgmtWriteUser = DCCoreUserHandler.isUserInRole(technicianID, "PatchMgmt_Write");
			request.setAttribute("isPatchMgmtWriteUser", isPatchMgmtWriteUser);
		} else {
			isPatchMgmtWriteUser = (Boolean) request.getAttribute("isPatchMgmtWriteUser");
		}
		return isPatchMgmtWriteUser;

	}

	/**
	 * This method return whether the current user is a PatchMgmt_Read Role
	 * user.
	 *
	 * @param request
	 * @return true if the current user has a PatchMgmt_Read Role
	 */
	public static boolean isPatchMgmtReadUser(HttpServletRequest request) {
		boolean isPatchMgmtReadUser;
		// Uses the same per-request caching as the write check, under its own key.
		if (request.getAttribute("isPatchMgmtReadUser") == null) {
			Long technicianID = SYMClientUtil.getLoginId(request);
			isPatchMgmtReadUser = DCCoreUserHandler.isUserInRole(technicianID, "PatchMgmt_Read");
			request.setAttribute("isPatchMgmtReadUser", isPatchMgmtReadUser);
		} else {
			isPatchMgmtReadUser = (Boolean) request.getAttribute("isPatchMgmtReadUser");
		}
		return isPatchMgmtReadUser;
	}

	/**
	 * The cache key is "hasRole_" plus the role name, so "Report_Read" is kept under
	 * "hasRole_Report_Read" and each role is cached separately.
	 */
	public static boolean isUserInRole(HttpServletRequest request, String roleName) {
		String key = "hasRole_" + roleName;
		Object value = request.getAttribute(key);

		// A missing or non-Boolean attribute counts as a miss: the role is looked up again and the
		// attribute is overwritten with a Boolean.
		if (!(value instanceof Boolean)) {
			Long loginId = SYMClientUtil.getLoginId(request);
			boolean hasRole = DCCoreUserHandler.isUserInRole(loginId, roleName);
			request.setAttribute(key, hasRole);
			return hasRole;
		}

		return (Boolean) request.getAttribute(key);
	}

	public static boolean isVulnerabilityEnabled(HttpServletRequest request) {
		// The helper is built on every call, even when the cached value is returned.
		SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
		boolean isVulnerabilityEnabled = false;
		if (request.getAttribute("isVulnerabilityEnabled") == null) {
			// True when the service reports vulnerability enabled or when the "Vulnerability"
			// add-on is not disabled; either condition alone is enough.
			isVulnerabilityEnabled = EMSServiceUtil.isVulnerabilityEnabled()
					|| !addonHandlerUtil.isAddonDisabled("Vulnerability");
			request.setAttribute("isVulnerabilityEnabled", isVulnerabilityEnabled);

		} else {
			isVulnerabilityEnabled = (Boolean) request.getAttribute("isVulnerabilityEnabled");
		}
		return isVulnerabilityEnabled;
	}

	public static boolean isVMPProduct(HttpServletRequest request) {
		boolean isVMPProduct = false;
		if (request.getAttribute("isVMPProduct") == null) {
			isVMPProduct = CustomerInfoUtil.isVMPProduct();
			request.setAttribute("isVMPProduct", isVMPProduct);
		} else {
			// Accepts a cached Boolean or a String such as "true"; any other type leaves the
			// result false.
			Object isVMPProductObj = request.getAttribute("isVMPProduct");
			if (isVMPProductObj instanceof Boolean) {
				isVMPProduct = (Boolean) isVMPProductObj;
			} else if (isVMPProductObj instanceof String) {
				isVMPProduct = Boolean.valueOf((String) isVMPProductObj);
			}
		}
		return isVMPProduct;
	}

	public static boolean isPMP(HttpServletRequest request) {
		boolean isPMP = false;
		if (request.getAttribute("isPMP") == null) {
			isPMP = CustomerInfoUtil.isPMP();
			request.setAttribute("isPMP", isPMP);
		} else {
			isPMP = (Boolean) request.getAttribute("isPMP");
		}
		return isPMP;
	}

	public static boolean isDCP(HttpServletRequest request) {
		boolean isDCP = false;
		if (request.getAttribute("isDCP") == null) {
			isDCP = CustomerInfoUtil.isDCPProduct();
			request.setAttribute("isDCP", isDCP);
		} else {
			isDCP = (Boolean) request.getAttribute("isDCP");
		}
		return isDCP;
	}

	/**
	 * Tries the aliases in order and returns the first non-null property value. With aliases "a"
	 * and "b" where only "b" has a value, the value of "b" is returned; with no aliases, or all
	 * null, the result is null.
	 */
	public static Object getTableContextValue(TransformerContext tableContext, String... columnAlias) {
		Object data = null;
		for(String alias : columnAlias) {
			data = tableContext.getAssociatedPropertyValue(alias);
			if(data != null) {
				return data;
			}
		}
		return data;
	}

	/**
	 * Falls back to defaultValue only when every alias yields null.
	 */
	public static Object getTableContextValue(TransformerContext tableContext, Object defaultValue, String... columnAlias) {
		Object value = getTableContextValue(tableContext, columnAlias);
		return value == null ? defaultValue : value;
	}

	/**
	 * True only when the user holds Report_Read and none of PatchMgmt_Read, VulnerabilityMgmt_Read
	 * or NetworkDeviceMgmt_Read; for example, roles [Report_Read, PatchMgmt_Read] give false. Uses
	 * a freshly fetched role list, not the one loaded at class start.
	 */
	public static boolean isReportReadRole(HttpServletRequest request) {
		String key = "isReportReadRole";
		Object value = request.getAttribute(key);
		if(value == null) {
			try {
				List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
				Boolean isReportRead = !roles.contains("PatchMgmt_Read") && !roles.contains("VulnerabilityMgmt_Read")
									   && !roles.contains("NetworkDeviceMgmt_Read") && roles.contains("Report_Read");
				request.setAttribute(key, isReportRead);
				return isReportRead;
			} catch (Exception e) {
				return false;
			}
		} else {
			return (Boolean) request.getAttribute(key);
		}
	}

	public static boolean isReportRole(String viewName, HttpServletRequest request) {
		String sourceMethod = null;
		try {
			sourceMethod = "isReportRole";
			List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
			// Report-read-only users may see every view. This check fetches its own role list,
			// separately from the one above.
			if (isReportReadRole(request)) {
				return true;
			}

			// Users with vulnerability read access are refused the listed vulnerability views,
			// matched ignoring case. viewName is read only when the role is present, so a null
			// name with neither role reaches the final true.
			if (roles.contains("VulnerabilityMgmt_Read") && (viewName.equalsIgnoreCase("TopSystemVulView") ||
					viewName.equalsIgnoreCase("MCDeployedSystemsView") || viewName.equalsIgnoreCase("TopNetworkVulnView") ||
					viewName.equalsIgnoreCase("TopPtoPSoftwareView") || viewName.equalsIgnoreCase("TopMCView") ||
					viewName.equalsIgnoreCase("TopTechWebServerHardeningView") || viewName.equalsIgnoreCase("TopMCFailedDeploymentView")
					|| viewName.equalsIgnoreCase("TopSystemVulView") || viewName.equalsIgnoreCase("TopTechAffectedProducts")
					|| viewName.equalsIgnoreCase("TopRDSSoftwareView") || viewName.equalsIgnoreCase("TopEOLSoftwareView"))){
				return false;
			} else if(roles.contains("NetworkDeviceMgmt_Read") && (viewName.equalsIgnoreCase("DashboardNetworkDeviceVulnView")
				|| viewName.equals("NetworkDeviceVulnView"))){
				// The second network view name is compared case-sensitively, unlike the others.
				return false;
			}
			return true;
		} catch (Exception ex) {
			// Any exception, including a failed role fetch, is logged and the method falls through
			// to false.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while handling redirect links : ", ex);
		}
		return false;
	}
}
