package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The system users (class 29, InvSystemUsers) of a batch of computers' scans: each computer's users are worked
 * out as the one-computer flow does (InvSystemUsersDataPopulator through InventoryDataPopulatorUtil) and staged
 * in its InventoryData.
 */
public class InvSystemUsersBulkPopulator {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private InvSystemUsersBulkPopulator() {
    }

    /**
     * The stored InvSystemUsers rows of the computers with the given ids.
     */
    public static DataObject getINVSystemUsersDO(ArrayList resIDs) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resIDs.toArray(), QueryConstants.IN);
        return DataAccess.get("InvSystemUsers", criteria);
    }

    /** Stages the users of each valid scan of the batch in its InventoryData; nothing is written here. */
    public static void populateSysUsersData(ArrayList<InventoryData> invDataList) {
        InvBulkComputerPopulator.populate(invDataList, null, "system users", (base, invData) ->
                base.getInventoryDataPopulatorUtil().populateSysUsersData(invData.agentData, invData.isDiffScan, invData.isUserScan));
    }

    /**
     * Removes the users that were added only as members of a local group (CUSTOM_POPULATED, see
     * InvSystemUsersDataPopulator.addGroupMemberUser) and are no longer a member of any group (InvGroupMembers),
     * with their component. Run after a batch's commit.
     */
    public static void deleteCustomUserWithoutGroupMembers() {
        String sql = "DELETE FROM InvComponent WHERE COMPONENT_ID IN (SELECT u.COMPONENT_ID FROM InvSystemUsers u"
                + " WHERE u.CUSTOM_POPULATED = TRUE AND NOT EXISTS (SELECT 1 FROM InvGroupMembers m WHERE m.USER_COMPONENT_ID = u.COMPONENT_ID))";
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            int deleted = statement.executeUpdate(sql);
            logger.log(Level.FINE, "Removed {0} group member users without a group", deleted);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing the group member users without a group", e);
        }
    }
}
