/*
 * Rebuilds the compliance removal profile JSON for a matched migration file name. Group 1 is the
 * customer id, group 2 is the collection id and group 0 is the full matched path. The collection's
 * profile row must have profile type 5. Its profile id becomes the compliance id, and the
 * assembled input goes to ComplianceHandler, whose returned JSON is serialized; otherwise null is
 * returned.
 */
package com.me.mdm.server.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.compliance.ComplianceHandler;

import java.util.logging.Level;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class ComplianceRemoveProfileRegeneration extends MigrationFileRegeneration {
    @Override
    public String generateFile(Matcher complianceProfileMmatcher) throws Exception {
        String payloadData = null;
        // parseLong throws NumberFormatException on a non-numeric group, and that exception
        // propagates out of generateFile.
        Long customerId = Long.parseLong(complianceProfileMmatcher.group(1));
        Long collectionId = Long.parseLong(complianceProfileMmatcher.group(2));
        DataObject dataObject = getProfileDetailsQuery(collectionId);
        if (dataObject != null) {
            Row profileRow = dataObject.getFirstRow("Profile");
            Long profileID = (Long) profileRow.get("PROFILE_ID");
            Integer profileType = (Integer) profileRow.get("PROFILE_TYPE");
            // Comparing with an int literal unboxes the column value, so a null PROFILE_TYPE would
            // throw NullPointerException.
            if (profileType == 5) {
                JSONObject installComplianceJson=new JSONObject();
                installComplianceJson.put("collection_id",collectionId);
                installComplianceJson.put("compliance_id",profileID);
                installComplianceJson.put("customer_id",customerId);
                installComplianceJson.put("remove_compliance_file_name_path",complianceProfileMmatcher.group(0));
                LOGGER.log(Level.INFO, "Compliance profile regeneration Collection Id : {0}", new Object[]{collectionId});
                installComplianceJson = ComplianceHandler.generateRemoveComplianceProfileJson(installComplianceJson);
                payloadData = installComplianceJson.toString();
            }
        }
        return payloadData;
    }
}
