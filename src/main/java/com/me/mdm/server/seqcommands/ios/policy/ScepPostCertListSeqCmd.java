/*
 * Builds the JSON that adds a ScepPostCertList command to a policy's command sequence for one
 * collection. getSequentialCommandForPolicy reads the collection id and install order from
 * policyParams and derives a command UUID. It then wraps two one-element arrays under
 * "collection": collectionArray, built by getCollectionArrayObject with the UUID, order and
 * response handler, and metaDataList, built by getMetaDataList with the UUID and command type.
 */
package com.me.mdm.server.seqcommands.ios.policy;

import com.me.mdm.server.seqcommands.ios.PolicySpecificSeqCommand;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScepPostCertListSeqCmd implements PolicySpecificSeqCommand {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    @Override
    public JSONObject getSequentialCommandForPolicy(List configDoList, JSONObject policyParams) throws Exception {
        // getLong and getInt run outside the try, so a missing or non-numeric COLLECTION_ID or
        // order throws to the caller instead of being logged.
        long collectionId = policyParams.getLong("COLLECTION_ID");
        int installCommandOrder = policyParams.getInt("order");
        // For collection 42 this gives "ScepPostCertList;Collection=42", and the same string is
        // written into both the array entry and the metadata.
        String commandUUID = "ScepPostCertList;Collection=" + collectionId;

        JSONObject scepPostCertListSeqCmd = new JSONObject();
        // Any failure while assembling is logged, and the possibly empty result object is still
        // returned.
        try {
            JSONObject collectionArrayObject = getCollectionArrayObject(installCommandOrder, commandUUID);
            JSONObject collectionObject = new JSONObject();
            collectionObject.put("collectionArray", new JSONArray().put(collectionArrayObject));
            collectionObject.put("metaDataList", getMetaDataList(commandUUID));
            scepPostCertListSeqCmd.put("collection", collectionObject);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while adding sequential command for SCEP post certificate list", exp);
        }
        return scepPostCertListSeqCmd;
    }

    private JSONObject getCollectionArrayObject(int installCommandOrder, String commandUUID) {
        JSONObject collectionArrayObject = new JSONObject();
        collectionArrayObject.put("COMMAND_UUID", commandUUID);
        collectionArrayObject.put("order", installCommandOrder);
        // The handler is stored as a class-name string, and ScepPreCertListSeqCmd names the same
        // one.
        collectionArrayObject.put("handler", "com.me.mdm.server.seqcommands.ios.ScepCertificateListCmdResponseHandler");
        return collectionArrayObject;
    }

    private JSONArray getMetaDataList(String commandUUID) {
        Properties metaProperties = new Properties();
        metaProperties.setProperty("commandUUID", commandUUID);
        metaProperties.setProperty("commandType", "ScepPostCertList");

        JSONArray metaDataList = new JSONArray();
        // Stored as the Properties object itself, not converted to a JSONObject
        metaDataList.put((Object) metaProperties);
        return metaDataList;
    }
}
