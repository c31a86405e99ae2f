/*
 * Each run compares the trashed profiles with the notes left by earlier runs. Notes of profiles no
 * longer flagged are dropped, notes past the limit mark their profiles for deletion, and trashed
 * profiles without a note get one stamped with this run's time. TrashedProfileDetails carries the
 * state between runs, and a profile's clock starts at the first run that sees it in the trash.
 */
package com.adventnet.sym.server.mdm.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run by the daily MDM task: deletes the profiles that have stayed in the trash
 * (Profile.IS_MOVED_TO_TRASH) for TRASH_DAYS days. The profile keeps no time of its move to the
 * trash, so the task notes in TrashedProfileDetails the first run that finds a profile there and
 * counts the days from then; a profile brought back from the trash loses its note.
 */
public class TrashProfileDeletionTask {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** How many days a profile stays in the trash. */
    public static final int TRASH_DAYS = 30;

    public void executeTask() {
        try {
            // One instant serves both the age check and the times of the new notes.
            long now = System.currentTimeMillis();
            DataObject trashed = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), Boolean.TRUE, QueryConstants.EQUAL));
            Set<Long> inTrash = new HashSet<>(DBUtil.getColumnValuesAsList(trashed.getRows("Profile"), "PROFILE_ID"));

            DataObject notes = DataAccess.get("TrashedProfileDetails", (Criteria) null);
            Set<Long> noted = new HashSet<>();
            List<Long> restored = new ArrayList<>();
            List<Long> expired = new ArrayList<>();
            Iterator rows = notes.getRows("TrashedProfileDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long profileId = (Long) row.get("PROFILE_ID");
                noted.add(profileId);
                // A profile restored and trashed again between two runs is never seen as restored,
                // so its old note and time stay.
                if (!inTrash.contains(profileId)) {
                    restored.add(profileId);
                } else if ((Long) row.get("TRASHED_TIME") + TRASH_DAYS * 24L * 60 * 60 * 1000 < now) {
                    // A note counts as expired only when it is strictly older than 30 × 24L × 60 ×
                    // 60 × 1000 = 2,592,000,000 ms. The 24L matters: as an int the product passes
                    // 2,147,483,647 and overflows. A profile noted at time t goes at the first run
                    // after t + 2,592,000,000, so the gap between runs adds to its stay.
                    expired.add(profileId);
                }
            }
            DataObject newNotes = DataAccess.constructDataObject();
            for (Long profileId : inTrash) {
                // Only profiles without a note get a time, so later runs never reset a profile's
                // clock.
                if (!noted.contains(profileId)) {
                    Row row = new Row("TrashedProfileDetails");
                    row.set("PROFILE_ID", profileId);
                    row.set("TRASHED_TIME", now);
                    newNotes.addRow(row);
                }
            }
            if (!newNotes.isEmpty()) {
                DataAccess.add(newNotes);
            }
            if (!restored.isEmpty()) {
                DataAccess.delete("TrashedProfileDetails", new Criteria(Column.getColumn("TrashedProfileDetails", "PROFILE_ID"), restored.toArray(), QueryConstants.IN));
            }
            if (!expired.isEmpty()) {
                // The notes are deleted last. If a profile delete throws, its note stays, and the
                // next run finds it expired again.
                Object[] ids = expired.toArray();
                DataAccess.delete("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), ids, QueryConstants.IN));
                DataAccess.delete("ProfileToCustomerRel", new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), ids, QueryConstants.IN));
                DataAccess.delete("TrashedProfileDetails", new Criteria(Column.getColumn("TrashedProfileDetails", "PROFILE_ID"), ids, QueryConstants.IN));
            }
            LOGGER.log(Level.INFO, "Trash of profiles: {0} in the trash, {1} deleted after {2} days", new Object[]{inTrash.size(), expired.size(), TRASH_DAYS});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot delete the profiles of the trash", ex);
        }
    }
}
