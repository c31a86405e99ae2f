package com.me.mdm.server.ios.apns;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The console messages about the APNs certificate and the server's communication with APNs: the
 * messages (MsgContent) whose names start with APNS.
 */
public class APNSCommunicationErrorHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** Hides every APNs message, as when the certificate is removed. */
    public static void hideAllAPNSMessages() {
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("MsgContent",
                    new Criteria(Column.getColumn("MsgContent", "MSG_NAME"), "APNS*", QueryConstants.LIKE));
            MessageProvider provider = MessageProvider.getInstance();
            for (Iterator iterator = dataObject.getRows("MsgContent"); iterator.hasNext(); ) {
                provider.hideMessage((String) ((Row) iterator.next()).get("MSG_NAME"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to hide the APNs messages", ex);
        }
    }
}
