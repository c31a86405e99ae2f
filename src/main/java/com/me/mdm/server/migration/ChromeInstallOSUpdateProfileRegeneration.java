/*
 * Rebuilds the Chrome OS update command payload for a migration file whose name the matcher has
 * parsed. Group 2 gives the collection id, and its profile row from the inherited
 * getProfileDetailsQuery decides whether a payload is produced. Only platform type 4 together with
 * profile type 3 yields the command's string form; anything else yields null.
 */
package com.me.mdm.server.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.chrome.payload.ChromeCommandPayload;
import com.adventnet.sym.server.mdm.chrome.payload.ChromePayloadHandler;

import java.util.logging.Level;
import java.util.regex.Matcher;

public class ChromeInstallOSUpdateProfileRegeneration extends MigrationFileRegeneration {
    @Override
    public String generateFile(Matcher scheduleOsUpdateMatcher) throws Exception {
        String payloadData = null;
        // The customer id is parsed only to validate the file name; it is not used further
        Long customerId = Long.parseLong(scheduleOsUpdateMatcher.group(1));
        Long collectionId = Long.parseLong(scheduleOsUpdateMatcher.group(2));
        // A null result skips all work, so the method returns null instead of failing.
        DataObject dataObject = getProfileDetailsQuery(collectionId);
        if (dataObject != null) {
            Row profileRow = dataObject.getFirstRow("Profile");
            Integer platformType = (Integer) profileRow.get("PLATFORM_TYPE");
            Integer profileType = (Integer) profileRow.get("PROFILE_TYPE");
            if (platformType == 4 && profileType == 3) {
                LOGGER.log(Level.INFO, "Chrome Install OS Update profile regeneration Collection Id : {0}", new Object[]{collectionId});
                ChromeCommandPayload chromeCommandPayload = ChromePayloadHandler.createScheduleOSUpdateCommand(collectionId);
                // The UUID embeds the collection id, so collection 42 gives
                // ChromeOsUpdatePolicy;Collection=42.
                String commandUUID = "ChromeOsUpdatePolicy;Collection=" + collectionId.toString();
                chromeCommandPayload.setCommandUUID(commandUUID,false);
                payloadData = chromeCommandPayload.toString();
            }
        }

        return payloadData;
    }
}
