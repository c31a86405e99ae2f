/*
 * Extends the shared profile counts for profile type 2 with app-related data for the same
 * customer. setProfileStatus first runs the inherited query, which fills the count and trashCount
 * fields. It then adds two app update counts, whether a VPP token and AFW settings are configured,
 * and whether bStore details exist. All of this is packed into an AppStatusModel, and any failure
 * becomes a COM0004 APIHTTPException.
 */
package com.me.mdm.server.profiles.statusdatahandler.apidatahandler;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.sym.server.mdm.inv.AppDataHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;
import com.me.mdm.server.profiles.api.model.AppStatusModel;
import com.me.mdm.server.profiles.api.model.ProfileStatusModel;
import com.me.mdm.server.windows.apps.WpAppSettingsHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class ApiAppDataHandler extends ApiStatusDataHandler {

    private static final String DOMAIN_NAME = "domain_name";
    private static final String ORGANISATION = "organisation";

    @Override
    protected List<Integer> getProfileType() {
        return Arrays.asList(2);
    }

    @Override
    protected AppStatusModel setProfileStatus(ProfileStatusModel profileStatusModel) {
        AppStatusModel result = new AppStatusModel();
        try {
            // Must come first: the parent call executes the count query and stores its results in
            // the inherited count and trashCount fields read below. Its returned model is
            // discarded.
            super.setProfileStatus(profileStatusModel);
            DMDataSetWrapper.executeQuery(selectQuery);
            Long customerID = profileStatusModel.getCustomerId();
            // The same lookup runs once with false and once with true; the true result is reported
            // as the store app update count.
            int updateCount = new AppDataHandler().getTheUpdateAvailableAppsCount(customerID, false);
            int storeAppUpdateCount = new AppDataHandler().getTheUpdateAvailableAppsCount(customerID, true);
            Boolean isVppConfigured = VPPTokenDataHandler.isVppTokenConfigured(customerID);
            Boolean isPfwConfigured = GoogleForWorkSettings.isAFWSettingsConfigured(customerID);
            boolean bStoreConfigured = false;
            JSONObject bStoreDetails = new JSONObject();
            WpAppSettingsHandler.getInstance().putBstoreData(bStoreDetails, customerID);
            // Only the presence of either key is checked, not its value; putBstoreData fills the
            // empty object in place.
            if (bStoreDetails.has(DOMAIN_NAME) || bStoreDetails.has(ORGANISATION)) {
                bStoreConfigured = true;
            }
            result.setProfileCount(count);
            result.setTrashProfileCount(trashCount);
            result.setUpdateCount(updateCount);
            result.setStoreAppUpdateCount(storeAppUpdateCount);
            result.setVppConfigured(isVppConfigured);
            result.setPfwConfigured(isPfwConfigured);
            result.setBstoreConfigured(bStoreConfigured);
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting profileType values of profile Table", e);
            throw new APIHTTPException("COM0004");
        }
    }
}
