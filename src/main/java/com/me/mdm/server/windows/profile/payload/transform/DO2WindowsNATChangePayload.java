/*
 * Builds a Windows payload that replaces the device management client's server address with a URL
 * made from the NAT address and HTTPS port in the NATChangePolicy row. The URL also carries the
 * customer ID from CollnToCustomerRel and placeholders for erid, muid and the auth token. Removal
 * returns null.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2WindowsNATChangePayload extends DO2WindowsPayload {
    private Logger logger = Logger.getLogger("ServerSettingsLogger");

    @Override
    public WindowsPayload createPayload(DataObject dataObject) {
        WindowsPayload windowsPayload = new WindowsPayload();
        try {
            String dmClientBaseLocURI = "./Vendor/MSFT/DMClient/Provider/MEMDM/ManagementServiceAddress";
            Row row = dataObject.getRow("NATChangePolicy");
            String newNatAddress = (String) row.get("NEW_NAT_ADDRESS");
            Integer newNatHttpsPort = (Integer) row.get("NEW_NAT_HTTPS_PORT");
            // The customer ID comes from a second table in the same DataObject.
            Long customerId = (Long) dataObject.getRow("CollnToCustomerRel").get("CUSTOMER_ID");

            // For example, address a.b, port 443 and customer 7 give host a.b:443, path
            // mdm/client/v1/wpserver and query cid=7. The erid, muid and encapiKey parameters hold
            // the literal tokens %erid%, %muid% and %authtoken%.
            String newNAT = "https://" + newNatAddress+ ":" + newNatHttpsPort + "/" + "mdm/client/v1/wpserver" + "?"
                    + "cid" + "=" + customerId + "&"
                    + "erid" + "=" + "%erid%" + "&"
                    + "muid" + "=" + "%muid%" + "&"
                    + "encapiKey" + "=" + "%authtoken%";

            // The payload holds a single Replace command at the DMClient ManagementServiceAddress
            // node.
            windowsPayload.addReplacePayloadCommand(dmClientBaseLocURI, newNAT, null);
        }
        catch (DataAccessException exp) {
            // Only DataAccessException is caught. The empty payload is returned, and the INFO line
            // below still logs success.
            logger.log(Level.WARNING, "Failed to create migration profile for windows.Empty payload will be returned", exp);
        }
        logger.log(Level.INFO, "Windows Nat change payload created");
        return windowsPayload;
    }

    @Override
    public WindowsPayload createRemoveProfilePayload(DataObject dataObject) {
        // Callers receive null instead of a removal payload.
        return null;
    }
}
