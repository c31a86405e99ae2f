/*
 * Serves the patch settings REST calls by delegating to the patch utilities. Each method reads or
 * changes one setting and returns a HashMap or model, or turns a failure into a DCAPIException.
 * getTechSummaryGeneration is the exception: it reports "failed" in its map instead of throwing.
 * Approval lives in two places, the PATCH_APPROVAL general setting and the approvals
 * ApprovePatchesUtil manages. updateApprovalSettings keeps the two in step by approving or
 * unapproving everything whenever the setting flips. No state is held between calls.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.cleanupSettings.DownloadSettings;
import com.me.dc.patch.util.ApprovePatchesUtil;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Patch settings of the REST API: the technician's patch summary, patch approval (the manual
 * approval setting and the approved patches), the download settings and the mail of the patch
 * database update. The push notification and patch store settings come from the on-premise
 * service this one extends.
 */
public class PatchSettingsService extends com.me.dcop.patch.api.v1.service.PatchSettingsService {

    /**
     * The logger is shared by every method here; failures are logged before they are rethrown or
     * reported.
     */
    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * The key of the general patch setting whose enabled flag means manual approval.
     */
    private static final String PATCH_APPROVAL = "PATCH_APPROVAL"; //No I18N
    /**
     * The EMailAddr module name under which the recipients of the patch database update are
     * stored.
     */
    private static final String DB_UPDATE_MODULE = "AutoUpdateDBTask"; //No I18N
    /**
     * The STATUS_ID value that getAllApprovedPatches filters CustomerPatchStatus rows on.
     */
    private static final int APPROVED_STATUS_ID = 211;

    /**
     * Regenerates the technician's patch summary when computers were scanned since it was last
     * generated: status "generated", otherwise "notRequired".
     */
    public HashMap getTechSummaryGeneration(Long customerId, Long loginId) {
        HashMap result = new HashMap();
        // The status starts as notRequired, so a null or zero scan count leaves it unchanged.
        result.put("status", "notRequired");
        try {
            // The time this technician's summary was last generated, which is handed to the scan
            // count.
            Long summaryTime = PatchSummaryUtil.getInstance().getLastSummaryGenrateTime(loginId, customerId, "REPORT_GENERATED_ON");
            Integer scanCount = PatchSummaryUtil.getSuccessfullyScannedComputersCount(customerId, loginId, summaryTime);
            // A null count counts as no scans, so the summary is not regenerated.
            if (scanCount != null && scanCount > 0) {
                // These properties mark the run as a technician summary for this customer and
                // login.
                Properties prop = new Properties();
                prop.put("customerID", customerId);
                prop.put("TECH_ID", loginId);
                prop.put("IS_TECH_SUMMARY", "true");
                new PatchReportHandler().updatePatchStatus(prop);
                result.put("status", "generated");
            }
        } catch (Exception ex) {
            // Any failure is logged and reported as status "failed" rather than thrown, so the
            // caller always gets a map back.
            LOGGER.log(Level.WARNING, "Exception while generating the technician summary for " + loginId, ex);
            result.put("status", "failed");
        }
        return result;
    }

    /**
     * The customer's approved patches, a page of them (pageNo from 1, limit rows; all when
     * either is missing), by approval time: approval time to the patch ids approved then, the form
     * migrateApprovedPatches takes back.
     */
    public Map getAllApprovedPatches(Long customerId, Integer pageNo, Integer limit) throws DCAPIException {
        // A LinkedHashMap keeps the keys in the query's ascending UPDATED_TIME order; a plain
        // HashMap would lose that order.
        Map<Long, List<Long>> approvedPatches = new LinkedHashMap<Long, List<Long>>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
            query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "*"));
            Criteria criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), APPROVED_STATUS_ID, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            // Sorting by time and then by patch id gives rows with equal times a fixed order, so
            // pages taken one after another line up.
            query.addSortColumn(new SortColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), true));
            // The range start is 1-based: pageNo 3 with limit 20 starts at row (3-1)*20+1 = 41 and
            // takes 20 rows. A missing, zero or negative pageNo or limit returns all rows.
            if (pageNo != null && limit != null && pageNo > 0 && limit > 0) {
                query.setRange(new Range((pageNo - 1) * limit + 1, limit));
            }
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("CustomerPatchStatus");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long updatedTime = (Long) row.get("UPDATED_TIME");
                List<Long> patchIds = approvedPatches.get(updatedTime);
                // Patches approved at the same time are collected in one list under that time.
                if (patchIds == null) {
                    patchIds = new ArrayList<Long>();
                    approvedPatches.put(updatedTime, patchIds);
                }
                patchIds.add((Long) row.get("PATCH_ID"));
            }
        } catch (Exception ex) {
            // Any failure is logged and becomes an internal error; a partly built map is
            // discarded.
            LOGGER.log(Level.SEVERE, "Exception while reading the approved patches of " + customerId, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return approvedPatches;
    }

    /**
     * Approves (approve true) or unapproves the patches of patchesMap's "patchIDs" for the customer.
     * Only a user managing all computers may do so, or any user when scope-based approval is on.
     */
    public HashMap approvePatches(HashMap patchesMap, DCUser dcUser, boolean approve, Long customerId) throws DCAPIException {
        // The role check runs before the request body is read. A user without All_Managed_Computer
        // is refused with UNAUTHORIZED unless scope-based approval is enabled.
        boolean isAllManaged = DMUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
        if (!isAllManaged && !DeploymentUtils.getInstance().isScopeBasedApprovalEnabled()) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        // A null map, a missing key or an empty list all end in INCORRECT_REQUEST_DATA.
        List patchIdList = patchesMap == null ? null : (List) patchesMap.get("patchIDs");
        if (patchIdList == null || patchIdList.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "No patches specified", new String[0]);
        }
        Long[] patchIds = new Long[patchIdList.size()];
        try {
            for (int i = 0; i < patchIds.length; i++) {
                // Each element is converted through its string form, so 101, 101L and "101" all
                // become 101L, while "abc", 1.5 or a null element fail.
                patchIds[i] = Long.valueOf(String.valueOf(patchIdList.get(i)));
            }
        } catch (NumberFormatException ex) {
            // A single bad id rejects the whole request before any patch is approved.
            throw new DCAPIException(DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "Invalid patch id", new String[0]);
        }
        if (approve) {
            // Approving records the acting user's id, while unapproving takes only the patches and
            // the customer.
            ApprovePatchesUtil.getInstance().approvePatches(patchIds, customerId, dcUser.getUserID());
        } else {
            ApprovePatchesUtil.getInstance().unApprovePatches(patchIds, customerId);
        }
        HashMap result = new HashMap();
        // Only success is reported here; errors from ApprovePatchesUtil are not caught in this
        // method.
        result.put("status", "success");
        return result;
    }

    /**
     * The customer's patch approval: "manual" when patches must be approved before deployment,
     * else "automatic".
     */
    public HashMap getApprovalSettings(Long customerID) {
        HashMap result = new HashMap();
        // The setting being enabled means manual approval; when it is off the answer is automatic.
        boolean isManual = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, PATCH_APPROVAL);
        result.put("patch_approval", isManual ? "manual" : "automatic");
        return result;
    }

    /**
     * Sets the customer's patch approval from approvalMap's "patch_approval" ("manual" or
     * "automatic"). Turning manual approval on approves every patch there is now, so nothing
     * deployable is held back; turning it off drops the approvals (declines stay).
     */
    public HashMap updateApprovalSettings(Long customerID, String user, HashMap approvalMap) throws DCAPIException {
        Object value = approvalMap == null ? null : approvalMap.get("patch_approval");
        // Only the exact lowercase strings pass. A null map, a missing key, "Manual" or a
        // non-string value is rejected.
        if (!"manual".equals(value) && !"automatic".equals(value)) {
            throw new DCAPIException(DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "patch_approval must be manual or automatic", new String[0]);
        }
        boolean manual = "manual".equals(value);
        boolean wasManual = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, PATCH_APPROVAL);
        // Nothing is written when the setting already matches, so repeating the request does not
        // approve or unapprove every patch again.
        if (manual != wasManual) {
            PatchUtil.getInstance().addOrUpdategenralPatchSettings(customerID, PATCH_APPROVAL, manual);
            if (manual) {
                // The login name is turned into a user id, which approveAllPatches then receives.
                ApprovePatchesUtil.getInstance().approveAllPatches(customerID, DMUserHandler.getUserID(user));
            } else {
                ApprovePatchesUtil.getInstance().unApproveAllPatches(customerID);
            }
            // A log line is written only when the setting actually changes.
            LOGGER.log(Level.INFO, "Patch approval of customer {0} set to {1} by {2}", new Object[]{customerID, value, user});
        }
        // The stored setting is read back rather than echoing the input, so the response shows
        // what was saved.
        return getApprovalSettings(customerID);
    }

    /**
     * Both download-settings methods delegate to the download settings API and turn any exception
     * into INTERNAL_ERROR after logging it.
     */
    public DownloadSettings getDownloadSettings() throws DCAPIException {
        try {
            return PatchAPIFactoryProvider.getDownloadSettingsAPI().getDownloadSettings();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the download settings", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    public void setDownloadSettings(DownloadSettings downloadSettings) throws DCAPIException {
        try {
            // The settings are saved as given, with no check here of the days or the window times.
            PatchAPIFactoryProvider.getDownloadSettingsAPI().setDownloadSettings(downloadSettings);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while saving the download settings", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Mails the patch database update's results to these addresses (stored comma-separated).
     */
    public void processEmailSettings(List<String> emailsList) throws Exception {
        // The list is joined with commas, so ["p", "q"] is stored as "p,q". An empty list gives an
        // empty string, and a null list throws NullPointerException.
        EMailAddressHandler.getInstance().addOrUpdateEMailAddress(String.join(",", emailsList), DB_UPDATE_MODULE);
    }

    /**
     * Stops the mail of the workflow (module); the addresses stay stored.
     */
    public void disableEmailSettings(String workflowName) throws Exception {
        // SEND_MAIL is set to false on the first row found for the module, so the addresses stay
        // stored. When no row exists, nothing is changed.
        DataObject dataObject = SyMUtil.getPersistence().get("EMailAddr", new Criteria(Column.getColumn("EMailAddr", "MODULE"), workflowName, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("EMailAddr");
            row.set("SEND_MAIL", Boolean.FALSE);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
    }
}
