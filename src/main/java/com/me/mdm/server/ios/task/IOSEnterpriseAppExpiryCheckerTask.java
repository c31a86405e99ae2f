package com.me.mdm.server.ios.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily check of the iOS enterprise (in-house) apps whose provisioning profile has expired: the apps
 * (MdAppDetails) tied to a profile (MdAppToProvProfileRel: APP_ID, PROV_ID) whose expiry
 * (AppleProvProfilesDetails.PROV_EXPIRY_DATE, epoch milliseconds) has passed are reported in the log,
 * as such an app no longer launches on the devices. Plainest working form: no code in this tree stores
 * provisioning profiles and no console message exists for this case, so the check only reads and logs,
 * and does nothing while the tables are empty.
 */
public class IOSEnterpriseAppExpiryCheckerTask {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    public void executeTask() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppToProvProfileRel"));
            query.addJoin(new Join("MdAppToProvProfileRel", "AppleProvProfilesDetails", new String[]{"PROV_ID"}, new String[]{"PROV_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MdAppToProvProfileRel", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdAppToProvProfileRel", "*"));
            query.addSelectColumn(Column.getColumn("AppleProvProfilesDetails", "*"));
            query.addSelectColumn(Column.getColumn("MdAppDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AppleProvProfilesDetails", "PROV_EXPIRY_DATE"), System.currentTimeMillis(), 7));
            DataObject expiredDO = MDMUtil.getPersistence().get(query);
            for (Iterator iterator = expiredDO.getRows("MdAppDetails"); iterator.hasNext(); ) {
                Row app = (Row) iterator.next();
                LOGGER.log(Level.WARNING, "The provisioning profile of the enterprise app {0} ({1}) has expired",
                        new Object[]{app.get("APP_NAME"), app.get("IDENTIFIER")});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking the enterprise apps' provisioning profile expiry", ex);
        }
    }
}
