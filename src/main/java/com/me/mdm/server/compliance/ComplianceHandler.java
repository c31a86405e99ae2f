package com.me.mdm.server.compliance;

import org.json.JSONObject;

/**
 * The command files of a compliance profile's collection. A compliance profile is taken off a device with
 * the RemoveProfile command of its collection (ProfileUtil.getProfileCommand(5, 2)). The tree holds neither
 * the agent's form of this file nor the install form; the remove file is written in the plainest form of
 * the agents' commands (as AndroidCommandPayload and ChromeCommandPayload hold them): CommandUUID
 * "RemoveProfile;Collection={collection_id}" and Command with RequestType RemoveProfile and RequestData
 * naming the compliance profile (ComplianceID) and its collection (CollectionID).
 */
public class ComplianceHandler {

    /**
     * The remove-compliance file's content for the request's collection_id and compliance_id (the
     * profile id).
     */
    public static JSONObject generateRemoveComplianceProfileJson(JSONObject request) throws Exception {
        Long collectionId = request.getLong("collection_id");
        JSONObject requestData = new JSONObject();
        requestData.put("ComplianceID", request.getLong("compliance_id"));
        requestData.put("CollectionID", collectionId);
        JSONObject command = new JSONObject();
        command.put("RequestType", "RemoveProfile");
        command.put("RequestData", requestData);
        JSONObject removeJson = new JSONObject();
        removeJson.put("CommandUUID", "RemoveProfile;Collection=" + collectionId);
        removeJson.put("Command", command);
        return removeJson;
    }
}
