/*
 * Serves patch reports as JSON over GET endpoints under patch/reports. Each endpoint turns its
 * optional query parameters into a list of ViewAPIFilter objects, a string map, or both. It then
 * passes them to APIViewJSONUtil.fetchJSON with a fixed view name, a DCViewConstants view id,
 * paging, search terms and the request's UriInfo, and returns that string as the body. The
 * endpoints share no state apart from the static logger, so they can be called in any order. A
 * static helper tells whether a column alias is one of two named dynamic columns.
 */
package com.me.dc.patch.api.v1.controller;

import com.adventnet.sym.server.patch.util.DCViewConstants;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.uems.viewapi.util.APIViewJSONUtil;
import com.me.uems.viewapi.util.MobileViewAPI;
import com.me.uems.viewapi.util.ViewAPIFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("patch/reports")
public class PatchReportsViewAPIController {

	/**
	 * Static and shared by all requests: endpoints log their view name at FINE on entry and
	 * failures at SEVERE with the stack trace, and dynamiccolumns logs its matches at INFO.
	 */
	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Returns true only for the exact, case-sensitive aliases total_patches_column and
	 * EOL_Days_Expire; for example "EOL_Days_Expire" gives true but "eol_days_expire" gives false.
	 * A null alias throws NullPointerException because equals is called on the argument itself.
	 */
	public static boolean dynamiccolumns(String columnAlias) {
		if (columnAlias.equals("total_patches_column")
				|| columnAlias.equals("EOL_Days_Expire")) {
			// Only matching aliases are logged, so each call with one of the two names adds an
			// INFO line.
			logger.log(Level.INFO, "dynamiccolumns columnAlias:" + columnAlias);

			return true;
		}
		return false;
	}

	/**
	 * Compliance per computer. The primitive int parameters pageLimit and page become 0 when
	 * absent from the query, while absent String parameters arrive as null and add no filter; a
	 * present but empty value such as platform= is non-null and does add a filter whose value is
	 * empty.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("systemCompliance")
	@Produces("application/systemCompliance.v1+json")
	public String systemcompliancereport(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "severity") String severity,
			@QueryParam(value = "branchOffice") String branchoffice,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "customGroup") String customgroup,
			@QueryParam(value = "domain") String domain,
			@QueryParam(value = "compliance") String compliance,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		logger.log(Level.FINE, "systemcompliancereport");
		String viewname = "SystemComplianceReport";
		// UriInfo gives fetchJSON the full request URI, including any query parameters this method
		// does not bind itself.
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		// Starts empty and gains one ViewAPIFilter per non-null parameter, each pairing two fixed
		// keys with the caller's raw value; with no filter parameters an empty list, not null,
		// reaches fetchJSON.
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();

		try {
			// Checks run in source order, so the list follows platform, domain, severity, branch
			// office, custom group, compliance for whichever are present; for example
			// ?severity=x&platform=y yields the platform filter first, then severity.
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"dc.common.COMPUTER", platform));
			}
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			// Severity is the only filter in this method keyed to desktopcentral.common.patch
			// rather than dc.common.COMPUTER.
			if (severity != null) {
				defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY",
						"desktopcentral.common.patch", severity));
			}
			if (branchoffice != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.BRANCH_OFF",
						"dc.common.COMPUTER", branchoffice));
			}
			if (customgroup != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.admin.cg.CG",
						"dc.common.COMPUTER", customgroup));
			}
			if (compliance != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.inv.common.COMPLIANCE_STATUS",
						"dc.common.COMPUTER", compliance));
			}
			// Null goes in the map slot because every filter here travels in the list;
			// searchColumn and searchValue are handed over exactly as received.
			responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn,
					searchvalue, DCViewConstants.SYSTEM_COMPLIANCE,
					pagelimit, pagenumber, defaultfilters, null, uriInfo);

		} catch (Exception e) {
			// Catches every Exception, including any DCAPIException raised inside fetchJSON. It
			// logs the exception with its stack trace and replaces it with an INTERNAL_ERROR
			// DCAPIException carrying the key dc.rest.api_internal_error, so clients see the same
			// error for every failure.
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		// Reached only when no exception occurred; whatever fetchJSON returned becomes the
		// response body.
		return responseJson;
	}

	/**
	 * Compliance per remote office; it binds the same parameters as systemCompliance except
	 * customGroup.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("roCompliance")
	@Produces("application/roCompliance.v1+json")
	public String rocompliancereport(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "severity") String severity,
			@QueryParam(value = "branchOffice") String branchoffice,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "domain") String domain,
			@QueryParam(value = "compliance") String compliance,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		logger.log(Level.FINE, "rocompliancereport");
		String viewname = "ROComplianceReport";
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();

		try {
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"dc.common.COMPUTER", platform));
			}
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			if (severity != null) {
				defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY",
						"desktopcentral.common.patch", severity));
			}
			// Unlike the computer-based endpoints, branch office is matched on
			// dc.common.REMOTE_OFFICE_NAME with dc.common.BRANCH_OFF as the second key.
			if (branchoffice != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.REMOTE_OFFICE_NAME",
						"dc.common.BRANCH_OFF", branchoffice));
			}
			// Compliance here uses dc.common.BRANCH_OFF as its second key, whereas
			// systemCompliance pairs the same column key with dc.common.COMPUTER.
			if (compliance != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.inv.common.COMPLIANCE_STATUS",
						"dc.common.BRANCH_OFF", compliance));
			}
			responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn,
					searchvalue, DCViewConstants.RO_COMPLIANCE, pagelimit, pagenumber, 
					defaultfilters, null, uriInfo);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Systems pending a reboot; besides the usual computer filters it binds operatingSystem and a
	 * mobileView switch.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("rebootPendingSystems")
	@Produces("application/rebootPendingSystems.v1+json")
	public String RebootPendingSystemsView(@QueryParam(value = "mobileView") String mobileView,
			@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam("branchOffice") String branchoffice,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "customGroup") String customgroup,
			@QueryParam(value = "domain") String domain,
			@QueryParam(value = "operatingSystem") String operatingsystem,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		logger.log(Level.FINE, "RebootPendingSystemsView");
		String viewname = "RebootPendingSystemsView";
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		// Column mappings for mobile clients. The list stays empty unless mobileView is "True",
		// and it is passed to the ten-argument fetchJSON overload even when empty.
		ArrayList<MobileViewAPI> mobileParams = new ArrayList<MobileViewAPI>();
		try {
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"dc.common.COMPUTER", platform));
			}
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			if (branchoffice != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.BRANCH_OFF",
						"dc.common.COMPUTER", branchoffice));
			}
			if (operatingsystem != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.OPERATING_SYSTEM",
						"dc.common.COMPUTER", operatingsystem));
			}
			if (customgroup != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.admin.cg.CG",
						"dc.common.COMPUTER", customgroup));
			}
			// The match is exact and case-sensitive: mobileView=True adds the ResourceID mapping,
			// but true or TRUE leaves the list empty. The null check comes first so that an absent
			// parameter does not throw.
			if (mobileView != null && mobileView.equals("True")) {
				mobileParams.add(new MobileViewAPI("ResourceID",
						"Resource.RESOURCE_ID"));
			}
			// This ten-argument overload takes the mobile mappings as its last argument; the
			// endpoints without mobileView use the nine-argument form.
			responseJson = APIViewJSONUtil
					.fetchJSON(viewname, searchcolumn, searchvalue,
							DCViewConstants.REBOOT_PENDING_SYSTEMS_VIEW,
							pagelimit, pagenumber, defaultfilters, null,
							uriInfo, mobileParams);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * The Java method name differs from the view it serves, systemPMViewTable, and that view name
	 * is also what the entry log records.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("systemHealth")
	@Produces("application/systemHealth.v1+json")
	public String systemhealthreport(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "branchOffice") String branchoffice,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "health") String health,
			@QueryParam(value = "domain") String domain,
			@QueryParam(value = "language") String language,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		logger.log(Level.FINE, "systemPMViewTable");
		String viewname = "systemPMViewTable";
		String responseJson = null;
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		UriInfo uriInfo = requestContext.getUriInfo();
		try {
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"dc.common.COMPUTER", platform));
			}
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			if (branchoffice != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.BRANCH_OFF",
						"dc.common.COMPUTER", branchoffice));
			}
			// Health and language are filters only this endpoint binds; both use
			// dc.common.COMPUTER as the second key like its other filters.
			if (health != null) {
				defaultfilters.add(new ViewAPIFilter("dc.patch.xml.Health",
						"dc.common.COMPUTER", health));
			}
			if (language != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.LANGUAGE",
						"dc.common.COMPUTER", language));
			}

			responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn,
					searchvalue, DCViewConstants.SYSTEM_HEALTH_REPORT,
					pagelimit, pagenumber, defaultfilters, null, uriInfo);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Applicable patches, with computer filters plus severity and kbnumber, and two mobile
	 * mappings when mobileView is "True".
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("applicablePatches")
	@Produces("application/applicablePatches.v1+json")
	public String applicablePatchFilterView(@QueryParam(value = "mobileView") String mobileView,
			@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "branchOffice") String branchoffice,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "customGroup") String customgroup,
			@QueryParam(value = "domain") String domain,
			@QueryParam(value = "severity") String severity,
			@QueryParam(value = "kbnumber") String kbnumber,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		logger.log(Level.FINE, "applicablePatchFilterView");
		String viewname = "applicablePatchFilterView";
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		ArrayList<MobileViewAPI> mobileParams = new ArrayList<MobileViewAPI>();
		try {
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"dc.common.COMPUTER", platform));
			}
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			if (severity != null) {
				defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY",
						"desktopcentral.common.patch", severity));
			}
			if (branchoffice != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.BRANCH_OFF",
						"dc.common.COMPUTER", branchoffice));
			}
			if (customgroup != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.admin.cg.CG",
						"dc.common.COMPUTER", customgroup));
			}
			// The four-argument ViewAPIFilter constructor receives "like" as its extra argument,
			// while the other filters in this method use the three-argument form.
			if (kbnumber != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.SQNUMBER",
						"desktopcentral.common.patch", kbnumber,
						"like"));
			}
			// Mobile mode adds PlatformID and SeverityID, mapped to pf.PLATFORM_ID and
			// p.SEVERITYID; supportedPatches adds the same two names but maps them to
			// Platform.PLATFORM_ID and Patch.SEVERITYID.
			if (mobileView != null && mobileView.equals("True")) {
				mobileParams.add(new MobileViewAPI("PlatformID",
						"pf.PLATFORM_ID"));
				mobileParams.add(new MobileViewAPI("SeverityID",
						"p.SEVERITYID"));
			}
			responseJson = APIViewJSONUtil
					.fetchJSON(viewname, searchcolumn, searchvalue,
							DCViewConstants.APPLICABLE_PATCHES, pagelimit, pagenumber,
							defaultfilters, null, uriInfo, mobileParams);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Supported patches: here platform uses desktopcentral.common.patch as its second key, not
	 * dc.common.COMPUTER, and both CVEID and kbnumber use the "like" form.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("supportedPatches")
	@Produces("application/supportedPatches.v1+json")
	public String supportedPatches(@QueryParam(value = "mobileView") String mobileView,
			@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "CVEID") String CVEID,
			@QueryParam(value = "severity") String severity,
			@QueryParam(value = "kbnumber") String kbnumber,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		logger.log(Level.FINE, "SupportedPatchesView");
		String viewname = "SupportedPatchesView";
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		ArrayList<MobileViewAPI> mobileParams = new ArrayList<MobileViewAPI>();
		try {
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"desktopcentral.common.patch", platform));
			}
			if (severity != null) {
				defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY",
						"desktopcentral.common.patch", severity));
			}
			if (CVEID != null) {
				defaultfilters.add(new ViewAPIFilter("dc.patch.patchinfo.CVEID",
						"desktopcentral.common.patch", CVEID,
						"like"));
			}
			if (kbnumber != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.SQNUMBER",
						"desktopcentral.common.patch", kbnumber,
						"like"));
			}
			// Unlike the other list-based endpoints, this one also sends a map of three fixed
			// string flags on every call: isExport false, patchTypeParam Supported and JSONview
			// true. As a raw HashMap its keys and values are untyped.
			HashMap filters = new HashMap<>();
			filters.put("isExport", "false");
			filters.put("patchTypeParam", "Supported");
			filters.put("JSONview", "true");
			if (mobileView != null && mobileView.equals("True")) {
				mobileParams.add(new MobileViewAPI("PlatformID",
						"Platform.PLATFORM_ID"));
				mobileParams.add(new MobileViewAPI("SeverityID",
						"Patch.SEVERITYID"));
			}
			// The filter list, the flag map and the mobile mappings all go to the ten-argument
			// overload together.
			responseJson = APIViewJSONUtil
					.fetchJSON(viewname, searchcolumn, searchvalue,
							DCViewConstants.SUPPORTED_PATCHES,
							pagelimit, pagenumber, defaultfilters,
							filters, uriInfo, mobileParams);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Remote-office summary with no filter parameters; only paging and search are bound.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("roSummary")
	@Produces("application/roPatchSummary.v1+json")
	public String roPatchSummary(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "ROSummaryReport");
		String viewname = "ROSummaryReport";
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		try {
			// Null is passed for both the filter list and the map, so fetchJSON receives only
			// paging, search terms and the UriInfo.
			responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue,
					DCViewConstants.RO_PATCH_SUMMARY, pagelimit, pagenumber, null, null, uriInfo);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Missing patches awaiting approval. searchColumn and searchValue come before page in this
	 * signature; JAX-RS binds them by name, so the order matters only to direct Java callers.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("unapprovedMissingPatches")
	@Produces("application/unapprovedMissingPatch.v1+json")
	public String unapprovedMissingPatch(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "application") String application,
			@QueryParam(value = "hardware") String hardware,
			@QueryParam(value = "severity") String severity,
			@QueryParam(value = "patchType") String patchType,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "UnapprovedMissingPatchView");
		String viewname = "UnapprovedMissingPatchView";
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		try {
			// All five filters in this method use desktopcentral.common.patch as their second key;
			// none is keyed to dc.common.COMPUTER.
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"desktopcentral.common.patch", platform));
			}
			if (application != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.APPLICATION",
						"desktopcentral.common.patch", application));
			}
			if (hardware != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.HARDWARES",
						"desktopcentral.common.patch", hardware));
			}
			if (severity != null) {
				defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY",
						"desktopcentral.common.patch", severity));
			}
			if (patchType != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.PATCH_TYPE",
						"desktopcentral.common.patch", patchType));
			}
			responseJson = APIViewJSONUtil
					.fetchJSON(viewname, searchcolumn, searchvalue,
							DCViewConstants.MISSING_PATCH_AWAITING_APPROVAL,
							pagelimit, pagenumber, defaultfilters, null,
							uriInfo);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Serves ApdMappedSystemsView and binds fourteen query parameters, more than any other
	 * endpoint here. All but two of its filters use dc.common.COMPUTER as the second key.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("apdMappedSystems")
	@Produces("application/ApdMappedSystems.v1+json")
	public String ApdMappedSystems(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "computerName") String computername,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "branchOffice") String branchoffice,
			@QueryParam(value = "platform") String platform,
			@QueryParam(value = "customGroup") String customgroup,
			@QueryParam(value = "servicePack") String servicePack,
			@QueryParam(value = "operatingSystem") String operatingSystem,
			@QueryParam(value = "ipAddress") String IPAddress,
			@QueryParam(value = "taskName") String taskName,
			@QueryParam(value = "deploymentPolicyName") String policyName,
			@QueryParam(value = "domain") String domain,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "ApdMappedSystemsView");

		String viewname = "ApdMappedSystemsView";
		Long.valueOf("91014");
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		try {
			if (platform != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.mdm.device_mgmt.platform",
						"dc.common.COMPUTER", platform));
			}
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			if (branchoffice != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.BRANCH_OFF",
						"dc.common.COMPUTER", branchoffice));
			}
			if (customgroup != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.admin.cg.CG",
						"dc.common.COMPUTER", customgroup));
			}
			if (servicePack != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.SERVICE_PACK",
						"dc.common.COMPUTER", servicePack));
			}
			if (IPAddress != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.IP_ADDRESS",
						"dc.common.COMPUTER", IPAddress));
			}
			if (operatingSystem != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.OPERATING_SYSTEM",
						"dc.common.COMPUTER", operatingSystem));
			}
			if (taskName != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.TASK_NAME",
						"dc.common.COMPUTER", taskName));
			}
			// Policy name is the one filter here keyed to dc.conf.conflis.policy.
			if (policyName != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.Policy_NAME", "dc.conf.conflis.policy",
						policyName));

			}
			// Computer name is appended last and uses the four-argument "like" form, as in
			// ApdNotMappedSystems, while SSPDetailedView uses the three-argument form for the same
			// column.
			if (computername != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.COMP_NAME",
						"dc.common.COMPUTER", computername,
						"like"));
			}

			responseJson = APIViewJSONUtil
					.fetchJSON(viewname, searchcolumn, searchvalue,
							DCViewConstants.APD_MAPPED_SYSTEM_VIEW,
							pagelimit, pagenumber, defaultfilters, null,
							uriInfo);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Serves ApdNotMappedSystemsView. Compared with ApdMappedSystems it drops platform, taskName
	 * and deploymentPolicyName and adds MACAddress.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("apdNotMappedSystems")
	@Produces("application/ApdNotMappedSystems.v1+json")
	public String ApdNotMappedSystems(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "computerName") String computername,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "branchOffice") String branchoffice,
			@QueryParam(value = "customGroup") String customgroup,
			@QueryParam(value = "servicePack") String servicePack,
			@QueryParam(value = "operatingSystem") String operatingSystem,
			@QueryParam(value = "ipAddress") String IPAddress,
			@QueryParam(value = "MACAddress") String MACAddress,
			@QueryParam(value = "domain") String domain,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "ApdNotMappedSystemsView");
		String viewname = "ApdNotMappedSystemsView";
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		try {
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			if (branchoffice != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.BRANCH_OFF",
						"dc.common.COMPUTER", branchoffice));
			}
			if (customgroup != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.admin.cg.CG",
						"dc.common.COMPUTER", customgroup));
			}
			if (servicePack != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.SERVICE_PACK",
						"dc.common.COMPUTER", servicePack));
			}
			if (IPAddress != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.IP_ADDRESS",
						"dc.common.COMPUTER", IPAddress));
			}
			if (operatingSystem != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.OPERATING_SYSTEM",
						"dc.common.COMPUTER", operatingSystem));
			}
			// MAC address is the filter only this endpoint binds; like the rest of its filters it
			// uses dc.common.COMPUTER as the second key.
			if (MACAddress != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.MAC_ADDRESS",
						"dc.common.COMPUTER", MACAddress));
			}
			if (computername != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.COMP_NAME",
						"dc.common.COMPUTER", computername,
						"like"));
			}

			responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn,
					searchvalue, DCViewConstants.APD_NOT_MAPPED_SYSTEM_VIEW,
					pagelimit, pagenumber, defaultfilters, null, uriInfo);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Instead of a filter list, this endpoint sends its four filter values in a map whose keys
	 * differ from the query names: ESUActivationStatus is stored as esuStatus and operatingSystem
	 * as os.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("SSPPatchview")
	@Produces("application/SSPPatchview.v1+json")
	public String SSPPatchview(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "domain") String domain,
			@QueryParam(value = "branchOffice") String branchOffice,
			@QueryParam(value = "ESUActivationStatus") String ESUActivationStatus,
			@QueryParam(value = "operatingSystem") String operatingSystem,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "sspPatchView");
		String viewname = "sspPatchView";
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		HashMap filters = new HashMap<>();
		try {
			// The puts are unconditional, so an absent parameter is stored as a null value, which
			// HashMap allows. For example, only domain=x gives {domain=x, branchOffice=null,
			// esuStatus=null, os=null}, and all four keys are always present.
			filters.put("domain", domain);
			filters.put("branchOffice", branchOffice);
			filters.put("esuStatus", ESUActivationStatus);
			filters.put("os", operatingSystem);
			// The filter list slot is null and the map is filled, the reverse of the list-only
			// endpoints.
			responseJson = APIViewJSONUtil
					.fetchJSON(viewname, searchcolumn, searchvalue,
							DCViewConstants.SSP_PATCH_VIEW, pagelimit,
							pagenumber,
							null, filters, uriInfo);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Serves publishOnlyTaskView. taskType is a primitive int, so an absent value becomes 0 rather
	 * than null.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("SSPDeploymentList")
	@Produces("application/SSPDeploymentList.v1+json")
	public String SSPDeploymentList(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "taskType") int taskType,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "publishOnlyTaskView");
		String viewname = "publishOnlyTaskView";
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		HashMap filters = new HashMap<>();
		try {
			// The int is stored as its decimal string: taskType=3 stores "3", and an absent
			// taskType stores "0". The map therefore always carries a taskType entry.
			filters.put("taskType", String.valueOf(taskType));
			responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn,
					searchvalue, DCViewConstants.SSP_DEPLOYMENT_LIST, pagelimit,
					pagenumber, null, filters, uriInfo);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}

	/**
	 * Detailed SSP view. The bulletin filter is bound under the exact query name bullteinID, so a
	 * client must send that spelling for the filter to apply.
	 */
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("SSPDetailedView")
	@Produces("application/SSPDetailedView.v1+json")
	public String SSPDetailedView(@QueryParam(value = "pageLimit") int pagelimit,
			@QueryParam(value = "page") int pagenumber,
			@QueryParam(value = "searchColumn") String searchcolumn,
			@QueryParam(value = "searchValue") String searchvalue,
			@QueryParam(value = "severity") String severity,
			@QueryParam(value = "bullteinID") String bullteinID,
			@QueryParam(value = "deployedDate") String deployedDate,
			@QueryParam(value = "computerName") String computerName,
			@QueryParam(value = "domain") String domain,
			@QueryParam(value = "servicePack") String servicePack,
			@QueryParam(value = "operatingSystem") String operatingSystem,
			@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "detailedSSPView");
		String viewname = "detailedSSPView";
		ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<ViewAPIFilter>();
		UriInfo uriInfo = requestContext.getUriInfo();
		String responseJson = null;
		try {
			// Computer name uses the three-argument form here, while both Apd endpoints pass
			// "like" for the same column.
			if (computerName != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.COMP_NAME",
						"dc.common.COMPUTER", computerName));
			}
			if (bullteinID != null) {
				defaultfilters.add(new ViewAPIFilter("dc.patch.common.BULLETIN_ID",
						"desktopcentral.common.patch", bullteinID));
			}
			// The deployed date is forwarded as the raw string received; this method does no
			// parsing or format check on it.
			if (deployedDate != null) {
				defaultfilters.add(new ViewAPIFilter("dc.patch.auditPatch.deployed_date",
						"desktopcentral.common.patch", deployedDate));
			}
			if (severity != null) {
				defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY",
						"desktopcentral.common.patch", severity));
			}
			if (domain != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.DOMAIN_NAME",
						"dc.common.COMPUTER", domain));
			}
			if (servicePack != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.SERVICE_PACK",
						"dc.common.COMPUTER", servicePack));
			}
			if (operatingSystem != null) {
				defaultfilters.add(new ViewAPIFilter(
						"dc.common.OPERATING_SYSTEM",
						"dc.common.COMPUTER", operatingSystem));
			}

			// Only the filter list is passed; the map argument is null.
			responseJson = APIViewJSONUtil
					.fetchJSON(viewname, searchcolumn, searchvalue,
							DCViewConstants.SSP_DETAILED_VIEW, pagelimit,
							pagenumber,
							defaultfilters, null, uriInfo);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in generating method:", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
		return responseJson;
	}
}
