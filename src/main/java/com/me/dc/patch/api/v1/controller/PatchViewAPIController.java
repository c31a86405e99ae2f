/*
 * Serves patch and end-of-life reports as JSON through JAX-RS GET endpoints under patch/reports.
 * Every endpoint follows the same path: it reads paging, search and report-specific query
 * parameters, and turns those present into ViewAPIFilter entries, a HashMap of named view
 * parameters, or both. It then passes them, with a fixed view name and a DCViewConstants report
 * id, to APIViewJSONUtil.fetchJSON and returns that string unchanged. The endpoints share no
 * mutable state; the static logger is the class's only field. Any exception thrown inside an
 * endpoint's try block is logged and replaced by a DCAPIException carrying INTERNAL_ERROR, so the
 * client never sees the underlying cause.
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
public class PatchViewAPIController {

    /**
     * Obtained by name, so this is the same Logger instance that any other code asking for
     * "PatchManagementLogger" gets. The FINE entries record which view a request reached, and the
     * SEVERE entries carry the caught exception with its stack trace.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * This method returns JSON representation of High Risk Software report
     * @param pagelimit 
     * @param pagenumber
     * @param softwareName
     * @param vendor
     * @param platForm
     * @param searchcolumn
     * @param searchvalue
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("highRiskSoftware")
    @Produces("application/highRiskSoftware.v1+json")
    public String highRiskSoftware(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("softwareName") String softwareName,
            @QueryParam("vendor") String vendor,
            @QueryParam("platform") String platForm,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // Logged at FINE, so the line appears only when the named logger is set to FINE or lower.
        // The message is the same text that is used as the view name on the next line.
        logger.log(Level.FINE, "EndOfLifeSoftwareView");
        // Passed to fetchJSON as its first argument, paired with
        // DCViewConstants.HIGH_RISK_SOFTWARE. The detailed endpoint below uses a different view
        // name and report id, so keep each name with its own constant.
        String viewname = "EndOfLifeSoftwareView";
        // This call sits outside the try block, so an exception thrown here reaches the caller as
        // is rather than as a DCAPIException. The UriInfo is forwarded unchanged as the last
        // argument of fetchJSON.
        UriInfo uriInfo = requestContext.getUriInfo();

        // Starts empty, and each optional query parameter that was supplied appends one filter.
        // When no optional parameter is sent, the empty list (not null) is passed on.
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();

        try {

            // JAX-RS passes null for an absent String query parameter, so only supplied parameters
            // become filters. A parameter sent with no value, as in ?softwareName=, arrives as an
            // empty string, passes this check and adds a filter whose value is empty.
            if (softwareName != null) {
                // The name and vendor filters share the second key vmp.eol.SOFTWARE, while the
                // platform filter uses dc.common.COMPUTER. The client's value is handed over as
                // given, with no trimming or case change.
                defaultfilters.add(new ViewAPIFilter("dc.common.SOFTWARE_NAME", "vmp.eol.SOFTWARE", softwareName));
            }
            if (vendor != null) {
                defaultfilters.add(new ViewAPIFilter("dc.common.VENDOR", "vmp.eol.SOFTWARE", vendor));
            }
            if (platForm != null) {
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "dc.common.COMPUTER", platForm));
            }

            // Passes null for the parameter map and no mobile-parameter argument, which selects
            // the nine-argument fetchJSON overload. When pageLimit or page is absent, JAX-RS
            // supplies 0 for the primitive int, so fetchJSON receives 0 for that argument.
            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.HIGH_RISK_SOFTWARE, pagelimit, pagenumber, defaultfilters, null, uriInfo);

            return responseJson;
        } catch (Exception e) {
            // The full exception is written only to the log. The client response carries just the
            // error code and message key, so the log is the only place where the cause can be
            // found.
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            // An empty String array is given as the message arguments, so the
            // dc.rest.api_internal_error key receives no substitution values.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * This method returns JSON representation of High Risk Software report detailed View
     * @param pagelimit
     * @param pagenumber
     * @param softwareName
     * @param vendor
     * @param platForm
     * @param searchcolumn
     * @param searchvalue
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("highRiskSoftwareDetailedView")
    @Produces("application/highRiskSoftwareDetailedView.v1+json")
    public String highRiskSoftwareDetailedView(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("softwareName") String softwareName,
            @QueryParam("vendor") String vendor,
            @QueryParam("platform") String platForm,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue, @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "EndOfLifeSoftwareDetailedView");
        // This view name and DCViewConstants.HIGH_RISK_SOFTWARE_DETAILED_VIEW are the only inputs
        // that differ from highRiskSoftware, apart from the parameter map built below.
        String viewname = "EndOfLifeSoftwareDetailedView";
        UriInfo uriInfo = requestContext.getUriInfo();

        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();

        try {

            // These three filters repeat highRiskSoftware exactly, with the same keys and the same
            // null checks. The two endpoints therefore accept the same narrowing parameters, and
            // an edit to one list leaves the other unchanged.
            if (softwareName != null) {
                defaultfilters.add(new ViewAPIFilter("dc.common.SOFTWARE_NAME", "vmp.eol.SOFTWARE", softwareName));
            }
            if (vendor != null) {
                defaultfilters.add(new ViewAPIFilter("dc.common.VENDOR", "vmp.eol.SOFTWARE", vendor));
            }
            if (platForm != null) {
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "dc.common.COMPUTER", platForm));
            }

            // A raw HashMap whose values are the strings "false" and "true", not booleans. Six
            // endpoints send this same isExport/JSONview pair: this one, allPatches,
            // latestPatches, missingPatches, installedPatches and apdSystemsView.
            HashMap filters = new HashMap();
            filters.put("isExport", "false");
            filters.put("JSONview", "true");

            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.HIGH_RISK_SOFTWARE_DETAILED_VIEW, pagelimit, pagenumber, defaultfilters, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            // Because the catch is on Exception, runtime failures such as a NullPointerException
            // thrown inside fetchJSON are also logged here and turned into INTERNAL_ERROR.
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * This method returns JSON representation of patch scan status report
     * @param isMobileView
     * @param pagelimit
     * @param pagenumber
     * @param computerName
     * @param searchcolumn
     * @param searchvalue
     * @param branchOffice
     * @param platForm
     * @param domain
     * @param customGroup
     * @param health
     * @param liveStatus
     * @param agentInstallStatus
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("scan")
    @Produces("application/scan.v1+json")
    public String PatchScanStatus(@QueryParam("mobileView") String isMobileView,
            @QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("computerName") String computerName,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("branchOffice") String branchOffice,
            @QueryParam("platform") String platForm,
            @QueryParam("domain") String domain,
            @QueryParam("customGroup") String customGroup,
            @QueryParam("health") String health,
            @QueryParam("liveStatus") String liveStatus,
            @QueryParam("agentinstallationstatus") String agentInstallStatus, @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "PatchScanStatus");
        // The view name matches the method name, but the report id passed below is
        // DCViewConstants.PATCH_SCAN_STATUS. Both must keep referring to the same report.
        String viewname = "PatchScanStatus";
        UriInfo uriInfo = requestContext.getUriInfo();
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();
        // Receives a column mapping only when mobile output is requested. Otherwise it stays empty
        // but is still passed, which selects the ten-argument fetchJSON overload.
        ArrayList<MobileViewAPI> mobileParams = new ArrayList<>();
        
        try {

            // Each supplied filter adds one entry. With all seven supplied, the list holds
            // platform, domain, health, branch office, custom group, live status and computer
            // name, in that order.
            if (platForm != null) { //filter is platform
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "dc.common.COMPUTER", platForm));
            }
            
            if (domain != null) { //filter is domain
                defaultfilters.add(new ViewAPIFilter("dc.common.DOMAIN_NAME", "dc.common.COMPUTER", domain));
            }
            
            if (health != null) { //filter is health
                // Like every filter in this endpoint, health is keyed under dc.common.COMPUTER,
                // because each of them narrows the set of machines rather than the set of patches.
                defaultfilters.add(new ViewAPIFilter("dc.patch.xml.Health", "dc.common.COMPUTER", health));
            }
            
            if (branchOffice != null) { //filter is branchOffice
                defaultfilters.add(new ViewAPIFilter("dc.common.BRANCH_OFF", "dc.common.COMPUTER", branchOffice));
            }
            if (customGroup != null) { //filter is cg
                defaultfilters.add(new ViewAPIFilter("dc.admin.cg.CG", "dc.common.COMPUTER", customGroup));
            }
            // This check has no inline note but works like the others: an absent liveStatus adds
            // nothing, and any supplied value, including an empty one, adds a computer-scoped
            // filter.
            if (liveStatus != null) {
                defaultfilters.add(new ViewAPIFilter("dc.som.allSoMComputers.liveStatus", "dc.common.COMPUTER", liveStatus));
            }
            
            if (computerName != null) { //filter is computerName
                // This is the only filter here built with the four-argument constructor and the
                // "like" operator. The other six use the three-argument constructor.
                defaultfilters.add(new ViewAPIFilter("dc.common.COMP_NAME", "dc.common.COMPUTER", computerName, "like"));
            }
        
            // The comparison is exact and case-sensitive, so only "True" adds the mapping; "true"
            // or "TRUE" leave mobileParams empty. The null check comes first because calling
            // equals on an absent parameter would throw a NullPointerException.
            if (isMobileView != null && isMobileView.equals("True")) {
                // Maps the output field Resource_ID to Resource.RESOURCE_ID. The systems endpoint
                // maps the same field to r.RESOURCE_ID, so the column qualifier belongs to each
                // view and should not be copied between them.
                mobileParams.add(new MobileViewAPI("Resource_ID", "Resource.RESOURCE_ID"));
            }

            // Paging, search column and search value are forwarded untouched, so this method does
            // no range checking; a negative page or limit reaches fetchJSON as sent.
            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.PATCH_SCAN_STATUS, pagelimit, pagenumber, defaultfilters, null, uriInfo, mobileParams);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }
    /**
     * This method returns JSON representation of Systems report
     * @param isMobileView
     * @param pagelimit
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param branchOffice
     * @param platForm
     * @param customGroup
     * @param domain
     * @param liveStatus
     * @param kbNumber
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */

    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("systems")
    @Produces("application/systems.v1+json")
    public String applicableSystemFilterView(@QueryParam("mobileView") String isMobileView,
            @QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("branchOffice") String branchOffice,
            @QueryParam("platform") String platForm,
            @QueryParam("customGroup") String customGroup,
            @QueryParam("domain") String domain,
            @QueryParam("liveStatus") String liveStatus,
            @QueryParam("kbnumber") String kbNumber, @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "applicableSystemFilterView");
        // The view name and DCViewConstants.APPLICABLE_SYSTEM_FILTER_VIEW are passed together
        // below. The REST path for this view is systems, not the view name.
        String viewname = "applicableSystemFilterView";
        UriInfo uriInfo = requestContext.getUriInfo();
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();
        ArrayList<MobileViewAPI> mobileParams = new ArrayList<>();
        
        try {
            // The first five filters are computer-scoped, as in the scan endpoint. Unlike the scan
            // endpoint, this one has no health or computer-name filter, and adds a patch filter
            // instead.
            if (platForm != null) { //filter is platform
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "dc.common.COMPUTER", platForm));
            }
            
            if (domain != null) { //filter is domain
                defaultfilters.add(new ViewAPIFilter("dc.common.DOMAIN_NAME", "dc.common.COMPUTER", domain));
            }
        
            if (branchOffice != null) { //filter is branch
                defaultfilters.add(new ViewAPIFilter("dc.common.BRANCH_OFF", "dc.common.COMPUTER", branchOffice));
            }
            
            if (customGroup != null) { //filter is cg
                defaultfilters.add(new ViewAPIFilter("dc.admin.cg.CG", "dc.common.COMPUTER", customGroup));
            }

            if (liveStatus != null) { //filter is liveStatus
                defaultfilters.add(new ViewAPIFilter("dc.som.allSoMComputers.liveStatus", "dc.common.COMPUTER", liveStatus));
            }
            
            if (kbNumber != null) { //filter is patch
                // This is the only filter in this endpoint that is keyed under
                // desktopcentral.common.patch, and the only one using "like". A kbnumber value
                // therefore narrows the machines by a pattern match on the patch number rather
                // than by an exact value.
                defaultfilters.add(new ViewAPIFilter("dc.common.SQNUMBER", "desktopcentral.common.patch", kbNumber,"like"));   
            }
            
            if (isMobileView != null && isMobileView.equals("True")) {
                // The qualifier here is r, where the scan view uses Resource. The mapping is added
                // only for the exact value "True".
                mobileParams.add(new MobileViewAPI("Resource_ID", "r.RESOURCE_ID"));
            }

            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.APPLICABLE_SYSTEM_FILTER_VIEW, pagelimit, pagenumber, defaultfilters, null, uriInfo, mobileParams);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }
    
    /**
     * This method returns JSON representation of downloaded patches report
     * @param pagelimit 
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param platForm
     * @param language
     * @param downloadStatus
     * @param supercededStatus
     * @param approveStatus
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("downloadedPatches")
    @Produces("application/downloadedPatches.v1+json")
    public String patchDownloadViewTable(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("platform") String platForm,
            @QueryParam("language") String language,
            @QueryParam("downloadStatus") String downloadStatus,
            @QueryParam("supercededStatus") String supercededStatus,
            @QueryParam("approveStatus") String approveStatus,
            @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "patchDownloadViewTable");
        // The view name differs from the REST path downloadedPatches; the pairing that matters is
        // with DCViewConstants.DOWNLOAD_PATCHES below.
        String viewname = "patchDownloadViewTable";
        UriInfo uriInfo = requestContext.getUriInfo();

        // No ViewAPIFilter list is built in this endpoint. Every filter travels in this map, and
        // null is passed where other endpoints pass their filter list.
        HashMap filters = new HashMap();
        try {

            // All five keys are put whether or not the parameter was sent. HashMap accepts null
            // values, so an absent parameter becomes a key mapped to null rather than a missing
            // key.
            filters.put("dLoadStatus", downloadStatus);
            // Map keys are renamed from the query names: platform becomes platFormId and language
            // becomes languageId. A client must use the query name, and fetchJSON receives the map
            // key.
            filters.put("platFormId", platForm);
            filters.put("languageId", language);
            filters.put("approveStatus", approveStatus);
            // The query parameter is spelled supercededStatus, but the map key is
            // supersededStatus, so a rename on either side must keep this line in step.
            filters.put("supersededStatus", supercededStatus);

            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.DOWNLOAD_PATCHES, pagelimit, pagenumber, null, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * This method returns JSON representation of all patches report
     * @param pagelimit
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param branchOffice
     * @param platForm
     * @param customGroup
     * @param domain
     * @param kbNumber
     * @param severity
     * @param patchStatus
     * @param approvalStatus
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("allPatches")
    @Produces("application/allPatches.v1+json")
    public String detailedview(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("branchOffice") String branchOffice,
            @QueryParam("platform") String platForm,
            @QueryParam("customGroup") String customGroup,
            @QueryParam("domain") String domain,
            @QueryParam("kbnumber") String kbNumber,
            @QueryParam("severity") String severity,
            @QueryParam("patchStatus") String patchStatus,
            @QueryParam("approvalStatus") String approvalStatus, @Context ContainerRequestContext requestContext) throws DCAPIException {
        logger.log(Level.FINE, "detailedApplicableFilterView");
        // The view name detailedApplicableFilterView differs from both the method name and the
        // allPatches path. Log entries therefore show this name, not the endpoint path.
        String viewname = "detailedApplicableFilterView";
        UriInfo uriInfo = requestContext.getUriInfo();
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();

        try {
            if (platForm != null) { //filter is platform
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "dc.common.COMPUTER", platForm));
            }
            
            if (domain != null) { //filter is domain
                defaultfilters.add(new ViewAPIFilter("dc.common.DOMAIN_NAME", "dc.common.COMPUTER", domain));
            }
        
            // Severity, patch status, approval status and kbnumber are keyed under
            // desktopcentral.common.patch, while the remaining filters are keyed under
            // dc.common.COMPUTER. This one report narrows by both machine and patch attributes.
            if (severity != null) { //filter is severity
                defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY", "desktopcentral.common.patch", severity));
            }
            
           if (branchOffice != null) { //filter is branch
                defaultfilters.add(new ViewAPIFilter("dc.common.BRANCH_OFF", "dc.common.COMPUTER", branchOffice));
            }

            if (customGroup != null) { //filter is cg
                defaultfilters.add(new ViewAPIFilter("dc.admin.cg.CG", "dc.common.COMPUTER", customGroup));
            }

            if (patchStatus != null) { //filter is status 
                defaultfilters.add(new ViewAPIFilter("dc.common.PATCH_STATUS", "desktopcentral.common.patch", patchStatus));
            }

            if (approvalStatus != null) { //filter is Approval
                // When the client sends exactly "213", the value is replaced by the four-character
                // string "null" (not a Java null) before the filter is built. Any other value,
                // such as "0213" or " 213", passes through unchanged.
                if(approvalStatus.equals("213")) {
                    approvalStatus = "null";
                }
                defaultfilters.add(new ViewAPIFilter("dc.common.APPROVE_STATUS", "desktopcentral.common.patch", approvalStatus));
            }

            // The patch number is matched with "like", while the other seven filters here use the
            // three-argument constructor.
            if (kbNumber != null) { //filter is patch name
                defaultfilters.add(new ViewAPIFilter("dc.common.SQNUMBER", "desktopcentral.common.patch", kbNumber,"like"));
            }
            
            // Built after the filter list but independently of it, so the order of these two
            // blocks does not affect the arguments passed to fetchJSON.
            HashMap filters = new HashMap();
            filters.put("isExport", "false");
            filters.put("JSONview", "true");

            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.DETAILED_VIEW, pagelimit, pagenumber, defaultfilters, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * This method returns JSON representation of the latest patches report
     * @param pagelimit
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param platForm
     * @param kbNumber
     * @param severity
     * @param approvalStatus
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("latestPatches")
    @Produces("application/latestPatches.v1+json")
    public String latestPatches(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("platform") String platForm,
            @QueryParam("kbnumber") String kbNumber,
            @QueryParam("severity") String severity,
            @QueryParam("approvalStatus") String approvalStatus, @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "LatestPatchesView");
        // Unlike the other patch reports, this view is also told the patch type through the map
        // built below.
        String viewname = "LatestPatchesView";
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();
        UriInfo uriInfo = requestContext.getUriInfo();

        try {
            if (platForm != null) { //filter is platform
                // Here platform is keyed under desktopcentral.common.patch, whereas the
                // computer-based reports key it under dc.common.COMPUTER. This endpoint has no
                // computer-scoped filters at all.
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "desktopcentral.common.patch", platForm));
            }
        
            if (severity != null) { //filter is severity
                defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY", "desktopcentral.common.patch", severity));
            }
            
            if (approvalStatus != null) { //filter is Approval
                // This is the same "213" to "null" substitution used by allPatches, missingPatches
                // and installedPatches. Keeping the four copies alike keeps the reports
                // consistent.
                if(approvalStatus.equals("213")) {
                    approvalStatus = "null";
                }
                defaultfilters.add(new ViewAPIFilter("dc.common.APPROVE_STATUS", "desktopcentral.common.patch", approvalStatus));
            }

            if (kbNumber != null) { //filter is kbNumber 
                defaultfilters.add(new ViewAPIFilter("dc.common.SQNUMBER", "desktopcentral.common.patch", kbNumber,"like"));
            }
            
            HashMap filters = new HashMap();
            filters.put("isExport", "false");
            filters.put("JSONview", "true");
            // Only this endpoint adds patchTypeParam, with the value "Latest". It is the one entry
            // by which this map differs from the maps sent by missingPatches and installedPatches.
            filters.put("patchTypeParam", "Latest");

            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.LATEST_PATCHES, pagelimit, pagenumber, defaultfilters, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * This method returns JSON representation of the missing patches report
     * @param pagelimit
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param branchOffice
     * @param platForm
     * @param kbNumber
     * @param customGroup
     * @param domain
     * @param severity
     * @param approvalStatus
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("missingPatches")
    @Produces("application/missingPatches.v1+json")
    public String missingPatches(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("branchOffice") String branchOffice,
            @QueryParam("platform") String platForm,
            @QueryParam("kbnumber") String kbNumber,
            @QueryParam("customGroup") String customGroup,
            @QueryParam("domain") String domain,
            @QueryParam("severity") String severity,
            @QueryParam("approvalStatus") String approvalStatus, @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "missingPatchFilterView");
        // This view name is paired with DCViewConstants.MISSING_PATCHES. The filters accepted here
        // are the same set that allPatches accepts, minus patchStatus.
        String viewname = "missingPatchFilterView";
        UriInfo uriInfo = requestContext.getUriInfo();
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();

        try {
            // With every parameter supplied, seven filters are added in this order: platform,
            // domain, severity, branch office, custom group, approval status and kbnumber.
            if (platForm != null) { //filter is platform
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "dc.common.COMPUTER", platForm));
            }
        
            if (domain != null) { //filter is domain
                defaultfilters.add(new ViewAPIFilter("dc.common.DOMAIN_NAME", "dc.common.COMPUTER", domain));
            }
        
            if (severity != null) { //filter is severity
                defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY", "desktopcentral.common.patch", severity));
            }
           
            if (branchOffice != null) { //filter is branch
                defaultfilters.add(new ViewAPIFilter("dc.common.BRANCH_OFF", "dc.common.COMPUTER", branchOffice));
            }

            if (customGroup != null) { //filter is cg
                defaultfilters.add(new ViewAPIFilter("dc.admin.cg.CG", "dc.common.COMPUTER", customGroup));
            }

            if (approvalStatus != null) { //filter is Approval
                // An exact "213" becomes the string "null" before the APPROVE_STATUS filter is
                // built. The comparison is case-sensitive and does not trim whitespace.
                if(approvalStatus.equals("213")) {
                    approvalStatus = "null";
                }
                defaultfilters.add(new ViewAPIFilter("dc.common.APPROVE_STATUS", "desktopcentral.common.patch", approvalStatus));
            }

            if (kbNumber != null) { //filter is kbnumber 
                defaultfilters.add(new ViewAPIFilter("dc.common.SQNUMBER", "desktopcentral.common.patch", kbNumber,"like"));
            }
            
            HashMap filters = new HashMap();
            filters.put("isExport", "false");
            filters.put("JSONview", "true");

            // The same fetchJSON overload as allPatches, with a filter list and a flag map,
            // differing only in the view name and report id.
            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.MISSING_PATCHES, pagelimit, pagenumber, defaultfilters, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }
    /**
     * This method returns JSON representation of installed patches report
     * @param pagelimit
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param branchOffice
     * @param platForm
     * @param customGroup
     * @param domain
     * @param severity
     * @param approvalStatus
     * @param kbNumber
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("installedPatches")
    @Produces("application/installedPatches.v1+json")
    public String installedPatches(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("branchOffice") String branchOffice,
            @QueryParam("platform") String platForm,
            @QueryParam("customGroup") String customGroup,
            @QueryParam("domain") String domain,
            @QueryParam("severity") String severity,
            @QueryParam("approvalStatus") String approvalStatus,
            @QueryParam("kbnumber") String kbNumber, @Context ContainerRequestContext requestContext) throws DCAPIException {
        logger.log(Level.FINE, "installedPatchFilterView");
        // Besides the view name and report id, this endpoint differs from missingPatches only in
        // the order of its query parameters. Both build the same seven filters in the same order.
        String viewname = "installedPatchFilterView";
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();
        UriInfo uriInfo = requestContext.getUriInfo();

        try {
            if (platForm != null) { //filter is platform
                defaultfilters.add(new ViewAPIFilter("dc.mdm.device_mgmt.platform", "dc.common.COMPUTER", platForm));
            }
          
            if (domain != null) { //filter is domain
                defaultfilters.add(new ViewAPIFilter("dc.common.DOMAIN_NAME", "dc.common.COMPUTER", domain));
            }
        
            if (severity != null) { //filter is severity
                defaultfilters.add(new ViewAPIFilter("dc.common.SEVERITY", "desktopcentral.common.patch", severity));
            }
           
            if (branchOffice != null) { //filter is branch
                defaultfilters.add(new ViewAPIFilter("dc.common.BRANCH_OFF", "dc.common.COMPUTER", branchOffice));
            }

            if (customGroup != null) { //filter is cg
                defaultfilters.add(new ViewAPIFilter("dc.admin.cg.CG", "dc.common.COMPUTER", customGroup));
            }

            if (approvalStatus != null) { //filter is Approval
                // The same "213" substitution as in the other patch reports. Any other approval
                // value is handed to the filter unchanged.
                if(approvalStatus.equals("213")) {
                    approvalStatus = "null";
                }
                defaultfilters.add(new ViewAPIFilter("dc.common.APPROVE_STATUS", "desktopcentral.common.patch", approvalStatus));
            }

            if (kbNumber != null) { //filter is kbNumber
                defaultfilters.add(new ViewAPIFilter("dc.common.SQNUMBER", "desktopcentral.common.patch", kbNumber,"like"));
            }
            
            HashMap filters = new HashMap();
            filters.put("isExport", "false");
            filters.put("JSONview", "true");

            // Like missingPatches, this passes a filter list and the isExport/JSONview map to the
            // nine-argument overload.
            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.INSTALLED_PATCHES, pagelimit, pagenumber, defaultfilters, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }
    /**
     * This method returns JSON representation of Windows 10 endoflife report
     * @param pagelimit
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param domain
     * @param branchOffice
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("Win10EoLSystems")
    @Produces("application/Win10EoLSystems.v1+json")
    public String Win10EoLSystems(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("domain") String domain,
            @QueryParam("branchOffice") String branchOffice,
            @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "Win10EoLSystemsView");
        // The view name is paired with DCViewConstants.WIN10_EOL_SYSTEMS, and its filters go only
        // through the parameter map.
        String viewname = "Win10EoLSystemsView";
        UriInfo uriInfo = requestContext.getUriInfo();

        // No ViewAPIFilter list is built here; null is passed in its place, and domain and branch
        // office travel as map entries.
        HashMap filters = new HashMap();
        try {
            // Both keys are always present. An absent query parameter leaves its key mapped to
            // null, because HashMap accepts null values.
            filters.put("domain", domain);
            filters.put("branchOffice", branchOffice);

            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.WIN10_EOL_SYSTEMS, pagelimit, pagenumber, null, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }
    /**
     * This method returns JSON representation of Windows Legacy endof life systems report
     * @param pagelimit
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param domain
     * @param branchOffice
     * @param ESUActivationStatus
     * @param operatingSystem
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("WinLegacyEoLSystemsView")
    @Produces("application/WinLegacyEoLSystemsView.v1+json")
    public String WinLegacyEoLSystemsView(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue,
            @QueryParam("domain") String domain,
            @QueryParam("branchOffice") String branchOffice,
            @QueryParam("ESUActivationStatus") String ESUActivationStatus,
            @QueryParam("operatingSystem") String operatingSystem,
            @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "WinLegacyEoLSystemsView");
        // The view name is paired with DCViewConstants.WIN_LEGACY_EOL_SYSTEMS. Like the Windows 10
        // report, it takes its filters only through the map.
        String viewname = "WinLegacyEoLSystemsView";
        UriInfo uriInfo = requestContext.getUriInfo();

        HashMap filters = new HashMap();
        try {
            filters.put("domain", domain);
            filters.put("branchOffice", branchOffice);
            // The query names ESUActivationStatus and operatingSystem are stored under the shorter
            // keys esuStatus and os. All four keys are always put, and a missing parameter is
            // stored as null.
            filters.put("esuStatus", ESUActivationStatus);
            filters.put("os", operatingSystem);
            
            // null is passed for the filter list, as in the Windows 10 report, so every narrowing
            // of this view depends on the map entries.
            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.WIN_LEGACY_EOL_SYSTEMS, pagelimit, pagenumber, null, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * This method returns JSON representation of APD systems view
     * @param pagelimit
     * @param taskId
     * @param pagenumber
     * @param searchcolumn
     * @param searchvalue
     * @param requestContext
     * @return
     * @throws DCAPIException 
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Path("apdSystemsView")
    @Produces("application/apdSystemsView.v1+json")
    public String ApdSystemsView(@QueryParam("pageLimit") int pagelimit,
            @QueryParam("taskId") int taskId,
            @QueryParam("page") int pagenumber,
            @QueryParam("searchColumn") String searchcolumn,
            @QueryParam("searchValue") String searchvalue, @Context ContainerRequestContext requestContext) throws DCAPIException {

        logger.log(Level.FINE, "apdSystemView");
        // The view name is paired with DCViewConstants.APD_SYSTEM_VIEW. The REST path
        // apdSystemsView differs from this name by one letter.
        String viewname = "apdSystemView";
        UriInfo uriInfo = requestContext.getUriInfo();
        // Stays empty because this endpoint adds no filters. Unlike the downloaded-patches and
        // end-of-life reports, it passes an empty list rather than null.
        ArrayList<ViewAPIFilter> defaultfilters = new ArrayList<>();

        HashMap filters = new HashMap();

        try {
            // taskId is a primitive int, so a request without taskId yields 0 and the map gets the
            // string "0". A non-numeric taskId fails JAX-RS parameter conversion before this
            // method runs.
            filters.put("taskId", String.valueOf(taskId));
            filters.put("isExport", "false");
            filters.put("JSONview", "true");

            String responseJson = APIViewJSONUtil.fetchJSON(viewname, searchcolumn, searchvalue, DCViewConstants.APD_SYSTEM_VIEW, pagelimit, pagenumber, defaultfilters, filters, uriInfo);

            return responseJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating method:", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    
}
