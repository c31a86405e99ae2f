/*
 * Builds the sequence entry for a ScepPreCertList command, which runs at the given install order
 * for one collection. It follows the same steps as ScepPostCertListSeqCmd: it reads COLLECTION_ID
 * and order, forms the UUID, and nests a one-entry collectionArray and a one-entry metaDataList
 * under "collection". It differs only in the UUID prefix, the commandType value and the log
 * message.
 */
package com.me.mdm.server.seqcommands.ios.policy;

import com.me.mdm.server.seqcommands.ios.PolicySpecificSeqCommand;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScepPreCertListSeqCmd implements PolicySpecificSeqCommand {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    @Override
    public JSONObject getSequentialCommandForPolicy(List configDoList, JSONObject policyParams) throws Exception {
        long collectionId = policyParams.getLong("COLLECTION_ID");
        // If either key is absent or not a number, org.json throws here, before the try, and the
        // exception reaches the caller.
        int installCommandOrder = policyParams.getInt("order");
        // For collection 7 the UUID is "ScepPreCertList;Collection=7". It differs from the post
        // command's UUID only in its prefix.
        String commandUUID = "ScepPreCertList;Collection=" + collectionId;

        JSONObject scepPreCertListSeqCmd = new JSONObject();
        try {
            JSONObject collectionArrayObject = getCollectionArrayObject(installCommandOrder, commandUUID);
            JSONObject collectionObject = new JSONObject();
            collectionObject.put("collectionArray", new JSONArray().put(collectionArrayObject));
            collectionObject.put("metaDataList", getMetaDataList(commandUUID));
            scepPreCertListSeqCmd.put("collection", collectionObject);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while adding sequential command for SCEP pre certificate list", exp);
        }
        // If anything inside the try failed, this returns an empty object, or one without
        // "collection", and no exception is thrown.
        return scepPreCertListSeqCmd;
    }

    private JSONObject getCollectionArrayObject(int installCommandOrder, String commandUUID) {
        JSONObject collectionArrayObject = new JSONObject();
        collectionArrayObject.put("COMMAND_UUID", commandUUID);
        collectionArrayObject.put("order", installCommandOrder);
        // Pre and post commands share this response handler and are distinguished by the UUID and
        // the commandType metadata.
        collectionArrayObject.put("handler", "com.me.mdm.server.seqcommands.ios.ScepCertificateListCmdResponseHandler");
        return collectionArrayObject;
    }

    private JSONArray getMetaDataList(String commandUUID) {
       Properties metaProperties = new Properties();
        metaProperties.setProperty("commandUUID", commandUUID);
        metaProperties.setProperty("commandType", "ScepPreCertList");

        JSONArray metaDataList = new JSONArray();
        // Stored as the Properties object itself, not converted to a JSONObject
        metaDataList.put((Object) metaProperties);
        return metaDataList;
    }
}
