package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service desk's answer to the last inventory of each computer handed to it (SDPInvPostStatus): 1 taken,
 * 4 the service desk's licence limit reached, 5 an internal error of the service desk.
 */
public class SDPSoMUtil {

    private static final Logger LOGGER = Logger.getLogger("SDPLogger");

    public static void updateSDPStatus(Long resourceID, int status) {
        try {
            DataObject statusDO = SyMUtil.getPersistence().get("SDPInvPostStatus", new Criteria(Column.getColumn("SDPInvPostStatus", "RESOURCE_ID"), resourceID, 0));
            Row row = statusDO.getRow("SDPInvPostStatus");
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("SDPInvPostStatus");
                row.set("RESOURCE_ID", resourceID);
            }
            row.set("STATUS", status);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            if (isNew) {
                statusDO.addRow(row);
                SyMUtil.getPersistence().add(statusDO);
            } else {
                statusDO.updateRow(row);
                SyMUtil.getPersistence().update(statusDO);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while storing the service desk status of computer " + resourceID, ex);
        }
    }
}
