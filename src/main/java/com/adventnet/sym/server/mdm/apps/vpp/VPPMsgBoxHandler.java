/*
 * Shows or hides two per-customer message boxes based on the customer's VPP tokens.
 * checkAndSetMsgBoxesForVPPToken loads one DataObject with token rows and business-store
 * sync-status rows, then passes it first to the expiry check and then to the sync-failure check.
 * Each check unhides its box when any row matches and hides it otherwise. Each check catches and
 * logs its own exceptions, so a failure in the first check does not stop the second.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VPPMsgBoxHandler {
    private static VPPMsgBoxHandler vppMsgBoxHandler = null;

    private static final Logger logger = Logger.getLogger("MDMBStoreLogger");

    public VPPMsgBoxHandler() {

    }

    /**
     * Creates the shared instance on first call. All the logic is in static methods, so the
     * instance holds no state.
     */
    public static VPPMsgBoxHandler getInstance() {
        if (vppMsgBoxHandler == null) {
            vppMsgBoxHandler = new VPPMsgBoxHandler();
        }
        return vppMsgBoxHandler;
    }

    /**
     * If the query fails, the DataObject is null, both checks are skipped, and both boxes keep
     * their current visibility.
     */
    public static void checkAndSetMsgBoxesForVPPToken(Long customerId) {
        logger.log(Level.INFO, "Inside checkAndSetMsgBoxesForVPPToken for customer: {0} .", customerId);
        DataObject tokenDO = getVppTokenAndSyncStatusDO(customerId);
        if (tokenDO != null) {
            checkAndSetMsgBoxesForVppTokenExpiry(tokenDO, customerId);
            checkAndSetMsgBoxesForVPPTokenSyncFailed(tokenDO, customerId);
        }
    }

    /**
     * Returns null when building or running the query throws.
     */
    private static DataObject getVppTokenAndSyncStatusDO(Long customerId) {
        DataObject tokenDO = null;
        try {
            SelectQuery tokenQuery = VPPTokenDataHandler.getVppTokenDetailsQuery();
            // The join starts from ManagedBusinessStore and the criteria filter on
            // Resource.CUSTOMER_ID. Both tables must therefore already be in the query that
            // getVppTokenDetailsQuery returns.
            tokenQuery.addJoin(new Join("ManagedBusinessStore", "MdBusinessStoreSyncStatus", new String[]
                    {"BUSINESSSTORE_ID"}, new String[]{"BUSINESSSTORE_ID"}, 2));

            // EXPIRY_DATE is read by the expiry check. STORE_SYNC_STATUS and ERROR_CODE below are
            // read by the sync check.
            tokenQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "TOKEN_ID"));
            tokenQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "EXPIRY_DATE"));

            tokenQuery.addSelectColumn(Column.getColumn("MdBusinessStoreSyncStatus", "BUSINESSSTORE_ID"));
            tokenQuery.addSelectColumn(Column.getColumn("MdBusinessStoreSyncStatus", "STORE_SYNC_STATUS"));
            tokenQuery.addSelectColumn(Column.getColumn("MdBusinessStoreSyncStatus", "ERROR_CODE"));

            tokenQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));

            tokenDO = MDMUtil.getPersistence().get(tokenQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting vppTokenAndSyncStatusDO - {0}", ex);
        }
        return tokenDO;
    }

    private static void checkAndSetMsgBoxesForVppTokenExpiry(DataObject tokenDO, Long customerId) {
        Boolean isAnyVPPExpiredForCustomer = false;
        Boolean isAnyVPPAboutToExpireForCustomer = false;
        try {
            Iterator iter = tokenDO.getRows("MdVPPTokenDetails");
            while (iter.hasNext()) {
                Row tokenRow = (Row) iter.next();
                Long expiryDate = (Long) tokenRow.get("EXPIRY_DATE");

                Hashtable ht = new Hashtable();
                // date1 of the "today" range is the reference time in milliseconds. It is
                // recomputed for each token row.
                ht = DateTimeUtil.determine_From_To_Times("today");
                Long today = (Long) ht.get("date1");

                Long diff = expiryDate - today;
                // Integer division truncates toward zero. For example, 14.9 days left gives 14,
                // and a token that expired 12 hours ago gives -43200000 / 86400000 = 0, which
                // counts as expired.
                int remainingDay = (int) (diff / (24 * 60 * 60 * 1000));
                // Any value of 0 or less is also below 15, so every expired token sets this flag
                // too. Both flags open the same box.
                if (remainingDay < 15) {
                    isAnyVPPAboutToExpireForCustomer = true;
                }
                if (remainingDay <= 0) {
                    isAnyVPPExpiredForCustomer = true;
                }
                // The first token that triggers the box is enough, so the remaining rows are not
                // examined.
                if (isAnyVPPAboutToExpireForCustomer || isAnyVPPExpiredForCustomer) {
                    break;
                }
            }
            // With no token rows, both flags stay false and the box is hidden.
            if (isAnyVPPExpiredForCustomer || isAnyVPPAboutToExpireForCustomer) {
                logger.log(Level.INFO, "Opening message box for VPP Token Expired_or_about_to_expire for customer: {0}", customerId);
                MessageProvider.getInstance().unhideMessage("VPP_EXPIRED_OR_ABOUT_TO_EXPIRE", customerId);
            } else {
                logger.log(Level.INFO, "Hiding message box for VPP Expired_or_about_to_expire for customer: {0}", customerId);
                MessageProvider.getInstance().hideMessage("VPP_EXPIRED_OR_ABOUT_TO_EXPIRE", customerId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in checkAndOpenMsgBoxesForVppTokenExpiry", e);
        }
    }

    private static void checkAndSetMsgBoxesForVPPTokenSyncFailed(DataObject tokenDO, Long customerId) {
        Boolean isTokenRevoked = false;
        Boolean isTokenBeingUsedInOtherMDM = false;
        try {
            Iterator iter = tokenDO.getRows("MdBusinessStoreSyncStatus");
            while (iter.hasNext()) {
                Row syncStatusRow = (Row) iter.next();
                // A row with a null status or error code throws on intValue(). The catch below
                // logs it, and the box is neither shown nor hidden.
                Integer syncStatus = (Integer) syncStatusRow.get("STORE_SYNC_STATUS");
                Integer errorCode = (Integer) syncStatusRow.get("ERROR_CODE");
                // 888806: token revoked, 888801: token in use by another MDM
                if (((syncStatus.intValue() == 4) || (syncStatus.intValue() == 3)) && (errorCode.intValue() == 888806)) {
                    isTokenRevoked = true;
                }
                if (((syncStatus.intValue() == 4) || (syncStatus.intValue() == 3)) && (errorCode.intValue() == 888801)) {
                    isTokenBeingUsedInOtherMDM = true;
                }
                // Stops at the first store row that matches either error code.
                if (isTokenRevoked || isTokenBeingUsedInOtherMDM) {
                    break;
                }
            }
            // Revoked and in-use-elsewhere share one box. With no sync-status rows, the box is
            // hidden.
            if (isTokenRevoked || isTokenBeingUsedInOtherMDM) {
                logger.log(Level.INFO, "Opening message box for VPP Revoked_or_used_in_different_mdm for customer: {0}", customerId);
                MessageProvider.getInstance().unhideMessage("VPP_USED_IN_OTHER_MDM", customerId);
            } else {
                logger.log(Level.INFO, "Hiding message box for VPP Revoked_or_used_in_different_mdm for customer: {0}", customerId);
                MessageProvider.getInstance().hideMessage("VPP_USED_IN_OTHER_MDM", customerId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in checkAndSetMsgBoxesForVPPTokenSyncFailed - {0}", ex);
        }
    }
}
