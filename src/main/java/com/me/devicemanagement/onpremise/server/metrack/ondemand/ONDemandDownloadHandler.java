/*
 * Stores on-demand data collector tasks downloaded as a JSON array, keyed by each task's "ID".
 * Each task's whole JSON text and the fetch time go into one OnDemandDataCollectorTask row per
 * TASK_ID: an ID not yet stored gets a new row, and a stored one has its data and time overwritten
 * in place.
 */
package com.me.devicemanagement.onpremise.server.metrack.ondemand;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the downloaded on-demand data collector tasks in the table OnDemandDataCollectorTask, one
 * row per task (its ID in the report, its definition as JSON); a task downloaded again replaces its
 * earlier row.
 */
public class ONDemandDownloadHandler {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");
    private static final String TABLE = "OnDemandDataCollectorTask";

    /** Stores every task; false when one could not be stored. */
    public boolean updateTasksTODB(JSONArray tasks) {
        try {
            // Taken once before the loop, so every task stored by one call gets the same
            // FETCHED_TIME.
            long now = System.currentTimeMillis();
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                // A missing "ID" yields null and the task is skipped without failing the call; a
                // numeric ID is stored as its text.
                String taskId = task.optString("ID", null);
                if (taskId == null) {
                    LOGGER.log(Level.WARNING, "Task without ID skipped: {0}", task);
                    continue;
                }
                Criteria criteria = new Criteria(Column.getColumn(TABLE, "TASK_ID"), taskId, QueryConstants.EQUAL);
                DataObject dobj = SyMUtil.getPersistence().get(TABLE, criteria);
                // An empty result means the ID was never stored, so a row is inserted; otherwise
                // the first row found is rewritten.
                if (dobj == null || dobj.isEmpty()) {
                    Row row = new Row(TABLE);
                    row.set("TASK_ID", taskId);
                    row.set("TASK_DATA", task.toString());
                    row.set("FETCHED_TIME", now);
                    DataObject added = DataAccess.constructDataObject();
                    added.addRow(row);
                    SyMUtil.getPersistence().add(added);
                } else {
                    Row row = dobj.getFirstRow(TABLE);
                    row.set("TASK_DATA", task.toString());
                    row.set("FETCHED_TIME", now);
                    dobj.updateRow(row);
                    SyMUtil.getPersistence().update(dobj);
                }
            }
            LOGGER.log(Level.INFO, "{0} on-demand tasks stored", tasks.length());
            // True also when tasks were skipped for lacking an ID.
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to store the on-demand tasks", e);
            // Any exception stops the loop, and tasks already written before it stay stored.
            return false;
        }
    }
}
