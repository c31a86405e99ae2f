/*
 * Serves compliance report downloads over REST: a summary view and a resource view, each as PDF or
 * XLSX depending on exportFormat. Each download endpoint reads the caller and tenant from the
 * request context and refuses with 403 when the in-progress flags for the same ids are already
 * set. Otherwise it sets those flags through ComplianceSummaryUtil, checks tenant, resource and
 * group access, has ComplianceXLSXExportService build the document, and copies it into the servlet
 * response. The flags are kept in the database and shared across requests: the two status
 * endpoints read them, and each download's finally block deletes the ones it set.
 */
package com.me.dc.compliance.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.compliance.api.v1.service.ComplianceXLSXExportService;
import com.me.dc.compliance.core.utils.ComplianceSummaryUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.VulUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;

/**
 * The download methods write the file straight into the injected HttpServletResponse and return
 * void. The only state these methods share across requests is the set of in-progress flags, kept
 * in the database under string keys built from the request ids.
 */
@Path("scap/compliance/export")
public class ComplianceXLSXExportController {
    /**
     * Shared by all instances. Failures are logged here at WARNING when they are swallowed during
     * sending, and at SEVERE when they become a 500 response.
     */
    private static Logger logger = Logger.getLogger("ComplianceLogger");
    /**
     * Builds the PDF and XLSX documents and reads and deletes the in-progress flags; setting the
     * flags goes through ComplianceSummaryUtil instead.
     */
    ComplianceXLSXExportService complianceXLSXExportService = new ComplianceXLSXExportService();
    /**
     * Codes compared against the exportFormat query parameter: 1 selects PDF and 2 selects XLSX.
     * Any other value matches neither branch, so the request finishes with nothing written and no
     * error.
     */
    public final int EXPORT_PDF = 1;
    public final int EXPORT_XLSX = 2;
    /**
     * Used only by the summary download, to fetch graph data whose scan status can stop the
     * export.
     */
    ComplianceDataService complianceDataService = new ComplianceDataService();

    /**
     * Downloads the compliance summary for one resource and profile. The steps run in a fixed
     * order: the in-progress check, setting the three flags, the tenant and access checks, the
     * scan-status check, then the export. Any exception raised after the flags are set, in the
     * checks or while generating the document, reaches the outer catch and becomes a 500. In every
     * case after that point, the finally block clears the flags.
     */
    @GET
    @Path("/summary")
    @Produces({"application/octet-stream"})
    @CustomerSegmented()
    public void summaryViewFilter(@QueryParam("exportFormat") Integer exportFormat, @QueryParam("toolID") String toolID,
                                        @QueryParam("profileId") Long profileId, @QueryParam("profileType") Integer profileType,
                                        @QueryParam("groupResourceId") Long appGroupResouceId, @QueryParam("collectionId") Long appCollectionId,
                                        @QueryParam("resourceId") Long appResourceId, @QueryParam("filter") String filter, @Context ContainerRequestContext containerRequestContext,
                                        @Context HttpServletRequest request, @Context HttpServletResponse response) throws DCAPIException {

        Long loginId;
        Long userId;
        String customerIdStr;
        Long customerId;
        // The principal is cast to DCUser. loginId feeds every access check, while userId is used
        // only to build the PDF.
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        loginId = dcUser.getLoginID();
        userId = dcUser.getUserID();
        customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // The X-Customer property selects the tenant: an absent value or "all" in any case gives
        // null, while "42" gives 42L. A non-numeric value throws NumberFormatException here,
        // before the try, so it is not turned into the DCAPIException below.
        customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : null;

        // Both buffers are declared outside the branches so that the nested finally blocks can
        // close whichever one was created.
        OutputStream responseStream = null;
        ByteArrayOutputStream streamToWritePdf = null;

        byte[] bytes = null;
        ByteArrayOutputStream baos = null;

        boolean flagsSet = false;
        try {
            // Responds 403 only when all three flags for this group, resource and profile read
            // true. flagsSet is still false at this point, so the finally block leaves those flags
            // for the download that set them.
            if (validateSummaryViewDownload(profileId, appGroupResouceId, appResourceId)) {
                logger.log(Level.WARNING, "Summary view already in progress");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // Flags are stored per id, so concurrent downloads of different resources do not block
            // each other. A null id is concatenated as "null", e.g.
            // "COMPLIANCE_SUMMARY_VIEW_RESOURCE_ID_null". They are set before the access checks
            // below, and the finally block clears them on every later exit from the try.
            flagsSet = true;
            ComplianceSummaryUtil.addOrUpdateCISDBDetails("COMPLIANCE_SUMMARY_VIEW_GROUP_RESOURCE_ID_" + appGroupResouceId, Boolean.toString(true));
            ComplianceSummaryUtil.addOrUpdateCISDBDetails("COMPLIANCE_SUMMARY_VIEW_RESOURCE_ID_" + appResourceId, Boolean.toString(true));
            ComplianceSummaryUtil.addOrUpdateCISDBDetails("COMPLIANCE_SUMMARY_VIEW_PROFILE_ID_" + profileId, Boolean.toString(true));

            //Customer based View Multitenant condition check
            if (CustomerInfoUtil.getInstance().isMSP()) {
                // The thread-local tenant is stored as text, so a null customerId is stored as
                // "null".
                CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
                // Both lookups must find a row. The login id, matched against DC_USER_ID, must be
                // mapped to this customer, and the resource must belong to it. An empty result
                // from either throws, which ends in the 500 path with the flags cleared.
                Criteria loginCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), loginId, QueryConstants.EQUAL);
                loginCriteria = loginCriteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                DataObject loginDo = DataAccess.get("LoginUserCustomerMapping", loginCriteria);

                Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                resourceCriteria = resourceCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), appResourceId, QueryConstants.EQUAL));
                DataObject resourceDo = DataAccess.get("Resource", resourceCriteria);
                if (loginDo.isEmpty() || resourceDo.isEmpty()) {
                    throw new Exception("Invalid customerId " + customerId);
                }
            }

            // These two checks run whether or not the server is multi-tenant: the login must
            // manage the resource, and the group must be in the login's scope.
            if (!DCCoreUserHandler.isUserManagingComputer(loginId, appResourceId)) {
                throw new Exception("Invalid resourceId " + appResourceId);
            }

            if (!VulUtil.getInstance().isCGInScope(appGroupResouceId, loginId)) {
                throw new Exception("Invalid groupResourceId " + appGroupResouceId);
            }

            String reportName = "SummaryView";
            long startTime = System.currentTimeMillis();
            String summaryScanStatus;
            //for graph data of summary view
            HashMap summaryGraphData = complianceDataService.getResultGraphDataForProfile(appResourceId, appCollectionId, profileId, profileType);
            summaryScanStatus = "";
            // The scan state sits under the key "scan". If that key is present and its value is
            // YET_TO_SCAN in any case, the throw below surfaces as a 500 with the flags cleared.
            if (summaryGraphData.containsKey("scan")) {
                summaryScanStatus = (String) summaryGraphData.get("scan");
                if (summaryScanStatus.equalsIgnoreCase("YET_TO_SCAN")) {
                    throw new Exception("Summary view cannot be downloaded due to YET_TO_SCAN policies");
                }
            }
            // exportFormat is unboxed here, so a request without it throws NullPointerException,
            // which the outer catch turns into the 500 response.
            if (exportFormat.intValue() == EXPORT_PDF) {
                // The download name is the report name followed by the start time in milliseconds;
                // for example, startTime 12345 gives SummaryView12345.pdf.
                String fileName = reportName + startTime + ".pdf";
                // The whole PDF is built in memory before any header is set, so a failure here
                // happens before anything is written to the response and reaches the outer catch.
                streamToWritePdf = complianceXLSXExportService.generateSummaryViewDocument(toolID, userId, profileId, appGroupResouceId, appResourceId, appCollectionId, customerId, filter, request);

                try {
                    // Content-Length is taken from the buffer size, which is the exact number of
                    // bytes that writeTo copies below.
                    int length = streamToWritePdf.size();
                    if (length > Integer.MAX_VALUE) {
                        logger.log(Level.WARNING, " Content Size is too large to process for summary view pdf format");
                    } else {
                        response.setContentType("application/pdf");
                        response.setContentLength(length);
                        response.setHeader("X-FileName", fileName);
                        response.setHeader("Pragma", "public");
                        response.setHeader("Cache-Control", "max-age=0");
                        // The attachment disposition makes browsers save the body under fileName
                        // instead of displaying it; the same name is also sent in X-FileName.
                        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                        try {
                            // A write failure, for example from a client that disconnected, is
                            // only logged. The method then returns normally and the flags are
                            // still cleared.
                            responseStream = response.getOutputStream();
                            streamToWritePdf.writeTo(responseStream);
                        } catch (IOException ie) {
                            logger.log(Level.WARNING, "Exception while writing in response OutputStream for pdf summary view", ie);
                        } finally {
                            try {
                                if (responseStream != null) {
                                    responseStream.close();
                                }
                            } catch (IOException ie) {
                                logger.log(Level.WARNING, "response OutputStream not open ", ie);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any other error while sending is logged and swallowed, so the caller sees a
                    // normal completion rather than the 500 path.
                    logger.log(Level.WARNING, "Exception while exporting in ComplianceXLSXExportController", ex);
                } finally {
                    try {
                        if (streamToWritePdf != null) {
                            // Closing a ByteArrayOutputStream has no effect; it is closed here
                            // only to keep the branch symmetrical with stream handling.
                            streamToWritePdf.close();
                        }
                    } catch (IOException ie) {
                        logger.log(Level.WARNING, "ByteArrayOutputStream not open for pdf summary view", ie);
                    }

                }

            } else if (exportFormat.intValue() == EXPORT_XLSX) {
                String fileName = reportName + startTime + ".xlsx";
                // The service writes the workbook to a File named by fileName. The file is then
                // read whole into memory and copied into a buffer of exactly its size, before any
                // header is set.
                File summaryFile = complianceXLSXExportService.generateXLSXSummaryView(fileName, profileId, profileType, appGroupResouceId, appCollectionId, appResourceId, filter);

                bytes = FileUtils.readFileToByteArray(summaryFile);
                baos = new ByteArrayOutputStream(bytes.length);
                baos.write(bytes, 0, bytes.length);

                try {
                    int length = (int) summaryFile.length();
                    if (length > Integer.MAX_VALUE) {
                        logger.log(Level.WARNING, " Content Size is too large to process for xlsx summary view");
                    } else {
                        // XLSX is sent as a generic binary type; only the .xlsx extension in the
                        // attachment name identifies the format.
                        response.setContentType("application/octet-stream");
                        response.setContentLength(length);
                        response.setHeader("X-FileName", fileName);
                        response.setHeader("Pragma", "public");
                        response.setHeader("Cache-Control", "max-age=0");
                        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                        try {
                            responseStream = response.getOutputStream();
                            // As in the PDF branch, a failed write is only logged, and the outer
                            // finally still runs.
                            baos.writeTo(responseStream);
                        } catch (IOException ie) {
                            logger.log(Level.WARNING, "Exception while writing in response OutputStream for xlsx summary view", ie);
                        } finally {
                            try {
                                if (responseStream != null) {
                                    responseStream.close();
                                }
                            } catch (IOException ie) {
                                logger.log(Level.WARNING, "response OutputStream not open for xlsx summary view ", ie);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception while exporting in ComplianceXLSXExportController", ex);
                } finally {
                    try {
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException ie) {
                        logger.log(Level.WARNING, "ByteArrayOutputStream not open for xlsx summary view", ie);
                    }
                }
            }
        } catch (Exception ex) {
            // String concatenation logs only the exception's toString, without a stack trace. The
            // rethrown DCAPIException carries status 500 and a message naming only the resource
            // id, so the check that failed appears only in the log.
            logger.log(Level.SEVERE, "Exception while forming the response for xlsx summary view" + ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Download failed for " + appResourceId, new String[0]);
        } finally {
            // Runs on success, on any thrown error and after swallowed write errors, but not after
            // the 403 return. The keys are rebuilt exactly as they were set above, including the
            // "null" suffix for a missing id.
            if (flagsSet) {
                complianceXLSXExportService.deleteCisDetails("COMPLIANCE_SUMMARY_VIEW_GROUP_RESOURCE_ID_" + appGroupResouceId);
                complianceXLSXExportService.deleteCisDetails("COMPLIANCE_SUMMARY_VIEW_RESOURCE_ID_" + appResourceId);
                complianceXLSXExportService.deleteCisDetails("COMPLIANCE_SUMMARY_VIEW_PROFILE_ID_" + profileId);
            }
        }
    }

    /**
     * Downloads the per-resource compliance view. It follows the same order as the summary
     * download, but uses two flags (group and resource), takes no profile and has no scan-status
     * check. appFilter and scanStatus are passed through unchanged to the generators, and
     * customerId reaches both the PDF and the XLSX builder.
     */
    @GET
    @Path("/resource")
    @Produces({"application/octet-stream"})
    @CustomerSegmented()
    public void resourceViewFilter(@QueryParam("exportFormat") Integer exportFormat, @QueryParam("toolID") String toolID,
                                         @QueryParam("groupResourceId") Long appGroupResouceId, @QueryParam("collectionId") Long appCollectionId,
                                         @QueryParam("resourceId") Long appResourceId, @QueryParam("filter") String filter,
                                         @QueryParam("appFilter") String appFilter, @QueryParam("scanStatus") String scanStatus, @Context ContainerRequestContext containerRequestContext,
                                         @Context HttpServletRequest request, @Context HttpServletResponse response) throws DCAPIException {

        Long loginId;
        Long userId;
        String customerIdStr;
        Long customerId;
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        loginId = dcUser.getLoginID();
        userId = dcUser.getUserID();
        customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // Same tenant parsing as the summary download: an absent value or "all" gives null, and
        // any other value must parse as a number.
        customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : null;
        OutputStream responseStream = null;
        ByteArrayOutputStream streamToWritePdf = null;

        byte[] bytes = null;
        ByteArrayOutputStream baos = null;

        boolean flagsSet = false;
        try {
            // Responds 403 when both flags for this group and resource read true. The summary
            // download uses different key prefixes, so the two kinds of export never block each
            // other.
            if (validateResourceViewDownload(appGroupResouceId, appResourceId)) {
                logger.log(Level.WARNING, "Resource view already in progress");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // A null id still produces a key, so two requests that both omit the same id share
            // that key and can block each other.
            flagsSet = true;
            ComplianceSummaryUtil.addOrUpdateCISDBDetails("COMPLIANCE_RESOURCE_VIEW_GROUP_RESOURCE_ID_" + appGroupResouceId, Boolean.toString(true));
            ComplianceSummaryUtil.addOrUpdateCISDBDetails("COMPLIANCE_RESOURCE_VIEW_RESOURCE_ID_" + appResourceId, Boolean.toString(true));

            //Customer based View Multitenant condition check
            if (CustomerInfoUtil.getInstance().isMSP()) {
                // Same tenant check as the summary download: the login must be mapped to
                // customerId and the resource must belong to it, or the request ends in the 500
                // path.
                CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
                Criteria loginCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), loginId, QueryConstants.EQUAL);
                loginCriteria = loginCriteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                DataObject loginDo = DataAccess.get("LoginUserCustomerMapping", loginCriteria);

                Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                resourceCriteria = resourceCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), appResourceId, QueryConstants.EQUAL));
                DataObject resourceDo = DataAccess.get("Resource", resourceCriteria);
                if (loginDo.isEmpty() || resourceDo.isEmpty()) {
                    throw new Exception("Invalid customerId " + customerId);
                }
            }

            if (!DCCoreUserHandler.isUserManagingComputer(loginId, appResourceId)) {
                throw new Exception("Invalid resourceId " + appResourceId);
            }

            if (!VulUtil.getInstance().isCGInScope(appGroupResouceId, loginId)) {
                throw new Exception("Invalid groupResourceId " + appGroupResouceId);
            }
            String reportName = "ResourceView";
            long startTime = System.currentTimeMillis();
            // The Integer is unboxed for the comparison with the int constant, so a missing
            // exportFormat throws NullPointerException and ends in the 500 path.
            if (exportFormat == EXPORT_PDF) {   // pdf export

                // For example, startTime 12345 gives ResourceView12345.pdf, which is used both as
                // the attachment name and in X-FileName.
                String fileName = reportName + startTime + ".pdf";
                streamToWritePdf = complianceXLSXExportService.generateResourceViewDocument(toolID, userId, appGroupResouceId, appResourceId, appCollectionId, customerId, filter, appFilter, scanStatus, request);

                try {
                    // Content-Length is taken from the in-memory PDF buffer, the same bytes that
                    // writeTo sends below.
                    int length = streamToWritePdf.size();
                    if (length > Integer.MAX_VALUE) {
                        logger.log(Level.WARNING, " Content Size is too large to process for pdf resource view");
                    } else {
                        response.setContentType("application/pdf");
                        response.setContentLength(length);
                        response.setHeader("X-FileName", fileName);
                        response.setHeader("Pragma", "public");
                        response.setHeader("Cache-Control", "max-age=0");
                        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                        try {
                            responseStream = response.getOutputStream();
                            // Write errors are only logged, so the method returns normally and the
                            // finally below still clears both flags.
                            streamToWritePdf.writeTo(responseStream);
                        } catch (IOException ie) {
                            logger.log(Level.WARNING, "Exception while writing in response OutputStream for pdf resource view", ie);
                        } finally {
                            try {
                                if (responseStream != null) {
                                    responseStream.close();
                                }
                            } catch (IOException ie) {
                                logger.log(Level.WARNING, "response OutputStream not open for pdf resource view ", ie);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception while exporting in ComplianceXLSXExportController", ex);
                } finally {
                    try {
                        if (streamToWritePdf != null) {
                            streamToWritePdf.close();
                        }
                    } catch (IOException ie) {
                        logger.log(Level.WARNING, "ByteArrayOutputStream not open for pdf resource view", ie);
                    }
                }
            } else if (exportFormat == EXPORT_XLSX) {   //xlsx export path

                String fileName = reportName + startTime + ".xlsx";

                // The resource XLSX builder takes customerId, which the summary XLSX builder does
                // not receive.
                File resourceFile = complianceXLSXExportService.generateXLSXResourceView(fileName, appGroupResouceId, appCollectionId, appResourceId, customerId, filter, appFilter, scanStatus);

                // The file is loaded whole into memory and copied into a buffer sized to it, so
                // memory use per request grows with the report size.
                bytes = FileUtils.readFileToByteArray(resourceFile);
                baos = new ByteArrayOutputStream(bytes.length);
                baos.write(bytes, 0, bytes.length);

                try {
                    int length = (int) resourceFile.length();
                    if (length > Integer.MAX_VALUE) {
                        logger.log(Level.WARNING, " Content Size is too large to process for xlsx resource view");
                    } else {
                        response.setContentType("application/octet-stream");
                        response.setContentLength(length);
                        response.setHeader("X-FileName", fileName);
                        response.setHeader("Pragma", "public");
                        response.setHeader("Cache-Control", "max-age=0");
                        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                        try {
                            responseStream = response.getOutputStream();
                            // A failed copy to the client is logged without rethrowing, just as in
                            // the PDF branch.
                            baos.writeTo(responseStream);
                        } catch (IOException ie) {
                            logger.log(Level.WARNING, "Exception while writing in response OutputStream for xlsx resource view", ie);
                        } finally {
                            try {
                                if (responseStream != null) {
                                    responseStream.close();
                                }
                            } catch (IOException ie) {
                                logger.log(Level.WARNING, "response OutputStream not open for xlsx resource view", ie);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception while exporting in ComplianceXLSXExportController", ex);
                } finally {
                    try {
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException ie) {
                        logger.log(Level.WARNING, "ByteArrayOutputStream not open for xlsx resource view", ie);
                    }
                }
            }
        } catch (Exception ex) {
            // The client gets the caught exception's text as the error message. For example, a
            // failed managing-computer check reports "java.lang.Exception: Invalid resourceId 7".
            logger.log(Level.SEVERE, "Exception while forming the response" + ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, String.valueOf(ex), new String[0]);
        }finally {
            // Skipped after the 403 return, so a rejected request does not delete flags that
            // belong to the download still running.
            if (flagsSet) {
                complianceXLSXExportService.deleteCisDetails("COMPLIANCE_RESOURCE_VIEW_GROUP_RESOURCE_ID_" + appGroupResouceId);
                complianceXLSXExportService.deleteCisDetails("COMPLIANCE_RESOURCE_VIEW_RESOURCE_ID_" + appResourceId);
            }
        }
    }

    /**
     * Reports whether a summary download for these ids is in progress; summaryViewFilter also
     * calls it directly. Each flag is parsed with Boolean.parseBoolean, which returns true only
     * for "true" in any case, so a null value or any other text counts as false. The result is
     * true only when all three flags are true, and evaluation stops at the first false. Any error
     * while reading the flags becomes a 500 response.
     */
    @GET
    @Path("/downloadSummaryStatus")
    @Produces({"application/validateSummaryViewDownload.v1+json"})
    public Boolean validateSummaryViewDownload(@QueryParam("profileId") Long profileId, @QueryParam("groupResourceId") Long appGroupResouceId, @QueryParam("resourceId") Long appResourceId) throws DCAPIException {

        try {
            return Boolean.parseBoolean(complianceXLSXExportService.getDBCisDetails("COMPLIANCE_SUMMARY_VIEW_GROUP_RESOURCE_ID_" + appGroupResouceId))
                    && Boolean.parseBoolean(complianceXLSXExportService.getDBCisDetails("COMPLIANCE_SUMMARY_VIEW_RESOURCE_ID_" + appResourceId))
                    && Boolean.parseBoolean(complianceXLSXExportService.getDBCisDetails("COMPLIANCE_SUMMARY_VIEW_PROFILE_ID_" + profileId));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while forming the response" + ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Download failed for summary view", new String[0]);
        }
    }

    /**
     * Reports whether a resource download for this group and resource is in progress, and is
     * called directly by resourceViewFilter. It returns true only when both flags parse as true,
     * so one download flagging only the same resource does not block. Errors while reading the
     * flags become a 500 response.
     */
    @GET
    @Path("/downloadResourceStatus")
    @Produces({"application/validateResourceViewDownload.v1+json"})
    public Boolean validateResourceViewDownload(@QueryParam("groupResourceId") Long appGroupResouceId, @QueryParam("resourceId") Long appResourceId) throws DCAPIException {

        try {
            return Boolean.parseBoolean(complianceXLSXExportService.getDBCisDetails("COMPLIANCE_RESOURCE_VIEW_GROUP_RESOURCE_ID_" + appGroupResouceId))
                    && Boolean.parseBoolean(complianceXLSXExportService.getDBCisDetails("COMPLIANCE_RESOURCE_VIEW_RESOURCE_ID_" + appResourceId));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking the download status" + ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Download failed for resource view", new String[0]);
        }
    }
}
