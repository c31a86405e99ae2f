/*
 * Turns stored eSIM policy data into a single restrictions payload, and finds an eSIM server URL
 * in a list of configuration data objects. createPayload reads only the first IOSESIMPolicy row
 * and copies its two boolean flags onto the payload. getESimServerUrlFromDOList does not depend on
 * createPayload and scans the data objects in list order. Both methods log and swallow exceptions,
 * then return whatever they had built up to that point.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;
import com.adventnet.sym.server.mdm.ios.payload.RestrictionsPayload;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2IOSESIMPolicy implements DO2Payload {

    public static Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public IOSPayload[] createPayload(DataObject dataObject) {

        // The array always has length one; its element stays null when there is no IOSESIMPolicy
        // row or when reading either flag throws, because the payload is only assigned after both
        // reads succeed.
        RestrictionsPayload[] payloadArray = new RestrictionsPayload[1];
        try {
            Iterator itr = dataObject.getRows("IOSESIMPolicy");
            if (itr.hasNext()) {

                Row esimRow = (Row) itr.next();
                boolean isAllowEsimModification = (Boolean) esimRow.get("ALLOW_ESIM_MODIFICATION");
                boolean forcePreserveEsimOnErase = (Boolean) esimRow.get("FORCE_PRESERVE_ESIM_ON_ERASE");

                payloadArray[0] = new RestrictionsPayload(1, "MDM", "com.mdm.esim.restrictions", "eSIM Restriction Policy");
                payloadArray[0].setAllowEsimModification(isAllowEsimModification);
                payloadArray[0].setForcePreserveEsimOnErase(forcePreserveEsimOnErase);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in creating eSim restiction payload", e);
        }
        return payloadArray;
    }

    public String getESimServerUrlFromDOList(List configDOList) {
        String serverURL = "https://";
        try {
            for (int i = 0; i < configDOList.size(); i++) {
                DataObject DO = (DataObject) configDOList.get(i);
                Integer configId = (Integer) DO.getFirstValue("ConfigData", "CONFIG_ID");
                // The first data object whose ConfigData CONFIG_ID equals 531 wins, and later
                // matches are ignored; a null id fails on unboxing, which ends the scan through
                // the catch block.
                if (configId == 531) {
                    Row policyRow = DO.getRow("IOSESIMServerDetails");
                    serverURL = (String) policyRow.get("ESIM_SERVER_URL");
                    return serverURL;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting eSIM server URL from DO List", e);
        }
        return serverURL;
    }
}
