package com.me.mdm.server.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * Role-based device access: a login without the all-devices role sees only the devices mapped to
 * it (UserDeviceMapping) and the groups mapped to it (UserCustomGroupMapping).
 */
public class RBDAUtil {

    public static final String ALL_MOBILE_DEVICES_ROLE = "All_Managed_Mobile_Devices";

    /**
     * Whether the login may see every mobile device. With adminOnly the login must hold the role
     * itself; otherwise a login of no user (a system task) counts as unrestricted too.
     */
    public static boolean hasUserAllDeviceScopeGroup(Long loginId, boolean adminOnly) {
        if (loginId == null) {
            return !adminOnly;
        }
        return DMUserHandler.isUserInRole(loginId, ALL_MOBILE_DEVICES_ROLE);
    }

    public static Join getUserDeviceMappingJoin(String tableName, String columnName) {
        return new Join(tableName, "UserDeviceMapping", new String[]{columnName}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
    }

    public static Criteria getUserDeviceMappingCriteria(Long loginId) {
        return new Criteria(Column.getColumn("UserDeviceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
    }

    /**
     * The query narrowed to what the logged-in user may see: groups through UserCustomGroupMapping
     * when the query reads CustomGroup, devices through UserDeviceMapping otherwise. Unchanged for a
     * login with the all-devices role.
     */
    public static SelectQuery getRBDAQuery(SelectQuery query) {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (hasUserAllDeviceScopeGroup(loginId, false)) {
            return query;
        }
        Criteria scope;
        if (readsTable(query, "CustomGroup")) {
            query.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
            scope = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        } else {
            query.addJoin(getUserDeviceMappingJoin("Resource", "RESOURCE_ID"));
            scope = getUserDeviceMappingCriteria(loginId);
        }
        query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
        return query;
    }

    private static boolean readsTable(SelectQuery query, String tableName) {
        for (Join join : query.getJoins()) {
            if (tableName.equals(join.getReferencedTableName()) || tableName.equals(join.getBaseTableName())) {
                return true;
            }
        }
        return false;
    }
}
