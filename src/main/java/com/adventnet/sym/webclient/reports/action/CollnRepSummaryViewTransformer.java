/*
 * Turns raw cells of the collection replication summary table into display text. Remark keys and
 * numeric status codes become localized strings, and the raw status also goes into a payload.
 * Replication times stored in seconds are scaled to milliseconds and then formatted, using one
 * format for export and another for on-screen display. The next replication time is computed per
 * row from the row's distributor contact time and replication policy. Any exception in a cell is
 * logged, and the cell keeps what the default rendering produced.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeTransformer;
import com.adventnet.sym.webclient.admin.som.ReplicationPolicyUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer class for rendering replicated remarks after i18n.
 *
 */
public class CollnRepSummaryViewTransformer extends DefaultTransformer {

	private Logger logger = Logger.getLogger(CollnRepSummaryViewTransformer.class.getName());
	private static CollnRepSummaryViewTransformer collnRepTransformer = null;

	public CollnRepSummaryViewTransformer() {
	}

	/**
	 * Return the instance of CollnRepSummaryViewTransformer
	 *
	 * @return instance CollnRepSummaryViewTransformer
	 */
	public static CollnRepSummaryViewTransformer getInstance() {
		return collnRepTransformer == null ? new CollnRepSummaryViewTransformer()
				: collnRepTransformer;
	}

	/**
	 * Method to render cell data before rendering.
	 * @param tableContext holds the render attributes and data for each column
	 */
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			// The superclass fills the rendered attributes first. Only the columns handled below
			// overwrite VALUE, and every other column keeps the default output.
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnAlias = tableContext.getPropertyName();
			Object columnValue = tableContext.getPropertyValue();
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			// Null cells are not touched, so they show whatever the default rendering gave.
			if (columnValue != null) {
				String value = "--";
				if (columnAlias.equals("DSToCollnReplicationRel.REMARKS")) {
					String remarks = columnValue.toString();
					// The stored remark is an i18n key, and its translated text replaces the
					// displayed value.
					String remark_i18n = I18N.getMsg(remarks);
					columnProperties.put("VALUE", remark_i18n);
				} else if (columnAlias.equalsIgnoreCase("DSToCollnReplicationRel.STATUS")) {
					String statusData = String.valueOf(columnValue.toString());
					Long status = Long.parseLong(statusData);
					// Any code outside the four handled below falls back to the unknown message
					// key.
					String status_str = "dc.common.UNKNOWN";
					if (status.longValue() == -1L) {
						status_str = "dc.db.som.status.yet_to_replicate";
					} else if (status.longValue() == 13L) {
						status_str = "dc.common.FAILURE";
					} else if (status.longValue() == 0L) {
						status_str = "dc.common.SUCCESS";
					} else if (status.longValue() == 80001L) {
						status_str = "dc.db.config.status.retry_in_progress";
					}
					status_str = I18N.getMsg(status_str);
					columnProperties.put("VALUE", status_str);
					// The untranslated code goes into PAYLOAD so the client still has the numeric
					// status alongside the localized label.
					JSONObject payload = new JSONObject();
					payload.put("status", columnValue);
					columnProperties.put("PAYLOAD", payload);
				} else if (columnAlias.equalsIgnoreCase("DSToCollnReplicationRel.REPLICATED_TIME")) {
					// The stored value is in seconds. For example, 90 becomes 90000 ms before
					// formatting, with getTime used for export and getEventTime used for display.
					if (isExport != null && isExport.equalsIgnoreCase("true")) {
						value = Utils.getTime(Long.valueOf(((Long) columnValue).longValue() * 1000L));
					} else {
						value = Utils.getEventTime(Long.valueOf(((Long) columnValue).longValue() * 1000L));
					}
					columnProperties.put("VALUE", value);
				} else if (columnAlias.equalsIgnoreCase("NextReplicationTime")) {
					JSONObject payload = new JSONObject();
					// Unlike the other columns, this value is computed from other columns of the
					// same row, not read from the cell itself.
					long nextRepTime = getNextRepTimeValue(tableContext);
					String dateFormate = "--";
					if (isExport != null && isExport.equalsIgnoreCase("true")) {
						dateFormate = Utils.getTime(Long.valueOf(nextRepTime));
					} else {
						dateFormate = Utils.getEventTime(Long.valueOf(nextRepTime));
					}
					boolean isValidTime = new BranchOfficeTransformer().getValidTime(tableContext, nextRepTime);
					// The lost-contact remark is added only on screen, so exported rows carry an
					// empty payload.
					if (!isValidTime && (isExport == null || !isExport.equalsIgnoreCase("true"))) {
						String msg = com.adventnet.i18n.I18N.getMsg("dc.admin.RO.DS_lost");
						payload.put("remarks", msg);
					}
					// A computed time of 0 shows as "--" instead of a formatted epoch time.
					columnProperties.put("VALUE", nextRepTime != 0L ? dateFormate : "--");
					columnProperties.put("PAYLOAD", payload);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured while rendering cell value in CollnRepSummaryViewTransformer", ex);
		}
	}

	/**
	 * get next replication time value
	 *
	 * @param tableContext table data to render
	 * @return next replication time value
	 */
	private long getNextRepTimeValue(TransformerContext tableContext) {
		Long lastContactTime = (Long) tableContext.getAssociatedPropertyValue("DisServerDetails.LAST_CONTACT_TIME");
		Long collectionID = (Long) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID");
		// If the last contact time is missing or -1, or the row has no policy ID, the current time
		// is returned as the next replication time.
		long nextRepTime = System.currentTimeMillis();
		if (lastContactTime != null && !lastContactTime.equals(-1L)) {
			Long policyId = (Long) tableContext.getAssociatedPropertyValue("ReplicationPolicyDetails.POLICY_ID");
			if (policyId != null) {
				nextRepTime = getNextRepTimeValue(collectionID, policyId, lastContactTime);
			}
		}
		return nextRepTime;
	}

	/**
	 * get next replication time
	 *
	 * @param collectionID collection id for which Next replication time value is invoked.
	 * @param policyId     policyId from which next replication value is calculated.
	 * @param lastContactTime last contact time the next replication time is calculated from
	 * @return next replication time value
	 */
	public long getNextRepTimeValue(Long collectionID, Long policyId, Long lastContactTime) {
		Integer pollingInterval = null;
		String repDays = null;
		String repStartTime = null;
		String repEndTime = null;
		// The current time is also the result whenever the lookup below throws, for example when
		// the policy details array is empty and get(0) fails.
		long nextRepTime = System.currentTimeMillis();
		try {
			int configID = CollectionUtil.getConfigIdForCollectionId(collectionID);
			JSONArray policyDetailsArr = ReplicationPolicyUtil.fetchPolicyDetails(policyId, null);
			JSONObject policyDetailsObj = (JSONObject) policyDetailsArr.get(0);
			pollingInterval = (Integer) policyDetailsObj.get("POLLING_INTERVAL");
			repDays = policyDetailsObj.get("REP_DAYS_OF_WEEK").toString();
			repStartTime = policyDetailsObj.get("REP_WINDOW_START_TIME").toString();
			repEndTime = policyDetailsObj.get("REP_WINDOW_END_TIME").toString();
			// For these configuration IDs, the next time comes from the policy's replication days
			// and start and end window. Every other configuration uses only the polling interval.
			if (configID == 124 || configID == 451 || 
			configID == 803 || configID == 151 || configID == 153 || 
			configID == 800 || configID == 401) {
				nextRepTime = SYMConfigUtil.calculateNextRepTime(repDays, repStartTime, repEndTime, lastContactTime, pollingInterval);
			} else {
				if (pollingInterval == null) {
					// A policy without a polling interval defaults to 2 minutes.
					pollingInterval = 2;
				}
				// The interval is in minutes. For example, a last contact of 1000000 ms with an
				// interval of 5 gives 1000000 + 300000 = 1300000 ms.
				nextRepTime = lastContactTime + pollingInterval.intValue() * 60000;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while  calculating next replication from policy id", ex);
		}
		return nextRepTime;
	}
}
