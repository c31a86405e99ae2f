/*
 * Builds an Android NAT change payload from a data object's NATChangePolicy rows, carrying the new
 * NAT address, HTTPS port and config data item ID. createPayload first checks the
 * AllowNATMigration feature flag, and any failure is logged and yields null instead of
 * propagating.
 */
package com.adventnet.sym.server.mdm.android.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.android.payload.AndroidNatChangePayload;
import com.adventnet.sym.server.mdm.android.payload.AndroidPayload;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2AndroidNatChangePayload extends DO2AndroidPayloadHandler {

    private Logger                  logger     = Logger.getLogger("ServerSettingsLogger");
	
	@Override
	public AndroidPayload createPayload(final DataObject mdmPayloadDO)
			  {
		AndroidNatChangePayload androidNatChangePayload = null;
		try {
			if (!MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowNATMigration")) {
                logger.log(Level.WARNING, "Android Nat change payload Not created|NAT Change policy not enabled.");
                // The catch below takes this exception, so a disabled flag ends in a null result,
                // not a thrown error.
                throw new APIHTTPException("PAY0017");
            }

			Iterator configDataItemItr = mdmPayloadDO.getRows("NATChangePolicy");
			while (configDataItemItr.hasNext()) {

				// A new payload is built on each pass, so with several rows only the last row's
				// values are returned; with no rows the result stays null.
				androidNatChangePayload = new AndroidNatChangePayload("1.0",
                        "com.mdm.mobiledevice.natchange" ,"Nat Change");

				final Row configDataRow = (Row) configDataItemItr.next();
                Long configdataItem = (Long) configDataRow.get("CONFIG_DATA_ITEM_ID");
                String newNatAddress = (String)configDataRow.get("NEW_NAT_ADDRESS");
                Integer newNatHttpsPort = (Integer)configDataRow.get("NEW_NAT_HTTPS_PORT");
                androidNatChangePayload.setNewNatAddress(newNatAddress);
                androidNatChangePayload.setNewHTTPSPort(newNatHttpsPort);
                // The config data item ID serves as the payload UUID.
                androidNatChangePayload.setPayloadUUID(configdataItem);
                logger.log(Level.INFO, "Android Nat change payload created");

			}

		} catch (Exception e) {
			Logger.getLogger(DO2AndroidNatChangePayload.class.getName()).log(Level.SEVERE,
					"Exception in createPayload", e);
		}
		return androidNatChangePayload;
	}

}
