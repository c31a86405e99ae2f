package com.me.mdm.server.easmanagement;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * The Exchange ActiveSync (EAS) management of the server: the details of the Exchange server the conditional
 * email access is set up against, kept in EASServerDetails (EAS_SERVER_ID, CONNECTION_URI). The Exchange
 * server itself is an outside party and is not reached from here. While EASServerDetails is empty no
 * Exchange server is set up and the details asked for come back empty.
 */
public class EASMgmt {

    private static final Logger LOGGER = Logger.getLogger("EAServerLogger");

    private static EASMgmt easMgmt = null;

    public static synchronized EASMgmt getInstance() {
        if (easMgmt == null) {
            easMgmt = new EASMgmt();
        }
        return easMgmt;
    }

    /**
     * The conditional email access details asked for: with "EASServerDetails" set, the columns of the
     * set-up Exchange server (EAS_SERVER_ID among them); empty when none is set up or nothing is asked.
     */
    public JSONObject getCEAdetails(JSONObject request) throws Exception {
        JSONObject details = new JSONObject();
        if (request != null && Boolean.parseBoolean(String.valueOf(request.get("EASServerDetails")))) {
            DataObject dataObject = DataAccess.get("EASServerDetails", (com.adventnet.ds.query.Criteria) null);
            Iterator rows = dataObject.getRows("EASServerDetails");
            if (rows.hasNext()) {
                Row row = (Row) rows.next();
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    details.put(column, row.get(column));
                }
            } else {
                LOGGER.log(Level.INFO, "No Exchange ActiveSync server is set up");
            }
        }
        return details;
    }
}
