/*
 * Stores or clears a Mac's bootstrap token from a queued check-in. processQueuedCommand reads
 * RESOURCE_ID and the check-in's hashPlist; a missing or blank BootstrapToken deletes the device's
 * MdDeviceBootstrapToken rows, otherwise the trimmed token is encrypted and written to the
 * device's row, which is added when absent or updated in place. Every path returns null.
 */
package com.me.mdm.server.agent.mac;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.command.CommandResponseProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handles a queued SetBootstrapToken check-in of a Mac (AppleCheckinQueueUtil): the device's bootstrap token
 * (BootstrapToken of the check-in, Base64) is kept encrypted for the device (MdDeviceBootstrapToken); a check-in
 * without one clears the token kept. A device the server does not manage (no RESOURCE_ID) is only logged.
 */
public class SetBootstrapTokenReqProcessor implements CommandResponseProcessor.QueuedResponseProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMCheckinLogger");
    private static final String TABLE = "MdDeviceBootstrapToken";

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        // Without RESOURCE_ID there is no key for the row, so the check-in is only logged by its
        // UDID.
        if (!params.has("RESOURCE_ID")) {
            LOGGER.log(Level.WARNING, "SetBootstrapToken of an unmanaged device {0}", params.opt("UDID"));
            return null;
        }
        Long resourceId = params.getLong("RESOURCE_ID");
        JSONObject hashPlist = params.optJSONObject("hashPlist");
        // A missing hashPlist and a missing BootstrapToken key both give null here, so both take
        // the clearing path below.
        String token = hashPlist == null ? null : hashPlist.optString("BootstrapToken", null);
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        // A whitespace-only token counts as absent, so "  " clears the stored token rather than
        // encrypting an empty value.
        if (token == null || token.trim().isEmpty()) {
            MDMUtil.getPersistence().delete(criteria);
            LOGGER.log(Level.INFO, "Bootstrap token of device {0} cleared", resourceId);
            return null;
        }
        // The same trimmed value that passed the blank check is the one encrypted and stored.
        String encrypted = ApiFactoryProvider.getCryptoAPI().encrypt(token.trim());
        DataObject dataObject = MDMUtil.getPersistence().get(TABLE, criteria);
        // An empty result means this is the device's first token, so a row is inserted; otherwise
        // the first row's ciphertext and time are overwritten.
        if (dataObject.isEmpty()) {
            Row row = new Row(TABLE);
            row.set("RESOURCE_ID", resourceId);
            row.set("BOOTSTRAP_TOKEN_ENCRYPTED", encrypted);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow(TABLE);
            row.set("BOOTSTRAP_TOKEN_ENCRYPTED", encrypted);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.INFO, "Bootstrap token of device {0} kept", resourceId);
        return null;
    }
}
