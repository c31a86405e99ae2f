package com.me.mdm.server.apps.blacklist;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.role.RBDAUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query parts shared by the app lists and group trees of the blocklist and app update screens.
 */
public class BlacklistQueryUtils {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * The groups (CustomGroup) the logged-in user may see: null when the login sees every device,
     * else only the groups mapped to it (UserCustomGroupMapping); no group at all when none is
     * mapped or the mapping cannot be read. The group types are those the caller lists; the
     * mapping does not depend on them.
     */
    public static Criteria getRBDAGroupsCriteriaBasedOnRole(List<Integer> groupTypes) {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (RBDAUtil.hasUserAllDeviceScopeGroup(loginId, false)) {
            return null;
        }
        List<Long> groupIds = new ArrayList<>();
        try {
            Iterator<Row> rows = DataAccess.get("UserCustomGroupMapping", new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL))
                    .getRows("UserCustomGroupMapping");
            while (rows.hasNext()) {
                groupIds.add((Long) rows.next().get("GROUP_RESOURCE_ID"));
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the groups of login " + loginId, ex);
        }
        return new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupIds.isEmpty() ? new Long[]{-1L} : groupIds.toArray(), QueryConstants.IN);
    }
}
