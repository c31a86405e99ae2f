package com.me.mdm.server.seqcommands.ios.policy;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds the remove commands of an app lock (kiosk) configuration to a policy's sequential command.
 * Only the step is named here (command UUID, type, order and handler, in the form of the other
 * policy sequential commands of this package); no builder of the device command for this type is
 * in this tree.
 */
public class IOSRemoveAppLockSeqCmd {

    private static final String HANDLER = "com.me.mdm.server.seqcommands.ios.IOSSeqCmdResponseHandler";

    /**
     * Adds the step that removes the single web app kiosk of the collection, at the policy's order:
     * its metadata to metaDataList and its step to collectionArray. A missing COLLECTION_ID or
     * order throws.
     */
    public void addRemoveSingleWebAppKioskCommand(JSONObject policyParams, JSONArray metaDataList, JSONArray collectionArray) {
        long collectionId = policyParams.getLong("COLLECTION_ID");
        int order = policyParams.getInt("order");
        String commandUUID = "RemoveSingleWebAppKiosk;Collection=" + collectionId;

        Properties metaProperties = new Properties();
        metaProperties.setProperty("commandUUID", commandUUID);
        metaProperties.setProperty("commandType", "RemoveSingleWebAppKiosk");
        metaDataList.put((Object) metaProperties);

        JSONObject collectionArrayObject = new JSONObject();
        collectionArrayObject.put("COMMAND_UUID", commandUUID);
        collectionArrayObject.put("order", order);
        collectionArrayObject.put("handler", HANDLER);
        collectionArray.put(collectionArrayObject);
    }
}
