/*
 * Pushes the Microsoft Authenticator store app to eligible devices when that app enters the app
 * repository or is restored, behind the "FetchEntraDeviceID" feature flag. A restore passes
 * package IDs, which are resolved to app identifiers through a join query. Each identifier is then
 * mapped to a platform code and handed to the same distribution method used for new additions.
 * That method filters out everything except the two authenticator identifiers, so other restored
 * apps cause no distribution.
 */
package com.me.mdm.server.conditionalaccess.app;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.me.mdm.server.conditionalaccess.util.ConditionalAccessUtil;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class CAAppHandler {

    /**
     * Acts only when the feature flag is on and the identifier is one of the two authenticator
     * identifiers. The identifier must be non-null because isEmpty is called on it first.
     */
    public static void distributeMSAuthWhenAddedToAppRepo(String identifier, int platformType, Long customerID) {
        if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("FetchEntraDeviceID") &&
                !identifier.isEmpty() && (identifier.equals("com.azure.authenticator") || identifier.equals("com.microsoft.azureauthenticator"))) {
            // The returned map supplies both the target device list under "VALID_DEVICES" and the
            // user recorded as the distributor under "MODIFIED_USER_ID".
            HashMap <String, Object> validDevicesAndModifiedUser = ConditionalAccessUtil.getInstance().getValidDevices(null, null, platformType, true);
            AppsUtil.getInstance().autoDistributeStoreAppToDevice(identifier, platformType, (Long) validDevicesAndModifiedUser.get("MODIFIED_USER_ID"), customerID, (List) validDevicesAndModifiedUser.get("VALID_DEVICES"));
        }
    }

    public static void processRestoredAppForEntraRegistration(List packageIds, Long customerId) {
        if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("FetchEntraDeviceID")) {
            List<String> identifiers = getMSIdentifierIfRestored(packageIds);
            if (!identifiers.isEmpty()) {
                for (String identifier: identifiers) {
                    // An identifier matching neither authenticator keeps -1 and is still passed
                    // on, where the identifier check makes the call do nothing.
                    int platform = -1;
                    if (!identifier.isEmpty()) {
                        // For example "com.azure.authenticator" becomes 2 and
                        // "com.microsoft.azureauthenticator" becomes 1, the same codes
                        // isCAAppsConfigured pairs with each identifier.
                        if (identifier.equals("com.microsoft.azureauthenticator")) {
                            platform = 1;
                        } else if (identifier.equals("com.azure.authenticator")) {
                            platform = 2;
                        }
                    }
                    distributeMSAuthWhenAddedToAppRepo(identifier,  platform, customerId);
                }
            }
        }

    }

    /**
     * Returns the identifiers of every app linked to any given package ID, not only authenticator
     * apps. It returns an empty list when nothing matches or when the query fails.
     */
    private static List<String> getMSIdentifierIfRestored(List packageIds) {
        List<String> identifiers = new ArrayList<>();
        SelectQuery selectQuery = null;
        DataObject dataObject = null;

        try {
            selectQuery = new SelectQueryImpl(Table.getTable("MdAppDetails"));
            // The inner join keeps only apps that have a row for one of the packages, so apps
            // outside the given packages are never read.
            selectQuery.addJoin(new Join("MdAppDetails", "MdPackageToAppData", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("MdPackageToAppData", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN));
            selectQuery.addSelectColumn(Column.getColumn("MdAppDetails", "IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn("MdAppDetails", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData" , "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData" , "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData" , "APP_GROUP_ID"));
            dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("MdAppDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String identifier = (String) row.get("IDENTIFIER");
                    identifiers.add(identifier);
                }
            }
        } catch (DataAccessException e) {
            // The failure is logged and swallowed, so the caller receives whatever identifiers
            // were collected, normally none.
            ConditionalAccessUtil.CA_LOGGER.log(Level.SEVERE, null, e);
        }
        return identifiers;
    }
}
