/*
 * Builds the sequential-command JSON for a policy that refreshes cellular plans on iOS devices. It
 * asks PayloadHandler to generate a RefreshCellularPlans command at a path in the customer's
 * collection profile directory, then wraps the returned command UUID in command metadata plus one
 * ordered entry naming the response handler. If no UUID comes back, an empty JSON object is
 * returned; any exception is logged and rethrown.
 */
package com.me.mdm.server.seqcommands.ios.policy;

import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.server.deploy.MDMMetaDataUtil;
import com.me.mdm.server.seqcommands.ios.PolicySpecificSeqCommand;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IOSRefreshCellularPlansSeqCmd implements PolicySpecificSeqCommand {
    /**
     * Class name stored in each collection entry as the "handler" that processes this command's
     * response.
     */
    private static String HANDLER = "com.me.mdm.server.seqcommands.ios.IOSSeqCmdResponseHandler";
    private static String REFRESH_CELLULAR_PLANS_FILE = "refresh_cellular_plans.xml";
    private static Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public JSONObject getSequentialCommandForPolicy(final List configDoList, final JSONObject policyParams) throws Exception {
        final JSONObject seqCmdObject = new JSONObject();
        final JSONObject collectionObject = new JSONObject();
        final JSONArray collectionArray = new JSONArray();
        final JSONArray metaDataList = new JSONArray();
        try {
            final Long collectionId = policyParams.getLong("COLLECTION_ID");
            final int installCommandOrder = policyParams.getInt("order");
            final Long customerID = policyParams.getLong("CUSTOMER_ID");
            final String mdmProfileDir = MDMMetaDataUtil.checkAndCreateMdmProfileDir(customerID, "profiles", collectionId);
            // Two paths are built: the absolute one is where the command is generated, and the
            // relative one is what the metadata records.
            final String mdmProfileRelativeDirPath = MDMMetaDataUtil.mdmProfileRelativeDirPath(customerID, collectionId);
            final String refreshCellularPlansPath = mdmProfileDir + File.separator + IOSRefreshCellularPlansSeqCmd.REFRESH_CELLULAR_PLANS_FILE;
            final String refreshCellularPlansRelativePath = mdmProfileRelativeDirPath + File.separator + IOSRefreshCellularPlansSeqCmd.REFRESH_CELLULAR_PLANS_FILE;
            new PayloadHandler();
            final String refreshCellularPlansCommandUUID = PayloadHandler.generateRefreshCellularPlansCommand(collectionId, configDoList, refreshCellularPlansPath);
            // An empty UUID means no command was produced, so the caller gets {} with no
            // "collection" key.
            if (!MDMStringUtils.isEmpty(refreshCellularPlansCommandUUID)) {
                final Properties metaDataProperties = new Properties();
                metaDataProperties.setProperty("commandUUID", refreshCellularPlansCommandUUID);
                metaDataProperties.setProperty("commandType", "RefreshCellularPlans");
                metaDataProperties.setProperty("dynamicVariable", "false");
                metaDataProperties.setProperty("commandFilePath", refreshCellularPlansRelativePath);
                metaDataList.put((Object)metaDataProperties);
                final JSONObject collectionArrayObject = new JSONObject();
                collectionArrayObject.put("COMMAND_UUID", refreshCellularPlansCommandUUID);
                // The order from the policy parameters sets where this command falls in the
                // sequence.
                collectionArrayObject.put("order", installCommandOrder);
                collectionArrayObject.put("handler", IOSRefreshCellularPlansSeqCmd.HANDLER);
                collectionArray.put(collectionArrayObject);
                collectionObject.put("metaDataList", metaDataList);
                collectionObject.put("collectionArray", collectionArray);
                seqCmdObject.put("collection", collectionObject);
            }
            return seqCmdObject;
        }
        catch (Exception e) {
            IOSRefreshCellularPlansSeqCmd.logger.log(Level.SEVERE, "Exception while creating seq cmd for Refresh Cellular Plans", e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }
}
