/*
 * Keeps one JSON record, stored through ScalabilityOnPremiseUtil under the name SQLServerDetails,
 * that gathers four SQL Server sections: settings, database details, permissions and analysis
 * data. Each update overload reads the current record and replaces only its own section with a
 * JSON view of the given object. It then writes the whole record back, so the other sections are
 * kept as they were at the read. Failures while building or storing the record are logged at INFO
 * and swallowed, so the caller gets no error signal.
 */
package com.me.devicemanagement.onpremise.server.dbtuning.mssql.metrack;

import com.me.devicemanagement.onpremise.server.dbtuning.mssql.SQLServerAnalysisData;
import com.me.devicemanagement.onpremise.server.dbtuning.mssql.SQLServerDBDetails;
import com.me.devicemanagement.onpremise.server.dbtuning.mssql.SQLServerPermission;
import com.me.devicemanagement.onpremise.server.dbtuning.mssql.SQLServerSettings;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SQLServerMETrackHandler {
    private static final Logger SCALABILITY_LOGGER = ScalabilityOnPremiseUtil
            .getScalabilityLogger();
    /**
     * Section keys inside the stored record; each update overload writes under exactly one of
     * them, replacing any earlier value for that key.
     */
    private static final String SQL_SERVER_SETTINGS = "SQLServerSettings";
    private static final String SQL_SERVER_DB_DETAILS = "SQLServerDBDetails";
    private static final String SQL_SERVER_PERMISSIONS = "SQLServerPermissions";
    private static final String SQL_SERVER_ANALYSIS_DATA = "SQLServerAnalysisData";

    /**
     * Returns the stored record as is; a null result means nothing is stored yet, which every
     * update overload treats as an empty record.
     */
    public JSONObject getSQLServerMETrackData() {
        return ScalabilityOnPremiseUtil.getMETrackData("SQLServerDetails");
    }

    public void updateMETrackData(SQLServerPermission sqlServerPermission) {
        SCALABILITY_LOGGER.log(Level.INFO, "Updating METrack data for SQLServerPermission Data");
        // The read happens before the try, so an exception from the lookup itself propagates
        // instead of being logged.
        JSONObject sqlServerMETrackData = this.getSQLServerMETrackData();
        try {
            if (sqlServerMETrackData == null) {
                sqlServerMETrackData = new JSONObject();
            }
            // The org.json bean constructor builds the section from the object's public getters,
            // so a getter added to the permission class shows up here with no change to this
            // method.
            sqlServerMETrackData.put(SQL_SERVER_PERMISSIONS, new JSONObject(sqlServerPermission));
            // Writes back the full record, carrying along the other three sections read above.
            ScalabilityOnPremiseUtil.storeMETrackData("SQLServerDetails", sqlServerMETrackData);
        } catch (Exception ex) {
            SCALABILITY_LOGGER.log(Level.INFO, "Exception while updateMETrackData", ex);
        }
    }

    /**
     * Same read, replace and store sequence, for the SQLServerSettings section.
     */
    public void updateMETrackData(SQLServerSettings sqlServerSettings) {
        SCALABILITY_LOGGER.log(Level.INFO, "Updating METrack data for SQLServerSettings Data");
        JSONObject sqlServerMETrackData = this.getSQLServerMETrackData();
        try {
            if (sqlServerMETrackData == null) {
                sqlServerMETrackData = new JSONObject();
            }
            sqlServerMETrackData.put(SQL_SERVER_SETTINGS, new JSONObject(sqlServerSettings));
            ScalabilityOnPremiseUtil.storeMETrackData("SQLServerDetails", sqlServerMETrackData);
        } catch (Exception ex) {
            SCALABILITY_LOGGER.log(Level.INFO, "Exception while updateMETrackData", ex);
        }
    }

    /**
     * Same read, replace and store sequence, for the SQLServerDBDetails section.
     */
    public void updateMETrackData(SQLServerDBDetails sqlServerDBDetails) {
        SCALABILITY_LOGGER.log(Level.INFO, "Updating METrack data for SQLServerDBDetails Data");
        JSONObject sqlServerMETrackData = this.getSQLServerMETrackData();
        try {
            if (sqlServerMETrackData == null) {
                sqlServerMETrackData = new JSONObject();
            }
            sqlServerMETrackData.put(SQL_SERVER_DB_DETAILS, new JSONObject(sqlServerDBDetails));
            ScalabilityOnPremiseUtil.storeMETrackData("SQLServerDetails", sqlServerMETrackData);
        } catch (Exception ex) {
            SCALABILITY_LOGGER.log(Level.INFO, "Exception while updateMETrackData", ex);
        }
    }

    /**
     * Same read, replace and store sequence, for the SQLServerAnalysisData section.
     */
    public void updateMETrackData(SQLServerAnalysisData sqlServerAnalysisData) {
        SCALABILITY_LOGGER.log(Level.INFO, "Updating METrack data for SQLServerAnalysisData Data");
        JSONObject sqlServerMETrackData = this.getSQLServerMETrackData();
        try {
            if (sqlServerMETrackData == null) {
                sqlServerMETrackData = new JSONObject();
            }
            sqlServerMETrackData
                    .put(SQL_SERVER_ANALYSIS_DATA, new JSONObject(sqlServerAnalysisData));
            ScalabilityOnPremiseUtil.storeMETrackData("SQLServerDetails", sqlServerMETrackData);
        } catch (Exception ex) {
            SCALABILITY_LOGGER.log(Level.INFO, "Exception while updateMETrackData", ex);
        }
    }
}
