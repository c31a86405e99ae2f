package com.adventnet.sym.server.mdm.apps.ios;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.util.MDMUtil;

/**
 * Helpers of the iOS app management.
 */
public class IOSAppUtils {

    /**
     * The bundle identifier of the iOS agent app the server distributes to the customer's devices: the setting
     * ios.agent.bundle.identifier of conf/MDM/mdmApplication.properties, as the server's other MDM addresses
     * are read; null while it is not set.
     */
    public static String getDefaultMeMDMAppBundleIdentifier(Long customerId) {
        String identifier = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("ios.agent.bundle.identifier");
        return identifier == null || identifier.trim().isEmpty() ? null : identifier.trim();
    }

    /**
     * The VPP user meta data of the business stores: each ManagedBusinessStore with its token
     * (MdBusinessStoreToVppRel, MdVPPTokenDetails), the token's VPP users (MdVppUser), the managed
     * users linked to them (MdManagedUserToVppUserRel) and their Apple directory entries
     * (ManagedUserToAppleDirectoryUserDetails, AppleDirectoryUserDetails). Stores without users
     * still come back (left joins from the token on). All columns of these tables are selected;
     * the criteria (e.g. on MdVPPTokenDetails.CUSTOMER_ID) are the caller's.
     */
    public static SelectQuery getVppUserMetaDataQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedBusinessStore"));
        query.addJoin(new Join("ManagedBusinessStore", "MdBusinessStoreToVppRel", new String[]{"BUSINESSSTORE_ID"}, new String[]{"BUSINESSSTORE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdBusinessStoreToVppRel", "MdVPPTokenDetails", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdVPPTokenDetails", "MdVppUser", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdVppUser", "MdManagedUserToVppUserRel", new String[]{"VPP_USER_ID"}, new String[]{"VPP_USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdManagedUserToVppUserRel", "ManagedUserToAppleDirectoryUserDetails", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedUserToAppleDirectoryUserDetails", "AppleDirectoryUserDetails", new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"ManagedBusinessStore", "MdBusinessStoreToVppRel", "MdVPPTokenDetails", "MdVppUser", "MdManagedUserToVppUserRel",
                "ManagedUserToAppleDirectoryUserDetails", "AppleDirectoryUserDetails"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }
}
