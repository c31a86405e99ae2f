/*
 * Removes the ringtone files that belong to a sound configuration payload. The ConfigDataItem rows
 * for the given config data ID are read from the supplied DataObject. Their item IDs select the
 * matching MDMSoundConfigurationPolicy rows from the database, and each stored RINGTONE_FILEPATH
 * is passed to ProfileUtil for deletion. The boolean result reports whether the whole sequence
 * finished without an exception.
 */
package com.me.mdm.server.profiles.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class AndroidSoundConfigHandler extends DefaultConfigHandler {

    @Override
    public boolean deletePayloadFile(DataObject dataObject, Long configDataId) {
        try {
            logger.log(Level.INFO, "remove the android sound configuration payload for configDataId {0}", configDataId);

            // Only items of this config data ID are taken from the in-memory DataObject, which may
            // also hold rows of other payloads.
            Iterator<Row> configDataItemRows = dataObject.getRows("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            List<String> configDataItemIds = DBUtil.getColumnValuesAsList(configDataItemRows, "CONFIG_DATA_ITEM_ID");

            // An IN query fetches all sound policy rows for the collected item IDs in a single
            // database call.
            DataObject soundConfigObject = MDMUtil.getPersistence().get("MDMSoundConfigurationPolicy", new Criteria(Column.getColumn("MDMSoundConfigurationPolicy", "CONFIG_DATA_ITEM_ID"), configDataItemIds.toArray(), QueryConstants.IN));
            Iterator<Row> soundConfigRows = soundConfigObject.getRows("MDMSoundConfigurationPolicy");
            List<String> ringtoneFiles = DBUtil.getColumnValuesAsList(soundConfigRows, "RINGTONE_FILEPATH");
            // Files are deleted one by one. An exception partway through leaves the earlier
            // deletions in place and makes the method return false.
            for(String ringtoneFile : ringtoneFiles){
                ProfileUtil.getInstance().deleteProfileFile(ringtoneFile);
            }

            return true;
        } catch (Exception ex) {
            // Failures are logged rather than rethrown, so callers learn of them only through the
            // false result.
            logger.log(Level.SEVERE, "Exception while deleting the android configuration payload file", ex);
        }
       return false;
    }
}
