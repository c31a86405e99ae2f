/*
 * Turns raw replication rows into display values after the default rendering. Four column aliases
 * get their VALUE attribute rewritten: remarks and status codes become localized text, and stored
 * timestamps become formatted times. A computed next replication time gets a date and, for
 * on-screen views, a warning remark when BranchOfficeTransformer rejects the time. The isExport
 * request parameter picks Utils.getTime for exports and Utils.getEventTime otherwise. Exceptions
 * are logged and not rethrown, so the default rendering and any attributes already replaced stay
 * in place.
 */
package com.me.uems.patch_mgmt.deployment.apd.webclient;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.admin.som.BranchOfficeTransformer;
import com.adventnet.sym.webclient.reports.action.CollnRepSummaryViewTransformer;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class APDReplicationViewTransformer extends DefaultTransformer {

    private static final Logger logger = Logger.getLogger(APDReplicationViewTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {

        try {
            // The default rendering runs first, so the VALUE and PAYLOAD entries put below
            // override what it produced.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnAlias = tableContext.getPropertyName();
            Object columnValue = tableContext.getPropertyValue();
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            // A null value skips every rewrite below and keeps the default output.
            if (columnValue != null) {
                String value = "--";
                // The remark stored in the row is passed to I18N.getMsg as a message key. This
                // alias is matched case-sensitively, unlike the other three.
                if (columnAlias.equals("DSToCollnReplicationRel.REMARKS")) {
                    String remarks = columnValue.toString();
                    String remark_i18n = I18N.getMsg(remarks);
                    columnProperties.put("VALUE", remark_i18n);
                } else if (columnAlias.equalsIgnoreCase("DSToCollnReplicationRel.STATUS")) {
                    String statusData = String.valueOf(columnValue.toString());
                    // Codes map to message keys: -1 to yet_to_replicate, 13 to FAILURE, 0 to
                    // SUCCESS, 80001 to retry_in_progress, 5 to dc.conf.confdet.sus and 80002 to
                    // not_applicable. Any other code shows dc.common.UNKNOWN.
                    Long status = Long.parseLong(statusData);
                    String status_str = "dc.common.UNKNOWN";
                    if (status == -1) {
                        status_str = "dc.db.som.status.yet_to_replicate";
                    } else if (status == 13) {
                        status_str = "dc.common.FAILURE";
                    } else if (status == 0) {
                        status_str = "dc.common.SUCCESS";
                    } else if (status == 80001) {
                        status_str = "dc.db.config.status.retry_in_progress";
                    } else if (status == 5) {
                        status_str = "dc.conf.confdet.sus";
                    } else if (status == 80002) {
                        status_str = "dc.db.config.status.not_applicable";
                    }
                    status_str = I18N.getMsg(status_str);
                    columnProperties.put("VALUE", status_str);
                    // The raw code is kept in PAYLOAD.value, so the numeric status travels
                    // alongside the localized text.
                    JSONObject payload = new JSONObject();
                    payload.put("value", columnValue);
                    columnProperties.put("PAYLOAD", payload);
                } else if (columnAlias.equalsIgnoreCase("DSToCollnReplicationRel.REPLICATED_TIME") || columnAlias.equalsIgnoreCase("DSToCollnReplicationRel.LAST_SUCCESS_REPLICATION")) {
                    // Zero or negative stored times show "--". Other values are seconds, scaled to
                    // milliseconds before formatting; for example, 1700000000 becomes
                    // 1700000000000L.
                    if ((Long) data <= 0) {
                        value = "--";
                    } else if (isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = Utils.getTime(((Long) columnValue) * 1000L);
                    } else {
                        value = Utils.getEventTime(((Long) columnValue) * 1000L);
                    }
                    columnProperties.put("VALUE", value);
                } else if (columnAlias.equalsIgnoreCase("NEXT_REPLICATION_TIME")) {
                    JSONObject payload = new JSONObject();
                    // getNextRepTimeValue already returns milliseconds, so no scaling is applied
                    // here, unlike the timestamps above.
                    long nextRepTime = getNextRepTimeValue(tableContext);
                    String dateFormate = "--";
                    if (isExport != null && isExport.equalsIgnoreCase("true")) {
                        dateFormate = Utils.getTime(nextRepTime);
                    }
                    else {
                        dateFormate = Utils.getEventTime(nextRepTime);
                    }

                    boolean isValidTime = new BranchOfficeTransformer().getValidTime(tableContext, nextRepTime);
                    // The lost-server remark is added only outside exports; exported cells carry
                    // just the formatted time.
                    if (!isValidTime && (isExport == null || !isExport.equalsIgnoreCase("true"))) {
                        String msg = com.adventnet.i18n.I18N.getMsg("dc.admin.RO.DS_lost");
                        payload.put("remarks", msg);
                    }
                    // A next time of 0 shows "--" instead of the formatted date.
                    columnProperties.put("VALUE", (nextRepTime != 0 ? dateFormate : "--"));
                    columnProperties.put("PAYLOAD", payload);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while rendering apdReplicationDetailsView cell", e);
            e.printStackTrace();
        }
    }

    /**
     * Starts from the current clock time. That time is replaced only when LAST_CONTACT_TIME is
     * non-null and not -1 and the row has a POLICY_ID. In that case CollnRepSummaryViewTransformer
     * computes the time from the collection id, policy id and last contact time. A row with a
     * missing or -1 contact time, or no policy, therefore reports the present moment.
     */
    private long getNextRepTimeValue(TransformerContext tableContext) {
        Long lastContactTime = (Long) tableContext.getAssociatedPropertyValue("DisServerDetails.LAST_CONTACT_TIME");
        Long collectionID = (Long) tableContext.getAssociatedPropertyValue("TaskToCollection.COLLECTION_ID");
        long nextRepTime = System.currentTimeMillis();
        if (lastContactTime != null && !lastContactTime.equals(-1L)) {
            Long policyId = (Long) tableContext.getAssociatedPropertyValue("ReplicationPolicyDetails.POLICY_ID");
            if (policyId != null) {
                nextRepTime = CollnRepSummaryViewTransformer.getInstance().getNextRepTimeValue(collectionID, policyId, lastContactTime);
            }
        }
        return nextRepTime;
    }

}
