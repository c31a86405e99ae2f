package com.me.devicemanagement.onpremise.server.scalability;

import org.json.JSONObject;

/**
 * The usage data of the database's background data deletion, as recorded under
 * Db_Background_Data_Deletion in the scalability usage file (ScalabilityOnPremiseUtil). No
 * background deletion task of this build records it yet, so while nothing is recorded this gives
 * null and the tracker leaves the key out.
 */
public class DeletionTaskMetrack {

    public static final String DELETION_ME_TRACK_KEY = "Db_Background_Data_Deletion";

    public static String getDeletionMeTrackData() {
        JSONObject data = ScalabilityOnPremiseUtil.getMETrackData(DELETION_ME_TRACK_KEY);
        return data == null ? null : data.toString();
    }
}
