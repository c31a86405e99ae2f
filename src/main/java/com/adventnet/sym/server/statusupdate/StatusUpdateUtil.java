package com.adventnet.sym.server.statusupdate;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks on the status data that agents post to the server.
 */
public class StatusUpdateUtil {

    private static final Logger LOGGER = Logger.getLogger("StatusUpdateLogger");

    /**
     * The posted XML as it may be read: null when it declares a document type or entities (an
     * external entity could make the parser read files or addresses of the server), the text
     * unchanged otherwise. Callers refuse the request on null.
     */
    public static String getXMLEntityResolvedString(String xml) {
        if (xml == null) {
            return null;
        }
        String upper = xml.toUpperCase(Locale.ROOT);
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) {
            LOGGER.log(Level.WARNING, "Posted XML declares a document type or entities; refused");
            return null;
        }
        return xml;
    }
}
