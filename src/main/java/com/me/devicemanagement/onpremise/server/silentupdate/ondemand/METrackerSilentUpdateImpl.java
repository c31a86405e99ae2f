package com.me.devicemanagement.onpremise.server.silentupdate.ondemand;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The quick fix (silent update) part of the general settings usage data, under SilentUpdateDetails:
 * whether emergency fixes are applied without approval (AutoApproveEnabled), and of the fixes the
 * server received (SilentUpdateHelper) how many there are, how many are emergency ones and how many
 * stand in each state (Received, Approved, Applied, Failed). Nothing is set when the fixes cannot be
 * read.
 */
public class METrackerSilentUpdateImpl implements MEDMTracker {

    @Override
    public Properties getTrackerProperties() {
        Properties properties = new Properties();
        SilentUpdateHelper helper = SilentUpdateHelper.getInstance();
        DataObject fixes = helper.getQPPMDetails(null, false);
        if (fixes == null) {
            return properties;
        }
        int total = 0, emergency = 0;
        int[] byStatus = new int[5];
        try {
            Iterator rows = fixes.getRows("SilentUpdateDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                total++;
                if (Boolean.TRUE.equals(row.get("IS_EMERGENCY"))) {
                    emergency++;
                }
            }
            rows = fixes.getRows("SilentUpdateDetailsExtn");
            while (rows.hasNext()) {
                Object status = ((Row) rows.next()).get("TASK_STATUS");
                int code = status == null ? 0 : ((Number) status).intValue();
                if (code >= SilentUpdateHelper.STATUS_RECEIVED && code <= SilentUpdateHelper.STATUS_FAILED) {
                    byStatus[code]++;
                }
            }
        } catch (Exception e) {
            return properties;
        }
        JSONObject details = new JSONObject();
        details.put("AutoApproveEnabled", helper.isEmergencyFixApproveEnabled());
        details.put("TotalFixes", total);
        details.put("EmergencyFixes", emergency);
        details.put("Received", byStatus[SilentUpdateHelper.STATUS_RECEIVED]);
        details.put("Approved", byStatus[SilentUpdateHelper.STATUS_APPROVED]);
        details.put("Applied", byStatus[SilentUpdateHelper.STATUS_APPLIED]);
        details.put("Failed", byStatus[SilentUpdateHelper.STATUS_FAILED]);
        properties.setProperty("SilentUpdateDetails", details.toString());
        return properties;
    }
}
